package com.ZenmeZa.pws.sample.portlet.jsr;

/**
 * Per-session state of FormViewPortlet: the form file shown, the directory below the starting
 * directory it is in, and whether a form was just submitted.
 */
public class FormViewSessionBean {

	private String filename;

	private String directory;

	private boolean submitted = false;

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

	public boolean isSubmitted() {
		return submitted;
	}

	public void setSubmitted(boolean submitted) {
		this.submitted = submitted;
	}
}
