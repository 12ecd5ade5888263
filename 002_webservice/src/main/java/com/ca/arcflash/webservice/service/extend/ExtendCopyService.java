package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.service.BaseService;

import java.util.Observer;

import org.quartz.JobDetail;

/**
 * Base of the copy services of extended plans. A copy service observes the plans' backup jobs and
 * submits copies of their recovery points; CRPUtil builds a node's advanced copy schedule through
 * the members below.
 */
public abstract class ExtendCopyService extends BaseService implements Observer {

	/** True when the plan of the source has its copy configured and enabled. */
	public abstract boolean needRun(JobDependencySource source);

	/** A new durable copy job of the node's advanced schedule. */
	public abstract JobDetail createJobDetail(String nodeUUID);

	/** Deletes a job of an advanced schedule that addJobNames recorded. */
	public abstract void cleanSchedule(String deleteName);

	public abstract void addJobNames(String name);

	public abstract String getTriggerName();

	public abstract String getTriggerGroupName();

	/** Fills the job from the saved copy settings of the node's plan; false when it cannot. */
	public abstract boolean setCopyJobDetails(CopyJob job, String nodeUUID);

	/** The name of the node that its copy jobs log ("D2DServerName" of their job data). */
	public abstract String getServerName(String planGlobalGuid, String nodeUUID);
}
