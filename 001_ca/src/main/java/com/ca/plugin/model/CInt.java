/*
 * Pairs an int result with its own error value; toString prints error id, message and value.
 */
package com.ca.plugin.model;

import com.ca.CACloudPluginInterface.CErrorValue;

public class CInt {
	public int value;

	public CErrorValue errorValue = new CErrorValue();

	@Override
	public String toString() {
		return "[errorValue:" + errorValue.getErrorID() + "|" + errorValue.getErrorMsg() + " value:" + value + "]";
	}
}
