package com.ca.arcflash.webservice.service.internal.backup;

import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.service.AbstractBackupService;

/**
 * One backup job of a service: the service, the backup configuration it runs with, and the name
 * of the job in the service's backup scheduler.
 */
public abstract class AbstractBackupParameter {
	private final AbstractBackupService service;
	private final BackupConfiguration backupConfiguration;
	private final String backupJobName;

	protected AbstractBackupParameter(AbstractBackupService service, BackupConfiguration backupConfiguration,
			String backupJobName) {
		this.service = service;
		this.backupConfiguration = backupConfiguration;
		this.backupJobName = backupJobName;
	}

	public AbstractBackupService getService() {
		return service;
	}

	public BackupConfiguration getBackupConfiguration() {
		return backupConfiguration;
	}

	public String getBackupJobName() {
		return backupJobName;
	}
}
