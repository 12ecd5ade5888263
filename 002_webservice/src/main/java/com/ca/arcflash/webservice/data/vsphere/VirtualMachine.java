package com.ca.arcflash.webservice.data.vsphere;

import java.io.Serializable;

/**
 * Names the VM (or group) whose cfg a scheduled job works on.
 */
public class VirtualMachine implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String vmInstanceUUID;

	public String getVmInstanceUUID() {
		return vmInstanceUUID;
	}

	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}
}
