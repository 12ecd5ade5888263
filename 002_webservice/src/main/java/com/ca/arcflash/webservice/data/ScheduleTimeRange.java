package com.ca.arcflash.webservice.data;

/**
 * One daily time range of an advanced schedule, from start to end in local time. An end before
 * the start ends on the next day.
 */
public class ScheduleTimeRange {
	private int startHour;
	private int startMinute;
	private int endHour;
	private int endMinute;

	public int getStartHour() {
		return startHour;
	}

	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}

	public int getStartMinute() {
		return startMinute;
	}

	public void setStartMinute(int startMinute) {
		this.startMinute = startMinute;
	}

	public int getEndHour() {
		return endHour;
	}

	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	public int getEndMinute() {
		return endMinute;
	}

	public void setEndMinute(int endMinute) {
		this.endMinute = endMinute;
	}
}
