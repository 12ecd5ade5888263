package com.ca.arcflash.webservice.data.backup;

/** How recovery points are kept: a count of recovery points, or a count of backup sets. */
public class RetentionPolicy {
	private boolean useBackupSet;
	private int backupSetCount;

	public boolean isUseBackupSet() {
		return useBackupSet;
	}

	public void setUseBackupSet(boolean useBackupSet) {
		this.useBackupSet = useBackupSet;
	}

	public int getBackupSetCount() {
		return backupSetCount;
	}

	public void setBackupSetCount(int backupSetCount) {
		this.backupSetCount = backupSetCount;
	}
}
