package com.ca.arcserve.edge.app.base.serviceexception;

/** The fault of the console's web-service calls: a fault code and its message. */
public class EdgeServiceFault extends Exception {
	private static final long serialVersionUID = 1L;
	private String code;

	public EdgeServiceFault(String message) {
		super(message);
	}

	public EdgeServiceFault(String message, String code) {
		super(message);
		this.code = code;
	}

	/** The fault with this code and message; the caller throws it. */
	public static EdgeServiceFault getFault(String code, String message) {
		return new EdgeServiceFault(message, code);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
