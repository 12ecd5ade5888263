/*
 * Mutable settings holder with no logic, extended by the CIFS and Office 365 plan classes, which
 * add only their node lists. The target is described two ways: by destination with userName and
 * password for a local or share path, or by backupRpsDestSetting for an RPS data store.
 * d2dOrRPSDestType tells which of the two applies, and neither is cleared when the other is set.
 * Retention likewise has two forms, retentionCount and retentionPolicy. The three BackupSchedule
 * objects all run from the single backupStartTime.
 */
package com.ca.arcflash.webservice.data.backup;

import com.ca.arcflash.webservice.data.AdvanceSchedule;

import java.util.Date;

/**
 * Backup settings of a plan, with what CIFS and Office 365 plans share: the credentials of the
 * backup destination (user, optionally as DOMAIN\\user), of the pre/post commands and of the
 * administrator, and the mail settings.
 */
public class BackupConfiguration {
	/**
	 * False by default, so a new configuration describes an active plan until this is set.
	 */
	private boolean disablePlan;
	private BackupRPSDestSetting backupRpsDestSetting;
	private String destination;
	/**
	 * Starts true, so a fresh configuration is read as a local or share destination until an RPS
	 * target is chosen.
	 */
	private boolean d2dOrRPSDestType = true;
	private RetentionPolicy retentionPolicy;
	private int retentionCount;
	/**
	 * Reads 0, the standard format, until set.
	 */
	private int backupDataFormat;
	private AdvanceSchedule advanceSchedule;
	/**
	 * planGUID and planGlobalGuid are two separate identifiers, and nothing here derives one from
	 * the other.
	 */
	private String planGUID;
	private String userName;
	private String password;
	private Date backupStartTime;
	/**
	 * Each of the three schedules may be null until set, and each is replaced as a whole rather
	 * than merged.
	 */
	private BackupSchedule fullBackupSchedule;
	private BackupSchedule incrementalBackupSchedule;
	private BackupSchedule resyncBackupSchedule;
	private String planGlobalGuid;
	/**
	 * The pre/post command account and the administrator account below are separate from the
	 * destination account, and each has its own password.
	 */
	private String prePostUserName;
	private String prePostPassword;
	private String adminUserName;
	private String adminPassword;
	private BackupEmail email;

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

	public String getPlanGUID() {
		return planGUID;
	}

	public void setPlanGUID(String planGUID) {
		this.planGUID = planGUID;
	}

	/** The account of the backup destination, "domain\\user" or "user". */
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** When the regular schedules start. */
	public Date getBackupStartTime() {
		return backupStartTime;
	}

	public void setBackupStartTime(Date backupStartTime) {
		this.backupStartTime = backupStartTime;
	}

	public BackupSchedule getFullBackupSchedule() {
		return fullBackupSchedule;
	}

	public void setFullBackupSchedule(BackupSchedule fullBackupSchedule) {
		this.fullBackupSchedule = fullBackupSchedule;
	}

	public BackupSchedule getIncrementalBackupSchedule() {
		return incrementalBackupSchedule;
	}

	public void setIncrementalBackupSchedule(BackupSchedule incrementalBackupSchedule) {
		this.incrementalBackupSchedule = incrementalBackupSchedule;
	}

	public BackupSchedule getResyncBackupSchedule() {
		return resyncBackupSchedule;
	}

	public void setResyncBackupSchedule(BackupSchedule resyncBackupSchedule) {
		this.resyncBackupSchedule = resyncBackupSchedule;
	}

	public String getPlanGlobalGuid() {
		return planGlobalGuid;
	}

	public void setPlanGlobalGuid(String planGlobalGuid) {
		this.planGlobalGuid = planGlobalGuid;
	}

	public String getPrePostUserName() {
		return prePostUserName;
	}

	public void setPrePostUserName(String prePostUserName) {
		this.prePostUserName = prePostUserName;
	}

	public String getPrePostPassword() {
		return prePostPassword;
	}

	public void setPrePostPassword(String prePostPassword) {
		this.prePostPassword = prePostPassword;
	}

	public String getAdminUserName() {
		return adminUserName;
	}

	public void setAdminUserName(String adminUserName) {
		this.adminUserName = adminUserName;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	public BackupEmail getEmail() {
		return email;
	}

	public void setEmail(BackupEmail email) {
		this.email = email;
	}
}
