package com.ca.arcflash.common;

import com.ca.arcflash.webservice.service.ServiceContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * STAND-IN for the Windows registry. Values come from REGISTRY_FILE in the config folder, one line
 * per value: {@code <key path>\<value name>=<value>} (written as Properties.store writes it); a
 * missing file or value reads as null.
 */
public class WindowsRegistry
{
	public static final String REGISTRY_FILE = "registry.properties";
	private final Properties values = new Properties();
	private final List<String> openKeys = new ArrayList<String>();

	public WindowsRegistry()
	{
		File file = new File(ServiceContext.getInstance().getConfigFolderPath(), REGISTRY_FILE);
		try (InputStream in = new FileInputStream(file))
		{
			values.load(in);
		}
		catch (Exception e)
		{
			values.clear();
		}
	}

	public int openKey(String path)
	{
		openKeys.add(path);
		return openKeys.size();
	}

	public String getValue(int key, String name)
	{
		return values.getProperty(openKeys.get(key - 1) + "\\" + name);
	}

	public void closeKey(int key)
	{
		openKeys.set(key - 1, null);
	}
}
