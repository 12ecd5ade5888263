/*
 * Four independent strings with plain accessors and no checks. The data store appears twice, as
 * rpsDataStore and as its GUID, so a caller who changes one must also set the other for them to
 * agree.
 */
package com.ca.arcflash.webservice.data;

/** The RPS server, policy and data store (display name and GUID) a summary reports. */
public class RPSInfo {
	private String rpsHostName;
	private String rpsPolicy;
	private String rpsDataStore;
	private String rpsDataStoreGuid;

	public String getRpsHostName() {
		return rpsHostName;
	}

	public void setRpsHostName(String rpsHostName) {
		this.rpsHostName = rpsHostName;
	}

	public String getRpsPolicy() {
		return rpsPolicy;
	}

	public void setRpsPolicy(String rpsPolicy) {
		this.rpsPolicy = rpsPolicy;
	}

	public String getRpsDataStore() {
		return rpsDataStore;
	}

	public void setRpsDataStore(String rpsDataStore) {
		this.rpsDataStore = rpsDataStore;
	}

	public String getRpsDataStoreGuid() {
		return rpsDataStoreGuid;
	}

	public void setRpsDataStoreGuid(String rpsDataStoreGuid) {
		this.rpsDataStoreGuid = rpsDataStoreGuid;
	}
}
