package com.ca.arcflash.webservice.data;

/** Health of an RPS data store as a summary reports it. */
public enum RpsDataStoreHealthStatus {
	UNKNOWN, RED, YELLOW, GREEN
}
