/*
 * A plain bean naming a rejected change by group UUID, VM instance UUID and hypervisor type. The
 * three fields are independent, unchecked and null until they are set.
 */
package com.ca.arcflash.webservice.data.vsphere;

import com.ca.arcflash.instantvm.HypervisorType;

/**
 * A change that the console rejected: the group and VM it named.
 */
public class HypervisorEntityChangeResponseInfo
{
	private String vmGroupUuid;
	/**
	 * Paired with vmGroupUuid, this picks out one VM within one group.
	 */
	private String vmInstanceUUID;
	private HypervisorType hypervisorType;

	public String getVmGroupUuid() {
		return vmGroupUuid;
	}

	public void setVmGroupUuid(String vmGroupUuid) {
		this.vmGroupUuid = vmGroupUuid;
	}

	public String getVmInstanceUUID() {
		return vmInstanceUUID;
	}

	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}

	public HypervisorType getHypervisorType() {
		return hypervisorType;
	}

	public void setHypervisorType(HypervisorType hypervisorType) {
		this.hypervisorType = hypervisorType;
	}
}
