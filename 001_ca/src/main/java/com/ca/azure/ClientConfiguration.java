/*
 * Mutable holder of one set of proxy settings. The getters and setters store and return values as
 * given, with no checks or defaults beyond Java's own.
 */
package com.ca.azure;

/**
 * Proxy settings of a connection: host, port and the proxy's credentials. A null host means a
 * direct connection.
 */
public class ClientConfiguration {
	private String proxyHost;
	/**
	 * Zero until it is set, because int fields default to 0.
	 */
	private int proxyPort;
	private String proxyUsername;
	private String proxyPassword;
	private String proxyDomainname;

	public ClientConfiguration() {
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public String getProxyDomainname() {
		return proxyDomainname;
	}

	public void setProxyDomainname(String proxyDomainname) {
		this.proxyDomainname = proxyDomainname;
	}
}
