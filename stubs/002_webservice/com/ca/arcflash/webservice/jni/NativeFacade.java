package com.ca.arcflash.webservice.jni;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import com.ca.arcflash.webservice.data.LicInfo;
import com.ca.arcflash.webservice.data.ScheduleTimeRange;
import com.ca.arcflash.webservice.data.backup.Account;
import com.ca.arcflash.webservice.jni.model.JBackupInfo;
import com.ca.arcflash.webservice.jni.model.JBackupInfoSummary;

import com.ca.arcflash.webservice.service.ServiceContext;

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
}
