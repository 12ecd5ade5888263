package com.ca.arcflash.service.schedule.util;

import com.ca.arcflash.service.schedule.trigger.ArcserveTrigger;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.ScheduleTimeRange;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the Quartz triggers of an advanced schedule.
 */
public class AdvanceScheduleUtils {

	/** The advanced periods; each is also its flag in a recovery point's advanced-schedule flags. */
	public static final int DAILY = 1;
	public static final int WEEKLY = 2;
	public static final int MONTHLY = 4;
	public static final int ANNUALLY = 8;
	private static final int[] PERIODS = { DAILY, WEEKLY, MONTHLY, ANNUALLY };
	private static final String[] IDENTITIES = { "daily", "weekly", "monthly", "annually" };

	public static boolean isPeriod(int period) {
		return Arrays.binarySearch(PERIODS, period) >= 0;
	}

	/** "daily", "weekly", "monthly" or "annually"; null for what is not a period. */
	public static String getIdentity(int period) {
		int index = Arrays.binarySearch(PERIODS, period);
		return index < 0 ? null : IDENTITIES[index];
	}

	/**
	 * One trigger a copy time range, firing every day at the start of the range. The keys are
	 * left to the caller. A null schedule gives an empty list; a time out of range (see
	 * AdvanceScheduleValidator) an IllegalArgumentException.
	 */
	public static List<ArcserveTrigger> getCopyTriggers(AdvanceSchedule schedule) {
		List<ArcserveTrigger> triggers = new ArrayList<ArcserveTrigger>();
		if (schedule == null || schedule.getCopyTimeRanges() == null)
			return triggers;
		for (ScheduleTimeRange range : schedule.getCopyTimeRanges()) {
			ArcserveTrigger trigger = new ArcserveTrigger();
			try {
				trigger.setCronExpression("0 " + range.getStartMinute() + " " + range.getStartHour() + " * * ?");
			} catch (ParseException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
			triggers.add(trigger);
		}
		return triggers;
	}
}
