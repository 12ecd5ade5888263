/*
 * Manages the copy settings of CIFS backup plans and turns them into copy jobs on a Quartz
 * scheduler. Saving converts a plan's export settings into one copy node per CIFS node. It then
 * checks and prepares the destination through the native facade, writes the settings as encrypted
 * XML and, when an advanced schedule is set, registers a durable job per node with numbered
 * triggers. Backup-job notifications reach update, which counts successful backups and submits an
 * immediate copy job once the native interval check passes. Startup resumption rebuilds the
 * schedules and submits any pending copy. Every decision re-reads the saved XML through
 * getScheduledExportConfiguration, and the advanced-job names are kept in jobNames4Adv so a later
 * save can delete the old job.
 */
package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.service.common.ActivityLogSyncher;
import com.ca.arcflash.service.schedule.trigger.ArcserveTrigger;
import com.ca.arcflash.service.schedule.util.AdvanceScheduleUtils;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.BackupRPSDestSetting;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.export.extend.CIFSCopyNode;
import com.ca.arcflash.webservice.data.export.extend.CIFSScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.scheduler.BaseJob;
import com.ca.arcflash.webservice.scheduler.extend.CIFSBackupJob;
import com.ca.arcflash.webservice.scheduler.extend.CIFSCopyJob;
import com.ca.arcflash.webservice.service.BackupService;
import com.ca.arcflash.webservice.service.BrowserService;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.internal.RemoteFolderConnCache;
import com.ca.arcflash.webservice.service.validator.AdvanceScheduleValidator;
import com.ca.arcflash.webservice.service.validator.ScheduledExportConfigurationValidator;
import com.ca.arcflash.webservice.util.CRPUtil;
import com.ca.arcflash.webservice.util.ScheduleUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerKey;
import org.quartz.impl.triggers.SimpleTriggerImpl;

public class CIFSCopyService extends ExtendCopyService{

	private static final Logger logger = Logger.getLogger(CIFSCopyService.class);
	public static final String CONFIG_PREFIX = "CIFSCopy_";
	public static final String CONFIG_SUFFIX = ".xml";
	/**
	 * Singleton built when the class loads, so the constructor below starts the scheduler on first
	 * use of the class.
	 */
	public static CIFSCopyService INSTANCE = new CIFSCopyService();
	/**
	 * Set in the constructor from CIFSBackupService and used by cleanSchedule,
	 * createAdvanceSchedule and configureAdvanceSchedule; the public submit paths fetch the
	 * scheduler again instead of using this field.
	 */
	private Scheduler scheduler;
	/**
	 * Names of advanced-schedule jobs this instance has added; cleanSchedule deletes a job only
	 * when its name is in this set.
	 */
	private Set<String> jobNames4Adv = new HashSet<>();

	/**
	 * If starting the scheduler fails, the error is only logged and the singleton is still
	 * created.
	 */
	private CIFSCopyService()
	{	
		try
		{
			scheduler = CIFSBackupService.getInstance().getOtherScheduler();
			scheduler.start();
		}
		catch(SchedulerException e)
		{
			// Logs the exception itself when it carries no message, so the log line is never just
			// "null".
			logger.error(e.getMessage() == null? e: e.getMessage());
		}
	}
	
	/**
	 * Stops the scheduler only when it exists and has been started, so calling this twice or
	 * before a successful start does nothing.
	 */
	public void destory()
	{
		try
		{
			if ((null != scheduler) && (scheduler.isStarted()))
			{
				scheduler.shutdown();
			}
		}
		catch(SchedulerException e)
		{
			logger.warn("destory error, Fail to stop Quartz Scheduler: " + e.getMessage());
		}
	}
	
	public static CIFSCopyService getInstance()
	{
		return INSTANCE;
	}
	
	/**
	 * Removes a plan's copy setup in three steps: the per-node native export files, the plan's XML
	 * file, and then the native copy locks. The locks are found through a CopyJob built from the
	 * backup config. Any failure while reading the backup config is logged, and the lock deletion
	 * still runs with whatever fields were set before the failure.
	 */
	public void removeCopyConfiguration(String planGlobalGuid)throws ServiceException
	{
		// Must run before the plan file is deleted below, because the node list comes from that
		// file; it returns null when the file is already gone.
		CIFSScheduledExportConfiguration config = getScheduledExportConfiguration(planGlobalGuid);
		if(config != null && config.getCopyNodes()!=null)
		{
			String cfgPath = ServiceContext.getInstance().getCifsScheduleExportConfigurationFolderPath();
			for(CIFSCopyNode node:config.getCopyNodes())
			{
				// For example, folder "C:\cfg" and node "N1" give "C:\cfg\N1.SHExportCfg.ini".
				String cfgFilePath = cfgPath + "\\" + node.getNodeUUID() + ".SHExportCfg.ini";
				File cfgFile = new File(cfgFilePath);
				if(cfgFile.exists())
				{
					logger.info("deleting scheduled export config file: " + cfgFilePath);
					// The result of this delete is not checked, unlike the plan file below.
					cfgFile.delete();
				}
			}
		}
		
		//delete the plan's copy config file
		File file = new File(getCopyConfigFileName(planGlobalGuid));
		if (file.exists()){
			logger.info("deleting scheduled export config file: " + getCopyConfigFileName(planGlobalGuid));
			if(file.delete()){
				logger.info("Success to remove plan: " + getCopyConfigFileName(planGlobalGuid));
			}
			else{
				logger.info("Fail to remove plan: " + getCopyConfigFileName(planGlobalGuid));
			}
		}
		
		CopyJob job = new CopyJob();

		try {
			CIFSBackupConfig backupConfig = CIFSBackupService.getInstance().getCIFSBackupConfig(planGlobalGuid);
			if (backupConfig == null) {
				logger.error("Failed to check. Please configure the backup settings.");
			}
			job.setUserName(backupConfig.getPrePostUserName());
			job.setPassword(backupConfig.getPrePostPassword());
			job.setDestinationUserName(backupConfig.getUserName());
			job.setDestinationPassword(backupConfig.getPassword());
			// The session path is always the destination of the plan's first CIFS node.
			job.setSessionPath(backupConfig.getCIFSNodeList().get(0).getDestination());			
		} catch (Exception e) {
			logger.error("Failed to get backup configuration", e);
		}	
		
		try {
			// Throwable is caught because this is a native call, and removal must finish even if
			// it fails.
			getNativeFacade().deleteCRPLocks(job);
		} catch (Throwable e) {
			logger.error("Failed to delete CIFS CRP locks: ", e);
		}
	}

	/**
	 * The folder path and prefix are joined with no separator between them, so plan "P1" gives
	 * "<folder>CIFSCopy_P1.xml".
	 */
	public String getCopyConfigFileName(String planGlobalGuid)
	{
		return ServiceContext.getInstance().getCIFSConfigFolderPath() + CONFIG_PREFIX + planGlobalGuid + CONFIG_SUFFIX;
	}
	
	/**
	 * Copies the export settings field by field, takes the plan global UUID from the backup
	 * config, and derives one copy node per CIFS node. Each copy destination is the copy root plus
	 * the last path segment of that node's backup destination.
	 */
	private CIFSScheduledExportConfiguration convertToCifsCopyConfig (ScheduledExportConfiguration copyConfig,CIFSBackupConfig backupConfig){
		CIFSScheduledExportConfiguration cifsCopyConfig = new CIFSScheduledExportConfiguration();
		
		cifsCopyConfig.setCloudInfo(copyConfig.getCloudInfo());
		cifsCopyConfig.setCompressionLevel(copyConfig.getCompressionLevel());
		cifsCopyConfig.setCopyToCloud(copyConfig.isCopyToCloud());
		cifsCopyConfig.setDestination(copyConfig.getDestination());
		cifsCopyConfig.setDestPassword(copyConfig.getDestPassword());
		cifsCopyConfig.setDestUserName(copyConfig.getDestUserName());
		cifsCopyConfig.setEnableScheduledExport(copyConfig.isEnableScheduledExport());
		cifsCopyConfig.setEncryptionAlgorithm(copyConfig.getEncryptionAlgorithm());
		cifsCopyConfig.setEncryptionKey(copyConfig.getEncryptionKey());
		cifsCopyConfig.setExportInterval(copyConfig.getExportInterval());
		cifsCopyConfig.setKeepRecoveryPoints(copyConfig.getKeepRecoveryPoints());
		cifsCopyConfig.setPlanUUID(copyConfig.getPlanUUID());
		cifsCopyConfig.setPlanGlobalUUID(backupConfig.getPlanGlobalGuid());
		cifsCopyConfig.setSchedule(copyConfig.getSchedule());
		List<CIFSCopyNode> copyList = new ArrayList<CIFSCopyNode>();
		String path = copyConfig.getDestination() + "\\";
		for(CIFSNode node : backupConfig.getCIFSNodeList()) {
			CIFSCopyNode copyNode = new CIFSCopyNode();
			copyNode.setNodeUUID(node.getNodeUUID());
			// Example: root "\\srv\copy" and node destination "\\nas\bk\HostA" give
			// "\\srv\copy\HostA"; with no backslash, lastIndexOf is -1 and the whole destination
			// is appended.
			int index = node.getDestination().lastIndexOf("\\");
			String subPath = node.getDestination().substring(index + 1);
			copyNode.setDestination(path + subPath);
			copyList.add(copyNode);
		}
		cifsCopyConfig.setCopyNodes(copyList);
		
		return cifsCopyConfig;
	}
	
	/**
	 * A null backup config makes this return without doing anything, and a null copy config
	 * removes the plan's copy setup instead of saving one. The handle methods run before the XML
	 * is written, because handleCRPToNetworkShare compares against the previously saved file to
	 * decide which destinations need initialising.
	 */
	public void saveCopyConfiguration(ScheduledExportConfiguration copyConfig, CIFSBackupConfig backupConfig)throws Exception {
		if(backupConfig==null){
			logger.error("saveCopyConfiguration: CIFSBackupConfig is NULL");
			return ;
		}
		if(copyConfig==null){
			logger.info("ScheduledExportConfiguration is NULL, remove CIFS Copy Configuration from plan " + backupConfig.getPlanGlobalGuid());
			removeCopyConfiguration(backupConfig.getPlanGlobalGuid());
			return;
		}		
		
		logger.info("start to  save CIFS Copy Configuration for plan " + backupConfig.getPlanGlobalGuid());
		CIFSScheduledExportConfiguration cifsCopyConfig = convertToCifsCopyConfig(copyConfig, backupConfig);		
		boolean hasAdvanceSchedule =  CRPUtil.hasAdvanceSchedule(cifsCopyConfig.getSchedule());
		// With an advanced schedule the saved interval becomes 0 (for example, 3 is stored as 0);
		// update later passes this saved value to the native interval check.
		cifsCopyConfig.setExportInterval(hasAdvanceSchedule? 0 :cifsCopyConfig.getExportInterval());
		if(cifsCopyConfig.isCopyToCloud()) {
			this.handleCRPToCloud(cifsCopyConfig);
		}
		else {
			this.handleCRPToNetworkShare(backupConfig, cifsCopyConfig);
		}
		
		// Encrypts the settings in place just before marshalling; getScheduledExportConfiguration
		// decrypts them after reading.
		ExtendServiceUtil.encrypt(cifsCopyConfig);
		JAXB.marshal(cifsCopyConfig, this.getCopyConfigFileName(backupConfig.getPlanGlobalGuid()));
		
		// Advanced schedules are created only for enabled plans, one job per copy node.
		if(hasAdvanceSchedule && !backupConfig.isDisablePlan()) {
			for(CIFSCopyNode node : cifsCopyConfig.getCopyNodes()) {
				this.createAdvanceSchedule(cifsCopyConfig, node);
			}
			
		}
	}

	private void handleCRPToNetworkShare(CIFSBackupConfig backupConfig,
			CIFSScheduledExportConfiguration cifsCopyConfig) throws ServiceException {
		String username = cifsCopyConfig.getDestUserName();
		String password = cifsCopyConfig.getDestPassword();
		username =username == null ? "" : username;
		password = password == null ? "" : password;
		String domain = "";
		int indx = username.indexOf('\\');
		if(indx>0 && indx< (username.length()-1)) {
			domain = username.substring(0, indx);
			username = username.substring(indx+1);
		}
		BrowserService.getInstance().getNativeFacade().validateDestUser(cifsCopyConfig.getDestination(), domain, 
				username, password);
		for(CIFSCopyNode node : cifsCopyConfig.getCopyNodes())
		{
			String destination = node.getDestination();
			// Still reads the old settings, because saveCopyConfiguration writes the new file only
			// after this method returns.
			CIFSScheduledExportConfiguration scheduledExportConfiguration = getScheduledExportConfiguration(backupConfig.getPlanGlobalGuid());
			
			boolean isNeedInitCopyDestination = false;
			// A destination is initialised when there is no saved config, when the node is new by
			// CIFSCopyNode.equals, or when export is disabled (which fails this test and falls to
			// the else branch). Inside the branch, it is also initialised when the saved
			// destination differs or was null.
			if(scheduledExportConfiguration != null && scheduledExportConfiguration.getCopyNodes().contains(node) && cifsCopyConfig.isEnableScheduledExport()) {
				for(CIFSCopyNode oldNode : scheduledExportConfiguration.getCopyNodes()) {
					if(oldNode.equals(node)) {
						if(oldNode.getDestination()!=null && !node.getDestination().equals(oldNode.getDestination())) {
							isNeedInitCopyDestination= true;
						}
						else if(oldNode.getDestination()==null && node.getDestination()!=null) {
							isNeedInitCopyDestination = true;
						}
					}
				}
			}
			else {				
				isNeedInitCopyDestination = true;
			}
			if(isNeedInitCopyDestination) {
				getNativeFacade().initCopyDestination(destination, domain, username, password);
			}
			
			// Runs for every node whether or not its destination was initialised, so the native
			// enabled state always follows the saved flag.
			getNativeFacade().enabledScheduledExportExtend(cifsCopyConfig.isEnableScheduledExport(), node.getNodeUUID(), 1);
		}
	}

	/**
	 * Checks the cloud bucket and then sets the native export state for every node. A
	 * ServiceException is passed to the caller unchanged; any other failure becomes the
	 * internal-error fault.
	 */
	private void handleCRPToCloud(CIFSScheduledExportConfiguration cifsCopyConfig)
			throws ServiceException {
		try {
			CRPUtil.validateBucket(cifsCopyConfig,this);
			for(CIFSCopyNode node : cifsCopyConfig.getCopyNodes()) {
				getNativeFacade().enabledScheduledExportExtend(cifsCopyConfig.isEnableScheduledExport(), node.getNodeUUID(), 1);
			}
					
		} catch (Exception e) {
			logger.error("saveScheduledExportConfiguration()", e);

			if (e instanceof ServiceException)
				throw (ServiceException) e;

			throw generateInternalErrorAxisFault();
		}
	}


	/**
	 * Reads and decrypts the file on every call, with no caching. A missing file gives null, while
	 * any read, parse or decrypt failure throws the internal-error fault instead.
	 */
	public CIFSScheduledExportConfiguration getScheduledExportConfiguration(String planGlobalGuid)throws ServiceException
	{
		logger.debug("getScheduledExportConfiguration() - start");
		try
		{			
			if (!StringUtil.isExistingPath(getCopyConfigFileName(planGlobalGuid))) {
				return null;
			}
			CIFSScheduledExportConfiguration scheduledExportConfiguration = JAXB.unmarshal(getCopyConfigFileName(planGlobalGuid), CIFSScheduledExportConfiguration.class);
			ExtendServiceUtil.decrypt(scheduledExportConfiguration);
			return scheduledExportConfiguration;
		}
		catch (Exception e) {
			logger.error("getScheduledExportConfiguration()", e);
			throw generateInternalErrorAxisFault();
		}
	}


	/**
	 * True only when the plan has saved copy settings with scheduled export enabled; any failure
	 * while reading them counts as false.
	 */
	@Override
	public boolean needRun(JobDependencySource source) {
		try {
			CIFSScheduledExportConfiguration scheduledExportConfiguration = getScheduledExportConfiguration(source.getPlanGlobalGuid());
			if(scheduledExportConfiguration==null) {
				return false;
			}
			
			if (!scheduledExportConfiguration.isEnableScheduledExport())
				return false;
			
		} catch (ServiceException e) {
			logger.error("getScheduledExportConfiguration()", e);
			return false;
		}

		return true;
	}
	/**
	 * Adds a time-window check to needRun's rules: with an advanced schedule, a copy is allowed
	 * only while the current time is inside the schedule's range.
	 */
	private boolean needSubmitJob(
			CIFSScheduledExportConfiguration scheduledExportConfiguration,String d2duuid) throws Exception 
	{		
		if(scheduledExportConfiguration==null) {
			return false;
		}
		
		if (!scheduledExportConfiguration.isEnableScheduledExport())
			return false;
		
		AdvanceSchedule schedule = scheduledExportConfiguration.getSchedule();
		if (schedule != null)
		{
			if (CRPUtil.hasAdvanceSchedule(schedule))
			{
				if (!CRPUtil.isInScheduleTimeRange(schedule))
				{
					logger.info("Schedule not in time range... So skipping to run CRP Job");
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Schedules a one-off durable copy job that fires immediately. A null or non-ad hoc job is
	 * replaced by one rebuilt from the saved settings, while an ad hoc job keeps the fields its
	 * caller set. Any failure, including a missing backup config for the node, becomes the
	 * internal-error fault.
	 */
	private void submitCopyJob(CopyJob job, Scheduler scheduler, String planGlobalGuid,String nodeUUID) throws ServiceException {
		try
		{
			// The timestamp makes each name unique, for example "CIFSCopyJob" + "N1" + "123", so
			// repeated submissions for one node never collide.
			String jobName = getJobName() + nodeUUID + System.currentTimeMillis();
			JobDetail jobDetail = JobBuilder.newJob(CIFSCopyJob.class)
		            .withIdentity(jobName, getJobGroupName() )
		            .storeDurably(true)
		            .usingJobData("jobType", Long.valueOf(2L))
		            .build();
			
			// Looked up by node UUID; the planGlobalGuid stored in the job data comes from this
			// config, not from the parameter.
			CIFSBackupConfig conf = CIFSBackupService.getInstance().getCIFSBackupConfigByNodeUUID(nodeUUID);
			if (job == null || !job.isAdhoc()) {
				job = new CopyJob();
				// The boolean result is not checked, so the job is scheduled even if filling its
				// details failed.
				this.setCopyJobDetails(job, nodeUUID);
			}
			
			jobDetail.getJobDataMap().put("launchByRPS", false);
			jobDetail.getJobDataMap().put("Job", job);
			jobDetail.getJobDataMap().put("NativeFacade", getNativeFacade());
			jobDetail.getJobDataMap().put("planGlobalGuid", conf.getPlanGlobalGuid());
			jobDetail.getJobDataMap().put("nodeUUID", nodeUUID);
			jobDetail.getJobDataMap().put("D2DServerName", conf.getCIFSNodeList().get(0).getPath());
			jobDetail.getJobDataMap().put("onDemandJob", false);
			
			// The trigger is named after the unique job name, so it is unique as well.
			SimpleTriggerImpl trigger = ScheduleUtils.makeImmediateTrigger(0, 0L);
			trigger.setName(jobName + "Trigger");
			scheduler.scheduleJob(jobDetail, trigger);
			
			logger.debug("submitCIFSCopyJob - end");
		}
		catch(Throwable e)
		{
			logger.error("submitCopyJob()", e);
			throw generateInternalErrorAxisFault();
		}
	}
	



	/**
	 * Observer callback for backup jobs, synchronized so that notifications update the native
	 * success count and submit copies one at a time. It returns early when the plan is disabled,
	 * has no copy settings, the argument is not a job monitor, or the job is not a qualifying
	 * finished backup. If reading the configs fails, that is only logged and processing goes on.
	 */
	@Override
	public synchronized void update(Observable o, Object arg) {

		CIFSBackupJob job = null;
		if (o instanceof CIFSBackupJob)
		{
			job = (CIFSBackupJob) o;
		}
		
		//determine whether the plan or copy job is enabled
		try{
			BackupConfiguration conf = CIFSBackupService.getInstance().getBackupConfiguration(job.getPlanGlobalGuid());
			if (conf.isDisablePlan()){
				logger.info("The plan is disabled, do not run copy recovery ponit job");
				return;			
			}
			
			CIFSScheduledExportConfiguration scheduledExportConfiguration = getScheduledExportConfiguration(job.getPlanGlobalGuid());
			if(scheduledExportConfiguration==null){
				logger.info("no copy settings, do not run copy recovery ponit job");
				return;
			}
		}
		catch (ServiceException e) {
			logger.error("Can not get backup configuration");
		}
		
		if (arg == null)
			return ;
		try{
			JJobMonitor jobMonitor = null;
			boolean checkSchedule = false;
			if (arg instanceof JJobMonitor)
			{		
				jobMonitor = (JJobMonitor)arg;
				if (jobMonitor.getUlJobType() == 11L
						|| ((jobMonitor.getUlJobType() == NativeFacade.JOB_TYPE_CIFS_BACKUP) && (jobMonitor.getUlJobStatus() == NativeFacade.JOB_STATUS_FINISHED)))
				{
					//for job type 11, or job type 91 with status 10, check whether copy recovery point job is needed
					checkSchedule = true;
					logger.info("Current job is " + jobMonitor.getUlJobType()+ " status is " + jobMonitor.getUlJobStatus() + " need to check whether run copy job");
				}
			}
			else
			{
				logger.error("arg is not JJobMonitor instance " + arg);
				return ;
			}
			
			if (!checkSchedule)
			{
				logger.warn("Current job is " + jobMonitor.getUlJobType()+ " status is " + jobMonitor.getUlJobStatus() + " no need to check wehether run copy job");
				return ;
			}
			
			//if this is manual job, manual job doesn't need schedule
			if (o instanceof BaseJob)
			{
				BaseJob baseJob = (BaseJob)o;
				if (baseJob.isManual()) {
					return ;
				}
			}
			else
			{
				return ;
			}
			// The success count is incremented before the interval check; a non-zero native result
			// throws, the catch below logs it, and no copy is submitted.
			if (getNativeFacade().addSucceedBackupNumExtend(job.getNodeUUID(), 1) != 0)
			{
				throw new Exception("adding Scucceed backup number error.");
			}				
			
			// Re-reads the saved file; the interval is 0 when an advanced schedule is set.
			int exportInterval = getScheduledExportConfiguration(job.getPlanGlobalGuid()).getExportInterval();			
			if (getNativeFacade().checkScheduledExportIntervalExtend(exportInterval, job.getNodeUUID(), 1))
			{
				submitCopyJob(job.getPlanGlobalGuid(),job.getNodeUUID());
			}
			else
			{
				logger.info("checkScheduledExportInterval - " + exportInterval + " return false. Don't need schedule");
			}			
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
		}
	}
	/**
	 * Decides whether a copy can run now, in this order: plan enabled, copy settings present,
	 * schedule window, backup credentials and session path, RPS details, then the native check
	 * while holding the path lock. The answer comes from job.isSubmitCopy() after the native
	 * calls. Any Throwable gives false.
	 */
	public boolean canCopyJobBeSubmitted(CopyJob job,String nodeUUID) {

		NativeFacade nativeFacade = null;

		Lock lock = null;
		try {			
			BackupConfiguration conf = CIFSBackupService.getInstance().getBackupConfiguration(job.getPlanGlobalUUID());
			if (conf.isDisablePlan()){
				logger.info("The plan is disabled, do not run copy recovery point job");
				return false;			
			}
			
			CIFSScheduledExportConfiguration scheduledExportConfiguration;
			scheduledExportConfiguration = this.getScheduledExportConfiguration(job.getPlanGlobalUUID());
			if(scheduledExportConfiguration==null){
				logger.info("no copy settings, do not run copy recovery point job");
				return false;
			}
			
			if(!this.needSubmitJob(scheduledExportConfiguration,nodeUUID))
			{
				logger.info("Don't need to start the copy now.");
				return false;
			}
			
			// Fills the job's user name, password and session path, which the lock, connection and
			// disconnect below all use.
			boolean result = this.setBackupDetails(job);
			if(!result)
			{
				return false;
			}
			result = this.setRpsDetails(job);
			job.setSchedule(scheduledExportConfiguration.getSchedule());
			
			
			// The per-path lock serialises connections to the same remote folder. It is held
			// across the native check, the connection, the session-password lookup and the
			// disconnect.
			lock = RemoteFolderConnCache.getInstance().getLockByPath(job.getSessionPath());
			if(lock != null)
				lock.lock();
			
			nativeFacade = getNativeFacade();
			nativeFacade.CanCopyJobBeSubmitted(job);
			nativeFacade.NetConn(job.getUserName(), job.getPassword(), job.getSessionPath());			
			String encryptPwd = nativeFacade.getSessPwdFromKeyMgmtBySessNum(job.getSessionNumber(), job.getSessionPath());
			job.setEncryptPassword(encryptPwd);
			if (!job.isSubmitCopy())
			{
				return false;
			}
			
			logger.info("copy job can be submitted for the session : " + job.getSessionNumber());
			return true;
		} catch (Throwable e) {
			logger.error("Failed in canCopyJobBeSubmitted()", e);
		} finally {
			try {
				getNativeFacade().disconnectRemotePath(job.getSessionPath(), null, job.getUserName(), job.getPassword(), false);
			} catch (Exception e) {
				logger.error("Disconnection "+job.getSessionPath()+" failed");
			}
			if(lock != null)
				lock.unlock();
		}
		
		return false;
	}
	
	/**
	 * Fetches the scheduler from CIFSBackupService again rather than using the field, and passes a
	 * null job so it is rebuilt from the saved settings. Errors are logged, not thrown, and a null
	 * scheduler makes this a silent no-op.
	 */
	public void submitCopyJob(String planGlobalGuid,String nodeUUID) {
		try {
			Scheduler scheduler = CIFSBackupService.getInstance().getOtherScheduler();
			if (scheduler == null)
				return;
			
			submitCopyJob(null, scheduler, planGlobalGuid,nodeUUID);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Deletes the named job only if this instance recorded it; Quartz deleteJob also removes that
	 * job's triggers. The name is then dropped from the set whether or not the delete succeeded.
	 */
	public void cleanSchedule(String deleteName)
	{
		for (String name : jobNames4Adv)
		{
			if (name.equals(deleteName))
			{
				try
				{
					// The literal group matches getJobGroupName(), which createJobDetail uses.
					scheduler.deleteJob(new JobKey(name, "CIFSCopyJobGroup"));
				}
				catch (SchedulerException e)
				{
					logger.error("Failed to remove job " + name);
				}
			}
		}
		
		if (jobNames4Adv.contains(deleteName))
		{
			jobNames4Adv.remove(deleteName);
		}
		logger.debug("The old copy schedule has been removed");
	}
	
	/**
	 * Called by createAdvanceSchedule just before the job is added, so cleanSchedule can find it
	 * on the next save.
	 */
	public void addJobNames(String name)
	{
		jobNames4Adv.add(name);
	}
	
	/**
	 * These names are combined with node UUIDs, timestamps or trigger counters to build the Quartz
	 * job and trigger keys.
	 */
	public String getJobName()
	{
		return "CIFSCopyJob";
	}
	
	public String getJobGroupName()
	{
		return "CIFSCopyJobGroup";
	}
	
	public String getTriggerName()
	{
		return "CIFSCopyJobTrigger";
	}
	
	public String getTriggerGroupName()
	{
		return "CIFSCopyJobTriggerGroup";
	}
	
	/**
	 * The "Advance." prefix separates advanced-schedule jobs from immediate ones. The name is the
	 * same at each save of the node, so cleanSchedule removes the old job and its triggers.
	 */
	public JobDetail createJobDetail(String nodeUUID)
	{
		// Example: node "N1" gives "Advance.CIFSCopyJobN1" in group "CIFSCopyJobGroup".
		String jobName = "Advance." + getJobName() + nodeUUID;
		return JobBuilder.newJob(CIFSCopyJob.class)
	            .withIdentity(jobName, getJobGroupName() )
	            .storeDurably(true)
	            .usingJobData("jobType", Long.valueOf(2L))
	            .build();
	}
	
	/**
	 * Fills a copy job from the saved backup and copy settings. The lookup is by node when the job
	 * has no plan UUID, and by plan otherwise. Returns false when the backup config or copy
	 * settings are missing, or when anything throws.
	 */
	public boolean setCopyJobDetails(CopyJob job,String nodeUUID)
	{
		try
		{
			CIFSBackupConfig backupConfig = null;
			if (StringUtil.isEmptyOrNull(job.getPlanGlobalUUID()))
			{
				backupConfig = CIFSBackupService.getInstance().getCIFSBackupConfigByNodeUUID(nodeUUID);
			}
			else
			{
				backupConfig = CIFSBackupService.getInstance().getCIFSBackupConfig(job.getPlanGlobalUUID());
			}
			if (backupConfig == null)
			{
				logger.error("Invalid parameter: can't get CIFSBackupConfig.");
				return false;
			}
			String destination = "";
			// When several copy nodes share the UUID, the last match wins; with no match, the
			// job's destination is left as it was.
			for(CIFSCopyNode node : getScheduledExportConfiguration(backupConfig.getPlanGlobalGuid()).getCopyNodes())
			{
				if(node.getNodeUUID().equals(nodeUUID))
					destination = node.getDestination();
			}

			if (!StringUtil.isEmptyOrNull(destination))
			{
				job.setDestinationPath(destination);
			}
			
			CIFSScheduledExportConfiguration scheduledExportConfiguration = getScheduledExportConfiguration(backupConfig.getPlanGlobalGuid());
			if(scheduledExportConfiguration==null)			
			{
				logger.error("scheduledExportConfiguration is null");
				return false;
			}
			
			job.setJobLauncher(3L);
			job.setJobType(2);
			job.setSchedule(scheduledExportConfiguration.getSchedule());
			job.setDestinationUserName(scheduledExportConfiguration.getDestUserName());
			job.setDestinationPassword(scheduledExportConfiguration.getDestPassword());
			job.setCompressionLevel(scheduledExportConfiguration.getCompressionLevel());
			job.setEncryptTypeCopySession(scheduledExportConfiguration.getEncryptionAlgorithm());
			job.setEncryptPasswordCopySession(scheduledExportConfiguration.getEncryptionKey());
			job.setRestPoint(scheduledExportConfiguration.getKeepRecoveryPoints());
			job.setCloudInfo(scheduledExportConfiguration.getCloudInfo());
			
			// Here the session is opened with the plan's admin credentials, whereas
			// setBackupDetails uses the backup user name and password.
			job.setUserName(backupConfig.getAdminUserName());
			job.setPassword(backupConfig.getAdminPassword());
			job.setSessionPath(backupConfig.getCIFSNodeList().get(0).getDestination());
			BackupRPSDestSetting rpsSetting = backupConfig.getBackupRpsDestSetting();
			if (rpsSetting != null)
			{
				job.setRpsHost(rpsSetting.getRpsHost());
				job.setRpsDataStore(rpsSetting.getRPSDataStore());
				job.setRpsPolicy(rpsSetting.getRPSPolicyUUID());
				job.setRpsDataStoreDisplayName(rpsSetting.getRPSDataStoreDisplayName());
			}			
			return true;
		}
		catch(Exception e)
		{
			logger.error("Failed in setCopyJobDetails()", e);
			return false;
		}
	}

	/**
	 * Rebuilds one node's advanced schedule: a fixed-name durable job, then one trigger per
	 * schedule entry. The job data matches what submitCopyJob stores. Scheduler and other errors
	 * are logged here rather than thrown, so a failed node does not stop the save.
	 */
	private void createAdvanceSchedule(CIFSScheduledExportConfiguration config, CIFSCopyNode node) throws SchedulerException {
		logger.info("create advanceSchedule - start");
		
		if (config.getSchedule() == null)
		{
			logger.info("No advanced schedule");
			return;
		}

		try{
			CIFSBackupConfig conf=CIFSBackupService.getInstance().getCIFSBackupConfig(config.getPlanGlobalUUID(), node.getNodeUUID());
			CopyJob job = CRPUtil.getCopyJob(config, null);

			// If the details cannot be filled, no job or trigger is created for this node.
			if (!setCopyJobDetails(job,node.getNodeUUID()))
				return;
			
			job.setJobLauncher(3L);
			job.setJobType(2);

			// Because the name is fixed per node, cleanSchedule can find and delete the job left
			// by the previous save.
			JobDetail jobDetail = createJobDetail(node.getNodeUUID());
			cleanSchedule (jobDetail.getKey().getName());
			jobDetail.getJobDataMap().put("launchByRPS", false);
			jobDetail.getJobDataMap().put("Job", job);
			jobDetail.getJobDataMap().put("NativeFacade", getNativeFacade());
			jobDetail.getJobDataMap().put("planGlobalGuid", config.getPlanGlobalUUID());
			jobDetail.getJobDataMap().put("nodeUUID", node.getNodeUUID());
			jobDetail.getJobDataMap().put("D2DServerName", conf.getCIFSNodeList().get(0).getPath());
			jobDetail.getJobDataMap().put("onDemandJob", false);			
			
			addJobNames(jobDetail.getKey ().getName());
			// replace is false, so an existing job with the same key would make this throw.
			// cleanSchedule above has removed the node's old job.
			scheduler.addJob(jobDetail, false);

			List<ArcserveTrigger> triggers = AdvanceScheduleUtils.getCopyTriggers(config.getSchedule());
			if (!triggers.isEmpty())
			{
				int triggerNumber = 1;
				for (ArcserveTrigger trigger : triggers)
				{
					trigger.setJobKey(jobDetail.getKey());
					// Counters start at 1 per node, so two triggers for node "N1" get keys
					// "CIFSCopyJobTriggerN11" and "CIFSCopyJobTriggerN12".
					trigger.setTriggerKey(new TriggerKey(getTriggerName() + node.getNodeUUID() + triggerNumber, getTriggerGroupName()));
					triggerNumber++;
					scheduler.scheduleJob(trigger);
				}
				logger.debug("custom schedule is created");
			}
		}
		catch(SchedulerException se)
		{
			logger.error("Failed to schedule copy job for quartz error" + se.getMessage());
		}
		catch (Exception e)
		{
			logger.error("Failed to schedule copy job" + e.getMessage());
		}
		
		logger.info("create advanceSchedule - end");
	}
	
	/**
	 * Runs the resume on its own named thread so the caller, such as service startup, is not
	 * blocked by the native calls.
	 */
	public void resumeAsync(){
		Thread thread = new Thread() {
			@Override
			public void run() {
				resumeCopyJobs();
			}
		};
		
		thread.setName("Restart-Resume-Thread for " + this.getClass().getSimpleName());
		thread.start();
	}
	/**
	 * For every plan found in the CIFS config folder, and each of its nodes, this registers the
	 * node with the activity log syncher, rebuilds the advanced schedule, and submits an immediate
	 * copy if one can run now. A failure on one node is logged and the loop continues.
	 */
	public void resumeCopyJobs()
	{
		logger.info("Start to resume all cifs copy job.");
		
		List<String> planGlobalGuids = CIFSBackupService.getInstance().getAllPlanGlobalGuids(ServiceContext.getInstance().getCIFSConfigFolderPath());
		for(String planGlobalGuid : planGlobalGuids)
		{
			logger.info("Resuming CIFS copy job: " + planGlobalGuid);
			CIFSBackupConfig backupConfig = CIFSBackupService.getInstance().getCIFSBackupConfig(planGlobalGuid);
			if(backupConfig==null)
			{
				continue;
			}
			for(CIFSNode node : backupConfig.getCIFSNodeList())
			{
				ActivityLogSyncher.getInstance().addVM(node.getNodeUUID());
				logger.info("Resuming CIFS copy job nodeid: " + node.getNodeUUID());
				try{
					configureAdvanceSchedule(node.getNodeUUID());
					
					CopyJob job = new CopyJob();
					job.setPlanGlobalUUID(planGlobalGuid);
					// Setting the node UUID lets setBackupDetails and setRpsDetails look up the
					// config by plan and node.
					job.setVmInstanceUUID(node.getNodeUUID());
					if(this.canCopyJobBeSubmitted(job, node.getNodeUUID()))
					{
						this.submitCopyJob(job.getPlanGlobalUUID(),node.getNodeUUID());
					}
				}catch(Exception e){
					logger.error(e);
				}
			}
		}
	}
	
	/** The node's path, as the saved advanced schedule names it. */
	public String getServerName(String planGlobalGuid, String nodeUUID)
	{
		// Reads the first CIFS node of the config found for this plan and node.
		return CIFSBackupService.getInstance().getCIFSBackupConfig(planGlobalGuid, nodeUUID).getCIFSNodeList().get(0).getPath();
	}

	/**
	 * Finds the node's plan, reads its saved copy settings and hands advanced scheduling to
	 * CRPUtil with this service's scheduler. Only ServiceException and SchedulerException are
	 * caught; other exceptions reach the caller, and resumeCopyJobs catches them.
	 */
	public void configureAdvanceSchedule(String nodeUUID)
	{
		try
		{
			logger.debug("configureAdvanceSchedule cifs ");
			// The copy settings are saved under the node's plan; CRPUtil reads the node from them.
			ScheduledExportConfiguration exportConfig = getScheduledExportConfiguration(CIFSBackupService.getInstance().getCIFSBackupConfigByNodeUUID(nodeUUID).getPlanGlobalGuid());
			if (exportConfig == null)
			{
				logger.info("No need to configure schedule because ScheduledExportConfiguration is null");
				return;
			}

			if (CRPUtil.hasAdvanceSchedule(exportConfig.getSchedule()))
			{
				exportConfig.setVmInstanceUUID(nodeUUID);
				CRPUtil.createAdvanceSchedule(exportConfig, this, scheduler);
			}
		}
		catch(ServiceException | SchedulerException e)
		{
			logger.error("Failed to schedule copy job : ", e);
		}
	}
	
	/**
	 * Copies the backup user name, password and first-node session path into the job. Returns
	 * false when the config is missing or the lookup throws.
	 */
	public boolean setBackupDetails(CopyJob job) {
        	try {
            			CIFSBackupConfig backupConfig = CIFSBackupService.getInstance().getCIFSBackupConfig(job.getPlanGlobalUUID(), job.getVmInstanceUUID());
            			if (backupConfig == null) {
                			logger.error("Failed to check. Please configure the backup settings.");
                			return false;
            			}
                        
            			job.setUserName(backupConfig.getUserName());
            			job.setPassword(backupConfig.getPassword());
            			job.setSessionPath(backupConfig.getCIFSNodeList().get(0).getDestination());
        	} catch (Exception e) {
            			logger.error("Failed to get backup configuration", e);
            			return false;
        	}

        	return true;
    }
	
	/**
	 * Returns true whether or not an RPS setting exists. Exceptions are not caught here; in
	 * canCopyJobBeSubmitted the outer catch turns them into false.
	 */
	public boolean setRpsDetails(CopyJob job) {
			CIFSBackupConfig backupConfig = CIFSBackupService.getInstance().getCIFSBackupConfig(job.getPlanGlobalUUID(), job.getVmInstanceUUID());
	    	BackupRPSDestSetting rpsSetting = backupConfig.getBackupRpsDestSetting();
        	if (rpsSetting != null) {
            		job.setRpsHost(rpsSetting.getRpsHost());
            		job.setRpsDataStore(rpsSetting.getRPSDataStore());
            		job.setRpsPolicy(rpsSetting.getRPSPolicyUUID());
            		job.setRpsDataStoreDisplayName(rpsSetting.getRPSDataStoreDisplayName());
        	}

        	return true;
    }
	
	/**
	 * Marking the job ad hoc makes submitCopyJob keep it instead of rebuilding it from the saved
	 * config. A ServiceException here, such as the invalid-session-path one, reaches the caller;
	 * any other exception becomes the internal-error fault.
	 */
	public void submitAdhocCrpJob(CopyJob job) throws ServiceException {
		try {
			if (job == null) {
				logger.info("Job is null don't need to schedule");
				return;
			}
			
			job.setAdhoc(true);
			CIFSBackupConfig conf = CIFSBackupService.getInstance().getCIFSBackupConfig(job.getPlanGlobalUUID(), job.getVmInstanceUUID());
			if(conf!=null)
			{
				// When no config is found, the caller's own session path is kept.
				job.setSessionPath(conf.getCIFSNodeList().get(0).getDestination());				
			}
			
			//if job is not cloud...Validate to get full path
			if (job.getCloudInfo() == null) {
				String destPath = job.getDestinationPath();
				// An empty or null folder name rejects the job with the invalid-session-path error
				// before any connection is made.
				String sourceServer = CRPUtil.getLastFolderName(job.getSessionPath());
				logger.debug("Server name(folder name) :"+sourceServer);
				if(sourceServer==null || sourceServer.length()==0)
				{
					throw new ServiceException(FlashServiceErrorCode.CopyJob_InvalidSessionPath);
				}
				destPath = BackupService.getInstance().appendHostNameIfNeeded(destPath, sourceServer, job.getUserName(),job.getPassword(), 1);
				job.setDestinationPath(destPath);
			}
			
			Lock lock = null;
			// The password is captured once so that the connect and the disconnect in finally use
			// the same value.
			String password = job.getPassword();
			try
			{
				// Same per-path lock as canCopyJobBeSubmitted: it is held across the connection,
				// the session-password lookup and the disconnect.
				lock = RemoteFolderConnCache.getInstance().getLockByPath(job.getSessionPath());
				if(lock != null)
				{
					lock.lock();
				}
				getNativeFacade().NetConn(job.getUserName(), password, job.getSessionPath());
		
				String encryptPwd = getNativeFacade().getSessPwdFromKeyMgmtBySessNum(job.getSessionNumber(), job.getSessionPath());
					job.setEncryptPassword(encryptPwd);
			}
			finally
			{
				try
				{
					getNativeFacade().disconnectRemotePath(job.getSessionPath(), null, job.getUserName(), password,false);
				} 
				catch (Exception e)
				{
					logger.error("Disconnection "+job.getSessionPath()+" failed");
				}
				if(lock != null)
				{
					lock.unlock();
				}
			}
			// A missing scheduler is only logged; the caller gets no exception and the job is not
			// submitted.
			Scheduler scheduler = CIFSBackupService.getInstance().getOtherScheduler();
			if (scheduler == null)
			{
				logger.error("cannot get scheduler...");
				return;
			}

			submitCopyJob(job, scheduler,job.getPlanGlobalUUID(), job.getVmInstanceUUID());

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			if (e instanceof ServiceException)
				throw (ServiceException) e;
			throw generateInternalErrorAxisFault();
		}
	}
	
	/**
	 * Validates only when scheduled export is enabled. For network shares, the destination is
	 * checked against the last folder name of the first node's session path, and that check is
	 * skipped when no backup config is found. For cloud, the bucket is checked instead. The
	 * schedule is then validated if present. Returns 0 on success; any failure is thrown.
	 */
	public long validateScheduledExportConfiguration(ScheduledExportConfiguration configuration, String nodeUUID) throws ServiceException {
		try {
			if (configuration.isEnableScheduledExport()) {
				if (! configuration.isCopyToCloud()) {
					CIFSBackupConfig conf = CIFSBackupService.getInstance().getCIFSBackupConfig(configuration.getPlanGlobalUUID(), configuration.getVmInstanceUUID());
					if (conf != null) {
						String sessionPath = conf.getCIFSNodeList().get(0).getDestination();
						String sourceServer = CRPUtil.getLastFolderName(sessionPath);
						logger.debug("Server name(folder name) :" + sourceServer);
						if (sourceServer==null || sourceServer.length()==0) {
							throw new ServiceException(FlashServiceErrorCode.CopyJob_InvalidSessionPath);
						}

						ScheduledExportConfigurationValidator validator = new ScheduledExportConfigurationValidator();
						validator.validateDestination(configuration, sourceServer);
					}
				}
				else {
					CRPUtil.validateBucket(configuration, this);
				}

				if (null != configuration.getSchedule()) {
					AdvanceScheduleValidator.validateAdvanceSchedule(configuration.getSchedule(), true, false);
				}
			}
		} catch (Exception e) {
			logger.error("CIFS ScheduledExportConfiguration Validation Failed:", e);
			if (e instanceof ServiceException)
				throw (ServiceException) e;
			throw generateInternalErrorAxisFault();
		}
		return 0;
	}	
}
