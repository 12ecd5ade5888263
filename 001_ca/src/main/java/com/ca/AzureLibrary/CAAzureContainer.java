package com.ca.AzureLibrary;

/**
 * One entry of a container (or machine / archive set) list.
 */
public class CAAzureContainer {
	public String containerName;
}
