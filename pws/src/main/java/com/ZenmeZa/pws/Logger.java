package com.ZenmeZa.pws;

import com.ZenmeZa.logging.VectorMap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * This class provides formed entry writing capability to the PWS loggers.
 **/
public class Logger extends com.ZenmeZa.logging.Logger
{
  /**
   * This is the default constructor.
   **/
  public Logger()
  {
    super("translator");
    String hostName = null;
    try {
      hostName = InetAddress.getLocalHost().toString();
    } catch (UnknownHostException e) {
      writeDebugTraceLog("Failed to get hostname");
      hostName = "unknownHostName";
    }
    super.setContext(hostName);
  }

  /**
   * This configures the Logger from the given variables.
   *
   * @param    r_IsDebugOn    Debug is turned on or off.
   * @param    r_HostName   The name of the socket host.
   * @param    r_PortNum   The port the socket is listening on.
   **/
  public void configure(boolean r_IsDebugOn, String r_HostName, String r_PortNum)
  {
    String debugLevel = (r_IsDebugOn ? "ALL" : "OFF");
    Properties p = new Properties();
    p.setProperty("log4j.appender.A1", "org.apache.log4j.net.SocketAppender");
    p.setProperty("log4j.appender.A1.RemoteHost", r_HostName);
    p.setProperty("log4j.appender.A1.Port", r_PortNum); 
    p.setProperty("log4j.appender.A1.ReconnectionDelay", RECONNECTION_DELAY); 

    p.setProperty("log4j.category.translator_debug", 
      debugLevel+"#com.ZenmeZa.logging.PELevel, A1");
    p.setProperty("log4j.additivity.translator_debug","false");
    p.setProperty("log4j.category.translator_error", 
		  "ALL#com.ZenmeZa.logging.PELevel, A1");
    p.setProperty("log4j.additivity.translator_error","false");
    p.setProperty("log4j.category.translator_operational", 
		  "ALL#com.ZenmeZa.logging.PELevel, A1");
    p.setProperty("log4j.additivity.translator_operational","false");
    p.setProperty("log4j.rootCategory", "OFF#com.ZenmeZa.logging.PELevel, A1");
    super.configure(p);
  }

  /**
   * This writes a form creation operational log entry with the given information.
   *
   * @param    r_FormInstance   The form instance created.
   * @param    r_FormName   The form name of the form instance.
   * @param    r_UserInfo   The User Info string.
   **/
  public void writeFormCreationLog(String r_FormInstance, String r_FormName, String r_UserInfo)
  {
    VectorMap contextInfo = new VectorMap();
    contextInfo.put(FORM_INSTANCE_TAG, 
      (r_FormInstance == null ? "" : r_FormInstance));
    contextInfo.put(FORMNAME_TAG, 
      (r_FormName == null ? "" : r_FormName));
    contextInfo.put(USER_INFO_TAG, 
      (r_UserInfo == null ? "" : r_UserInfo));
    super.writeOperationalLog(FORM_CREATION_MESSAGE,"",contextInfo);
  }

  /**
   * This writes a form destruction operational log entry with the given form instance
   * information.
   *
   * @param    r_FormInstance   The form instance being destroyed.
   **/
  public void writeFormDestructionLog(String r_FormInstance)
  {
    VectorMap contextInfo = new VectorMap();
    contextInfo.put(FORM_INSTANCE_TAG,
      (r_FormInstance == null ? "" : r_FormInstance));
    super.writeOperationalLog(FORM_DESTRUCTION_MESSAGE,"",contextInfo);
  }

  /**
   * This writes a enclosure operational log entry with the given information.
   *
   * @param    r_EnclosureAction   The enclosure action routine being performed.
   * @param    r_EnclosureMimeType   The enclosure's MIME type.
   * @param    r_FormInstance   The form instance of the enclosure action.
   * @param    r_UserInfo   The User Info string.
   **/
  public void writeEnclosureLog(String r_EnclosureAction, String r_EnclosureMimeType,
    String r_FormInstance, String r_UserInfo)
  {
    VectorMap contextInfo = new VectorMap();
    contextInfo.put(ENCLOSURE_ACTION_TAG,
      (r_EnclosureAction == null ? "" : r_EnclosureAction));
    contextInfo.put(FORM_INSTANCE_TAG,
      (r_FormInstance == null ? "" : r_FormInstance));
    contextInfo.put(USER_INFO_TAG,
      (r_UserInfo == null ? "" : r_UserInfo));
    super.writeOperationalLog(ENCLOSURE_MESSAGE,
      r_EnclosureMimeType,contextInfo);
  }

  /**
   * This writes a trace debug log entry with the given message.
   *
   * @param    r_Message   The message of the debug log entry.
   **/
  public void writeDebugTraceLog(String r_Message)
  {
    super.writeDebugLog(TRACE_INFO_MESSAGE,r_Message,null);
  }

  /**
   * This writes a throwable error log entry using the given information.
   *
   * @param    e    The throwable object in question.
   **/
  public void writeThrowableErrorLog(Throwable e)
  {
    writeThrowableErrorLog(e, null, null);
  }

  /**
   * This writes a throwable error log entry using the given information.
   *
   * @param    e			The throwable object in question.
   * @param    r_FormInstance	The form instance at the time of the error.
   * @param    r_FormName		The form name of the form instance.
   **/
  public void writeThrowableErrorLog(Throwable e, String r_FormInstance,
                                     String r_FormName)
  {
    if (super.isLoggable(ERROR_TYPE)) {
      String message = "";
      if (null != e) {
        message = e.toString();
      }
      VectorMap contextInfo = new VectorMap();
      contextInfo.put(FORM_INSTANCE_TAG,
        (r_FormInstance == null ? "" : r_FormInstance));
      contextInfo.put(FORMNAME_TAG,
        (r_FormName == null ? "" : r_FormName));
      super.writeErrorLog(message,
        stackTraceToString(e),"","Exception",contextInfo);
    }
  }

  /**
   * Write error log entry if user info check fails
   * @param    r_FormInstance      The form instance at the time of the error.
   * @param    r_FormName		The form name of the form instance.
   * @param    r_UserInfo          user info string
   */
  public void writeUserInfoFailureErrorLog(String r_FormInstance,
    String r_FormName, String r_UserInfo)
  {
    VectorMap contextInfo = new VectorMap();
    contextInfo.put(USER_INFO_TAG,
      (r_UserInfo == null ? "" : r_UserInfo));
    contextInfo.put(FORM_INSTANCE_TAG,
        (r_FormInstance == null ? "" : r_FormInstance));
    contextInfo.put(FORMNAME_TAG,
      (r_FormName == null ? "" : r_FormName));

    super.writeErrorLog(USERINFO_FAILURE_MESSAGE,"","",
                        USERINFO_FAILURE_CODE,contextInfo);    
  }

  /**
   * This converts a throwable's stack trace in String format.
   *
   * @param    r_Th   The throwable object being queried.
   * @return     A string converted form of the stack trace.
   **/
  public static String stackTraceToString(Throwable r_Th)
  {
    return com.ZenmeZa.logging.Logger.stackTraceToString(r_Th);
  }

  /** An operational error, associated with the user info check failure */
  public static final String USERINFO_FAILURE_CODE 
      = "UserInfoCheckFailure";
  public static final String ENCLOSURE_REMOVE = "remove";
  public static final String ENCLOSURE_ENCLOSE = "attach";
  public static final String ENCLOSURE_EXTRACT = "extract";
  public static final String ENCLOSURE_DISPLAY = "display";
  private static final String FORM_INSTANCE_TAG = "formInstance";
  private static final String FORMNAME_TAG = "formName";
  private static final String USER_INFO_TAG = "UserInfo";
  private static final String ENCLOSURE_ACTION_TAG = "enclosureAction";
  private static final String CURR_USERINFO_TAG = "UserInfo";
  private static final String USERINFO_FAILURE_MESSAGE 
      = "Could not authorize user";

  private static final String TRACE_INFO_MESSAGE = "TraceInfo";
  private static final String ENCLOSURE_MESSAGE = "Enclosure";
  private static final String FORM_CREATION_MESSAGE = "NewFormRequested";
  private static final String FORM_DESTRUCTION_MESSAGE = "FormDestruction";
  private static final String RECONNECTION_DELAY = "5000";
}
