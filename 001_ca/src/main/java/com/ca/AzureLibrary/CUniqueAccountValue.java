/*
 * Result holding an account name next to its error value; getAccountName returns the field as it
 * is.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CErrorValue;

public class CUniqueAccountValue {
	public CErrorValue errorValue = new CErrorValue();
	public String accountName;

	public String getAccountName() {
		return accountName;
	}
}
