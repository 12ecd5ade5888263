package com.ca.arcflash.service.jni.model;

/** A recovery point as the engine reports it. */
public class JRestorePoint {
	private long sessionNumber;
	private long time;
	private int dwBKAdvSchFlag;

	public long getSessionNumber() {
		return sessionNumber;
	}

	public void setSessionNumber(long sessionNumber) {
		this.sessionNumber = sessionNumber;
	}

	/** When the backup was taken, in milliseconds since 1970. */
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/** The advanced periods the backup was taken for (AdvanceScheduleUtils period flags); 0 for none. */
	public int getDwBKAdvSchFlag() {
		return dwBKAdvSchFlag;
	}

	public void setDwBKAdvSchFlag(int dwBKAdvSchFlag) {
		this.dwBKAdvSchFlag = dwBKAdvSchFlag;
	}
}
