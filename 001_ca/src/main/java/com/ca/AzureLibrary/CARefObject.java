package com.ca.AzureLibrary;

/**
 * Out parameter: the callee stores its result in argvalue.
 */
public class CARefObject<T> {
	public T argvalue;

	public CARefObject(T refarg) {
		argvalue = refarg;
	}
}
