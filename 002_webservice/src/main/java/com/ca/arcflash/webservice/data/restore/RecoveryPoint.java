/*
 * A mutable bean for one recovery point, with a session id, a time, type and status codes, a name,
 * a data size and a backup-set flag. Each value sits in a private field with a plain getter and
 * setter, and nothing is checked or derived.
 */
package com.ca.arcflash.webservice.data.restore;

import java.util.Date;

/** A recovery point (backup session) at a destination. */
public class RecoveryPoint {
	private long sessionID;
	/**
	 * The Date is stored and returned by reference, so a caller that changes it after setTime also
	 * changes this point's time. Null is accepted.
	 */
	private Date time;
	/**
	 * backupType and backupStatus are raw int codes, and their setters accept any value.
	 */
	private int backupType;
	private int backupStatus;
	private String name;
	private long dataSize;
	private int backupSetFlag;

	public long getSessionID() {
		return sessionID;
	}

	public void setSessionID(long sessionID) {
		this.sessionID = sessionID;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public int getBackupType() {
		return backupType;
	}

	public void setBackupType(int backupType) {
		this.backupType = backupType;
	}

	public int getBackupStatus() {
		return backupStatus;
	}

	public void setBackupStatus(int backupStatus) {
		this.backupStatus = backupStatus;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getDataSize() {
		return dataSize;
	}

	public void setDataSize(long dataSize) {
		this.dataSize = dataSize;
	}

	/** 1 when this point starts a backup set; only set when the plan uses backup sets. */
	public int getBackupSetFlag() {
		return backupSetFlag;
	}

	public void setBackupSetFlag(int backupSetFlag) {
		this.backupSetFlag = backupSetFlag;
	}
}
