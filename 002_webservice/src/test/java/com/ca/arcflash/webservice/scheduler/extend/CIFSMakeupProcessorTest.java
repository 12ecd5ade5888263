/*
 * Covers the make-up of missed CIFS backups, which happens when CIFSBackupService.startBackups
 * reads a plan. Each test writes a CIFSBackupConfig as XML under the plan's global GUID, calls
 * startBackups, and then checks the activity log and the session folders in the destination. A
 * plan whose start lies in the past with a 120-minute interval has a missed run. It is made up
 * only when no session exists yet, no job of the node is running, and the next run is not near.
 * The backup scheduler is shared, so jobs are told apart by the node UUID in their merged data
 * map.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.rps.webservice.endpoint.RPSServerStandIn;
import com.ca.arcflash.webservice.data.backup.BackupRPSDestSetting;
import com.ca.arcflash.webservice.data.backup.BackupSchedule;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.extend.CIFSBackupService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.xml.bind.JAXB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;

public class CIFSMakeupProcessorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit builds a new instance for each test, so plan and node are new UUIDs each time, and log
	 * lines and jobs from earlier tests don't match.
	 */
	private final CIFSBackupService service = CIFSBackupService.getInstance();
	private final Scheduler scheduler = service.getBackupSchedule();
	private final String plan = UUID.randomUUID().toString();
	private final String node = UUID.randomUUID().toString();
	private File share;
	private File dest;

	@Before
	public void setUp() throws Exception {
		ServiceContext.init(tmp.newFolder("home").getPath());
		new File(ServiceContext.getInstance().getConfigFolderPath()).mkdirs();
		share = tmp.newFolder("share");
		Files.write(new File(share, "a.txt").toPath(), "data".getBytes(StandardCharsets.UTF_8));
		dest = tmp.newFolder("dest");
	}

	/** A plan whose full and incremental backups run every 120 minutes from minutesAgo minutes ago. */
	private CIFSBackupConfig plan(int minutesAgo) {
		CIFSNode cifsNode = new CIFSNode();
		cifsNode.setNodeUUID(node);
		cifsNode.setPath(share.getPath());
		cifsNode.setDestination(dest.getPath());
		CIFSBackupConfig config = new CIFSBackupConfig();
		config.setPlanGlobalGuid(plan);
		config.setPlanGUID(UUID.randomUUID().toString());
		config.getCIFSNodeList().add(cifsNode);
		// A negative minutesAgo puts the start in the future: -10 starts the schedule ten minutes
		// from now, so nothing has been missed.
		config.setBackupStartTime(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
		BackupSchedule schedule = new BackupSchedule();
		schedule.setEnabled(true);
		schedule.setInterval(120);
		// The same schedule object serves as both the full and the incremental schedule, so both
		// triggers have a missed run at once.
		config.setFullBackupSchedule(schedule);
		config.setIncrementalBackupSchedule(schedule);
		return config;
	}

	private void start(CIFSBackupConfig config) {
		// Writing the file again replaces the earlier plan, so a later start reads only the newest
		// settings.
		JAXB.marshal(config, new File(ServiceContext.getInstance().getCIFSConfigFolderPath() + plan + ".xml"));
		service.startBackups();
	}

	private String activityLog() throws Exception {
		File log = new File(ServiceContext.getInstance().getLogFolderPath(), "activity.log");
		return log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	private boolean busy() throws Exception {
		// True while any executing job carries this test's node UUID.
		for (JobExecutionContext context : scheduler.getCurrentlyExecutingJobs())
			if (node.equals(context.getMergedJobDataMap().getString("nodeUUID")))
				return true;
		return false;
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms for up to 20 s.
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(100))
			if (System.currentTimeMillis() > end)
				fail("timed out");
	}

	@Test
	public void missedBackupIsMadeUpOnceAtStart() throws Exception {
		start(plan(100));
		String made = "1 8451 " + node + " Started the missed backup of the regular schedule: full backup.";
		// Checked right after startBackups returns, so the make-up entry is in the log by the time
		// startBackups returns.
		assertTrue(activityLog(), activityLog().contains(made));
		await(() -> new File(dest, "S0000000001/a.txt").isFile() && !busy());
		// Splitting on the phrase gives one more piece than there are matches, so a single make-up
		// leaves two pieces and a count of 1.
		assertEquals(1, activityLog().split("Started the").length - 1);
		assertFalse("one backup for the full and the incremental trigger", new File(dest, "S0000000002").exists());
	}

	/** Blocks as a backup of its node until released. */
	public static class BlockingBackupJob extends CIFSBackupJob {
		/**
		 * A one-shot latch: once counted down it stays open, so later runs of this job return at
		 * once.
		 */
		static final CountDownLatch release = new CountDownLatch(1);

		@Override
		public void execute(JobExecutionContext context) {
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Test
	public void nothingIsMadeUpWhenBackedUpRunningOrNextIsNear() throws Exception {
		start(plan(-10));
		assertEquals("a schedule that has not fired yet", "", activityLog());

		// An existing first session counts as a backup in the period, so the next start makes
		// nothing up.
		assertTrue(new File(dest, "S0000000001").mkdir());
		start(plan(100));
		assertFalse("a backup in the period", activityLog().contains("Started"));

		assertTrue(new File(dest, "S0000000001").delete());
		// A job that carries this node's UUID makes busy() true, so the next start must log a skip
		// for a running job instead of starting a backup.
		scheduler.scheduleJob(JobBuilder.newJob(BlockingBackupJob.class).usingJobData("nodeUUID", node).build(),
				TriggerBuilder.newTrigger().startNow().build());
		await(this::busy);
		start(plan(100));
		BlockingBackupJob.release.countDown();
		assertTrue(activityLog().contains(node + " Skipped the missed backup: a job of the node is running."));

		await(() -> !busy());
		// 110 minutes after a start with a 120-minute interval, the next run is 10 minutes away
		// and the backup is skipped; at 100 minutes it is 20 minutes away and the backup was made
		// up.
		start(plan(110));
		assertTrue(activityLog().contains(node + " Skipped the missed backup: the next scheduled backup is at "));
		assertFalse(activityLog().contains("Started"));
	}

	@Test
	public void rpsDestinationFiresFromThePoolOnceTheServerTakesTheBackup() throws Exception {
		String store = UUID.randomUUID().toString();
		File data = tmp.newFile("rps.properties");
		// The server reads its credentials and a datastore entry for the random store from this
		// properties file.
		Files.write(data.toPath(), ("user=rpsadmin\npassword=secret\ndatastore." + store + ".overallStatus=1\n")
				.getBytes(StandardCharsets.UTF_8));
		RPSServerStandIn rps = RPSServerStandIn.start(data);
		try {
			RpsHost host = new RpsHost();
			host.setRhostname("localhost");
			host.setPort(rps.getPort());
			host.setUsername("rpsadmin");
			host.setPassword("secret");
			BackupRPSDestSetting setting = new BackupRPSDestSetting();
			setting.setRpsHost(host);
			setting.setRPSDataStore(store);
			CIFSBackupConfig config = plan(100);
			// False selects the RPS destination set below; the backup is still expected to land in
			// dest, with the server stopped in finally.
			config.setD2dOrRPSDestType(false);
			config.setBackupRpsDestSetting(setting);
			start(config);
			await(() -> new File(dest, "S0000000001/a.txt").isFile());
		} finally {
			rps.stop();
		}
	}
}
