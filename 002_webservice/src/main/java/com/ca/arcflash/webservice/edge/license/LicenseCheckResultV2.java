package com.ca.arcflash.webservice.edge.license;

import java.io.Serializable;

/**
 * The console's answer to a licence check: the current licence and its state, or the licence that
 * is required, with the machine, the client type, the licences used and the sockets counted.
 */
public class LicenseCheckResultV2 implements Serializable {
	private static final long serialVersionUID = 1L;
	private LicenseDef license;
	private LICENSEDSTATUS state;
	private String machine_name;
	private LicenseDef.UDP_CLIENT_TYPE clientType;
	private int used_num;
	private int socketCnt;
	private LicenseDef lic_required;

	public LicenseDef getLicense() {
		return license;
	}

	public void setLicense(LicenseDef license) {
		this.license = license;
	}

	public LICENSEDSTATUS getState() {
		return state;
	}

	public void setState(LICENSEDSTATUS state) {
		this.state = state;
	}

	public String getMachine_name() {
		return machine_name;
	}

	public void setMachine_name(String machine_name) {
		this.machine_name = machine_name;
	}

	public LicenseDef.UDP_CLIENT_TYPE getClientType() {
		return clientType;
	}

	public void setClientType(LicenseDef.UDP_CLIENT_TYPE clientType) {
		this.clientType = clientType;
	}

	public int getUsed_num() {
		return used_num;
	}

	public void setUsed_num(int used_num) {
		this.used_num = used_num;
	}

	public int getSocketCnt() {
		return socketCnt;
	}

	public void setSocketCnt(int socketCnt) {
		this.socketCnt = socketCnt;
	}

	public LicenseDef getLic_required() {
		return lic_required;
	}

	public void setLic_required(LicenseDef lic_required) {
		this.lic_required = lic_required;
	}
}
