package com.ca.arcflash.ha.vmwaremanager;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN for a node of the vCenter inventory tree, built from an Entity element of the inventory
 * file: a container, or a VM leaf (type "VirtualMachine") with its VM_Info.
 */
public class VMwareInfrastructureEntityInfo
{
	private final String morId;
	private final String name;
	private final String type;
	private final List<VMwareInfrastructureEntityInfo> children = new ArrayList<VMwareInfrastructureEntityInfo>();
	private final VM_Info vmInfo;

	VMwareInfrastructureEntityInfo(Element entity, boolean withVMs, boolean withVmInfo)
	{
		morId = entity.getAttribute("morId");
		name = entity.getAttribute("name");
		type = entity.getAttribute("type");
		boolean isVM = "VirtualMachine".equalsIgnoreCase(type);
		vmInfo = isVM && withVmInfo ? new VM_Info(entity) : null;
		for (Node n = entity.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && (withVMs || !"VirtualMachine".equalsIgnoreCase(((Element) n).getAttribute("type"))))
				children.add(new VMwareInfrastructureEntityInfo((Element) n, withVMs, withVmInfo));
		}
	}

	public String getMorId() {
		return morId;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public List<VMwareInfrastructureEntityInfo> getChildren() {
		return children;
	}

	public VM_Info getVmInfo() {
		return vmInfo;
	}
}
