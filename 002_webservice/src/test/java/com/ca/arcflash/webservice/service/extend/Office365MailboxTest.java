/*
 * Each test points ServiceContext at a fresh temporary home, copies a shell script to the path
 * where the service looks for the Office 365 tool, writes the tool's data lines beside it and an
 * engine.properties holding the admin account, then calls the shared Office365Service singleton.
 * Results are checked either as mailbox lists flattened to "address name" strings or as
 * ServiceException error codes and messages through assertFault. Because setUp rewrites every file
 * before each test, a test may change the account, delete the tool or edit the script without
 * affecting the others.
 */
package com.ca.arcflash.webservice.service.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.backup.extend.Mailbox;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.ServiceException;

/** Mailbox listing and account validation through the Office 365 tool stand-in. */
public class Office365MailboxTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File home;
	private File tool;
	private final Office365Service service = Office365Service.getInstance();

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder("home");
		// ServiceContext must be initialised with the temporary home before getBinFolderPath is
		// read on the next line, so the tool lands under this test's own folder.
		ServiceContext.init(home.getPath());
		String toolPath = ServiceContext.getInstance().getBinFolderPath() + "\\Office365\\";
		tool = new File(toolPath + "Arcserve.Office365.Exchange.DataProtect.Tool.exe");
		Files.copy(Paths.get("../stubs/002_webservice/office365/Office365Tool.sh"), tool.toPath());
		assertTrue(tool.setExecutable(true));
		write(new File(toolPath + "Office365Tool.data"), "logon|CORP|svc|pw", "logon|.|svc|pw",
				"admin|admin@contoso.com|secret", "admin|broken@contoso.com|secret", "unhandled|broken@contoso.com|Tenant is busy",
				"mailbox|admin@contoso.com|b@contoso.com|Zed", "mailbox|admin@contoso.com|c@contoso.com|Carl",
				"mailbox|admin@contoso.com|B@contoso.com|Amy", "mailbox|admin@contoso.com|a@contoso.com|Al",
				"publicfolder|admin@contoso.com|folder@contoso.com|Public folder");
		// CORP\svc matches the logon line with domain CORP; tests that need another form of the
		// account overwrite the file through adminAccount.
		adminAccount("CORP\\svc");
	}

	@Test
	public void listsMailboxesSortedByAddressThenNameWithPublicFoldersOnlyWhenAsked() throws Exception {
		assertEquals("[a@contoso.com Al, B@contoso.com Amy, b@contoso.com Zed, c@contoso.com Carl]",
				names(service.getMailboxesFromOffice365ExchangeServer("admin@contoso.com", "secret")));
		assertEquals("[a@contoso.com Al, B@contoso.com Amy, b@contoso.com Zed, c@contoso.com Carl, folder@contoso.com Public folder]",
				names(service.getMailboxesFromOffice365ExchangeServer("admin@contoso.com", "secret", 1)));
	}

	@Test
	public void mailboxListingFailures() throws Exception {
		assertFault(FlashServiceErrorCode.Common_General_Message, "The user name or password of admin@contoso.com is incorrect.",
				() -> service.getMailboxesFromOffice365ExchangeServer("admin@contoso.com", "wrong"));
		assertFault(FlashServiceErrorCode.OFFICE365_SERVER_GET_MAILBOX_FAIL, null,
				() -> service.getMailboxesFromOffice365ExchangeServer("nobody@contoso.com", "secret"));
		assertFault(FlashServiceErrorCode.OFFICE365_SERVER_GET_MAILBOX_FAIL, null,
				() -> service.getMailboxesFromOffice365ExchangeServer("broken@contoso.com", "secret"));
	}

	@Test
	public void validatesAccount() throws Exception {
		assertTrue(service.validateOffice365ExchangeServer("admin@contoso.com", "secret"));
		assertFault(FlashServiceErrorCode.Common_General_Message, "The user name or password of admin@contoso.com is incorrect.",
				() -> service.validateOffice365ExchangeServer("admin@contoso.com", "wrong"));
		assertFault(FlashServiceErrorCode.OFFICE365_SERVER_VALIDATE_FAIL, null,
				() -> service.validateOffice365ExchangeServer("broken@contoso.com", "secret"));
		// With the tool file gone the service cannot start it, and the test expects that to
		// surface as the validate-fail code rather than as some other exception.
		assertTrue(tool.delete());
		assertFault(FlashServiceErrorCode.OFFICE365_SERVER_VALIDATE_FAIL, null,
				() -> service.validateOffice365ExchangeServer("admin@contoso.com", "secret"));
	}

	@Test
	public void passesTheEngineAdminAccountToTheToolInEachForm() throws Exception {
		// All three spellings of the same account must validate: the test expects svc@CORP and
		// CORP\svc to reach the tool as domain CORP and user svc, and bare svc to match the logon
		// line whose domain is a dot.
		for (String form : new String[] { "svc@CORP", "CORP\\svc", "svc" }) {
			adminAccount(form);
			assertTrue(form, service.validateOffice365ExchangeServer("admin@contoso.com", "secret"));
		}
		adminAccount("OTHER\\svc");
		assertFault(FlashServiceErrorCode.Common_General_Message, "Logon failure for OTHER\\svc: unknown user name or bad password.",
				() -> service.validateOffice365ExchangeServer("admin@contoso.com", "secret"));
	}

	@Test(timeout = 30000)
	public void toolWritingMuchToItsErrorOutputStillAnswers() throws Exception {
		String script = new String(Files.readAllBytes(tool.toPath()), StandardCharsets.UTF_8);
		// The script gains a command that writes 50000 lines of "warning", about 400000 bytes, to
		// standard error; if the service read only standard output, the tool would block on a full
		// pipe and the 30-second timeout would fail the test.
		Files.write(tool.toPath(), script.replaceFirst("\n", "\nyes warning | head -n 50000 >&2\n").getBytes(StandardCharsets.UTF_8));
		assertTrue(service.validateOffice365ExchangeServer("admin@contoso.com", "secret"));
	}

	private interface Call {
		void run() throws Exception;
	}

	/**
	 * fail throws AssertionError, which the catch below does not take, so a call that returns
	 * normally fails the test; any other exception type propagates and fails it too. A null
	 * message checks only the code.
	 */
	private static void assertFault(String code, String message, Call call) throws Exception {
		try {
			call.run();
			fail("expected " + code);
		} catch (ServiceException e) {
			assertEquals(code, e.getErrorCode());
			if (message != null)
				assertEquals(message, e.getMessage());
		}
	}

	private void adminAccount(String user) throws Exception {
		// Properties.load reads a backslash as an escape, so each one is doubled: CORP\svc is
		// written as CORP\\svc and loads back as CORP\svc.
		write(new File(home, "Engine/engine.properties"), "adminAccount.userName=" + user.replace("\\", "\\\\"), "adminAccount.password=pw");
	}

	private static void write(File file, String... lines) throws Exception {
		file.getParentFile().mkdirs();
		// Lines are joined with \n and the last one is terminated too, so a line-by-line reader
		// sees every line complete.
		Files.write(file.toPath(), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
	}

	private static String names(List<Mailbox> mailboxes) {
		List<String> names = new ArrayList<String>();
		for (Mailbox mailbox : mailboxes)
			names.add(mailbox.getEmailAddress() + " " + mailbox.getAccountDisplayName());
		return names.toString();
	}
}
