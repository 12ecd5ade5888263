package com.ca.arcflash.webservice.util;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.service.schedule.trigger.ArcserveTrigger;
import com.ca.arcflash.service.schedule.util.AdvanceScheduleUtils;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.ScheduleTimeRange;
import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.extend.ExtendCopyService;

import java.util.Calendar;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerKey;

/**
 * Helpers of the copy of recovery points (CRP).
 */
public class CRPUtil {

	/** True when the schedule has copy time ranges. */
	public static boolean hasAdvanceSchedule(AdvanceSchedule schedule) {
		return schedule != null && schedule.getCopyTimeRanges() != null && !schedule.getCopyTimeRanges().isEmpty();
	}

	/** True when now lies in one of the schedule's copy time ranges (start included, end not). */
	public static boolean isInScheduleTimeRange(AdvanceSchedule schedule) {
		if (!hasAdvanceSchedule(schedule))
			return false;
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		for (ScheduleTimeRange range : schedule.getCopyTimeRanges()) {
			int start = range.getStartHour() * 60 + range.getStartMinute();
			int end = range.getEndHour() * 60 + range.getEndMinute();
			if (start <= end ? minute >= start && minute < end : minute >= start || minute < end)
				return true;
		}
		return false;
	}

	/**
	 * The last folder of a Windows path, e.g. "host1" for "\\nas\bk\host1\"; null for a path
	 * without a folder.
	 */
	public static String getLastFolderName(String path) {
		if (path == null)
			return null;
		String folder = path.replaceAll("\\\\+$", "");
		int index = folder.lastIndexOf('\\');
		return index < 0 ? null : folder.substring(index + 1);
	}

	/** A copy to the cloud must name its bucket. */
	public static void validateBucket(ScheduledExportConfiguration configuration, ExtendCopyService service) throws ServiceException {
		if (configuration.getCloudInfo() == null || StringUtil.isEmptyOrNull(configuration.getCloudInfo().getBucketName()))
			throw new ServiceException(FlashServiceErrorCode.CopyJob_InvalidCloudInfo);
	}

	/** A new copy job of the configuration's plan, for the node. */
	public static CopyJob getCopyJob(ScheduledExportConfiguration configuration, String nodeUUID) {
		CopyJob job = new CopyJob();
		job.setPlanGlobalUUID(configuration.getPlanGlobalUUID());
		job.setVmInstanceUUID(nodeUUID);
		return job;
	}

	/**
	 * Adds to the scheduler the durable copy job of the advanced schedule of the configuration's
	 * node (getVmInstanceUUID()) and one trigger a copy time range, as the copy service does when
	 * the settings are saved.
	 */
	public static void createAdvanceSchedule(ScheduledExportConfiguration configuration, ExtendCopyService service, Scheduler scheduler)
			throws SchedulerException {
		String nodeUUID = configuration.getVmInstanceUUID();
		CopyJob job = getCopyJob(configuration, nodeUUID);
		if (!service.setCopyJobDetails(job, nodeUUID))
			return;
		JobDetail jobDetail = service.createJobDetail(nodeUUID);
		service.cleanSchedule(jobDetail.getKey().getName());
		JobDataMap jobData = jobDetail.getJobDataMap();
		jobData.put("launchByRPS", false);
		jobData.put("Job", job);
		jobData.put("NativeFacade", service.getNativeFacade());
		jobData.put("planGlobalGuid", configuration.getPlanGlobalUUID());
		jobData.put("nodeUUID", nodeUUID);
		jobData.put("D2DServerName", service.getServerName(configuration.getPlanGlobalUUID(), nodeUUID));
		jobData.put("onDemandJob", false);
		service.addJobNames(jobDetail.getKey().getName());
		scheduler.addJob(jobDetail, false);
		int triggerNumber = 1;
		for (ArcserveTrigger trigger : AdvanceScheduleUtils.getCopyTriggers(configuration.getSchedule())) {
			trigger.setJobKey(jobDetail.getKey());
			trigger.setTriggerKey(new TriggerKey(service.getTriggerName() + nodeUUID + triggerNumber++, service.getTriggerGroupName()));
			scheduler.scheduleJob(trigger);
		}
	}
}
