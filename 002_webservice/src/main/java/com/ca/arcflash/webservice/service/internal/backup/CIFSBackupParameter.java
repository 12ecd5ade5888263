package com.ca.arcflash.webservice.service.internal.backup;

import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.service.extend.CIFSBackupService;

/** The backup of one node of a CIFS plan: the plan reduced to the node; the job is named by the node. */
public class CIFSBackupParameter extends AbstractBackupParameter {

	public CIFSBackupParameter(CIFSBackupConfig singleNodeConfig) {
		super(CIFSBackupService.getInstance(), singleNodeConfig, singleNodeConfig.getCIFSNodeList().get(0).getNodeUUID());
	}

	public CIFSBackupConfig getSingleNodeConfig() {
		return (CIFSBackupConfig) getBackupConfiguration();
	}
}
