package com.ZenmeZa.portlet.jsr;

import javax.portlet.ActionRequest;

/**
 * Per-session state of ZenmeZaPortlet. State 0 means nothing is pending, 1 that translated HTML
 * is held, 2 that a browser submission is stored for doView() to send to the translator.
 */
public class ZenmeZaPortletSessionBean {

	/** Session state (0, 1 or 2) */
	private int state = 0;

	/** Translated HTML held in state 1 */
	private String html;

	/** Body of the stored browser submission */
	private byte[] inputBytes;

	/** The stored action request the submission came with */
	private ActionRequest actionRequest;

	/** Detected viewer version, "none" if there is none, null until detected */
	private String installedViewer;

	/** Detected browser */
	private String browser;

	/** Detected operating system */
	private String os;

	/** Action URL sent to the translator as the update path */
	private String actionURL;

	/** Detach ID of the viewer object, made once per session */
	private String detachID;

	/** Name of the current form file */
	private String formFilename;

	/** The extension's choice of the viewer (useXFDL) */
	private boolean useViewer = false;

	/** The extension's choice of HTML (useHTML) */
	private boolean usePWS = false;

	/**
	 * Starts the form over: clears the state, the HTML, the stored submission and the form file
	 * name. What was detected (viewer, browser, OS) and chosen (viewer or HTML) is kept, as are the
	 * detach ID and the action URL.
	 */
	public void reset() {
		state = 0;
		html = null;
		inputBytes = null;
		actionRequest = null;
		formFilename = null;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public byte[] getInputBytes() {
		return inputBytes;
	}

	public void setInputBytes(byte[] inputBytes) {
		this.inputBytes = inputBytes;
	}

	public ActionRequest getActionRequest() {
		return actionRequest;
	}

	public void setActionRequest(ActionRequest actionRequest) {
		this.actionRequest = actionRequest;
	}

	public String getInstalledViewer() {
		return installedViewer;
	}

	public void setInstalledViewer(String installedViewer) {
		this.installedViewer = installedViewer;
	}

	public String getBrowser() {
		return browser;
	}

	public void setBrowser(String browser) {
		this.browser = browser;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getActionURL() {
		return actionURL;
	}

	public void setActionURL(String actionURL) {
		this.actionURL = actionURL;
	}

	public String getDetachID() {
		return detachID;
	}

	public void setDetachID(String detachID) {
		this.detachID = detachID;
	}

	public String getFormFilename() {
		return formFilename;
	}

	public void setFormFilename(String formFilename) {
		this.formFilename = formFilename;
	}

	public boolean useViewer() {
		return useViewer;
	}

	public void setUseViewer(boolean useViewer) {
		this.useViewer = useViewer;
	}

	public boolean usePWS() {
		return usePWS;
	}

	public void setUsePWS(boolean usePWS) {
		this.usePWS = usePWS;
	}
}
