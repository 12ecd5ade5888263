/*
 * Holds one VM or group record of a plan as a plain bean. It carries the identity (instance and
 * group UUIDs, the group flag, the hypervisor kind as an int), the hypervisor server connection,
 * the destination and its credentials, and auto-protection data. Nothing is validated or derived:
 * each field is read back exactly as it was set. vmType holds an int rather than the nested Type
 * enum.
 */
package com.ca.arcflash.webservice.data.vsphere;

import com.ca.arcflash.instantvm.AutoProtecteeInfo;

/**
 * A VM or a group (container) record of a vSphere or Hyper-V plan, kept in the node's cfg file.
 * On a group record, instanceUUID is the container's MOR id and groupInstanceUUID the group's own
 * UUID; a member VM carries its group's UUID in groupInstanceUUID.
 */
public class BackupVM
{
	/** Only the ordinal is stored (vmType), so the order of the constants is part of the file format. */
	public enum Type { VMware, HyperV }

	private String instanceUUID;
	private String groupInstanceUUID;
	/**
	 * When true, instanceUUID and groupInstanceUUID take their group meanings. When false, the
	 * record is a member VM. It defaults to false.
	 */
	private boolean groupConfig;
	/**
	 * Worked case: Type.VMware.ordinal() is 0 and Type.HyperV.ordinal() is 1, so a record with
	 * vmType 1 reads back as Hyper-V. The setter accepts any other int without a check.
	 */
	private int vmType;
	private String vmName;
	private String vmVMX;
	private String esxServerName;
	private String esxUsername;
	/**
	 * The server and destination credentials are held as the caller passes them. This class
	 * neither encodes nor checks them.
	 */
	private String esxPassword;
	private String protocol;
	/**
	 * It stays 0 until it is set. The setter does no range check, so the caller has to supply a
	 * usable port.
	 */
	private int port;
	private String nodePath;
	private String destination;
	private String desUsername;
	private String desPassword;
	/**
	 * The array is stored and returned by reference, so changes to its elements through either
	 * side show in this record. Null is the default and is allowed.
	 */
	private AutoProtecteeInfo[] excludeList;
	/**
	 * The setter accepts any long, and no meaning is given to its values here.
	 */
	private long autoProtctionVMWareViewType;

	public String getInstanceUUID() {
		return instanceUUID;
	}

	public void setInstanceUUID(String instanceUUID) {
		this.instanceUUID = instanceUUID;
	}

	public String getGroupInstanceUUID() {
		return groupInstanceUUID;
	}

	public void setGroupInstanceUUID(String groupInstanceUUID) {
		this.groupInstanceUUID = groupInstanceUUID;
	}

	public boolean isGroupConfig() {
		return groupConfig;
	}

	public void setGroupConfig(boolean groupConfig) {
		this.groupConfig = groupConfig;
	}

	public int getVmType() {
		return vmType;
	}

	public void setVmType(int vmType) {
		this.vmType = vmType;
	}

	public String getVmName() {
		return vmName;
	}

	public void setVmName(String vmName) {
		this.vmName = vmName;
	}

	public String getVmVMX() {
		return vmVMX;
	}

	public void setVmVMX(String vmVMX) {
		this.vmVMX = vmVMX;
	}

	public String getEsxServerName() {
		return esxServerName;
	}

	public void setEsxServerName(String esxServerName) {
		this.esxServerName = esxServerName;
	}

	public String getEsxUsername() {
		return esxUsername;
	}

	public void setEsxUsername(String esxUsername) {
		this.esxUsername = esxUsername;
	}

	public String getEsxPassword() {
		return esxPassword;
	}

	public void setEsxPassword(String esxPassword) {
		this.esxPassword = esxPassword;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getNodePath() {
		return nodePath;
	}

	public void setNodePath(String nodePath) {
		this.nodePath = nodePath;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getDesUsername() {
		return desUsername;
	}

	public void setDesUsername(String desUsername) {
		this.desUsername = desUsername;
	}

	public String getDesPassword() {
		return desPassword;
	}

	public void setDesPassword(String desPassword) {
		this.desPassword = desPassword;
	}

	public AutoProtecteeInfo[] getExcludeList() {
		return excludeList;
	}

	public void setExcludeList(AutoProtecteeInfo[] excludeList) {
		this.excludeList = excludeList;
	}

	public long getAutoProtctionVMWareViewType() {
		return autoProtctionVMWareViewType;
	}

	public void setAutoProtctionVMWareViewType(long autoProtctionVMWareViewType) {
		this.autoProtctionVMWareViewType = autoProtctionVMWareViewType;
	}
}
