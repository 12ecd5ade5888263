package com.ca.arcflash.webservice.service.internal;

import com.ca.arcflash.webservice.util.WebServiceMessages;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Texts of backup data for messages. */
public class BackupConverterUtil {

	/** The date in the service's local time, yyyy-MM-dd HH:mm:ss. */
	public static String dateToString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/** The name of a backup kind (AbstractBackUpMakeUpProcessor.BACKUP_INDICATORS) for messages. */
	public static String backupIndicatorToName(String indicator) {
		return WebServiceMessages.getResource("backupIndicator" + indicator);
	}
}
