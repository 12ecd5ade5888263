package com.ca.arcflash.webservice.data.backup.extend;

import java.util.ArrayList;
import java.util.List;

import com.ca.arcflash.webservice.data.backup.BackupConfiguration;

/**
 * Backup plan for Office 365: its nodes, beside the settings every plan has.
 */
public class Office365BackupConfig extends BackupConfiguration {
	private List<Office365Node> office365NodeList = new ArrayList<Office365Node>();

	public List<Office365Node> getOffice365NodeList() {
		return office365NodeList;
	}

	public void setOffice365NodeList(List<Office365Node> office365NodeList) {
		this.office365NodeList = office365NodeList;
	}
}
