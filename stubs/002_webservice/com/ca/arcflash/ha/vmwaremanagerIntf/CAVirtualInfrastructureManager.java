package com.ca.arcflash.ha.vmwaremanagerIntf;

import com.ca.arcflash.ha.vmwaremanager.VMwareInfrastructureEntityInfo;

/**
 * STAND-IN for the vCenter/ESX inventory connection (the product reaches a real vCenter here).
 * Each browse returns the inventory tree of one view from the start entity's MOR id (null: the
 * root); with withVmInfo the VM leaves carry their VM_Info.
 */
public interface CAVirtualInfrastructureManager
{
	VMwareInfrastructureEntityInfo getVmwareTreeRootEntity(String startMorId, boolean withVmInfo) throws Exception;

	VMwareInfrastructureEntityInfo browseVMsAndTemplates(String startMorId, boolean withVmInfo) throws Exception;

	VMwareInfrastructureEntityInfo browseDatastores(String startMorId, boolean withVMs, boolean withVmInfo) throws Exception;

	VMwareInfrastructureEntityInfo browseVMsAndTags(String startMorId, boolean withVmInfo) throws Exception;

	void close();
}
