package com.ca.arcflash.rps.webservice.data.host;

/**
 * A recovery point server.
 */
public class RpsHost {
	private String rhostname;

	public String getRhostname() {
		return rhostname;
	}

	public void setRhostname(String rhostname) {
		this.rhostname = rhostname;
	}
}
