package com.ca.arcflash.instantvm;

/**
 * Kind of hypervisor that an auto-protected group lives on.
 */
public enum HypervisorType
{
	VMWARE,
	HYPERV
}
