/*
 * Covers CIFSCopyService, which keeps one copy configuration per CIFS plan, a state file per node,
 * and copy jobs in CIFSBackupService's other scheduler. Each test writes a plan with writePlan and
 * then saves, validates, schedules, runs or removes copy settings. It checks files, job keys and
 * triggers found by the node UUID. Backups write sessions S0000000001 onward under backupDest, and
 * copies go under copyRoot plus the last folder of the backup destination, host1. The static
 * helpers await, busy, read and nodeJobs take the scheduler or file as a parameter so other tests
 * can use them too.
 */
package com.ca.arcflash.webservice.service.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.ScheduleTimeRange;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.export.extend.CIFSScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.scheduler.extend.CIFSBackupJob;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.xml.bind.JAXB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;

public class CIFSCopyServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final CIFSCopyService service = CIFSCopyService.getInstance();
	private final Scheduler scheduler = CIFSBackupService.getInstance().getOtherScheduler();
	private final String plan = UUID.randomUUID().toString();
	private final String node = UUID.randomUUID().toString();
	private File share;
	private String backupDest;
	private String copyRoot;

	@Before
	public void setUp() throws Exception {
		File home = tmp.newFolder("home");
		ServiceContext.init(home.getPath());
		new File(ServiceContext.getInstance().getConfigFolderPath()).mkdirs();
		share = tmp.newFolder("share");
		Files.write(new File(share, "a.txt").toPath(), "data".getBytes(StandardCharsets.UTF_8));
		// Joined with a backslash so host1 is the last folder; the saved copy destination must end
		// in it, as copyRoot\host1.
		backupDest = tmp.getRoot() + File.separator + "bk\\host1";
		copyRoot = tmp.newFolder("copy").getPath();
	}

	private CIFSBackupConfig writePlan(boolean disabled) {
		CIFSNode cifsNode = new CIFSNode();
		cifsNode.setNodeUUID(node);
		cifsNode.setPath(share.getPath());
		cifsNode.setDestination(backupDest);
		CIFSBackupConfig config = new CIFSBackupConfig();
		config.setPlanGlobalGuid(plan);
		// The plan file is written on each call, so a test can write it again with a changed
		// backupDest or flag.
		config.setDisablePlan(disabled);
		config.getCIFSNodeList().add(cifsNode);
		JAXB.marshal(config, new File(ServiceContext.getInstance().getCIFSConfigFolderPath() + plan + ".xml"));
		return config;
	}

	private ScheduledExportConfiguration copyConfig(int interval, AdvanceSchedule schedule) {
		ScheduledExportConfiguration config = new ScheduledExportConfiguration();
		config.setEnableScheduledExport(true);
		config.setExportInterval(interval);
		config.setDestination(copyRoot);
		config.setDestUserName("dom\\copier");
		config.setDestPassword("secret");
		config.setPlanGlobalUUID(plan);
		config.setSchedule(schedule);
		return config;
	}

	/** Copy time range from minutesFromNow for two hours. */
	static AdvanceSchedule window(int minutesFromNow) {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, minutesFromNow);
		ScheduleTimeRange range = new ScheduleTimeRange();
		// Calendar carries the end across midnight: a start of 23:30 gives an end of 01:30.
		// window(-60) makes now fall an hour into the range.
		range.setStartHour(at.get(Calendar.HOUR_OF_DAY));
		range.setStartMinute(at.get(Calendar.MINUTE));
		at.add(Calendar.MINUTE, 120);
		range.setEndHour(at.get(Calendar.HOUR_OF_DAY));
		range.setEndMinute(at.get(Calendar.MINUTE));
		AdvanceSchedule schedule = new AdvanceSchedule();
		schedule.getCopyTimeRanges().add(range);
		return schedule;
	}

	private File exportState() {
		// The node's copy state file holds keys such as enabled and backups.
		return new File(ServiceContext.getInstance().getCifsScheduleExportConfigurationFolderPath() + "\\" + node + ".SHExportCfg.ini");
	}

	static Properties read(File file) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	private File copied(long session) {
		// Pads the session to ten digits: session 1 becomes S0000000001.
		return new File(copyRoot + "\\host1", String.format("S%010d", session));
	}

	private int nodeJobs() throws Exception {
		return nodeJobs(scheduler, "CIFSCopyJobGroup", node);
	}

	static int nodeJobs(Scheduler scheduler, String group, String node) throws Exception {
		int count = 0;
		// Counts job keys of the group whose name holds the node UUID; a random UUID keeps other
		// tests' jobs out of the count.
		for (JobKey key : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(group)))
			count += key.getName().contains(node) ? 1 : 0;
		return count;
	}

	private boolean busy() throws Exception {
		return busy(scheduler, node);
	}

	/** A job of the node runs, or waits for its trigger. */
	static boolean busy(Scheduler scheduler, String node) throws Exception {
		for (JobExecutionContext context : scheduler.getCurrentlyExecutingJobs())
			if (context.getJobDetail().getKey().getName().contains(node))
				return true;
		// The trigger pass also covers a job scheduled but not yet fired; a trigger removed
		// between listing and fetching returns null and is skipped.
		for (TriggerKey key : scheduler.getTriggerKeys(GroupMatcher.anyTriggerGroup())) {
			Trigger trigger = scheduler.getTrigger(key);
			if (trigger != null && trigger.getJobKey().getName().contains(node))
				return true;
		}
		return false;
	}

	static void await(Callable<Boolean> condition) throws Exception {
		await(20000, condition);
	}

	static void await(long millis, Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms and fails once millis have passed.
		for (long end = System.currentTimeMillis() + millis; !condition.call(); Thread.sleep(100))
			if (System.currentTimeMillis() > end)
				fail("timed out");
	}

	private void runBackup(boolean onDemand) throws Exception {
		// The identity holds the onDemand flag, so a scheduled and an on-demand backup of one node
		// can both be scheduled in one test.
		scheduler.scheduleJob(JobBuilder.newJob(CIFSBackupJob.class).withIdentity("backup" + node + onDemand).usingJobData("nodeUUID", node)
				.usingJobData("onDemandJob", onDemand).build(), TriggerBuilder.newTrigger().startNow().build());
	}

	@Test
	public void saveToShareEncryptsReadsBackAndSavingNullRemoves() throws Exception {
		CIFSBackupConfig plan = writePlan(false);
		service.saveCopyConfiguration(copyConfig(2, null), plan);

		File file = new File(service.getCopyConfigFileName(this.plan));
		// The password must not appear in plain text in the file, yet it must read back as
		// "secret".
		assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("secret"));
		CIFSScheduledExportConfiguration saved = service.getScheduledExportConfiguration(this.plan);
		assertEquals("secret", saved.getDestPassword());
		assertEquals(copyRoot + "\\host1", saved.getCopyNodes().get(0).getDestination());
		assertEquals(2, saved.getExportInterval());
		assertTrue(new File(copyRoot + "\\host1").isDirectory());
		assertEquals("true", read(exportState()).getProperty("enabled"));

		// Saving null for the plan deletes its file, and reading then returns null.
		service.saveCopyConfiguration(null, plan);
		assertFalse(file.exists());
		assertNull(service.getScheduledExportConfiguration(this.plan));
	}

	@Test
	public void advancedScheduleStoresIntervalZeroAndSchedulesEnabledPlansOnly() throws Exception {
		// With a time range, the interval of 3 is stored as 0, and exactly one job is named
		// Advance.CIFSCopyJob<node>, with trigger CIFSCopyJobTrigger<node>1.
		service.saveCopyConfiguration(copyConfig(3, window(-60)), writePlan(false));
		assertEquals(0, service.getScheduledExportConfiguration(plan).getExportInterval());
		assertEquals(1, nodeJobs());
		assertTrue(scheduler.checkExists(new TriggerKey("CIFSCopyJobTrigger" + node + "1", "CIFSCopyJobTriggerGroup")));
		for (JobKey key : scheduler.getJobKeys(GroupMatcher.jobGroupEquals("CIFSCopyJobGroup")))
			if (key.getName().contains(node))
				assertTrue(key.getName().startsWith("Advance.CIFSCopyJob" + node));
	}

	@Test
	public void savingAnAdvancedScheduleAgainReplacesTheOldJobAndTriggers() throws Exception {
		CIFSBackupConfig plan = writePlan(false);
		service.saveCopyConfiguration(copyConfig(3, window(-60)), plan);
		AdvanceSchedule later = window(30);
		service.saveCopyConfiguration(copyConfig(3, later), plan);
		assertEquals(1, nodeJobs());
		CronTrigger trigger = (CronTrigger) scheduler.getTrigger(new TriggerKey("CIFSCopyJobTrigger" + node + "1", "CIFSCopyJobTriggerGroup"));
		ScheduleTimeRange range = later.getCopyTimeRanges().get(0);
		// The cron expression starts at the range's start time: a start at 14:05 gives "0 5 14 * *
		// ?".
		assertEquals("0 " + range.getStartMinute() + " " + range.getStartHour() + " * * ?", trigger.getCronExpression());
	}

	@Test
	public void disabledPlanGetsItsFileButNoSchedule() throws Exception {
		service.saveCopyConfiguration(copyConfig(3, window(-60)), writePlan(true));
		assertTrue(new File(service.getCopyConfigFileName(plan)).exists());
		assertEquals(0, nodeJobs());
	}

	@Test
	public void removeDeletesNodeStateSettingsAndCopyLocks() throws Exception {
		service.saveCopyConfiguration(copyConfig(1, null), writePlan(false));
		new File(backupDest).mkdirs();
		File lock = new File(backupDest, "CopyRecoveryPoint.lock");
		assertTrue(lock.createNewFile());

		service.removeCopyConfiguration(plan);
		assertFalse(exportState().exists());
		assertFalse(new File(service.getCopyConfigFileName(plan)).exists());
		assertFalse(lock.exists());
	}

	@Test
	public void validateAndNeedRun() throws Exception {
		writePlan(false);
		ScheduledExportConfiguration config = copyConfig(1, window(0));
		// A valid configuration returns 0; after backupDest is rewritten with forward slashes, the
		// same configuration is refused with CopyJob_InvalidSessionPath.
		assertEquals(0, service.validateScheduledExportConfiguration(config, node));

		backupDest = share.getPath().replace('\\', '/');
		writePlan(false);
		try {
			service.validateScheduledExportConfiguration(config, node);
			fail();
		} catch (ServiceException e) {
			assertEquals(FlashServiceErrorCode.CopyJob_InvalidSessionPath, e.getErrorCode());
		}

		JobDependencySource source = new JobDependencySource();
		source.setPlanGlobalGuid(plan);
		// needRun is false while the plan has no copy configuration and true once one is saved.
		assertFalse(service.needRun(source));
		service.saveCopyConfiguration(copyConfig(1, null), writePlan(false));
		assertTrue(service.needRun(source));
	}

	@Test
	public void scheduledBackupLeadsToCopyChainThatEndsWhenNoSessionIsLeft() throws Exception {
		interruptSubmitAgain(); // chains of earlier tests end here, not during the wait below
		service.saveCopyConfiguration(copyConfig(1, null), writePlan(false));
		runBackup(false);
		await(() -> new File(copied(1), "a.txt").isFile());
		// The chain waits 60 s, then asks for the next copy itself; with no session left it ends.
		await(90000, () -> nodeJobs() == 2 && !busy());
		// The copy chain records session 1 as lastCopied in the state file beside the sessions.
		assertEquals("1", read(new File(backupDest, "CopyRecoveryPoint.ini")).getProperty("lastCopied"));

		runBackup(true);
		await(() -> new File(backupDest, "S0000000002").isDirectory() && !busy());
		assertEquals("a manual backup is not counted", "0", read(exportState()).getProperty("backups"));
		assertEquals(2, nodeJobs());
	}

	/** Ends the chains that sleep in submitAgain (only there: a later interrupt would stay pending). */
	static void interruptSubmitAgain() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			StackTraceElement[] frames = thread.getStackTrace();
			if (frames.length > 1 && frames[0].getMethodName().equals("sleep") && frames[1].getMethodName().equals("submitAgain"))
				thread.interrupt();
		}
	}

	@Test
	public void adhocCopyRunsOnceAndRemovesItsLock() throws Exception {
		CIFSBackupConfig plan = writePlan(false);
		service.saveCopyConfiguration(copyConfig(5, null), plan);
		new File(backupDest, "S0000000001").mkdirs();
		// An ad hoc copy of session 1 to copyRoot; afterwards its lock file must be gone, and the
		// node must have one job key left.
		CopyJob job = new CopyJob();
		job.setPlanGlobalUUID(this.plan);
		job.setVmInstanceUUID(node);
		job.setDestinationPath(copyRoot);
		job.setSessionNumber(1);
		service.submitAdhocCrpJob(job);
		await(() -> copied(1).isDirectory() && !busy());
		assertFalse(new File(backupDest, "CopyRecoveryPoint.lock").exists());
		assertEquals(1, nodeJobs());
	}

	@Test
	public void adhocCopyWithInvalidSessionPathThrows() throws Exception {
		backupDest = share.getPath().replace('\\', '/');
		writePlan(false);
		CopyJob job = new CopyJob();
		job.setPlanGlobalUUID(plan);
		job.setVmInstanceUUID(node);
		try {
			service.submitAdhocCrpJob(job);
			fail();
		} catch (ServiceException e) {
			assertEquals(FlashServiceErrorCode.CopyJob_InvalidSessionPath, e.getErrorCode());
		}
	}

	@Test
	public void resumeAtStartSubmitsWaitingCopyOfEachNodeAndRebuildsAdvancedSchedule() throws Exception {
		// A disabled plan gets no jobs. It is then rewritten as enabled with an extra first node
		// whose destination, host0, has no sessions.
		service.saveCopyConfiguration(copyConfig(1, window(-60)), writePlan(true));
		assertEquals(0, nodeJobs());
		// The plan's first node has nothing to copy; the node of this test comes second.
		CIFSBackupConfig config = writePlan(false);
		CIFSNode first = new CIFSNode();
		first.setNodeUUID(UUID.randomUUID().toString());
		first.setDestination(tmp.getRoot() + File.separator + "bk\\host0");
		config.getCIFSNodeList().add(0, first);
		JAXB.marshal(config, new File(ServiceContext.getInstance().getCIFSConfigFolderPath() + plan + ".xml"));
		new File(backupDest, "S0000000001").mkdirs();

		service.resumeAsync();
		await(() -> copied(1).isDirectory());
		Trigger trigger = scheduler.getTrigger(new TriggerKey("CIFSCopyJobTrigger" + node + "1", "CIFSCopyJobTriggerGroup"));
		// The rebuilt job's data must hold the share path as D2DServerName.
		assertEquals(share.getPath(), scheduler.getJobDetail(trigger.getJobKey()).getJobDataMap().getString("D2DServerName"));
	}

	@Test
	public void missingPlanDisabledPlanAndUnreadableSettingsStopTheCopy() throws Exception {
		CopyJob job = new CopyJob();
		job.setPlanGlobalUUID(plan);
		// Without a plan file no copy can be submitted, and saving with a null plan writes no
		// file.
		assertFalse("no backup configuration", service.canCopyJobBeSubmitted(job, node));
		service.saveCopyConfiguration(copyConfig(1, null), null);
		assertFalse(new File(service.getCopyConfigFileName(plan)).exists());

		service.saveCopyConfiguration(copyConfig(1, null), writePlan(true));
		new File(backupDest, "S0000000001").mkdirs();
		assertFalse("disabled plan", service.canCopyJobBeSubmitted(job, node));

		// Unreadable XML makes reading fail with Common_ErrorOccursInService, and needRun returns
		// false.
		Files.write(new File(service.getCopyConfigFileName(plan)).toPath(), "<broken".getBytes(StandardCharsets.UTF_8));
		try {
			service.getScheduledExportConfiguration(plan);
			fail();
		} catch (ServiceException e) {
			assertEquals(FlashServiceErrorCode.Common_ErrorOccursInService, e.getErrorCode());
		}
		JobDependencySource source = new JobDependencySource();
		source.setPlanGlobalGuid(plan);
		assertFalse(service.needRun(source));
	}
}
