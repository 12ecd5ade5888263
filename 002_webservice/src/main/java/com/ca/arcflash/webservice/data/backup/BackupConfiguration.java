package com.ca.arcflash.webservice.data.backup;

/**
 * Backup settings of a plan.
 */
public class BackupConfiguration {
	private boolean disablePlan;
	private BackupRPSDestSetting backupRpsDestSetting;

	public boolean isDisablePlan() {
		return disablePlan;
	}

	public void setDisablePlan(boolean disablePlan) {
		this.disablePlan = disablePlan;
	}

	public BackupRPSDestSetting getBackupRpsDestSetting() {
		return backupRpsDestSetting;
	}

	public void setBackupRpsDestSetting(BackupRPSDestSetting backupRpsDestSetting) {
		this.backupRpsDestSetting = backupRpsDestSetting;
	}
}
