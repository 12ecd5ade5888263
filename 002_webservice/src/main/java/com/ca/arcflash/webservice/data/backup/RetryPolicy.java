package com.ca.arcflash.webservice.data.backup;

/** How missed backups are made up. */
public class RetryPolicy {
	private int nearToNextEvent;

	/** Minutes: a missed backup is not made up when the next scheduled one is nearer. */
	public int getNearToNextEvent() {
		return nearToNextEvent;
	}

	public void setNearToNextEvent(int nearToNextEvent) {
		this.nearToNextEvent = nearToNextEvent;
	}
}
