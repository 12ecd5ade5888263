package com.ca.arcflash.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebServiceMainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsWithEmptyHomeFolderLogsAndStopsCleanly() throws Exception {
		File home = tmp.newFolder("home");
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
				WebServiceMain.class.getName(), home.getPath()).inheritIO().start();
		File log = new File(home, "Logs/WebService.log");
		long deadline = System.currentTimeMillis() + 30000;
		while (!read(log).contains("Web service started") && System.currentTimeMillis() < deadline)
			Thread.sleep(100);
		assertTrue("the service logs its start", read(log).contains("Web service started"));
		assertTrue("the service stays running", service.isAlive());

		service.destroy();
		assertTrue(service.waitFor(30, TimeUnit.SECONDS));
		assertEquals(143, service.exitValue());
		assertTrue("the service logs its stop", read(log).contains("Web service stopped."));
	}

	private static String read(File file) throws Exception {
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}
}
