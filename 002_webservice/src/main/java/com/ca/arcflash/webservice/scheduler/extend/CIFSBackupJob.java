/*
 * Each instance registers the copy service as its observer when it is built. execute reads the
 * node from the job data and finds that node's CIFS plan. It backs up the plan's first node and
 * keeps the plan and node in fields. It then notifies with the engine's result.
 * java.util.Observable passes the job itself to each observer, so the getters are where an
 * observer reads the plan and node from.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.scheduler.BaseJob;
import com.ca.arcflash.webservice.service.extend.CIFSBackupService;
import com.ca.arcflash.webservice.service.extend.CIFSCopyService;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * A backup of one node of a CIFS plan ("nodeUUID" in the job data) in the engine. At its end the
 * copy service is notified with the engine's JJobMonitor, and decides whether a copy follows.
 */
public class CIFSBackupJob extends BaseJob {

	private static final Logger logger = Logger.getLogger(CIFSBackupJob.class);
	/**
	 * Set only during execute, and stays null when no plan has the node.
	 */
	private String planGlobalGuid;
	private String nodeUUID;

	public CIFSBackupJob() {
		addObserver(CIFSCopyService.getInstance());
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap jobData = context.getMergedJobDataMap();
		nodeUUID = jobData.getString("nodeUUID");
		// True only for a Boolean TRUE in the job data; a missing key or a String "true" gives
		// false.
		manual = Boolean.TRUE.equals(jobData.get("onDemandJob"));
		CIFSBackupConfig conf = CIFSBackupService.getInstance().getCIFSBackupConfigByNodeUUID(nodeUUID);
		// Returning here skips the notification, so no copy follows a node that has no plan.
		if (conf == null) {
			logger.error("No CIFS plan has the node " + nodeUUID);
			return;
		}
		planGlobalGuid = conf.getPlanGlobalGuid();
		// Only the first node of the plan is backed up; an empty node list throws
		// IndexOutOfBoundsException.
		CIFSNode node = conf.getCIFSNodeList().get(0);
		JJobMonitor jJM = CIFSBackupService.getInstance().getNativeFacade().backupCIFSNode(node.getPath(), node.getDestination());
		logger.info("Backup of node " + nodeUUID + " ended with status " + jJM.getUlJobStatus());
		// Without setChanged, notifyObservers does nothing and the copy service never hears of the
		// backup.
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
