package com.ca.AzureLibrary;

/**
 * The cloud vendor a configuration names (VendorName Name="Azure" or "CACloud").
 */
public enum VendorType {
	AZURE, CACLOUD
}
