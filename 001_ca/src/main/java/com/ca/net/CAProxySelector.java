/*
 * Routes each connection's URI to proxies registered under a key that Utilities derives from the
 * URI. registerProxy, registerNoProxy and update fill a shared static map of CAProxyList entries,
 * and select reads it. When select finds no entry or an Unavailable one, it falls back to the
 * selector that was default when this class loaded, or to NO_PROXY when there is none. Registering
 * a proxy also updates CAAuthenticatorProvider and installs it as the default Authenticator, and
 * registerProxy installs this selector as the default. markProxyStatus flags the CA Cloud entry
 * Unavailable, so select uses the fallback until Utilities retries.
 */
package com.ca.net;

import com.ca.AzureLibrary.CAAzureConstants;

import java.io.IOException;
import java.net.Authenticator;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class CAProxySelector extends ProxySelector implements Observer {

	private static final Logger logger = Logger.getLogger(CAProxySelector.class);

	/**
	 * Created at class load. The constructor only sets the http.auth.preference system property.
	 */
	private static CAProxySelector instance = new CAProxySelector();

	/**
	 * A shared one-element NO_PROXY list. It is returned when no key can be made and is also
	 * stored in every NoProxy entry.
	 */
	private static List<Proxy> noProxyList = new ArrayList<Proxy>();
	static {
		noProxyList.add(Proxy.NO_PROXY);
	}

	/**
	 * Read while the instance is built and before registerProxy installs this selector, so it
	 * holds the earlier default that select falls back to.
	 */
	private ProxySelector defaultSelector = ProxySelector.getDefault();

	private static Map<String, CAProxyList> proxyMap = Collections.synchronizedMap(new TreeMap<String, CAProxyList>(String.CASE_INSENSITIVE_ORDER));

	private CAProxySelector() {
		System.setProperty("http.auth.preference", CAAzureConstants.HTTP_AUTH_PREFERENCE_BASIC);
	}

	public static CAProxySelector getInstance() {
		return instance;
	}

	public static void registerProxy(CAProxy caProxy) {
		if (caProxy == null) {
			logger.error("The proxy object is null!");
			return;
		}

		String strUri = caProxy.getUrl();

		if (strUri == null || strUri.trim().length() < 1) {
			logger.error("The url in proxy object is empty!");
			return;
		}

		// A null key, like a null proxy or a blank URL, is logged and the registration stops.
		String key = Utilities.getKey(strUri);

		if (key == null) {
			logger.error("Error on get the key.");
			return;
		}

		logger.info("start to register proxy to url : " + key);

		Proxy proxy = caProxy.getProxy();
		List<Proxy> list = new ArrayList<Proxy>();
		list.add(proxy);

		// Replaces any earlier entry for this key with a one-proxy Customer list built from
		// getProxy.
		proxyMap.put(key, new CAProxyList(ProxyStatus.Customer, list));

		registerAuthenticator(caProxy);

		ProxySelector defaultProxySelector = ProxySelector.getDefault();
		if (!(defaultProxySelector instanceof CAProxySelector)) {
			ProxySelector.setDefault(CAProxySelector.getInstance());
		}
	}

	/**
	 * An existing CA Cloud entry is kept unless it is marked Unavailable. Otherwise Utilities
	 * builds a fresh list. The credentials of caProxy are registered only when that list's status
	 * is Customer; in any other case a new CAProxy is passed instead.
	 */
	private static void registerCACloudProxy(CAProxy caProxy) {

		CAProxyList calist = proxyMap.get(Utilities.CA_CLOUD_KEY);
		if (calist != null && calist.getStatus() != ProxyStatus.Unavailable) {
			logger.info("use exist available proxy for CA Cloud : " + calist.toString());
		} else {

			calist = Utilities.getAvailabelProxyList(caProxy);

			proxyMap.put(Utilities.CA_CLOUD_KEY, calist);

			logger.info("register proxy for CA Cloud : " + calist.toString());

			if (calist.getStatus() == ProxyStatus.Customer) {
				registerAuthenticator(caProxy);
			} else {
				registerAuthenticator(new CAProxy());
			}
		}
	}

	public static void registerNoProxy(String strUri) {
		if (Utilities.isEmpty(strUri)) {
			logger.error("The strUri is empty!");
			return;
		}

		try {
			URI uri = new URI(strUri);
			String key = Utilities.getKey(uri);
			if (key != null) {
				if (proxyMap.containsKey(key)) {
					proxyMap.remove(key);
				}

				// Maps the key to the shared NO_PROXY list with NoProxy status, so select returns
				// a direct connection for it.
				proxyMap.put(key, new CAProxyList(ProxyStatus.NoProxy, noProxyList));
				logger.info("register no proxy for " + key + " :" + proxyMap.get(key).toString());
			}

		} catch (URISyntaxException e) {
			logger.error(MessageFormat.format("Error on registerNoProxy with uri:{0}", strUri));
		}

	}

	private static void registerAuthenticator(CAProxy proxy) {
		String proxyDomain = proxy.getProxyDomainname();
		String proxyUserName = proxy.getProxyUsername();
		String proxyPassword = proxy.getProxyPassword();

		String proxyScheme = proxy.getProxyTypeValue();
		String proxyHost = proxy.getProxyHost();
		int proxyPort = proxy.getProxyPort();

		// When the user name or password is missing, credentials stored under this proxy's scheme,
		// host and port are removed, so an older login for the same proxy is not reused.
		if (Utilities.isEmpty(proxyUserName) || Utilities.isEmpty(proxyPassword)) {
			String key = Utilities.getKey(proxyScheme, proxyHost, proxyPort);
			CAAuthenticatorProvider.unregisterAuthenticator(key);
			return;
		}

		CAAuthenticator caAuthenticator = new CAAuthenticator(proxyScheme, proxyHost, proxyPort, proxyDomain,
				proxyUserName, proxyPassword);
		CAAuthenticatorProvider.registerAuthenticator(caAuthenticator);

		// Runs on every registration that has credentials, so the provider stays the default
		// Authenticator.
		Authenticator.setDefault(CAAuthenticatorProvider.getInstance());
	}

	@Override
	public List<Proxy> select(URI uri) {

		String key = Utilities.getKey(uri);

		// A URI that gives no key goes direct.
		if (key == null) {
			logger.error("[select(URI uri)]Error on get the key with URI:" + uri);
			return noProxyList;
		}

		CAProxyList calist = proxyMap.get(key);

		if (key.equals(Utilities.CA_CLOUD_KEY)) {
			logger.debug("[select(URI uri)] proxyMap.get(" + key + ") return:" + calist);
		}

		// No entry, or one marked Unavailable, goes to the earlier default selector. That selector
		// is called once for the log and once for the result.
		if (calist == null || calist.getStatus() == ProxyStatus.Unavailable) {
			if (defaultSelector != null) {

				logRetrieveProxyList("defaultSelector", key, defaultSelector.select(uri));
				return defaultSelector.select(uri);
			} else {
				return noProxyList;
			}
		} else {
			logRetrieveProxyList("caSelector", key, calist.getProxyList());
			return calist.getProxyList();
		}
	}

	/**
	 * Writes entries only for the CA Cloud key, one debug line per proxy.
	 */
	private void logRetrieveProxyList(String selector, String key, List<Proxy> list) {
		if (key.equals(Utilities.CA_CLOUD_KEY)) {
			for (Proxy proxy : list) {
				logger.debug(MessageFormat.format(selector + " retrieve proxy:{0}", proxy));
			}
		}
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		// Only logs. Marking a proxy Unavailable is left to markProxyStatus.
		logger.error(MessageFormat.format("connect failed, uri:{0} socket address:{1}", uri, sa), ioe);
	}

	@Deprecated
	public List<Proxy> getSystemProxyList(URI uri) {

		// Turns on java.net.useSystemProxies before asking the earlier default selector.
		System.setProperty("java.net.useSystemProxies", "true");

		return defaultSelector.select(uri);
	}

	public void markProxyStatus(URI uri) {
		String key = Utilities.getKey(uri);

		if (Utilities.CA_CLOUD_KEY.equals(key) && proxyMap.get(Utilities.CA_CLOUD_KEY) != null) {

			CAProxyList calist = proxyMap.get(Utilities.CA_CLOUD_KEY);
			// The stored list is changed in place, so the next select for CA Cloud falls back to
			// the default selector until Utilities replaces the entry.
			calist.setStatus(ProxyStatus.Unavailable);

			logger.debug("markProxyStatus :" + calist.toString());

			Utilities.retryAvailabelProxyList();
		}

	}

	@Override
	public void update(Observable o, Object arg) {

		if (logger.isInfoEnabled()) {
			logger.info("start to register proxy with Observer method.");
		}

		try {
			// Any argument other than a Map is ignored. The map must hold the port as an Integer.
			if (arg instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<Object, Object> proxyParam = (Map<Object, Object>) arg;
				String url = (String) proxyParam.get("url");
				String proxyHost = (String) proxyParam.get("proxyHost");
				// A missing port unboxes null and throws. That, and any ClassCastException, is
				// caught below and logged, and nothing is registered.
				int proxyPort = (Integer) proxyParam.get("proxyPort");
				String proxyDomain = (String) proxyParam.get("proxyDomain");
				String proxyUserName = (String) proxyParam.get("proxyUserName");
				String proxyPassword = (String) proxyParam.get("proxyPassword");
				Proxy.Type proxyType = (Proxy.Type) proxyParam.get("proxType");
				if (logger.isDebugEnabled()) {
					logger.debug(MessageFormat.format(
							"The parameter is:[url:{0} proxyHost:{1} proxyPort:{2,number,#} proxyDomain:{3} proxyUserName:{4} proxyType:{5}]",
							url, proxyHost, proxyPort, proxyDomain, proxyUserName, proxyType));
				}

				CAProxy proxy = new CAProxy();
				proxy.setUrl(url);
				proxy.setProxyHost(proxyHost);
				proxy.setProxyPort(proxyPort);
				proxy.setProxyDomainname(proxyDomain);
				proxy.setProxyUsername(proxyUserName);
				proxy.setProxyPassword(proxyPassword);
				proxy.setProxyType(proxyType);
				registerProxy(proxy);
			}
		} catch (Throwable t) {
			logger.error("update the proxy information failed!", t);
		}
	}
}
