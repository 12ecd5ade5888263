package com.ca.arcflash.webservice.data.backup.extend;

import java.util.ArrayList;
import java.util.List;

import com.ca.arcflash.webservice.data.backup.BackupConfiguration;

/**
 * Backup plan for Office 365: its nodes and the credentials of the backup destination (user,
 * optionally as DOMAIN\\user).
 */
public class Office365BackupConfig extends BackupConfiguration {
	private List<Office365Node> office365NodeList = new ArrayList<Office365Node>();
	private String userName;
	private String password;

	public List<Office365Node> getOffice365NodeList() {
		return office365NodeList;
	}

	public void setOffice365NodeList(List<Office365Node> office365NodeList) {
		this.office365NodeList = office365NodeList;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
