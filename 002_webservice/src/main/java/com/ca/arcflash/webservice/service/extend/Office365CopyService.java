/*
 * Manages copy-recovery-point jobs for Office 365 backup plans. saveCopyConfiguration turns
 * generic copy settings into one copy destination per backup node, checks the target (cloud bucket
 * or network share) and writes the plan's settings as encrypted XML, and
 * getScheduledExportConfiguration reads them back for every later decision. After a finished
 * scheduled backup, update bumps a native counter and submits an immediate Quartz copy job when
 * the native interval check passes; advanced schedules instead register named jobs with triggers,
 * tracked in jobNames4Adv so a re-save can delete them first. canCopyJobBeSubmitted and
 * submitAdhocCrpJob fill a CopyJob's credentials and session password while holding the per-path
 * connection lock, then disconnect.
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
import com.ca.arcflash.webservice.data.backup.extend.Office365BackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.Office365Node;
import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.export.extend.Office365CopyNode;
import com.ca.arcflash.webservice.data.export.extend.Office365ScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.scheduler.BaseJob;
import com.ca.arcflash.webservice.scheduler.extend.Office365BackupJob;
import com.ca.arcflash.webservice.scheduler.extend.Office365CopyJob;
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

/**
 * One shared instance is reached through INSTANCE or getInstance, because the constructor is
 * private and starts the scheduler once at class load.
 */
public class Office365CopyService extends ExtendCopyService {
    
    private static final Logger logger = Logger.getLogger(Office365CopyService.class);
    
    /**
     * The settings file name is the Office 365 config folder + CONFIG_PREFIX + plan GUID +
     * CONFIG_SUFFIX; for plan "p1" it ends in "Office365Copy_p1.xml".
     */
    public static final String CONFIG_PREFIX = "Office365Copy_";
    public static final String CONFIG_SUFFIX = ".xml";
    
    /**
     * Taken from Office365BackupService in the constructor and used by advanced-schedule creation,
     * cleanSchedule and configureAdvanceSchedule; immediate jobs fetch a scheduler again when they
     * are submitted.
     */
    private Scheduler scheduler;
    /**
     * Names of advanced-schedule jobs added through addJobNames; cleanSchedule deletes a job from
     * the scheduler only if its name is held here.
     */
    private Set<String> jobNames4Adv = new HashSet<String>();
    /**
     * Created eagerly, so the scheduler is started as soon as the class loads.
     */
    public static Office365CopyService INSTANCE = new Office365CopyService();
    
    private Office365CopyService() {
        try {
            // A SchedulerException here is only logged, so the instance still exists; if
            // getOtherScheduler itself threw, scheduler stays null.
            scheduler = Office365BackupService.getInstance().getOtherScheduler();
            scheduler.start();
        } catch (SchedulerException e) {
            logger.error(e.getMessage() == null ? e : e.getMessage());
        }
    }
    
    public static Office365CopyService getInstance() {
        return INSTANCE;
    }
    
    /**
     * Stops the scheduler only if it was started; a shutdown failure is logged as a warning and
     * not rethrown.
     */
    public void destory() {
        try {
            if (scheduler != null && scheduler.isStarted()) {
                scheduler.shutdown();
            }
        } catch (SchedulerException e) {
            logger.warn("destory error, Fail to stop Quartz Scheduler: " + e.getMessage());
        }
    }
    
    /**
     * Removes all copy state of a plan in a fixed order: the per-node native export ini files,
     * then the plan's XML settings, then the native CRP locks on the backup destination.
     */
    public void removeCopyConfiguration(String planGlobalGuid) throws ServiceException {
        // The saved settings must be read before the XML file is deleted below, because the node
        // list that names the ini files comes only from them.
        Office365ScheduledExportConfiguration config = this.getScheduledExportConfiguration(planGlobalGuid);
        if (config != null && config.getCopyNodes() != null) {
            String cfgPath = ServiceContext.getInstance().getOffice365ScheduleExportConfigurationFolderPath();
            for (Office365CopyNode node : config.getCopyNodes()) {
                // For node "n1" the file is the export config folder + "\n1.SHExportCfg.ini".
                String cfgFilePath = cfgPath + "\\" + node.getNodeUUID() + ".SHExportCfg.ini";
                File cfgFile = new File(cfgFilePath);
                if (cfgFile.exists()) {
                    logger.info("deleting scheduled export config file: " + cfgFilePath);
                    cfgFile.delete();
                }
            }

        }
        File file = new File(getCopyConfigFileName(planGlobalGuid));
        if (file.exists()) {
            logger.info("deleting scheduled export config file: " + getCopyConfigFileName(planGlobalGuid));
            if (file.delete()) {
                logger.info("Success to remove plan: " + getCopyConfigFileName(planGlobalGuid));
            } else {
                logger.info("Fail to remove plan: " + getCopyConfigFileName(planGlobalGuid));
            }
        }
        
        // This job only carries the backup plan's credentials and destination to deleteCRPLocks;
        // it is never scheduled.
        CopyJob job = new CopyJob();
        try {
            Office365BackupConfig backupConfig = Office365BackupService.getInstance().getOffice365BackupConfig(planGlobalGuid);
            if (backupConfig == null) {
                logger.error("Failed to check. Please configure the backup settings.");
            }
            job.setUserName(backupConfig.getPrePostUserName());
            job.setPassword(backupConfig.getPrePostPassword());
            job.setDestinationUserName(backupConfig.getUserName());
            job.setDestinationPassword(backupConfig.getPassword());
            job.setSessionPath(backupConfig.getDestination());
        } catch (Exception e) {
            logger.error("Failed to get backup configuration", e);
        }
        try {
            // Throwable is caught so that a native failure while removing locks never makes the
            // removal itself fail.
            this.getNativeFacade().deleteCRPLocks(job);
        } catch (Throwable e) {
            logger.error("Failed to delete Office365 CRP locks: ", e);
        }
    }
    
    public String getCopyConfigFileName(String planGlobalGuid) {
        return ServiceContext.getInstance().getOffice365ConfigFolderPath() + CONFIG_PREFIX + planGlobalGuid + CONFIG_SUFFIX;
    }
    
    /**
     * Copies the shared copy settings field by field, takes the plan global GUID from the backup
     * config, and builds one copy node per backup node.
     */
    private Office365ScheduledExportConfiguration convertToOffCopyConfig(ScheduledExportConfiguration copyConfig, Office365BackupConfig backupConfig) {
        Office365ScheduledExportConfiguration offCopyConfig = new Office365ScheduledExportConfiguration();
        offCopyConfig.setCloudInfo(copyConfig.getCloudInfo());
        offCopyConfig.setCompressionLevel(copyConfig.getCompressionLevel());
        offCopyConfig.setCopyToCloud(copyConfig.isCopyToCloud());
        offCopyConfig.setDestination(copyConfig.getDestination());
        offCopyConfig.setDestPassword(copyConfig.getDestPassword());
        offCopyConfig.setDestUserName(copyConfig.getDestUserName());
        offCopyConfig.setEnableScheduledExport(copyConfig.isEnableScheduledExport());
        offCopyConfig.setEncryptionAlgorithm(copyConfig.getEncryptionAlgorithm());
        offCopyConfig.setEncryptionKey(copyConfig.getEncryptionKey());
        offCopyConfig.setExportInterval(copyConfig.getExportInterval());
        offCopyConfig.setKeepRecoveryPoints(copyConfig.getKeepRecoveryPoints());
        offCopyConfig.setPlanUUID(copyConfig.getPlanUUID());
        offCopyConfig.setPlanGlobalUUID(backupConfig.getPlanGlobalGuid());
        offCopyConfig.setSchedule(copyConfig.getSchedule());
        
        List<Office365CopyNode> copyList = new ArrayList<Office365CopyNode>();
        // Each node's copy destination is the copy root plus the last folder of that node's backup
        // destination. Example: root "\\srv\copy" and node destination "\\nas\bk\NodeA" give
        // "\\srv\copy\NodeA".
        String path = copyConfig.getDestination() + "\\";
        for (Office365Node node : backupConfig.getOffice365NodeList()) {
            Office365CopyNode copyNode = new Office365CopyNode();
            copyNode.setNodeUUID(node.getNodeUUID());
            // With no backslash lastIndexOf returns -1, so substring(0) keeps the whole node
            // destination as the sub-folder.
            int index = node.getDestination().lastIndexOf("\\");
            String subPath = node.getDestination().substring(index + 1);
            copyNode.setDestination(path + subPath);
            copyList.add(copyNode);
        }
        offCopyConfig.setCopyNodes(copyList);
        return offCopyConfig;
    }
    
    /**
     * A null backup config is only logged and nothing is saved. A null copy config means copying
     * was turned off, so the plan's copy state is removed instead.
     */
    public void saveCopyConfiguration(ScheduledExportConfiguration copyConfig, Office365BackupConfig backupConfig) throws Exception {
        if (backupConfig == null) {
            logger.error("saveCopyConfiguration: Office365BackupConfig is NULL from plan ");
            return;
        }
        if (copyConfig == null) {
            logger.info("ScheduledExportConfiguration is NULL, remove Copy Configuration.");
            this.removeCopyConfiguration(backupConfig.getPlanGlobalGuid());
            return;
        }
        logger.info("start to  save Office365 Copy Configuration for plan " + backupConfig.getPlanGlobalGuid());
        Office365ScheduledExportConfiguration offCopyConfig = convertToOffCopyConfig(copyConfig, backupConfig);
        boolean hasAdvanceSchedule = CRPUtil.hasAdvanceSchedule(offCopyConfig.getSchedule());
        // When an advanced schedule exists the stored export interval becomes 0; otherwise the
        // interval from the settings is kept. The value is read back by update for the native
        // interval check.
        offCopyConfig.setExportInterval(hasAdvanceSchedule ? 0 : offCopyConfig.getExportInterval());
        // Validation runs before encryption and marshalling, so a failing bucket or share check
        // throws and no file is written.
        if (offCopyConfig.isCopyToCloud()) {
            handleCRPToCloud(offCopyConfig);
        } else {
            // This must run before JAXB.marshal below, because it reads the file still holding the
            // previous settings to decide which node destinations need native initialisation.
            handleCRPToNetworkShare(backupConfig, offCopyConfig);
        }
        // The settings are encrypted before being written; getScheduledExportConfiguration
        // decrypts them after reading.
        ExtendServiceUtil.encrypt(offCopyConfig);
        JAXB.marshal(offCopyConfig, getCopyConfigFileName(backupConfig.getPlanGlobalGuid()));
        // Advanced-schedule jobs are created only for enabled plans, with one job per copy node.
        if (hasAdvanceSchedule && !backupConfig.isDisablePlan()) {
            for (Office365CopyNode copyNode : offCopyConfig.getCopyNodes()) {
                this.createAdvanceSchedule(offCopyConfig, copyNode);
            }

        }
    }
    
    /**
     * Checks the cloud bucket through CRPUtil, then passes each node's enabled flag to the native
     * scheduled-export switch with type 2.
     */
    private void handleCRPToCloud(Office365ScheduledExportConfiguration offCopyConfig) throws ServiceException {
        try {
            CRPUtil.validateBucket(offCopyConfig, this);
            for (Office365CopyNode node : offCopyConfig.getCopyNodes()) {
                this.getNativeFacade().enabledScheduledExportExtend(offCopyConfig.isEnableScheduledExport(), node.getNodeUUID(), 2);
            }
        } catch (Exception e) {
            logger.error("saveScheduledExportConfiguration()", e);
            // ServiceExceptions from validation reach the caller unchanged; any other failure
            // becomes the generic internal-error fault.
            if (e instanceof ServiceException) {
                throw (ServiceException) e;
            } else {
                throw generateInternalErrorAxisFault();
            }
        }
    }
    
    /**
     * Checks the share credentials once, then for each copy node initialises the native copy
     * destination when needed and passes on the enabled flag.
     */
    private void handleCRPToNetworkShare(Office365BackupConfig backupConfig, Office365ScheduledExportConfiguration offCopyConfig) throws ServiceException {
        String username = offCopyConfig.getDestUserName();
        String password = offCopyConfig.getDestPassword();
        if (username == null) {
            username = "";
        }
        if (password == null) {
            password = "";
        }
        String domain = "";
        int indx = username.indexOf('\\');
        if (indx > 0 && indx < username.length() - 1) {
            domain = username.substring(0, indx);
            username = username.substring(indx + 1);
        }
        // A failed credential check throws out of this method, so no node is initialised or
        // enabled.
        BrowserService.getInstance().getNativeFacade().validateDestUser(offCopyConfig.getDestination(), domain, username, password);

        for (Office365CopyNode node : offCopyConfig.getCopyNodes()) {
            String destination = node.getDestination();
            // The saved file is read again for each node and still holds the settings from before
            // this save.
            Office365ScheduledExportConfiguration scheduledExportConfiguration = this.getScheduledExportConfiguration(backupConfig.getPlanGlobalGuid());
            boolean isNeedInitCopyDestination = false;
            // A node needs initialisation if there are no saved settings, if it is not among the
            // saved nodes (as judged by Office365CopyNode.equals), or if the export is being
            // disabled.
            if (scheduledExportConfiguration == null
                    || !scheduledExportConfiguration.getCopyNodes().contains(node)
                    || !offCopyConfig.isEnableScheduledExport()) {
                isNeedInitCopyDestination = true;
            } else {
                //check destination
                for (Office365CopyNode oldNode : scheduledExportConfiguration.getCopyNodes()) {
                    if (oldNode.equals(node)) {
                        if (oldNode.getDestination() != null) {
                            if (!node.getDestination().equals(oldNode.getDestination())) {
                                isNeedInitCopyDestination = true;
                                continue;
                            }
                        } else {
                            if (node.getDestination() != null) {
                                isNeedInitCopyDestination = true;
                            }

                        }
                    }
                }
            }
            if (isNeedInitCopyDestination) {
                // Initialisation uses the domain and user parsed above, the same values the share
                // check used.
                this.getNativeFacade().initCopyDestination(destination, domain, username, password);
            }
            
            // The enabled flag is sent for every node, whether or not its destination was
            // initialised.
            this.getNativeFacade().enabledScheduledExportExtend(offCopyConfig.isEnableScheduledExport(), node.getNodeUUID(), 2);
        }
    }
    
    /**
     * Returns null when the plan has no settings file. Callers treat null as "no copy settings".
     * Any read or decrypt failure is logged and thrown as the internal-error fault.
     */
    public Office365ScheduledExportConfiguration getScheduledExportConfiguration(String planGlobalGuid) throws ServiceException {
        logger.debug("getScheduledExportConfiguration() - start");
        try {
            if (!StringUtil.isExistingPath(this.getCopyConfigFileName(planGlobalGuid))) {
                return null;
            }
            Office365ScheduledExportConfiguration scheduledExportConfiguration = JAXB.unmarshal(this.getCopyConfigFileName(planGlobalGuid), Office365ScheduledExportConfiguration.class);
            ExtendServiceUtil.decrypt(scheduledExportConfiguration);
            return scheduledExportConfiguration;
        } catch (Exception e) {
            logger.error("getScheduledExportConfiguration()", e);
            throw generateInternalErrorAxisFault();
        }
    }
    
    @Override
    public boolean needRun(JobDependencySource source) {
        try {
            Office365ScheduledExportConfiguration scheduledExportConfiguration = this.getScheduledExportConfiguration(source.getPlanGlobalGuid());
            if (scheduledExportConfiguration == null) {
                return false;
            }
            if (!scheduledExportConfiguration.isEnableScheduledExport()) {
                return false;
            }
            return true;
        } catch (ServiceException e) {
            logger.error("getScheduledExportConfiguration()", e);
            return false;
        }
    }
    
    /**
     * Without an advanced schedule, an existing, enabled configuration is enough. With one, the
     * current time must also fall within the schedule's time range per CRPUtil.
     */
    private boolean needSubmitJob(Office365ScheduledExportConfiguration scheduledExportConfiguration, String d2duuid) throws Exception {
        if (scheduledExportConfiguration == null) {
            return false;
        }
        if (!scheduledExportConfiguration.isEnableScheduledExport()) {
            return false;
        }
        AdvanceSchedule schedule = scheduledExportConfiguration.getSchedule();
        if (schedule != null && CRPUtil.hasAdvanceSchedule(schedule)) {
            if (!CRPUtil.isInScheduleTimeRange(schedule)) {
                logger.info("Schedule not in time range... So skipping to run CRP Job");
                return false;
            }
        }
        return true;
    }
    
    /**
     * Builds and schedules a one-shot copy job for a node on the given scheduler. Any Throwable
     * becomes the internal-error fault.
     */
    private void submitCopyJob(CopyJob job, Scheduler scheduler, String planGlobalGuid, String nodeUUID) throws ServiceException {
        try {
            // The name appends the node UUID and the current milliseconds, so repeated submissions
            // get distinct names: node "n1" at 1000 ms gives "OFFICE365CopyJobn11000".
            final String jobName = this.getJobName() + nodeUUID + System.currentTimeMillis();
            
            JobDetail jobDetail = JobBuilder.newJob(Office365CopyJob.class)
                .withIdentity(jobName, this.getJobGroupName())
                .storeDurably(true)
                .usingJobData("jobType", 2L)
                .build();
            //get conf from nodeuuid & plan globalGuid
            Office365BackupConfig conf = Office365BackupService.getInstance().getOffice365BackupConfig(planGlobalGuid, nodeUUID);

            // Only an ad hoc job keeps the caller's fields; a null or scheduled job is replaced by
            // one built from the saved copy settings.
            if (job == null || !job.isAdhoc()) {
                job = new CopyJob();
                this.setCopyJobDetails(job, nodeUUID);
            }

            jobDetail.getJobDataMap().put("launchByRPS", false);
            jobDetail.getJobDataMap().put("Job", job);
            jobDetail.getJobDataMap().put("NativeFacade", this.getNativeFacade());
            jobDetail.getJobDataMap().put("planGlobalGuid", conf.getPlanGlobalGuid());
            jobDetail.getJobDataMap().put("nodeUUID", nodeUUID);
            jobDetail.getJobDataMap().put("D2DServerName", ExtendServiceUtil.getNodeName(conf.getOffice365NodeList().get(0)));
            jobDetail.getJobDataMap().put("onDemandJob", false);
            // The trigger fires at once; its name is derived from the unique job name.
            SimpleTriggerImpl trigger = ScheduleUtils.makeImmediateTrigger(0, 0L);
            trigger.setName(jobName + "Trigger");
            scheduler.scheduleJob(jobDetail, trigger);
            logger.debug("submitOffice365CopyJob - end");
        } catch (Throwable e) {
            logger.error("submitCopyJob()", e);
            throw generateInternalErrorAxisFault();
        }
    }
    
    /**
     * Returns true only when the plan is enabled, copy settings exist and allow a copy now, backup
     * details load, and the native check sets submitCopy on the job. Any Throwable yields false.
     */
    public boolean canCopyJobBeSubmitted(CopyJob job, String nodeUUID) {
        Lock lock = null;
        try {
            //plan is disabled
            BackupConfiguration conf = Office365BackupService.getInstance().getBackupConfiguration(job.getPlanGlobalUUID());
            if (conf.isDisablePlan()) {
                logger.info("The plan is disabled, do not run copy recovery point job");
                return false;
            }
            Office365ScheduledExportConfiguration scheduledExportConfiguration = this.getScheduledExportConfiguration(job.getPlanGlobalUUID());
            if (scheduledExportConfiguration == null) {
                logger.info("no copy settings, do not run copy recovery point job");
                return false;
            }
            if (!this.needSubmitJob(scheduledExportConfiguration, nodeUUID)) {
                logger.info("Don't need to start the copy now.");
                return false;
            }
            // setBackupDetails fills the session path and credentials used by the lock, connection
            // and disconnect below.
            if (this.setBackupDetails(job) == false) {
                return false;
            }
            this.setRpsDetails(job);
            job.setSchedule(scheduledExportConfiguration.getSchedule());
            // The lock comes from RemoteFolderConnCache for the session path, the same source
            // submitAdhocCrpJob uses, so connect/disconnect pairs on one path do not interleave.
            lock = RemoteFolderConnCache.getInstance().getLockByPath(job.getSessionPath());
            if (lock != null) {
                lock.lock();
            }
            NativeFacade nativeFacade = this.getNativeFacade();
            nativeFacade.CanCopyJobBeSubmitted(job);
            // The connection to the session path comes before the key lookup, which reads the
            // session password by session number from that path.
            nativeFacade.NetConn(job.getUserName(), job.getPassword(), job.getSessionPath());
            String encryptPwd = nativeFacade.getSessPwdFromKeyMgmtBySessNum(job.getSessionNumber(), job.getSessionPath());
            job.setEncryptPassword(encryptPwd);
            // The answer is read from the job after the native calls.
            if (job.isSubmitCopy()) {
                logger.info("copy job can be submitted for the session : " + job.getSessionNumber());
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            logger.error("Failed in canCopyJobBeSubmitted()", e);
        } finally {
            // The finally block runs on every exit, including the early returns made before any
            // connection was opened. The lock is released after the disconnect is attempted.
            try {
                this.getNativeFacade().disconnectRemotePath(job.getSessionPath(), null, job.getUserName(), job.getPassword(), false);
            } catch (Exception e2) {
                logger.error("Disconnection " + job.getSessionPath() + " failed");
            }
            if (lock != null) {
                lock.unlock();
            }
        }
        return false;
    }
    
    @Override
    public synchronized void update(Observable o, Object arg) {
        Office365BackupJob job = null;
        if (o instanceof Office365BackupJob) {
            job = (Office365BackupJob) o;
        }
        try {
            BackupConfiguration conf;
            conf = Office365BackupService.getInstance().getBackupConfiguration(job.getPlanGlobalGuid());
            if (conf.isDisablePlan()) {
                logger.info("The plan is disabled, do not run copy recovery ponit job");
                return;
            }
            Office365ScheduledExportConfiguration scheduledExportConfiguration = this.getScheduledExportConfiguration(job.getPlanGlobalGuid());
            if (scheduledExportConfiguration == null) {
                logger.info("no copy settings, do not run copy recovery ponit job");
                return;
            }
        } catch (ServiceException e1) {
            logger.error("Can not get backup configuration");
        }
        if (arg == null) {
            return;
        }

        try {
            JJobMonitor jobMonitor = null;
            boolean checkSchedule = false;
            if (!(arg instanceof JJobMonitor)) {
                logger.error("arg is not JJobMonitor instance " + arg);
                return;
            }
            jobMonitor = ((JJobMonitor) arg);

            // Any other job type or status ends handling here, with a warning.
            if ((jobMonitor.getUlJobType() == NativeFacade.JOB_TYPE_OFFICE365_BACKUP) && (jobMonitor.getUlJobStatus() == NativeFacade.JOB_STATUS_FINISHED)) {
                checkSchedule = true;
                logger.info("Current job is " + jobMonitor.getUlJobType() + " status is " + jobMonitor.getUlJobStatus() + " need to check whether run copy job");
            }
            if (!checkSchedule) {
                logger.warn("Current job is " + jobMonitor.getUlJobType() + " status is " + jobMonitor.getUlJobStatus() + " no need to check wehether run copy job");
                return;
            }

            // Manual backups, and notifications not coming from a BaseJob, do not count toward the
            // copy interval.
            if (!(o instanceof BaseJob) || ((BaseJob) o).isManual()) {
                return;
            }
            
            // A non-zero native result counts as failure; the exception is caught below and only
            // its message is logged.
            if (this.getNativeFacade().addSucceedBackupNumExtend(job.getNodeUUID(), 2) != 0) {
                throw new Exception("adding Scucceed backup number error.");
            }
            // The interval is read fresh from the saved file; it is 0 when the settings have an
            // advanced schedule.
            int exportInterval = this.getScheduledExportConfiguration(job.getPlanGlobalGuid()).getExportInterval();

            // The native check with the interval, node and type 2 decides whether a copy job is
            // submitted now.
            if (this.getNativeFacade().checkScheduledExportIntervalExtend(exportInterval, job.getNodeUUID(), 2)) {
                submitCopyJob(job.getPlanGlobalGuid(), job.getNodeUUID());
            } else {
                logger.info("checkScheduledExportInterval - " + exportInterval + " return false. Don't need schedule");
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }
    
    /**
     * Submits a scheduled copy for a node. Passing a null job makes the private overload rebuild
     * every field from the saved settings. A missing scheduler returns silently, and failures are
     * only logged.
     */
    public void submitCopyJob(String planGlobalGuid, String nodeUUID) {
        try {
            Scheduler scheduler = Office365BackupService.getInstance().getOtherScheduler();
            if (scheduler == null) {
                return;
            }
            this.submitCopyJob(null, scheduler, planGlobalGuid, nodeUUID);
        } catch (ServiceException e) {
            logger.error(e.getMessage(), e);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
    
    /**
     * Deletes the tracked job with this name from group "OFFICE365CopyJobGroup", which must match
     * getJobGroupName. Quartz deleteJob also removes the job's triggers.
     */
    public void cleanSchedule(String deleteName) {
        for (final String name : jobNames4Adv) {
            if (name.equals(deleteName)) {
                try {
                    scheduler.deleteJob(new JobKey(name, "OFFICE365CopyJobGroup"));
                } catch (SchedulerException e) {
                    logger.error("Failed to remove job " + name);
                }
            }
        }
        // Removal runs after the loop because removing from the HashSet while iterating over it
        // would throw ConcurrentModificationException.
        if (jobNames4Adv.contains(deleteName)) {
            jobNames4Adv.remove(deleteName);
        }
        logger.debug("The old copy schedule has been removed");
    }
    
    public void addJobNames(String name) {
        jobNames4Adv.add(name);
    }
    
    /**
     * The job name, job group, trigger name and trigger group are fixed strings combined with node
     * UUIDs into Quartz keys; cleanSchedule repeats the group string literally.
     */
    public String getJobName() {
        return "OFFICE365CopyJob";
    }
    
    public String getJobGroupName() {
        return "OFFICE365CopyJobGroup";
    }
    
    public String getTriggerName() {
        return "OFFICE365CopyJobTrigger";
    }
    
    public String getTriggerGroupName() {
        return "OFFICE365CopyJobTriggerGroup";
    }
    
    /**
     * The "Advance." prefix keeps advanced-schedule job names apart from the immediate jobs built
     * in submitCopyJob. The name is the same at each save of the node, so cleanSchedule removes
     * the old job and its triggers.
     */
    public JobDetail createJobDetail(String nodeUUID) {
        // For node "n1" this gives "Advance.OFFICE365CopyJobn1".
        String jobName = "Advance." + getJobName() + nodeUUID;
        return JobBuilder.newJob(Office365CopyJob.class)
            .withIdentity(jobName, this.getJobGroupName())
            .storeDurably(true)
            .usingJobData("jobType", 2L)
            .build();
    }
    
    /**
     * Fills a copy job from the plan's backup config and saved copy settings. The config is looked
     * up by node when the job has no plan GUID, otherwise by plan. Returns false on missing data
     * or any exception.
     */
    public boolean setCopyJobDetails(CopyJob job, String nodeUUID) {
        // Region: get Office365BackupConfig
        try {
            Office365BackupConfig backupConfig = null;
            if (StringUtil.isEmptyOrNull(job.getPlanGlobalUUID())) {
                backupConfig = Office365BackupService.getInstance().getOffice365BackupConfigByNodeUUID(nodeUUID);
            } else {
                backupConfig = Office365BackupService.getInstance().getOffice365BackupConfig(job.getPlanGlobalUUID());
            }
            if (backupConfig == null) {
                logger.error("Invalid parameter: can't get Office365BackupConfig.");
                return false;
            }
            String destination = "";
            // The destination comes from the copy node whose UUID matches; if none matches, the
            // job's destination path is left as it was.
            for (Office365CopyNode node : this.getScheduledExportConfiguration(backupConfig.getPlanGlobalGuid()).getCopyNodes()) {
                if (node.getNodeUUID().equals(nodeUUID)) {
                    destination = node.getDestination();
                }
            }
            if (!StringUtil.isEmptyOrNull(destination)) {
                job.setDestinationPath(destination);
            }  
            Office365ScheduledExportConfiguration scheduledExportConfiguration = this.getScheduledExportConfiguration(backupConfig.getPlanGlobalGuid());
            if (scheduledExportConfiguration == null) {
                logger.error("scheduledExportConfiguration is null");
                return false;
            }
            
            job.setJobLauncher(4L);
            job.setJobType(2);
            job.setSchedule(scheduledExportConfiguration.getSchedule());
            job.setDestinationUserName(scheduledExportConfiguration.getDestUserName());
            job.setDestinationPassword(scheduledExportConfiguration.getDestPassword());
            job.setCompressionLevel(scheduledExportConfiguration.getCompressionLevel());
            job.setEncryptTypeCopySession(scheduledExportConfiguration.getEncryptionAlgorithm());
            job.setEncryptPasswordCopySession(scheduledExportConfiguration.getEncryptionKey());
            job.setRestPoint(scheduledExportConfiguration.getKeepRecoveryPoints());
            job.setCloudInfo(scheduledExportConfiguration.getCloudInfo());

            // The session path and its admin credentials come from the backup config, while
            // destination credentials come from the copy settings.
            job.setUserName(backupConfig.getAdminUserName());
            job.setPassword(backupConfig.getAdminPassword());
            job.setSessionPath(backupConfig.getDestination());
            
            BackupRPSDestSetting rpsSetting = backupConfig.getBackupRpsDestSetting();
            // RPS fields are set only when the plan has an RPS destination.
            if (rpsSetting != null) {
                job.setRpsHost(rpsSetting.getRpsHost());
                job.setRpsDataStore(rpsSetting.getRPSDataStore());
                job.setRpsPolicy(rpsSetting.getRPSPolicyUUID());
                job.setRpsDataStoreDisplayName(rpsSetting.getRPSDataStoreDisplayName());
            }
            
            return true;
        } catch (Exception e) {
            logger.error("Failed in setCopyJobDetails()", e);
        }
        return false;
    }
    
    /**
     * Registers a durable named job and one trigger per schedule entry for a node, after deleting
     * any earlier job of the same name. Errors are logged, not thrown.
     */
    private void createAdvanceSchedule(Office365ScheduledExportConfiguration config, Office365CopyNode node) throws SchedulerException {
        logger.info("create advanceSchedule - start");
        if (config.getSchedule() == null) {
            logger.info("No advanced schedule");
            return;
        }
        try {
            //get conf from nodeuuid & plan globalGuid
            Office365BackupConfig conf = Office365BackupService.getInstance().getOffice365BackupConfig(config.getPlanGlobalUUID(), node.getNodeUUID());
            CopyJob job = CRPUtil.getCopyJob(config, null);
            // If the job details cannot be filled, no job is created and any earlier job of this
            // name stays in place.
            if (!this.setCopyJobDetails(job, node.getNodeUUID())) {
                return;
            }
            job.setJobLauncher(4L);
            job.setJobType(2);
                        
            JobDetail jobDetail = this.createJobDetail(node.getNodeUUID());
            // The old job is deleted before addJob, because addJob with replace=false throws when
            // a job with this key already exists.
            this.cleanSchedule(jobDetail.getKey().getName());
            
            jobDetail.getJobDataMap().put("launchByRPS", false);
            jobDetail.getJobDataMap().put("Job", job);
            jobDetail.getJobDataMap().put("NativeFacade", this.getNativeFacade());
            jobDetail.getJobDataMap().put("planGlobalGuid", config.getPlanGlobalUUID());
            jobDetail.getJobDataMap().put("nodeUUID", node.getNodeUUID());
            jobDetail.getJobDataMap().put("D2DServerName", ExtendServiceUtil.getNodeName(conf.getOffice365NodeList().get(0)));
            jobDetail.getJobDataMap().put("onDemandJob", false);
         
            this.addJobNames(jobDetail.getKey().getName());
            // The job is added without a trigger, which Quartz accepts only for durable jobs;
            // createJobDetail sets storeDurably(true).
            scheduler.addJob(jobDetail, false);
            List<ArcserveTrigger> triggers = AdvanceScheduleUtils.getCopyTriggers(config.getSchedule());
            if (!triggers.isEmpty()) {
                // Trigger keys number from 1 per node: node "n1" with two triggers gives
                // "OFFICE365CopyJobTriggern11" and "OFFICE365CopyJobTriggern12".
                int triggerNumber = 1;
                for (ArcserveTrigger trigger : triggers) {
                    trigger.setJobKey(jobDetail.getKey());
                    trigger.setTriggerKey(new TriggerKey(getTriggerName() + node.getNodeUUID() + triggerNumber, getTriggerGroupName()));
                    triggerNumber++;
                    scheduler.scheduleJob(trigger);
                }
                logger.debug("custom schedule is created");
            }

        } catch (SchedulerException se) {
            logger.error("Failed to schedule copy job for quartz error" + se.getMessage());
        } catch (Exception e) {
            logger.error("Failed to schedule copy job" + e.getMessage());
        }
        logger.info("create advanceSchedule - end");

    }
    
    /**
     * Runs resumeCopyJobs on a separate named thread so that the caller returns at once.
     */
    public void resumeAsync() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                resumeCopyJobs();
            }
        };
        thread.setName("Restart-Resume-Thread for " + getClass().getSimpleName());
        thread.start();
    }
    
    /**
     * For every plan listed in the folder given by getCIFSConfigFolderPath, and each node of plans
     * with a backup config, it registers the node for activity-log syncing, rebuilds its advanced
     * schedule, and submits a copy if canCopyJobBeSubmitted allows it.
     */
    public void resumeCopyJobs() {
        logger.info("Start to resume all office355 copy job.");
        List<String> planGlobalGuids = Office365BackupService.getInstance().getAllPlanGlobalGuids(ServiceContext.getInstance().getCIFSConfigFolderPath());
        for (String planGlobalGuid : planGlobalGuids) {
            logger.info("Resuming office355 copy job: " + planGlobalGuid);
            Office365BackupConfig backupConfig = Office365BackupService.getInstance().getOffice365BackupConfig(planGlobalGuid);
            if (backupConfig == null) {
                continue;
            }
            for (Office365Node node : backupConfig.getOffice365NodeList()) {
                ActivityLogSyncher.getInstance().addVM(node.getNodeUUID());
                logger.info("Resuming office355 copy job nodeid: " + node.getNodeUUID());
                try {
                    this.configureAdvanceSchedule(node.getNodeUUID());
                    CopyJob job = new CopyJob();
                    job.setPlanGlobalUUID(planGlobalGuid);
                    job.setVmInstanceUUID(node.getNodeUUID());
                    if (this.canCopyJobBeSubmitted(job, node.getNodeUUID())) {
                        submitCopyJob(job.getPlanGlobalUUID(), node.getNodeUUID());
                    }
                } catch (Exception e) {
                    logger.error(e);
                }
                
            }
        }
    }
    
    
    /** The node's name, as the saved advanced schedule names it. */
    public String getServerName(String planGlobalGuid, String nodeUUID) {
        return ExtendServiceUtil.getNodeName(Office365BackupService.getInstance().getOffice365BackupConfig(planGlobalGuid, nodeUUID).getOffice365NodeList().get(0));
    }
    
    /**
     * Rebuilds a node's advanced-schedule jobs through CRPUtil using this service and the shared
     * scheduler; settings without an advanced schedule leave the scheduler unchanged.
     */
    public void configureAdvanceSchedule(String nodeUUID) {
        try {
            logger.debug("configureAdvanceSchedule office365 ");
            // The copy settings are saved under the node's plan; CRPUtil reads the node from them.
            ScheduledExportConfiguration exportConfig = this.getScheduledExportConfiguration(Office365BackupService.getInstance().getOffice365BackupConfigByNodeUUID(nodeUUID).getPlanGlobalGuid());
            if (exportConfig == null) {
                logger.info("No need to configure schedule because ScheduledExportConfiguration is null");
                return;
            }
            if (CRPUtil.hasAdvanceSchedule(exportConfig.getSchedule())) {
                // The node UUID is written onto the settings before the call, since CRPUtil reads
                // the node from them.
                exportConfig.setVmInstanceUUID(nodeUUID);
                CRPUtil.createAdvanceSchedule(exportConfig, this, scheduler);
            }
        } catch (ServiceException | SchedulerException e) {
            logger.error("Failed to schedule copy job : ", e);
        }
    }
    
    /**
     * Fills the session path and plan credentials (not the admin ones) from the backup config for
     * the job's plan and node; returns false if that config is missing or its lookup throws.
     */
    public boolean setBackupDetails(CopyJob job) {
        // Region: get backup configuration
        try {
            Office365BackupConfig backupConfig = Office365BackupService.getInstance().getOffice365BackupConfig(job.getPlanGlobalUUID(), job.getVmInstanceUUID());
            if (backupConfig == null) {
                logger.error("Failed to check. Please configure the backup settings.");
                return false;
            }
            job.setUserName(backupConfig.getUserName());
            job.setPassword(backupConfig.getPassword());
            job.setSessionPath(backupConfig.getDestination());
            return true;
        } catch (Exception e) {
            logger.error("Failed to get backup configuration", e);
        }
        return false;
    }
    
    /**
     * Copies RPS host, data store and policy when the plan has them; returns true in every case
     * that does not throw.
     */
    public boolean setRpsDetails(CopyJob job) {
        Office365BackupConfig backupConfig = Office365BackupService.getInstance().getOffice365BackupConfig(job.getPlanGlobalUUID(), job.getVmInstanceUUID());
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
     * Prepares and submits a user-requested copy. The job is marked ad hoc so submitCopyJob keeps
     * its fields. The session password is fetched under the path lock before scheduling.
     */
    public void submitAdhocCrpJob(CopyJob job) throws ServiceException {
        try {
            if (null == job) {
                logger.info("Job is null don't need to schedule");
                return;
            }
            job.setAdhoc(true);
            //get conf from nodeuuid & plan globalGuid
            Office365BackupConfig conf = Office365BackupService.getInstance().getOffice365BackupConfig(job.getPlanGlobalUUID(), job.getVmInstanceUUID());
            if (conf != null) {
                // The session path is replaced by the first node's backup destination when the
                // plan config is found.
                job.setSessionPath(conf.getOffice365NodeList().get(0).getDestination());
            }
            // append the source server name to the destination if needed
            if (job.getCloudInfo() == null) {
                String destPath = job.getDestinationPath();
                String sourceServer = CRPUtil.getLastFolderName(job.getSessionPath());
                logger.debug("Server name(folder name) :" + sourceServer);
                // An empty source server name aborts with CopyJob_InvalidSessionPath before any
                // connection is made.
                if (sourceServer == null || sourceServer.length() == 0) {
                    throw new ServiceException(FlashServiceErrorCode.CopyJob_InvalidSessionPath);
                }
                
                destPath = BackupService.getInstance().appendHostNameIfNeeded(destPath, sourceServer, job.getUserName(), job.getPassword(), 1);
                job.setDestinationPath(destPath);
            }
            
            Lock lock = null;

            String password = job.getPassword();
            try {
                lock = RemoteFolderConnCache.getInstance().getLockByPath(job.getSessionPath());
                if (lock != null) {
                    lock.lock();
                }
                
                this.getNativeFacade().NetConn(job.getUserName(), password, job.getSessionPath());
                String encryptPwd = this.getNativeFacade().getSessPwdFromKeyMgmtBySessNum(job.getSessionNumber(), job.getSessionPath());
                job.setEncryptPassword(encryptPwd);
            } finally {
                try {
                    this.getNativeFacade().disconnectRemotePath(job.getSessionPath(), null, job.getUserName(), password, false);
                } catch (Exception e2) {
                    logger.error("Disconnection " + job.getSessionPath() + " failed");
                }
                if (lock != null) {
                    lock.unlock();
                }
            }
            // This path takes its scheduler from CIFSBackupService, unlike the scheduled path,
            // which uses Office365BackupService.
            Scheduler scheduler = CIFSBackupService.getInstance().getOtherScheduler();
            if (scheduler == null) {
                logger.error("cannot get scheduler...");
                return;
            }
            this.submitCopyJob(job, scheduler, job.getPlanGlobalUUID(), job.getVmInstanceUUID());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // ServiceExceptions reach the caller unchanged; anything else becomes the
            // internal-error fault.
            if (e instanceof ServiceException) {
                throw (ServiceException) e;
            }
            throw generateInternalErrorAxisFault();
        }
    }
    
    /**
     * Checks settings only when scheduled export is enabled: share destinations against the source
     * server name from the first node's backup destination, cloud targets through the bucket
     * check, then any advanced schedule. Returns 0 on success; every failure is thrown.
     */
    public long validateScheduledExportConfiguration(ScheduledExportConfiguration configuration, String nodeUUID) throws ServiceException {
        try {
            if (configuration.isEnableScheduledExport()) {
                if (!configuration.isCopyToCloud()) {
                    //get conf from nodeuuid & plan globalGuid
                    Office365BackupConfig conf = Office365BackupService.getInstance().getOffice365BackupConfig(configuration.getPlanGlobalUUID(), configuration.getVmInstanceUUID());
                    // With no backup config for the plan and node, the share destination check is
                    // skipped.
                    if (conf != null) {
                        String sessionPath = conf.getOffice365NodeList().get(0).getDestination();
                        // the last folder of the session path is the source server name
                        String sourceServer = CRPUtil.getLastFolderName(sessionPath);
                        logger.debug("Server name(folder name) :" + sourceServer);
                        if (sourceServer == null || sourceServer.length() == 0) {
                            throw new ServiceException(FlashServiceErrorCode.CopyJob_InvalidSessionPath);
                        }
                        ScheduledExportConfigurationValidator validator = new ScheduledExportConfigurationValidator();
                        validator.validateDestination(configuration, sourceServer);
                    }
                } else {
                    CRPUtil.validateBucket(configuration, this);
                }
                
                if (configuration.getSchedule() != null) {
                    AdvanceScheduleValidator.validateAdvanceSchedule(configuration.getSchedule(), true, false);
                }
            }
            return 0;
        } catch (Exception e) {
            logger.error("Office365 ScheduledExportConfiguration Validation Failed:", e);
            if (e instanceof ServiceException) {
                throw (ServiceException) e;
            }
            throw generateInternalErrorAxisFault();
        }
    }
}
