package com.ca.arcflash.webservice.service;

import com.ca.arcflash.webservice.data.vsphere.BackupVM;
import com.ca.arcflash.webservice.data.vsphere.VMBackupConfiguration;
import com.ca.arcflash.webservice.data.vsphere.VSphereBackupConfiguration;
import com.ca.arcflash.webservice.data.vsphere.VirtualMachine;
import com.ca.arcflash.webservice.scheduler.VSphereBackupJob;
import com.ca.arcflash.webservice.service.internal.VSphereBackupConfigurationXMLDAO;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * vSphere and Hyper-V plans: the cfg file of each node (VM or group record) in the vSphere cfg
 * folder, and the Quartz jobs (VSphereBackupJob) that back up a VM or run a group's discovery.
 * Each group's jobs sit in the Quartz job group named by the group's UUID.
 */
public class VSphereService extends BaseService
{
	private static final Logger logger = Logger.getLogger(VSphereService.class);
	private static final VSphereService instance = new VSphereService();
	/** Period schedules, shortest first; a longer period gives a higher schedule type. */
	private static final String[] PERIOD_IDENTITIES = {"daily", "weekly", "monthly", "annually"};
	private static final String BACKUP_JOB_GROUP = "VSphereBackupJobGroup";
	private final VSphereBackupConfigurationXMLDAO backupConfigurationDAO = new VSphereBackupConfigurationXMLDAO();
	private Scheduler scheduler;

	private VSphereService()
	{
		Properties props = new Properties();
		props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "VSphereScheduler");
		props.setProperty(StdSchedulerFactory.PROP_SCHED_MAKE_SCHEDULER_THREAD_DAEMON, "true");
		props.setProperty("org.quartz.threadPool.threadCount", "5");
		props.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
		try
		{
			scheduler = new StdSchedulerFactory(props).getScheduler();
			scheduler.start();
		}
		catch (SchedulerException e)
		{
			logger.error("Fail to start the vSphere scheduler", e);
		}
	}

	public static VSphereService getInstance()
	{
		return instance;
	}

	public void destroy()
	{
		try
		{
			scheduler.shutdown();
		}
		catch (SchedulerException e)
		{
			logger.warn("destroy error, Fail to stop Quartz Scheduler: " + e.getMessage());
		}
	}

	private String getConfigurationFilePath(String instanceUUID)
	{
		return ServiceContext.getInstance().getVsphereBackupConfigurationFolderPath() + File.separator + instanceUUID + ".xml";
	}

	public VMBackupConfiguration getVMBackupConfiguration(VirtualMachine vm) throws ServiceException
	{
		return getBackupConfiguration(vm.getVmInstanceUUID());
	}

	/**
	 * The cfg of a member VM (by its instance UUID) or of a group record (by the group's UUID).
	 */
	public VMBackupConfiguration getBackupConfiguration(String instanceUUID) throws ServiceException
	{
		try
		{
			return backupConfigurationDAO.get(getConfigurationFilePath(instanceUUID));
		}
		catch (Exception e)
		{
			logger.error("getBackupConfiguration() " + instanceUUID, e);
			throw generateInternalErrorAxisFault();
		}
	}

	/**
	 * Writes one cfg file per node of the plan: a group record's file is named by the group's UUID,
	 * a VM's by its instance UUID. No schedule is made for member VMs; their group's job backs
	 * them up.
	 */
	public void saveVSphereBackupConfiguration(VSphereBackupConfiguration conf) throws ServiceException
	{
		try
		{
			new File(ServiceContext.getInstance().getVsphereBackupConfigurationFolderPath()).mkdirs();
			for (BackupVM bkvm : conf.getBackupVMList())
			{
				String name = bkvm.isGroupConfig() ? bkvm.getGroupInstanceUUID() : bkvm.getInstanceUUID();
				backupConfigurationDAO.save(backupConfigurationDAO.VSphereConfigToVMConfig(conf, bkvm), getConfigurationFilePath(name));
			}
		}
		catch (Exception e)
		{
			logger.error("saveVSphereBackupConfiguration()", e);
			throw generateInternalErrorAxisFault();
		}
	}

	/**
	 * The schedule type of a period schedule: 1 daily, 2 weekly, 3 monthly, 4 annually; 0 for
	 * anything else.
	 */
	public int getRetentionValue(String periodRetentionIdentity)
	{
		for (int i = 0; i < PERIOD_IDENTITIES.length; i++)
		{
			if (PERIOD_IDENTITIES[i].equalsIgnoreCase(periodRetentionIdentity))
				return i + 1;
		}
		return 0;
	}

	/**
	 * Schedules the discovery job of every group record in the cfg folder: it runs every
	 * backupInterval minutes of the plan, the first time one interval from now. The start calls it.
	 */
	public void scheduleGroupJobs()
	{
		File[] files = new File(ServiceContext.getInstance().getVsphereBackupConfigurationFolderPath()).listFiles();
		if (files == null)
			return;
		for (File file : files)
		{
			String filename = file.getName();
			if (filename.length() != 40 || !filename.endsWith(".xml"))
				continue;
			try
			{
				VMBackupConfiguration cfg = getBackupConfiguration(filename.substring(0, 36));
				BackupVM group = cfg.getBackupVM();
				if (!group.isGroupConfig() || cfg.getBackupInterval() <= 0)
					continue;
				JobDetail job = newGroupJob(group.getGroupInstanceUUID(), "Scheduled", cfg.getBackupType());
				long interval = cfg.getBackupInterval() * 60000L;
				scheduler.scheduleJob(job, TriggerBuilder.newTrigger().forJob(job).startAt(new Date(System.currentTimeMillis() + interval))
						.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(interval).repeatForever()).build());
				logger.info("Scheduled the discovery of group " + group.getGroupInstanceUUID() + " every " + cfg.getBackupInterval() + " minutes");
			}
			catch (Exception e)
			{
				logger.error("Fail to schedule the group of " + filename, e);
			}
		}
	}

	/**
	 * Runs a group's discovery and backups now, with the job type and period schedule given
	 * (periodRetentionIdentity may be null).
	 */
	public void runGroupJobNow(String groupInstanceUUID, int jobType, String periodRetentionIdentity) throws ServiceException
	{
		try
		{
			JobDetail job = newGroupJob(groupInstanceUUID, "Manual" + System.nanoTime(), jobType);
			job.getJobDataMap().put("manualFlag", true);
			if (periodRetentionIdentity != null)
				job.getJobDataMap().put("periodRetentionIdentity", periodRetentionIdentity);
			scheduler.scheduleJob(job, TriggerBuilder.newTrigger().forJob(job).startNow().build());
		}
		catch (SchedulerException e)
		{
			logger.error("runGroupJobNow()", e);
			throw generateInternalErrorAxisFault();
		}
	}

	private JobDetail newGroupJob(String groupInstanceUUID, String name, int jobType)
	{
		VirtualMachine vm = new VirtualMachine();
		vm.setVmInstanceUUID(groupInstanceUUID);
		JobDetail job = JobBuilder.newJob(VSphereBackupJob.class).withIdentity(name, groupInstanceUUID)
				.usingJobData("jobType", Integer.valueOf(jobType)).build();
		job.getJobDataMap().put("vm", vm);
		return job;
	}

	/**
	 * Removes the group's scheduled discovery jobs; its cfg files stay.
	 */
	public void cleanSchedule(String groupInstanceUUID)
	{
		try
		{
			scheduler.deleteJobs(new ArrayList<JobKey>(scheduler.getJobKeys(GroupMatcher.jobGroupEquals(groupInstanceUUID))));
		}
		catch (SchedulerException e)
		{
			logger.error("cleanSchedule() " + groupInstanceUUID, e);
		}
	}

	/**
	 * Launches a backup of the VM now. jobID 0 lets the engine number the job; scheduleType is the
	 * period schedule type (getRetentionValue) of the run that launched it.
	 */
	public void backupVM(int jobType, String jobName, VirtualMachine vm, boolean scheduled, Date startTime, long jobID, int scheduleType) throws ServiceException
	{
		try
		{
			JobDetail job = JobBuilder.newJob(VSphereBackupJob.class)
					.withIdentity(vm.getVmInstanceUUID() + System.nanoTime(), BACKUP_JOB_GROUP)
					.usingJobData("jobType", Integer.valueOf(jobType)).usingJobData("jobName", jobName)
					.usingJobData("scheduled", scheduled).usingJobData("jobID", jobID)
					.usingJobData("scheduleType", Integer.valueOf(scheduleType)).build();
			job.getJobDataMap().put("vm", vm);
			TriggerBuilder<?> trigger = TriggerBuilder.newTrigger().forJob(job);
			scheduler.scheduleJob(job, (startTime == null ? trigger.startNow() : trigger.startAt(startTime)).build());
		}
		catch (SchedulerException e)
		{
			logger.error("backupVM()", e);
			throw generateInternalErrorAxisFault();
		}
	}
}
