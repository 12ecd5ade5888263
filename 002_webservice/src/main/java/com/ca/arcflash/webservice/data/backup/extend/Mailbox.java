package com.ca.arcflash.webservice.data.backup.extend;

/** A mailbox of an Office 365 Exchange organisation, as the Office 365 tool lists it. */
public class Mailbox {
	private String emailAddress = "";
	private String accountDisplayName = "";

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getAccountDisplayName() {
		return accountDisplayName;
	}

	public void setAccountDisplayName(String accountDisplayName) {
		this.accountDisplayName = accountDisplayName;
	}
}
