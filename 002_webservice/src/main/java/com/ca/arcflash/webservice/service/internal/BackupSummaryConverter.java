/*
 * Builds a BackupInformationSummary from the engine's JBackupInfoSummary. The three destination
 * sizes are copied into a DestinationCapacity, and the latest full, incremental and resync
 * sessions are turned into recovery points by one RecoveryPointConverter.
 */
package com.ca.arcflash.webservice.service.internal;

import com.ca.arcflash.webservice.data.BackupInformationSummary;
import com.ca.arcflash.webservice.data.DestinationCapacity;
import com.ca.arcflash.webservice.jni.model.JBackupInfoSummary;

/** Turns the engine's destination summary into a backup information summary. */
public class BackupSummaryConverter {
	/**
	 * RecoveryPointConverter has no fields, so one instance serves every call.
	 */
	private final RecoveryPointConverter recoveryPointConverter = new RecoveryPointConverter();

	/** Never null: a null native summary gives an empty one. */
	public BackupInformationSummary convert(JBackupInfoSummary backupSummary) {
		BackupInformationSummary summary = new BackupInformationSummary();
		// Returned before any setter runs, so for a null input the caller gets a summary with no
		// capacity or recent backups set.
		if (backupSummary == null) {
			return summary;
		}
		DestinationCapacity capacity = new DestinationCapacity();
		capacity.setTotalVolumeSize(backupSummary.getTotalVolumeSize());
		capacity.setTotalFreeSize(backupSummary.getTotalFreeSize());
		capacity.setBackupDataSize(backupSummary.getBackupDataSize());
		summary.setDestinationCapacity(capacity);
		// Passing true keeps each session's backup-set flag. A null recent session gives a null
		// recovery point: a destination with no resync session leaves the recent resync backup
		// null.
		summary.setRecentFullBackup(recoveryPointConverter.convert2RecoveryPoint(backupSummary.getRecentFullBackup(), true));
		summary.setRecentIncrementalBackup(recoveryPointConverter.convert2RecoveryPoint(backupSummary.getRecentIncrementalBackup(), true));
		summary.setRecentResyncBackup(recoveryPointConverter.convert2RecoveryPoint(backupSummary.getRecentResyncBackup(), true));
		return summary;
	}
}
