package com.ca.arcflash.webservice.service;

/**
 * The fault of the service's calls: an error code of {@link com.ca.arcflash.webservice.FlashServiceErrorCode}
 * with the arguments of its message.
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String errorCode;
	private final Object[] multipleArguments;

	public ServiceException(String errorCode, Object[] args) {
		super(errorCode);
		this.errorCode = errorCode;
		this.multipleArguments = args;
	}

	public ServiceException(String errorCode) {
		this(errorCode, new Object[0]);
	}

	public ServiceException(String message, String errorCode) {
		super(message);
		this.errorCode = errorCode;
		this.multipleArguments = new Object[0];
	}

	public String getErrorCode() {
		return errorCode;
	}

	public Object[] getMultipleArguments() {
		return multipleArguments;
	}
}
