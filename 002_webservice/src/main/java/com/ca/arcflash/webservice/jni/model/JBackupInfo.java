/*
 * Holds one backup session as plain fields for the native engine to fill: a session number, the
 * time as epoch milliseconds, type and status codes, a name, a data size and a backup-set flag.
 * Nothing is validated.
 */
package com.ca.arcflash.webservice.jni.model;

/** A backup session record as the native engine reports it. */
public class JBackupInfo {
	/**
	 * These are the codes for the type field. setType accepts any int, so a value outside 0 to 2
	 * is stored as given.
	 */
	public static final int TYPE_FULL = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int TYPE_RESYNC = 2;

	private long sessionNumber;
	/** Backup time, milliseconds since 1970 UTC. */
	private long time;
	private int type;
	private int status;
	private String name;
	private long dataSize;
	/** 1 when the session starts a backup set. */
	private int backupSetFlag;

	public long getSessionNumber() {
		return sessionNumber;
	}

	public void setSessionNumber(long sessionNumber) {
		this.sessionNumber = sessionNumber;
	}

	/**
	 * new Date(getTime()) gives the same instant as a java.util.Date, because both count
	 * milliseconds from the same epoch.
	 */
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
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

	public int getBackupSetFlag() {
		return backupSetFlag;
	}

	public void setBackupSetFlag(int backupSetFlag) {
		this.backupSetFlag = backupSetFlag;
	}
}
