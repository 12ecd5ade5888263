/*
 * Result of a create call: the error value and the object handle, both shown by toString.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CErrorValue;

public class CCreateFnValue {
	public CErrorValue errorValue = new CErrorValue();
	public String objHandle;

	@Override
	public String toString() {
		return "[errorValue=" + errorValue + ", objHandle=" + objHandle + "]";
	}
}
