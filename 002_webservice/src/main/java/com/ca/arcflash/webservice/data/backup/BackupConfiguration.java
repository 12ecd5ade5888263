package com.ca.arcflash.webservice.data.backup;

import com.ca.arcflash.webservice.data.AdvanceSchedule;

/**
 * Backup settings of a plan.
 */
public class BackupConfiguration {
	private boolean disablePlan;
	private BackupRPSDestSetting backupRpsDestSetting;
	private String destination;
	private boolean d2dOrRPSDestType = true;
	private RetentionPolicy retentionPolicy;
	private int retentionCount;
	private int backupDataFormat;
	private AdvanceSchedule advanceSchedule;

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

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	/** true: a local or share destination; false: an RPS data store. */
	public boolean isD2dOrRPSDestType() {
		return d2dOrRPSDestType;
	}

	public void setD2dOrRPSDestType(boolean d2dOrRPSDestType) {
		this.d2dOrRPSDestType = d2dOrRPSDestType;
	}

	public RetentionPolicy getRetentionPolicy() {
		return retentionPolicy;
	}

	public void setRetentionPolicy(RetentionPolicy retentionPolicy) {
		this.retentionPolicy = retentionPolicy;
	}

	/** Recovery points kept when no backup sets are used. */
	public int getRetentionCount() {
		return retentionCount;
	}

	public void setRetentionCount(int retentionCount) {
		this.retentionCount = retentionCount;
	}

	/** 0: the standard data format; above 0: the advanced one. */
	public int getBackupDataFormat() {
		return backupDataFormat;
	}

	public void setBackupDataFormat(int backupDataFormat) {
		this.backupDataFormat = backupDataFormat;
	}

	public AdvanceSchedule getAdvanceSchedule() {
		return advanceSchedule;
	}

	public void setAdvanceSchedule(AdvanceSchedule advanceSchedule) {
		this.advanceSchedule = advanceSchedule;
	}
}
