package com.ca.arcflash.webservice.service.internal;

import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;

import java.io.File;

import javax.xml.bind.JAXB;

/**
 * Reads and writes the scheduled export (copy recovery points) settings of one vSphere or
 * Hyper-V node.
 */
public class ScheduledExportConfigurationXMLDAO extends XMLDAO
{
	public ScheduledExportConfiguration get(String fullPath)
	{
		return JAXB.unmarshal(new File(fullPath), ScheduledExportConfiguration.class);
	}

	public void save(ScheduledExportConfiguration configuration, String fullPath)
	{
		JAXB.marshal(configuration, new File(fullPath));
	}
}
