package com.ca.arcflash.rps.webservice.data.datastore;

/** Running state of a data store; the RPS server reports it as a number (its overall status). */
public enum DataStoreRunningState {
	UNKNOWN(0), RUNNING(1), STOPPED(2), DELETED(3);

	private final int value;

	private DataStoreRunningState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/** The state of an overall-status number; an unknown number gives UNKNOWN. */
	public static DataStoreRunningState parseInt(int value) {
		for (DataStoreRunningState state : values()) {
			if (state.value == value) {
				return state;
			}
		}
		return UNKNOWN;
	}
}
