/*
 * Result of an account size query: the error value and the size.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CErrorValue;

public class CGetAccountSizeValue {
	public CErrorValue errorValue = new CErrorValue();
	public long size;
}
