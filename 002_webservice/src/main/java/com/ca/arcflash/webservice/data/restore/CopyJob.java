/*
 * Carries one copy request as plain fields with no logic. The source half is sessionPath with its
 * account and encryptPassword, plus the RPS host, data store, policy and display name. The target
 * half is destinationPath with its own account, or cloudInfo, plus the compression, encryption and
 * restPoint settings. Every setter stores its argument as given, and object fields stay null until
 * set.
 */
package com.ca.arcflash.webservice.data.restore;

import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.export.CloudInfo;

/**
 * A copy of one recovery point (session) of a node: where the session is read from (sessionPath,
 * with the backup credentials), where it goes (destinationPath) and with which options. The engine
 * fills sessionNumber and submitCopy when it decides whether a copy is due.
 */
public class CopyJob {

	private String planGlobalUUID;
	private String vmInstanceUUID;
	/**
	 * False unless set, so a job is not ad hoc until it is marked as such.
	 */
	private boolean adhoc;
	/**
	 * The launcher and the job type are long codes defined outside this class.
	 */
	private long jobLauncher;
	private long jobType;
	/**
	 * The same AdvanceSchedule object the caller passed, not a copy; its time ranges bound when a
	 * scheduled copy may run.
	 */
	private AdvanceSchedule schedule;
	private String userName;
	private String password;
	private String sessionPath;
	private long sessionNumber;
	/**
	 * Password for the encrypted source session, kept apart from encryptPasswordCopySession, which
	 * goes with the copy.
	 */
	private String encryptPassword;
	private boolean submitCopy;
	/**
	 * The target folder, whose account travels in destinationUserName and destinationPassword,
	 * apart from the source account.
	 */
	private String destinationPath;
	private String destinationUserName;
	private String destinationPassword;
	private int compressionLevel;
	/**
	 * Numeric encryption type for the copied session, with codes defined outside this class.
	 */
	private int encryptTypeCopySession;
	private String encryptPasswordCopySession;
	private int restPoint;
	/**
	 * Null means no cloud target, so the copy goes to destinationPath.
	 */
	private CloudInfo cloudInfo;
	/**
	 * The RPS host, data store, policy and display name are loose fields, each set on its own, and
	 * unlike BackupRPSDestSetting there is no policy UUID here.
	 */
	private RpsHost rpsHost;
	private String rpsDataStore;
	private String rpsPolicy;
	private String rpsDataStoreDisplayName;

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

	public boolean isAdhoc() {
		return adhoc;
	}

	public void setAdhoc(boolean adhoc) {
		this.adhoc = adhoc;
	}

	public void setJobLauncher(long jobLauncher) {
		this.jobLauncher = jobLauncher;
	}

	public long getJobType() {
		return jobType;
	}

	public void setJobType(long jobType) {
		this.jobType = jobType;
	}

	public AdvanceSchedule getSchedule() {
		return schedule;
	}

	public void setSchedule(AdvanceSchedule schedule) {
		this.schedule = schedule;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSessionPath() {
		return sessionPath;
	}

	public void setSessionPath(String sessionPath) {
		this.sessionPath = sessionPath;
	}

	public long getSessionNumber() {
		return sessionNumber;
	}

	public void setSessionNumber(long sessionNumber) {
		this.sessionNumber = sessionNumber;
	}

	public void setEncryptPassword(String encryptPassword) {
		this.encryptPassword = encryptPassword;
	}

	public boolean isSubmitCopy() {
		return submitCopy;
	}

	public void setSubmitCopy(boolean submitCopy) {
		this.submitCopy = submitCopy;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
	}

	public void setDestinationUserName(String destinationUserName) {
		this.destinationUserName = destinationUserName;
	}

	public void setDestinationPassword(String destinationPassword) {
		this.destinationPassword = destinationPassword;
	}

	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
	}

	public void setEncryptTypeCopySession(int encryptTypeCopySession) {
		this.encryptTypeCopySession = encryptTypeCopySession;
	}

	public void setEncryptPasswordCopySession(String encryptPasswordCopySession) {
		this.encryptPasswordCopySession = encryptPasswordCopySession;
	}

	public void setRestPoint(int restPoint) {
		this.restPoint = restPoint;
	}

	public CloudInfo getCloudInfo() {
		return cloudInfo;
	}

	public void setCloudInfo(CloudInfo cloudInfo) {
		this.cloudInfo = cloudInfo;
	}

	public void setRpsHost(RpsHost rpsHost) {
		this.rpsHost = rpsHost;
	}

	public void setRpsDataStore(String rpsDataStore) {
		this.rpsDataStore = rpsDataStore;
	}

	public void setRpsPolicy(String rpsPolicy) {
		this.rpsPolicy = rpsPolicy;
	}

	public void setRpsDataStoreDisplayName(String rpsDataStoreDisplayName) {
		this.rpsDataStoreDisplayName = rpsDataStoreDisplayName;
	}
}
