/*
 * Extends the client configuration, which holds host, port and credentials, with a target URL, a
 * proxy type, a status and a system proxy list. getProxy turns the host and port into a
 * java.net.Proxy. getProxyTypeValue gives the scheme string the selector uses to build
 * authenticator keys.
 */
package com.ca.net;

import com.ca.azure.ClientConfiguration;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.util.List;

public class CAProxy extends ClientConfiguration {

	private static final String PROXY_TYPE_DIRECT = "";

	private static final String PROXY_TYPE_HTTP = "http";

	private static final String PROXY_TYPE_SOCKS = "socks";

	private String url;

	/**
	 * Defaults to HTTP, so a proxy given only a host and port is treated as an HTTP proxy.
	 */
	private Proxy.Type proxyType = Proxy.Type.HTTP;

	private ProxyStatus status;

	private List<Proxy> systemProxyList;

	public CAProxy() {
		super();
	}

	public ProxyStatus getStatus() {
		return this.status;
	}

	public void setStatus(ProxyStatus status) {
		this.status = status;
	}

	public List<Proxy> getSystemProxyList() {
		return this.systemProxyList;
	}

	public void setSystemProxyList(List<Proxy> systemProxyList) {
		this.systemProxyList = systemProxyList;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * A null host gives NO_PROXY whatever the type. Otherwise the host and port become an
	 * InetSocketAddress, which rejects ports outside 0 to 65535 with an IllegalArgumentException.
	 */
	public java.net.Proxy getProxy() {
		if (this.getProxyHost() == null) {
			return java.net.Proxy.NO_PROXY;
		} else {
			SocketAddress proxyAddr = new InetSocketAddress(this.getProxyHost(), this.getProxyPort());

			return new java.net.Proxy(this.proxyType, proxyAddr);
		}
	}

	public Proxy.Type getProxyType() {
		return proxyType;
	}

	public void setProxyType(Proxy.Type proxyType) {
		this.proxyType = proxyType;
	}

	/**
	 * DIRECT maps to an empty scheme, HTTP to "http" and SOCKS to "socks". The switch covers all
	 * three Proxy.Type constants, and Java needs the return after a switch without a default.
	 */
	public String getProxyTypeValue() {
		switch (proxyType) {
		case DIRECT:
			return PROXY_TYPE_DIRECT;
		case HTTP:
			return PROXY_TYPE_HTTP;
		case SOCKS:
			return PROXY_TYPE_SOCKS;
		}
		return PROXY_TYPE_HTTP;
	}

	@Override
	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("ProxyStatus: ");
		sbuf.append(this.status);
		sbuf.append(" Proxy: {");
		sbuf.append(this.getProxy());
		sbuf.append("}");
		return sbuf.toString();
	}
}
