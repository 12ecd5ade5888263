package com.ca.arcflash.ha.vmwaremanager;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * STAND-IN for the details vCenter reports of a VM, read from the attributes of a VM Entity
 * element of the inventory file (uuid, vmx, esxHost, guestOS, hostName, version, cluster,
 * memoryMB, cpuSocketCount, connectionState, ipAddresses as a comma list, and the flags).
 */
public class VM_Info
{
	private final Element e;

	VM_Info(Element vmEntity)
	{
		e = vmEntity;
	}

	private boolean flag(String name)
	{
		return Boolean.parseBoolean(e.getAttribute(name));
	}

	private long number(String name)
	{
		String value = e.getAttribute(name);
		return value.isEmpty() ? 0 : Long.parseLong(value);
	}

	public String getVMvmInstanceUUID() { return e.getAttribute("uuid"); }
	public String getVMName() { return e.getAttribute("name"); }
	public String getVMVMX() { return e.getAttribute("vmx"); }
	public String getvmEsxHost() { return e.getAttribute("esxHost"); }
	public String getvmGuestOS() { return e.getAttribute("guestOS"); }
	public String getVMHostName() { return e.getAttribute("hostName"); }
	public String getVmVersion() { return e.getAttribute("version"); }
	public String getVmCluster() { return e.getAttribute("cluster"); }
	public String getConnectionState() { return e.getAttribute("connectionState"); }
	public long getMemoryMB() { return number("memoryMB"); }
	public int getCpuSocketCount() { return (int) number("cpuSocketCount"); }

	public List<String> getIpAddresses()
	{
		String ips = e.getAttribute("ipAddresses");
		return ips.isEmpty() ? Arrays.<String>asList() : Arrays.asList(ips.split(","));
	}

	public boolean isVCM() { return flag("vcm"); }
	public boolean isIVM() { return flag("ivm"); }
	public boolean isARVM() { return flag("arvm"); }
	public boolean isIVMLinux() { return flag("ivmLinux"); }
	public boolean isVSBVM() { return flag("vsbvm"); }
	public boolean isARVMLinux() { return flag("arvmLinux"); }
	public boolean isEssentialLicense() { return flag("essentialLicense"); }
	public boolean isManagedByVCloud() { return flag("managedByVCloud"); }
	public boolean isUEFI() { return flag("uefi"); }
}
