/*
 * Carries an error value, optional metadata entries and a byte count for a read by name, with
 * getters for all three.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CErrorValue;

public class CRObjectByNameFnValue {
	public CErrorValue errorValue = new CErrorValue();
	public CPluginMetaData[] values;
	public long bytesRead;

	public CErrorValue getErrorValue() {
		return errorValue;
	}

	public CPluginMetaData[] getValues() {
		return values;
	}

	public long getbytesRead() {
		return bytesRead;
	}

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
		// bytesRead is printed even when values is null, so a result with no metadata and a zero
		// count reads [errorValue=E, bytesRead=0].
		strBuf.append(", bytesRead=").append(bytesRead);
		strBuf.append("]");
		return strBuf.toString();
	}

}
