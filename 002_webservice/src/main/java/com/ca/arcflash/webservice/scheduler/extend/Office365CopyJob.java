package com.ca.arcflash.webservice.scheduler.extend;

import com.ca.arcflash.webservice.data.backup.BackupEmail;
import com.ca.arcflash.webservice.data.backup.extend.Office365BackupConfig;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.service.extend.Office365BackupService;
import com.ca.arcflash.webservice.service.extend.Office365CopyService;
import com.ca.arcflash.webservice.util.CRPUtil;

/**
 * A copy of a recovery point of an Office 365 plan, the counterpart of CIFSCopyJob for
 * Office365CopyService: a scheduled copy queues the next one until no session is left.
 */
public class Office365CopyJob extends ExtendCopyJob {

	@Override
	BackupEmail getEmailSettings() {
		Office365BackupConfig office365BackupConfig = Office365BackupService.getInstance().getOffice365BackupConfig(planGlobalGuid);
		if (office365BackupConfig != null) {
			return office365BackupConfig.getEmail();
		}
		return null;
	}

	@Override
	boolean canCopyJobBeSubmitted(CopyJob copyJob, String nodeUUID) {
		return Office365CopyService.getInstance().canCopyJobBeSubmitted(copyJob, nodeUUID);
	}

	@Override
	protected void afterComplete(JJobMonitor jJM) {
		super.afterComplete(jJM);
		afterComplete();
	}

	/**
	 * An ad hoc job releases its lock. A scheduled one that did not end with status 7 or 3 queues
	 * the next copy, with an advanced schedule only while now is inside its time range.
	 */
	@Override
	protected void afterComplete() {
		if (job.isAdhoc()) {
			try {
				Office365CopyService.getInstance().getNativeFacade().removeAdhocLock(job);
			} catch (Throwable t) {
				logger.error("Failed to remove Adhoc Lock for Office365 Copy Job", t);
			}
			return;
		}
		if (getJobStatus() != 7L && getJobStatus() != NativeFacade.JOB_STATUS_FAILED) {
			if (!CRPUtil.hasAdvanceSchedule(job.getSchedule()) || CRPUtil.isInScheduleTimeRange(job.getSchedule())) {
				submitAgain();
			} else {
				logger.info("Copy Job is successful, ScheduleTimeRange is pass, so doesn't call submitCopyJob() for next trigger");
			}
		}
	}

	/** Waits 60 seconds, then submits the next copy of the node; an interrupt ends the chain unsubmitted. */
	public void submitAgain() {
		try {
			Thread.sleep(60000);
		} catch (InterruptedException e) {
			logger.error("sleep error after one job" + e);
			Thread.currentThread().interrupt();
			return;
		}
		logger.info("Copy Job is successful so calling submitCopyJob() again for next trigger");
		Office365CopyService.getInstance().submitCopyJob(job.getPlanGlobalUUID(), job.getVmInstanceUUID());
	}
}
