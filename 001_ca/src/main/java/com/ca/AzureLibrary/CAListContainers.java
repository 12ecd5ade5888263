/*
 * Pairs an array of containers with an error value, and its toString joins the container names
 * with commas, for example "[containers:[a,b], errorValue:...]", or "[containers:[]..." when the
 * array is null.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CErrorValue;

public class CAListContainers {
	CAAzureContainer[] containers;
	CErrorValue errorValue = new CErrorValue();
	
	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("[containers:[");
		int index = 0;
		if(this.containers != null)
		{
			for(CAAzureContainer container : this.containers){
				strBuf.append(index++ == 0 ? "" : ",");
				strBuf.append(container.containerName);
			}
		}
		strBuf.append("], errorValue:");
		strBuf.append(this.errorValue);
		strBuf.append("]");
		return strBuf.toString();
	}
}
