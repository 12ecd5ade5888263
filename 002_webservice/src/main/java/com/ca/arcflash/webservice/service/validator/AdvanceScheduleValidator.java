package com.ca.arcflash.webservice.service.validator;

import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.ScheduleTimeRange;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * Checks of an advanced schedule before it is saved.
 */
public class AdvanceScheduleValidator {

	/**
	 * With copy, every copy time range must run from one time of a day to another one.
	 * backup stands for the backup part of a schedule, which holds nothing to check here.
	 */
	public static void validateAdvanceSchedule(AdvanceSchedule schedule, boolean copy, boolean backup) throws ServiceException {
		if (!copy || schedule.getCopyTimeRanges() == null)
			return;
		for (ScheduleTimeRange range : schedule.getCopyTimeRanges()) {
			int start = minuteOfDay(range.getStartHour(), range.getStartMinute());
			int end = minuteOfDay(range.getEndHour(), range.getEndMinute());
			if (start < 0 || end < 0 || start == end)
				throw new ServiceException(FlashServiceErrorCode.AdvanceSchedule_InvalidTimeRange);
		}
	}

	private static int minuteOfDay(int hour, int minute) {
		return hour < 0 || hour > 23 || minute < 0 || minute > 59 ? -1 : hour * 60 + minute;
	}
}
