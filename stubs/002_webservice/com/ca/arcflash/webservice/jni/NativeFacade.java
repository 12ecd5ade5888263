package com.ca.arcflash.webservice.jni;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

import com.ca.arcflash.service.jni.model.JRestorePoint;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.LicInfo;
import com.ca.arcflash.webservice.data.ScheduleTimeRange;
import com.ca.arcflash.webservice.data.backup.Account;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.data.vsphere.BackupVM;
import com.ca.arcflash.webservice.edge.license.LicenseCheckResultV2;
import com.ca.arcflash.webservice.edge.license.LicenseDef;
import com.ca.arcflash.webservice.edge.license.MachineInfo;
import com.ca.arcflash.webservice.jni.model.JBackupInfo;
import com.ca.arcflash.webservice.jni.model.JBackupInfoSummary;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * STAND-IN for the native backup engine, which the product reaches through JNI. Plain: only the
 * members the service calls, with state in memory or in files under the service home folder.
 * Activity-log lines are appended to {@code Logs/activity.log}.
 */
public class NativeFacade {
	private static final Logger logger = Logger.getLogger(NativeFacade.class);
	public static final String ACTIVITY_LOG = "activity.log";

	/** Adds a line to the activity log; level 0 = information, 1 = warning, 2 = error. */
	public void addLogActivity(long level, long msgId, String msg, String a, String b, String c, String d) {
		appendActivityLog(level + " " + msgId + " " + msg);
	}

	synchronized void appendActivityLog(String line) {
		File file = new File(ServiceContext.getInstance().getLogFolderPath(), ACTIVITY_LOG);
		file.getParentFile().mkdirs();
		String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
			out.write(stamp + " " + line + System.lineSeparator());
		} catch (IOException e) {
			logger.error("Fail to write the activity log " + file, e);
		}
	}

	// Office 365 views. The engine's backup sessions are read from Engine/sessions.txt under the
	// home folder, one a line: nodeUUID|sessionNumber|yyyy-MM-dd HH:mm:ss|type|status|name|dataSize|backupSetFlag
	// (type: JBackupInfo.TYPE_*). Engine/engine.properties holds adminAccount.userName,
	// adminAccount.password, licInfo.licenseName, licInfo.licenseStatus and merge.<nodeUUID>=HH:mm-HH:mm
	// (the node's daily merge window). A missing file or key means no data.
	public static final String ENGINE_FOLDER = "Engine";
	public static final String SESSIONS_FILE = "sessions.txt";
	public static final String ENGINE_SETTINGS_FILE = "engine.properties";

	/** The node's sessions with the given type and status (-1: any) from begin to end, newest first. */
	public JBackupInfo[] getRecentBackupsByServerTime(String dest, String domain, String user, String pwd,
			int backupType, int backupStatus, Date begin, Date end, String nodeUUID) {
		List<JBackupInfo> backups = new ArrayList<JBackupInfo>();
		for (JBackupInfo backup : readSessions(nodeUUID)) {
			if ((backupType < 0 || backup.getType() == backupType) && (backupStatus < 0 || backup.getStatus() == backupStatus)
					&& (begin == null || backup.getTime() >= begin.getTime()) && (end == null || backup.getTime() <= end.getTime())) {
				backups.add(backup);
			}
		}
		return backups.toArray(new JBackupInfo[backups.size()]);
	}

	/** The node's destination: the volume's sizes, the size of its sessions and its latest backup of each type. */
	public JBackupInfoSummary GetBackupInfoSummary(String dest, String domain, String user, String pwd, boolean flag, String nodeUUID) {
		JBackupInfoSummary summary = new JBackupInfoSummary();
		summary.setTotalVolumeSize(new File(dest).getTotalSpace());
		summary.setTotalFreeSize(new File(dest).getUsableSpace());
		for (JBackupInfo backup : readSessions(nodeUUID)) {
			summary.setBackupDataSize(summary.getBackupDataSize() + backup.getDataSize());
			if (backup.getType() == JBackupInfo.TYPE_FULL && summary.getRecentFullBackup() == null) {
				summary.setRecentFullBackup(backup);
			} else if (backup.getType() == JBackupInfo.TYPE_INCREMENTAL && summary.getRecentIncrementalBackup() == null) {
				summary.setRecentIncrementalBackup(backup);
			} else if (backup.getType() == JBackupInfo.TYPE_RESYNC && summary.getRecentResyncBackup() == null) {
				summary.setRecentResyncBackup(backup);
			}
		}
		return summary;
	}

	/** This node's licence; null when the engine has none. */
	public LicInfo getLicInfo() {
		Properties settings = readEngineSettings();
		if (settings.getProperty("licInfo.licenseName") == null) {
			return null;
		}
		LicInfo licInfo = new LicInfo();
		licInfo.setLicenseName(settings.getProperty("licInfo.licenseName"));
		licInfo.setLicenseStatus(Integer.parseInt(settings.getProperty("licInfo.licenseStatus", "0").trim()));
		return licInfo;
	}

	/** The Windows admin account the engine runs jobs as; never null, its user name is "" when unset. */
	public Account getAdminAccount() {
		Properties settings = readEngineSettings();
		Account account = new Account();
		account.setUserName(settings.getProperty("adminAccount.userName", ""));
		account.setPassword(settings.getProperty("adminAccount.password", ""));
		return account;
	}

	/** The node's daily merge window; null when the node has none. */
	public ScheduleTimeRange getMergeTimeRange(String nodeUUID) {
		String window = readEngineSettings().getProperty("merge." + nodeUUID);
		if (window == null) {
			return null;
		}
		String[] times = window.trim().split("[-:]");
		ScheduleTimeRange range = new ScheduleTimeRange();
		range.setStartHour(Integer.parseInt(times[0]));
		range.setStartMinute(Integer.parseInt(times[1]));
		range.setEndHour(Integer.parseInt(times[2]));
		range.setEndMinute(Integer.parseInt(times[3]));
		return range;
	}

	private static File engineFile(String name) {
		return new File(ServiceContext.getInstance().getHomeFolderPath() + File.separator + ENGINE_FOLDER, name);
	}

	private static Properties readEngineSettings() {
		Properties settings = new Properties();
		File file = engineFile(ENGINE_SETTINGS_FILE);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			} catch (IOException e) {
				logger.error("Fail to read the engine settings " + file, e);
			}
		}
		return settings;
	}

	/** The node's sessions, newest first. */
	private static List<JBackupInfo> readSessions(String nodeUUID) {
		List<JBackupInfo> backups = new ArrayList<JBackupInfo>();
		File file = engineFile(SESSIONS_FILE);
		try {
			for (String line : file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
				String[] f = line.split("\\|", -1);
				if (f.length < 8 || !f[0].equalsIgnoreCase(nodeUUID)) {
					continue;
				}
				JBackupInfo backup = new JBackupInfo();
				backup.setSessionNumber(Long.parseLong(f[1].trim()));
				backup.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(f[2].trim()).getTime());
				backup.setType(Integer.parseInt(f[3].trim()));
				backup.setStatus(Integer.parseInt(f[4].trim()));
				backup.setName(f[5]);
				backup.setDataSize(Long.parseLong(f[6].trim()));
				backup.setBackupSetFlag(Integer.parseInt(f[7].trim()));
				backups.add(backup);
			}
		} catch (IOException | ParseException e) {
			logger.error("Fail to read the sessions " + file, e);
		}
		backups.sort(Comparator.comparingLong(JBackupInfo::getTime).reversed());
		return backups;
	}

	// Copy of recovery points of CIFS plans. A session is a folder S<10 digits> in a node's
	// backup destination; a copy copies one such folder to the copy destination. Per node, the
	// file <nodeUUID>.SHExportCfg.ini holds whether copy is enabled and the backups counted since
	// the last copy; per backup destination, CopyRecoveryPoint.ini holds the last session copied
	// and CopyRecoveryPoint.lock is the copy lock. Job status 10 = finished, 3 = failed.
	// Office 365 plans (product 2) copy the same way, with the .SHExportCfg.ini files in a folder
	// of their own.
	public static final long JOB_STATUS_FINISHED = 10L;
	public static final long JOB_STATUS_FAILED = 3L;
	public static final long JOB_TYPE_CIFS_BACKUP = 91L;
	public static final long JOB_TYPE_OFFICE365_BACKUP = 90L;
	private static final String COPY_STATE = "CopyRecoveryPoint.ini";
	private static final String COPY_LOCK = "CopyRecoveryPoint.lock";

	/** Checks that the copy destination can be reached: here, that it is a folder. */
	public void validateDestUser(String dest, String domain, String user, String pwd) throws ServiceException {
		if (!new File(dest).isDirectory())
			throw new ServiceException(FlashServiceErrorCode.CopyJob_InvalidDestination);
	}

	/** Makes the copy destination of a node. */
	public void initCopyDestination(String dest, String domain, String user, String pwd) throws ServiceException {
		File folder = new File(dest);
		if (!folder.mkdirs() && !folder.isDirectory())
			throw new ServiceException(FlashServiceErrorCode.CopyJob_InvalidDestination);
	}

	/** Turns the node's copy on or off; product 1 = CIFS, 2 = Office 365. */
	public synchronized void enabledScheduledExportExtend(boolean enable, String nodeUUID, int product) throws ServiceException {
		Properties state = readState(exportStateFile(nodeUUID, product));
		state.setProperty("enabled", String.valueOf(enable));
		state.putIfAbsent("backups", "0");
		if (!writeState(exportStateFile(nodeUUID, product), state))
			throw new ServiceException(FlashServiceErrorCode.Common_ErrorOccursInService);
	}

	/** Counts a successful backup of the node; 0 when counted, 1 when the node has no copy. */
	public synchronized long addSucceedBackupNumExtend(String nodeUUID, int product) {
		File file = exportStateFile(nodeUUID, product);
		if (!file.isFile())
			return 1;
		Properties state = readState(file);
		state.setProperty("backups", String.valueOf(Long.parseLong(state.getProperty("backups", "0")) + 1));
		return writeState(file, state) ? 0 : 1;
	}

	/** True, and the count starts again, when the enabled node has counted interval backups. */
	public synchronized boolean checkScheduledExportIntervalExtend(int interval, String nodeUUID, int product) {
		File file = exportStateFile(nodeUUID, product);
		Properties state = readState(file);
		if (!Boolean.parseBoolean(state.getProperty("enabled")) || interval <= 0
				|| Long.parseLong(state.getProperty("backups", "0")) < interval)
			return false;
		state.setProperty("backups", "0");
		return writeState(file, state);
	}

	/** Sets the oldest session not copied yet as the job's session; submitCopy tells if there is one. */
	public void CanCopyJobBeSubmitted(CopyJob job) {
		long lastCopied = Long.parseLong(readState(new File(job.getSessionPath(), COPY_STATE)).getProperty("lastCopied", "0"));
		OptionalLong next = sessions(job.getSessionPath()).filter(n -> n > lastCopied).min();
		job.setSubmitCopy(next.isPresent());
		if (next.isPresent())
			job.setSessionNumber(next.getAsLong());
	}

	/** Connects to a session folder; a local one only has to exist. */
	public void NetConn(String user, String pwd, String path) throws ServiceException {
		if (!new File(path).isDirectory())
			throw new ServiceException(FlashServiceErrorCode.CopyJob_InvalidSessionPath);
	}

	public void disconnectRemotePath(String path, String domain, String user, String pwd, boolean force) {
	}

	/** The password of a session; the sessions of this stand-in are not encrypted. */
	public String getSessPwdFromKeyMgmtBySessNum(long sessionNumber, String path) {
		return "";
	}

	/**
	 * Copies the job's session to its destination under the copy lock, which an ad hoc job keeps
	 * until removeAdhocLock; a scheduled job's copy becomes the last copied session.
	 */
	public JJobMonitor copySession(CopyJob job) {
		JJobMonitor monitor = new JJobMonitor();
		monitor.setUlJobType(job.getJobType());
		File lock = new File(job.getSessionPath(), COPY_LOCK);
		String session = String.format("S%010d", job.getSessionNumber());
		try {
			lock.createNewFile();
			copyTree(new File(job.getSessionPath(), session).toPath(), new File(job.getDestinationPath(), session).toPath());
			if (!job.isAdhoc()) {
				File stateFile = new File(job.getSessionPath(), COPY_STATE);
				Properties state = readState(stateFile);
				state.setProperty("lastCopied", String.valueOf(job.getSessionNumber()));
				writeState(stateFile, state);
			}
			monitor.setUlJobStatus(JOB_STATUS_FINISHED);
		} catch (IOException e) {
			logger.error("Fail to copy session " + session + " of " + job.getSessionPath(), e);
			monitor.setUlJobStatus(JOB_STATUS_FAILED);
		} finally {
			if (!job.isAdhoc())
				lock.delete();
		}
		return monitor;
	}

	public void removeAdhocLock(CopyJob job) {
		new File(job.getSessionPath(), COPY_LOCK).delete();
	}

	public void deleteCRPLocks(CopyJob job) {
		new File(job.getSessionPath(), COPY_LOCK).delete();
	}

	/** Backs up the files of a CIFS share into the next session folder of the destination. */
	public JJobMonitor backupCIFSNode(String path, String destination) {
		JJobMonitor monitor = new JJobMonitor();
		monitor.setUlJobType(JOB_TYPE_CIFS_BACKUP);
		String session = String.format("S%010d", sessions(destination).max().orElse(0) + 1);
		try {
			copyTree(new File(path).toPath(), new File(destination, session).toPath());
			monitor.setUlJobStatus(JOB_STATUS_FINISHED);
		} catch (IOException e) {
			logger.error("Fail to back up " + path + " to " + destination, e);
			monitor.setUlJobStatus(JOB_STATUS_FAILED);
		}
		return monitor;
	}

	// Makeup of missed backups of CIFS plans: the recovery points of a destination are its
	// session folders, taken at the folder's last change. Their advanced-schedule flags are 0.

	/** The sessions of the destination taken from from to to; none when it has no sessions. */
	public JRestorePoint[] getRestorePoints(String dest, String domain, String user, String pwd, Date from, Date to, boolean flag) {
		return sessions(dest).mapToObj(number -> {
			JRestorePoint point = new JRestorePoint();
			point.setSessionNumber(number);
			point.setTime(new File(dest, String.format("S%010d", number)).lastModified());
			return point;
		}).filter(point -> point.getTime() >= from.getTime() && point.getTime() <= to.getTime()).toArray(JRestorePoint[]::new);
	}

	/** Adds a line for the node to the activity log: level, message number, node, texts. */
	public void addVMLogActivity(long level, long msgId, String[] params, String nodeUUID) {
		appendActivityLog(level + " " + msgId + " " + nodeUUID + " " + String.join(" ", params).trim());
	}

	private File exportStateFile(String nodeUUID, int product) {
		ServiceContext context = ServiceContext.getInstance();
		String folder = product == 2 ? context.getOffice365ScheduleExportConfigurationFolderPath()
				: context.getCifsScheduleExportConfigurationFolderPath();
		return new File(folder + "\\" + nodeUUID + ".SHExportCfg.ini");
	}

	/** Backs up an Office 365 node into the next session folder of its destination (empty here). */
	public JJobMonitor backupOffice365Node(String destination) {
		JJobMonitor monitor = new JJobMonitor();
		monitor.setUlJobType(JOB_TYPE_OFFICE365_BACKUP);
		File session = new File(destination, String.format("S%010d", sessions(destination).max().orElse(0) + 1));
		monitor.setUlJobStatus(session.mkdirs() ? JOB_STATUS_FINISHED : JOB_STATUS_FAILED);
		return monitor;
	}

	private static LongStream sessions(String folder) {
		String[] names = new File(folder).list((dir, name) -> name.matches("S\\d{10}"));
		return Arrays.stream(names == null ? new String[0] : names).mapToLong(name -> Long.parseLong(name.substring(1)));
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path))
					Files.createDirectories(target);
				else
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static Properties readState(File file) {
		Properties state = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				state.load(in);
			} catch (IOException e) {
				logger.error("Fail to read " + file, e);
			}
		}
		return state;
	}

	private static boolean writeState(File file, Properties state) {
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			state.store(out, null);
			return true;
		} catch (IOException e) {
			logger.error("Fail to write " + file, e);
			return false;
		}
	}

	// vSphere and Hyper-V

	/** Folder of the config folder with one {@code <host>.properties} per Hyper-V host. */
	public static final String HYPERV_FOLDER = "HyperV";
	private final Map<Long, Properties> hypervHandles = new ConcurrentHashMap<Long, Properties>();
	private final AtomicLong lastHypervHandle = new AtomicLong();
	private final AtomicLong lastVMBackupJobID = new AtomicLong();

	/**
	 * Opens a session to a Hyper-V host, whose file {@code HyperV/<server>.properties} holds
	 * {@code user}, {@code password}, {@code vm.<guid>=<name>} and {@code notes.<guid>=<notes>}. An
	 * unknown host, user or password fails.
	 */
	public long OpenHypervHandle(String server, String user, String pwd) throws ServiceException {
		Properties host = new Properties();
		File file = new File(ServiceContext.getInstance().getConfigFolderPath() + File.separator + HYPERV_FOLDER, server + ".properties");
		try (InputStream in = new FileInputStream(file)) {
			host.load(in);
		} catch (IOException e) {
			throw new ServiceException("Cannot connect to the Hyper-V host " + server, FlashServiceErrorCode.Common_ErrorOccursInService);
		}
		if (!host.getProperty("user", "").equals(user) || !host.getProperty("password", "").equals(pwd))
			throw new ServiceException("Cannot log in to the Hyper-V host " + server + " as " + user, FlashServiceErrorCode.Common_ErrorOccursInService);
		long handle = lastHypervHandle.incrementAndGet();
		hypervHandles.put(handle, host);
		return handle;
	}

	private Properties getHypervHost(long handle) throws ServiceException {
		Properties host = hypervHandles.get(handle);
		if (host == null)
			throw new ServiceException("No Hyper-V session " + handle, FlashServiceErrorCode.Common_ErrorOccursInService);
		return host;
	}

	/** The VMs of the host: GUID to name. */
	public Map<String, String> GetHyperVVmList(long handle) throws ServiceException {
		Properties host = getHypervHost(handle);
		Map<String, String> vms = new HashMap<String, String>();
		for (String key : host.stringPropertyNames()) {
			if (key.startsWith("vm."))
				vms.put(key.substring(3), host.getProperty(key));
		}
		return vms;
	}

	public String GetHyperVVmNotes(long handle, String vmGuid) throws ServiceException {
		return getHypervHost(handle).getProperty("notes." + vmGuid, "");
	}

	public void CloseHypervHandle(long handle) throws ServiceException {
		hypervHandles.remove(handle);
	}

	/**
	 * Runs a backup of the VM; the stand-in numbers the job (jobID 0: the next number) and writes
	 * it to the activity log. It asks its own licence answer for VM backups first: refused, nothing
	 * is backed up and an error line names the missing licence.
	 */
	public long backupVM(BackupVM vm, int jobType, String jobName, boolean scheduled, long jobID, int scheduleType) {
		long id = jobID != 0 ? jobID : lastVMBackupJobID.incrementAndGet();
		MachineInfo machine = new MachineInfo();
		machine.setHostName(vm.getVmName());
		machine.setServerName(vm.getEsxServerName());
		LicenseCheckResultV2 licence = checkVMBackupLicense(vm.getVmType() == BackupVM.Type.HyperV.ordinal()
				? LicenseDef.UDP_CLIENT_TYPE.HYPERV_VM : LicenseDef.UDP_CLIENT_TYPE.VMWARE_VM, machine, 0);
		if (licence.getLicense() == null) {
			appendActivityLog("2 " + id + " " + jobName + ": VM " + vm.getVmName() + " (" + vm.getInstanceUUID() + ") not backed up, job type "
					+ jobType + ", schedule type " + scheduleType + ": the license check failed. Required license: "
					+ licence.getLic_required().getDisplayName() + ".");
			return id;
		}
		appendActivityLog("0 " + id + " " + jobName + ": backup of VM " + vm.getVmName() + " (" + vm.getInstanceUUID()
				+ ") to " + vm.getDestination() + ", job type " + jobType + ", schedule type " + scheduleType + (scheduled ? ", scheduled" : ", on demand"));
		return id;
	}

	/** The engine's licence server for VM backups: the stand-in always refuses (no licence, the required one named). */
	public LicenseCheckResultV2 checkVMBackupLicense(LicenseDef.UDP_CLIENT_TYPE type, MachineInfo machine, long feature) {
		LicenseCheckResultV2 result = new LicenseCheckResultV2();
		result.setMachine_name(machine.getHostName());
		result.setClientType(type);
		result.setLic_required(new LicenseDef("Licence for " + type + " with feature " + feature));
		return result;
	}
}
