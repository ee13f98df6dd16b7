package com.ZenmeZa.pws.sample.portlet.jsr;

import com.ZenmeZa.DTK;
import com.ZenmeZa.IFSSingleton;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.portlet.jsr.ZenmeZaPortlet;
import com.ZenmeZa.xfdl.FormNodeP;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.server.UID;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * This portlet is used to view or submit form based on request
 * parameters
 */
public class FormViewPortlet extends ZenmeZaPortlet {

    // Portlet Context
    private PortletContext context;

    // Session Bean name
    public static final String SESSION_BEAN = "FormViewSessionBean";

    /* (non-Java-doc)
     * @see javax.portlet.Portlet#init(javax.portlet.PortletConfig)
     */
    public void init(PortletConfig config) throws PortletException {

        super.init(config);

        this.context = config.getPortletContext();
        try {
	        DTK.initialize("FormViewPortlet",
	        		"1.0.0",
	        		"6.5.2");
        }
        catch (UWIException e) {
        	throw new PortletException("Could not initialize the ZenmeZa API, reason: /n" + e.getStackTraceString());
        }
    }

    public void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {

    	// Get the session bean to keep track of the last fetched file
        FormViewSessionBean sessionBean = getSessionBean(request);
    	String sessionFilename=sessionBean.getFilename();
    	String sessionDirectory=sessionBean.getDirectory();
    	
    	//  Check to see if another portlet has triggered that a new file should be displayed.
    	String eventFilename=(String) request.getPortletSession().getAttribute("PE_XFDL_Filename", PortletSession.APPLICATION_SCOPE);
    	String eventDirectory=(String) request.getPortletSession().getAttribute("PE_XFDL_Directory", PortletSession.APPLICATION_SCOPE);
    	String eventMode = (String) request.getPortletSession().getAttribute("PE_XFDL_Mode", PortletSession.APPLICATION_SCOPE);
    	
    	// If a new file should be displayed, force the framework to stash the new values
		if (eventFilename != null) {
			// If so, store the event filename as the session filename
        	sessionBean.setFilename(eventFilename);
			// Since events are global, remove the value so we don't treat it erroneously next time
        	request.getPortletSession().setAttribute("PE_XFDL_Filename", null, PortletSession.APPLICATION_SCOPE);

        	sessionBean.setDirectory(eventDirectory);
        	request.getPortletSession().setAttribute("PE_XFDL_Directory", null, PortletSession.APPLICATION_SCOPE);

        	if (eventMode != null) {
        		if (eventMode.equals("viewer")) {
        	        super.useHTML(request, false);
        	        super.useXFDL(request, true);
        		}
        		else if (eventMode.equals("pws")) {
        	        super.useXFDL(request, false);
        	        super.useHTML(request, true);
        		}
        	}
        	else {
    	        super.useHTML(request, false);
    	        super.useXFDL(request, false);
        	}
			
        	super.resetPortlet(request);
        }
        
        if ((sessionFilename != null) && (eventFilename != null) && (!sessionFilename.equals(eventFilename))) {
        	super.resetPortlet(request);
        }
        else if ((sessionDirectory != null) && (eventDirectory != null) && (!sessionDirectory.equals(eventDirectory))) {
        	super.resetPortlet(request);
        }
        
		super.doView(request, response);
    }
    
    public void doViewEx(RenderRequest request, RenderResponse response) throws PortletException, IOException {
    	
        FormViewSessionBean sessionBean = getSessionBean(request);

        // Set the appropriate directory (if one is not specified, use the default)
        String initialDirectory = request.getPreferences().getValue("startingDirectory", null);
		if (initialDirectory == null)
		{
			initialDirectory = super.getPortletContext().getRealPath("/") + File.separator + "SampleForms";
		}
        
		String divertDirectory = sessionBean.getDirectory();
		String divertFilename = sessionBean.getFilename();

		File tempFile = null;

		// If we are diverting, verify the file exists and make sure it is within the realpath of the starting directory
		if (divertDirectory != null) {
			tempFile = new File(initialDirectory + File.separator + divertDirectory);				
		}
		else {
			tempFile = new File(initialDirectory);
		}
			
		String canonicalDirectory = null;
		if (tempFile!=null && tempFile.exists()) {
			canonicalDirectory = new File(initialDirectory).getCanonicalPath() + File.separator;
		}
		else {
			throw new PortletException("Directory not found: " + tempFile.getCanonicalPath());
		}
		
		if (sessionBean.isSubmitted() || (divertFilename==null)) {
			String filename = null;
			if (sessionBean.isSubmitted())	{
				sessionBean.setSubmitted(false);			
				filename = super.getPortletConfig().getInitParameter("jspSubmit");
	        }
			else {
				filename = super.getPortletConfig().getInitParameter("jspView");
			}
			// display the success/failed message
	        response.setContentType("text/html");
	        super.getPortletContext().getRequestDispatcher(filename).include(request, response);
		}
		else {

			String fileDirectory = initialDirectory;
			if (divertDirectory != null) {
				fileDirectory = fileDirectory + File.separator + divertDirectory;
			}
			tempFile = new File(fileDirectory + File.separator + divertFilename);
			
			if (tempFile!=null && tempFile.exists()) {
				if (tempFile.getCanonicalPath().startsWith(canonicalDirectory) == false) {
					throw new PortletException("File must be retrieved from within the sample file directory.");
				}

				super.setFilename(request, divertFilename);
				
				response.setContentType("application/vnd.xfdl");
				
				FileInputStream fis = new FileInputStream(tempFile);
				byte [] buffer = new byte[32000];
				int readBytes = 0;
				
				try {
					while ((readBytes=fis.read(buffer,0,buffer.length)) != -1)	{
						response.getPortletOutputStream().write(buffer,0,readBytes);
					}
				}
				finally {
					fis.close();
				}
			}
			else {
				throw new PortletException("File not found: "+ fileDirectory + File.separator + divertFilename);
			}
		}
    }

	public void processActionEx(ActionRequest request, ActionResponse response) throws PortletException, IOException {

	    FormViewSessionBean sessionBean = getSessionBean(request);

	    // Get the values of the submissions directory
        String initialDirectory = request.getPreferences().getValue("startingDirectory", null);
        String submitDirectory = request.getPreferences().getValue("submissionsDirectory", null);
		if (initialDirectory == null)
		{
			initialDirectory = super.getPortletContext().getRealPath("/") + File.separator + "SampleForms";
		}
		if (submitDirectory == null)
		{
			submitDirectory = File.separator + "submissions";
		}
		
		File dir = new File(initialDirectory + submitDirectory);
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		
		String filename = sessionBean.getFilename();
		if (filename == null) {
			// No form is chosen any more (a second submit), so the default name of ZenmeZaPortlet is taken
			filename = "form.xfdl";
		}
		
    	FormNodeP formNode = null;
        
    	try	{
	    	formNode = IFSSingleton.getXFDL().readForm(request.getPortletInputStream(), 8559624);
	    	
	    	// Prefix the name with a unique id unless it already carries one
	    	if (filename.lastIndexOf("_pws_") == -1)
	    	{
				UID uid = new UID();
				filename = uid.toString().replace(':','_') + "_pws_" + filename;    		
	    	}
	    	
	        if (!FileUtilities.isWithinDirectory(dir, new File(initialDirectory + submitDirectory + File.separator + filename))) {
	        	throw new PortletException("Form must be saved within the submissions directory.");
	        }
	        formNode.writeForm(initialDirectory + submitDirectory + File.separator + filename, null, 0);
	
	        super.resetPortlet(request);
	    	
	        sessionBean.setSubmitted(true);
	    	sessionBean.setDirectory(null);
	    	sessionBean.setFilename(null);
	    	
    	}
    	catch (UWIException e)	{
			throw new PortletException("Could not save submitted form, reason:\n" + e.getStackTraceString());
    	}
    	finally	{
    		if (formNode != null) {
    			try {
    				formNode.destroy();
    			}
	        	catch (UWIException e) {
	    			throw new PortletException("Could not destroy form, reason:\n" + e.getStackTraceString());
    	    	}
    		}
    	}
	}


	
	/**
     * Get the current session bean, creating it if necessary
     *
     * @param request
     */
    private FormViewSessionBean getSessionBean(PortletRequest request) {

        PortletSession session = request.getPortletSession();

        FormViewSessionBean sessionBean = (FormViewSessionBean)session.getAttribute(SESSION_BEAN);
        if (sessionBean == null) {
            //create it
            sessionBean = new FormViewSessionBean();
            session.setAttribute(SESSION_BEAN, sessionBean);
        }

        return sessionBean;
    }
}
