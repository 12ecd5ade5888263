package com.ca.net;

import java.util.HashMap;
import java.util.Map;

/**
 * Snapshot of the JVM proxy properties that CAAzureUtils.setProxy changes, taken when the object is
 * built, so that resetProxySetting can put them back.
 */
public class SystemProxySetting {
	private static final String[] KEYS = { "java.net.useSystemProxies", "proxySet", "http.proxyHost",
			"http.proxyPort", "https.proxyHost", "https.proxyPort" };

	private final Map<String, String> original = new HashMap<String, String>();

	public SystemProxySetting() {
		for (String key : KEYS) {
			original.put(key, System.getProperty(key));
		}
	}

	/**
	 * Restores every property to its value at the snapshot; one that was absent is removed.
	 */
	public void resetProxySetting() {
		for (String key : KEYS) {
			String value = original.get(key);
			if (value == null) {
				System.clearProperty(key);
			} else {
				System.setProperty(key, value);
			}
		}
	}
}
