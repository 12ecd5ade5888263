package com.ca.arcflash.webservice.data.export.extend;

import java.util.Objects;

/**
 * Copy destination of one node of an Office 365 plan. Nodes are equal when their node UUIDs are.
 */
public class Office365CopyNode {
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
		return obj instanceof Office365CopyNode && Objects.equals(nodeUUID, ((Office365CopyNode) obj).nodeUUID);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(nodeUUID);
	}
}
