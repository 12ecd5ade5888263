package com.ca.arcflash.webservice.edge.data;

import java.io.Serializable;

/** A console call queued for the console to pull: the method, its arguments and the request id. */
public class MethodRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	private final MethodInfo methodInfo;
	private final Object[] args;
	private final String requestId;
	private volatile boolean obtainByEdge;

	public MethodRequest(MethodInfo methodInfo, Object[] args, String requestId) {
		this.methodInfo = methodInfo;
		this.args = args;
		this.requestId = requestId;
	}

	public MethodInfo getMethodInfo() {
		return methodInfo;
	}

	public Object[] getArgs() {
		return args;
	}

	public String getRequestId() {
		return requestId;
	}

	/** The console has already pulled this request. */
	public boolean isObtainByEdge() {
		return obtainByEdge;
	}

	public void setObtainByEdge(boolean obtainByEdge) {
		this.obtainByEdge = obtainByEdge;
	}

	@Override
	public String toString() {
		return "MethodRequest[requestId=" + requestId + ", method=" + methodInfo.getName() + ", obtainByEdge=" + obtainByEdge + "]";
	}
}
