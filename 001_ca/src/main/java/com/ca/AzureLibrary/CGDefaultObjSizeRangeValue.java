package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CErrorValue;

/**
 * Default object size range of the plug-in, from 512 bytes to 4 MiB.
 */
public class CGDefaultObjSizeRangeValue {
	public CErrorValue errorValue = new CErrorValue();
	public long minSize = CAAzureConstants.MIN_PAGEBLOB_SIZE;
	public long maxSize = CAAzureConstants.DEFAULT_MAX_PAGEBLOB_SIZE;
}
