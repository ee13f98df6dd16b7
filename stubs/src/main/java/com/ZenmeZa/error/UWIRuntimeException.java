/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.error;

/**
 * Unchecked exception of the forms engine.
 */
public class UWIRuntimeException extends RuntimeException {

	public UWIRuntimeException(String message) {
		super(message);
	}

	public UWIRuntimeException(Throwable cause) {
		super(cause);
	}
}
