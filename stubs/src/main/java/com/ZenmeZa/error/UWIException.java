/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.error;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Checked exception of the forms engine.
 */
public class UWIException extends Exception {

	public UWIException() {
		super();
	}

	public UWIException(String message) {
		super(message);
	}

	public UWIException(String message, Throwable cause) {
		super(message, cause);
	}

	public UWIException(Throwable cause) {
		super(cause);
	}

	/**
	 * An engine error number with the text it concerns (e.g. the name of an
	 * unknown function package).
	 */
	public UWIException(int errorCode, String parameter) {
		super("Error " + errorCode + (parameter == null ? "" : ": " + parameter));
	}

	/**
	 * The stack trace of this exception as text.
	 */
	public String getStackTraceString() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
