package com.ca.arcflash.webservice.service;

import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.BackupRPSDestSetting;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.service.rps.RPSServiceProxyManager;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;

/** The common part of the backup services. */
public abstract class AbstractBackupService extends BaseService {
	private static final Logger logger = Logger.getLogger(AbstractBackupService.class);

	/** The domain, user and password with which a backup destination is reached. */
	public static class CONN_INFO {
		private String domain;
		private String userName;
		private String pwd;

		public String getDomain() {
			return domain;
		}

		public void setDomain(String domain) {
			this.domain = domain;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public String getPwd() {
			return pwd;
		}

		public void setPwd(String pwd) {
			this.pwd = pwd;
		}
	}

	/** The scheduler that holds the service's backup jobs and their triggers. */
	public abstract Scheduler getBackupSchedule();

	public String getFullBackupTriggerGroupName(String planUUID) {
		return "FullBackupTriggerGroup" + planUUID;
	}

	public String getIncBackupTriggerGroupName(String planUUID) {
		return "IncBackupTriggerGroup" + planUUID;
	}

	public String getResyncBackupTriggerGroupName(String planUUID) {
		return "ResyncBackupTriggerGroup" + planUUID;
	}

	/** The group of the plan's backup jobs; no "." in it, as the makeup splits "group.name" at the first one. */
	public String getBackupJobGroupName(String planUUID) {
		return "BackupJobGroup" + planUUID;
	}

	/**
	 * The domain, user and password of the backup destination: the configuration's user name is
	 * split at a "\\" after its first character. Every field is non-null.
	 */
	public CONN_INFO getCONN_INFO(BackupConfiguration backupConfig) {
		CONN_INFO conn_info = new CONN_INFO();
		String user = backupConfig == null || backupConfig.getUserName() == null ? "" : backupConfig.getUserName().trim();
		int index = user.indexOf("\\");
		conn_info.setDomain(index > 0 ? user.substring(0, index) : "");
		conn_info.setUserName(index > 0 ? user.substring(index + 1) : user);
		conn_info.setPwd(user.isEmpty() || backupConfig.getPassword() == null ? "" : backupConfig.getPassword());
		return conn_info;
	}

	/**
	 * The retry policy of the type (CommonService.RETRY_BACKUP): setting
	 * retryPolicy.&lt;type&gt;.nearToNextEvent, in minutes, 15 when unset.
	 */
	public RetryPolicy getRetryPolicy(String type) throws ServiceException {
		RetryPolicy retryPolicy = new RetryPolicy();
		try {
			retryPolicy.setNearToNextEvent(Integer.parseInt(ServiceContext.getInstance()
					.getSetting("retryPolicy." + type + ".nearToNextEvent", "15").trim()));
		} catch (NumberFormatException e) {
			logger.error("Invalid retry policy setting of " + type, e);
			throw generateInternalErrorAxisFault();
		}
		return retryPolicy;
	}

	/**
	 * Asks the RPS server of the plan whether it takes the plan's backups: the policy when the
	 * plan's data store runs there; null when it does not or the server can't be asked.
	 */
	public RpsPolicy4D2D checkRPS4Backup(BackupConfiguration backupConfig) {
		BackupRPSDestSetting setting = backupConfig.getBackupRpsDestSetting();
		RpsHost host = setting.getRpsHost();
		try {
			DataStoreStatusListElem[] status = RPSServiceProxyManager.getRPSServiceClient(host.getRhostname(),
					host.getUsername(), host.getPassword(), host.getPort(), host.isHttpProtocol() ? "http" : "https",
					host.getUuid()).getDataStoreStatus(setting.getRPSDataStore());
			if (status == null || status[0] == null || DataStoreRunningState.parseInt(
					(int) status[0].getDataStoreStatus().getOverallStatus()) != DataStoreRunningState.RUNNING)
				return null;
			return new RpsPolicy4D2D();
		} catch (Exception e) {
			logger.error("Fail to ask the RPS server " + host.getRhostname(), e);
			return null;
		}
	}
}
