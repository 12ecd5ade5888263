/*
 * Holds a string array together with its error value and renders both as one text line, such as
 * [errorValue:id|msg Array:{a,b}].
 */
package com.ca.plugin.model;

import com.ca.CACloudPluginInterface.CErrorValue;

public class CArrayOfString {
	/**
	 * String array according to errorValue
	 */
	public String[] arrayOfString;

	/**
	 * errorValue the error value
	 */
	public CErrorValue errorValue = new CErrorValue();

	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("[errorValue:");
		strBuf.append(errorValue.getErrorID());
		strBuf.append("|");
		strBuf.append(errorValue.getErrorMsg());
		strBuf.append(" Array:{");

		int index = 0;
		if (arrayOfString != null) {
			for (String string : arrayOfString) {
				// The index puts a comma before each element but the first, so {"a","b"} gives
				// "a,b", and an empty array leaves the braces empty.
				strBuf.append(index++ == 0 ? "":",");
				strBuf.append(string);
			}
		} else {
			// A null array prints as the word null, which tells it apart from an empty array.
			strBuf.append("null");
		}

		strBuf.append("}]");
		return strBuf.toString();
	}
}
