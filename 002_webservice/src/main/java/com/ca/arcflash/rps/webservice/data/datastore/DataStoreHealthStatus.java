package com.ca.arcflash.rps.webservice.data.datastore;

/** Health of a data store as the RPS server reports it. */
public enum DataStoreHealthStatus {
	UNKNOWN, RED, YELLOW, GREEN
}
