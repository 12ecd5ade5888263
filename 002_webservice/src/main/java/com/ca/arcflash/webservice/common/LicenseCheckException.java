package com.ca.arcflash.webservice.common;

/** A licence check that could not be answered, with the reason's code. */
public class LicenseCheckException extends Exception {
	private static final long serialVersionUID = 1L;
	/** The console could not be reached, or refused the login. */
	public static final int FAIL_CONNECT_EDGE = 1;
	/** The console failed while it checked the licence. */
	public static final int EDGE_INTERNAL_ERROR = 2;

	private final int errorCode;

	public LicenseCheckException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
