package com.ca.arcflash.webservice.scheduler.extend;

import com.ca.arcflash.webservice.data.backup.extend.Office365BackupConfig;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.scheduler.BaseJob;
import com.ca.arcflash.webservice.service.extend.Office365BackupService;
import com.ca.arcflash.webservice.service.extend.Office365CopyService;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * A backup of one node of an Office 365 plan ("nodeUUID" in the job data) in the engine. At its
 * end the copy service is notified with the engine's JJobMonitor, and decides whether a copy
 * follows.
 */
public class Office365BackupJob extends BaseJob {

	private static final Logger logger = Logger.getLogger(Office365BackupJob.class);
	private String planGlobalGuid;
	private String nodeUUID;

	public Office365BackupJob() {
		addObserver(Office365CopyService.getInstance());
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap jobData = context.getMergedJobDataMap();
		nodeUUID = jobData.getString("nodeUUID");
		manual = Boolean.TRUE.equals(jobData.get("onDemandJob"));
		Office365BackupConfig conf = Office365BackupService.getInstance().getOffice365BackupConfigByNodeUUID(nodeUUID);
		if (conf == null) {
			logger.error("No Office 365 plan has the node " + nodeUUID);
			return;
		}
		planGlobalGuid = conf.getPlanGlobalGuid();
		JJobMonitor jJM = Office365BackupService.getInstance().getNativeFacade()
				.backupOffice365Node(conf.getOffice365NodeList().get(0).getDestination());
		logger.info("Backup of node " + nodeUUID + " ended with status " + jJM.getUlJobStatus());
		setChanged();
		notifyObservers(jJM);
	}

	public String getPlanGlobalGuid() {
		return planGlobalGuid;
	}

	public String getNodeUUID() {
		return nodeUUID;
	}
}
