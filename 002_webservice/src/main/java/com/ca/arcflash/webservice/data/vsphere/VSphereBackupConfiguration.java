/*
 * A plain bean for a whole plan. It holds the same plan settings that VMBackupConfiguration holds
 * per node, together with the list of BackupVM records. The names differ (planUUID and
 * planGlobalUUID here, planGUID and planGlobalGUID there), so the pairs do not match by name.
 */
package com.ca.arcflash.webservice.data.vsphere;

/**
 * A vSphere or Hyper-V plan: its settings and the nodes it protects; saving it writes one cfg file
 * per node.
 */
public class VSphereBackupConfiguration
{
	private String planUUID;
	private String planGlobalUUID;
	private String planName;
	private long backupInterval;
	private int backupType;
	/**
	 * Stored and returned by reference, with null as the default. No element is checked, so a null
	 * entry or duplicate UUIDs pass through unchanged.
	 */
	private BackupVM[] backupVMList;

	public String getPlanUUID() {
		return planUUID;
	}

	public void setPlanUUID(String planUUID) {
		this.planUUID = planUUID;
	}

	public String getPlanGlobalUUID() {
		return planGlobalUUID;
	}

	public void setPlanGlobalUUID(String planGlobalUUID) {
		this.planGlobalUUID = planGlobalUUID;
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

	public BackupVM[] getBackupVMList() {
		return backupVMList;
	}

	public void setBackupVMList(BackupVM[] backupVMList) {
		this.backupVMList = backupVMList;
	}
}
