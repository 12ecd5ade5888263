package com.ca.arcflash.webservice.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Advanced schedule of a plan. For the copy of recovery points it holds the daily time ranges in
 * which copies run; without a range the plan copies on its regular schedule.
 */
public class AdvanceSchedule {
	private List<ScheduleTimeRange> copyTimeRanges = new ArrayList<ScheduleTimeRange>();
	private boolean periodEnabled;

	public List<ScheduleTimeRange> getCopyTimeRanges() {
		return copyTimeRanges;
	}

	public void setCopyTimeRanges(List<ScheduleTimeRange> copyTimeRanges) {
		this.copyTimeRanges = copyTimeRanges;
	}

	public boolean isPeriodEnabled() {
		return periodEnabled;
	}

	public void setPeriodEnabled(boolean periodEnabled) {
		this.periodEnabled = periodEnabled;
	}
}
