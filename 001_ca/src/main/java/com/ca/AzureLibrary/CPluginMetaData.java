package com.ca.AzureLibrary;

/**
 * One metadata entry exchanged with the host: property name and value.
 */
public class CPluginMetaData {
	public String szPropertyName;
	public CObjectPropertyValue val = new CObjectPropertyValue();

	@Override
	public String toString() {
		return "[" + szPropertyName + "=" + val + "]";
	}
}
