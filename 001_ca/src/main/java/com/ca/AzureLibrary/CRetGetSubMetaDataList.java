/*
 * Result holder pairing an array of sublist elements with an error value. toString renders it as
 * "[errorValue=..., metaDat={a,b}]" and omits the metaDat part when the array is null.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CErrorValue;

public class  CRetGetSubMetaDataList {

	public CObjectSubListElement[] metaDat = null;
	public CErrorValue errorValue = new CErrorValue();

	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		
		strBuf.append("[errorValue=" ).append(errorValue);
		
		if (metaDat != null) {
			boolean start = true;
			strBuf.append(", metaDat={");
			for (CObjectSubListElement element: metaDat) {
				if (!start) {
					strBuf.append(",");
				}
				strBuf.append(element);
				start = false;
			}
			strBuf.append("}");
		}
		strBuf.append("]");
		
		return strBuf.toString();
	}

}
