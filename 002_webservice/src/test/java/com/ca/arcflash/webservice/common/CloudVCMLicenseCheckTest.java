/*
 * Tests CloudVCMLicenseCheck off the cloud against a console started once for the whole class,
 * which knows node-1. Each test gets a fresh home, so the node is unregistered unless register
 * writes the VirtualConversionManager registration file. Outcomes are checked in the returned
 * status, in the LicenseCheckResultV2 and in the cloudVcmLicense.lic cache, whose entry is keyed
 * by the machine's host and server names.
 */
package com.ca.arcflash.webservice.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ca.arcflash.webservice.edge.license.CloudLicenseCheck;
import com.ca.arcflash.webservice.edge.license.LICENSEDSTATUS;
import com.ca.arcflash.webservice.edge.license.LicenseCheckResultV2;
import com.ca.arcflash.webservice.edge.license.LicenseDef.UDP_CLIENT_TYPE;
import com.ca.arcflash.webservice.edge.license.MachineInfo;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcserve.edge.standin.EdgeConsoleStandIn;

public class CloudVCMLicenseCheckTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static EdgeConsoleStandIn console;
	private File home;
	/**
	 * Every test checks the same machine: vm1 on esx1, as a VMWARE_VM, with feature 16.
	 */
	private final CloudLicenseCheck info = info();

	@BeforeClass
	public static void startConsole() throws Exception {
		console = EdgeConsoleStandIn.start("node-1");
	}

	@AfterClass
	public static void stopConsole() throws Exception {
		console.stop();
	}

	/**
	 * A new home and a new ServiceContext for each test, so a registration or cache file from one
	 * test never reaches the next.
	 */
	@Before
	public void offCloudHome() throws Exception {
		home = tmp.newFolder();
		ServiceContext.init(home.getPath());
	}

	private static CloudLicenseCheck info() {
		MachineInfo machine = new MachineInfo();
		machine.setHostName("vm1");
		machine.setServerName("esx1");
		return new CloudLicenseCheck(machine, UDP_CLIENT_TYPE.VMWARE_VM, 16);
	}

	private void register(String wsdl, String uuid) throws Exception {
		new File(home, "Configuration").mkdirs();
		Files.write(new File(home, "Configuration/EdgeRegistration.VirtualConversionManager.properties").toPath(),
				("edgeWSDL=" + wsdl + "\nedgeUUID=" + uuid + "\nedgeHostName=localhost\n").getBytes());
	}

	private String cachedStatus() throws Exception {
		Properties cache = new Properties();
		try (InputStream in = new FileInputStream(new File(home, "Configuration/cloudVcmLicense.lic"))) {
			cache.load(in);
		}
		// The key joins the host name vm1 and the server name esx1 of info.
		return cache.getProperty("cloudvm$$vm1$$esx1");
	}

	@Test
	public void notRegisteredIsStandaloneAndValid() throws Exception {
		assertEquals(LICENSEDSTATUS.VALID, CloudVCMLicenseCheck.getInstance().checkLicense(info, 16, new LicenseCheckResultV2()));
		assertEquals("VALID", cachedStatus());
	}

	@Test
	public void consoleNotReachedOrLoginRefusedFailsToConnect() throws Exception {
		// Two registrations fail in different ways: port 1 answers nothing, and the real console
		// does not know the UUID "stranger". Both must throw FAIL_CONNECT_EDGE instead of
		// returning a status.
		for (String[] reg : new String[][] { { "http://localhost:1/edge?wsdl", "node-1" }, { console.getWsdlUrl(), "stranger" } }) {
			register(reg[0], reg[1]);
			try {
				CloudVCMLicenseCheck.getInstance().checkLicense(info, 16, new LicenseCheckResultV2());
				fail("no connection to the console for " + reg[0] + " " + reg[1]);
			} catch (LicenseCheckException e) {
				assertEquals(LicenseCheckException.FAIL_CONNECT_EDGE, e.getErrorCode());
			}
		}
	}

	@Test
	public void consoleRefusalIsInvalidWithTheRequiredLicence() throws Exception {
		register(console.getWsdlUrl(), "node-1");
		LicenseCheckResultV2 result = new LicenseCheckResultV2();
		assertEquals(LICENSEDSTATUS.INVALID, CloudVCMLicenseCheck.getInstance().checkLicense(info, 16, result));
		assertNull(result.getLicense());
		assertEquals("Licence for VMWARE_VM with feature 16", result.getLic_required().getDisplayName());
		assertEquals("INVALID", cachedStatus());
	}
}
