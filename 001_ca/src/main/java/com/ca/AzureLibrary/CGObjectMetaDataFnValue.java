/*
 * Carries an error value and an optional array of metadata entries. toString prints them as
 * [errorValue=E, values={a,b}], leaving out the values part when the array is null and printing
 * values={} when it is empty.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CErrorValue;

public class CGObjectMetaDataFnValue {
	public CErrorValue errorValue = new CErrorValue();
	public CPluginMetaData[] values;

	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("[errorValue=").append(errorValue);
		if (values != null) {
			strBuf.append(", values={");
			boolean start = true;
			for (CPluginMetaData metadata : values) {
				if (!start)
					strBuf.append(",");
				strBuf.append(metadata);
				start = false;
			}
			strBuf.append("}");
		}
		strBuf.append("]");
		return strBuf.toString();
	}
}
