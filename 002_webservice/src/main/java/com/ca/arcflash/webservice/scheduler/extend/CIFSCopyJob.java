/*
 * Copy job for CIFS plans: it reads email settings from the plan's CIFS backup config and hands
 * the submit check to CIFSCopyService. After a run it either releases an ad-hoc lock or chains the
 * next scheduled run. The JJobMonitor variant runs the base completion handling first and then the
 * no-argument variant. Chaining needs a non-adhoc job whose status is neither 7 nor
 * JOB_STATUS_FAILED, and an advanced schedule must also still be inside its time range.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import com.ca.arcflash.webservice.data.backup.BackupEmail;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.service.extend.CIFSBackupService;
import com.ca.arcflash.webservice.service.extend.CIFSCopyService;
import com.ca.arcflash.webservice.util.CRPUtil;

import java.util.Observer;

public class CIFSCopyJob extends ExtendCopyJob {
    
    @Override
    BackupEmail getEmailSettings() {
        // A missing CIFS config for planGlobalGuid gives null, so callers get no email settings.
        CIFSBackupConfig cifsBackupConfig = CIFSBackupService.getInstance().getCIFSBackupConfig(planGlobalGuid);
        if (cifsBackupConfig != null) {
            return cifsBackupConfig.getEmail();
        }
        return null;
    }

    @Override
    boolean canCopyJobBeSubmitted(CopyJob copyJob, String nodeUUID) {
        return CIFSCopyService.getInstance().canCopyJobBeSubmitted(copyJob, nodeUUID);
    }

    @Override
    protected void afterComplete(JJobMonitor jJM) {
        super.afterComplete(jJM);
        afterComplete();
    }

    @Override
     protected void afterComplete() {
        // Ad-hoc jobs never chain a next run. Any Throwable from removing the lock is only logged,
        // so completion still returns normally.
        if(job.isAdhoc()){
            try{
                CIFSCopyService.getInstance().getNativeFacade().removeAdhocLock(job);
            }catch(Throwable t){
                logger.error("Failed to remove Adhoc Lock for CIFS Copy Job", t);
            }
            return;
        }
        // Status 7 and JOB_STATUS_FAILED end the chain; any other status leads to resubmission,
        // subject to the schedule checks below.
        if (getJobStatus() != 7L && getJobStatus() != NativeFacade.JOB_STATUS_FAILED) {
            if (CRPUtil.hasAdvanceSchedule(job.getSchedule())) { //advance
                if (CRPUtil.isInScheduleTimeRange(job.getSchedule())) {//check time range
                    submitAgain();
                } else {
                    logger.info("Copy Job is successful, ScheduleTimeRange is pass, "
                                + "so doesn't call submitCopyJob() for next trigger");
                }
            } else { //regular
                // Without an advanced schedule the job is resubmitted whatever the current time.
                submitAgain();
            }
        }
    }

    public static final Observer[] observers = new Observer[0];
    
    /**
     * Blocks the calling thread for 60 seconds before resubmitting. An interrupt is logged and
     * ends the chain: the thread keeps its interrupt flag and nothing is submitted.
     */
    public void submitAgain() {
        try {
            Thread.sleep(60000);//60s
        } catch (InterruptedException e) {
            logger.error("sleep error after one job" + e);
            Thread.currentThread().interrupt();
            return;
        }
        logger.info("Copy Job is successful so calling submitCopyJob() again for next trigger");
        CIFSCopyService.getInstance().submitCopyJob(job.getPlanGlobalUUID(), job.getVmInstanceUUID());
    }
}
