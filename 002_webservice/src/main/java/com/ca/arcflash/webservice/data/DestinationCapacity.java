/*
 * Three independent byte counts, each 0 until set. Nothing checks that the free size or the backup
 * data size stays within totalVolumeSize.
 */
package com.ca.arcflash.webservice.data;

/** Sizes of a backup destination, in bytes. */
public class DestinationCapacity {
	private long totalVolumeSize;
	private long totalFreeSize;
	/**
	 * Set separately from the free size, and no sum among the three values is enforced.
	 */
	private long backupDataSize;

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
}
