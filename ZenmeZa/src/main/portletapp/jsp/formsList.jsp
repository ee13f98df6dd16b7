<%@ page import="java.io.File,com.ZenmeZa.logging.Logger,javax.portlet.PortletURL,javax.portlet.RenderRequest,javax.portlet.RenderResponse,com.ZenmeZa.pws.sample.portlet.jsr.FileUtilities,com.ZenmeZa.pws.sample.portlet.jsr.FormsListPortlet,com.ZenmeZa.pws.sample.portlet.jsr.FormsListSessionBean" %><%--
	The view of FormsListPortlet: the forms of the folder chosen below the starting directory, with the
	submissions folder's forms open to removal (action=delete asks, action=deleteConfirmed removes).
--%><%
	RenderRequest renderRequest = (RenderRequest) request.getAttribute("javax.portlet.request");
	RenderResponse renderResponse = (RenderResponse) request.getAttribute("javax.portlet.response");
	FormsListSessionBean bean = (FormsListSessionBean) renderRequest.getPortletSession().getAttribute(FormsListPortlet.SESSION_BEAN);

	String baseDir = renderRequest.getPreferences().getValue("startingDirectory", null);
	String subDir = renderRequest.getPreferences().getValue("submissionsDirectory", null);
	if (baseDir == null) {
		baseDir = application.getRealPath("/") + File.separator + "SampleForms";
	}
	if (subDir == null) {
		subDir = File.separator + "submissions";
	}
	String dirName = bean.getDirectory();
	// only a folder below the starting directory is listed
	if (dirName == null || !(new File(baseDir + dirName).getCanonicalPath() + File.separator).startsWith(new File(baseDir).getCanonicalPath() + File.separator)) {
		dirName = "";
	}

	if ("delete".equals(bean.getAction()) && bean.getFilename() != null) {
		PortletURL yes = renderResponse.createActionURL();
		yes.setParameter("action", "deleteConfirmed");
		yes.setParameter("filename", bean.getFilename());
		yes.setParameter("dirname", dirName);
		PortletURL no = renderResponse.createActionURL();
		no.setParameter("dirname", dirName);
%>
<p id="deleteQuestion">Remove <b><%= Logger.escapeXMLSpecialChars(bean.getFilename()) %></b>?
	<a id="deleteYes" href="<%= yes %>">Yes</a> <a id="deleteNo" href="<%= no %>">No</a></p>
<%
	}
%>
<p><b>Folder:</b> <%= dirName.length() == 0 ? "/" : Logger.escapeXMLSpecialChars(dirName) %></p>
<%= FileUtilities.getDirectoryInHTML(renderRequest, renderResponse, dirName, new File(baseDir + dirName), dirName.equals(subDir.replace(File.separatorChar, '/'))) %>
