package com.ca.arcflash.webservice.service;

import java.util.Calendar;

import org.apache.log4j.Logger;

import com.ca.arcflash.webservice.data.ScheduleTimeRange;

/** The merge of a node's sessions, which the engine runs in the node's daily merge window. */
public class VSphereMergeService extends BaseService {
	private static final Logger logger = Logger.getLogger(VSphereMergeService.class);
	private static final VSphereMergeService instance = new VSphereMergeService();

	/** Now lies in the node's merge window, so a merge may be started by hand. */
	public static final String SHOW_MANUAL_MERGE = "showManualMerge";

	private VSphereMergeService() {
	}

	public static VSphereMergeService getInstance() {
		return instance;
	}

	/**
	 * null when the node has no merge window; {@link #SHOW_MANUAL_MERGE} when now lies in it; else
	 * the window's start time, HH:mm. A window whose end is before its start ends the next day.
	 */
	public String getMergeScheduleTime(String nodeUUID) {
		ScheduleTimeRange range;
		try {
			range = getNativeFacade().getMergeTimeRange(nodeUUID);
		} catch (Exception e) {
			logger.error("getMergeScheduleTime(" + nodeUUID + ")", e);
			return null;
		}
		if (range == null) {
			return null;
		}
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		int start = range.getStartHour() * 60 + range.getStartMinute();
		int end = range.getEndHour() * 60 + range.getEndMinute();
		boolean inWindow = start <= end ? minute >= start && minute < end : minute >= start || minute < end;
		return inWindow ? SHOW_MANUAL_MERGE : String.format("%02d:%02d", range.getStartHour(), range.getStartMinute());
	}
}
