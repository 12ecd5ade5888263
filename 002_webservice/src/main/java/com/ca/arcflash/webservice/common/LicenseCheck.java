package com.ca.arcflash.webservice.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import com.ca.arcflash.webservice.edge.license.LICENSEDSTATUS;
import com.ca.arcflash.webservice.edge.license.LicenseCheckResultV2;
import com.ca.arcflash.webservice.service.ServiceContext;

/**
 * Base of the licence checks. Each check type asks the console for the licence, and keeps the last
 * status it got for each cache key in its licence file in the configuration folder.
 */
public abstract class LicenseCheck<T> {
	protected static final Logger logger = Logger.getLogger(LicenseCheck.class);
	private final String licFileName;

	protected LicenseCheck(String licFileName) {
		this.licFileName = licFileName;
	}

	protected abstract String getCacheKey(T info);

	protected abstract LICENSEDSTATUS getLicenseFromEdge(T info, long feature, LicenseCheckResultV2 licenseResult)
			throws LicenseCheckException;

	/**
	 * Checks the licence for {@code info}; the console's details go into {@code licenseResult}.
	 * Returns null when no status could be had.
	 */
	public LICENSEDSTATUS checkLicense(T info, long feature, LicenseCheckResultV2 licenseResult) throws LicenseCheckException {
		LICENSEDSTATUS status = getLicenseFromEdge(info, feature, licenseResult);
		if (status != null)
			saveStatus(getCacheKey(info), status);
		return status;
	}

	private synchronized void saveStatus(String key, LICENSEDSTATUS status) {
		File file = new File(ServiceContext.getInstance().getConfigFolderPath(), licFileName);
		Properties cache = new Properties();
		try {
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					cache.load(in);
				}
			}
			cache.setProperty(key, status.name());
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				cache.store(out, null);
			}
		} catch (IOException e) {
			logger.error("Fail to write the licence file " + file, e);
		}
	}
}
