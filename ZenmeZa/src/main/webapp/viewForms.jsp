<%@ page contentType="text/html" import="java.io.File, com.ZenmeZa.pws.sample.FileUtilities" %><%
	// the same folders as FormHandler: startingDirectory and its submissionsDirectory
	String startingDir = application.getInitParameter("startingDirectory");
	if (startingDir == null || startingDir.length() == 0)
	{
		startingDir = application.getRealPath("/") + File.separator + "ServletSampleForms";
	}
	String submissionsDir = application.getInitParameter("submissionsDirectory");
	if (submissionsDir == null || submissionsDir.length() == 0)
	{
		submissionsDir = File.separator + "submissions";
	}

	// dirname is the folder to list, relative to startingDir
	String dirName = request.getParameter("dirname");
	if (dirName == null)
	{
		dirName = "";
	}
	File dir = FileUtilities.getFile(dirName, "", startingDir);
	boolean isSubmissionDir = dirName.equals(submissionsDir);
%><html>
<head><title>ZenmeZa servlet sample</title></head>
<body>
<h3><%= isSubmissionDir ? "Submitted forms" : "Forms" %></h3>
<%= FileUtilities.getDirectoryInHTML("viewForms.jsp", "FormHandler", dirName, dir, isSubmissionDir) %>
</body>
</html>
