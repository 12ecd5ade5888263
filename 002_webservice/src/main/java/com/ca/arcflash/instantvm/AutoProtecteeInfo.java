package com.ca.arcflash.instantvm;

/**
 * One entry of a group's exclusion list: a VM instance UUID or a container MOR id, with the kind
 * of entity it names.
 */
public class AutoProtecteeInfo
{
	private String protecteeType;
	private String protecteeID;

	public String getProtecteeType() {
		return protecteeType;
	}

	public void setProtecteeType(String protecteeType) {
		this.protecteeType = protecteeType;
	}

	public String getProtecteeID() {
		return protecteeID;
	}

	public void setProtecteeID(String protecteeID) {
		this.protecteeID = protecteeID;
	}
}
