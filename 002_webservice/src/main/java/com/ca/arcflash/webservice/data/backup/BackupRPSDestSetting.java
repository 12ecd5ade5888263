/*
 * Five independent fields with no checks. The data store is held both by rpsDataStore and by its
 * display name, and the policy both by UUID and by name, so a caller who changes one of a pair
 * must also set its partner. The accessors spell the prefix as RPS while the fields use rps.
 */
package com.ca.arcflash.webservice.data.backup;

import com.ca.arcflash.rps.webservice.data.host.RpsHost;

/**
 * Recovery point server that a plan backs up to: the host, its data store and its policy.
 */
public class BackupRPSDestSetting {
	private RpsHost rpsHost;
	private String rpsDataStore;
	private String rpsPolicyUUID;
	private String rpsDataStoreDisplayName;
	private String rpsPolicy;

	public RpsHost getRpsHost() {
		return rpsHost;
	}

	public void setRpsHost(RpsHost rpsHost) {
		this.rpsHost = rpsHost;
	}

	public String getRPSDataStore() {
		return rpsDataStore;
	}

	public void setRPSDataStore(String rpsDataStore) {
		this.rpsDataStore = rpsDataStore;
	}

	public String getRPSPolicyUUID() {
		return rpsPolicyUUID;
	}

	public void setRPSPolicyUUID(String rpsPolicyUUID) {
		this.rpsPolicyUUID = rpsPolicyUUID;
	}

	public String getRPSDataStoreDisplayName() {
		return rpsDataStoreDisplayName;
	}

	public void setRPSDataStoreDisplayName(String rpsDataStoreDisplayName) {
		this.rpsDataStoreDisplayName = rpsDataStoreDisplayName;
	}

	public String getRPSPolicy() {
		return rpsPolicy;
	}

	public void setRPSPolicy(String rpsPolicy) {
		this.rpsPolicy = rpsPolicy;
	}
}
