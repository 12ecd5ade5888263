package com.ca.arcflash.webservice.scheduler;

import com.ca.arcflash.webservice.data.vsphere.BackupVM;
import com.ca.arcflash.webservice.data.vsphere.VirtualMachine;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.VSphereService;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The Quartz job of a vSphere or Hyper-V node, named by "vm" in the job data. For a group record it
 * runs the group's discovery, which launches the backups of its VMs; for a VM it runs the backup
 * in the engine ("jobType", "jobName", "scheduled", "jobID", "scheduleType").
 */
public class VSphereBackupJob implements Job
{
	private static final Logger logger = Logger.getLogger(VSphereBackupJob.class);

	@Override
	public void execute(JobExecutionContext ctx) throws JobExecutionException
	{
		JobDataMap data = ctx.getJobDetail().getJobDataMap();
		try
		{
			BackupVM bkvm = VSphereService.getInstance().getVMBackupConfiguration((VirtualMachine) data.get("vm")).getBackupVM();
			if (bkvm.isGroupConfig())
			{
				VSPhereJobLauncherForGroupOrSingleVM.startBackendCheckingThread(ctx);
				return;
			}
			VSphereService.getInstance().getNativeFacade().backupVM(bkvm, data.getInt("jobType"), data.getString("jobName"),
					data.getBoolean("scheduled"), data.getLong("jobID"), data.getInt("scheduleType"));
		}
		catch (ServiceException e)
		{
			logger.error("VSphereBackupJob failed", e);
			throw new JobExecutionException(e);
		}
	}
}
