package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.webservice.data.NextScheduleEvent;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.BackupSchedule;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.scheduler.extend.CIFSBackupJob;
import com.ca.arcflash.webservice.scheduler.extend.CIFSMakeupProcessor;
import com.ca.arcflash.webservice.service.AbstractBackupService;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.internal.backup.CIFSBackupParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The CIFS plans, read from {@code <planGlobalGuid>.xml} in the CIFS config folder, and the
 * scheduler that runs their jobs: each node's backups by the plan's regular schedules.
 * Singleton, reached through getInstance().
 */
public class CIFSBackupService extends AbstractBackupService {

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

	@Override
	public Scheduler getBackupSchedule() {
		return otherScheduler;
	}

	/**
	 * At start: schedules the backups of each node of each enabled plan and makes up, once, a
	 * backup of the node that its schedule missed.
	 */
	public void startBackups() {
		CIFSMakeupProcessor makeupProcessor = new CIFSMakeupProcessor();
		for (String planGlobalGuid : getAllPlanGlobalGuids(ServiceContext.getInstance().getCIFSConfigFolderPath())) {
			CIFSBackupConfig plan = getCIFSBackupConfig(planGlobalGuid);
			if (plan == null || plan.isDisablePlan())
				continue;
			for (CIFSNode node : plan.getCIFSNodeList()) {
				try {
					scheduleBackups(plan, node.getNodeUUID());
				} catch (SchedulerException e) {
					logger.error("Fail to schedule the backups of node " + node.getNodeUUID(), e);
					continue;
				}
				CIFSBackupConfig singleNodeConfig = getCIFSBackupConfig(planGlobalGuid, node.getNodeUUID());
				// The makeup reads the recovery points at the configuration's destination; a CIFS
				// node's sessions are in its own folder.
				singleNodeConfig.setDestination(node.getDestination());
				makeupProcessor.dealWithMissedBackup(new CIFSBackupParameter(singleNodeConfig));
			}
		}
	}

	/** The node's backup job (named by the node) and a trigger (named by the node) for each enabled kind. */
	private void scheduleBackups(CIFSBackupConfig plan, String nodeUUID) throws SchedulerException {
		JobDetail job = JobBuilder.newJob(CIFSBackupJob.class).withIdentity(nodeUUID, getBackupJobGroupName(plan.getPlanGUID()))
				.usingJobData("nodeUUID", nodeUUID).build();
		Set<Trigger> triggers = new HashSet<Trigger>();
		addTrigger(triggers, plan, plan.getFullBackupSchedule(), getFullBackupTriggerGroupName(plan.getPlanGUID()), nodeUUID);
		addTrigger(triggers, plan, plan.getIncrementalBackupSchedule(), getIncBackupTriggerGroupName(plan.getPlanGUID()), nodeUUID);
		addTrigger(triggers, plan, plan.getResyncBackupSchedule(), getResyncBackupTriggerGroupName(plan.getPlanGUID()), nodeUUID);
		if (!triggers.isEmpty()) {
			otherScheduler.scheduleJob(job, triggers, true);
			otherScheduler.start();
		}
	}

	/** A missed fire is not fired late: the makeup at start decides on it. */
	private static void addTrigger(Set<Trigger> triggers, CIFSBackupConfig plan, BackupSchedule schedule, String group, String nodeUUID) {
		if (schedule == null || !schedule.isEnabled() || schedule.getInterval() <= 0)
			return;
		triggers.add(TriggerBuilder.newTrigger().withIdentity(nodeUUID, group)
				.startAt(plan.getBackupStartTime() == null ? new Date() : plan.getBackupStartTime())
				.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMinutes(schedule.getInterval())
						.repeatForever().withMisfireHandlingInstructionNextWithRemainingCount()).build());
	}

	/** The next scheduled backup of the node of the configuration; null when none is scheduled. */
	public NextScheduleEvent getNextScheduleEvent(CIFSBackupConfig singleNodeConfig) throws ServiceException {
		Date now = new Date();
		Date next = null;
		try {
			for (Trigger trigger : otherScheduler.getTriggersOfJob(new JobKey(singleNodeConfig.getCIFSNodeList().get(0).getNodeUUID(),
					getBackupJobGroupName(singleNodeConfig.getPlanGUID())))) {
				Date time = trigger.getFireTimeAfter(now);
				if (time != null && (next == null || time.before(next)))
					next = time;
			}
		} catch (SchedulerException e) {
			logger.error("Fail to read the backup schedule", e);
			throw generateInternalErrorAxisFault();
		}
		if (next == null)
			return null;
		NextScheduleEvent event = new NextScheduleEvent();
		event.setDate(next);
		return event;
	}
}
