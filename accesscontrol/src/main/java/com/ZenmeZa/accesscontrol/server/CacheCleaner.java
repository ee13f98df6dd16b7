package com.ZenmeZa.accesscontrol.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class CacheCleaner implements Runnable {
	
	private int cleanerInterval;
	private int cacheExpiry;
	private String cacheLocation;
	private java.util.Hashtable[] masterTable = null;
	private boolean debug;
	private Logger logger;
	private final long DAY_MILLISECONDS = 1000 * 60 * 60 * 24;

	public CacheCleaner(java.util.Hashtable[] masterTable) {
		
		this.masterTable = masterTable;
		logger = Logger.getLogger("com.ZenmeZa.accesscontrol");
		try {
			parsePropertyFile(System.getProperty("accesscontrol.config.file"));
		}
		catch (IOException e) {
			System.out.println("Unable to parse server.properties file");
		}
	}
	
//************************************************
//*   Method: parsePropertyFile
//*
//*   Arguments
//*       String fileName
//*
//*   Return:
//*       -
//*
//*  Description:
//*   parse the property file and load our 
//*   class variables.
//*
//****
	
	private void parsePropertyFile(String fileName) throws IOException {

    Properties p = new Properties();
    FileInputStream fis = new FileInputStream(fileName);
        try {
            p.load(fis);
        } finally {
            fis.close();
        }

    cacheLocation = p.getProperty("fileCacheLocation");
        if (cacheLocation == null) {
            throw new IOException("fileCacheLocation must be specified in the server.properties file.");
        }

    cleanerInterval = 1000 * Integer.parseInt(p.getProperty("cleanerInterval","900"));
    cacheExpiry = 1000 * Integer.parseInt(p.getProperty("cacheExpiry","900"));
    if (cleanerInterval < 60000) cleanerInterval = 60000;
    debug = !p.getProperty("debug","off").equals("off");
    
    }
    
//************************************************
//*   Method: deleteDirectory
//*
//*   Arguments
//*       File f
//*
//*   Return:
//*       boolean success
//*
//*  Description:
//*       Recurse down the directory and remove all
//*       files and directories.
//*
//****
	
	private boolean deleteDirectory(File f) {
	
	boolean success = false;
	File fileInDirectory = null;
	int i = 0;
	File[] contents = null;
	
	if (!f.exists()) {
		return success;
	}
	
	contents = f.listFiles();
	
	if (contents != null) {
		for (i = 0; i < contents.length; i++) {
			fileInDirectory = contents[i];
			if (fileInDirectory.isDirectory()) {
				deleteDirectory(fileInDirectory);
			}
			else {
				fileInDirectory.delete();
			}
		}
	}

	success = f.delete();
	return success;
	}
	
	
//************************************************
//*   Method: processOrphanedGUIDs
//*
//*   Arguments
//*       -
//*
//*   Return:
//*       -
//*
//*  Description:
//*           Searches for directories that are 
//*           not in the database and then creates
//*           entries in the database so that they
//*           can be cleaned up using the normal
//*           process.
//*
//****
	
	private void processOrphanedGUIDs() {
		
		File cacheDirectory = null;
		File[] directoriesOnDisk = null;
		String guid = null;
		int i = 0;
		
			if ((cacheDirectory = new File(cacheLocation)) == null) {
				return;
			}
			
			if ((directoriesOnDisk = cacheDirectory.listFiles()) == null) {
				return;
			}
			
			for (i = 0; i < directoriesOnDisk.length; i++) {
				guid = directoriesOnDisk[i].getName();
				if (validateGUID(guid)) {
					createCleanerGUIDEntry(guid,determineHashtable(guid));
				}
				else {
					logger.log(Level.FINER, "Cache cleaner skipping: " + guid);
				}
			}
	}
	
	
//************************************************
//*   Method: validateGUID
//*
//*   Arguments
//*        String guid
//*
//*   Return:
//*       boolean
//*
//*  Description:
//*       Verifies the name is a valid guid.
//*
//****
	
	
private boolean validateGUID(String guid) {
	
	String pattern = "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$";
	
	return Pattern.matches(pattern, guid);
}


//************************************************
//*   Method: determineHashtable
//*
//*   Arguments
//*      String guid  
//*
//*   Return:
//*      guidTable 
//*
//*  Description:
//*       Return a hashtable.
//*
//****
	
		private java.util.Hashtable determineHashtable(String guid) {

		int index = Integer.parseInt(guid.substring(0,2), 16);
			
		return masterTable[index];
	}
		
		
//************************************************
//*   Method: createCleanerGuidEntry
//*
//*   Arguments
//*    String guid
//*    java.util.Hashtable htable 
//*
//*   Return:
//*        -
//*
//*  Description:
//*        Creates a fake record that can be used
//*        to suck up orphaned directories and files.
//*
//****
	
	private void createCleanerGUIDEntry(String guid, java.util.Hashtable htable) {
			
		AccessControlRecord acr = null;
			
		acr = new AccessControlRecord();
		acr.setLocked(false);
		acr.setHostName("localhost");
		acr.setUserInfo("CACHECLEANER");
		acr.setLastContact(new java.util.Date(new java.util.Date().getTime() - (DAY_MILLISECONDS * 365)));
			
		synchronized (htable) {
			if (htable.get(guid) == null) {
				htable.put(guid, acr);
			}
		}
		} 

//************************************************
//*   Method: processExpiredGUIDs
//*
//*   Arguments
//*        -
//*
//*   Return:
//*        -
//*
//*  Description:
//*       Removes all expired records and adds
//*       the GUID to an array so that when
//*       the operation of removing traversing
//*       the db is complete, the disk files
//*       can be removed.
//*
//****
		
		private java.util.Vector processExpiredGUIDs() {

		java.util.Hashtable workingTable = null;
			java.util.Enumeration e = null;
			String guid = null;
			AccessControlRecord acr = null;
			java.util.Vector expiredGuids = new java.util.Vector();
			long delta = 0;  

		for (int i = 0; i < 256; i++) {
	    	workingTable = masterTable[i];
	    	synchronized (workingTable) {
				e = workingTable.keys();
					while (e.hasMoreElements()) {
						guid = (String)e.nextElement();
						acr = (AccessControlRecord)workingTable.get(guid);

						delta = (new java.util.Date().getTime()) - (acr.getLastContact().getTime());
						if (((delta > cacheExpiry) && (!acr.isLocked()))|| (delta > DAY_MILLISECONDS)) {
							//Remove this form instance from the map.
							workingTable.remove(guid);
							expiredGuids.add(guid);
						}
					}
				}
			}	

			return expiredGuids;
	}
		
	
//************************************************
//*   Method: run
//*
//*   Arguments
//*         -
//*
//*   Return:
//*            -
//*
//*  Description:
//*           Executes the cache cleaner thread.
//*
//****
	
		public void run() {
			
		java.util.Vector expiredGuids = null;
		String guid = null;
		File cacheDirectory = null;
			
		if (cacheLocation == null) {
			logger.log(Level.SEVERE, "Cache cleaner not started: no fileCacheLocation.");
			return;
		}
		logger.info("Cleaner Running.");

		while (true) {
				
			logger.log(Level.FINER, "Cleaner hibernating.");
			try {
				Thread.sleep(cleanerInterval);  //15 minutes by default
			}
			catch (java.lang.InterruptedException ie) {
				logger.log(Level.SEVERE, "Cache cleaner thread was interrupted.");
				return;
			}
			
			logger.log(Level.FINER, "Cleaner out of hibernation.");
			
			processOrphanedGUIDs();
			expiredGuids = processExpiredGUIDs();
				
			//Go through the array of expired GUIDs and delete the directories...
			for (int i = 0; i < expiredGuids.size(); i++) {
				guid = (String)expiredGuids.elementAt(i);
				cacheDirectory = new File(cacheLocation);
						
				if (cacheDirectory.exists()) {
					if (deleteDirectory(new File(cacheLocation + "/" + guid))) {
						logger.log(Level.INFO, "Removed this formInstance from the cache: " + guid);
					}
					else {
						logger.log(Level.SEVERE, "Unable to delete directory for form instance: " + guid);
					}
				}
				else {
					logger.log(Level.SEVERE, "Invalid cache directory: " + cacheLocation);
				}
			}	
					 	
			expiredGuids.removeAllElements();
		}
	}
}
