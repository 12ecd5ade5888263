/*
 * These tests cover library calls that the shown assertions pass without any reachable service.
 * Each test gets a fresh install folder holding only the log4j settings and no
 * AzurePlugin.properties. AzureInit with vendor CACloud and a localhost URL returns NOERROR, so
 * those inits serve only to set up logging and the library state. Container names are checked
 * directly through CAzureMiscFunctions, without init.
 */
package com.ca.AzureLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.CACloudPluginInterface.ERRORID;

import java.io.File;
import java.nio.file.Files;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The host's calls that need no cloud: AzureInit with an installation folder holding the shipped
 * Config, the container-name rule, IsSameAccount and GetObjectActualSize.
 */
public class CAAzurePlugInLibraryTest {

	/**
	 * A per-test rule, so installConfig builds a new install folder each time; newFolder would
	 * throw if the same folder were reused.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File install;

	@Before
	public void installConfig() throws Exception {
		install = folder.newFolder("install");
		new File(install, "Config").mkdirs();
		Files.copy(new File("Config/log4j-Azure.properties").toPath(),
				new File(install, "Config/log4j-Azure.properties").toPath());
	}

	private CAAzurePlugInLibrary init(String vendor, String children, ERRORID expected) {
		CAAzurePlugInLibrary library = new CAAzurePlugInLibrary();
		assertEquals(expected, library.AzureInit(ConfigXmlTest.xml(vendor, children), install.getPath()).ErrorId);
		return library;
	}

	@Test
	public void azureInitConfiguresTheLogFile() {
		CAAzurePlugInLibrary library = init("CACloud",
				"<VendorURL>https://localhost/D2D.svc</VendorURL><UserPassword>key</UserPassword>", ERRORID.NOERROR);

		// AzureInit points the root logger's "logout" appender at an Azure- file under
		// PlugIn/Azure/Log in the install folder; the cast fails the test if that appender is not
		// a FileAppender.
		FileAppender appender = (FileAppender) Logger.getRootLogger().getAppender("logout");
		File logFile = new File(appender.getFile());
		assertEquals(new File(install, "PlugIn/Azure/Log").getAbsolutePath(), logFile.getParentFile().getAbsolutePath());
		assertTrue(logFile.getName().startsWith("Azure-"));
		assertTrue(logFile.exists());

		assertEquals(ERRORID.NOERROR, library.AzureDeInit().ErrorId);
	}

	@Test
	public void azureInitWithoutLogSettingsReturnsItsResult() {
		// The folder passed here has no Config, and init still reports NOERROR.
		assertEquals(ERRORID.NOERROR, new CAAzurePlugInLibrary().AzureInit(ConfigXmlTest.xml("CACloud",
				"<VendorURL>https://localhost/D2D.svc</VendorURL><UserPassword>key</UserPassword>"), folder.getRoot() + "/none").ErrorId);
	}

	@Test
	public void containerNameRule() throws Exception {
		// Upper case and an underscore make AzureInit itself return INVALID_BUKET_NAME.
		init("Azure", "<UserName>acct</UserName><UserPassword>key</UserPassword><ContainerName>My_Backups</ContainerName>",
				ERRORID.INVALID_BUKET_NAME);

		CAzureMiscFunctions functions = new CAzureMiscFunctions(new CAzurePlugInConfig());
		// Six ten-character runs plus "xyz" make 63 characters, the longest name accepted; one
		// more character is refused.
		String longest = "a123456789b123456789c123456789d123456789e123456789f123456789xyz";
		for (String valid : new String[] { "abc", "a-1-b", "9lives", longest }) {
			assertTrue(valid, functions.validateContainerName(valid));
		}
		// Refused cases: null, fewer than 3 characters, more than 63, a leading or trailing
		// hyphen, two hyphens in a row, upper case, an underscore and a dot. A leading digit, as
		// in "9lives", is allowed.
		for (String invalid : new String[] { null, "ab", longest + "z", "-abc", "abc-", "a--b", "Abc", "a_b", "a.b" }) {
			assertFalse(invalid, functions.validateContainerName(invalid));
		}
	}

	@Test
	public void isSameAccount() {
		CAAzurePlugInLibrary library = init("CACloud", "<VendorURL>https://localhost/D2D.svc</VendorURL>", ERRORID.NOERROR);
		String azureA = ConfigXmlTest.xml("Azure", "<UserName>Acct</UserName><UserPassword>k1</UserPassword>");
		String azureB = ConfigXmlTest.xml("Azure", "<UserName>acct</UserName><UserPassword>k2</UserPassword>");
		String azureC = ConfigXmlTest.xml("Azure", "<UserName>other</UserName><UserPassword>k1</UserPassword>");
		String caCloudA = ConfigXmlTest.xml("CACloud", "<VendorURL>a</VendorURL><UserName>x</UserName><UserPassword>Key</UserPassword>");
		String caCloudB = ConfigXmlTest.xml("CACloud", "<VendorURL>b</VendorURL><UserName>y</UserName><UserPassword>key</UserPassword>");

		// Azure configs match when the user names differ only in case, and the keys are not
		// compared.
		assertTrue(library.IsSameAccount(azureA, azureB).isExist);
		assertFalse(library.IsSameAccount(azureA, azureC).isExist);
		// These two CACloud configs count as the same account even though their URL and user name
		// differ and their keys differ in case.
		assertTrue(library.IsSameAccount(caCloudA, caCloudB).isExist);
		assertFalse(library.IsSameAccount(azureA, ConfigXmlTest.xml("CACloud", "<VendorURL>a</VendorURL><UserPassword>k1</UserPassword>")).isExist);
		// XML that does not parse gives false together with INVLAID_ARGUMENTS.
		CIsObjectExistFnValue broken = library.IsSameAccount(azureA, "<Config>");
		assertFalse(broken.isExist);
		assertEquals(ERRORID.INVLAID_ARGUMENTS, broken.errorValue.ErrorId);
	}

	@Test
	public void objectActualSizeRoundsPlainDataToSectors() {
		CAAzurePlugInLibrary library = init("CACloud", "<VendorURL>https://localhost/D2D.svc</VendorURL>", ERRORID.NOERROR);
		// Plain data is rounded up to whole 512-byte sectors: 513 becomes 1024 and 512 stays 512.
		// Compressed or encrypted data keeps its size, and a negative size gives 0.
		assertEquals(1024, library.GetObjectActualSize(CAAzureConstants.DATA_FLAG_DEFAULT, 513));
		assertEquals(512, library.GetObjectActualSize(CAAzureConstants.DATA_FLAG_DEFAULT, 512));
		assertEquals(513, library.GetObjectActualSize(CAAzureConstants.DATA_FLAG_COMPRESSED, 513));
		assertEquals(513, library.GetObjectActualSize(CAAzureConstants.DATA_FLAG_ENCRYPTED, 513));
		assertEquals(0, library.GetObjectActualSize(CAAzureConstants.DATA_FLAG_DEFAULT, -5));
	}
}
