package com.ca.arcflash.webservice.util;

import java.util.Date;

import org.quartz.impl.triggers.SimpleTriggerImpl;

/**
 * Quartz trigger helpers.
 */
public class ScheduleUtils {

	/**
	 * A trigger that starts now and fires repeatCount more times, repeatInterval milliseconds
	 * apart. The caller names it; scheduling it with its job sets the job key.
	 */
	public static SimpleTriggerImpl makeImmediateTrigger(int repeatCount, long repeatInterval) {
		SimpleTriggerImpl trigger = new SimpleTriggerImpl();
		trigger.setStartTime(new Date());
		trigger.setRepeatCount(repeatCount);
		trigger.setRepeatInterval(repeatInterval);
		return trigger;
	}
}
