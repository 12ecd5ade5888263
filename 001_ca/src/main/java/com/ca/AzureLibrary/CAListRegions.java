/*
 * Result of a region listing: the error value and the region names.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CErrorValue;

public class CAListRegions {
	public CErrorValue errorValue = new CErrorValue();
	public String[] regionsList;
}
