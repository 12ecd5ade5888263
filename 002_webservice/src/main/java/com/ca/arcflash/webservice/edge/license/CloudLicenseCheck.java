package com.ca.arcflash.webservice.edge.license;

/** What a cloud conversion-manager licence check asks for: the machine, the client type and the required feature. */
public class CloudLicenseCheck {
	private final MachineInfo machineInfo;
	private final LicenseDef.UDP_CLIENT_TYPE type;
	private final long required_feature;

	public CloudLicenseCheck(MachineInfo machineInfo, LicenseDef.UDP_CLIENT_TYPE type, long required_feature) {
		this.machineInfo = machineInfo;
		this.type = type;
		this.required_feature = required_feature;
	}

	public MachineInfo getMachineInfo() {
		return machineInfo;
	}

	public LicenseDef.UDP_CLIENT_TYPE getType() {
		return type;
	}

	public long getRequired_feature() {
		return required_feature;
	}
}
