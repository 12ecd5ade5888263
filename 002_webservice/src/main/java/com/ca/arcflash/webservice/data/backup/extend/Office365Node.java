package com.ca.arcflash.webservice.data.backup.extend;

/** One node of an Office 365 plan and its backup folder, e.g. D:\bk\node1. */
public class Office365Node {
	private String nodeUUID;
	private String destination;

	public String getNodeUUID() {
		return nodeUUID;
	}

	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}
}
