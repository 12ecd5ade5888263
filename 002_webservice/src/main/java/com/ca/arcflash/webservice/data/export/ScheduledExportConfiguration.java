/*
 * Holds copy settings as plain fields with no logic; the CIFS and Office 365 subclasses add
 * per-node copy destinations. When copyToCloud is set, the target is the cloud described by
 * cloudInfo. Otherwise the target is destination, with its own account kept apart from the backup
 * destination's account. Every field has a public getter and setter pair for the JAXB binding to
 * use.
 */
package com.ca.arcflash.webservice.data.export;

import com.ca.arcflash.webservice.data.AdvanceSchedule;

/**
 * Settings of the copy of recovery points of a plan: where the sessions are copied to, how
 * often (every exportInterval successful backups, or in the time ranges of the advanced schedule)
 * and with which compression, encryption and retention. Read and written with JAXB.
 */
public class ScheduledExportConfiguration {
	/**
	 * False by default, so copying stays off until it is enabled.
	 */
	private boolean enableScheduledExport;
	private int exportInterval;
	private String destination;
	private String destUserName;
	private String destPassword;
	private boolean copyToCloud;
	private CloudInfo cloudInfo;
	/**
	 * Compression and encryption are numeric codes defined outside this class, and the key belongs
	 * to the encryption of the copied sessions.
	 */
	private int compressionLevel;
	private int encryptionAlgorithm;
	private String encryptionKey;
	/**
	 * How many copied recovery points to keep, separate from the plan's own retention count.
	 */
	private int keepRecoveryPoints;
	/**
	 * Null until set. An AdvanceSchedule created empty has an empty, non-null list of time ranges.
	 */
	private AdvanceSchedule schedule;
	/**
	 * Identifiers of the plan and of a VM instance, each a plain string with no check.
	 */
	private String planUUID;
	private String planGlobalUUID;
	private String vmInstanceUUID;

	public boolean isEnableScheduledExport() {
		return enableScheduledExport;
	}

	public void setEnableScheduledExport(boolean enableScheduledExport) {
		this.enableScheduledExport = enableScheduledExport;
	}

	public int getExportInterval() {
		return exportInterval;
	}

	public void setExportInterval(int exportInterval) {
		this.exportInterval = exportInterval;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getDestUserName() {
		return destUserName;
	}

	public void setDestUserName(String destUserName) {
		this.destUserName = destUserName;
	}

	public String getDestPassword() {
		return destPassword;
	}

	public void setDestPassword(String destPassword) {
		this.destPassword = destPassword;
	}

	public boolean isCopyToCloud() {
		return copyToCloud;
	}

	public void setCopyToCloud(boolean copyToCloud) {
		this.copyToCloud = copyToCloud;
	}

	public CloudInfo getCloudInfo() {
		return cloudInfo;
	}

	public void setCloudInfo(CloudInfo cloudInfo) {
		this.cloudInfo = cloudInfo;
	}

	public int getCompressionLevel() {
		return compressionLevel;
	}

	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
	}

	public int getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	public void setEncryptionAlgorithm(int encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	public int getKeepRecoveryPoints() {
		return keepRecoveryPoints;
	}

	public void setKeepRecoveryPoints(int keepRecoveryPoints) {
		this.keepRecoveryPoints = keepRecoveryPoints;
	}

	public AdvanceSchedule getSchedule() {
		return schedule;
	}

	public void setSchedule(AdvanceSchedule schedule) {
		this.schedule = schedule;
	}

	public String getPlanUUID() {
		return planUUID;
	}

	public void setPlanUUID(String planUUID) {
		this.planUUID = planUUID;
	}

	public String getPlanGlobalUUID() {
		return planGlobalUUID;
	}

	public void setPlanGlobalUUID(String planGlobalUUID) {
		this.planGlobalUUID = planGlobalUUID;
	}

	public String getVmInstanceUUID() {
		return vmInstanceUUID;
	}

	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}
}
