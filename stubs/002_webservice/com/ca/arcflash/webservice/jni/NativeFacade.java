package com.ca.arcflash.webservice.jni;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import com.ca.arcflash.webservice.service.ServiceContext;

/**
 * STAND-IN for the native backup engine, which the product reaches through JNI. Plain: only the
 * members the service calls, with state in memory or in files under the service home folder.
 * Activity-log lines are appended to {@code Logs/activity.log}.
 */
public class NativeFacade {
	private static final Logger logger = Logger.getLogger(NativeFacade.class);
	public static final String ACTIVITY_LOG = "activity.log";

	/** Adds a line to the activity log; level 0 = information, 1 = warning, 2 = error. */
	public void addLogActivity(long level, long msgId, String msg, String a, String b, String c, String d) {
		appendActivityLog(level + " " + msgId + " " + msg);
	}

	synchronized void appendActivityLog(String line) {
		File file = new File(ServiceContext.getInstance().getLogFolderPath(), ACTIVITY_LOG);
		file.getParentFile().mkdirs();
		String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
			out.write(stamp + " " + line + System.lineSeparator());
		} catch (IOException e) {
			logger.error("Fail to write the activity log " + file, e);
		}
	}
}
