package com.ca.arcflash.rps.webservice.data.ds;

/** The status of a data store on the RPS server. */
public class DataStoreStatus {
	/** The running state's number, see DataStoreRunningState.parseInt. */
	private long overallStatus;

	public long getOverallStatus() {
		return overallStatus;
	}

	public void setOverallStatus(long overallStatus) {
		this.overallStatus = overallStatus;
	}
}
