package com.ca.arcflash.webservice.data.backup.extend;

import java.util.ArrayList;
import java.util.List;

import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.BackupEmail;

/**
 * Backup plan for Office 365: its nodes and the credentials of the backup destination (user,
 * optionally as DOMAIN\\user), of the pre/post commands and of the administrator, and its mail
 * settings.
 */
public class Office365BackupConfig extends BackupConfiguration {
	private List<Office365Node> office365NodeList = new ArrayList<Office365Node>();
	private String planGlobalGuid;
	private String prePostUserName;
	private String prePostPassword;
	private String adminUserName;
	private String adminPassword;
	private BackupEmail email;

	public List<Office365Node> getOffice365NodeList() {
		return office365NodeList;
	}

	public void setOffice365NodeList(List<Office365Node> office365NodeList) {
		this.office365NodeList = office365NodeList;
	}

	public String getPlanGlobalGuid() {
		return planGlobalGuid;
	}

	public void setPlanGlobalGuid(String planGlobalGuid) {
		this.planGlobalGuid = planGlobalGuid;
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
