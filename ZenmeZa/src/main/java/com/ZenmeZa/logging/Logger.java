/*
 * Formats structured log entries as XML-like fragments and routes each one to a Bridge chosen by
 * log type. The constructor gets a factory from BridgeManager and asks it for four Bridges named
 * after the app name plus a suffix. Each int type then maps to one of those Bridges, one PELevel
 * and one element name. The write*Log methods fill a map of fields and call writeLog, which checks
 * isLoggable before it escapes values and builds the text. generateHTMLErrorPage fills a bundled
 * HTML template from an exception.
 */
package com.ZenmeZa.logging;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;

public class Logger{

    public static final String EXCEPTION_CODE = "Exception";

    // The log type values below are used in the public API of the
    // Logger class.
    public static final int DEBUG_TYPE = 0x00000001;
    public static final int BILLING_TYPE = 0x00000002;
    public static final int ERROR_TYPE = 0x00000003;
    public static final int OPERATIONAL_TYPE = 0x00000004;
    public static final int UNKNOWN_TYPE = 0x00000005;

    private static final PELevel BILLING_LEVEL = PELevel.INFO;
    private static final PELevel DEBUG_LEVEL = PELevel.FINE;
    private static final PELevel ERROR_LEVEL = PELevel.SEVERE;
    private static final PELevel OPERATIONAL_LEVEL = PELevel.INFO;
    
    private static final String BILLING_STR = "billing";
    private static final String DEBUG_STR = "debug";
    private static final String ERROR_STR = "error";
    private static final String OPERATIONAL_STR = "operational";
    private static final String UNKNOWN_STR = "unknown";
    private static final String CONTEXT_TAG = "context"; 
    private static final String OPERATION_TAG = "operation"; 
    private static final String MESSAGE_TAG = "message"; 
    private static final String DATA_TAG = "data";
    private static final String ERROR_MESSAGE_TAG = "message";
    private static final String ERROR_HISTORY_TAG = "errorHistory";
    private static final String ERROR_SERIAL_TAG = "errorSerialization";
    private static final String ERROR_CODE_TAG = "errorCode";

	private BridgeFactory myFactory;
	private Bridge debugBridge;
	private Bridge billingBridge;
	private Bridge errorBridge;
	private Bridge operationalBridge;
    private String context="";
    private String loggerName=null;
    /**
     * Kept in step with context by setContext, so writeLog can reuse the escaped text for every
     * entry instead of escaping it each time.
     */
    private String escapedContext="";

    public Logger(String appName){
		loggerName = appName;
		myFactory = BridgeManager.getDefaultBridgeFactory();
		// Bridge names are the app name, an underscore and a type suffix; for example, app "shop"
		// gives shop_debug, shop_billing, shop_error and shop_operational.
		debugBridge = myFactory.getNamedBridge(loggerName+"_"+DEBUG_STR);
		billingBridge = myFactory.getNamedBridge(loggerName+"_"+BILLING_STR);
		errorBridge = myFactory.getNamedBridge(loggerName+"_"+ERROR_STR);
		operationalBridge = myFactory.getNamedBridge(loggerName+"_"+OPERATIONAL_STR);
    }
	
    public Logger(String appContext,String appName){
		// The one-argument constructor runs first, so the bridges exist before the context is
		// stored.
		this(appName);
        setContext(appContext);
    }

    public void setContext(String appContext){
        context=appContext;
        escapedContext=escapeXMLSpecialChars(context);
    }

    public String getContext(){
        return context;
    }

    
    /**
     * Only types 1 to 4 have a bridge; any other type gets a null bridge and writes nothing. For
     * DEBUG_TYPE with context "c" and the map {message=hi}, the output is a debug element holding
     * a context element "c" and then a message element "hi". Each element is on its own line, with
     * tab indents and CRLF endings. Values are escaped, but keys are used as element names as they
     * stand. A null key or value throws NullPointerException from toString.
     */
    public void writeLog(int logType,Map m){
        Bridge bridge=getBridgeForType(logType);
		Level level=getLevelForType(logType);
        if(null!=bridge && bridge.isLoggable(level)){
            Iterator i=null;
            Map.Entry pairs=null;
            String value="";
            String key="";
            String logName = escapeXMLSpecialChars(getLogTypeString(logType));
            StringBuffer sb = new StringBuffer("\t<"+logName+">\r\n");
            // the context (already escaped) comes first
            sb.append("\t\t<"+CONTEXT_TAG+">"+escapedContext+"</"+CONTEXT_TAG+">\r\n");
            // Fields are written in the map's iteration order, after the context element.
            for(i=m.entrySet().iterator();i.hasNext();){
                pairs=(Map.Entry)i.next();
                key=pairs.getKey().toString();
                value=pairs.getValue().toString();
                value=escapeXMLSpecialChars(value);
                sb.append("\t\t<"+key+">"+value+"</"+key+">\r\n");

            }
            sb.append("\t</"+logName+">");
            bridge.log(level, sb.toString());
        }
    }

    // an event to pass onto the logging mechanism.
    // if data is null, it defaults to an empty string
    public void writeDebugLog(String message,String data,Map miscData){
        if(null==data){
            data="";
        }
        Map m=new VectorMap();
        m.put(MESSAGE_TAG,message);
        m.put(DATA_TAG,data);
        // miscData is added after the fixed fields, so under the Map put contract a miscData key
        // named message or data replaces them.
        if(null!=miscData){
            m.putAll(miscData);
        }
        
        writeLog(DEBUG_TYPE,m);

    }

    /**
     * A null history, serialization or code becomes an empty string, so every error entry carries
     * all four of these elements.
     */
    public void writeErrorLog(String message, String errorHistory, String errorSerialization, String errorCode,Map miscData){
        if(null == errorHistory){
            errorHistory = "";
        }
        if(null == errorSerialization){
            errorSerialization = "";
        }
        if(null == errorCode){
            errorCode = "";
        }
        Map m = new VectorMap();
        m.put(ERROR_MESSAGE_TAG,message);
        m.put(ERROR_HISTORY_TAG,errorHistory);
        m.put(ERROR_SERIAL_TAG,errorSerialization);
        m.put(ERROR_CODE_TAG,errorCode);
        if(null != miscData){
            m.putAll(miscData);
        }
        writeLog(ERROR_TYPE,m);
    }

    /**
     * Works like writeDebugLog, but the first field goes under the operation element and is routed
     * to the operational bridge.
     */
    public void writeOperationalLog(String operation,String data,Map miscData){
        if(null==data){
            data="";
        }
        Map m=new VectorMap();
        m.put(OPERATION_TAG,operation);
        m.put(DATA_TAG,data);
        if(null!=miscData){
            m.putAll(miscData);
        }
        
        writeLog(OPERATIONAL_TYPE,m);

    }

    // A configuration method to set up the logging framework.
    public void configure(String configFilePath) {
		// Only the default bridge is configured here; the four named bridges get no direct call.
		myFactory.getDefaultBridge().configure(configFilePath);
    }

    // Configure the logging system using the properties define in properties object.
    public void configure(Properties properties) {
		myFactory.getDefaultBridge().configure(properties);
    }

    /**
     * Returns null for a null throwable. Otherwise it returns the text that printStackTrace
     * prints, captured through a StringWriter.
     */
    public static String stackTraceToString(Throwable e){
        PrintWriter writer=null;
        StringWriter stringWriter=null;
        String toReturn=null;

        if(null != e){

            stringWriter = new StringWriter();
            writer = new PrintWriter(stringWriter);
            e.printStackTrace(writer);
            // Closing flushes the PrintWriter, so the StringWriter holds the whole trace before
            // toString reads it.
            writer.close();
            toReturn = stringWriter.toString();
        }
        return toReturn;
    }

    /**
     * Only the characters " & < > are replaced, and the apostrophe is left as is. For example "a<b
     * & c" becomes "a&lt;b &amp; c". A null value throws NullPointerException.
     */
    public static String escapeXMLSpecialChars(String value){
        StringBuffer sb=new StringBuffer();
        int len=value.length();
        char c;

        for(int i=0;i<len;i++){
            c=value.charAt(i);
            switch (c){
            case '"':
                sb.append("&quot;");
                break;
            // Every ampersand is escaped, including those already in entities: "&amp;" becomes
            // "&amp;amp;".
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * logType must be one of the four defined types; any other value gives a null bridge, and this
     * call then throws NullPointerException.
     */
    public boolean isLoggable(int logType){
		return getBridgeForType(logType).isLoggable(getLevelForType(logType));
    }

    /**
     * UNKNOWN_TYPE and any other unlisted value return null.
     */
    protected Bridge getBridgeForType(int type){
        Bridge theBridge = null;
        switch(type) {
        case DEBUG_TYPE:
			theBridge = debugBridge;
            break;
        case BILLING_TYPE:
			theBridge = billingBridge;
            break;
        case ERROR_TYPE:
			theBridge = errorBridge;
            break;
        case OPERATIONAL_TYPE:
			theBridge = operationalBridge;
			break;
		default:
			break;
		}
		return theBridge;
	}

	/**
	 * Returns a PELevel, which is a log4j Level, or null for an unlisted type.
	 */
	protected static Level getLevelForType(int type){
		Level theLevel = null;
        switch(type) {
        case DEBUG_TYPE:
			theLevel = DEBUG_LEVEL;
            break;
        case BILLING_TYPE:
			theLevel = BILLING_LEVEL;
            break;
        case ERROR_TYPE:
			theLevel = ERROR_LEVEL;
            break;
        case OPERATIONAL_TYPE:
			theLevel = OPERATIONAL_LEVEL;
			break;
		default:
			break;
		}
		return theLevel;
	}

    /**
     * Unlike the bridge and level lookups, this one falls back to "unknown" rather than null.
     */
    protected static String getLogTypeString(int type){
        String theStr = UNKNOWN_STR;

        switch(type){
        case DEBUG_TYPE:
            theStr = DEBUG_STR;
            break;
        case BILLING_TYPE:
            theStr = BILLING_STR;
            break;
        case ERROR_TYPE:
            theStr = ERROR_STR;
            break;
        case OPERATIONAL_TYPE:
            theStr = OPERATIONAL_STR;
            break;
        default:
            break;
        }
        return theStr;
    }

    /**
     * Checks the error level first, so the stack trace is rendered only when it will be written. A
     * null throwable gives an empty message and a null history, which writeErrorLog turns into an
     * empty string. The code element is always Exception.
     */
    public void writeThrowableErrorLog(Throwable e){
        if(isLoggable(ERROR_TYPE)){

            String message = "";
            if(null != e){
                message = e.toString();
            }
            Map m = new VectorMap();
            writeErrorLog(message,stackTraceToString(e),"",EXCEPTION_CODE,m);
       }
    }

    /**
     * Reads errorPage.htm from the classpath line by line. On each line it replaces the first
     * occurrence of each of three placeholders: the escaped exception message, the escaped stack
     * trace and the logger name. Lines are appended with no line breaks, because readLine strips
     * them. Any failure, including a missing resource whose null stream makes the reader
     * constructor throw, is logged as an error, and the page built so far is returned.
     */
    public String generateHTMLErrorPage(Exception e){
        StringBuffer b = new StringBuffer("");

        String exceptionStackTrace = stackTraceToString(e);
        BufferedReader theReader = null;

        try {
            InputStream theStream = this.getClass().getResourceAsStream("/com/ZenmeZa/logging/errorPage.htm");
            theReader = new BufferedReader(new InputStreamReader(theStream));
            String theLine;
            int index;
  
            // run through html, substituting data from exception where necessary
            while((theLine = theReader.readLine()) != null){
                if(theLine != null){
                    
                    // substitute in the exception message
                    if((index = theLine.indexOf("@HtmlErrorPlaceHolder@")) != -1){
                        // String.valueOf turns a null message into the text "null" rather than
                        // failing.
                        theLine = theLine.substring(0,index) + escapeXMLSpecialChars(String.valueOf(e.getMessage())) + theLine.substring(index + "@HtmlErrorPlaceHolder@".length());
                    }
                    // substitute in Exception stack trace
                    if((index = theLine.indexOf("@HtmlErrorStackPlaceHolder@")) != -1){
                        theLine = theLine.substring(0,index) + escapeXMLSpecialChars(String.valueOf(exceptionStackTrace)) + theLine.substring(index + "@HtmlErrorStackPlaceHolder@".length());
                    }
                    // substitute in logger name
                    if((index = theLine.indexOf("@LoggerName@")) != -1){
                        theLine = theLine.substring(0,index) + loggerName + theLine.substring(index + "@LoggerName@".length());
                    }
                        
                    b.append(theLine);
                }
            }
        } catch(Exception ee) {
            writeThrowableErrorLog(ee);
        } finally {
            // Closing the reader closes the resource stream under it.
            if(theReader != null){
                try {
                    theReader.close();
                } catch(IOException ce) {
                }
            }
        }

        return b.toString();

    }
}
