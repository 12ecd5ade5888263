package com.ca.CACloudPluginInterface;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Process-wide store of the configured proxies, ordered by their preference order (lowest first).
 * Every CProxyStore instance shares it, so a proxy registered through a short-lived instance stays
 * registered.
 */
public class CProxyStore {
	private static final Map<Integer, ProxyDetails> proxies = new TreeMap<Integer, ProxyDetails>();

	/**
	 * A proxy registered under an order that is already taken replaces the earlier one.
	 */
	public void RegisterProxy(int preferenceOrder, ProxyDetails proxyDetails) {
		synchronized (proxies) {
			proxies.put(preferenceOrder, proxyDetails);
		}
	}

	public static Map<Integer, ProxyDetails> getRegisteredProxies() {
		synchronized (proxies) {
			return Collections.unmodifiableMap(new TreeMap<Integer, ProxyDetails>(proxies));
		}
	}
}
