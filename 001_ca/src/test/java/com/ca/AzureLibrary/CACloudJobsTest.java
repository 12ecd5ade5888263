/*
 * These tests drive CAAzurePlugInLibrary with CACloud configs against CACloudServiceStandIn,
 * started once per class over the shared settings Properties. The settings merge the storage
 * account entries with a table of two users, each with a password, region, storage key and
 * machines. The library reaches storage for the machine's container through what the service hands
 * out. Some tests change a settings entry while the service runs and put it back in a finally
 * block, so they rely on the service reading settings on each request. AzureInit here succeeds
 * even with a stale key or an unreachable URL; failures surface at the first service call.
 */
package com.ca.AzureLibrary;

import static com.ca.AzureLibrary.AzureBlobJobsTest.account;
import static com.ca.AzureLibrary.AzureBlobJobsTest.meta;
import static com.ca.AzureLibrary.AzureBlobJobsTest.readBack;
import static com.ca.AzureLibrary.AzureBlobJobsTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ca.CACloudPluginInterface.CErrorValue;
import com.ca.CACloudPluginInterface.ERRORID;
import com.ca.azure.CACloudServiceStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.ws.Endpoint;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CACloud jobs of the plug-in, through CAAzurePlugInLibrary, against the web-service stand-in
 * (started here) and the storage stand-in (started by run-tests.sh).
 */
public class CACloudJobsTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static File install;
	/**
	 * Started in startService and stopped in stopService, so every test shares one running service
	 * and its recorded jobs.
	 */
	static CACloudServiceStandIn service;
	/**
	 * Keys are users, <user>.password, .region, .storageKey, .portalURL, .machines and
	 * .archiveSets.<machine>, plus the account entries and validMinutes; tests that change an
	 * entry must restore it.
	 */
	static Properties settings = new Properties();

	@BeforeClass
	public static void startService() throws Exception {
		// installFolder also loads AzureBlobJobsTest.account, which must happen before the putAll
		// on the next line copies it.
		install = AzureBlobJobsTest.installFolder(folder);
		settings.putAll(account);
		settings.load(new StringReader("users=alice,bob\n"
				+ "alice.password=alice-pw\nalice.region=3\nalice.storageKey=alice-key\nalice.portalURL=https://localhost/portal/alice\n"
				+ "alice.machines=host-a,host-b\nalice.archiveSets.host-a=daily,weekly\n"
				+ "bob.password=bob-pw\nbob.region=4\nbob.storageKey=bob-key\nbob.machines=bob-host\n"));
		service = CACloudServiceStandIn.start(settings);
	}

	@AfterClass
	public static void stopService() {
		service.stop();
	}

	/**
	 * The fixed first user with region 3; the machine goes in ContainerName, and more is pasted
	 * raw before the closing tags, for example a ProxyServer block.
	 */
	static String config(String url, String key, String machine, String more) {
		return ConfigXmlTest.xml("CACloud", "<VendorURL>" + url + "</VendorURL><UserName>alice</UserName><UserPassword>" + key
				+ "</UserPassword><ContainerName>" + machine + "</ContainerName><Region>3</Region>" + more);
	}

	static CAAzurePlugInLibrary open(String configXml) {
		CAAzurePlugInLibrary library = new CAAzurePlugInLibrary();
		assertEquals(ERRORID.NOERROR, library.AzureInit(configXml, install.getPath()).ErrorId);
		return library;
	}

	/**
	 * Uses the running service's URL with no extra XML.
	 */
	static CAAzurePlugInLibrary open(String key, String machine) {
		return open(config(service.getUrl(), key, machine, ""));
	}

	static String[] names(CAAzureContainer[] containers) {
		String[] names = new String[containers.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = containers[i].containerName;
		}
		return names;
	}

	@Test
	public void initAndContainerName() throws Exception {
		CAAzurePlugInLibrary library = open("alice-key", "host-a");
		// For CACloud the container name is the machine name, and init creates that container in
		// storage.
		CUniqueAccountValue container = library.GetContainerName();
		assertEquals(ERRORID.NOERROR, container.errorValue.ErrorId);
		assertEquals("host-a", container.accountName);
		assertTrue(AzureBlobJobsTest.blobs("host-a").exists());
		assertEquals(ERRORID.NOERROR, library.AzureDeInit().ErrorId);
	}

	@Test
	public void accountSetUp() {
		CAAzurePlugInLibrary library = open("alice-key", "host-a");
		assertEquals("alice-key", library.getStorageKey("alice", "alice-pw").value);
		// A wrong password still comes back as a value, the text Error_UserNameInvalid, rather
		// than as an error id.
		assertEquals("Error_UserNameInvalid", library.getStorageKey("alice", "wrong").value);
		// An unknown user is not an error; only the error id is checked.
		assertEquals(ERRORID.NOERROR, library.getStorageKey("nobody", "alice-pw").errorValue.ErrorId);
		assertArrayEquals(new String[] { "3" }, library.GetRegions().regionsList);
		assertArrayEquals(new String[] { "daily", "weekly" }, names(library.GetArchiveSet().containers));
		assertArrayEquals(new String[] { "host-a", "host-b" }, library.getServerNameList().arrayOfString);
		assertArrayEquals(new String[] { "host-a", "host-b" }, names(library.GetListContainers().containers));
		assertEquals("https://localhost/portal/alice", library.getGeminarePortalURL().value);
		assertEquals(1, library.canBackup().value);
		// For CACloud the unique account name is the user name, not the storage account name.
		assertEquals("alice", library.GetUniqueAccountName().accountName);

		CAAzurePlugInLibrary bob = open("bob-key", "bob-host");
		// The new key replaces the old one in the service for the rest of the class; the library
		// that asked for it keeps working, while a library opened with the old key passes init and
		// then fails with INVALID_STORAGE_KEY.
		String newKey = bob.updateStorageKey().value;
		assertNotEquals("bob-key", newKey);
		assertArrayEquals(new String[] { "bob-host" }, bob.getServerNameList().arrayOfString);
		CErrorValue oldKey = open("bob-key", "bob-host").getServerNameList().errorValue;
		assertEquals(ERRORID.INVALID_STORAGE_KEY, oldKey.ErrorId);
	}

	@Test
	public void objectsThroughTheSas() throws Exception {
		CAAzurePlugInLibrary library = open("alice-key", "host-b");
		write(library, "Obj.bin", "cloud data", meta("k", "v"));
		// The object lands in the storage container named after the machine, under its lower-case
		// name.
		assertTrue(AzureBlobJobsTest.blobs("host-b").getBlockBlobReference("obj.bin").exists());
		assertEquals("cloud data{k=v}", readBack(library, "Obj.bin", "k"));
		assertTrue(library.IsObjectExist("Obj.bin").isExist);
		assertEquals("Obj.bin", library.GetObjectSubList("").metaDat[0].szFileName);
		assertEquals(ERRORID.NOERROR, library.DeleteObjectByName("Obj.bin").ErrorId);
		assertFalse(library.IsObjectExist("Obj.bin").isExist);
	}

	@Test
	public void archiveSetOfAnUpperCaseMachineOutlivesItsSas() throws Exception {
		settings.setProperty("validMinutes", "0.05"); // each SAS valid for 3 seconds
		try {
			CAAzurePlugInLibrary library = open("alice-key", "HOST-A#daily");
			// The machine name is lowered and '#' becomes '-', so "HOST-A#daily" maps to
			// "host-a-daily".
			assertEquals("host-a-daily", library.GetContainerName().accountName);
			write(library, "first.bin", "before");
			// Four seconds is longer than the 3-second SAS, so the second write works only if the
			// library asks for a fresh one.
			Thread.sleep(4000);
			write(library, "second.bin", "after the first SAS");
			assertEquals("after the first SAS", readBack(library, "second.bin"));
			assertTrue(library.IsObjectExist("second.bin").isExist);
		} finally {
			settings.setProperty("validMinutes", "60");
		}
	}

	@Test
	public void objectCallAfterAFailedSasRequestAsksAgain() {
		CAAzurePlugInLibrary library = open("alice-key", "host-b");
		// Changing the key in the service after init makes the next object call fail; once it is
		// restored, the same library must work again, so the failed request is not remembered.
		settings.setProperty("alice.storageKey", "changed-key");
		try {
			assertEquals(ERRORID.INVALID_STORAGE_KEY, library.WriteObject("later.bin", AzureBlobJobsTest.bytes("x"), 1, null).errorValue.ErrorId);
		} finally {
			settings.setProperty("alice.storageKey", "alice-key");
		}
		write(library, "later.bin", "after the failed request");
		assertEquals("after the failed request", readBack(library, "later.bin"));
	}

	@Test
	public void jobRecords() {
		CAAzurePlugInLibrary library = open("alice-key", "host-a");
		assertEquals(ERRORID.NOERROR, library.addJobInfo(1000L, 2000L, 7, CAAzureConstants.JOB_TYPE_PURGE,
				CAAzureConstants.JOB_STATUS_FAIL, 1234).ErrorId);
		// The service records the machine, an empty field, then the value, type, status and last
		// argument joined with '|'.
		assertEquals(Arrays.asList("host-a||7|PURGE|FAIL|1234"), service.getJobs());
		// A type of 9 or a status of 5 is refused with INVLAID_ARGUMENTS before anything is
		// recorded, so the list still holds one entry.
		assertEquals(ERRORID.INVLAID_ARGUMENTS, library.addJobInfo(1000L, 2000L, 8, 9, 0, 1).ErrorId);
		assertEquals(ERRORID.INVLAID_ARGUMENTS, library.addJobInfo(1000L, 2000L, 8, 0, 5, 1).ErrorId);
		assertEquals(1, service.getJobs().size());
	}

	@Test
	public void licencesAreRefused() {
		CAAzurePlugInLibrary library = open("alice-key", "host-a");
		// Builds the licence argument from "Linux#", twenty "true#" flags and a final word.
		String licenceInfo = "Linux#" + String.join("", Collections.nCopies(20, "true#")) + "Debian";
		CErrorValue quota = library.checkLicenseAndQuota("6.0", "127.0.0.1", licenceInfo, false, false).errorValue;
		assertEquals(ERRORID.UNKNOWN_ERROR, quota.ErrorId);
		// The refusal comes back as UNKNOWN_ERROR carrying the service's message text.
		assertTrue(quota.ErrorMsg, quota.ErrorMsg.contains("always refuses"));
		CErrorValue consume = library.consumeLicense("host-a", "127.0.0.1", 1).errorValue;
		assertEquals(ERRORID.UNKNOWN_ERROR, consume.ErrorId);
		assertTrue(consume.ErrorMsg.contains("always refuses"));
	}

	@Test
	public void webServiceCallsGoThroughTheConfiguredProxy() throws Exception {
		// Counts only tunnels that reached their target, so a refused CONNECT leaves it at 0.
		AtomicInteger connects = new AtomicInteger();
		try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// Loops until the try block closes the proxy socket, which makes accept throw and ends
			// the thread; the daemon flag keeps a blocked thread from holding the JVM open.
			Thread acceptor = new Thread(() -> {
				try {
					while (true) {
						Socket client = proxy.accept();
						Thread tunnel = new Thread(() -> tunnel(client, connects));
						tunnel.setDaemon(true);
						tunnel.start();
					}
				} catch (Exception closed) {
				}
			});
			acceptor.setDaemon(true);
			acceptor.start();
			// Left open at the password so the two configs below differ only in the password and
			// its closing tags.
			String proxyXml = "<ProxyServer><ProxyServerURL>http://localhost:" + proxy.getLocalPort()
					+ "</ProxyServerURL><ProxyUserName>proxy-user</ProxyUserName><ProxyPassword>";
			CErrorValue refused = open(config(service.getUrl(), "alice-key", "host-a", proxyXml + "wrong</ProxyPassword></ProxyServer>"))
					.getServerNameList().errorValue;
			// Every CONNECT without the right credentials gets a 407, which the library must
			// report as PROXYAUTHENTICATIONERROR.
			assertEquals(ERRORID.PROXYAUTHENTICATIONERROR, refused.ErrorId);
			assertEquals(0, connects.get());
			CAAzurePlugInLibrary library = open(config(service.getUrl(), "alice-key", "host-a", proxyXml + "proxy-pw</ProxyPassword></ProxyServer>"));
			assertArrayEquals(new String[] { "host-a", "host-b" }, library.getServerNameList().arrayOfString);
			assertTrue(connects.get() > 0);
		} finally {
			open("alice-key", "host-a"); // a config without a proxy: direct again
		}
	}

	/**
	 * One connection to the test proxy: a CONNECT without the Basic credentials proxy-user:proxy-pw
	 * is answered 407; the others are counted and their bytes piped both ways.
	 */
	private static void tunnel(Socket client, AtomicInteger connects) {
		String credentials = "Basic " + Base64.getEncoder().encodeToString("proxy-user:proxy-pw".getBytes());
		try (Socket c = client; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
			StringBuilder head = new StringBuilder();
			// Reads one byte at a time until a header block ends with a blank line and contains
			// the expected Basic value; a complete block without it gets a 407 and is thrown away,
			// so the client can retry on the same connection.
			while (!head.toString().endsWith("\r\n\r\n") || !head.toString().contains(credentials)) {
				if (head.toString().endsWith("\r\n\r\n")) {
					out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\nContent-Length: 0\r\n\r\n".getBytes());
					head.setLength(0);
				}
				int b = in.read();
				// End of stream before a good header ends the connection without a tunnel.
				if (b < 0) {
					return;
				}
				head.append((char) b);
			}
			// The request line "CONNECT host:port HTTP/1.1" splits on spaces, then on ':', into
			// host and port.
			String[] target = head.toString().split(" ")[1].split(":");
			try (Socket server = new Socket(target[0], Integer.parseInt(target[1]))) {
				connects.incrementAndGet();
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
				// This thread copies server to client while the current thread copies client to
				// server; join waits for the server side to finish before the sockets close.
				Thread back = new Thread(() -> {
					try {
						server.getInputStream().transferTo(out);
					} catch (Exception closed) {
					}
				});
				back.start();
				in.transferTo(server.getOutputStream());
				back.join();
			}
		} catch (Exception closed) {
		}
	}

	@Test
	public void errorPaths() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.start();
		// A second service with empty Properties has no users, so a call for the configured user
		// must give INVLAID_ARGUMENTS.
		Endpoint.create(new CACloudServiceStandIn(new Properties())).publish(http.createContext("/CAD2DService.svc"));
		try {
			String url = "http://localhost:" + http.getAddress().getPort() + "/CAD2DService.svc";
			assertEquals(ERRORID.INVLAID_ARGUMENTS, open(config(url, "alice-key", "host-a", "")).getServerNameList().errorValue.ErrorId);
		} finally {
			http.stop(0);
		}
		int closedPort;
		// The port comes from a socket that is closed straight away, so nothing listens there when
		// the call is made.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		CErrorValue down = open(config("https://localhost:" + closedPort + "/CAD2DService.svc", "alice-key", "host-a", ""))
				.getServerNameList().errorValue;
		assertEquals(ERRORID.HTTP_CONNECT_FAILED, down.ErrorId);

		// IsValidContainer is not implemented under a CACloud config, and GetRegions is not
		// implemented under an Azure config.
		assertEquals(ERRORID.NOT_IMPLEMENTED, open("alice-key", "host-a").IsValidContainer("host-a").errorValue.ErrorId);
		CAAzurePlugInLibrary azure = open(AzureBlobJobsTest.config("cacloud-only", account.getProperty("key"), ""));
		assertEquals(ERRORID.NOT_IMPLEMENTED, azure.GetRegions().errorValue.ErrorId);
	}
}
