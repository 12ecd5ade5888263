/*
 * A serializable bean for the machine in a licence request. It pairs the node's name, UUID and
 * socket count with the hypervisor server's name and socket count, and nothing is checked or
 * derived.
 */
package com.ca.arcflash.webservice.edge.license;

import java.io.Serializable;

/** The machine a licence is asked for: the node and the hypervisor server it runs on. */
public class MachineInfo implements Serializable {
	/**
	 * Java serialization compares this value when reading, so a stream written under a different
	 * value is rejected with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	private String hostName;
	private String hostUuid;
	private int socketCount;
	private String serverName;
	private int serverSocketCount;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getHostUuid() {
		return hostUuid;
	}

	public void setHostUuid(String hostUuid) {
		this.hostUuid = hostUuid;
	}

	public int getSocketCount() {
		return socketCount;
	}

	public void setSocketCount(int socketCount) {
		this.socketCount = socketCount;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getServerSocketCount() {
		return serverSocketCount;
	}

	public void setServerSocketCount(int serverSocketCount) {
		this.serverSocketCount = serverSocketCount;
	}
}
