package com.ca.CACloudPluginInterface;

/**
 * Checked exception that carries the error value a plug-in call reports to the host.
 */
public class CCloudException extends Exception {
	private static final long serialVersionUID = 1L;

	public CErrorValue ErrorValue = new CErrorValue();

	public CCloudException() {
		super();
	}

	public CCloudException(ERRORID errorId) {
		super();
		ErrorValue.ErrorId = errorId;
	}

	public CCloudException(Throwable cause, ERRORID errorId) {
		super(cause);
		ErrorValue.ErrorId = errorId;
	}

	@Override
	public String getMessage() {
		return ErrorValue.ErrorId + (ErrorValue.ErrorMsg == null ? "" : ": " + ErrorValue.ErrorMsg);
	}
}
