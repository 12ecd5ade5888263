/*
 * Holds one proxy's address and login, and hands the login to Java's networking as a
 * PasswordAuthentication. The provider files each instance under the key from getKey and later
 * looks it up by the same key.
 */
package com.ca.net;

import com.ca.AzureLibrary.CAAzureUtils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class CAAuthenticator extends Authenticator {

	private static final Logger logger = Logger.getLogger(CAAuthenticator.class);

	private String protocol;

	private String host;

	private int port;

	private String proxyDomain;

	private String proxyUserName;

	private char[] proxyPassword;

	public CAAuthenticator(String protocol, String host, int port, String proxyDomain, String proxyUserName,
			String password) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.proxyDomain = proxyDomain;
		this.proxyUserName = proxyUserName;
		// The password must not be null, because toCharArray on null throws a
		// NullPointerException. The array is stored once and handed out with every
		// PasswordAuthentication.
		this.proxyPassword = password.toCharArray();
	}

	/**
	 * Public route to the protected getPasswordAuthentication, so the provider can take
	 * credentials from a stored instance while it answers a request of its own.
	 */
	public PasswordAuthentication getCredentials() {
		return this.getPasswordAuthentication();
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		if (logger.isDebugEnabled()) {
			logger.debug(MessageFormat.format(
					"Authenticator information-protocol:{0} proxyHost:{1} proxyPort:{2} proxyDomain:{3} proxyUserName:{4}",
					this.protocol, this.host, this.port, this.proxyDomain, this.proxyUserName));
		}

		// The domain is prefixed with a backslash only when it has non-blank text, e.g. domain
		// "CORP" and user "bob" give "CORP\bob", while domain "  " gives "bob".
		return new PasswordAuthentication(
				(((this.proxyDomain != null) && (this.proxyDomain.trim().length() > 0)) ? this.proxyDomain + "\\" : "")
						+ this.proxyUserName,
				this.proxyPassword);
	}

	/**
	 * Built from the same protocol, host and port the provider reads from each request, so the two
	 * keys must be made the same way to match.
	 */
	public String getKey() {
		return CAAzureUtils.getKey(this.protocol, this.host, this.port);
	}

	@Override
	public String toString() {
		return MessageFormat.format("[protocol:{0}, host:{1}, port:{2}, proxyDomain:{3}, proxyUserName:{4}]",
				this.protocol, this.host, this.port, this.proxyDomain, this.proxyUserName);
	}
}
