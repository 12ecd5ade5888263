/*
 * Pairs a ProxyStatus with the proxies chosen for one key. The selector stores these and returns
 * the list by reference from select.
 */
package com.ca.net;

import java.net.Proxy;
import java.util.List;

public class CAProxyList {

	private ProxyStatus status;

	private List<java.net.Proxy> proxyList;

	public CAProxyList(ProxyStatus status, List<java.net.Proxy> list) {
		this.status = status;
		this.proxyList = list;
	}

	public ProxyStatus getStatus() {
		return status;
	}

	public void setStatus(ProxyStatus status) {
		this.status = status;
	}

	public List<java.net.Proxy> getProxyList() {
		return proxyList;
	}

	public void setProxyList(List<java.net.Proxy> list) {
		this.proxyList = list;
	}

	@Override
	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("ProxyStatus: ");
		sbuf.append(this.status);
		sbuf.append(" ProxyList: {");

		if (this.proxyList == null) {
			sbuf.append("null");
		} else {
			int i = 0;
			for (java.net.Proxy proxy : this.proxyList) {
				// Puts no separator before the first entry and ", " before each later one, e.g.
				// "{A, B}".
				sbuf.append(i++ == 0 ? "" : ", ");
				sbuf.append(proxy.toString());
			}
		}
		sbuf.append("}");

		return sbuf.toString();
	}

}
