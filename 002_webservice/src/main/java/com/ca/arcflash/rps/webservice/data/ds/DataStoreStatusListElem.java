/*
 * One entry of the RPS server's data-store status list, pairing a store's UUID with its status
 * object, which holds the overall running-state number.
 */
package com.ca.arcflash.rps.webservice.data.ds;

/** One data store in the RPS server's status list. */
public class DataStoreStatusListElem {
	private String dataStoreUuid;
	private DataStoreStatus dataStoreStatus;

	public String getDataStoreUuid() {
		return dataStoreUuid;
	}

	public void setDataStoreUuid(String dataStoreUuid) {
		this.dataStoreUuid = dataStoreUuid;
	}

	public DataStoreStatus getDataStoreStatus() {
		return dataStoreStatus;
	}

	public void setDataStoreStatus(DataStoreStatus dataStoreStatus) {
		this.dataStoreStatus = dataStoreStatus;
	}
}
