/*
 * Groups a destination's three size figures with its most recent full, incremental and resync
 * sessions, one JBackupInfo each. A getter returns null for any kind of session that was never
 * set.
 */
package com.ca.arcflash.webservice.jni.model;

/** The native engine's summary of a node's destination: its capacity and the latest backups. */
public class JBackupInfoSummary {
	/**
	 * Nothing ties the three sizes together: no check keeps totalFreeSize at or below
	 * totalVolumeSize, or keeps backupDataSize within it.
	 */
	private long totalVolumeSize;
	private long totalFreeSize;
	private long backupDataSize;
	/**
	 * Each recent field keeps the reference it was given, so changing that JBackupInfo afterwards
	 * changes what this summary reports. The three slots match TYPE_FULL, TYPE_INCREMENTAL and
	 * TYPE_RESYNC by name only, since nothing here checks the type of the session stored.
	 */
	private JBackupInfo recentFullBackup;
	private JBackupInfo recentIncrementalBackup;
	private JBackupInfo recentResyncBackup;

	public long getTotalVolumeSize() {
		return totalVolumeSize;
	}

	public void setTotalVolumeSize(long totalVolumeSize) {
		this.totalVolumeSize = totalVolumeSize;
	}

	public long getTotalFreeSize() {
		return totalFreeSize;
	}

	public void setTotalFreeSize(long totalFreeSize) {
		this.totalFreeSize = totalFreeSize;
	}

	public long getBackupDataSize() {
		return backupDataSize;
	}

	public void setBackupDataSize(long backupDataSize) {
		this.backupDataSize = backupDataSize;
	}

	public JBackupInfo getRecentFullBackup() {
		return recentFullBackup;
	}

	public void setRecentFullBackup(JBackupInfo recentFullBackup) {
		this.recentFullBackup = recentFullBackup;
	}

	public JBackupInfo getRecentIncrementalBackup() {
		return recentIncrementalBackup;
	}

	public void setRecentIncrementalBackup(JBackupInfo recentIncrementalBackup) {
		this.recentIncrementalBackup = recentIncrementalBackup;
	}

	public JBackupInfo getRecentResyncBackup() {
		return recentResyncBackup;
	}

	public void setRecentResyncBackup(JBackupInfo recentResyncBackup) {
		this.recentResyncBackup = recentResyncBackup;
	}
}
