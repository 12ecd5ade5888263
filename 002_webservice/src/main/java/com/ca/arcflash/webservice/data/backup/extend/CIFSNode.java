package com.ca.arcflash.webservice.data.backup.extend;

/**
 * A node of a CIFS plan: the share it backs up (path) and the folder its sessions go to
 * (destination).
 */
public class CIFSNode {
	private String nodeUUID;
	private String path;
	private String destination;

	public String getNodeUUID() {
		return nodeUUID;
	}

	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}
}
