package com.ca.arcflash.webservice.data.backup;

/** The Windows admin account the engine keeps: user@domain, DOMAIN\\user or a bare user. */
public class Account {
	private String userName;
	private String password;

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
