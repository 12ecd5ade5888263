package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.extend.Office365BackupConfig;
import com.ca.arcflash.webservice.service.BaseService;
import com.ca.arcflash.webservice.service.ServiceContext;

import java.io.File;
import java.util.List;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;

/**
 * The Office 365 plans, read from {@code <planGlobalGuid>.xml} in the Office 365 config folder,
 * and the scheduler that runs their jobs. Singleton, reached through getInstance().
 */
public class Office365BackupService extends BaseService {

	private static final Logger logger = Logger.getLogger(Office365BackupService.class);
	private static final String PLAN_SUFFIX = ".xml";
	private static final Office365BackupService instance = new Office365BackupService();

	private Office365BackupService() {
	}

	public static Office365BackupService getInstance() {
		return instance;
	}

	/** The one scheduler of the extended plans' jobs, which the CIFS plans' jobs share. */
	public Scheduler getOtherScheduler() {
		return CIFSBackupService.getInstance().getOtherScheduler();
	}

	/** The plan with all its nodes, or null when it has no file or the file cannot be read. */
	public Office365BackupConfig getOffice365BackupConfig(String planGlobalGuid) {
		String fileName = ServiceContext.getInstance().getOffice365ConfigFolderPath() + planGlobalGuid + PLAN_SUFFIX;
		if (!StringUtil.isExistingPath(fileName))
			return null;
		try {
			return JAXB.unmarshal(new File(fileName), Office365BackupConfig.class);
		} catch (DataBindingException e) {
			logger.error("Fail to read the Office 365 plan " + fileName, e);
			return null;
		}
	}

	/**
	 * The plan with the node as its only node and the node's backup folder as its destination, or
	 * null when the plan does not have it. A null node gives the whole plan.
	 */
	public Office365BackupConfig getOffice365BackupConfig(String planGlobalGuid, String nodeUUID) {
		Office365BackupConfig config = getOffice365BackupConfig(planGlobalGuid);
		if (config == null || nodeUUID == null)
			return config;
		config.getOffice365NodeList().removeIf(node -> !nodeUUID.equals(node.getNodeUUID()));
		if (config.getOffice365NodeList().isEmpty())
			return null;
		config.setDestination(config.getOffice365NodeList().get(0).getDestination());
		return config;
	}

	/** The plan that has the node, with the node as its only node; null when none has it. */
	public Office365BackupConfig getOffice365BackupConfigByNodeUUID(String nodeUUID) {
		for (String planGlobalGuid : getAllPlanGlobalGuids(ServiceContext.getInstance().getOffice365ConfigFolderPath())) {
			Office365BackupConfig config = getOffice365BackupConfig(planGlobalGuid, nodeUUID);
			if (config != null)
				return config;
		}
		return null;
	}

	public BackupConfiguration getBackupConfiguration(String planGlobalGuid) {
		return getOffice365BackupConfig(planGlobalGuid);
	}

	/** The GUIDs of the plans in the folder, which the CIFS and Office 365 plans share. */
	public List<String> getAllPlanGlobalGuids(String folder) {
		return CIFSBackupService.getInstance().getAllPlanGlobalGuids(folder);
	}
}
