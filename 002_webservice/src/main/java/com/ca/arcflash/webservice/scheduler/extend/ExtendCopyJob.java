package com.ca.arcflash.webservice.scheduler.extend;

import com.ca.arcflash.webservice.data.backup.BackupEmail;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.scheduler.BaseJob;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * A copy of a recovery point of an extended plan, run by Quartz from the job data its copy
 * service stores: "Job" (the CopyJob), "planGlobalGuid", "nodeUUID", "NativeFacade",
 * "D2DServerName", "onDemandJob", "launchByRPS" and "jobType" (a Long).
 */
public abstract class ExtendCopyJob extends BaseJob {

	protected final Logger logger = Logger.getLogger(getClass());
	protected CopyJob job;
	protected String planGlobalGuid;
	private long jobStatus;

	/** The mail settings of the plan. */
	abstract BackupEmail getEmailSettings();

	/** Fills a scheduled job with the session to copy; false when there is none to copy now. */
	abstract boolean canCopyJobBeSubmitted(CopyJob copyJob, String nodeUUID);

	/**
	 * Runs the copy in the engine and waits for its end, then calls afterComplete(JJobMonitor)
	 * once. A scheduled job that has nothing to copy ends here without it.
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap jobData = context.getMergedJobDataMap();
		job = (CopyJob) jobData.get("Job");
		planGlobalGuid = jobData.getString("planGlobalGuid");
		String nodeUUID = jobData.getString("nodeUUID");
		NativeFacade nativeFacade = (NativeFacade) jobData.get("NativeFacade");
		logger.info("Copy job of type " + jobData.getLong("jobType") + " starts for " + jobData.getString("D2DServerName")
				+ " (node " + nodeUUID + ", launched by RPS: " + jobData.get("launchByRPS") + ")");
		// The plan and node travel as job data, while the copy service reads them from the job.
		if (job.getPlanGlobalUUID() == null)
			job.setPlanGlobalUUID(planGlobalGuid);
		if (job.getVmInstanceUUID() == null)
			job.setVmInstanceUUID(nodeUUID);
		// An ad hoc job was prepared when it was submitted; a scheduled one learns its session here.
		if (!job.isAdhoc() && !canCopyJobBeSubmitted(job, nodeUUID)) {
			logger.info("No session of node " + nodeUUID + " to copy now");
			return;
		}
		JJobMonitor jJM = nativeFacade.copySession(job);
		jobStatus = jJM.getUlJobStatus();
		afterComplete(jJM);
	}

	/** The engine's final status of the copy. */
	protected long getJobStatus() {
		return jobStatus;
	}

	protected void afterComplete(JJobMonitor jJM) {
		logger.info("Copy of session " + job.getSessionNumber() + " to " + job.getDestinationPath() + " ended with status "
				+ jJM.getUlJobStatus());
	}

	/** What follows a copy: the next copy of the chain, or the release of an ad hoc job. */
	protected abstract void afterComplete();
}
