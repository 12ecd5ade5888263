package com.ca.arcflash.webservice.scheduler;

import java.util.Observable;

import org.quartz.Job;

/**
 * A job of the scheduler whose end other parts of the service watch: at its end it notifies its
 * observers with the engine's JJobMonitor of the job.
 */
public abstract class BaseJob extends Observable implements Job {

	/** Set by the job from its job data: true when it was started on demand ("onDemandJob"). */
	protected boolean manual;

	/** True for a job started on demand, false for one started by its schedule. */
	public boolean isManual() {
		return manual;
	}
}
