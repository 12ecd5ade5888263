/*
 * Tests the service as a whole. One test starts WebServiceMain in a separate JVM on an empty home
 * folder and checks its log, its queue and its exit. The other starts the service's parts in the
 * test's own JVM in cloud mode, with a console started by EdgeConsoleStandIn, and sends a licence
 * check through the cloud request queue. Each test writes its own home under a temporary folder,
 * with a service.properties that names a free local port for the queue.
 */
package com.ca.arcflash.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ca.arcflash.webservice.common.CloudVCMLicenseCheck;
import com.ca.arcflash.webservice.edge.license.CloudLicenseCheck;
import com.ca.arcflash.webservice.edge.license.LICENSEDSTATUS;
import com.ca.arcflash.webservice.edge.license.LicenseCheckResultV2;
import com.ca.arcflash.webservice.edge.license.LicenseDef.UDP_CLIENT_TYPE;
import com.ca.arcflash.webservice.edge.license.MachineInfo;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcserve.edge.standin.EdgeConsoleStandIn;

public class WebServiceMainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsWithEmptyHomeFolderLogsAndStopsCleanly() throws Exception {
		File home = tmp.newFolder("home");
		String queue = cloudRequestServiceURL();
		write(home, "Configuration/service.properties", "cloudRequestServiceURL=" + queue);
		// Surefire's test class path is used when it is set, so the child JVM loads the same
		// classes as the test.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
				WebServiceMain.class.getName(), home.getPath()).inheritIO().start();
		File log = new File(home, "Logs/WebService.log");
		// The log is polled every 100 ms for up to 30 seconds, because the log file and its start
		// line appear only after startup.
		long deadline = System.currentTimeMillis() + 30000;
		while (!read(log).contains("Web service started") && System.currentTimeMillis() < deadline)
			Thread.sleep(100);
		assertTrue("the service logs its start", read(log).contains("Web service started"));
		assertTrue("the service stays running", service.isAlive());
		// Without inCloud the queue URL is not served, so opening its WSDL fails.
		assertFalse("off the cloud the queue is not published", answers(queue));

		service.destroy();
		assertTrue(service.waitFor(30, TimeUnit.SECONDS));
		// 143 is 128 + 15, the exit status of a JVM ended by SIGTERM. The stop line checked next
		// shows that the service's shutdown path still ran.
		assertEquals(143, service.exitValue());
		assertTrue("the service logs its stop", read(log).contains("Web service stopped."));
	}

	@Test(timeout = 60000) // a call that no console takes waits for good
	public void inTheCloudTheConsolePullsALicenceCheckOverTheQueuesEndpointAndRefusesIt() throws Exception {
		File home = tmp.newFolder("cloud");
		String queue = cloudRequestServiceURL();
		write(home, "Configuration/service.properties", "inCloud=true\ncloudRequestServiceURL=" + queue);
		// the console is reached only through the queue: its WSDL URL here answers nothing
		write(home, "Configuration/EdgeRegistration.VirtualConversionManager.properties", "edgeWSDL=http://localhost:1/edge?wsdl\nedgeUUID=node-1\n");
		// ServiceContext is pointed at the cloud home before startParts, in the test's own JVM, so
		// the test can call the licence check directly.
		ServiceContext.init(home.getPath());
		WebServiceMain.startParts();
		// The console is given the same queue URL and node-1, the edgeUUID written in the
		// registration file.
		EdgeConsoleStandIn console = EdgeConsoleStandIn.start(0, queue, "node-1");
		try {
			MachineInfo machine = new MachineInfo();
			machine.setHostName("vm1");
			LicenseCheckResultV2 result = new LicenseCheckResultV2();
			// Feature 8 goes both into the CloudLicenseCheck and in as the required feature. The
			// refusal must come back as INVALID, with result filled in.
			assertEquals(LICENSEDSTATUS.INVALID, CloudVCMLicenseCheck.getInstance()
					.checkLicense(new CloudLicenseCheck(machine, UDP_CLIENT_TYPE.HYPERV_VM, 8), 8, result));
			assertEquals("Licence for HYPERV_VM with feature 8", result.getLic_required().getDisplayName());
		} finally {
			// The console is stopped and then the parts, even when an assertion fails.
			console.stop();
			WebServiceMain.stopParts();
		}
		assertFalse("stopped with the service", answers(queue));
	}

	/**
	 * Binding port 0 makes the system pick a free port. The socket is closed at once so the
	 * service can bind that port itself.
	 */
	private static String cloudRequestServiceURL() throws IOException {
		try (ServerSocket free = new ServerSocket(0)) {
			return "http://localhost:" + free.getLocalPort() + "/cloudRequest";
		}
	}

	/**
	 * Counts as answering only when the WSDL under the URL opens. Any IOException, such as a
	 * refused connection or an HTTP error, gives false.
	 */
	private static boolean answers(String url) {
		try {
			new URL(url + "?wsdl").openStream().close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void write(File home, String name, String text) throws IOException {
		File file = new File(home, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Gives an empty string until the file exists, so the polling loop can read before the service
	 * has made its log.
	 */
	private static String read(File file) throws Exception {
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}
}
