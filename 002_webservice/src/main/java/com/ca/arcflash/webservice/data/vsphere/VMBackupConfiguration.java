package com.ca.arcflash.webservice.data.vsphere;

/**
 * The cfg of one node (a VM or a group record) of a vSphere or Hyper-V plan: the plan's settings and
 * the node. backupInterval is the minutes between the plan's scheduled runs (0: none) and
 * backupType the job type they run.
 */
public class VMBackupConfiguration
{
	private String planGUID;
	private String planGlobalGUID;
	private String planName;
	private long backupInterval;
	private int backupType;
	private BackupVM backupVM;

	public String getPlanGUID() {
		return planGUID;
	}

	public void setPlanGUID(String planGUID) {
		this.planGUID = planGUID;
	}

	public String getPlanGlobalGUID() {
		return planGlobalGUID;
	}

	public void setPlanGlobalGUID(String planGlobalGUID) {
		this.planGlobalGUID = planGlobalGUID;
	}

	public String getPlanName() {
		return planName;
	}

	public void setPlanName(String planName) {
		this.planName = planName;
	}

	public long getBackupInterval() {
		return backupInterval;
	}

	public void setBackupInterval(long backupInterval) {
		this.backupInterval = backupInterval;
	}

	public int getBackupType() {
		return backupType;
	}

	public void setBackupType(int backupType) {
		this.backupType = backupType;
	}

	public BackupVM getBackupVM() {
		return backupVM;
	}

	public void setBackupVM(BackupVM backupVM) {
		this.backupVM = backupVM;
	}
}
