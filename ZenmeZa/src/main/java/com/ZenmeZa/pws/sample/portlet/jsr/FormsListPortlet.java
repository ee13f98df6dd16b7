/*
 * Lists form files through a page and passes the user's choice to the form viewer. doView only
 * makes sure the session bean exists and then includes the page named by the jspView init
 * parameter. processAction either publishes a chosen file for FormViewPortlet or records the file,
 * directory and action in the session bean, deleting a submission once the action is
 * deleteConfirmed.
 */
package com.ZenmeZa.pws.sample.portlet.jsr;

import java.io.File;
import java.io.IOException;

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
 * This portlet is used to list form files
 */
public class FormsListPortlet extends GenericPortlet {

    // Portlet Context
    private PortletContext context;

    // Session Bean name
    public static final String SESSION_BEAN = "FormsListSessionBean";

    /* (non-Java-doc)
     * @see javax.portlet.Portlet#init(javax.portlet.PortletConfig)
     */
    public void init(PortletConfig config) throws PortletException {

        super.init(config);

        this.context = config.getPortletContext();

    }

    public void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
    	// Called for its side effect alone, so the bean is in the session before the page is
    	// included.
    	getSessionBean(request);
	    String filename = super.getPortletConfig().getInitParameter("jspView");
	    super.getPortletContext().getRequestDispatcher(filename).include(request, response);
    }

    /**
     * A filename with no action means "open this form"; any other mix of parameters updates this
     * portlet's own bean.
     */
    public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
	    FormsListSessionBean sessionBean = getSessionBean(request);
	    String filename = request.getParameter("filename");
	    String dirname = request.getParameter("dirname");
	    String action = request.getParameter("action");
	    String mode = request.getParameter("mode");
	    
	    //Before adding anything to the session, make sure we have no actions to take
	    if ((filename != null) && (action == null))
	    {
	    	//Not session scoped for proper synchronization
			request.getPortletSession().setAttribute("PE_XFDL_Filename", filename, PortletSession.APPLICATION_SCOPE);
	    	// Application scope lets FormViewPortlet.doView see these values; it clears filename
	    	// and directory after reading them, but mode stays and is read only while a filename
	    	// is present.
	    	request.getPortletSession().setAttribute("PE_XFDL_Directory", dirname, PortletSession.APPLICATION_SCOPE);
	    	request.getPortletSession().setAttribute("PE_XFDL_Mode", mode, PortletSession.APPLICATION_SCOPE);
	    }
	    else
	    {
			// Null parameters overwrite earlier values here.
			sessionBean.setFilename(filename);
			sessionBean.setDirectory(dirname);

			// For example, action=delete is only stored, while action=deleteConfirmed removes the
			// file.
			if ((action != null) && (action.equals("deleteConfirmed"))) {

				String baseDir = request.getPreferences().getValue("startingDirectory", null);
				String subDir = request.getPreferences().getValue("submissionsDirectory", null);
				if (baseDir == null)
				{
					baseDir = super.getPortletContext().getRealPath("/") + File.separator + "SampleForms";
				}
				if (subDir == null)
				{
					// The default starts with a separator, matching the default in
					// FormViewPortlet.processActionEx.
					subDir = File.separator + "submissions";
				}
					
				// Remove the file
				FileUtilities.deleteFile(filename, baseDir, subDir);
				// Clears the action so the bean no longer holds deleteConfirmed after the file is
				// removed.
				sessionBean.setAction(null);
			}
			else {
				sessionBean.setAction(action);
			}
	    }
    }

	/**
     * Get the current session bean, creating it if necessary
     *
     * @param request
     */
    private FormsListSessionBean getSessionBean(PortletRequest request) {

        PortletSession session = request.getPortletSession();

        // The default portlet scope gives each portlet window its own bean.
        FormsListSessionBean sessionBean = (FormsListSessionBean)session.getAttribute(SESSION_BEAN);
        if (sessionBean == null) {
            //create it
            sessionBean = new FormsListSessionBean();
            session.setAttribute(SESSION_BEAN, sessionBean);
        }

        return sessionBean;
    }
}
