/*
 * Supplies the CIFS-specific checks and actions that AbstractBackUpMakeUpProcessor calls to make
 * up missed backups. A missed run is skipped when the next scheduled event is too close or a CIFS
 * backup is already running for the node. Recovery points and period checks read the restore
 * points at the plan's destination. A make-up fires the plan's existing Quartz job at once with a
 * make-up job name and the node UUID in its data map. Several methods cast the parameter to
 * CIFSBackupParameter and use the first node of its single-node config, so they need at least one
 * CIFS node.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.service.jni.model.JRestorePoint;
import com.ca.arcflash.service.schedule.util.AdvanceScheduleUtils;
import com.ca.arcflash.webservice.data.ConnectionInfo;
import com.ca.arcflash.webservice.data.NextScheduleEvent;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.scheduler.AbstractBackUpMakeUpProcessor;
import com.ca.arcflash.webservice.service.AbstractBackupService;
import com.ca.arcflash.webservice.service.CommonService;
import com.ca.arcflash.webservice.service.RestoreService;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.extend.CIFSBackupService;
import com.ca.arcflash.webservice.service.extend.ExtendServiceUtil;
import com.ca.arcflash.webservice.service.internal.BackupConverterUtil;
import com.ca.arcflash.webservice.service.internal.backup.AbstractBackupParameter;
import com.ca.arcflash.webservice.service.internal.backup.CIFSBackupParameter;
import com.ca.arcflash.webservice.util.TheadPoolManager;
import com.ca.arcflash.webservice.util.WebServiceMessages;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.impl.triggers.AbstractTrigger;

public class CIFSMakeupProcessor extends AbstractBackUpMakeUpProcessor{
    private static final Logger logger = Logger.getLogger(CIFSMakeupProcessor.class);
    
    /**
     * Returns false only when the next scheduled event falls within getNearToNextEvent() minutes
     * of now, after writing a skip entry. No next event, or a ServiceException, lets the make-up
     * go ahead. Example: with 30 minutes at 10:00, the threshold is 10:30; a next event at 10:20
     * is skipped and one at 10:45 proceeds.
     */
    @Override
    protected boolean checkRetryPolicy4Next(AbstractBackupParameter backupParameter){
        try{
            RetryPolicy retryPolicy = backupParameter.getService().getRetryPolicy(CommonService.RETRY_BACKUP);
            CIFSBackupParameter backupParam = ((CIFSBackupParameter) backupParameter);
            NextScheduleEvent nextScheduleEvent = CIFSBackupService.getInstance().getNextScheduleEvent(backupParam.getSingleNodeConfig());
            if (nextScheduleEvent == null) {
                return true;
            }
            Date nextDate = nextScheduleEvent.getDate();
            Calendar c_next = getUTCNow();
            c_next.setTimeInMillis(nextDate.getTime());
            Calendar nearToNext = getUTCNow();
            nearToNext.add(Calendar.MINUTE, retryPolicy.getNearToNextEvent());
            // after() is strict, so an event exactly at the threshold still counts as far enough
            // away and the make-up proceeds.
            if (!nearToNext.after(c_next))
                return true;
            logger.info("end with too near to next event");
            String time = BackupConverterUtil.dateToString(nextDate);
            writeActivityLog(backupParameter, 1L,
                                    8451L, 
                                    WebServiceMessages.getResource("retryPolicyForMissedSkippedNext",
                                                                    time,
                                                                    WebServiceMessages.getResource("retryPolicyMissedJob")
                                                                    ),
                                    "", "","","");
            return false;
        }catch(ServiceException e){
            logger.error("end", e);
            return true;
        }
    }
        
    /**
     * Returns true as soon as a restore point between period[0] and period[1] has any bit of the
     * mask set in its advanced-schedule flag. Example: mask 0x2 and flag 0x6 give 0x2, so it
     * returns true. Any Throwable, such as a null restore-point array, is logged and yields false,
     * so a failed lookup counts as not backed up.
     */
    @Override
    protected boolean isPeriodBackuped(AbstractBackupParameter backupParameter, Date[] period, int mask) {    
	logger.debug("StartDate:" + period[0] + " endDate:" + period[1] +"advflag:"+mask); 
        try {
            BackupConfiguration backupConfig = backupParameter.getBackupConfiguration();
            AbstractBackupService.CONN_INFO conn = backupParameter.getService().getCONN_INFO(backupConfig);
            JRestorePoint[] recoveryPoints = backupParameter.getService().getNativeFacade().getRestorePoints(
                    backupConfig.getDestination(),conn.getDomain(), conn.getUserName(), conn.getPwd(),
                    period[0], period[1],
                    false);
            for (JRestorePoint point : recoveryPoints){
                if((point.getDwBKAdvSchFlag() & mask)>0){
                    return true;
                }
            }
        } catch (Throwable e) {
            logger.error("isPeriodBackuped - end", e);
        }
        logger.debug("isPeriodBackuped:false - no such backups during period");
        return false;
    }

    /**
     * ConnectionInfo only gathers the destination and credentials before they are passed on to
     * RestoreService. The result stays null when that lookup throws, because errors are only
     * logged, so callers must handle null.
     */
    @Override
    protected RecoveryPoint[] getRecoveryPoints(AbstractBackupParameter backupParameter, Date startDate, Date endDate) {
        RecoveryPoint[] retRecoveryPoints = null;
        AbstractBackupService.CONN_INFO conn = backupParameter.getService().getCONN_INFO(backupParameter.getBackupConfiguration());
        

        ConnectionInfo connInfo = new ConnectionInfo();
        connInfo.setDestination(backupParameter.getBackupConfiguration().getDestination());
        connInfo.setDomain(conn.getDomain());
        connInfo.setUserName(conn.getUserName());
        connInfo.setPassword(conn.getPwd());
        
        try {
            retRecoveryPoints = RestoreService.getInstance().getRecoveryPoints(connInfo.getDestination(), connInfo.getDomain(),
                                                                                connInfo.getUserName(), connInfo.getPassword(), startDate, 
                                                                                endDate, false);
        } catch (ServiceException e) {
            // Logs the raw error code first, then the message resolved from that code and the
            // exception's arguments.
            logger.error(e.getErrorCode());
            logger.error(CommonService.getInstance().getServiceError(e.getErrorCode(), e.getMultipleArguments()));
        } catch (Throwable e) {
            logger.error("getRecoveryPoints failed", e);
        }
           
        return retRecoveryPoints;
    }

    /**
     * Returns true, after writing a skip entry, when a CIFS backup job is already running for the
     * plan's first node, so no make-up starts on top of it.
     */
    @Override
    protected boolean checkJobRunning(AbstractBackupParameter backupParameter){
        CIFSBackupParameter backupParam = ((CIFSBackupParameter) backupParameter);
        CIFSNode cifsNode = backupParam.getSingleNodeConfig().getCIFSNodeList().get(0);
        if (ExtendServiceUtil.isJobRunning(cifsNode.getNodeUUID(), String.valueOf(NativeFacade.JOB_TYPE_CIFS_BACKUP))) {
            logger.debug("dealWithMissedBackup() - end with running job");
            writeActivityLog(backupParameter, 1L,
                    8451L, WebServiceMessages.getResource("retryPolicyForMissedSkippedRunning",
                                     WebServiceMessages.getResource("retryPolicyMissedJob")),
                                     "", "","","");
            return true;
        }
        return false;
    }

    @Override
    protected String getTriggerGroupName(AbstractBackupParameter backupParameter,int factorId){
        // factorId 0, 1 and 2 select the plan's full, incremental and resync trigger group; any
        // other value falls through to an empty string.
        switch(factorId){
            case 0:
                return backupParameter.getService().getFullBackupTriggerGroupName(backupParameter.getBackupConfiguration().getPlanGUID());
            case 1:
                return backupParameter.getService().getIncBackupTriggerGroupName(backupParameter.getBackupConfiguration().getPlanGUID());
            case 2:
                return backupParameter.getService().getResyncBackupTriggerGroupName(backupParameter.getBackupConfiguration().getPlanGUID());
            default:
        }
        return "";
    }
    @Override
    protected String getBackupJobGroupName(AbstractBackupParameter backupParameter,int factorId){
        // The job group depends only on the plan GUID, so factorId has no effect here.
        return backupParameter.getService().getBackupJobGroupName(backupParameter.getBackupConfiguration().getPlanGUID());
    }
    /**
     * Writes an activity entry describing the make-up, then triggers the Quartz job named by
     * confirmedTrigger with a data map holding the make-up job name and node UUID. When
     * isD2dOrRPSDestType() is true, the trigger fires on the calling thread. Otherwise a pooled
     * task first polls for the RPS policy and then fires it.
     */
    @Override
    public void doMakeup(AbstractBackupParameter backupParameter, StringBuilder backupName, AbstractTrigger confirmedTrigger,
            int period) throws SchedulerException {
        CIFSBackupParameter backupParam = ((CIFSBackupParameter) backupParameter);
        CIFSNode cifsNode = backupParam.getSingleNodeConfig().getCIFSNodeList().get(0);
        
        JobDataMap dataMap = new JobDataMap();
        dataMap.put("jobName", WebServiceMessages.getResource("retryPolicyJobName"));
        dataMap.put("nodeUUID", cifsNode.getNodeUUID());
        logger.info("Do Makeup job for CIFS node: " + cifsNode.getNodeUUID());
        
        String tempFullJobName = confirmedTrigger.getFullJobName();
        // The full job name is split at its first dot into group and name: "grp.job.1" gives group
        // "grp" and name "job.1". A name with no dot makes indexOf return -1, so substring throws
        // before any log entry is written or any trigger fired.
        int end = tempFullJobName.indexOf('.');
        final String tempJobGroupName = tempFullJobName.substring(0, end);
        final String tempJobName = tempFullJobName.substring(end + 1);
        String bkupType = backupName.toString();
        String jobNameResource = BackupConverterUtil.backupIndicatorToName(bkupType);
        String jobName = WebServiceMessages.getResource("retryPolicyMissedJob");
        // The default message labels the schedule as regular. It is replaced only for an advanced
        // period whose identity matches one of the checklist keys, ignoring case.
        String actmsg = WebServiceMessages.getResource("retryPolicyForMissedScheduleTypeScheduled", 
                                                            jobName,
                                                            WebServiceMessages.getResource("regular"),jobNameResource);
        String[] checklist = {"daily","weekly","monthly","annually"};
        
        if (AdvanceScheduleUtils.isPeriod(period)) {
            String identity = AdvanceScheduleUtils.getIdentity(period);
            for(String key:checklist){
                if (key.equalsIgnoreCase(identity)){
                    logger.info("is "+identity + "  makeup");
                    // The matched checklist key, not the identity string, is used as the resource
                    // key, so the lower-case key is looked up whatever case the identity has.
                    actmsg = WebServiceMessages.getResource("retryPolicyForMissedScheduleTypeScheduled", 
                                                                jobName,
                                                                WebServiceMessages.getResource(key),jobNameResource);
                    break;
                }
            }  
        } 
        logger.info("make up message:" + actmsg);
        writeActivityLog(backupParameter, 1L,
                                8451L, 
                                actmsg, "", "","","");
        try{
            if(backupParameter.getBackupConfiguration().isD2dOrRPSDestType()){
                // Only this branch triggers on the calling thread, so its SchedulerException
                // reaches the catch below.
                backupParameter.getService().getBackupSchedule().triggerJob(
                                     new JobKey(tempJobName, tempJobGroupName),dataMap);
            }else{
                RpsHost rpsHost = backupParameter.getBackupConfiguration().getBackupRpsDestSetting().getRpsHost();
                rpsHost.getRhostname();
                Callable<Boolean> task = new Callable<Boolean>() {
                    // polls the RPS server until a policy is available, at most 21 attempts 3s apart
                    private void wait4RPS() throws Exception {
                        int cnt=0;
                        RpsPolicy4D2D rpsdata = null;
                        while(true){
                            try {
                                // An exception from checkRPS4Backup is logged and treated like a
                                // null policy, so polling continues.
                                rpsdata = backupParameter.getService().checkRPS4Backup(backupParameter.getBackupConfiguration());
                                if(rpsdata != null ){
                                    break;
                                }
                            }catch(Exception e) {
                                logger.error("error",e);
                            }
                            Thread.sleep(3*1000);
                            // The count is compared before it is incremented, and each failed poll
                            // sleeps before this check. Timing out does not throw, so call() still
                            // triggers the job even if no policy was ever returned.
                            if(cnt++ >=20)
                               break; 
                        }
                    }
                    
                    // Returns false only for a SchedulerException from triggerJob. An exception
                    // from wait4RPS, including an interrupted sleep, propagates out of call
                    // instead.
                    @Override
                    public Boolean call() throws Exception {
                        wait4RPS();
                        try{
                            backupParameter.getService().getBackupSchedule().triggerJob(
                                             new JobKey(tempJobName, tempJobGroupName),dataMap);
                        }catch (SchedulerException e){
                            logger.error("Schedule Makeup failed", e);
                            return Boolean.valueOf(false);
                        }
                        return Boolean.valueOf(true);
                    }
                };
                // The task runs on the shared "utilTheadPool" and doMakeup returns without
                // waiting. The Future is dropped, so exceptions thrown inside the task never reach
                // the catch below; the task logs its own trigger failure.
                TheadPoolManager.getThreadPool("utilTheadPool").submit(task);
            }
        }catch (Exception e){
            logger.error("Schedule Makeup failed", e);
        }
        // This line is reached whether triggering succeeded, failed, or is still pending on the
        // pool, so it does not confirm that the job ran.
        logger.info(String.format("trigger a missed backup job, triggerName[%s] backupType[%s]", tempFullJobName, backupName));
    }

    /**
     * Sends the entry to the native activity log under the first CIFS node's UUID, passing the
     * message strings through unchanged.
     */
    @Override
    protected void writeActivityLog(AbstractBackupParameter backupParameter, long iSeverity,
            long iJobNo, String... param) {
        CIFSBackupParameter backupParam = ((CIFSBackupParameter) backupParameter);
        String nodeUUID = backupParam.getSingleNodeConfig().getCIFSNodeList().get(0).getNodeUUID();
        backupParam.getService().getNativeFacade().addVMLogActivity(iSeverity, iJobNo, param, nodeUUID);
        
    }
    
}
