package com.ca.arcflash.webservice.edge.d2dreg;

/** This node's registration with a console: the console's WSDL URL, the UUID to log in with, the console host. */
public class EdgeRegInfo {
	private final String edgeWSDL;
	private final String edgeUUID;
	private final String edgeHostName;

	public EdgeRegInfo(String edgeWSDL, String edgeUUID, String edgeHostName) {
		this.edgeWSDL = edgeWSDL;
		this.edgeUUID = edgeUUID;
		this.edgeHostName = edgeHostName;
	}

	public String getEdgeWSDL() {
		return edgeWSDL;
	}

	public String getEdgeUUID() {
		return edgeUUID;
	}

	public String getEdgeHostName() {
		return edgeHostName;
	}
}
