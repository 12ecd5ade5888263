package com.ca.arcflash.webservice.common;

import com.ca.arcflash.webservice.edge.license.LICENSEDSTATUS;
import com.ca.arcflash.webservice.edge.license.LicenseCheckResultV2;

import org.apache.log4j.Logger;

/**
 * The licence checks of the service's jobs.
 */
public class LicenseCheckManager
{
	private static final Logger logger = Logger.getLogger(LicenseCheckManager.class);
	private static final LicenseCheckManager instance = new LicenseCheckManager();
	/** The feature a VM backup asks for: none beyond the licence itself. */
	private static final long VM_BACKUP_FEATURE = 0;

	private LicenseCheckManager()
	{
	}

	public static LicenseCheckManager getInstance()
	{
		return instance;
	}

	/**
	 * Checks the licence for backing up the VMs of the hypervisor; the licence server's details go
	 * into licenseResult. No answer counts as INVALID. With raiseAlert, a refusal is logged as an
	 * alert.
	 */
	public LICENSEDSTATUS checkVSphereBackupLicense(VSphereLicenseCheck.HyperVisorInfo hyperVisorInfo, boolean raiseAlert,
			LicenseCheckResultV2 licenseResult) throws LicenseCheckException
	{
		LICENSEDSTATUS status = VSphereLicenseCheck.getInstance().checkLicense(hyperVisorInfo, VM_BACKUP_FEATURE, licenseResult);
		if (status == null)
			status = LICENSEDSTATUS.INVALID;
		if (raiseAlert && status != LICENSEDSTATUS.VALID && status != LICENSEDSTATUS.TRIAL)
			logger.warn("Licence alert: backing up the VMs of " + hyperVisorInfo.getHostname() + " is not licensed (" + status + ")");
		return status;
	}
}
