package com.ca.arcflash.webservice.service.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.rps.webservice.endpoint.RPSServerStandIn;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.BackupInformationSummary;
import com.ca.arcflash.webservice.data.RpsDataStoreHealthStatus;
import com.ca.arcflash.webservice.data.backup.BackupRPSDestSetting;
import com.ca.arcflash.webservice.data.backup.RetentionPolicy;
import com.ca.arcflash.webservice.data.backup.extend.Office365BackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.Office365Node;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;
import com.ca.arcflash.webservice.service.AbstractBackupService;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.VSphereMergeService;

/** Recent backups and the backup summary of Office 365 plans, from the engine and RPS stand-ins. */
public class Office365BackupViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File home;
	/**
	 * Uses the same pattern as the session list, so parsed dates compare equal to the times the
	 * service reports.
	 */
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * The service is a singleton shared by all tests; setUp re-initialises ServiceContext so that
	 * each test reads its own home.
	 */
	private final Office365Service service = Office365Service.getInstance();

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder("home");
		ServiceContext.init(home.getPath());
		// Five sessions, four of node1 and one of node2; the asserts show the second field is the
		// session ID, the third the time and the last the backup set flag. Session 1 is full, 2
		// and 4 are incremental and 3 is a resync.
		write(new File(home, "Engine/sessions.txt"), "node1|1|2026-03-01 10:00:00|0|1|full|100|1",
				"node1|2|2026-03-02 10:00:00|1|1|inc|20|0", "node1|3|2026-03-03 10:00:00|2|1|resync|30|0",
				"node1|4|2026-03-04 10:00:00|1|1|inc|5|0", "node2|1|2026-03-02 11:00:00|0|1|other|999|1");
	}

	@Test
	public void listsRecentBackupsOfTheFirstNodeInTheWindow() throws Exception {
		Office365BackupConfig config = config(true);
		// The window ends on 2026-03-03 12:00, so node1's session 4 falls outside and node2 is not
		// read; the three points come newest first, with session 3 at index 0 and session 1, set
		// flag 1, at index 2.
		RecoveryPoint[] points = service.getOffice365RecentBackupsByServerTime(-1, -1, format.parse("2026-03-01 00:00:00"),
				format.parse("2026-03-03 12:00:00"), false, config);
		assertEquals(3, points.length);
		assertEquals(3, points[0].getSessionID());
		assertEquals(format.parse("2026-03-03 10:00:00"), points[0].getTime());
		assertEquals(2, points[0].getBackupType());
		assertEquals(1, points[2].getBackupSetFlag());

		// Once the policy stops using backup sets, the single point returned for a first argument
		// of 0 with no date bounds carries flag 0.
		config.getRetentionPolicy().setUseBackupSet(false);
		points = service.getOffice365RecentBackupsByServerTime(0, -1, null, null, false, config);
		assertEquals(1, points.length);
		assertEquals(0, points[0].getBackupSetFlag());

		// A null plan gives null, while a plan without nodes fails with the generic service error.
		assertNull(service.getOffice365RecentBackupsByServerTime(-1, -1, null, null, false, null));
		config.getOffice365NodeList().clear();
		try {
			service.getOffice365RecentBackupsByServerTime(-1, -1, null, null, false, config);
			fail();
		} catch (ServiceException e) {
			assertEquals(FlashServiceErrorCode.Common_ErrorOccursInService, e.getErrorCode());
		}
	}

	@Test
	public void summarisesAShareDestination() throws Exception {
		// The merge window runs from an hour before now to an hour after, so the summary sees the
		// current time inside it.
		write(new File(home, "Engine/engine.properties"), "licInfo.licenseName=Office 365", "licInfo.licenseStatus=1",
				"merge.node1=" + window(-60, 60));
		Office365BackupConfig config = config(false);
		BackupInformationSummary summary = service.getOffice365BackupInformationSummaryWithLicInfo(config);
		// Only node1's sizes count: 100 + 20 + 30 + 5 = 155, while node2's 999 is left out.
		assertEquals(155, summary.getDestinationCapacity().getBackupDataSize());
		assertEquals(1, summary.getRecentFullBackup().getSessionID());
		// The newest incremental is session 4, not session 2.
		assertEquals(4, summary.getRecentIncrementalBackup().getSessionID());
		assertEquals(3, summary.getRecentResyncBackup().getSessionID());
		assertTrue(summary.isAdvanced());
		assertTrue(summary.isPeriodEnabled());
		assertNull(summary.getDsHealth());
		// This plan does not use backup sets, so the count is the plan's 7 rather than the backup
		// set count of 3.
		assertEquals(7, summary.getRetentionCount());
		// Inside the merge window, the summary shows the manual merge marker instead of a time.
		assertEquals(VSphereMergeService.SHOW_MANUAL_MERGE, summary.getMergeJobScheduleTime());
		assertTrue(summary.isInSchedule());
		assertEquals(tmp.getRoot().getPath(), summary.getBackupDestination());
		assertEquals("Office 365", summary.getLicInfo().getLicenseName());
		assertNull(service.getOffice365BackupInformationSummaryWithLicInfo(null));
	}

	@Test
	public void summarisesAnRpsDestination() throws Exception {
		// The window opens two hours from now, so the summary shows its start, the first five
		// characters HH:mm, as the merge time.
		String merge = window(120, 180);
		write(new File(home, "Engine/engine.properties"), "merge.node1=" + merge);
		RPSServerStandIn rps = startRps("sessionTimeoutSeconds=600");
		try {
			BackupInformationSummary summary = service.getOffice365BackupInformationSummaryWithLicInfo(rpsConfig(rps));
			assertEquals(RpsDataStoreHealthStatus.YELLOW, summary.getDsHealth());
			assertEquals(DataStoreRunningState.RUNNING, summary.getDsRunningState());
			assertEquals("localhost", summary.getRpsInfo().getRpsHostName());
			assertEquals("Store 1", summary.getRpsInfo().getRpsDataStore());
			assertEquals("ds-1", summary.getRpsInfo().getRpsDataStoreGuid());
			assertEquals("policy-1", summary.getRpsInfo().getRpsPolicy());
			// rpsConfig uses backup sets, so the count is the backup set count of 3.
			assertEquals(3, summary.getRetentionCount());
			assertEquals(merge.substring(0, 5), summary.getMergeJobScheduleTime());
			// No licence lines were written this time, so the summary carries no licence info.
			assertNull(summary.getLicInfo());
		} finally {
			rps.stop();
		}
	}

	@Test
	public void sessionTimeoutOfTheRpsServerMeansTheDataStoreIsDeleted() throws Exception {
		// A timeout of 0 makes the summary report the data store as deleted with unknown health,
		// and no merge time is set.
		RPSServerStandIn rps = startRps("sessionTimeoutSeconds=0");
		try {
			BackupInformationSummary summary = service.getOffice365BackupInformationSummaryWithLicInfo(rpsConfig(rps));
			assertEquals(RpsDataStoreHealthStatus.UNKNOWN, summary.getDsHealth());
			assertEquals(DataStoreRunningState.DELETED, summary.getDsRunningState());
			assertNull(summary.getMergeJobScheduleTime());
		} finally {
			rps.stop();
		}
	}

	@Test
	public void connectionInfoSplitsTheDomainOffTheDestinationUser() {
		Office365BackupConfig config = config(false);
		// "CORP\backup" splits at the backslash into domain CORP and user backup.
		assertConn("CORP", "backup", "pw", service.getCONN_INFO(config));
		config.setUserName(" \\backup ");
		// After trimming, the backslash leads, so the domain is empty and the user keeps the
		// backslash.
		assertConn("", "\\backup", "pw", service.getCONN_INFO(config));
		config.setUserName(" ");
		// A blank user is kept as it stands, and the password comes back empty too; a null plan
		// gives three empty strings.
		assertConn("", " ", "", service.getCONN_INFO(config));
		assertConn("", "", "", service.getCONN_INFO(null));
	}

	private static void assertConn(String domain, String user, String pwd, AbstractBackupService.CONN_INFO conn) {
		assertEquals(domain + "|" + user + "|" + pwd, conn.getDomain() + "|" + conn.getUserName() + "|" + conn.getPwd());
	}

	/**
	 * A share plan with one node, node1, whose destination is the temporary root; useBackupSet
	 * decides whether retention counts backup sets (3) or the plan's retention count (7).
	 */
	private Office365BackupConfig config(boolean useBackupSet) {
		Office365BackupConfig config = new Office365BackupConfig();
		config.setDestination(tmp.getRoot().getPath());
		config.setUserName("CORP\\backup");
		config.setPassword("pw");
		config.setBackupDataFormat(1);
		config.setRetentionCount(7);
		config.setAdvanceSchedule(new AdvanceSchedule());
		config.getAdvanceSchedule().setPeriodEnabled(true);
		config.setRetentionPolicy(new RetentionPolicy());
		config.getRetentionPolicy().setUseBackupSet(useBackupSet);
		config.getRetentionPolicy().setBackupSetCount(3);
		Office365Node node = new Office365Node();
		node.setNodeUUID("node1");
		node.setDestination(tmp.getRoot().getPath());
		config.getOffice365NodeList().add(node);
		return config;
	}

	private Office365BackupConfig rpsConfig(RPSServerStandIn rps) {
		Office365BackupConfig config = config(true);
		// false switches the plan to the RPS destination described by the setting below.
		config.setD2dOrRPSDestType(false);
		RpsHost host = new RpsHost();
		host.setRhostname("localhost");
		host.setUsername("rpsadmin");
		host.setPassword("rpspw");
		host.setPort(rps.getPort());
		host.setUuid("rps-uuid");
		BackupRPSDestSetting setting = new BackupRPSDestSetting();
		setting.setRpsHost(host);
		setting.setRPSDataStore("ds-1");
		setting.setRPSDataStoreDisplayName("Store 1");
		setting.setRPSPolicy("policy-1");
		config.setBackupRpsDestSetting(setting);
		return config;
	}

	private RPSServerStandIn startRps(String timeout) throws Exception {
		File data = tmp.newFile();
		write(data, "user=rpsadmin", "password=rpspw", "uuid=rps-uuid", timeout, "datastore.ds-1.health=YELLOW",
				"datastore.ds-1.overallStatus=" + DataStoreRunningState.RUNNING.getValue());
		return RPSServerStandIn.start(data);
	}

	/** A daily window from now plus fromMinutes to now plus toMinutes, HH:mm-HH:mm. */
	private static String window(int fromMinutes, int toMinutes) {
		// For example, at 09:15 window(-60, 60) gives "08:15-10:15".
		return String.format("%1$tH:%1$tM-%2$tH:%2$tM", minutesFromNow(fromMinutes), minutesFromNow(toMinutes));
	}

	private static Calendar minutesFromNow(int minutes) {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MINUTE, minutes);
		return time;
	}

	private static void write(File file, String... lines) throws Exception {
		// Creates Engine/ under the home on the first write; join and concat end every line, the
		// last included, with a newline.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
	}
}
