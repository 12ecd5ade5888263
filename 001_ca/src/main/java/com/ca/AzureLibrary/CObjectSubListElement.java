/*
 * Pairs a file name with its metadata entries. toString gives [szFileName=f, metaDat={a,b}] and
 * omits the metaDat part when the array is null.
 */
package com.ca.AzureLibrary;

public class CObjectSubListElement {
	public String szFileName;
	public CPluginMetaData[] metaDat;

	@Override
	public String toString() {
		StringBuffer strBuf=new StringBuffer();
		strBuf.append("[szFileName=").append(szFileName);

		if (metaDat != null) {
			boolean start = true;
			strBuf.append(", metaDat={");
			for (CPluginMetaData metadata : metaDat) {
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
