/*
 * Result of an existence check: the error value and whether the object exists.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CErrorValue;

public class CIsObjectExistFnValue {
	public CErrorValue errorValue = new CErrorValue();
	public boolean isExist;
}
