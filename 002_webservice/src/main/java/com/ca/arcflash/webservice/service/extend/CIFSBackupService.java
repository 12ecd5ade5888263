package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.service.BaseService;
import com.ca.arcflash.webservice.service.ServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The CIFS plans, read from {@code <planGlobalGuid>.xml} in the CIFS config folder, and the
 * scheduler that runs their jobs. Singleton, reached through getInstance().
 */
public class CIFSBackupService extends BaseService {

	private static final Logger logger = Logger.getLogger(CIFSBackupService.class);
	private static final String PLAN_SUFFIX = ".xml";
	private static final CIFSBackupService instance = new CIFSBackupService();
	private Scheduler otherScheduler;

	private CIFSBackupService() {
		Properties properties = new Properties();
		properties.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "CIFSOtherScheduler");
		properties.setProperty("org.quartz.threadPool.threadCount", "10");
		try {
			otherScheduler = new StdSchedulerFactory(properties).getScheduler();
		} catch (SchedulerException e) {
			logger.error("Fail to create the scheduler of CIFS plans", e);
		}
	}

	public static CIFSBackupService getInstance() {
		return instance;
	}

	/** The one scheduler of the CIFS plans' backup and copy jobs: the same on every call. */
	public Scheduler getOtherScheduler() {
		return otherScheduler;
	}

	/** The plan with all its nodes, or null when it has no file or the file cannot be read. */
	public CIFSBackupConfig getCIFSBackupConfig(String planGlobalGuid) {
		String fileName = ServiceContext.getInstance().getCIFSConfigFolderPath() + planGlobalGuid + PLAN_SUFFIX;
		if (!StringUtil.isExistingPath(fileName))
			return null;
		try {
			return JAXB.unmarshal(new File(fileName), CIFSBackupConfig.class);
		} catch (DataBindingException e) {
			logger.error("Fail to read the CIFS plan " + fileName, e);
			return null;
		}
	}

	/**
	 * The plan with the node as its only node, or null when the plan does not have it. A null
	 * node gives the whole plan.
	 */
	public CIFSBackupConfig getCIFSBackupConfig(String planGlobalGuid, String nodeUUID) {
		CIFSBackupConfig config = getCIFSBackupConfig(planGlobalGuid);
		if (config == null || nodeUUID == null)
			return config;
		config.getCIFSNodeList().removeIf(node -> !nodeUUID.equals(node.getNodeUUID()));
		return config.getCIFSNodeList().isEmpty() ? null : config;
	}

	/** The plan that has the node, with the node as its only node; null when none has it. */
	public CIFSBackupConfig getCIFSBackupConfigByNodeUUID(String nodeUUID) {
		for (String planGlobalGuid : getAllPlanGlobalGuids(ServiceContext.getInstance().getCIFSConfigFolderPath())) {
			CIFSBackupConfig config = getCIFSBackupConfig(planGlobalGuid, nodeUUID);
			if (config != null)
				return config;
		}
		return null;
	}

	public BackupConfiguration getBackupConfiguration(String planGlobalGuid) {
		return getCIFSBackupConfig(planGlobalGuid);
	}

	/**
	 * The GUIDs of the plans in the folder; the copy settings beside them (CIFSCopy_*.xml,
	 * Office365Copy_*.xml) are not plans. Names are joined to the folder as the services join
	 * them (folder + name), so where the folder's trailing "\" is not the system's separator they
	 * stand beside it, with the folder's name as prefix.
	 */
	public List<String> getAllPlanGlobalGuids(String folder) {
		File probe = new File(folder + "*");
		String prefix = probe.getName().substring(0, probe.getName().length() - 1);
		List<String> planGlobalGuids = new ArrayList<String>();
		File[] files = probe.getParentFile().listFiles();
		for (File file : files == null ? new File[0] : files) {
			String name = file.getName();
			if (file.isFile() && name.startsWith(prefix) && name.endsWith(PLAN_SUFFIX)
					&& !name.startsWith(prefix + CIFSCopyService.CONFIG_PREFIX)
					&& !name.startsWith(prefix + Office365CopyService.CONFIG_PREFIX))
				planGlobalGuids.add(name.substring(prefix.length(), name.length() - PLAN_SUFFIX.length()));
		}
		return planGlobalGuids;
	}
}
