package com.ca.arcflash.webservice.jni.model;

/**
 * Type and status of a job, as the backup engine reports them at its end.
 */
public class JJobMonitor {
	private long ulJobType;
	private long ulJobStatus;

	public long getUlJobType() {
		return ulJobType;
	}

	public void setUlJobType(long ulJobType) {
		this.ulJobType = ulJobType;
	}

	public long getUlJobStatus() {
		return ulJobStatus;
	}

	public void setUlJobStatus(long ulJobStatus) {
		this.ulJobStatus = ulJobStatus;
	}
}
