package com.ca.arcflash.common;

/**
 * STAND-IN for the agent's Windows registry key names (see WindowsRegistry).
 */
public class CommonRegistryKey
{
	public static String getD2DRegistryRoot()
	{
		return "SOFTWARE\\D2D";
	}
}
