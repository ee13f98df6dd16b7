/*
 * Serves one accepted client connection per instance: run reads a single serialized object, acts
 * on it, writes a reply and closes the socket. Lock state lives in 256 static hashtables shared by
 * every instance and by the CacheCleaner thread that initialize starts. A guid's first two hex
 * digits pick its table, and records in a table are read or changed only while that table's
 * monitor is held. CREATE_AUTH stores a locked record and RELEASE_AUTH unlocks it. GET_AUTH
 * succeeds only if the record exists, its userInfo matches and its lock can be taken within the
 * configured retries.
 */
package com.ZenmeZa.accesscontrol.server;

import com.ZenmeZa.accesscontrol.event.AccessRequest;
import com.ZenmeZa.accesscontrol.event.AccessResponse;
import com.ZenmeZa.accesscontrol.event.OutputEvent;
import com.ZenmeZa.accesscontrol.event.StopEvent;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

//***********************************************************
//*  Class: AccessControlNode
//*
//*  Description:
//*      This worker process carries out a service
//*      requested by the client program.
//*
//****

public class AccessControlNode implements Runnable {
	
	private Socket 		socket;
	private ObjectInputStream  	ois;
    private ObjectOutputStream 	oos;
	private int numberOfRetries;
	private int hibernationTime;
	private boolean debug;
	private long startTime;
	private Logger logger; 
	/**
	 * Indexed by the guid's leading byte, so threads working on guids with different prefixes
	 * synchronize on different tables.
	 */
	private static java.util.Hashtable masterTable[] = new java.util.Hashtable[256];
	private static final long DAY_MILLISECONDS = 1000 * 60 * 60 * 24;
	
	
	static {
		for (int i = 0; i < 256; i++) {
			masterTable[i] = new java.util.Hashtable();
		}
	}
	
	/**
	 * Called from the server's init before any connection is accepted. The cleaner gets this same
	 * static array, so its removals act on the records that nodes lock and release. Each call
	 * starts another cleaner thread.
	 */
	public static void initialize() {

		Thread cleaner = new Thread(new CacheCleaner(masterTable));
		cleaner.start();
	}
	
	//************************************************
	//*   Method: AccessControlNode (constructor)
	//*
	//*   Arguments
	//*       Socket connectSocket, 
	//*
	//*   Return:
	//*        -
	//*
	//*  Description:
	//*      Sets up this object.
	//*
	//****
	
	public AccessControlNode(Socket connectSocket, int numberOfRetries, int hibernationTime, boolean debug, long startTime) {
		
		socket = connectSocket;
		this.numberOfRetries = numberOfRetries;
		this.hibernationTime = hibernationTime;
		this.debug = debug;
		this.startTime = startTime;
		logger = Logger.getLogger("com.ZenmeZa.accesscontrol");
		try {
			// Creating the ObjectInputStream reads the client's stream header, so the constructor
			// waits until the client has sent it. The override lets deserialization resolve only
			// the classes named in isAcceptedRequestClass; any other class fails with
			// InvalidClassException, which run catches as an IOException.
			ois = new ObjectInputStream(socket.getInputStream()) {
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isAcceptedRequestClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in client request");
					}
					return super.resolveClass(desc);
				}
			};
			// If either stream cannot be opened, the failure is logged and the field stays null.
			// run then returns at once and its finally closes whatever was opened.
			oos = new ObjectOutputStream(socket.getOutputStream());
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Could not open ObjectInputStream or ObjectOutputStream on socket " + socket);
		}
	}
	
	/**
	 * Names are compared exactly. An AccessRequest whose parameter table holds a value of any
	 * other class, such as an Integer, fails to deserialize.
	 */
	private static boolean isAcceptedRequestClass(String className) {
		return className.equals(AccessRequest.class.getName())
			|| className.equals(OutputEvent.class.getName())
			|| className.equals(StopEvent.class.getName())
			|| className.equals(java.util.Hashtable.class.getName())
			|| className.equals(String.class.getName());
	}
	

    
//************************************************
//*   Method: RUN
//*
//*   Arguments
//*        - 
//*
//*   Return:
//*         -
//*
//*  Description:
//*          This method processes an incoming thread.
//*
//****
    
    public void run() {
    	
	Object clientObject = null;
	AccessRequest accessRequest = null;
	AccessResponse accessResponse = null;
	String guid = null;
	java.util.Hashtable workingTable = null;
	String userInfo = null;
	boolean authorized = false;
	String hostName = null;

	try {
			
		//************************************************
		//*
		//*   Convenience and initial (requesttype) object
		//*      storage for this thread:
		//*
		//****
			
		if (ois == null || oos == null) {
			return;
		}
		// Only one object is read per connection. Afterwards the finally block closes the
		// connection, unless a StopEvent has already ended the process.
		clientObject = ois.readObject();
		
		//************************************************
		//*   Determine correct processing routine.
		//****		
		
		if (clientObject instanceof com.ZenmeZa.accesscontrol.event.AccessRequest) {
			
			//************************************************
			//*   Convenience variables.
			//****
			
			accessRequest = (AccessRequest)clientObject;
			// Missing parameters come back null, and the casts require String values.
			// determineHashtable needs a non-null guid that starts with two hex digits; otherwise
			// it throws a runtime exception that none of run's catch clauses handle.
			guid = (String)accessRequest.getParam("guid");
			userInfo = (String)accessRequest.getParam("userInfo");
			hostName = (String)accessRequest.getParam("hostName");
			workingTable = determineHashtable(guid);
			
			//************************************************
			//*   Process request types:
			//****
			switch (accessRequest.getRequestType()) {
				// Replies with whether the lock was obtained. lockMutex can hold this thread for
				// up to numberOfRetries × hibernationTime ms, for example 10 × 500 = 5000 ms with
				// the server defaults.
				case AccessRequest.GET_AUTH: {
					authorized = processAccessRequest(guid, userInfo, workingTable);
					accessResponse = new AccessResponse(authorized);
					oos.writeObject(accessResponse);
					break;
				}
				
				// RELEASE_AUTH and CREATE_AUTH reply true whether or not a record existed.
				case AccessRequest.RELEASE_AUTH: {
					processReleaseRequest(guid, workingTable);
					accessResponse = new AccessResponse(true);
					oos.writeObject(accessResponse);
					break;
				}
				
				case AccessRequest.CREATE_AUTH: {
					processCreateRequest(guid, userInfo, hostName, workingTable);
					accessResponse = new AccessResponse(true);
					oos.writeObject(accessResponse);
					break;
				}

				// An unknown request type gets no reply; the client only sees the connection
				// close.
				default: { 
					//Ignore the message.
					break;
				}
				
			}
		}
		else if (clientObject instanceof OutputEvent) {
			
			logger.log(Level.INFO, "Received Output Event");
			accessResponse = new AccessResponse(true);
			oos.writeObject(accessResponse);
			// The reply is sent before the dump, so the client is released before output.txt is
			// written.
			outputTables();
		}
		else if (clientObject instanceof StopEvent) {
			
			logger.log(Level.INFO, "Received Stop Event");
			accessResponse = new AccessResponse(true);
			oos.writeObject(accessResponse);
			// The acknowledgement goes out first because shutdownServer calls System.exit, which
			// ends every thread in the process and skips the finally block below.
			shutdownServer();
		}
		else {
			logger.log(Level.WARNING, "Unknown Request Event.");
		}
	}

	catch (IOException e) {
		logger.log(Level.SEVERE, e.getMessage());
	}
		
	catch (ClassNotFoundException e) {
		logger.log(Level.SEVERE, e.getMessage());
	}
	
	finally {
		
		try {
			if (oos != null) { oos.close(); }
			if (ois != null) { ois.close(); }
			if (socket != null) { socket.close(); }
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Could not close socket.");
		}
		
		if (debug) {
			long stopTime = System.currentTimeMillis();
			logger.log(Level.FINER, "Timing: " + (stopTime - startTime));
		}	
	}
	
	return;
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

		// Reads the first two characters as hex. For example, guid "3fa2…" gives "3f" = 63, which
		// selects masterTable[63].
		int index = Integer.parseInt(guid.substring(0,2), 16);
			
		if (debug) {
			logger.log(Level.FINER, "GUID: " + guid + " index: " + index);
		}
			
		return masterTable[index];
	}
	
	
//************************************************
//*   Method: processReleaseRequest
//*
//*   Arguments
//*       String guid
//*       java.util.Hashtable workingTable
//*
//*   Return:
//*        -
//*
//*  Description:
//*        Release the exported form and make it
//*        available for other applications to use.
//*
//****
	
	private void processReleaseRequest(String guid, java.util.Hashtable workingTable) {

		AccessControlRecord acr = null;

		// The lookup and the unlock happen under the table's monitor, so they cannot interleave
		// with lockMutex or the cleaner. An absent or already unlocked record is left untouched,
		// and lastContact changes only when a lock is actually cleared.
		synchronized (workingTable) {
			acr = (AccessControlRecord)workingTable.get(guid);
			if (acr != null) {
				if (acr.isLocked()) {
					acr.setLocked(false);
					acr.setLastContact(new Date());
				}
			}
		}
	}
	
	
//************************************************
//*   Method: processCreateRequest
//*
//*   Arguments
//*       String guid  
//*       String userInfo
//*       String hostName
//*       java.util.Hashtable workingTable
//*
//*   Return:
//*       -
//*
//*  Description:
//*       Locks the form and creates a record if
//*       necessary.
//*
//****	
	
	private void processCreateRequest(String guid, String userInfo, String hostName, java.util.Hashtable workingTable) {
		
		AccessControlRecord acr = null;
			
		// The record is built outside the lock because no other thread can see it yet. put
		// replaces any existing record for the guid, so a repeated create resets userInfo,
		// hostName and contact time and leaves the record locked.
		acr = new AccessControlRecord();
		acr.setLocked(true);
		acr.setHostName(hostName);
		acr.setUserInfo(userInfo);
		
		// The cleaner measures age from this time. A record that stays locked is still removed
		// once more than a day has passed.
		acr.setLastContact(new Date());
		
		synchronized (workingTable) {
			workingTable.put(guid,acr);
		}

		if (debug) {
			logger.log(Level.FINER, "Created forminstance record for: " + guid);
		}		
	}
	
	 
//************************************************
//*   Method: processAccessRequest
//*
//*   Arguments
//*      String guid
//*      String userInfo
//*      java.util.Hashtable workingTable 
//*
//*   Return:
//*         boolean
//*
//*  Description:
//*          This method calls helper methods
//*          to authorize the request.
//*
//****
	
	private boolean processAccessRequest(String guid, String userInfo, java.util.Hashtable workingTable) {
		
	boolean valid = false;
	boolean result = false;
	String tableUserInfo = null;
	AccessControlRecord acr = null;

	
	//************************************************
	//*   Authorize request.
	//****
		
	synchronized (workingTable) {
		acr = (AccessControlRecord)workingTable.get(guid);
		if (acr != null) {
			tableUserInfo = acr.getUserInfo();
			if (tableUserInfo != null && userInfo != null) {
				// Both sides are trimmed and compared ignoring case, so " ABC " matches "abc". A
				// null on either side leaves the request invalid.
				if (tableUserInfo.trim().equalsIgnoreCase(userInfo.trim()))
					valid = true;
			}
	 	}
	}
		
	
	if (debug) {
		logger.log(Level.FINER, "Authorizing forminstance record for: " + guid + " Valid: " + valid);
	}


	//************************************************
	//*   Lock session for use.
	//****
		
	if (valid) {
		// The match check and the lock use separate synchronized blocks. lockMutex looks the
		// record up again and returns false if it was removed in between.
		result = lockMutex(guid, workingTable);
	}
		
	if (debug) {
		if (result) {
			logger.log(Level.FINER, "Successfully locked forminstance: " + guid);
		}
		else {
			logger.log(Level.FINER, "Failed locking forminstance: " + guid);
		}
	}
	
	return result;
}
	
//************************************************
//*   Method: lockMutex
//*
//*   Arguments
//*       String guid
//*       java.util.Hashtable workingTable
//*
//*   Return:
//*       boolean result
//*
//*  Description:
//*       Locks session so that only one client
//*       can use the exported data set at one
//*       time.
//*
//****
	
	private boolean lockMutex(String guid, java.util.Hashtable workingTable) {
		
	AccessControlRecord acr = null;
	boolean result = false;
	int retryCount = 0;

	// If numberOfRetries is zero or negative, the loop never runs and the result is false.
	while (retryCount < numberOfRetries) {
		
		synchronized (workingTable) {
			acr = (AccessControlRecord)workingTable.get(guid);
			// An unlocked record is locked at once, and a missing record ends the attempt with
			// false. A locked record falls through to the sleep and is checked again on the next
			// pass.
			if ((acr != null) && (!acr.isLocked())) {
					acr.setLocked(true);
					result = true;
					break; //Exit thread.
			}
			else if (acr == null) {
				break;
			}
		}
			
		try {
			if (debug) {
				logger.log(Level.FINER, "Thread waiting to lock form instance: " + guid);
			}
			// The sleep runs outside the synchronized block, so other threads can release the lock
			// in the meantime.
			Thread.sleep(hibernationTime);
		}
		catch (java.lang.InterruptedException e) {
			logger.log(Level.SEVERE, e.getMessage());
		}
		
		retryCount++;
	}
			
	return result;
}
	
	

//************************************************
//*   Method: shutdownServer
//*
//*   Arguments
//*         -
//*
//*   Return:
//*        -
//*
//*  Description:
//*       Shuts the server down gracefully.
//*
//****
	
	private void shutdownServer() {
		
		System.out.println("Access Control Server successfully stopped.");
		System.exit(0);
	}
	
	
//************************************************
//*   Method: outputTables
//*
//*   Arguments
//*         -
//*
//*   Return:
//*         -
//*
//*  Description:
//*       Output the contents to a file for people
//*       to view.
//*
//****
	
	private void outputTables() {
		
	int i = 0;
	AccessControlRecord acr = null;
	java.util.Hashtable workingTable = null;
	java.util.Enumeration e = null;
	String guid = null;
	FileWriter fw = null;
	
	try {
		// The path is relative to the server's working directory, and each dump replaces the
		// previous file.
		fw = new FileWriter("output.txt");
		for (i = 0; i < 256; i++) {
	    	workingTable = masterTable[i];
	    	// Each table is locked only while its own records are written, so other tables may
	    	// change during the dump.
	    	synchronized (workingTable) {
				e = workingTable.keys();
					while (e.hasMoreElements()) {
						guid = (String)e.nextElement();
						acr = (AccessControlRecord)workingTable.get(guid);
						fw.write("\n****************************************\n");
						fw.write("guid: " + guid + "\n");
						fw.write("userInfo: " + acr.getUserInfo() + "\n");
						fw.write("locked: " + acr.isLocked() + "\n");
						fw.write("lastContact: " + acr.getLastContact() + "\n" );
						fw.write("hostName: " + acr.getHostName() + "\n" );
						fw.write("****************************************\n");
					}
					
					e = null;
				}
			}
		}
			
	catch(IOException ioe) {
		logger.log(Level.SEVERE, ioe.getMessage());
	}
	
	finally {
		try {
			if (fw != null) {
				fw.close();
			}
		}
		catch (IOException ioe) {
			logger.log(Level.SEVERE, "Unable to close fileWriter for output.txt");
		}
	}
	}
}
