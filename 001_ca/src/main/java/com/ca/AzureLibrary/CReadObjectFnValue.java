/*
 * Result of a read call: the error value and the size read.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CErrorValue;

public class CReadObjectFnValue {
	public CErrorValue errorValue = new CErrorValue();
	public long sizeRead;
}
