/*
 * Holds the values a stylesheet run receives as XSLT parameters and copies them onto a Transformer
 * in toJDParamSet. Callers fill an instance through its setters, and XSLT4JProcessor.process
 * passes it in. toJDParamSet then maps each field to one of the *_KEY parameter names. String
 * fields left null are not sent, so the stylesheet's own default applies. The six boolean and int
 * fields are always sent: some as Boolean or Integer objects, and some as the text "true" or
 * "false".
 */
package com.ZenmeZa.xslt;

import javax.xml.transform.Transformer;

public class XSLTParams
{  
   /** What title to use on the viewer. */
   private String title;
   /**
    * Sent as "theFormInstance" when non-null; most string fields below follow the same rule under
    * their own key.
    */
   private String formInstance;
	private String formName;
   private String dirtyFlag;
   /**
    * The constructor leaves this at Java's default of false, yet toJDParamSet always sends it, as
    * the string "true" or "false".
    */
   private boolean allowPrinting;
   private boolean portletMode;
   private String portletWidth;
   private String portletHeight;
   private String filterLocation;
   /**
    * The current page, sent under the key "currPage". It is a separate value from pageToSend,
    * which goes out as "pageToSend".
    */
   private String page;
	private String resultMessage;
   private String userOS;
   private String resourceLocation;
   private String forwarderLocation;
   private String pageToSend;
   private boolean browserIsNetscape;
   /**
    * Always sent as an Integer under "theContactFrequency"; unless set, the stylesheet gets 0.
    */
   private int contactFrequency;
   /**
    * Sent as the string "true" or "false", not as a Boolean. Under XPath rules any non-empty
    * string tests true, so a stylesheet has to compare the text rather than test the parameter
    * alone.
    */
   private boolean isDebug = false;
   private String debugWindowText;
	private String sigButtonSID;
	private String aboutBoxText;
	private String aboutBoxTextBelow;
   /**
    * Read and written through setPortletUpdatePath and getPortletUpdatePath, but sent under
    * "portletUpdateAction".
    */
   private String portletUpdateAction;
   private String uriPrefix;
   private String exemptBrowsers;
   private String browserWarnLevel;
   private String browserWarnMessage;
   /**
    * Always sent under "otherPagesContainMandatory" as a Boolean object, which XPath treats as a
    * real boolean.
    */
   private boolean otherPagesContainMandatory;

      
   /**
    * Every string starts null, so toJDParamSet skips each of them. allowPrinting also defaults to
    * false and contactFrequency to 0, and both are still sent.
    */
   public XSLTParams()
   {
   	// These assignments restate Java's field defaults. allowPrinting, contactFrequency and
   	// portletUpdateAction are not assigned here and keep theirs, and isDebug keeps its false
   	// initializer.
   	browserIsNetscape = false;
      portletMode = false;
      portletWidth = null;
      portletHeight = null;
      formInstance = null;
   	filterLocation = null;
		resultMessage = null;
		sigButtonSID = null;
      userOS = null;
      debugWindowText = null;
      resourceLocation = null;
      forwarderLocation = null;
      pageToSend = null;
      page = null;
		aboutBoxText = null;
		aboutBoxTextBelow = null;
      title = null;
      formName = null; 
      uriPrefix= null;
      browserWarnLevel = null;
      browserWarnMessage = null;
      dirtyFlag = null;
      otherPagesContainMandatory = false;
      exemptBrowsers = null;
   }

	public String getAboutBoxText() {
		return aboutBoxText;
	}

	public String getAboutBoxTextBelow() {
		return aboutBoxTextBelow;
	}

	public String getUserOS() {
		return userOS;
	}

	public boolean getBrowserIsNetscape() {
		return browserIsNetscape;
	}

	public String getFilterLocation() {
		return filterLocation;
	}

	public boolean isDebug() {
		return isDebug;
	}

	public String getPageToSend() {
		return pageToSend;
	}

	public String getResourceLocation() {
		return resourceLocation;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * A null value here stops the parameter from being sent, so the stylesheet falls back on its
	 * own default for aboutBoxText.
	 */
	public void setAboutBoxText(String aboutBoxText) {
		this.aboutBoxText = aboutBoxText;
	}

	public void setAboutBoxTextBelow(String aboutBoxTextBelow) {
		this.aboutBoxTextBelow = aboutBoxTextBelow;
	}

	public void setUserOS(String userOS) {
		this.userOS = userOS;
	}

	public void setBrowserIsNetscape(boolean browserIsNetscape) {
		this.browserIsNetscape = browserIsNetscape;
	}

	public void setFilterLocation(String filterLocation) {
		this.filterLocation = filterLocation;
	}

	/**
	 * Only changes the isDebug parameter; debugWindowText is sent or not independently of it.
	 */
	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	public void setPageToSend(String pageToSend) {
		this.pageToSend = pageToSend;
	}

	public void setResourceLocation(String resourceLocation) {
		this.resourceLocation = resourceLocation;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getContactFrequency() {
		return contactFrequency;
	}

	public String getFormInstance() {
		return formInstance;
	}

	public String getFormName() {
		return formName;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public String getSigButtonSID() {
		return sigButtonSID;
	}

	/**
	 * Any int is accepted and sent unchanged, including zero and negative values.
	 */
	public void setContactFrequency(int contactFrequency) {
		this.contactFrequency = contactFrequency;
	}

	public void setFormInstance(String formInstance) {
		this.formInstance = formInstance;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	public void setSigButtonSID(String sigButtonSID) {
		this.sigButtonSID = sigButtonSID;
	}

	// -----------------------------------------------------------------
	// These are the names of the params you use in your stylesheet 
	    public static final String FORM_INSTANCE_KEY  = "theFormInstance";
    	public static final String FILTER_LOCATION_KEY = "filterLocation";
    	public static final String CONTACT_FREQUENCY_KEY = "theContactFrequency";
    	public static final String RESULT_MESSAGE_KEY = "theResultMessage";
    	public static final String SIG_BUTTON_SID_KEY = "theSigButtonSID";
        public static final String BROWSER_IS_NETSCAPE_KEY = "browserIsNetscape";
        public static final String USER_OS_KEY = "userOS";
        public static final String RESOURCE_LOCATION_KEY = "resourceLocation";
        public static final String FORWARDER_LOCATION_KEY = "forwarderLocation";
        public static final String PAGE_TO_SEND_KEY = "pageToSend";
        /**
         * Name used for the page field, not for pageToSend.
         */
        public static final String PAGE_KEY = "currPage";
    	public static final String IS_DEBUG_KEY = "isDebug";
    	public static final String DEBUG_WINDOW_TEXT_KEY = "debugWindowText";
	    public static final String ABOUT_BOX_TEXT_KEY = "aboutBoxText";
	    public static final String ABOUT_BOX_TEXT_BELOW_KEY = "aboutBoxTextBelow";
		public static final String TITLE_KEY = "title";
		public static final String FORM_NAME_KEY = "theFormName";
		public static final String ALLOW_PRINTING_KEY = "allowPrinting";
		public static final String PORTLET_MODE_KEY = "portletMode";
		public static final String PORTLET_UPDATE_ACTION_KEY = "portletUpdateAction";
		public static final String PORTLET_WIDTH_KEY = "portletWidth";
		public static final String PORTLET_HEIGHT_KEY = "portletHeight";
		public static final String URIPREFIX_KEY = "uriPrefix";
		public static final String DIRTYFLAG_KEY = "dirtyFlag";
        public static final String CONTAINSMANDATORY_KEY = "otherPagesContainMandatory";

        public static final String BROWSERWARNLEVEL_KEY = "browserWarnLevel";
        public static final String BROWSERWARNMESSAGE_KEY = "browserWarnMessage";
        public static final String EXEMPTBROWSERS_KEY = "exemptBrowsers";
        
	// Sets these values as stylesheet parameters on the given transformer.
	public void toJDParamSet(Transformer transformer) {
		// setParameter only adds or replaces values, and a Transformer keeps them until cleared.
		// On a reused Transformer, a field that later turns null would leave its old value in
		// place, so XSLT4JProcessor builds a new Transformer for every call.
		if (this.formInstance != null )
			transformer.setParameter(FORM_INSTANCE_KEY, this.formInstance);
      if (this.filterLocation != null)
         transformer.setParameter(FILTER_LOCATION_KEY, this.filterLocation);
			// Sent even when unset. With defaults, six parameters always go out:
			// theContactFrequency 0, browserIsNetscape false, isDebug "false", allowPrinting
			// "false", portletMode "false" and otherPagesContainMandatory false.
			transformer.setParameter(CONTACT_FREQUENCY_KEY,new Integer(this.contactFrequency));
       if (this.resultMessage != null)
			transformer.setParameter(RESULT_MESSAGE_KEY,this.resultMessage);
		if (this.sigButtonSID != null)
			transformer.setParameter(SIG_BUTTON_SID_KEY,this.sigButtonSID);
      // Passed as a Boolean object, so the stylesheet sees a boolean, unlike isDebug,
      // allowPrinting and portletMode, which are sent as text.
      transformer.setParameter(BROWSER_IS_NETSCAPE_KEY,new Boolean(this.browserIsNetscape));
       if (this.userOS != null) 
      		transformer.setParameter(USER_OS_KEY, this.userOS);
       if (this.resourceLocation != null) 
      		transformer.setParameter(RESOURCE_LOCATION_KEY, this.resourceLocation);
       if (this.forwarderLocation != null) 
      		transformer.setParameter(FORWARDER_LOCATION_KEY, this.forwarderLocation);
       if (this.pageToSend != null) 
      		transformer.setParameter(PAGE_TO_SEND_KEY, this.pageToSend);
       if (this.page != null) 
      		transformer.setParameter(PAGE_KEY, this.page);
      		// String concatenation yields "true" or "false"; for example, after setDebug(true) the
      		// stylesheet's $isDebug is the string "true".
      		transformer.setParameter(IS_DEBUG_KEY, "" + this.isDebug);
       if (this.debugWindowText != null) 
      		transformer.setParameter(DEBUG_WINDOW_TEXT_KEY, this.debugWindowText);
		if (this.aboutBoxText != null) 
			transformer.setParameter(ABOUT_BOX_TEXT_KEY, this.aboutBoxText);
		if (this.aboutBoxTextBelow != null) 
			transformer.setParameter(ABOUT_BOX_TEXT_BELOW_KEY, this.aboutBoxTextBelow);
		if (this.title!= null)
			transformer.setParameter(TITLE_KEY, this.title);
		if (this.formName != null)
			transformer.setParameter(FORM_NAME_KEY, this.formName);
		
		// Both go out as text, like isDebug: a stylesheet testing $portletMode alone would treat
		// "false" as true, since the string is non-empty.
		transformer.setParameter(ALLOW_PRINTING_KEY,  ""+ this.allowPrinting);
		transformer.setParameter(PORTLET_MODE_KEY,    "" + this.portletMode);
		// Sent only after setPortletUpdatePath has been given a non-null value.
		if(this.portletUpdateAction != null) {
			transformer.setParameter(PORTLET_UPDATE_ACTION_KEY, this.portletUpdateAction);
		}
		if(this.portletWidth != null)
			transformer.setParameter(PORTLET_WIDTH_KEY, this.portletWidth);
		if(this.portletHeight != null)
			transformer.setParameter(PORTLET_HEIGHT_KEY, this.portletHeight);

        // Like the strings above, these five are not set when null (setParameter rejects a null
        // value), so the stylesheet keeps its own default.
        if (this.uriPrefix != null)
            transformer.setParameter(URIPREFIX_KEY, this.uriPrefix);

        if (this.dirtyFlag != null)
            transformer.setParameter(DIRTYFLAG_KEY, this.dirtyFlag);

        // Always sent, as a Boolean like browserIsNetscape.
        transformer.setParameter(CONTAINSMANDATORY_KEY,  new Boolean(this.otherPagesContainMandatory));

        if (this.browserWarnLevel != null)
            transformer.setParameter(BROWSERWARNLEVEL_KEY, this.browserWarnLevel);
   
        if (this.browserWarnMessage != null)
            transformer.setParameter(BROWSERWARNMESSAGE_KEY, this.browserWarnMessage);

        // Each key is set independently, so the order of these setParameter calls does not change
        // what the stylesheet receives.
        if (this.exemptBrowsers != null)
            transformer.setParameter(EXEMPTBROWSERS_KEY, this.exemptBrowsers);

}

	public boolean getAllowPrinting() {
		return allowPrinting;
	}

	public void setAllowPrinting(boolean allowPrinting) {
		this.allowPrinting = allowPrinting;
	}
	
	public boolean getPortletMode() {
		return portletMode;
	}

	public void setPortletMode(boolean portletMode) {
		this.portletMode = portletMode;
	}
	/**
	 * @param portletUpdateAction The portlet update action to set
	 */
	public void setPortletUpdatePath(String portletUpdateAction) {
		this.portletUpdateAction = portletUpdateAction;
	}
	
	public String getPortletUpdatePath() {
		return this.portletUpdateAction;
	}
	/**
	 * @return the portlet height
	 */
	public String getPortletHeight() {
		return portletHeight;
	}

	/**
	 * @param portletHeight The portlet height to set
	 */
	public void setPortletHeight(String portletHeight) {
		this.portletHeight = portletHeight;
	}

	/**
	 * @return the portlet width
	 */
	public String getPortletWidth() {
		return portletWidth;
	}

	/**
	 * @param portletWidth The portlet width to set
	 */
	public void setPortletWidth(String portletWidth) {
		this.portletWidth = portletWidth;
	}

	/**
	 * @return the page
	 */
	public String getPage() {
		return page;
	}

	/**
	 * Sets the page.
	 * @param page The page to set
	 */
	public void setPage(String page) {
		this.page = page;
	}
	/**
	 * Returns the forwarderLocation.
	 * @return String
	 */
	public String getForwarderLocation() {
		return forwarderLocation;
	}

	/**
	 * Sets the forwarderLocation.
	 * @param forwarderLocation The forwarderLocation to set
	 */
	public void setForwarderLocation(String forwarderLocation) {
		this.forwarderLocation = forwarderLocation;
	}
      
    /**
     * The value is sent as "uriPrefix"; a null one is not sent.
     */
    public void setURIPrefix(String uriPrefix) {
        this.uriPrefix = uriPrefix;
    }

    public String getURIPrefix() {
        return uriPrefix;
    }

    /**
     * Sent as "dirtyFlag" only when non-null; the text is passed as is.
     */
    public void setDirtyFlag(String dirtyFlag) {
        this.dirtyFlag = dirtyFlag;
    }

    public String getDirtyFlag() {
        return dirtyFlag;
    }    

    /**
     * Sent as a Boolean on every toJDParamSet call, false unless set here.
     */
    public void setOtherPagesContainMandatory(boolean otherPagesContainMandatory) {
        this.otherPagesContainMandatory = otherPagesContainMandatory;
    }

    public boolean getOtherPagesContainMandatory() {
        return otherPagesContainMandatory;
    }    
    /**
     * browserWarnLevel, browserWarnMessage and exemptBrowsers are plain strings passed through
     * unparsed; each is sent only when non-null.
     */
    public void setBrowserWarnLevel(String browserWarnLevel) {

        this.browserWarnLevel = browserWarnLevel;

    }

    public String getBrowserWarnLevel() {

        return browserWarnLevel;

    }

    public void setBrowserWarnMessage(String browserWarnMessage) {

        this.browserWarnMessage = browserWarnMessage;

    }

    public String getBrowserWarnMessage() {

        return browserWarnMessage;

    }

    public String getExemptBrowsers() {
        return exemptBrowsers;
    }

    public void setExemptBrowsers(String exemptBrowsers) {
        this.exemptBrowsers = exemptBrowsers;
    }

    public String getDebugWindowText() {

    	return debugWindowText;	

    }

	/**
	 * Sent as "debugWindowText" when non-null, whether or not isDebug is true.
	 */
	public void setDebugWindowText(String debugWindowText) {

	    	this.debugWindowText = debugWindowText;

	}

}
