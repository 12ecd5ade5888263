package com.ca.CACloudPluginInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Metadata of one object, name to value.
 */
public class JMetaDataList {
	public Map<String, Object> metaDataList = new HashMap<String, Object>();

	@Override
	public String toString() {
		return String.valueOf(metaDataList);
	}
}
