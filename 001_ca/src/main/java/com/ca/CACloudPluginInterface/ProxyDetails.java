package com.ca.CACloudPluginInterface;

/**
 * One proxy of the configuration's ProxyDetails list.
 */
public class ProxyDetails {
	public String ProxyDomain;
	public String ProxyUserName;
	public String ProxyPassword;
	public String ProxyHost;
	public int ProxyPort;

	@Override
	public String toString() {
		// the password is left out, since this text is logged
		return "[ProxyHost=" + ProxyHost + ", ProxyPort=" + ProxyPort + ", ProxyDomain=" + ProxyDomain
				+ ", ProxyUserName=" + ProxyUserName + "]";
	}
}
