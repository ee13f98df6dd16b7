/*
 * Routes servlet log messages to a log4j socket appender and filters each one by a numeric
 * verbosity fixed at construction. The constructor sets the local host as the logging context.
 * configure then builds log4j properties for the debug, error and operational categories and hands
 * them to the base logger. Each writeLog_N method checks logLevel against N and tags the entry
 * with user information, plus a URL for level 1. It then calls the base class's error, operational
 * or debug writer.
 */
package com.ZenmeZa.pws.servlet;

import com.ZenmeZa.logging.Logger;
import com.ZenmeZa.logging.VectorMap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

public class PWSServletLogger extends Logger {

    //the code used for errors that are exceptions..this should only be used by 
    //writeThrowableErrorLog()	
    public static final String EXCEPTION_CODE = "Exception";
    
    //name of user tag
    private static final String USERINFO_TAG = "UserInfo";
    
    //name of url tag	
    private static final String URL_TAG = "URL";
    
    //length of time before reconnection attempt - in milliseconds
    private static final String RECONNECTION_DELAY = "5000";
    
    /**
     * Verbosity threshold: 0 allows writeLog_0 entries, 1 adds operational entries, and 2 and up
     * add debug entries; configure also enables the debug category only above 1.
     */
    private int logLevel;

    public PWSServletLogger(int logLevel) {
        super("servlet");
        
        this.logLevel = logLevel;
        String hostName;
        try {
            //set up the host for the logging facility
            InetAddress address = InetAddress.getLocalHost();
            hostName = address.toString();
        } catch (UnknownHostException ex) {
            // Goes through writeLog_0, so it is written only when logLevel is at least 0; the
            // fallback name below then becomes the context.
            writeLog_0("Failed to get hostname", null);
            hostName = "unknownHostName";
        }
        super.setContext(hostName);
        
    }
    
    public void configure(String logServerIP, String logServerPort) {
        // Debug entries reach the appender only when logLevel is above 1, e.g. 2 gives ALL and 1
        // gives OFF; error and operational categories are set to ALL.
        String logAtOrAboveLevel = (logLevel > 1) ? "ALL" : "OFF";
        
        Properties p = new Properties();
        
        // set up the socket appender
    	p.setProperty("log4j.appender.A1", "org.apache.log4j.net.SocketAppender");
    	p.setProperty("log4j.appender.A1.RemoteHost", logServerIP);
    	p.setProperty("log4j.appender.A1.Port", logServerPort);
    	p.setProperty("log4j.appender.A1.ReconnectionDelay", RECONNECTION_DELAY);

        //setup debugs	
    	p.setProperty("log4j.category.servlet_debug", logAtOrAboveLevel+"#com.ZenmeZa.logging.PELevel, A1");
    	// Without additivity false, entries would also go to the root category's A1 appender and
    	// be sent twice.
    	p.setProperty("log4j.additivity.servlet_debug", "false");

        //setup errors	
    	p.setProperty("log4j.category.servlet_error", "ALL#com.ZenmeZa.logging.PELevel, A1");
    	p.setProperty("log4j.additivity.servlet_error", "false");

        //setup operationals	
    	p.setProperty("log4j.category.servlet_operational", "ALL#com.ZenmeZa.logging.PELevel, A1");
    	p.setProperty("log4j.additivity.servlet_operational", "false");

        //setup the root (system) appender	
    	p.setProperty("log4j.rootCategory", "OFF#com.ZenmeZa.logging.PELevel, A1");
    	
    	super.configure(p);
    	
    }

    public void writeThrowableErrorLog(Throwable t, String serializedUserInfo) {
        // Uses the base logger's own check for the error type rather than logLevel.
        if(this.isLoggable(ERROR_TYPE)) {
            String description = "";

            // A null throwable gives an empty description but is still passed to
            // stackTraceToString.
            if (null!=t) description = t.toString();

            VectorMap insertTag = new VectorMap();
            String ui = serializedUserInfo==null?"":serializedUserInfo;
            insertTag.put(USERINFO_TAG,ui);

            //use stackTraceToString() in Logger to give you a pre-parsed stackTrace string
            this.writeErrorLog(description,stackTraceToString(t),"",PWSServletLogger.EXCEPTION_CODE,insertTag);
        }
    }

    public void writeLog_0(String description, String serializedUserInfo) {
        VectorMap insertTag = new VectorMap();
        String ui = serializedUserInfo==null?"":serializedUserInfo;
        insertTag.put(USERINFO_TAG,ui);

        // Zero is the lowest gate, so only a negative logLevel suppresses these error entries.
        if (logLevel >= 0) {
            super.writeErrorLog(description,"","","",insertTag );
        }
    }

    public void writeLog_1(String description, String serializedUserInfo, String inURL) {
        VectorMap insertTag = new VectorMap();
        String ui = serializedUserInfo==null?"":serializedUserInfo;
        String url = inURL==null?"":inURL;
        insertTag.put(USERINFO_TAG,ui);
        insertTag.put(URL_TAG,url);

        // Operational entries need logLevel 1 or more; a null user info or URL becomes an empty
        // tag.
        if (logLevel >= 1) {
            super.writeOperationalLog(description, "", insertTag);
        }
    }

    public void writeLog_1(String description) {
            writeLog_1(description, null, null);
    }

    public void writeLog_2(String description, String serializedUserInfo, String functionCall) {
        VectorMap insertTag = new VectorMap();
        String ui = serializedUserInfo==null?"":serializedUserInfo;
        insertTag.put(USERINFO_TAG,ui);

        // Debug entries with a user tag need logLevel 2 or more.
        if (logLevel >= 2) {
            super.writeDebugLog(description,functionCall,insertTag);
        }
    }

    public void writeLog_3(String description, String functionCall) {
        if (logLevel >= 3) {
            // Level 3 debug entries pass no tag map, unlike the other writers.
            super.writeDebugLog(description,functionCall,null);
        }
    }

    public void writeLog_3(String description) {
            writeLog_3(description, null);
    }

}
