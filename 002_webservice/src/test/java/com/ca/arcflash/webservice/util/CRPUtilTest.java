/*
 * Checks CRPUtil's test of whether now falls in a schedule window, its last-folder helper for
 * Windows paths, and AdvanceScheduleValidator's time-range checks. Each schedule is built as a
 * single copy range placed relative to the current clock.
 */
package com.ca.arcflash.webservice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.ScheduleTimeRange;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.validator.AdvanceScheduleValidator;

import java.util.Calendar;

import org.junit.Test;

public class CRPUtilTest {

	/** A schedule with one copy range from now + startMinutes to now + endMinutes. */
	private static AdvanceSchedule range(int startMinutes, int endMinutes) {
		ScheduleTimeRange range = new ScheduleTimeRange();
		// Start and end come from separate Calendar instances shifted from now, keeping only hour
		// and minute; near midnight range(-10, 10) itself wraps past 00:00, so the first assertion
		// then also exercises the midnight case.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MINUTE, startMinutes);
		range.setStartHour(start.get(Calendar.HOUR_OF_DAY));
		range.setStartMinute(start.get(Calendar.MINUTE));
		Calendar end = Calendar.getInstance();
		end.add(Calendar.MINUTE, endMinutes);
		range.setEndHour(end.get(Calendar.HOUR_OF_DAY));
		range.setEndMinute(end.get(Calendar.MINUTE));
		AdvanceSchedule schedule = new AdvanceSchedule();
		schedule.getCopyTimeRanges().add(range);
		return schedule;
	}

	@Test
	public void timeRangesIncludingThoseOverMidnight() {
		assertTrue(CRPUtil.isInScheduleTimeRange(range(-10, 10)));
		// A range that opens 30 minutes from now has not started yet.
		assertFalse(CRPUtil.isInScheduleTimeRange(range(30, 60)));
		// From one hour ahead to half an hour ahead: the range runs over midnight, round the day.
		assertTrue(CRPUtil.isInScheduleTimeRange(range(60, 30)));
		// With no copy ranges there is no advance schedule, and a null schedule answers false
		// instead of throwing.
		assertFalse(CRPUtil.hasAdvanceSchedule(new AdvanceSchedule()));
		assertFalse(CRPUtil.isInScheduleTimeRange(null));
	}

	@Test
	public void lastFolderOfWindowsPaths() {
		// The trailing separator is ignored, and a name with no backslash has no folder to return,
		// giving null.
		assertEquals("host1", CRPUtil.getLastFolderName("\\\\nas\\bk\\host1"));
		assertEquals("host1", CRPUtil.getLastFolderName("\\\\nas\\bk\\host1\\"));
		assertNull(CRPUtil.getLastFolderName("host1"));
	}

	@Test
	public void scheduleValidatorRejectsRangesThatAreNoTimesOfADay() throws Exception {
		// A ten-minute window either side of now is valid and must pass without an exception.
		AdvanceScheduleValidator.validateAdvanceSchedule(range(-10, 10), true, false);
		// range(0, 0) starts and ends at the same minute, an empty range, and badHour's end hour
		// 24 lies outside 0 to 23; both must be rejected with AdvanceSchedule_InvalidTimeRange.
		AdvanceSchedule empty = range(0, 0);
		AdvanceSchedule badHour = range(0, 10);
		badHour.getCopyTimeRanges().get(0).setEndHour(24);
		for (AdvanceSchedule schedule : new AdvanceSchedule[] { empty, badHour }) {
			try {
				AdvanceScheduleValidator.validateAdvanceSchedule(schedule, true, false);
				// fail throws AssertionError, which the ServiceException catch lets through, so a
				// schedule that validates fails the test.
				fail();
			} catch (ServiceException e) {
				assertEquals(FlashServiceErrorCode.AdvanceSchedule_InvalidTimeRange, e.getErrorCode());
			}
		}
	}
}
