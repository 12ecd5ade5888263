package com.ca.arcflash.webservice.data.backup.extend;

import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import java.util.ArrayList;
import java.util.List;

/**
 * Backup plan for CIFS shares: its nodes, beside the settings every plan has.
 */
public class CIFSBackupConfig extends BackupConfiguration {
	private List<CIFSNode> cifsNodeList = new ArrayList<CIFSNode>();

	public List<CIFSNode> getCIFSNodeList() {
		return cifsNodeList;
	}

	public void setCIFSNodeList(List<CIFSNode> cifsNodeList) {
		this.cifsNodeList = cifsNodeList;
	}
}
