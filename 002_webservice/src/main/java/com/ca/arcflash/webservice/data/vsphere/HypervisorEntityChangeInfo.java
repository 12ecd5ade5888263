package com.ca.arcflash.webservice.data.vsphere;

import com.ca.arcflash.instantvm.HypervisorType;

import java.util.List;

/**
 * One kind of change in an auto-protected group, sent to the console: VMs added, VMs removed, the
 * group removed (no VM list), or VMs to exclude.
 */
public class HypervisorEntityChangeInfo
{
	public enum ChangeStatus { ADD_VM, DELETE_VM, DELETE_GROUP, EXCLUDE_VM }

	private ChangeStatus changeStatus;
	private String vmGroupUuid;
	private List<VMInfo> vmInfos;
	private long viewType;
	private HypervisorType hypervisorType;

	public ChangeStatus getChangeStatus() {
		return changeStatus;
	}

	public void setChangeStatus(ChangeStatus changeStatus) {
		this.changeStatus = changeStatus;
	}

	public String getVmGroupUuid() {
		return vmGroupUuid;
	}

	public void setVmGroupUuid(String vmGroupUuid) {
		this.vmGroupUuid = vmGroupUuid;
	}

	public List<VMInfo> getVmInfos() {
		return vmInfos;
	}

	public void setVmInfos(List<VMInfo> vmInfos) {
		this.vmInfos = vmInfos;
	}

	public long getViewType() {
		return viewType;
	}

	public void setViewType(long viewType) {
		this.viewType = viewType;
	}

	public HypervisorType getHypervisorType() {
		return hypervisorType;
	}

	public void setHypervisorType(HypervisorType hypervisorType) {
		this.hypervisorType = hypervisorType;
	}
}
