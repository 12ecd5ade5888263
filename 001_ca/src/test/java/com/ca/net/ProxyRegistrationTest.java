/*
 * Checks that CAAzureUtils.registerProxy installs a CAProxySelector as the JVM default selector,
 * together with an authenticator that answers by proxy host and port. Both are process-wide
 * settings, so the @After method puts the earlier selector back and clears the authenticator.
 */
package com.ca.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.AzureLibrary.CAAzureUtils;
import com.ca.AzureLibrary.CAzurePlugInConfig;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * Registration of the configured proxy for the service URL, and the keys under which the selector
 * and the authenticators find it again.
 */
public class ProxyRegistrationTest {

	/**
	 * This is taken when JUnit creates the test instance, before the test body runs, so it holds
	 * the selector that was in place before any registration.
	 */
	private final ProxySelector savedSelector = ProxySelector.getDefault();

	@After
	public void restore() {
		ProxySelector.setDefault(savedSelector);
		// Setting null removes the default authenticator, so a later test starts without the
		// registered credentials.
		Authenticator.setDefault(null);
	}

	private static CAzurePlugInConfig config(String url, String proxyHost, int proxyPort, String user, String password) {
		CAzurePlugInConfig config = new CAzurePlugInConfig();
		config.setBaseUrl(url);
		config.setProxyHost(proxyHost);
		config.setProxyPort(proxyPort);
		config.setProxyDomain("CORP");
		config.setProxyUsername(user);
		config.setProxyPassword(password);
		return config;
	}

	private static PasswordAuthentication ask(int port) {
		return Authenticator.requestPasswordAuthentication("127.0.0.1", null, port, "http", "proxy", "basic");
	}

	@Test
	public void proxyAndCredentialsAreFoundByUrlKey() throws Exception {
		CAAzureUtils.registerProxy(config("https://cacloud.example:8443/D2D.svc", "127.0.0.1", 3128, "bob", "pw"));

		ProxySelector selector = ProxySelector.getDefault();
		assertTrue(selector instanceof CAProxySelector);
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 3128));
		// The proxy is found by the base URL's host, whatever its case, and its port; the path
		// plays no part.
		assertEquals(Collections.singletonList(proxy), selector.select(new URI("https://CACLOUD.example:8443/other")));
		// A host that was not registered gets a direct connection.
		assertEquals(Proxy.Type.DIRECT, selector.select(new URI("https://other.example/")).get(0).type());

		PasswordAuthentication auth = ask(3128);
		// The user name is the domain and the user joined by a backslash.
		assertEquals("CORP\\bob", auth.getUserName());
		assertEquals("pw", new String(auth.getPassword()));
		// Credentials are keyed by port as well, so port 3129 gets none.
		assertNull(ask(3129));

		// registering the proxy again without a password removes its credentials
		CAAzureUtils.registerProxy(config("https://cacloud.example:8443/D2D.svc", "127.0.0.1", 3128, "bob", null));
		assertNull(ask(3128));
	}

	@Test
	public void urlWithoutProxyConnectsDirectly() throws Exception {
		CAAzureUtils.registerProxy(config("https://direct.example/D2D.svc", "127.0.0.1", 3128, "bob", "pw"));
		// A null proxy host for the same URL replaces the earlier proxy with NO_PROXY.
		CAAzureUtils.registerProxy(config("https://direct.example/D2D.svc", null, 0, null, null));
		assertEquals(Collections.singletonList(Proxy.NO_PROXY),
				ProxySelector.getDefault().select(new URI("https://direct.example/x")));
	}
}
