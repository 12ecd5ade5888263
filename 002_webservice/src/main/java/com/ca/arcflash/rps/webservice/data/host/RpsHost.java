/*
 * Connection details of a recovery point server, kept as plain get/set properties: host name,
 * login, port, protocol choice and UUID.
 */
package com.ca.arcflash.rps.webservice.data.host;

/**
 * A recovery point server.
 */
public class RpsHost {
	private String rhostname;
	private String username;
	private String password;
	private int port;
	/**
	 * A new host is treated as http until this is set otherwise, and its port stays 0 until it is
	 * set.
	 */
	private boolean httpProtocol = true;
	private String uuid;

	public String getRhostname() {
		return rhostname;
	}

	public void setRhostname(String rhostname) {
		this.rhostname = rhostname;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** true: http; false: https. */
	public boolean isHttpProtocol() {
		return httpProtocol;
	}

	public void setHttpProtocol(boolean httpProtocol) {
		this.httpProtocol = httpProtocol;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
