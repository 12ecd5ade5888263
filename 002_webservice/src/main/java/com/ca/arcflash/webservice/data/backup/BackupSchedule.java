package com.ca.arcflash.webservice.data.backup;

/** The regular schedule of one backup kind of a plan: every interval minutes from the plan's start time. */
public class BackupSchedule {
	private boolean enabled;
	private int interval;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Minutes. */
	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}
}
