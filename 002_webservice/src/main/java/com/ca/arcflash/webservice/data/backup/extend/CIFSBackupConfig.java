package com.ca.arcflash.webservice.data.backup.extend;

import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.BackupEmail;
import java.util.ArrayList;
import java.util.List;

/**
 * Backup plan for CIFS shares: its nodes, the credentials of the backup destination (user),
 * of the pre/post commands and of the administrator, and its mail settings.
 */
public class CIFSBackupConfig extends BackupConfiguration {
	private String planGlobalGuid;
	private List<CIFSNode> cifsNodeList = new ArrayList<CIFSNode>();
	private String prePostUserName;
	private String prePostPassword;
	private String adminUserName;
	private String adminPassword;
	private BackupEmail email;

	public String getPlanGlobalGuid() {
		return planGlobalGuid;
	}

	public void setPlanGlobalGuid(String planGlobalGuid) {
		this.planGlobalGuid = planGlobalGuid;
	}

	public List<CIFSNode> getCIFSNodeList() {
		return cifsNodeList;
	}

	public void setCIFSNodeList(List<CIFSNode> cifsNodeList) {
		this.cifsNodeList = cifsNodeList;
	}

	public String getPrePostUserName() {
		return prePostUserName;
	}

	public void setPrePostUserName(String prePostUserName) {
		this.prePostUserName = prePostUserName;
	}

	public String getPrePostPassword() {
		return prePostPassword;
	}

	public void setPrePostPassword(String prePostPassword) {
		this.prePostPassword = prePostPassword;
	}

	public String getAdminUserName() {
		return adminUserName;
	}

	public void setAdminUserName(String adminUserName) {
		this.adminUserName = adminUserName;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	public BackupEmail getEmail() {
		return email;
	}

	public void setEmail(BackupEmail email) {
		this.email = email;
	}
}
