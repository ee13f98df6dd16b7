/*
 * Turns one servlet request into the settings the translator needs: action, form instance, source,
 * user info, portlet layout and the locations used to build links. The constructor opens the
 * response output stream and picks a parameter prefix from the "uriprefix" header, defaulting to
 * "pws". It then reads each value from the supplied parameter table under that prefix and turns
 * most empty strings into null or a default. Last, it derives the filter, resource and
 * form-instance locations. Getters return those results, and setters let later stages change some
 * of them; setFormInstance also recomputes the instance directory.
 */
package com.ZenmeZa.pws;

import com.ZenmeZa.error.UWIException;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class provides key translation information such as action type and
 * form instance/source information.
 **/
public class TranslatorParam 
{
  /**
   * This is the constructor for the class.
   * 
   * @param    pLogger     A Logger instance to be used.
   * @param    pReq     The HttpServletRequest object.
   * @param    pRsp     The HttpServletResponse object.
   * @param    servletPath     The servlet path the form instance location is built on.
   * @param    aReqParams     The request parameters.
   */
  public TranslatorParam(Logger pLogger, HttpServletRequest pReq,
    HttpServletResponse pRsp, String servletPath, Hashtable aReqParams)
    throws IOException, UWIException 
  {
    theLogger 	 	 = pLogger;
    this.request = pReq;
    this.response = pRsp;
    reqParams = aReqParams;
    // Open up the servletOutput stream.
    this.servletOutput = this.response.getOutputStream();
    if (null == this.servletOutput) {
      throw new UWIException("Unable to get OutputStream");
    }
    // Every parameter name below is this prefix plus a fixed suffix; with no header, the action
    // comes from "pwsAction".
    uriPrefix = this.getRequest().getHeader("uriprefix");
    if (uriPrefix == null) {
      uriPrefix = "pws";
    }
    this.action = 
      this.getParameter(uriPrefix + "Action");
    if ((this.action != null) && (this.action.length() == 0)) {
      this.action = null;
    }
    this.formInstance = 
      this.getParameter(uriPrefix + "FormInstance");
    if ((this.formInstance != null) && (this.formInstance.length() == 0)) {
      this.formInstance = null;
    }
    // The instance becomes a directory name in formInstanceLocation, so anything other than one
    // plain folder name is refused; empty values were already turned into null and skip this test.
    if ((this.formInstance != null) && !isSingleFolderName(this.formInstance)) {
      throw new UWIException("Invalid form instance");
    }
    portletContextPath =
      this.getParameter(uriPrefix + "PortletContextPath");
    if ((portletContextPath != null) && (portletContextPath.length() == 0)) {
      portletContextPath = null;
    }
    portletUpdatePath = 
      this.getParameter(uriPrefix + "PortletUpdatePath");
    if ((portletUpdatePath != null) && (portletUpdatePath.length() == 0)) {
      portletUpdatePath = null;
    }
    portletWidth = 
      this.getParameter(uriPrefix + "PortletWidth");
    if ((portletWidth != null) && (portletWidth.length() == 0)) {
      portletWidth = null;
    }
    portletHeight = 
      this.getParameter(uriPrefix + "PortletHeight");
    if ((portletHeight != null) && (portletHeight.length() == 0)) {
      portletHeight = null;
    }
    // Portlet mode needs both the update path and the context path; either one alone leaves it
    // false.
    if ((portletUpdatePath != null) && (portletContextPath != null)) {
      portletMode = true;
    }
    filterLocation = this.getRequest().getHeader(uriPrefix + "referer");
    if (filterLocation == null) {
      if (portletMode == true) {
		  filterLocation = 
		  ((((this.request.getScheme().toLowerCase().startsWith("https")) 
				? "https://" : "http://"))) 
				+ this.request.getServerName() + ":" +
				this.request.getServerPort() +
				this.request.getRequestURI();
		  // In portlet mode the resource location is only a query fragment, with no host or path.
		  resourceLocation = uriPrefix + "Action=Resource&" +
		    uriPrefix + "Location=";
      } else {
  		  filterLocation = 
		  ((((this.request.getScheme().toLowerCase().startsWith("https")) 
				? "https://" : "http://"))) 
				+ this.request.getServerName() + ":" +
				this.request.getServerPort() +
				this.request.getRequestURI();
		  // Outside portlet mode, resources come from a fixed "/translator" path on the same host
		  // and port.
		  resourceLocation = 
		  ((((this.request.getScheme().toLowerCase().startsWith("https")) 
				? "https://" : "http://"))) 
				+ this.request.getServerName() + ":" +
				this.request.getServerPort() 
				+ "/translator";
      }
    } else {
      resourceLocation = filterLocation + "?" + uriPrefix + "Action=Resource&" +
        uriPrefix + "Location=";
    }
    this.userInfo = this.getParameter(uriPrefix + "UserInfo");
    // an empty userInfo parameter counts as none given
    if (this.userInfo != null)
    {
      if (this.userInfo.length() == 0) {
        this.userInfo = "NONE";
      }
      // else this.userInfo stays the same
    }
    // userInfo was not specified
    else {
       this.userInfo = "NONE";
    }

    this.source = this.getParameter(uriPrefix + "Source");
    if ((this.source != null) && (this.source.length() == 0)) {
      this.source = null;
    }

    this.url = this.getParameter(uriPrefix + "Url");
    if ((this.url != null) && (this.url.length() == 0)) {
      this.url = null;
    }

    this.dataGroup = this.getParameter(uriPrefix + "DataGroup");
    if ((this.dataGroup != null) && (this.dataGroup.length() == 0)) {
      this.dataGroup = null;
    }

    this.formName = this.getParameter(uriPrefix + "FormName");
    if (this.formName != null) {
      if (this.formName.length() == 0) {
        this.formName = null;
      }
      else {
        // The name is URL-encoded here, so getFormName returns the encoded text unless setFormName
        // replaces it.
        this.formName = URLEncoder.encode(this.formName);
      }
    }

    this.dirtyFlag = this.getParameter(uriPrefix + "DirtyFlag");
    if ((this.dirtyFlag != null) && (this.dirtyFlag.length() == 0)) {
      this.dirtyFlag = null;
    }
    // if DirtyFlag is null, then it hasn't been set, so the form is clean
    if (this.dirtyFlag == null) {
      this.dirtyFlag = "false";
    }

    this.page = this.getParameter(uriPrefix + "Page");
    if ((this.page != null) && (this.page.length() == 0)) {
      this.page = null;
    }

    this.fileName = this.getParameter(uriPrefix + "FileName");
    if (this.fileName != null) { // first check if fileName is NULL
      if (this.fileName.length() == 0) {
        // Unlike the other parameters, an empty file name stays an empty string rather than
        // becoming null.
        this.fileName = "";
      }
      else {
        // Forward slashes become the platform separator; for example, "a/b" becomes "a\b" on
        // Windows.
        this.fileName = this.fileName.replace('/', File.separatorChar);
      }
    }
    theServletPath = servletPath;
    // The instance directory is the servlet path, a separator, the instance and a separator. For
    // example, "/srv" and "f1" with a "/" separator give "/srv/f1/". With no instance, string
    // concatenation writes the text "null" in its place.
    formInstanceLocation = 
      theServletPath + File.separator + this.formInstance + 
      File.separator;
    // Stays null until setModFilePath is called.
    this.modFileName = null;
  }

  /**
   * Looks values up in the table given to the constructor, not in the request itself; a missing
   * key yields null.
   */
  private String getParameter(String r_key)
  {
       return((String)reqParams.get(r_key));
  }

  private static boolean isSingleFolderName(String name)
  {
    // Rejects "." and "..", any forward or back slash, the platform file and path separators, and
    // the NUL character. For example, "form1" passes, while "a/b" and ".." fail.
    return !name.equals(".") && !name.equals("..")
      && name.indexOf('/') < 0 && name.indexOf('\\') < 0
      && name.indexOf(File.separatorChar) < 0
      && name.indexOf(File.pathSeparatorChar) < 0
      && name.indexOf('\0') < 0;
  }

  public Hashtable getReqParams() {
    return(reqParams);
  }

  public void setFormInstance(String instance)
  {
    formInstance = instance;
    // Recomputed the same way as in the constructor, so the location always follows the current
    // instance.
    formInstanceLocation =
      theServletPath + File.separator + this.formInstance +
      File.separator;
  }

  public HttpServletRequest getRequest()
  {
    return this.request;
  }

  public HttpServletResponse getResponse()
  {
    return this.response;
  }

  public ServletOutputStream getServletOutput()
  {
    return this.servletOutput;
  }

  public String getAction()
  {
    return this.action;
  }

  public String getFormInstance()
  {
    return this.formInstance;
  }

  public String getUserInfo()
  {
    return this.userInfo;
  }

  public String getSource()
  {
    return this.source;
  }

  public String getURL()
  {
    return this.url;
  }

  public String getDataGroup()
  {
    return this.dataGroup;
  }

  public String getFileName()
  {
    return this.fileName;
  }

  public void setFormName(String r_FormName)
  {
    this.formName = r_FormName;
  }

  public String getFormName()
  {
    return this.formName;
  }

  /** Returns the directory that the form instance lives in.
   */
  public String getFormInstanceLocation()
  {
    return(formInstanceLocation);
  }

  public void setModFilePath(String r_path)
  {
    this.modFileName = r_path;
  }

  public String getModFilePath()
  {
    return this.modFileName;
  }

  public String getFilterLocation() {
    return(filterLocation);
  }

  public String getResourceLocation() {
    return(resourceLocation);
  }

  public boolean getPortletMode() {
    return(portletMode);
  }

  public void setPortletMode(boolean flag) {
    portletMode = flag;
  }

  public String getPortletContextPath() {
    return(portletContextPath);
  }

  public void setPortletContextPath(String context) {
    portletContextPath = context;
  }

  public String getPortletUpdatePath() {
    return(portletUpdatePath);
  }

  public void setPortletUpdatePath(String update) {
    portletUpdatePath = update;
  }

  public String getURIPrefix() {
    return(uriPrefix);
  }

  public String getDirtyFlag() {
	return(dirtyFlag);
  }

  /**
   * The flag can only be raised to "true" here; no method sets it back to "false".
   */
  public void setDirtyFlag() {
	dirtyFlag = "true";
  }  

  public String getPortletHeight() {
    return(portletHeight);
  }

  public void setPortletHeight(String height) {
    portletHeight = height;
  }

  public String getPortletWidth() {
    return(portletWidth);
  }

  public void setPortletWidth(String width) {
    portletWidth = width;
  }

  public String getPage() {
	return(page);
  }

  public void setPage(String aPage) {
	page = aPage;
  }

  /**
   * The Logger to be used
   **/
  private Logger theLogger = null;

  private HttpServletRequest 	request;
  private HttpServletResponse 	response;
  private ServletOutputStream 	servletOutput;
  private String 		action;
  private String 		formInstance;
  private String 		source;
  private String 		url;
  private String 		fileName;
  private String 		userInfo;
  private String 		dataGroup;
  private String 		formInstanceLocation;
  private String		modFileName;
  private String		theServletPath;
  private String		formName;
  private boolean		portletMode;
  private String		portletContextPath;
  private String		portletUpdatePath;
  private String		filterLocation;
  private String		resourceLocation;
  private String		uriPrefix;
  private String		dirtyFlag;
  private String		portletWidth;
  private String		portletHeight;
  private	String 		page;
  private Hashtable     reqParams;
}
