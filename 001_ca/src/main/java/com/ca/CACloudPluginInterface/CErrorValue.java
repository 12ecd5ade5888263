package com.ca.CACloudPluginInterface;

/**
 * Error id and message of one call. A new value reports NOERROR.
 */
public class CErrorValue {
	public ERRORID ErrorId = ERRORID.NOERROR;
	public String ErrorMsg;

	public ERRORID getErrorID() {
		return ErrorId;
	}

	public String getErrorMsg() {
		return ErrorMsg;
	}

	@Override
	public String toString() {
		return "[ErrorId=" + ErrorId + ", ErrorMsg=" + ErrorMsg + "]";
	}
}
