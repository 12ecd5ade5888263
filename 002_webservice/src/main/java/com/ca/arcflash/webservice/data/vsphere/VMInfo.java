/*
 * Carries one VM's details to the console as XML through JAXB. Five fields have getters and
 * setters, and the other fourteen have only setters. Because binding goes by field, the
 * setter-only values still reach the XML. Each element is named after its field, so renaming a
 * field changes the wire format.
 */
package com.ca.arcflash.webservice.data.vsphere;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A VM as the console learns of it in an auto-protection change; every field travels to the
 * console, so it is bound by field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VMInfo
{
	private String vmInstanceUUID;
	private String vmUUID;
	private String vmName;
	private String vmEsxHost;
	private String vmMorIDPath;
	private String connectionState;
	/**
	 * Primitive fields such as this one are always written, as 0 or false when never set. The
	 * String and List fields are left out while they are null.
	 */
	private int cpuSocketCount;
	private boolean essentialLicense;
	/**
	 * Null by default, which writes no elements. Otherwise JAXB writes each string as its own
	 * repeated ipAddresses element.
	 */
	private List<String> ipAddresses;
	/**
	 * The setter is named setIVM, yet the XML element is ivm, because binding reads the field and
	 * not the property name.
	 */
	private boolean ivm;
	private boolean managedByVCloud;
	private long memoryMB;
	/**
	 * As with ivm, setUEFI and setVCM feed fields named uefi and vcm, and the XML carries those
	 * field names.
	 */
	private boolean uefi;
	private boolean vcm;
	private String vmCluster;
	private String vmGuestOS;
	private String vmHostName;
	private String vmVersion;
	private String vmVMX;

	public String getVmInstanceUUID() {
		return vmInstanceUUID;
	}

	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}

	public String getVmName() {
		return vmName;
	}

	public void setVmName(String vmName) {
		this.vmName = vmName;
	}

	public String getVmEsxHost() {
		return vmEsxHost;
	}

	public void setVmEsxHost(String vmEsxHost) {
		this.vmEsxHost = vmEsxHost;
	}

	public String getVmMorIDPath() {
		return vmMorIDPath;
	}

	public void setVmMorIDPath(String vmMorIDPath) {
		this.vmMorIDPath = vmMorIDPath;
	}

	public String getVmUUID() {
		return vmUUID;
	}

	public void setVmUUID(String vmUUID) {
		this.vmUUID = vmUUID;
	}

	public void setConnectionState(String connectionState) {
		this.connectionState = connectionState;
	}

	public void setCpuSocketCount(int cpuSocketCount) {
		this.cpuSocketCount = cpuSocketCount;
	}

	public void setEssentialLicense(boolean essentialLicense) {
		this.essentialLicense = essentialLicense;
	}

	public void setIpAddresses(List<String> ipAddresses) {
		this.ipAddresses = ipAddresses;
	}

	public void setIVM(boolean ivm) {
		this.ivm = ivm;
	}

	public void setManagedByVCloud(boolean managedByVCloud) {
		this.managedByVCloud = managedByVCloud;
	}

	public void setMemoryMB(long memoryMB) {
		this.memoryMB = memoryMB;
	}

	public void setUEFI(boolean uefi) {
		this.uefi = uefi;
	}

	public void setVCM(boolean vcm) {
		this.vcm = vcm;
	}

	public void setVmCluster(String vmCluster) {
		this.vmCluster = vmCluster;
	}

	public void setVmGuestOS(String vmGuestOS) {
		this.vmGuestOS = vmGuestOS;
	}

	public void setVmHostName(String vmHostName) {
		this.vmHostName = vmHostName;
	}

	public void setVmVersion(String vmVersion) {
		this.vmVersion = vmVersion;
	}

	public void setVmVMX(String vmVMX) {
		this.vmVMX = vmVMX;
	}
}
