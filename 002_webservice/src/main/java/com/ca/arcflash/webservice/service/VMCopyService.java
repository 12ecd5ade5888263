package com.ca.arcflash.webservice.service;

import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.vsphere.BackupVM;
import com.ca.arcflash.webservice.data.vsphere.VSphereBackupConfiguration;
import com.ca.arcflash.webservice.service.internal.ScheduledExportConfigurationXMLDAO;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;

/**
 * Scheduled export (copy recovery points) settings of vSphere and Hyper-V nodes, one file per node
 * in the vSphere export folder.
 */
public class VMCopyService extends BaseService
{
	private static final Logger logger = Logger.getLogger(VMCopyService.class);
	private static final VMCopyService instance = new VMCopyService();
	private final ScheduledExportConfigurationXMLDAO scheduledExportConfigurationXMLDAO = new ScheduledExportConfigurationXMLDAO();

	private VMCopyService()
	{
	}

	public static VMCopyService getInstance()
	{
		return instance;
	}

	/** The settings file of a node, as the group discovery names it. */
	public String getScheduledExportConfigurationFilePath(String instanceUUID)
	{
		return ServiceContext.getInstance().getVsphereScheduleExportConfigurationFolderPath() + "\\" + instanceUUID + ".xml";
	}

	/**
	 * Gives a VM of a plan the export settings of its group: the same settings, with the VM's own
	 * folder under the group's destination. groupCfg is left as it is.
	 */
	public void saveScheduledExportConfiguration(BackupVM vm, ScheduledExportConfiguration groupCfg, VSphereBackupConfiguration conf) throws ServiceException
	{
		try
		{
			StringWriter xml = new StringWriter();
			JAXB.marshal(groupCfg, xml);
			ScheduledExportConfiguration vmCfg = JAXB.unmarshal(new StringReader(xml.toString()), ScheduledExportConfiguration.class);
			vmCfg.setDestination(groupCfg.getDestination() + "\\" + vm.getVmName());
			vmCfg.setVmInstanceUUID(vm.getInstanceUUID());
			vmCfg.setPlanUUID(conf.getPlanUUID());
			vmCfg.setPlanGlobalUUID(conf.getPlanGlobalUUID());
			new File(ServiceContext.getInstance().getVsphereScheduleExportConfigurationFolderPath()).mkdirs();
			scheduledExportConfigurationXMLDAO.save(vmCfg, getScheduledExportConfigurationFilePath(vm.getInstanceUUID()));
			logger.info("Saved the scheduled export settings of " + vm.getVmName() + " to " + vmCfg.getDestination());
		}
		catch (Exception e)
		{
			logger.error("saveScheduledExportConfiguration()", e);
			throw generateInternalErrorAxisFault();
		}
	}
}
