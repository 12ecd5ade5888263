package com.ca.arcflash.webservice.edge.policymanagement.policyapplyers;

import com.ca.arcflash.webservice.data.vsphere.BackupVM;
import com.ca.arcflash.webservice.service.VMCopyService;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Applies and removes the parts of a console plan that belong to a vSphere or Hyper-V node.
 */
public class VMBackupPolicyApplyer
{
	private static final Logger logger = Logger.getLogger(VMBackupPolicyApplyer.class);

	/**
	 * Removes the node's scheduled export (copy recovery points) settings; nothing happens when it
	 * has none. Only the instance UUID of vm is read.
	 */
	public void unapplyScheduledExportSettings(BackupVM vm)
	{
		File file = new File(VMCopyService.getInstance().getScheduledExportConfigurationFilePath(vm.getInstanceUUID()));
		if (file.delete())
			logger.info("Removed the scheduled export settings of " + vm.getInstanceUUID());
	}
}
