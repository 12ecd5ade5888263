package com.ca.arcflash.webservice.service.internal;

import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.service.extend.ExtendServiceUtil;

import java.io.File;

import javax.xml.bind.JAXB;

/**
 * Reads and writes the scheduled export (copy recovery points) settings of one vSphere or
 * Hyper-V node; its secrets are kept encrypted in the file.
 */
public class ScheduledExportConfigurationXMLDAO extends XMLDAO
{
	public ScheduledExportConfiguration get(String fullPath) throws Exception
	{
		ScheduledExportConfiguration configuration = JAXB.unmarshal(new File(fullPath), ScheduledExportConfiguration.class);
		ExtendServiceUtil.decrypt(configuration);
		return configuration;
	}

	/** Encrypts the secrets of configuration in place, then writes it. */
	public void save(ScheduledExportConfiguration configuration, String fullPath) throws Exception
	{
		ExtendServiceUtil.encrypt(configuration);
		JAXB.marshal(configuration, new File(fullPath));
	}
}
