/*
 * Result of a metadata lookup: the error value and one string value.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CErrorValue;

public class CGetObjectMetaData {
	public CErrorValue errorValue = new CErrorValue();
	public String value;
}
