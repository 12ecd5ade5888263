package com.ca.arcflash.webservice.service.internal;

import java.util.Date;

import com.ca.arcflash.webservice.data.restore.RecoveryPoint;
import com.ca.arcflash.webservice.jni.model.JBackupInfo;

/** Turns the engine's backup session records into recovery points. */
public class RecoveryPointConverter {

	/**
	 * One recovery point for each record, in the same order. With backup sets, each point keeps
	 * the mark of the set it starts; without them no point is marked.
	 */
	public RecoveryPoint[] convert2RecoveryPointsFromBackupInfo(JBackupInfo[] backups, boolean useBackupSet) {
		if (backups == null) {
			return new RecoveryPoint[0];
		}
		RecoveryPoint[] recoveryPoints = new RecoveryPoint[backups.length];
		for (int i = 0; i < backups.length; i++) {
			recoveryPoints[i] = convert2RecoveryPoint(backups[i], useBackupSet);
		}
		return recoveryPoints;
	}

	/** The recovery point of one record; null for null. */
	public RecoveryPoint convert2RecoveryPoint(JBackupInfo backup, boolean useBackupSet) {
		if (backup == null) {
			return null;
		}
		RecoveryPoint point = new RecoveryPoint();
		point.setSessionID(backup.getSessionNumber());
		point.setTime(new Date(backup.getTime()));
		point.setBackupType(backup.getType());
		point.setBackupStatus(backup.getStatus());
		point.setName(backup.getName());
		point.setDataSize(backup.getDataSize());
		point.setBackupSetFlag(useBackupSet ? backup.getBackupSetFlag() : 0);
		return point;
	}
}
