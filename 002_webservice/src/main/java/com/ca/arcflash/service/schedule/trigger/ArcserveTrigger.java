package com.ca.arcflash.service.schedule.trigger;

import org.quartz.TriggerKey;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * A trigger of a plan's schedule, fired by its cron expression.
 */
public class ArcserveTrigger extends CronTriggerImpl {

	private static final long serialVersionUID = 1L;

	public void setTriggerKey(TriggerKey key) {
		setKey(key);
	}
}
