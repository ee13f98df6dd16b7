package com.ZenmeZa.pws.sample.portlet.jsr;

/**
 * Per-session state of FormsListPortlet: the file, directory and action of the last request.
 */
public class FormsListSessionBean {

	private String filename;

	private String directory;

	private String action;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
