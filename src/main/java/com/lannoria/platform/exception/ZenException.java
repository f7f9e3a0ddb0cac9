/*
 * Checked exception carrying a numeric code and a message; the one-argument form uses -1, and
 * toString prints e.g. "ZenException [code=404, message=HTTP 404]".
 */
package com.lannoria.platform.exception;

public class ZenException extends Exception {
	private static final long serialVersionUID = 1L;
	private int errorCode;
	private String errorMessage;

	public ZenException(String message) {
		this(-1, message);
	}

	public ZenException(int code, String message) {
		super(message);
		errorCode = code;
		errorMessage = message;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return "ZenException [code=" + errorCode + ", message=" + errorMessage + "]";
	}
}
