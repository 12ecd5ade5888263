package com.ca.arcflash.webservice.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The service's context: its home folder, the folders under it, and the settings read from
 * {@code Configuration/service.properties} of the home folder (a missing file means the defaults).
 * The start initialises it once with the service home folder.
 */
public class ServiceContext {
	private static final Logger logger = Logger.getLogger(ServiceContext.class);
	public static final String SETTINGS_FILE = "service.properties";
	private static volatile ServiceContext instance;

	private final String homeFolderPath;
	private final Properties settings = new Properties();
	private final boolean inCloud;

	private ServiceContext(String homeFolder) {
		this.homeFolderPath = new File(homeFolder).getAbsolutePath();
		File file = new File(getConfigFolderPath(), SETTINGS_FILE);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			} catch (IOException e) {
				logger.error("Fail to read the settings " + file, e);
			}
		}
		this.inCloud = Boolean.parseBoolean(settings.getProperty("inCloud", "false").trim());
	}

	/** Makes the context of the service whose home folder is given. */
	public static void init(String homeFolder) {
		instance = new ServiceContext(homeFolder);
	}

	public static ServiceContext getInstance() {
		if (instance == null)
			throw new IllegalStateException("ServiceContext is not initialised with the service home folder");
		return instance;
	}

	public String getHomeFolderPath() {
		return homeFolderPath;
	}

	/** Settings and registration files; no trailing separator. */
	public String getConfigFolderPath() {
		return homeFolderPath + File.separator + "Configuration";
	}

	/** The product's programs; no trailing separator. */
	public String getBinFolderPath() {
		return homeFolderPath + File.separator + "BIN";
	}

	/** The service log and the activity log; no trailing separator. */
	public String getLogFolderPath() {
		return homeFolderPath + File.separator + "Logs";
	}

	/** Setting {@code inCloud}: the node runs in the cloud, where console calls are queued for the console to pull. */
	public boolean isInCloud() {
		return inCloud;
	}

	/** Setting {@code cloudRequestServiceURL}: in the cloud, the http URL on this machine where the console pulls the queued calls; none by default. */
	public String getCloudRequestServiceURL() {
		return settings.getProperty("cloudRequestServiceURL", "").trim();
	}

	/** A setting of {@code service.properties}; the default when it is unset. */
	public String getSetting(String key, String defaultValue) {
		return settings.getProperty(key, defaultValue);
	}

	/**
	 * The CIFS plans ({@code <planGlobalGuid>.xml}) and their copy settings, with a trailing
	 * separator: names are appended directly. The separator is the Windows "\\" that the code's
	 * joins use (JAXB's String form also reads a path with it as a file, not as a URI); on other
	 * systems the names stand in the Configuration folder with the prefix {@code CIFS\}.
	 */
	public String getCIFSConfigFolderPath() {
		return getConfigFolderPath() + File.separator + "CIFS\\";
	}

	/** The engine's per-node copy state ({@code <nodeUUID>.SHExportCfg.ini}); no trailing separator. */
	public String getCifsScheduleExportConfigurationFolderPath() {
		return getConfigFolderPath() + File.separator + "CIFSScheduleExport";
	}

	// vSphere and Hyper-V plans

	/** Cfg files of vSphere and Hyper-V nodes ({@code <uuid>.xml}); its parent is the config folder. No trailing separator. */
	public String getVsphereBackupConfigurationFolderPath() {
		return getConfigFolderPath() + File.separator + "VSphere";
	}

	/** Scheduled export (copy recovery points) settings of vSphere and Hyper-V nodes; no trailing separator. */
	public String getVsphereScheduleExportConfigurationFolderPath() {
		return getConfigFolderPath() + File.separator + "VSphereExport";
	}

	/** Setting {@code vmwareInventoryFile}: the inventory that the vCenter/ESX stand-in serves; by default {@code VMwareInventory.xml} in the config folder. */
	public String getVMwareInventoryFilePath() {
		return settings.getProperty("vmwareInventoryFile", getConfigFolderPath() + File.separator + "VMwareInventory.xml").trim();
	}

	// Office 365 plans

	/**
	 * The Office 365 plans ({@code <planGlobalGuid>.xml}) and their copy settings, with a trailing
	 * separator: the folder of the CIFS plans, one folder of the extended plans, which the Office
	 * 365 copy service scans at start.
	 */
	public String getOffice365ConfigFolderPath() {
		return getCIFSConfigFolderPath();
	}

	/** The engine's per-node copy state of Office 365 nodes ({@code <nodeUUID>.SHExportCfg.ini}); no trailing separator. */
	public String getOffice365ScheduleExportConfigurationFolderPath() {
		return getConfigFolderPath() + File.separator + "Office365ScheduleExport";
	}
}
