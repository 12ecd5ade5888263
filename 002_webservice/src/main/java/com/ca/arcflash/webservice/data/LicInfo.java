package com.ca.arcflash.webservice.data;

/** This node's licence as the native engine reports it. */
public class LicInfo {
	private String licenseName;
	private int licenseStatus;

	public String getLicenseName() {
		return licenseName;
	}

	public void setLicenseName(String licenseName) {
		this.licenseName = licenseName;
	}

	public int getLicenseStatus() {
		return licenseStatus;
	}

	public void setLicenseStatus(int licenseStatus) {
		this.licenseStatus = licenseStatus;
	}
}
