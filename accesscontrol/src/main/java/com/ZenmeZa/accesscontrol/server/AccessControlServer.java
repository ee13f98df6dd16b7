/*
 * Runs in one of three modes chosen by a single argument. With -start it starts the cache cleaner,
 * listens on the configured port bound to localhost and hands each accepted socket to a new
 * AccessControlNode on its own thread. With -stop or -db it acts as a client of a server already
 * running on that port: it sends a StopEvent or an OutputEvent and waits for the reply. Settings
 * come from the properties file named by the accesscontrol.config.file system property.
 */
package com.ZenmeZa.accesscontrol.server;

import com.ZenmeZa.accesscontrol.event.OutputEvent;
import com.ZenmeZa.accesscontrol.event.StopEvent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

//************************************************
//*   Class: AccessControlServer
//*
//*   Description:
//*     This class starts up the server and spawns nodes to service client requests.
//****

public class AccessControlServer {
    /**
     * These are filled by parsePropertyFile before any mode runs; the client modes use only port.
     */
    private static int port;
    private static int numberOfRetries;
    private static int hibernationTime;
    private static boolean debug;
    private static Logger logger;


    private AccessControlServer()
    {
        //Prevent instantiation of this class
    }

    public static void main(String[] args){
        
        logger = Logger.getLogger("com.ZenmeZa.accesscontrol");

        try {
            // Parsing must succeed before any mode runs, because every mode needs port. If the
            // system property is unset, the null file name makes FileInputStream throw; this is
            // caught here and also exits with status 1.
            parsePropertyFile(System.getProperty("accesscontrol.config.file"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to parse server.properties file");
            System.err.println("Unable to find server.properties file.");
            System.exit(1);
        }

        // Only the -start branch falls through to the listening code below. The other branches,
        // including usage, end the process with System.exit.
        if (args.length == 1 && args[0].equalsIgnoreCase("-start")) {
            init();
        } else if (args.length == 1 && args[0].equalsIgnoreCase("-stop")) {
            stop();
            System.out.println("Access Control Server [" + port + "] stopped.");
            System.exit(0);
        } else if (args.length == 1 && args[0].equalsIgnoreCase("-db")) {
            outputDB();
            System.exit(0);
        } else {
            usage("Invalid argument combination.");
        }

        Socket sock = null;
        ServerSocket listenSocket = null;
        int i = 0;
        try {
            // The backlog is 500, and the socket is bound to the address "localhost" resolves to,
            // so only local clients can connect.
            listenSocket = new ServerSocket(port, 500, InetAddress.getByName("localhost"));
            String msg = "Access Conrol Server running. Waiting for clients on port " + port;
            logger.log(Level.INFO, msg);
            System.out.println(msg);

            // The loop has no exit of its own; the process ends when a node handling a StopEvent
            // calls System.exit.
            for (; ; ) {

                sock = null;
                try {

                    //Wait for connection...
                    sock = listenSocket.accept();
                    logger.log(Level.FINER, "Received Request: " + i++);
                    long startTime = System.currentTimeMillis();
                    // The node's constructor runs here on the accept thread and opens both object
                    // streams before the worker thread starts. startTime lets the node log the
                    // total handling time when debug is on.
                    AccessControlNode node = new AccessControlNode(sock, numberOfRetries, hibernationTime, debug, startTime);
                    Thread nodeThread = new Thread(node);
                    nodeThread.start();

                } catch (IOException e) {
                    // A failed accept is logged, the socket is closed if one was obtained, and the
                    // loop keeps accepting.
                    logger.log(Level.SEVERE, "Unable to accept socket. Error: " + e.getMessage());
                    if (null != sock) {
                        if (!sock.isClosed()) {
                            try {
                                sock.close();
                            } catch (IOException ioex) {
                                logger.log(Level.SEVERE, "Unable to close socket. Error: " + ioex.getMessage());
                            }
                        }
                    }
                }
            }
        }
        catch (IOException ioe) {
            // This is reached only when the listening socket cannot be set up, including when
            // localhost cannot be resolved.
            logger.log(Level.SEVERE, "Unable to create ServerSocket. Error: " + ioe.getMessage());

            if (null != listenSocket) {
                if (!listenSocket.isClosed()) {
                    try {
                        listenSocket.close();
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "Unable to close ServerSocket. Error: " + e.getMessage());
                    }
                }
            }

            logger.log(Level.SEVERE, "Exiting.");
            System.err.println("Exiting");
            System.exit(1);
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
    private static void parsePropertyFile(String fileName) throws IOException {

    Properties p = new Properties();
    FileInputStream fis = new FileInputStream(fileName);
        try {
            p.load(fis);
        } finally {
            fis.close();
        }

    // Defaults are port 44445, 10 lock retries and 500 ms between retries. A non-numeric value
    // throws NumberFormatException, which main turns into exit status 1.
    port = Integer.parseInt(p.getProperty("port","44445"));
    numberOfRetries = Integer.parseInt( p.getProperty("retriesOnMutex","10"));
    hibernationTime = Integer.parseInt( p.getProperty("hibernationTime","500"));
    // Any value other than exactly "off" turns debug on, so "OFF" or "false" both enable it.
    debug = !p.getProperty("debug","off").equals("off");
    }

//************************************************
//*   Method: usage
//*
//*   Arguments
//*       String str
//*
//*   Return:
//*       -
//*
//*  Description:
//*       Shows proper way to start and stop the 
//*       server.
//*
//****
    
    static void usage(String str) {
    		// Always ends the process with status 1; main reaches it for a missing or unrecognised
    		// argument.
    		System.err.println(str);
    		System.err.println("Usage: ");
    		System.err.println("(to start): java " + AccessControlServer.class.getName() + " -start");
    		System.err.println("(to stop): java " + AccessControlServer.class.getName() + " -stop");
    		System.exit(1);
    }

//************************************************
//*   Method: init
//*
//*   Arguments
//*        - 
//*
//*   Return:
//*        - 
//*
//*  Description:
//*       Starts the cache cleaner and get the 
//*       server up and ready.
//*
//****
    
    static void init() {
        // Starts the cleaner thread before the listening socket is created.
        AccessControlNode.initialize();
    }
    

//************************************************
//*   Method: outputDB
//*
//*   Arguments
//*       -
//*
//*   Return:
//*
//*  Description:
//*       Dump out the db contents.
//*
//****
    
    private static void outputDB() {
        
        InetAddress address = null;
        Socket socket = null;
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        OutputEvent oe = null;
        
        try {
            address = InetAddress.getByName("localhost");
            socket = new Socket(address,port);
            // The output stream is created first because the server's ObjectInputStream
            // constructor blocks until this side's stream header arrives.
            oos = new ObjectOutputStream(socket.getOutputStream());
            ois = new ObjectInputStream(socket.getInputStream());
            oe = new OutputEvent();
            oos.writeObject(oe);
            // The reply is read and discarded; its arrival only shows that the server has taken
            // the event. The server sends it before writing output.txt.
            ois.readObject();
            oos.close();
            ois.close();
            socket.close();
        }
    
        catch (NumberFormatException nfe) {
            logger.log(Level.SEVERE, "Invalid port number");
        }
        
        catch (UnknownHostException uhe) {
            logger.log(Level.SEVERE, "Unable to resolve address for localhost.");
        }
        
        catch (IOException ioe) {
            logger.log(Level.SEVERE, ioe.getMessage());
        }
        
        catch (ClassNotFoundException cnfe) {
            logger.log(Level.SEVERE, "Unknown response object returned from access control server");
        }
    }
    

//************************************************
//*   Method: stop
//*
//*   Arguments
//*        -
//*
//*   Return:
//*        -
//*
//*  Description:
//*       Sends a stop request to the running
//*       server on localhost.
//*
//****
    
    static void stop() {
        
        InetAddress address = null;
        Socket socket = null;
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        StopEvent se = null;
        
        try {
            address = InetAddress.getByName("localhost");
            socket = new Socket(address,port);
            oos = new ObjectOutputStream(socket.getOutputStream());
            ois = new ObjectInputStream(socket.getInputStream());
            se = new StopEvent();
            oos.writeObject(se);
            // Errors here are only logged, so main still prints the stopped message and exits with
            // 0 even when no server answered.
            ois.readObject();
            oos.close();
            ois.close();
            socket.close();
        }

        catch (NumberFormatException nfe) {
            logger.log(Level.SEVERE, "Invalid port number");
        }
        
        catch (UnknownHostException uhe) {
            logger.log(Level.SEVERE, "Unable to resolve address for localhost.");
        }
        
        catch (IOException ioe) {
            logger.log(Level.SEVERE, ioe.getMessage());
        }
        
        catch (ClassNotFoundException cnfe) {
            logger.log(Level.SEVERE, "Unknown response object returned from access control server");
        }
    }


}
