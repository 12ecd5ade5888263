/*
 * Carries a plan's summary to its caller as plain fields with no logic. Each accessor reads or
 * replaces one field without checks or copies. Object fields stay null, and numbers 0 or false,
 * until they are set. Objects such as the AdvanceSchedule, RPSInfo and DestinationCapacity are
 * shared with whoever passed them in.
 */
package com.ca.arcflash.webservice.data;

import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;

/**
 * What a plan's backups look like at its destination: capacity, latest backups, retention, the
 * RPS data store's state and the licence.
 */
public class BackupInformationSummary {
	private boolean advanced;
	private AdvanceSchedule advanceSchedule;
	/**
	 * Kept apart from the periodEnabled flag of advanceSchedule, and nothing here keeps the two in
	 * step.
	 */
	private boolean periodEnabled;
	/**
	 * Data store health and running state are separate values set independently, so one being set
	 * says nothing about the other.
	 */
	private RpsDataStoreHealthStatus dsHealth;
	private DataStoreRunningState dsRunningState;
	private RPSInfo rpsInfo;
	/**
	 * Held as text, not a Date, so its format is whatever the caller wrote.
	 */
	private String mergeJobScheduleTime;
	/**
	 * Reads 0 until set, and no check relates it to backupSet.
	 */
	private int retentionCount;
	private boolean inSchedule;
	private boolean backupSet;
	/**
	 * The destination as a single string, without the account that reaches it.
	 */
	private String backupDestination;
	/**
	 * The licence as a name plus a numeric status whose codes are defined outside this class.
	 */
	private LicInfo licInfo;
	private DestinationCapacity destinationCapacity;
	/**
	 * The three recent recovery points are filled independently, and any of them can be null when
	 * the summary was built without it.
	 */
	private RecoveryPoint recentFullBackup;
	private RecoveryPoint recentIncrementalBackup;
	private RecoveryPoint recentResyncBackup;

	public boolean isAdvanced() {
		return advanced;
	}

	public void setAdvanced(boolean advanced) {
		this.advanced = advanced;
	}

	public AdvanceSchedule getAdvanceSchedule() {
		return advanceSchedule;
	}

	public void setAdvanceSchedule(AdvanceSchedule advanceSchedule) {
		this.advanceSchedule = advanceSchedule;
	}

	public boolean isPeriodEnabled() {
		return periodEnabled;
	}

	public void setPeriodEnabled(boolean periodEnabled) {
		this.periodEnabled = periodEnabled;
	}

	public RpsDataStoreHealthStatus getDsHealth() {
		return dsHealth;
	}

	public void setDsHealth(RpsDataStoreHealthStatus dsHealth) {
		this.dsHealth = dsHealth;
	}

	public DataStoreRunningState getDsRunningState() {
		return dsRunningState;
	}

	public void setDsRunningState(DataStoreRunningState dsRunningState) {
		this.dsRunningState = dsRunningState;
	}

	public RPSInfo getRpsInfo() {
		return rpsInfo;
	}

	public void setRpsInfo(RPSInfo rpsInfo) {
		this.rpsInfo = rpsInfo;
	}

	public String getMergeJobScheduleTime() {
		return mergeJobScheduleTime;
	}

	public void setMergeJobScheduleTime(String mergeJobScheduleTime) {
		this.mergeJobScheduleTime = mergeJobScheduleTime;
	}

	public int getRetentionCount() {
		return retentionCount;
	}

	public void setRetentionCount(int retentionCount) {
		this.retentionCount = retentionCount;
	}

	public boolean isInSchedule() {
		return inSchedule;
	}

	public void setInSchedule(boolean inSchedule) {
		this.inSchedule = inSchedule;
	}

	public boolean isBackupSet() {
		return backupSet;
	}

	public void setBackupSet(boolean backupSet) {
		this.backupSet = backupSet;
	}

	public String getBackupDestination() {
		return backupDestination;
	}

	public void setBackupDestination(String backupDestination) {
		this.backupDestination = backupDestination;
	}

	public LicInfo getLicInfo() {
		return licInfo;
	}

	public void setLicInfo(LicInfo licInfo) {
		this.licInfo = licInfo;
	}

	public DestinationCapacity getDestinationCapacity() {
		return destinationCapacity;
	}

	public void setDestinationCapacity(DestinationCapacity destinationCapacity) {
		this.destinationCapacity = destinationCapacity;
	}

	public RecoveryPoint getRecentFullBackup() {
		return recentFullBackup;
	}

	public void setRecentFullBackup(RecoveryPoint recentFullBackup) {
		this.recentFullBackup = recentFullBackup;
	}

	public RecoveryPoint getRecentIncrementalBackup() {
		return recentIncrementalBackup;
	}

	public void setRecentIncrementalBackup(RecoveryPoint recentIncrementalBackup) {
		this.recentIncrementalBackup = recentIncrementalBackup;
	}

	public RecoveryPoint getRecentResyncBackup() {
		return recentResyncBackup;
	}

	public void setRecentResyncBackup(RecoveryPoint recentResyncBackup) {
		this.recentResyncBackup = recentResyncBackup;
	}
}
