/*
 * Holds one Date, null until set; the setter keeps the caller's own Date object.
 */
package com.ca.arcflash.webservice.data;

import java.util.Date;

/** The next scheduled backup. */
public class NextScheduleEvent {
	private Date date;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
