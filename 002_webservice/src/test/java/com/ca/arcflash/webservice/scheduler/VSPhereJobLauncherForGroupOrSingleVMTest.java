/*
 * Runs vSphere group discovery the way the scheduler runs it and checks what it leaves behind.
 * Each test writes an inventory and a console registration into a new service home, then saves a
 * plan whose first BackupVM is the group record of a container. It starts the group job with
 * VSphereService.runGroupJobNow and waits until the VSphereScheduler has no stored or running
 * jobs. The outcome is read from per-VM configuration files, the auto-protection changes the
 * shared console recorded for the plan, the activity log, and the pending AutoProtection XML. The
 * console lives for the whole class, so random group and plan UUIDs in each test keep the recorded
 * changes apart.
 */
package com.ca.arcflash.webservice.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

import com.ca.arcflash.ha.vmwaremanager.CAVMwareInfrastructureManagerFactory;
import com.ca.arcflash.instantvm.AutoProtecteeInfo;
import com.ca.arcflash.instantvm.HypervisorType;
import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.vsphere.BackupVM;
import com.ca.arcflash.webservice.data.vsphere.HypervisorEntityChangeInfo;
import com.ca.arcflash.webservice.data.vsphere.HypervisorEntityChangeInfo.ChangeStatus;
import com.ca.arcflash.webservice.data.vsphere.VMInfo;
import com.ca.arcflash.webservice.data.vsphere.VSphereBackupConfiguration;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.VMCopyService;
import com.ca.arcflash.webservice.service.VSphereService;
import com.ca.arcflash.webservice.service.internal.ScheduledExportConfigurationXMLDAO;
import com.ca.arcflash.webservice.util.WebServiceMessages;
import com.ca.arcserve.edge.standin.EdgeConsoleStandIn;

/** The group discovery jobs, each run as Quartz runs it: VSphereService's scheduler, VSphereBackupJob, the launcher. */
public class VSPhereJobLauncherForGroupOrSingleVMTest {
	/**
	 * Instance UUIDs of the inventory VMs; they also name the per-VM configuration files that
	 * hasCfg checks.
	 */
	private static final String VM1 = "50000000-0000-0000-0000-000000000001", VM2 = "50000000-0000-0000-0000-000000000002",
			VM3 = "50000000-0000-0000-0000-000000000003", VM4 = "50000000-0000-0000-0000-000000000004",
			VM5 = "50000000-0000-0000-0000-000000000005";
	/**
	 * One server, vc1, with cluster domain-c7 holding VM1 (on host esx1), VM2, VM3 (marked ivm)
	 * and VM5, plus folder-5 nested in the cluster holding VM4. The tests depend on this layout:
	 * VM2 is the excluded VM, VM3 is made by the product, VM5 is claimed by another plan, and VM4
	 * is seen by both a domain-c7 group and a folder-5 group.
	 */
	private static final String INVENTORY = "<Inventory><Server name='vc1' user='admin' password='pw'><View type='1'>"
			+ "<Entity morId='group-d1' name='Datacenters' type='Folder'><Entity morId='domain-c7' name='Cluster1' type='ClusterComputeResource'>"
			+ "<Entity morId='vm-1' name='web01' type='VirtualMachine' uuid='" + VM1 + "' esxHost='esx1'/>"
			+ "<Entity morId='vm-2' name='db01' type='VirtualMachine' uuid='" + VM2 + "'/>"
			+ "<Entity morId='vm-3' name='ivm01' type='VirtualMachine' uuid='" + VM3 + "' ivm='true'/>"
			+ "<Entity morId='vm-5' name='crm01' type='VirtualMachine' uuid='" + VM5 + "'/>"
			+ "<Entity morId='folder-5' name='Apps' type='Folder'><Entity morId='vm-4' name='app01' type='VirtualMachine' uuid='" + VM4 + "'/>"
			+ "</Entity></Entity></Entity></View></Server></Inventory>";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static EdgeConsoleStandIn console;
	private File config;
	private String group, plan;

	@BeforeClass
	public static void startConsole() throws Exception {
		console = EdgeConsoleStandIn.start("edge-node");
	}

	@AfterClass
	public static void stopConsole() throws Exception {
		console.stop();
	}

	@Before
	public void home() throws Exception {
		// Each test gets a new home whose registration file points at the shared console as
		// edge-node; group and plan are drawn again so nothing recorded by an earlier test
		// matches.
		File home = tmp.newFolder();
		ServiceContext.init(home.getPath());
		config = new File(home, "Configuration");
		config.mkdirs();
		write("VMwareInventory.xml", INVENTORY);
		write("EdgeRegistration.vShpereManager.properties", "edgeWSDL=" + console.getWsdlUrl() + "\nedgeUUID=edge-node\n");
		group = UUID.randomUUID().toString();
		plan = UUID.randomUUID().toString();
	}

	private void write(String name, String text) throws Exception {
		File file = new File(config, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads the current group field at call time, so a test that swaps group before calling gets
	 * records of the other group. The type is stored as its enum ordinal.
	 */
	private BackupVM node(String instanceUUID, boolean isGroup, BackupVM.Type type, String server) {
		BackupVM vm = new BackupVM();
		vm.setInstanceUUID(instanceUUID);
		vm.setGroupInstanceUUID(group);
		vm.setGroupConfig(isGroup);
		vm.setVmType(type.ordinal());
		vm.setVmName(instanceUUID);
		vm.setEsxServerName(server);
		vm.setEsxUsername("admin");
		vm.setEsxPassword("pw");
		vm.setProtocol("https");
		vm.setPort(443);
		vm.setAutoProtctionVMWareViewType(1);
		vm.setDestination("/backups");
		return vm;
	}

	/** Saves the plan with its VMware group record on container domain-c7 (VM2 excluded), and the given member VMs. */
	private void saveVMwarePlan(long backupInterval, BackupVM... members) throws Exception {
		BackupVM groupRecord = node("domain-c7", true, BackupVM.Type.VMware, "vc1");
		AutoProtecteeInfo excluded = new AutoProtecteeInfo();
		excluded.setProtecteeType("VM");
		excluded.setProtecteeID(VM2);
		groupRecord.setExcludeList(new AutoProtecteeInfo[] { excluded });
		savePlan(backupInterval, groupRecord, members);
	}

	/**
	 * The group record always goes first in the list and the members follow; with two members the
	 * list has three entries, and with none it holds only the group record.
	 */
	private void savePlan(long backupInterval, BackupVM groupRecord, BackupVM... members) throws Exception {
		VSphereBackupConfiguration conf = new VSphereBackupConfiguration();
		conf.setPlanName("plan1");
		conf.setPlanUUID(plan);
		conf.setBackupInterval(backupInterval);
		BackupVM[] nodes = new BackupVM[members.length + 1];
		nodes[0] = groupRecord;
		System.arraycopy(members, 0, nodes, 1, members.length);
		conf.setBackupVMList(nodes);
		VSphereService.getInstance().saveVSphereBackupConfiguration(conf);
	}

	private static Scheduler scheduler() throws Exception {
		// Touching the service first makes sure its scheduler exists before StdSchedulerFactory
		// looks it up by name in the Quartz repository.
		VSphereService.getInstance();
		return new StdSchedulerFactory().getScheduler("VSphereScheduler");
	}

	/** Waits until every job of the vSphere scheduler (the group's run and the backups it launched) has ended. */
	private static void awaitIdle() throws Exception {
		// Gives up after 60 s without failing, so the assertions after it report a run that never
		// finished.
		long deadline = System.currentTimeMillis() + 60000;
		// Both checks are needed: a job can be gone from the store while it is still executing, or
		// stored and waiting for its trigger.
		while ((!scheduler().getJobKeys(GroupMatcher.anyJobGroup()).isEmpty() || !scheduler().getCurrentlyExecutingJobs().isEmpty())
				&& System.currentTimeMillis() < deadline)
			Thread.sleep(100);
	}

	private void runAndWait() throws Exception {
		// The second argument reaches the launched backups as their job type, as the handover test
		// shows when it passes 2.
		VSphereService.getInstance().runGroupJobNow(group, 1, null);
		awaitIdle();
	}

	private String activityLog() throws Exception {
		File log = new File(ServiceContext.getInstance().getLogFolderPath(), "activity.log");
		// A missing log reads as empty, so content checks fail instead of throwing.
		return log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** The engine refused the backups of the VMs (name, UUID, ...) for want of its VM-backup licence, and backed up nothing. */
	private void assertBackupsRefused(String licence, String... vms) throws Exception {
		String log = activityLog();
		// The arguments come in pairs of name and UUID, so i steps by 2; ("web01", VM1, "app01",
		// VM4) checks two refusal lines.
		for (int i = 0; i < vms.length; i += 2)
			assertTrue(log.contains("VM " + vms[i] + " (" + vms[i + 1] + ") not backed up"));
		assertTrue(log.contains("the license check failed. Required license: Licence for " + licence + " with feature 0."));
		assertFalse(log.contains("backup of VM"));
	}

	private boolean hasCfg(String uuid) {
		// A VM counts as protected when <instance UUID>.xml exists in the vSphere backup
		// configuration folder.
		return new File(ServiceContext.getInstance().getVsphereBackupConfigurationFolderPath(), uuid + ".xml").isFile();
	}

	private static Set<String> uuids(HypervisorEntityChangeInfo change, boolean hyperV) {
		Set<String> uuids = new HashSet<String>();
		for (VMInfo vm : change.getVmInfos())
			uuids.add(hyperV ? vm.getVmUUID() : vm.getVmInstanceUUID());
		return uuids;
	}

	@Test
	public void firstDiscoveryOfVMwareGroupProtectsNewVMsAndTheEngineRefusesTheirBackups() throws Exception {
		// First saves another plan, whose group on domain-c8 already holds VM5, and then restores
		// the fields so the run below belongs to this test's own plan.
		String ownGroup = group, ownPlan = plan;
		group = UUID.randomUUID().toString(); // another plan's group already protects VM5
		plan = UUID.randomUUID().toString();
		savePlan(0, node("domain-c8", true, BackupVM.Type.VMware, "vc1"), node(VM5, false, BackupVM.Type.VMware, "vc1"));
		group = ownGroup;
		plan = ownPlan;
		saveVMwarePlan(0);
		ScheduledExportConfiguration export = new ScheduledExportConfiguration();
		// The export destination of the container ends in its name, Cluster1; after discovery, the
		// export of VM1 must end in the VM name instead: \\nas\copy\Cluster1 becomes
		// \\nas\copy\web01.
		export.setDestination("\\\\nas\\copy\\Cluster1");
		new File(ServiceContext.getInstance().getVsphereScheduleExportConfigurationFolderPath()).mkdirs();
		new ScheduledExportConfigurationXMLDAO().save(export, VMCopyService.getInstance().getScheduledExportConfigurationFilePath("domain-c7"));

		runAndWait();

		assertTrue(hasCfg(VM1) && hasCfg(VM4));
		assertFalse("excluded", hasCfg(VM2));
		assertFalse("made by the product", hasCfg(VM3));
		assertEquals("\\\\nas\\copy\\web01", new ScheduledExportConfigurationXMLDAO()
				.get(VMCopyService.getInstance().getScheduledExportConfigurationFilePath(VM1)).getDestination());
		List<HypervisorEntityChangeInfo> changes = console.getAutoProtectionChanges(plan);
		assertEquals(1, changes.size());
		assertEquals(ChangeStatus.ADD_VM, changes.get(0).getChangeStatus());
		assertEquals(HypervisorType.VMWARE, changes.get(0).getHypervisorType());
		// VM5 is reported with the added VMs as a conflict, yet the next check requires its
		// configuration to still belong to the other group.
		assertEquals("new VMs, and VM5 as a conflict", new HashSet<String>(Arrays.asList(VM1, VM4, VM5)), uuids(changes.get(0), false));
		assertFalse(group.equals(VSphereService.getInstance().getBackupConfiguration(VM5).getBackupVM().getGroupInstanceUUID()));
		assertBackupsRefused("VMWARE_VM", "web01", VM1, "app01", VM4);
		// The log must name ivm01 as created by the product, which explains why VM3 got no
		// configuration file.
		assertTrue(activityLog().contains("ivm01, created by UDP IVM"));
	}

	@Test
	public void firstDiscoveryOfHyperVGroupProtectsTheHostsVMs() throws Exception {
		// A host file named after the group record's server hv1, with credentials and
		// vm.<uuid>=<name> entries that map VM1 to hv-a and VM4 to hv-b.
		write("HyperV/hv1.properties", "user=admin\npassword=pw\nvm." + VM1 + "=hv-a\nvm." + VM4 + "=hv-b\n");
		savePlan(0, node("hv1-host", true, BackupVM.Type.HyperV, "hv1"));

		runAndWait();

		assertTrue(hasCfg(VM1) && hasCfg(VM4));
		List<HypervisorEntityChangeInfo> changes = console.getAutoProtectionChanges(plan);
		assertEquals(1, changes.size());
		assertEquals(ChangeStatus.ADD_VM, changes.get(0).getChangeStatus());
		assertEquals(HypervisorType.HYPERV, changes.get(0).getHypervisorType());
		assertEquals(new HashSet<String>(Arrays.asList(VM1, VM4)), uuids(changes.get(0), true));
		assertBackupsRefused("HYPERV_VM", "hv-a", VM1, "hv-b", VM4);
	}

	@Test
	public void containerGoneFromInventoryDeletesTheGroupAtTheConsole() throws Exception {
		// domain-c99 is not in the inventory, so the run reports a DELETE_GROUP change for this
		// group and protects nothing.
		savePlan(0, node("domain-c99", true, BackupVM.Type.VMware, "vc1"));

		runAndWait();

		List<HypervisorEntityChangeInfo> changes = console.getAutoProtectionChanges(plan);
		assertEquals(1, changes.size());
		assertEquals(ChangeStatus.DELETE_GROUP, changes.get(0).getChangeStatus());
		assertEquals(group, changes.get(0).getVmGroupUuid());
		assertFalse(hasCfg(VM1));
	}

	@Test
	public void vCenterRefusingTheLoginIsNoRemovedContainer() throws Exception {
		BackupVM groupRecord = node("domain-c7", true, BackupVM.Type.VMware, "vc1");
		// Only the password differs from a working record; the run must report no change at all,
		// where a missing container would produce DELETE_GROUP.
		groupRecord.setEsxPassword("wrong");
		savePlan(0, groupRecord);

		runAndWait();

		assertTrue(console.getAutoProtectionChanges(plan).isEmpty());
		assertFalse(hasCfg(VM1));
	}

	@Test
	public void planGoneAtConsoleRemovesGroupSettingsAndScheduleAndDiscoversNothing() throws Exception {
		console.setPlanStatus(plan, 2);
		saveVMwarePlan(60);
		write("VSphereArchiveToTape/domain-c7.xml", "<tape/>");
		File export = new File(VMCopyService.getInstance().getScheduledExportConfigurationFilePath("domain-c7"));
		Files.write(export.toPath(), "<export/>".getBytes());
		// With a 60-minute interval, scheduleGroupJobs puts one job into the Quartz job group
		// named after the group UUID; after the run that job is gone, as are the tape and export
		// files of domain-c7.
		VSphereService.getInstance().scheduleGroupJobs();
		assertEquals("the start schedules the group", 1, scheduler().getJobKeys(GroupMatcher.jobGroupEquals(group)).size());

		runAndWait();

		assertFalse(new File(config, "VSphereArchiveToTape/domain-c7.xml").exists());
		assertFalse(export.exists());
		assertTrue(scheduler().getJobKeys(GroupMatcher.jobGroupEquals(group)).isEmpty());
		assertFalse(hasCfg(VM1));
		assertTrue(console.getAutoProtectionChanges(plan).isEmpty());
	}

	@Test
	public void consoleUnreachableKeepsTheChangesForTheNextRun() throws Exception {
		// Without the registration file the console cannot be reached, and the changes stay in
		// AutoProtection_<group>.xml one folder above the backup configuration folder.
		new File(config, "EdgeRegistration.vShpereManager.properties").delete();
		saveVMwarePlan(0);

		runAndWait();

		File pending = new File(ServiceContext.getInstance().getVsphereBackupConfigurationFolderPath() + "\\..\\AutoProtection_" + group + ".xml");
		String xml = new String(Files.readAllBytes(pending.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<NewVMList><VM ESXHost=\"esx1\" GUID=\"" + VM1 + "\"") && xml.contains("GUID=\"" + VM4 + "\""));
	}

	@Test
	public void consoleFaultKeepsTheChangesForTheNextRun() throws Exception {
		// A registration with UUID "stranger", which the console refuses at login, must also leave
		// the pending file in place.
		write("EdgeRegistration.vShpereManager.properties", "edgeWSDL=" + console.getWsdlUrl() + "\nedgeUUID=stranger\n");
		saveVMwarePlan(0);

		runAndWait();

		File pending = new File(ServiceContext.getInstance().getVsphereBackupConfigurationFolderPath() + "\\..\\AutoProtection_" + group + ".xml");
		assertTrue(pending.isFile() && new String(Files.readAllBytes(pending.toPath()), StandardCharsets.UTF_8).contains("GUID=\"" + VM4 + "\""));
	}

	@Test
	public void laterRunWithMemberVMsStopsAtTheRefusedLicence() throws Exception {
		// Because VM1 is already a member, this is not a first discovery; the licence refusal is
		// logged once for the plan, and then the run stops without backups, without VM4's file and
		// without changes.
		BackupVM member = node(VM1, false, BackupVM.Type.VMware, "vc1");
		saveVMwarePlan(0, member);

		runAndWait();

		String log = activityLog();
		assertTrue(log.contains("2 1075445765 " + WebServiceMessages.getResource("AutoProtectionLicenseFailed", "plan1", "Licence for VMWARE_VM with feature 0")));
		assertFalse("no backup launched", log.contains("backup of VM") || log.contains("not backed up"));
		assertFalse(hasCfg(VM4));
		assertTrue(console.getAutoProtectionChanges(plan).isEmpty());
	}

	@Test
	public void secondRunWhileDiscoveryRunsHandsOverItsScheduleAndBackupType() throws Exception {
		saveVMwarePlan(0);
		String handedOver = WebServiceMessages.getResource("AutoProtection2JobsRunning", "plan1");
		// While this monitor is held, the first run stays blocked and the second call can only
		// hand over; the first run's backups then carry job type 2 and schedule type 2. Both waits
		// share one 30 s deadline.
		synchronized (CAVMwareInfrastructureManagerFactory.class) { // the first run waits at its connection to vCenter
			VSphereService.getInstance().runGroupJobNow(group, 1, null);
			long deadline = System.currentTimeMillis() + 30000;
			// The second call must come only after the first run has entered runningDiscovJob, or
			// it would start as a first run itself.
			while (!isRunning() && System.currentTimeMillis() < deadline)
				Thread.sleep(50);
			VSphereService.getInstance().runGroupJobNow(group, 2, "weekly");
			while (!activityLog().contains(handedOver) && System.currentTimeMillis() < deadline)
				Thread.sleep(50);
			assertTrue(activityLog().contains("1 1075445765 " + handedOver));
		}
		awaitIdle();

		String log = activityLog();
		assertTrue(log.contains("VM web01 (" + VM1 + ") not backed up, job type 2, schedule type 2"));
		assertTrue(log.contains("VM app01 (" + VM4 + ") not backed up, job type 2, schedule type 2"));
	}

	@Test
	public void twoGroupsFindingTheSameNewVMAtOnceProtectItOnce() throws Exception {
		String groupA = group, planA = plan;
		saveVMwarePlan(0); // domain-c7, VM4 in its folder-5
		group = UUID.randomUUID().toString();
		plan = UUID.randomUUID().toString();
		savePlan(0, node("folder-5", true, BackupVM.Type.VMware, "vc1"));
		// The launcher's private static saveVMLock is reached by reflection so the test can hold
		// its monitor.
		Field lock = VSPhereJobLauncherForGroupOrSingleVM.class.getDeclaredField("saveVMLock");
		lock.setAccessible(true);
		synchronized (lock.get(null)) { // both scans find VM4 without a cfg file and wait at the lock
			VSphereService.getInstance().runGroupJobNow(groupA, 1, null);
			VSphereService.getInstance().runGroupJobNow(group, 1, null);
			long deadline = System.currentTimeMillis() + 30000;
			// Counts threads that are BLOCKED with finalCheckIfESXVMListChanged as their top frame
			// and releases the lock only once both groups wait there, so both scans reach the
			// check together.
			while (Thread.getAllStackTraces().entrySet().stream().filter(t -> t.getKey().getState() == Thread.State.BLOCKED
					&& t.getValue()[0].getMethodName().equals("finalCheckIfESXVMListChanged")).count() < 2 && System.currentTimeMillis() < deadline)
				Thread.sleep(50);
		}
		awaitIdle();

		// Sums the reports of VM4 over both plans; exactly one plan may report it.
		int reported = 0;
		for (String p : new String[] { planA, plan })
			for (HypervisorEntityChangeInfo change : console.getAutoProtectionChanges(p))
				reported += uuids(change, false).contains(VM4) ? 1 : 0;
		assertEquals("VM4 is protected by one group", 1, reported);
	}

	private boolean isRunning() {
		// The static map is read under its own monitor; its keys are group UUIDs of running
		// discoveries.
		synchronized (VSPhereJobLauncherForGroupOrSingleVM.runningDiscovJob) {
			return VSPhereJobLauncherForGroupOrSingleVM.runningDiscovJob.containsKey(group);
		}
	}
}
