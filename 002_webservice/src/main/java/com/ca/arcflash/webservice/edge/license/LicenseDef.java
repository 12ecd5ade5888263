package com.ca.arcflash.webservice.edge.license;

import java.io.Serializable;

/** A licence as the console names it; and the kinds of client that ask the console for a licence. */
public class LicenseDef implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum UDP_CLIENT_TYPE {
		PHYSICAL_MACHINE, VMWARE_VM, HYPERV_VM
	}

	private String displayName;

	public LicenseDef() {
	}

	public LicenseDef(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
