/*
 * Serves as the JVM-wide Authenticator and answers each credential request with the stored
 * CAAuthenticator whose key matches the request. registerAuthenticator and unregisterAuthenticator
 * keep a shared static map up to date. getPasswordAuthentication rebuilds a key from the
 * requesting protocol, host and port, looks it up and passes the request on. When there is no key
 * or no match it falls back to the base Authenticator, which gives null.
 */
package com.ca.net;

import com.ca.AzureLibrary.CAAzureUtils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class CAAuthenticatorProvider extends Authenticator {

	private static final Logger logger = Logger.getLogger(CAAuthenticatorProvider.class);

	/**
	 * Created eagerly. The selector installs this instance as the default Authenticator after it
	 * registers credentials.
	 */
	private static CAAuthenticatorProvider instance = new CAAuthenticatorProvider();

	/**
	 * Keys compare case-insensitively, so "HTTP" and "http" reach the same entry. Every access
	 * locks the map itself.
	 */
	private static Map<String, CAAuthenticator> registeredAuthenticators = Collections.synchronizedMap(
			new TreeMap<String, CAAuthenticator>(String.CASE_INSENSITIVE_ORDER));

	private CAAuthenticatorProvider() {
	}

	public static CAAuthenticatorProvider getInstance() {
		return instance;
	}

	/**
	 * A null argument is ignored. An entry that already exists under the same key is removed
	 * before the new one is put, so the last registration for a protocol, host and port wins.
	 */
	public static void registerAuthenticator(CAAuthenticator authenticator) {
		if (authenticator != null) {
			String key = authenticator.getKey();

			if (registeredAuthenticators.containsKey(key)) {
				if (logger.isDebugEnabled()) {
					logger.debug(MessageFormat.format("Remove the exists authenticator with key:{0}", key));
				}
				registeredAuthenticators.remove(key);
			}

			if (logger.isDebugEnabled()) {
				logger.debug(
						MessageFormat.format("Add new authenticator with key:{0}, authenticator:{1}", key, authenticator));
			}
			registeredAuthenticators.put(key, authenticator);
		}
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {

		String protocol = this.getRequestingProtocol();
		String host = this.getRequestingHost();
		int port = this.getRequestingPort();

		// Any protocol that contains "socks" in any case, e.g. "SOCKS5", is folded to "socks".
		// That matches keys made from CAProxy's "socks" type value.
		if (protocol.toLowerCase().indexOf("socks") != -1) {
			protocol = "socks";
		}

		String key = CAAzureUtils.getKey(protocol, host, port);
		if (key == null) {
			logger.error("Error on get the key.");
			return super.getPasswordAuthentication();
		}

		if (logger.isDebugEnabled()) {
			logger.debug("get password authentication with key:" + key);
		}

		CAAuthenticator caAuthenticator = null;

		// This holds the wrapper's own lock for the lookup, the same lock that the register and
		// unregister calls take.
		synchronized (registeredAuthenticators) {
			caAuthenticator = registeredAuthenticators.get(key);
		}

		if (caAuthenticator != null) {
			return caAuthenticator.getCredentials();
		}

		return super.getPasswordAuthentication();

	}

	/**
	 * Null or empty keys are skipped. Removing a key that is not there changes nothing.
	 */
	public static void unregisterAuthenticator(String key) {
		if (logger.isDebugEnabled()) {
			logger.debug(MessageFormat.format("Unregister Authenticator:{0}", key));
		}
		if (!CAAzureUtils.isEmpty(key)) {
			registeredAuthenticators.remove(key);
		}
	}
}
