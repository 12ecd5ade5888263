/*
 * Checks how CAAzureUtils.parseConfigXML fills a CAzurePlugInConfig from a Config document with
 * one VendorName element: the vendor, URL defaults, flags, region, container split, the single
 * proxy and the proxy list. The xml and parse helpers build and parse a new document for each
 * case, so every case starts from a fresh config. assertParseFails expects INVLAID_ARGUMENTS. The
 * proxy-list case reads its result back from the static CProxyStore rather than from the config.
 */
package com.ca.AzureLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.CProxyStore;
import com.ca.CACloudPluginInterface.ERRORID;
import com.ca.CACloudPluginInterface.ProxyDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The rules of CAAzureUtils.parseConfigXML, the configuration every plug-in job runs on.
 */
public class ConfigXmlTest {

	/**
	 * The vendor goes into the Name attribute as it stands, so it must hold no quote or markup
	 * character; children are inserted as raw XML.
	 */
	static String xml(String vendor, String children) {
		return "<Config><VendorName Name=\"" + vendor + "\">" + children + "</VendorName></Config>";
	}

	/**
	 * A new config per call means the defaults seen in assertions, such as port 0 or an empty user
	 * name, come from a fresh CAzurePlugInConfig and not from earlier cases.
	 */
	static CAzurePlugInConfig parse(String vendor, String children) throws CCloudException {
		CAzurePlugInConfig config = new CAzurePlugInConfig();
		CAAzureUtils.parseConfigXML(xml(vendor, children), config);
		return config;
	}

	@Test
	public void vendorAndVendorUrl() throws Exception {
		// Lower-case "azure" is accepted like "Azure"; a blank VendorURL falls back to the public
		// blob host, and element values are trimmed.
		CAzurePlugInConfig azure = parse("azure", "<VendorURL> </VendorURL><UserName> acct </UserName>");
		assertEquals(VendorType.AZURE, azure.getVendorType());
		assertEquals("https://blob.core.windows.net", azure.getBaseUrl());
		assertEquals("acct", azure.getUserName());
		assertEquals("https://my.host", parse("Azure", "<VendorURL>my.host</VendorURL>").getBaseUrl());
		assertEquals("http://my.host", parse("Azure", "<VendorURL>http://my.host</VendorURL>").getBaseUrl());

		CAzurePlugInConfig caCloud = parse("CACloud", "<VendorURL>svc.example/D2D.svc</VendorURL>");
		assertEquals(VendorType.CACLOUD, caCloud.getVendorType());
		assertEquals("https://svc.example/D2D.svc", caCloud.getBaseUrl());
		// An empty VendorURL is rejected for CACloud, unlike the blob-host fallback for Azure.
		assertParseFails("CACloud", "<VendorURL/>");

		// an unknown vendor's settings are skipped
		CAzurePlugInConfig other = parse("S3", "<UserName>acct</UserName>");
		assertNull(other.getVendorType());
		assertEquals("", other.getUserName());
	}

	@Test
	public void userNamePathStyleRegionAndContainer() throws Exception {
		// The account name devstoreaccount1 turns on path-style URIs for Azure only;
		// UsePathStyleUris set to "Yes" turns them on and "no" turns them off.
		assertTrue(parse("Azure", "<UserName>devstoreaccount1</UserName>").isUsePathStyleUris());
		assertFalse(parse("CACloud", "<UserName>devstoreaccount1</UserName>").isUsePathStyleUris());
		assertTrue(parse("Azure", "<UsePathStyleUris>Yes</UsePathStyleUris>").isUsePathStyleUris());
		assertFalse(parse("Azure", "<UsePathStyleUris>no</UsePathStyleUris>").isUsePathStyleUris());

		// Region is trimmed and read as an int, so " 7 " gives 7; an empty element gives 12345
		// instead of failing.
		assertEquals(7, parse("CACloud", "<Region> 7 </Region>").getRegion());
		assertEquals(12345, parse("CACloud", "<Region></Region>").getRegion());

		// ContainerName splits at the first '#': host1#set#2 gives machine host1 and archive set
		// "set#2". Without a '#' the archive set is empty.
		CAzurePlugInConfig caCloud = parse("CACloud", "<ContainerName>host1#set#2</ContainerName>");
		assertEquals("host1", caCloud.getMachineName());
		assertEquals("set#2", caCloud.getArchiveSet());
		assertEquals("", parse("CACloud", "<ContainerName>host1</ContainerName>").getArchiveSet());
	}

	@Test
	public void dontCreateBucket() throws Exception {
		// "True" sets the flag, while "1" and an empty element leave it false.
		assertTrue(parse("Azure", "<DontCreateBucket>True</DontCreateBucket>").isbDontCreateBucket());
		assertFalse(parse("Azure", "<DontCreateBucket>1</DontCreateBucket>").isbDontCreateBucket());
		assertFalse(parse("Azure", "<DontCreateBucket/>").isbDontCreateBucket());
	}

	@Test
	public void proxyServerUrlForms() throws Exception {
		CAzurePlugInConfig config = parse("Azure", "<ProxyServer><ProxyServerURL>http://proxy.local:3128</ProxyServerURL>"
				+ "<ProxyDomain> CORP </ProxyDomain><ProxyUserName> bob </ProxyUserName>"
				+ "<ProxyPassword> pw </ProxyPassword></ProxyServer>");
		assertEquals("proxy.local", config.getProxyHost());
		assertEquals(3128, config.getProxyPort());
		assertEquals("CORP", config.getProxyDomain());
		assertEquals("bob", config.getProxyUsername());
		assertEquals("pw", config.getProxyPassword());

		// With no port in the URL the port becomes 80.
		config = parse("Azure", "<ProxyServer><ProxyServerURL>http://proxy.local</ProxyServerURL></ProxyServer>");
		assertEquals("proxy.local", config.getProxyHost());
		assertEquals(80, config.getProxyPort());

		// a trailing colon leaves the port as it was
		config = parse("Azure", "<ProxyServer><ProxyServerURL>http://proxy.local:</ProxyServerURL></ProxyServer>");
		assertEquals("proxy.local", config.getProxyHost());
		assertEquals(0, config.getProxyPort());
	}

	@Test
	public void proxyDetailsAreRegisteredByPreferenceOrder() throws Exception {
		// Of the three Proxy entries, the one without PreferenceOrder is not registered, and the
		// others are keyed by their order number; "first" has no port and so gets 80.
		parse("Azure", "<ProxyDetails><ProxyCount>3</ProxyCount>"
				+ "<Proxy><PreferenceOrder>902</PreferenceOrder><ProxyServerURL>http://second:8080</ProxyServerURL></Proxy>"
				+ "<Proxy><ProxyServerURL>http://unordered:8080</ProxyServerURL></Proxy>"
				+ "<Proxy><PreferenceOrder>901</PreferenceOrder><ProxyServerURL>http://first</ProxyServerURL>"
				+ "<ProxyUserName>bob</ProxyUserName><ProxyPassword>pw</ProxyPassword></Proxy>"
				+ "</ProxyDetails>");

		// The registered map is iterated in ascending key order, so 901 comes before 902 although
		// 902 came first in the XML.
		List<String> hosts = new ArrayList<String>();
		for (Map.Entry<Integer, ProxyDetails> entry : CProxyStore.getRegisteredProxies().entrySet()) {
			hosts.add(entry.getKey() + ":" + entry.getValue().ProxyHost + ":" + entry.getValue().ProxyPort);
		}
		assertEquals("[901:first:80, 902:second:8080]", hosts.toString());
		// Credentials stay with their entry, which is reached by its preference number.
		assertEquals("bob", CProxyStore.getRegisteredProxies().get(901).ProxyUserName);
	}

	@Test
	public void badXmlIsInvalidArguments() {
		// Mismatched tags fail the XML parse; both that and a blank document surface as
		// INVLAID_ARGUMENTS rather than as a parser exception.
		assertParseFails("Azure", "<UserName>acct</Name>");
		try {
			CAAzureUtils.parseConfigXML(" ", new CAzurePlugInConfig());
			fail();
		} catch (CCloudException e) {
			assertEquals(ERRORID.INVLAID_ARGUMENTS, e.ErrorValue.ErrorId);
		}
	}

	/**
	 * Fails the test when parsing succeeds, and checks the error id when it does not.
	 */
	private static void assertParseFails(String vendor, String children) {
		try {
			parse(vendor, children);
			fail("parsed: " + children);
		} catch (CCloudException e) {
			assertEquals(ERRORID.INVLAID_ARGUMENTS, e.ErrorValue.ErrorId);
		}
	}
}
