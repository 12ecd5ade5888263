/*
 * Checks how the Office 365 copy differs from the CIFS copy: copy folders named after each node's
 * backup folder, plan files read from the Office 365 config folder, and copies started by
 * Office365BackupJob. Each test writes a plan XML with writePlan and saves a copy configuration
 * through the singleton Office365CopyService. It then inspects the saved configuration, the
 * engine's per-node state file, the Quartz jobs and triggers of the shared backup scheduler, or
 * the copied session folders. The await, read, window and interruptSubmitAgain helpers come from
 * CIFSCopyServiceTest. Tests that run jobs wait on the file system and on the scheduler being idle
 * for the node.
 */
package com.ca.arcflash.webservice.service.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.ca.arcflash.webservice.service.extend.CIFSCopyServiceTest.await;
import static com.ca.arcflash.webservice.service.extend.CIFSCopyServiceTest.interruptSubmitAgain;
import static com.ca.arcflash.webservice.service.extend.CIFSCopyServiceTest.read;
import static com.ca.arcflash.webservice.service.extend.CIFSCopyServiceTest.window;

import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.ScheduleTimeRange;
import com.ca.arcflash.webservice.data.backup.extend.Office365BackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.Office365Node;
import com.ca.arcflash.webservice.data.export.CloudInfo;
import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.scheduler.extend.Office365BackupJob;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.ServiceException;

import java.io.File;
import java.util.Properties;
import java.util.UUID;

import javax.xml.bind.JAXB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;

/** The Office 365 copy: what differs from the CIFS copy (product 2, names, plans, backup job type 90). */
public class Office365CopyServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Office365CopyService service = Office365CopyService.getInstance();
	/**
	 * The backup service's scheduler holds both backup and copy jobs and outlives each test, so
	 * jobs from earlier tests may still be stored in it.
	 */
	private final Scheduler scheduler = Office365BackupService.getInstance().getOtherScheduler();
	/**
	 * JUnit makes a new instance per test, so each test gets a new plan and node UUID; nodeJobs
	 * and busy filter by node, so jobs left from earlier tests are not counted.
	 */
	private final String plan = UUID.randomUUID().toString();
	private final String node = UUID.randomUUID().toString();
	private String backupDest;
	private String copyRoot;

	@Before
	public void setUp() throws Exception {
		ServiceContext.init(tmp.newFolder("home").getPath());
		new File(ServiceContext.getInstance().getConfigFolderPath()).mkdirs();
		// The last folder name, host1, becomes the node's copy subfolder under copyRoot and the
		// D2DServerName of its copy job.
		backupDest = tmp.getRoot() + File.separator + "bk\\host1";
		copyRoot = tmp.newFolder("copy").getPath();
	}

	/** A plan of one node whose backup folder is also the plan's destination. */
	private Office365BackupConfig writePlan(boolean disabled) {
		Office365Node office365Node = new Office365Node();
		office365Node.setNodeUUID(node);
		office365Node.setDestination(backupDest);
		Office365BackupConfig config = new Office365BackupConfig();
		config.setPlanGlobalGuid(plan);
		config.setDestination(backupDest);
		config.setDisablePlan(disabled);
		config.getOffice365NodeList().add(office365Node);
		// The service finds plans by reading this file, so rewriting it after a save, as
		// validateAndNeedRun and the resume test do, changes what the service sees.
		JAXB.marshal(config, new File(ServiceContext.getInstance().getOffice365ConfigFolderPath() + plan + ".xml"));
		return config;
	}

	/**
	 * A share copy to copyRoot, enabled, with the given interval and an optional advanced
	 * schedule.
	 */
	private ScheduledExportConfiguration copyConfig(int interval, AdvanceSchedule schedule) {
		ScheduledExportConfiguration config = new ScheduledExportConfiguration();
		config.setEnableScheduledExport(true);
		config.setExportInterval(interval);
		config.setDestination(copyRoot);
		config.setDestPassword("secret");
		config.setPlanGlobalUUID(plan);
		config.setSchedule(schedule);
		return config;
	}

	/** The engine's copy state of the node, product 2. */
	private Properties exportState() throws Exception {
		return read(exportStateFile());
	}

	private File exportStateFile() {
		// The node's state file in the Office 365 export configuration folder, named after the
		// node UUID.
		return new File(ServiceContext.getInstance().getOffice365ScheduleExportConfigurationFolderPath() + "\\" + node + ".SHExportCfg.ini");
	}

	private File copied(long session) {
		// For example, session 1 maps to copyRoot\host1\S0000000001.
		return new File(copyRoot + "\\host1", String.format("S%010d", session));
	}

	/** A session of the node folder bk\<host>, holding a file named after the host. */
	private void session(String host, long session) throws Exception {
		File folder = new File(tmp.getRoot() + File.separator + "bk\\" + host, String.format("S%010d", session));
		// Both calls must succeed: mkdirs returns false when the folder already exists, so each
		// session may be created only once per test.
		assertTrue(folder.mkdirs() && new File(folder, host).createNewFile());
	}

	/** True when that session is in the copy folder of its node. */
	private boolean copied(String host, long session) {
		return new File(copyRoot + "\\" + host + File.separator + String.format("S%010d", session), host).isFile();
	}

	private int nodeJobs() throws Exception {
		// Counts the node's jobs in the Office 365 copy job group of the shared scheduler.
		return CIFSCopyServiceTest.nodeJobs(scheduler, "OFFICE365CopyJobGroup", node);
	}

	private boolean busy() throws Exception {
		return CIFSCopyServiceTest.busy(scheduler, node);
	}

	private void runBackup(String node, boolean onDemand) throws Exception {
		// The job name combines node and kind, so one test can start a scheduled and an on-demand
		// backup of the same node; the trigger fires once, at once.
		scheduler.scheduleJob(JobBuilder.newJob(Office365BackupJob.class).withIdentity("o365backup" + node + onDemand)
				.usingJobData("nodeUUID", node).usingJobData("onDemandJob", onDemand).build(), TriggerBuilder.newTrigger().startNow().build());
	}

	@Test
	public void saveToShareAndToCloudReadsBackAndSavingNullRemoves() throws Exception {
		Office365BackupConfig backupConfig = writePlan(false);
		service.saveCopyConfiguration(copyConfig(2, null), backupConfig);
		assertEquals("secret", service.getScheduledExportConfiguration(plan).getDestPassword());
		// The copy node's destination is the copy root plus the backup folder's last name, and
		// saving creates that folder.
		assertEquals(copyRoot + "\\host1", service.getScheduledExportConfiguration(plan).getCopyNodes().get(0).getDestination());
		assertTrue(new File(copyRoot + "\\host1").isDirectory());
		assertEquals("true", exportState().getProperty("enabled"));

		ScheduledExportConfiguration cloud = copyConfig(2, null);
		cloud.setCopyToCloud(true);
		// A cloud copy with scheduled export off; without CloudInfo the save is rejected.
		cloud.setEnableScheduledExport(false);
		try {
			service.saveCopyConfiguration(cloud, backupConfig);
			fail();
		} catch (ServiceException e) {
			assertEquals(FlashServiceErrorCode.CopyJob_InvalidCloudInfo, e.getErrorCode());
		}
		cloud.setCloudInfo(new CloudInfo());
		cloud.getCloudInfo().setBucketName("bucket1");
		service.saveCopyConfiguration(cloud, backupConfig);
		assertEquals("bucket1", service.getScheduledExportConfiguration(plan).getCloudInfo().getBucketName());
		// The state file's enabled flag follows enableScheduledExport, so the cloud save turns it
		// to false.
		assertEquals("false", exportState().getProperty("enabled"));

		// Saving null removes both the configuration file and what getScheduledExportConfiguration
		// returns.
		service.saveCopyConfiguration(null, backupConfig);
		assertFalse(new File(service.getCopyConfigFileName(plan)).exists());
		assertNull(service.getScheduledExportConfiguration(plan));
	}

	@Test
	public void advancedScheduleAddsTheNodesJobAndTriggers() throws Exception {
		service.saveCopyConfiguration(copyConfig(3, window(-60)), writePlan(false));
		// An advanced schedule replaces the interval, which is stored as 0.
		assertEquals(0, service.getScheduledExportConfiguration(plan).getExportInterval());
		assertEquals(1, nodeJobs());
		for (JobKey key : scheduler.getJobKeys(GroupMatcher.jobGroupEquals("OFFICE365CopyJobGroup")))
			if (key.getName().contains(node)) {
				assertTrue(key.getName().startsWith("Advance.OFFICE365CopyJob" + node));
				assertEquals("host1", scheduler.getJobDetail(key).getJobDataMap().getString("D2DServerName"));
			}
		// The trigger name is the prefix, the node UUID and "1".
		assertTrue(scheduler.checkExists(new TriggerKey("OFFICE365CopyJobTrigger" + node + "1", "OFFICE365CopyJobTriggerGroup")));
	}

	@Test
	public void savingAnAdvancedScheduleAgainReplacesTheOldJobAndTriggers() throws Exception {
		Office365BackupConfig plan = writePlan(false);
		service.saveCopyConfiguration(copyConfig(3, window(-60)), plan);
		AdvanceSchedule later = window(30);
		service.saveCopyConfiguration(copyConfig(3, later), plan);
		// The second save replaces the node's job instead of adding one.
		assertEquals(1, nodeJobs());
		CronTrigger trigger = (CronTrigger) scheduler.getTrigger(new TriggerKey("OFFICE365CopyJobTrigger" + node + "1", "OFFICE365CopyJobTriggerGroup"));
		ScheduleTimeRange range = later.getCopyTimeRanges().get(0);
		// The cron fires daily at the start of the new range; a start of 14:05 would give "0 5 14
		// * * ?".
		assertEquals("0 " + range.getStartMinute() + " " + range.getStartHour() + " * * ?", trigger.getCronExpression());
	}

	@Test
	public void removeDeletesNodeStateSettingsAndCopyLocks() throws Exception {
		service.saveCopyConfiguration(copyConfig(1, null), writePlan(false));
		// A copy lock in the node's backup folder, which removal must delete as well.
		new File(backupDest).mkdirs();
		File lock = new File(backupDest, "CopyRecoveryPoint.lock");
		assertTrue(lock.createNewFile());
		assertTrue(exportStateFile().exists());

		service.removeCopyConfiguration(plan);
		assertFalse(exportStateFile().exists());
		assertFalse(new File(service.getCopyConfigFileName(plan)).exists());
		assertFalse(lock.exists());
	}

	@Test
	public void validateAndNeedRun() throws Exception {
		writePlan(false);
		ScheduledExportConfiguration config = copyConfig(1, window(-60));
		// 0 means the configuration is valid for the node.
		assertEquals(0, service.validateScheduledExportConfiguration(config, node));

		// The backup folder is now the copy root itself, so validation refuses the session path.
		backupDest = copyRoot.replace('\\', '/');
		writePlan(false);
		try {
			service.validateScheduledExportConfiguration(config, node);
			fail();
		} catch (ServiceException e) {
			assertEquals(FlashServiceErrorCode.CopyJob_InvalidSessionPath, e.getErrorCode());
		}

		JobDependencySource source = new JobDependencySource();
		source.setPlanGlobalGuid(plan);
		// needRun is false until the plan has a copy configuration.
		assertFalse(service.needRun(source));
		service.saveCopyConfiguration(copyConfig(1, null), writePlan(false));
		assertTrue(service.needRun(source));
	}

	@Test
	public void finishedScheduledBackupIsCountedAndCopiedThroughTheOffice365CopyJob() throws Exception {
		// Interrupts resubmission chains left by earlier tests.
		interruptSubmitAgain(); // chains of earlier tests end here, not during the wait below
		service.saveCopyConfiguration(copyConfig(1, null), writePlan(false));
		runBackup(node, false);
		// The scheduled backup's session 1 ends up in the node's copy folder.
		await(() -> copied(1).isDirectory());
		// The chain waits 60 s, then asks for the next copy itself; with no session left it ends.
		await(90000, () -> nodeJobs() == 2 && !busy());

		runBackup(node, true);
		// An on-demand backup writes session 2 to the backup folder.
		await(() -> new File(backupDest, "S0000000002").isDirectory() && !busy());
		// The on-demand backup leaves the state file's backups count at "0" and adds no job.
		assertEquals("a manual backup is not counted", "0", exportState().getProperty("backups"));
		assertEquals(2, nodeJobs());
	}

	@Test
	public void eachNodeCopiesItsOwnSessionsAtResumeAndAfterItsBackup() throws Exception {
		// The plan's folder is the first node's; the second node backs up into a folder of its own.
		String node2 = node + "2";
		Office365BackupConfig config = writePlan(false);
		Office365Node second = new Office365Node();
		second.setNodeUUID(node2);
		second.setDestination(tmp.getRoot() + File.separator + "bk\\host2");
		config.getOffice365NodeList().add(second);
		// Rewrites the plan file with the second node, whose own folder is bk\host2.
		JAXB.marshal(config, new File(ServiceContext.getInstance().getOffice365ConfigFolderPath() + plan + ".xml"));
		service.saveCopyConfiguration(copyConfig(1, null), config);

		session("host2", 1);
		// At resume, a session already waiting in host2's folder is copied before any backup runs.
		service.resumeAsync();
		await(() -> copied("host2", 1));

		session("host1", 1);
		session("host2", 2);
		runBackup(node, false);
		runBackup(node2, false);
		// Each node's backup copies only its own session: host1's session 1 and host2's session 2.
		await(() -> copied("host1", 1) && copied("host2", 2));
		await(() -> {
			// Interrupts resubmission chains again on each poll until the node is idle, so no
			// chain outlives the test.
			interruptSubmitAgain();
			return !busy();
		});
	}

	@Test
	public void adhocCopyRunsOnceAndRemovesItsLock() throws Exception {
		service.saveCopyConfiguration(copyConfig(5, null), writePlan(false));
		new File(backupDest, "S0000000001").mkdirs();
		CopyJob job = new CopyJob();
		job.setPlanGlobalUUID(plan);
		job.setVmInstanceUUID(node);
		job.setDestinationPath(copyRoot);
		job.setSessionNumber(1);
		// Copies one given session of the node to the job's destination path, whatever the plan's
		// interval.
		service.submitAdhocCrpJob(job);
		await(() -> copied(1).isDirectory() && !busy());
		// The ad hoc copy deletes its lock when it finishes and keeps the node at one job.
		assertFalse(new File(backupDest, "CopyRecoveryPoint.lock").exists());
		assertEquals(1, nodeJobs());
	}

	@Test
	public void adhocCopyWithInvalidSessionPathThrows() throws Exception {
		backupDest = copyRoot.replace('\\', '/');
		writePlan(false);
		CopyJob job = new CopyJob();
		job.setPlanGlobalUUID(plan);
		job.setVmInstanceUUID(node);
		try {
			// The invalid path is reported at submit time, before any job is scheduled.
			service.submitAdhocCrpJob(job);
			fail();
		} catch (ServiceException e) {
			assertEquals(FlashServiceErrorCode.CopyJob_InvalidSessionPath, e.getErrorCode());
		}
	}

	@Test
	public void resumeAtStartFindsThePlanSubmitsWaitingCopyAndRebuildsAdvancedSchedule() throws Exception {
		// A disabled plan gets no node jobs, even with an advanced schedule.
		service.saveCopyConfiguration(copyConfig(1, window(-60)), writePlan(true));
		assertEquals(0, nodeJobs());
		// The plan is enabled only in its file; resume must read it from there.
		writePlan(false);
		new File(backupDest, "S0000000001").mkdirs();

		service.resumeAsync();
		await(() -> copied(1).isDirectory());
		// Resume rebuilds the advanced schedule's trigger for the node as well as copying the
		// waiting session.
		assertTrue(scheduler.checkExists(new TriggerKey("OFFICE365CopyJobTrigger" + node + "1", "OFFICE365CopyJobTriggerGroup")));
	}
}
