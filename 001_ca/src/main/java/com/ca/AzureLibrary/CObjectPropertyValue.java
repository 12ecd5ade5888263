package com.ca.AzureLibrary;

/**
 * Value of one object property. It is also the value part of a CPluginMetaData entry, where the
 * host reads szProperty.
 */
public class CObjectPropertyValue {
	public String szProperty;

	public String getValue() {
		return szProperty;
	}

	public void setValue(String value) {
		szProperty = value;
	}

	@Override
	public String toString() {
		return szProperty;
	}
}
