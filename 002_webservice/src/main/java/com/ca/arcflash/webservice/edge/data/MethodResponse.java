package com.ca.arcflash.webservice.edge.data;

import java.io.Serializable;

/** The console's answer to a queued call: the request id, and the return value or the exception. */
public class MethodResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String requestId;
	private final Object returnValue;
	private final Exception exception;

	public MethodResponse(String requestId, Object returnValue, Exception exception) {
		this.requestId = requestId;
		this.returnValue = returnValue;
		this.exception = exception;
	}

	public String getRequestId() {
		return requestId;
	}

	public Object getReturnValue() {
		return returnValue;
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public String toString() {
		return "MethodResponse[requestId=" + requestId + ", exception=" + exception + "]";
	}
}
