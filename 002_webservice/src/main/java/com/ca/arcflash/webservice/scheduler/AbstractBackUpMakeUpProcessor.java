package com.ca.arcflash.webservice.scheduler;

import com.ca.arcflash.service.schedule.util.AdvanceScheduleUtils;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;
import com.ca.arcflash.webservice.service.internal.backup.AbstractBackupParameter;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.triggers.AbstractTrigger;

/**
 * Makes up a backup that its schedule missed while the service was not running. For one backup
 * parameter, {@link #dealWithMissedBackup(AbstractBackupParameter)} looks at the triggers of the
 * parameter's backup job for each backup kind (full, incremental, resync) and starts the job once
 * for the first trigger whose last fire time before now has no backup since.
 */
public abstract class AbstractBackUpMakeUpProcessor {
	private static final Logger logger = Logger.getLogger(AbstractBackUpMakeUpProcessor.class);

	/** The key of a trigger's job data that holds the advanced period it fires for (AdvanceScheduleUtils). */
	public static final String PERIOD = "period";

	/** The backup kinds by factor id (0 full, 1 incremental, 2 resync), as BackupConverterUtil names them. */
	public static final String[] BACKUP_INDICATORS = { "Full", "Incremental", "Resync" };

	/** True to go on; false when the next scheduled backup is too near. */
	protected abstract boolean checkRetryPolicy4Next(AbstractBackupParameter backupParameter);

	/** True when a backup in the period carries the mask in its advanced-schedule flags. */
	protected abstract boolean isPeriodBackuped(AbstractBackupParameter backupParameter, Date[] period, int mask);

	/** The recovery points from start to end; null on error. */
	protected abstract RecoveryPoint[] getRecoveryPoints(AbstractBackupParameter backupParameter, Date startDate, Date endDate);

	/** True when a job of the parameter is running. */
	protected abstract boolean checkJobRunning(AbstractBackupParameter backupParameter);

	protected abstract String getTriggerGroupName(AbstractBackupParameter backupParameter, int factorId);

	protected abstract String getBackupJobGroupName(AbstractBackupParameter backupParameter, int factorId);

	/** Starts the job of the trigger; backupName holds the backup kind, period the advanced period (0: none). */
	public abstract void doMakeup(AbstractBackupParameter backupParameter, StringBuilder backupName,
			AbstractTrigger confirmedTrigger, int period) throws SchedulerException;

	protected abstract void writeActivityLog(AbstractBackupParameter backupParameter, long iSeverity, long iJobNo,
			String... param);

	/** A new calendar set to now in UTC, on every call. */
	protected Calendar getUTCNow() {
		return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	}

	public void dealWithMissedBackup(AbstractBackupParameter backupParameter) {
		Date now = getUTCNow().getTime();
		Scheduler scheduler = backupParameter.getService().getBackupSchedule();
		try {
			for (int factorId = 0; factorId < BACKUP_INDICATORS.length; factorId++) {
				JobKey jobKey = new JobKey(backupParameter.getBackupJobName(), getBackupJobGroupName(backupParameter, factorId));
				for (TriggerKey key : scheduler.getTriggerKeys(GroupMatcher.triggerGroupEquals(getTriggerGroupName(backupParameter, factorId)))) {
					Trigger trigger = scheduler.getTrigger(key);
					Date last = trigger == null ? null : getLastFireTime(trigger, now);
					if (last == null || !jobKey.equals(trigger.getJobKey()))
						continue;
					int period = trigger.getJobDataMap().containsKey(PERIOD) ? trigger.getJobDataMap().getInt(PERIOD) : 0;
					if (AdvanceScheduleUtils.isPeriod(period) ? isPeriodBackuped(backupParameter, new Date[] { last, now }, period)
							: isBackuped(backupParameter, last, now))
						continue;
					logger.info("dealWithMissedBackup() - missed " + key + " at " + last);
					if (checkJobRunning(backupParameter) || !checkRetryPolicy4Next(backupParameter))
						return;
					doMakeup(backupParameter, new StringBuilder(BACKUP_INDICATORS[factorId]), (AbstractTrigger) trigger, period);
					return;
				}
			}
		} catch (SchedulerException e) {
			logger.error("dealWithMissedBackup() - end", e);
		}
	}

	/** True when there is a backup from start to end, or when the recovery points can't be read. */
	private boolean isBackuped(AbstractBackupParameter backupParameter, Date start, Date end) {
		RecoveryPoint[] points = getRecoveryPoints(backupParameter, start, end);
		return points == null || points.length > 0;
	}

	/** The trigger's last fire time at or before now by its schedule; null when it fires later only. */
	private static Date getLastFireTime(Trigger trigger, Date now) {
		Date last = null;
		for (Date time = trigger.getFireTimeAfter(new Date(trigger.getStartTime().getTime() - 1)); time != null
				&& !time.after(now); time = trigger.getFireTimeAfter(time))
			last = time;
		return last;
	}
}
