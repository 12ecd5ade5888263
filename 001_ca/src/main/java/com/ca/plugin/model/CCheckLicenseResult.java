package com.ca.plugin.model;

import com.ca.CACloudPluginInterface.CErrorValue;

public class CCheckLicenseResult {
	/**
	 * The service's check result.
	 */
	public int value;

	/**
	 * The licence information the service returns, as the '#'-separated string of
	 * CAAzureUtils.convertToString.
	 */
	public String licenseInfo;

	public CErrorValue errorValue = new CErrorValue();

	@Override
	public String toString() {
		return "[errorValue:" + errorValue.getErrorID() + "|" + errorValue.getErrorMsg() + " value:" + value
				+ " licenseInfo:" + licenseInfo + "]";
	}
}
