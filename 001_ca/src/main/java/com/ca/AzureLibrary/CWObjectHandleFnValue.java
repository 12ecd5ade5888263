/*
 * Result of a call that yields an object handle, together with its error value.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CErrorValue;

public class CWObjectHandleFnValue {
	public CErrorValue errorValue = new CErrorValue();
	public String objHandle;
}
