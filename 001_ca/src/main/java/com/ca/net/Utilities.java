package com.ca.net;

import com.ca.AzureLibrary.CAAzureConstants;
import com.ca.AzureLibrary.CAAzureUtils;

import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Helpers for the proxy registration and for container and blob names.
 */
public class Utilities {
	private static final Logger logger = Logger.getLogger(Utilities.class);

	/**
	 * Key of the CA cloud entry in CAProxySelector's proxy map.
	 */
	public static final String CA_CLOUD_KEY = "CACloud";

	/**
	 * Same key as CAAzureUtils.getKey, so that the selector and the authenticators agree.
	 */
	public static String getKey(String scheme, String host, int port) {
		return CAAzureUtils.getKey(scheme, host, port);
	}

	/**
	 * Null for a null URI.
	 */
	public static String getKey(URI uri) {
		return CAAzureUtils.getKey(uri);
	}

	/**
	 * Null when the text is not a URI.
	 */
	public static String getKey(String strUri) {
		try {
			return getKey(new URI(strUri));
		} catch (URISyntaxException e) {
			logger.error(MessageFormat.format("Error on get the key with uri:{0}", strUri));
			return null;
		}
	}

	/**
	 * Null, empty and blank strings count as empty.
	 */
	public static boolean isEmpty(String str) {
		return CAAzureUtils.isEmpty(str);
	}

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Encodes a blob name of an old-version container; CAAzureUtils.decodeURL gives it back.
	 */
	public static String encode(String str) {
		return CAAzureUtils.encodeURL(str);
	}

	/**
	 * The container name rules written in CAAzureConstants: 3 to 63 lowercase letters, digits and
	 * dashes, a letter or digit at both ends, and no two dashes in a row.
	 */
	public static boolean isValidContainerOrQueueName(String name) {
		return name != null && name.matches(CAAzureConstants.ValidContainerNameRegex) && !name.contains("--");
	}

	/**
	 * The customer's proxy of the CA cloud entry.
	 */
	public static CAProxyList getAvailabelProxyList(CAProxy caProxy) {
		List<Proxy> list = new ArrayList<Proxy>();
		list.add(caProxy.getProxy());
		return new CAProxyList(ProxyStatus.Customer, list);
	}

	/**
	 * The CA cloud entry stays marked Unavailable, so its traffic uses the default selector.
	 */
	public static void retryAvailabelProxyList() {
		logger.info("The proxy for CA Cloud is unavailable, the default proxy selector is used.");
	}

	/**
	 * Registers the proxy and its credentials for the URL's scheme, host and port.
	 */
	public static void registerProxy(String url, String proxyHost, int proxyPort, String proxyDomain,
			String proxyUserName, String proxyPassword) {
		CAProxy caProxy = new CAProxy();
		caProxy.setUrl(url);
		caProxy.setProxyHost(proxyHost);
		caProxy.setProxyPort(proxyPort);
		caProxy.setProxyDomainname(proxyDomain);
		caProxy.setProxyUsername(proxyUserName);
		caProxy.setProxyPassword(proxyPassword);
		CAProxySelector.registerProxy(caProxy);
	}
}
