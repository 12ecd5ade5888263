package com.ca.arcflash.webservice.data.export.extend;

import java.util.Objects;

/**
 * Copy destination of one node of a CIFS plan. Nodes are equal when their node UUIDs are.
 */
public class CIFSCopyNode {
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

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CIFSCopyNode && Objects.equals(nodeUUID, ((CIFSCopyNode) obj).nodeUUID);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(nodeUUID);
	}
}
