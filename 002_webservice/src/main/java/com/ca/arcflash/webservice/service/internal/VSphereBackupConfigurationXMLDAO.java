package com.ca.arcflash.webservice.service.internal;

import com.ca.arcflash.webservice.data.vsphere.BackupVM;
import com.ca.arcflash.webservice.data.vsphere.VMBackupConfiguration;
import com.ca.arcflash.webservice.data.vsphere.VSphereBackupConfiguration;

import java.io.File;

import javax.xml.bind.JAXB;

/**
 * Reads and writes the cfg file of one node (VM or group record) of a vSphere or Hyper-V plan.
 */
public class VSphereBackupConfigurationXMLDAO extends XMLDAO
{
	public VMBackupConfiguration get(String path)
	{
		return JAXB.unmarshal(new File(path), VMBackupConfiguration.class);
	}

	public void save(VMBackupConfiguration configuration, String path)
	{
		JAXB.marshal(configuration, new File(path));
	}

	/**
	 * The plan of a node's cfg: its identity and settings, without nodes.
	 */
	public VSphereBackupConfiguration VMConfigToVSphereConfig(VMBackupConfiguration cfg)
	{
		VSphereBackupConfiguration conf = new VSphereBackupConfiguration();
		conf.setPlanName(cfg.getPlanName());
		conf.setPlanUUID(cfg.getPlanGUID());
		conf.setPlanGlobalUUID(cfg.getPlanGlobalGUID());
		conf.setBackupInterval(cfg.getBackupInterval());
		conf.setBackupType(cfg.getBackupType());
		return conf;
	}

	/**
	 * The cfg of one node of the plan.
	 */
	public VMBackupConfiguration VSphereConfigToVMConfig(VSphereBackupConfiguration conf, BackupVM backupVM)
	{
		VMBackupConfiguration cfg = new VMBackupConfiguration();
		cfg.setPlanName(conf.getPlanName());
		cfg.setPlanGUID(conf.getPlanUUID());
		cfg.setPlanGlobalGUID(conf.getPlanGlobalUUID());
		cfg.setBackupInterval(conf.getBackupInterval());
		cfg.setBackupType(conf.getBackupType());
		cfg.setBackupVM(backupVM);
		return cfg;
	}
}
