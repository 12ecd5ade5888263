/*
 * Runs one auto-protection discovery pass for a VMware or Hyper-V group from a Quartz job. It
 * checks the license and plan status, then scans the hypervisor for VMs added to or removed from
 * the group and writes per-VM backup cfg files for the new ones. It then notifies the console of
 * the changes and triggers a backup for every VM cfg in the group. startBackendCheckingThread
 * builds a launcher from the job data, whose constructor first restores any change list left by an
 * earlier failed notification, and then calls checkVMListChanging, which drives the other methods
 * in order. The static runningDiscovJob map lets only one pass per group run at a time, and the
 * static saveVMLock serializes the last duplicate check and save of new cfg files across groups.
 */
package com.ca.arcflash.webservice.scheduler;

import com.ca.arcflash.common.CommonRegistryKey;
import com.ca.arcflash.common.WindowsRegistry;
import com.ca.arcflash.ha.vmwaremanager.CAVMwareInfrastructureManagerFactory;
import com.ca.arcflash.ha.vmwaremanager.VM_Info;
import com.ca.arcflash.ha.vmwaremanager.VMwareInfrastructureEntityInfo;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualInfrastructureManager;
import com.ca.arcflash.instantvm.AutoProtecteeInfo;
import com.ca.arcflash.instantvm.HypervisorType;
import com.ca.arcflash.service.common.AxisFault;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.common.LicenseCheckException;
import com.ca.arcflash.webservice.common.LicenseCheckManager;
import com.ca.arcflash.webservice.common.VSphereLicenseCheck;
import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.vsphere.BackupVM;
import com.ca.arcflash.webservice.data.vsphere.HypervisorEntityChangeInfo;
import com.ca.arcflash.webservice.data.vsphere.HypervisorEntityChangeResponseInfo;
import com.ca.arcflash.webservice.data.vsphere.VMBackupConfiguration;
import com.ca.arcflash.webservice.data.vsphere.VMInfo;
import com.ca.arcflash.webservice.data.vsphere.VSphereBackupConfiguration;
import com.ca.arcflash.webservice.data.vsphere.VirtualMachine;
import com.ca.arcflash.webservice.edge.d2dreg.ApplicationType;
import com.ca.arcflash.webservice.edge.d2dreg.D2DEdgeRegistration;
import com.ca.arcflash.webservice.edge.d2dreg.EdgeRegInfo;
import com.ca.arcflash.webservice.edge.d2dstatus.CloudRequestHandler;
import com.ca.arcflash.webservice.edge.license.LICENSEDSTATUS;
import com.ca.arcflash.webservice.edge.license.LicenseCheckResultV2;
import com.ca.arcflash.webservice.edge.policymanagement.policyapplyers.VMBackupPolicyApplyer;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.service.CommonService;
import com.ca.arcflash.webservice.service.HAService;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.VMCopyService;
import com.ca.arcflash.webservice.service.VSphereService;
import com.ca.arcflash.webservice.service.internal.ScheduledExportConfigurationXMLDAO;
import com.ca.arcflash.webservice.service.internal.VSphereBackupConfigurationXMLDAO;
import com.ca.arcflash.webservice.service.internal.XMLDAO;
import com.ca.arcflash.webservice.toedge.IEdgeD2DService;
import com.ca.arcflash.webservice.util.VSphereArchiveToTapeUtils;
import com.ca.arcflash.webservice.util.WebServiceMessages;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.quartz.impl.JobDetailImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VSPhereJobLauncherForGroupOrSingleVM
{
	/**
	 * VMs found newly added, or on ESX found protected by another plan's group, which are sent to
	 * the console as ADD_VM; seeded from the saved change file by loadVMList and cleared only
	 * after a notification whose response lists no errors.
	 */
	private List<VMInfo> newVMList = new LinkedList<VMInfo>();
	/**
	 * VMs whose cfg belongs to this group but that are no longer on the hypervisor; a single entry
	 * carrying the group UUID itself, added by cleanUpGroup, stands for the whole group container
	 * being gone.
	 */
	private List<VMInfo> deletedVMList = new LinkedList<VMInfo>();
	/**
	 * UDP-created VMs whose cfg files this pass deleted; they are sent as EXCLUDE_VM, but unlike
	 * the other two lists they are never written by saveVMList.
	 */
	private List<VMInfo> createdByUDPVMList = new LinkedList<VMInfo>();
	

	private static final Logger logger = Logger.getLogger(VSPhereJobLauncherForGroupOrSingleVM.class);
	/**
	 * Native facade taken once at class load from VSphereService and used for every activity-log
	 * entry written here.
	 */
	private static final NativeFacade nativeFacade = VSphereService.getInstance().getNativeFacade();
	
	/**
	 * Folder holding one XML cfg per VM or group, each named by a 36-character UUID plus ".xml";
	 * the AutoProtection_ change file and FakeVM.xml live in its parent folder.
	 */
	private String cfgFolderPath;
	/**
	 * The group's own backup record; its group UUID keys runningDiscovJob and the change file, and
	 * its connection, destination and exclude-list values are copied or consulted for every VM.
	 */
	private BackupVM backupVMOfGroup;
	private VirtualMachine vm;
	private VMBackupConfiguration containerBKCfg;
	/**
	 * Plan-level configuration derived from containerBKCfg; its backup VM list is overwritten with
	 * each batch of new VMs just before that batch is saved.
	 */
	private VSphereBackupConfiguration vsphereBkConf;
	/**
	 * Filled only by reorgVMByTag.
	 */
	private Map<String, String> mapVMTag = new HashMap<String, String>();
	
	private VSphereBackupConfigurationXMLDAO backupConfigurationDAO = new VSphereBackupConfigurationXMLDAO();
	private ScheduledExportConfigurationXMLDAO scheduledExportConfigurationXMLDAO = new ScheduledExportConfigurationXMLDAO();
	/**
	 * Group UUID to the launcher currently running discovery for that group; every access here is
	 * synchronized on the map itself.
	 */
	static Map<String, VSPhereJobLauncherForGroupOrSingleVM> runningDiscovJob = new HashMap<String, VSPhereJobLauncherForGroupOrSingleVM>();
	/**
	 * Retention schedule type passed to every triggered backup; 0 unless the job data carries a
	 * period retention identity or a concurrent trigger raises it.
	 */
	private int scheduleType;
	/**
	 * Backup type taken from the job data's "jobType" and passed to every triggered backup.
	 */
	private int backupType;	
	private boolean isManualBackup = false;
	/**
	 * Set by connectToESX and closed after each ESX scan; stays null if the connection attempt
	 * fails.
	 */
	CAVirtualInfrastructureManager vmwareManager = null;
	
    /**
     * Static lock, shared by all launchers, held around the duplicate check and the save of new
     * VM cfg files.
     */
    private static Object saveVMLock = new Object();
    
    
	/**
	 * Quartz entry point: it reads the VM from the job data map, logs the group and hypervisor,
	 * then constructs a launcher and runs checkVMListChanging on the calling thread. Any exception
	 * from the construction or the check is logged and swallowed. Only a ServiceException from the
	 * first configuration lookup, which sits before the try, reaches the caller.
	 */
	public static void startBackendCheckingThread(JobExecutionContext ctx) throws ServiceException
	{
		JobDetailImpl jd = (JobDetailImpl)ctx.getJobDetail();

		VirtualMachine vm = (VirtualMachine)jd.getJobDataMap().get("vm");
		
		// This lookup serves only the log lines below; the constructor loads the same
		// configuration again.
		VMBackupConfiguration configuration = VSphereService.getInstance().getVMBackupConfiguration(vm);
		BackupVM backupVM = configuration.getBackupVM();

		logger.info("startBackendCheckingThread for " + backupVM.getGroupInstanceUUID());
		String hypervisor = backupVM.getEsxServerName();
		logger.info("checking VM changing list for " + hypervisor);
		
		try
		{
			VSPhereJobLauncherForGroupOrSingleVM vjl = new VSPhereJobLauncherForGroupOrSingleVM(jd);
			vjl.checkVMListChanging();
		}
		catch(Exception ex)
		{
			logger.error("VSPhereJobLauncherForGroupOrSingleVM Exception", ex);
		}
		
		logger.info("checking VM changing list for " + hypervisor + " has done.");
	}

	/**
	 * Loads everything the pass needs from the job data. The map must hold "vm" and "jobType",
	 * since a missing jobType makes the Integer unboxing throw. loadVMList runs last because it
	 * needs cfgFolderPath and the group UUID set first.
	 */
	private VSPhereJobLauncherForGroupOrSingleVM(JobDetailImpl jd) throws ServiceException
	{
		JobDataMap jobdataMap = jd.getJobDataMap();
		vm = (VirtualMachine)jobdataMap.get("vm");

		// Without a retention identity, scheduleType keeps its default of 0.
		if(jobdataMap.containsKey("periodRetentionIdentity")){
			String identity = jd.getJobDataMap().getString("periodRetentionIdentity");
			logger.info("indentity is"+identity);
			scheduleType =  VSphereService.getInstance().getRetentionValue(identity);
		}
		
		
		containerBKCfg = VSphereService.getInstance().getVMBackupConfiguration(vm);
		backupVMOfGroup = containerBKCfg.getBackupVM();
		backupType = (Integer)jobdataMap.get("jobType");
		// vsphereBkConf is built once here and reused for every cfg save in this pass.
		vsphereBkConf = backupConfigurationDAO.VMConfigToVSphereConfig(containerBKCfg);
		
		cfgFolderPath = ServiceContext.getInstance().getVsphereBackupConfigurationFolderPath();

		// The exclude list is only logged here; excluding happens in isExcludedFromAutoprotection.
		if(backupVMOfGroup.getExcludeList() == null || backupVMOfGroup.getExcludeList().length <= 0)
		{
			logger.info("Here is no exclude List");
		}
		else
		{
			logger.info("Exclude List is :");
			for(AutoProtecteeInfo each_exclude : backupVMOfGroup.getExcludeList())
			{
				logger.info("Exclude node " + each_exclude.getProtecteeType().toString() + " id " + each_exclude.getProtecteeID());
			}
		}
		
		// flag for manual discovery
		if (jobdataMap.containsKey("manualFlag"))
		isManualBackup = jobdataMap.getBoolean("manualFlag");

		//load VM list from Auto protection cfg file for this container or node
		loadVMList();
	}

	/**
	 * Called on the launcher already running for the same group when a second trigger arrives.
	 * Only a larger schedule type wins, and its backup type comes with it. For example, a running
	 * pass with type 0 and a new trigger with type 2 and backup type 1 leave the running pass
	 * launching its backups with 2 and 1. An equal or smaller type changes nothing.
	 */
	private void setScheduleAndBackupType(int scheduleType, int backupType){
		if(scheduleType > this.scheduleType){
			logger.info(String.format("Other discover for group %s is running, set schedule type to %d, backup type to %d",
					backupVMOfGroup.getGroupInstanceUUID(),scheduleType,backupType));
			this.scheduleType = scheduleType;
			this.backupType = backupType;
		}
	}
	/**
	 * Returns 2 only when the console reports the plan gone, after it has torn down this group's
	 * per-VM archive-to-tape and scheduled export settings and its container schedule. Every other
	 * outcome returns 0 so the pass continues, including no console, an EdgeServiceFault, or a
	 * status other than 2 after the polls.
	 */
	private int checkPolicyStatus(){
		IEdgeD2DService proxy = getEdgeConnection();
		if (proxy == null)
		{
			logger.warn("Failed to connect Console, skip checking policy status");
			return 0;
		}
		
		try {
			String proxyUUID = CommonService.getInstance().getNodeUUID();
			String policyUuid = containerBKCfg.getPlanGUID();
			String policyGlobalUuid = containerBKCfg.getPlanGlobalGUID();
			// The first query passes the group's view type; the follow-up polls use a different
			// console call without it.
			int policyStatus = proxy.checkPolicyStatusForAutoProctection(proxyUUID, backupVMOfGroup.getGroupInstanceUUID(), policyUuid, policyGlobalUuid, null, backupVMOfGroup.getAutoProtctionVMWareViewType());
			logger.info(String.format("checkPolicyStatusWithPlanTaskUUID returned %d, (%s, %s, %s, %s, null)", policyStatus, proxyUUID, backupVMOfGroup.getGroupInstanceUUID(), policyUuid, policyGlobalUuid));
			
			// Poll the console up to 10 times while it is still handling the plan (status 1)
			int wait_times = 0;
			int max_wait_times = 10; 
			while(policyStatus == 1 && wait_times < max_wait_times){
				
				policyStatus = proxy.checkPolicyStatusWithPlanTaskUUID(proxyUUID, backupVMOfGroup.getGroupInstanceUUID(), policyUuid, policyGlobalUuid, null);
				
				wait_times++;
			}
			
			if(wait_times >= max_wait_times){
				logger.info("checkPolicyStatusWithPlanTaskUUID returned 1 after waiting 10 times, stop waiting and continue job");
			}
			
			// status 2: the plan no longer exists on the console
			if(policyStatus == 2){
				logger.error("checkPolicyStatusWithPlanTaskUUID returned 2, which means current policy doesn't exist on console, removing it. " + backupVMOfGroup.getGroupInstanceUUID());
				
				File cfgFolder = new File(cfgFolderPath);
						
				VMBackupPolicyApplyer bmBkPolicyApplyer = new VMBackupPolicyApplyer();
				
				for(File file : cfgFolder.listFiles())
				{
					String filename = file.getName();
					int index = filename.indexOf(".xml");
					if(index != -1 && filename.length() == 40) {  // 36-character UUID + ".xml"
						
						// Stripping ".xml" yields the UUID under which VSphereService loads the
						// record.
						String instUUIDOfVM = filename.substring(0, index);
						logger.info("checking VM " + instUUIDOfVM);
						try
						{
							VMBackupConfiguration bkCfg = VSphereService.getInstance().getBackupConfiguration(instUUIDOfVM);
							BackupVM bkVM = bkCfg.getBackupVM();
							
							// Only records whose group UUID matches this group's, ignoring case,
							// lose their settings; other groups' records in the same folder are
							// left alone.
							if((bkVM.getGroupInstanceUUID() != null) && (bkVM.getGroupInstanceUUID().compareToIgnoreCase(backupVMOfGroup.getGroupInstanceUUID()) == 0))
							{	
								removeScheduledJobForVM(bkVM.getInstanceUUID(), bmBkPolicyApplyer);
							} 
						}
						catch(ServiceException ex)
						{
							logger.info("Exception: getBackupConfiguration " + instUUIDOfVM, ex);
						}
					}
				}
				
				//destroy group container job
		    	logger.info("Cleaning scheduled container job " + backupVMOfGroup.getGroupInstanceUUID());

		    	// The container schedule is removed after the per-VM cleanup; this method itself
		    	// deletes no cfg file.
		    	VSphereService.getInstance().cleanSchedule(backupVMOfGroup.getGroupInstanceUUID());
				
				
				return policyStatus;
			}
		} catch (EdgeServiceFault e) {
			logger.error("Exception in checkVMListChanging ", e);
		}
		
		return 0;
	}
	/**
	 * Connect to VMWare console to get vm changing list
	 * If any VM was added or removed in VMWare server,
	 * use EdgeD2DService.addOrDeleteVMForAutoProtection to update Console.
	 * On return, 
	 * backup newly added VM if Edge D2D server
	 * stop protection and delete VM CFG file if Edge D2D server has a cfg file for a deleted VM 
	 * @throws SchedulerException 
	 * @throws ServiceException 
	*/
	private void checkVMListChanging() throws SchedulerException, ServiceException, LicenseCheckException
	{
		// The license and plan status are checked before the group is registered as running, so a
		// pass that stops on either never blocks a later trigger for the group.
		logger.info("checkVMListChanging start");
		
		if(!checkLicense())
		{
			logger.info("Auto protection license checking failed");
			return;
		}
		
		// A non-zero status means the plan was removed and its schedules cleaned, so nothing is
		// scanned or backed up.
		int status = checkPolicyStatus();
		if(status != 0)
		{
			logger.error("CheckpolicyStatus returned " + status + ", returnning");
			return;
		}
		
		String activeLog = WebServiceMessages.getResource("AutoProtectionStart", vsphereBkConf.getPlanName());
		nativeFacade.addLogActivity(0, 1075445765, activeLog, "", "", "", "");
		
		logger.info("Auto protection job for group " + backupVMOfGroup.getGroupInstanceUUID() + " is running.");
		
	    	// Make sure that no two threads conflict here
		    synchronized(runningDiscovJob)
		    {
		    	// A second trigger for a group already in discovery does no work of its own; it
		    	// only hands its schedule and backup type to the running pass, which launches the
		    	// backups.
		    	if(runningDiscovJob.containsKey(backupVMOfGroup.getGroupInstanceUUID()))
		    	{
		    		VSPhereJobLauncherForGroupOrSingleVM runningJob =  runningDiscovJob.get(backupVMOfGroup.getGroupInstanceUUID());
		    		runningJob.setScheduleAndBackupType(this.scheduleType, this.backupType);
		    		logger.info("Another discovery job " + backupVMOfGroup.getGroupInstanceUUID() + " is running, ruturnning.");
					activeLog = WebServiceMessages.getResource("AutoProtection2JobsRunning", vsphereBkConf.getPlanName());
					logger.info(activeLog);
					nativeFacade.addLogActivity(1, 1075445765, activeLog, "", "", "", "");
		    		return;
		    	}
		    	
		    	// The check and the registration sit inside one lock, so two triggers cannot both
		    	// get past it; the finally below removes the entry on every exit from the try.
		    	runningDiscovJob.put(backupVMOfGroup.getGroupInstanceUUID(), this);
	    	}

    	try
    	{		
			// Adds the scan's findings to newVMList, deletedVMList and createdByUDPVMList on top
			// of what loadVMList already restored.
			ifVMListChanged();
			// Prepare changelist with the cooked data
			List<HypervisorEntityChangeInfo> vmChaneNotification = new LinkedList<HypervisorEntityChangeInfo>();
			
			int vmType = backupVMOfGroup.getVmType();
			
			HypervisorType hypervisorType = HypervisorType.VMWARE;
	
			
			if (vmType == BackupVM.Type.VMware.ordinal())
			{
				// VMWare hypervisor is default to be the value set in initialization. 
			}
			else if (vmType == BackupVM.Type.HyperV.ordinal())
			{
				// ifVMListChanged has scanned the Hyper-V server; the notifications below are
				// tagged HYPERV.
				hypervisorType = HypervisorType.HYPERV;
			}
			
			if(newVMList.size() > 0)
			{
				HypervisorEntityChangeInfo toNotifyEntityInfo = new HypervisorEntityChangeInfo();
				toNotifyEntityInfo.setChangeStatus(HypervisorEntityChangeInfo.ChangeStatus.ADD_VM);
				toNotifyEntityInfo.setVmGroupUuid(backupVMOfGroup.getGroupInstanceUUID());
				toNotifyEntityInfo.setVmInfos(newVMList);
				toNotifyEntityInfo.setViewType(backupVMOfGroup.getAutoProtctionVMWareViewType());
				toNotifyEntityInfo.setHypervisorType(hypervisorType);
				vmChaneNotification.add(toNotifyEntityInfo);
			}
			
			if(deletedVMList.size() > 0)
			{
				HypervisorEntityChangeInfo toNotifyEntityInfo = new HypervisorEntityChangeInfo();
				// Example: when cleanUpGroup queued one entry equal to the group UUID and nothing
				// else is in the list, the console gets DELETE_GROUP with no VM list. If restored
				// or other deleted VMs are also present, the group entry is sent inside DELETE_VM
				// like any VM.
				if(deletedVMList.size() == 1 && deletedVMList.get(0).getVmInstanceUUID().compareToIgnoreCase(backupVMOfGroup.getGroupInstanceUUID()) == 0)
					toNotifyEntityInfo.setChangeStatus(HypervisorEntityChangeInfo.ChangeStatus.DELETE_GROUP);
				else
				{
					toNotifyEntityInfo.setChangeStatus(HypervisorEntityChangeInfo.ChangeStatus.DELETE_VM);
					toNotifyEntityInfo.setVmInfos(deletedVMList);
				}
				
				toNotifyEntityInfo.setVmGroupUuid(backupVMOfGroup.getGroupInstanceUUID());
				toNotifyEntityInfo.setViewType(backupVMOfGroup.getAutoProtctionVMWareViewType());
				toNotifyEntityInfo.setHypervisorType(hypervisorType);
				vmChaneNotification.add(toNotifyEntityInfo);
			}
			if(createdByUDPVMList.size() > 0)
			{
				HypervisorEntityChangeInfo toNotifyEntityInfo = new HypervisorEntityChangeInfo();
				toNotifyEntityInfo.setChangeStatus(HypervisorEntityChangeInfo.ChangeStatus.EXCLUDE_VM);
				toNotifyEntityInfo.setVmGroupUuid(backupVMOfGroup.getGroupInstanceUUID());
				toNotifyEntityInfo.setVmInfos(createdByUDPVMList);
				toNotifyEntityInfo.setViewType(backupVMOfGroup.getAutoProtctionVMWareViewType());
				toNotifyEntityInfo.setHypervisorType(hypervisorType);
				vmChaneNotification.add(toNotifyEntityInfo);
			}

			List<HypervisorEntityChangeResponseInfo> responseList = null;
			// The console is contacted only when at least one list is non-empty; a pass with no
			// changes goes straight to launching backups.
			if (newVMList.size() > 0 || deletedVMList.size() > 0 || createdByUDPVMList.size() > 0)
			{
				// Log changes
				if (newVMList.size() > 0)
				{
					StringBuilder sb = new StringBuilder();
					sb.append("Found " + newVMList.size() + " newly added VMs: \r\n");
					for(VMInfo vmInfo : newVMList)
					{
						sb.append(vmInfo.getVmName() + "," + vmInfo.getVmInstanceUUID() + "\r\n");
					}
					logger.info(sb.toString());
				}				
				if (deletedVMList.size() > 0)
				{
					StringBuilder sb = new StringBuilder();
					sb.append("Found " + deletedVMList.size() + " deleted VMs: \r\n");
					for(VMInfo vmInfo : deletedVMList)
					{
						sb.append(vmInfo.getVmName() + "," + vmInfo.getVmInstanceUUID() + "\r\n");
					}
					logger.info(sb.toString());
				}
				
				try
				{
					IEdgeD2DService proxy = getEdgeConnection(); 

					logger.info(String.format("Notifying Console for VM update in plan %s, new %d vms, deleted %d vms, createdByUDPVMList %d vms", containerBKCfg.getPlanGUID(), newVMList.size(), deletedVMList.size(), createdByUDPVMList.size()));
					
					if (proxy != null) {
						// A non-empty response lists entries the console could not apply; the
						// whole new and deleted lists are then persisted for the next pass, not
						// just the failed entries.
						responseList = proxy.addOrDeleteVMForAutoProtection(containerBKCfg.getPlanGUID(), vmChaneNotification);
						if(responseList.size() > 0)
						{
							for(HypervisorEntityChangeResponseInfo response : responseList)
							{								
								logger.info(String.format("addOrDeleteVMForAutoProtection error: group %s,  VM %s, vm type %d", response.getVmGroupUuid(), response.getVmInstanceUUID(), response.getHypervisorType().ordinal()));
							}
							// Save to queue. Next time, push changelist to console again.
							saveVMList();
						}
						else
						{
							//remove auto protection cfg file for this group if it exists
							String filename = cfgFolderPath + "\\..\\AutoProtection_" + backupVMOfGroup.getGroupInstanceUUID() + ".xml";
							File file = new File(filename);
							if(file.exists()){
								file.delete();							
							}							
							// Clearing here keeps these entries from being re-sent later in this
							// launcher's life; createdByUDPVMList is neither cleared nor
							// persisted.
							newVMList.clear();
							deletedVMList.clear();
						}
					}
					else
					{
						logger.warn("Proxy is NULL, skip notifying");
						// Without a console the changes are kept on disk, so loadVMList re-queues
						// them on the next pass.
						saveVMList();
					}
				} catch (EdgeServiceFault e) {
					logger.info("checkVMListChanging EdgeServiceFault", e);
					// Save to queue, as without a console. Next time, push changelist to console again.
					saveVMList();
				}

			}
			
			//launch auto protection backup job for vms under this group
			launchBackupjobForVMWithinGroup();
    	} finally {
			// Runs on every exit from the try, including when the Hyper-V scan throws, so a failed
			// pass never leaves the group marked as running.
			synchronized(runningDiscovJob)
			{
				runningDiscovJob.remove(backupVMOfGroup.getGroupInstanceUUID());
				logger.info("checkVMListChanging has done, removed " + backupVMOfGroup.getGroupInstanceUUID() + " from running job list.");
			}
    		
    	}
	}

	/**
	 * Dispatches on the VM type ordinal stored in the group record; any other type scans nothing,
	 * leaving only the lists restored by loadVMList.
	 */
	private void ifVMListChanged() throws ServiceException {

		int vmType = backupVMOfGroup.getVmType();
		logger.info("VM type " + vmType);
		
		if (vmType == BackupVM.Type.VMware.ordinal())
		{
			checkIfVMListChangedOnESXGroup();
		}
		else if (vmType == BackupVM.Type.HyperV.ordinal())
		{
			checkIfVMListChangedOnHyperV();
		}
	}
	
	/**
	 * Fetches the inventory tree from the connected server in the layout that matches the plan's
	 * view type. An unknown view or any error, including a null vmwareManager, yields null. The
	 * caller's scan then throws before recording anything, so the group is not reported removed.
	 */
	private VMwareInfrastructureEntityInfo getVMWareRootEntityByViewType(long viewType)
	{
        VMwareInfrastructureEntityInfo vmWareRootEntity = null;

        try
        {	
			if(viewType == 1L)  // VMs and Hosts
			{
				vmWareRootEntity = vmwareManager.getVmwareTreeRootEntity(null, true);
			}
			else if(viewType == 2L) //VMs and Templates
			{
				vmWareRootEntity = vmwareManager.browseVMsAndTemplates(null, true);
			}
			else if(backupVMOfGroup.getAutoProtctionVMWareViewType() == 3L) //Datastore
			{
				vmWareRootEntity = vmwareManager.browseDatastores(null, true, true);
			}
			else if(backupVMOfGroup.getAutoProtctionVMWareViewType() == 4L)  //Tags
			{
				vmWareRootEntity = vmwareManager.browseVMsAndTags(null, true);
			}
			else
			{
				logger.error("Unknown auto protection VMWare view " + backupVMOfGroup.getAutoProtctionVMWareViewType());
			}
        }
        catch (Exception ex)
        {
        	logger.error("Error on getVmwareTreeRootEntity.", ex);
        }
        
        return vmWareRootEntity;
	}
	
	/**
	 * Replaces vmwareManager with a fresh connection to the group's server. On failure the error
	 * is only logged and vmwareManager keeps its earlier value, which is null for a new launcher.
	 */
	private void connectToESX (String esxServerName,
            String username, String password, String protocol, int port){
			try
			{	
				logger.info("vmwareManager is null, trying to connect to esx" );
				vmwareManager = CAVMwareInfrastructureManagerFactory.getCAVMwareVirtualInfrastructureManager(esxServerName, username, password, protocol, true, port);
			}
			catch(Exception ex)
			{
		        logger.error("Error on getVmwareTreeRootEntity.", ex);
			}	
    }
	/**
	 * Connects, fetches the tree for the group's view type and searches it for the group
	 * container. Only a search that completes without finding the container makes cleanUpGroup
	 * mark the whole group deleted; a connection or fetch failure throws first and skips that. The
	 * connection is closed in all cases, and the method returns false on every path.
	 */
	private boolean checkIfVMListChangedOnESXGroup()
	{
		logger.info("entered checkIfVMListChangedOnESXGroup on group " + backupVMOfGroup.getGroupInstanceUUID());
        
        try
        {
        	connectToESX(backupVMOfGroup.getEsxServerName(), backupVMOfGroup.getEsxUsername(), backupVMOfGroup.getEsxPassword(), backupVMOfGroup.getProtocol(), backupVMOfGroup.getPort());
			
        	long viewType = backupVMOfGroup.getAutoProtctionVMWareViewType();
        	VMwareInfrastructureEntityInfo vmWareRootEntity = getVMWareRootEntityByViewType(viewType);
    		
    		// A one-element array lets the recursive search report back that the container was
    		// found.
    		Boolean[] foundContainer = {false};
    		checkIfESXVMListChanged(vmWareRootEntity, vmWareRootEntity.getMorId(), foundContainer);
    		logger.info("foundContainer is " + foundContainer[0]);
    		
    		// if we didn't find the group, then it must has been removed.
    		if(foundContainer[0] == false)
    		{
    			cleanUpGroup();
    		}
        }
        catch (Exception ex)
        {
        	logger.error("Error on getVmwareTreeRootEntity.", ex);
        }
        finally
        {
        	if (vmwareManager != null)
        		vmwareManager.close();
        }
        
		logger.info("leaving checkIfVMListChangedOnESXGroup!");		
		
		return false;
	}

	/***
	 * Searches the tree for the entity with parentMorID and sets isChild[0]
	 * to true if childMorID is found below it.
	 */

	private void isChildMorID(String parentMorID, String childMorID,
			VMwareInfrastructureEntityInfo vmWareEntity, Boolean[] isChild) {

		/* this entity is not the parent */
		if (vmWareEntity.getMorId().compareToIgnoreCase(parentMorID) != 0) {
			
			// Walks the children of a non-matching node. A child equal to the parent ID is
			// searched below through isChildMorIDFinalCheck, other non-VM children are searched
			// recursively, and VMs are leaves. isChild is written only on a hit or when the parent
			// turns out to be a VM, so the caller must preset it to false.
			for (VMwareInfrastructureEntityInfo anEntity : vmWareEntity.getChildren()) {
				
				if (anEntity.getMorId().compareToIgnoreCase(parentMorID) == 0) {
					
					/* VM should not be parent */
					if (anEntity.getType().equalsIgnoreCase("VirtualMachine")) {
						// A VirtualMachine holds no children, so a VM that matches the parent ID
						// always yields false.
						isChild[0] = false;
						return;
					}
					
					isChildMorIDFinalCheck(childMorID, anEntity, isChild);
					return;
				}else if (!anEntity.getType().equalsIgnoreCase("VirtualMachine")) {

					isChildMorID(parentMorID, childMorID, anEntity, isChild);

				}
				
			}
			
		} else {
			
			/* this entity is the parent */

			if (vmWareEntity.getType().equalsIgnoreCase("VirtualMachine")) {
				isChild[0] = false;
				return;
			}
			
			isChildMorIDFinalCheck(childMorID, vmWareEntity, isChild);
			
		}
	}

	/***
	 * Searches the subtree below vmWareEntity for childMorID.
	 */
	private void isChildMorIDFinalCheck(String childMorID,
			VMwareInfrastructureEntityInfo vmWareEntity, Boolean[] isChild) {

		/* iterate over the children; return when a match is found */
		for (VMwareInfrastructureEntityInfo anEntity : vmWareEntity.getChildren()) {
			
			// Matches case-insensitively at any depth below the starting node, descending only
			// through non-VM nodes, and stops this level at the first hit; outer calls keep
			// iterating, but nothing resets isChild to false.
			if (anEntity.getMorId().compareToIgnoreCase(childMorID) == 0) {
				isChild[0] = true;
				return;
			}else if (!anEntity.getType().equalsIgnoreCase("VirtualMachine")) {
				isChildMorIDFinalCheck(childMorID, anEntity, isChild);
			}
		}

	}

		/**
		 * Searches the tree for the group container and checks its VMs for changes.
		 */
	private void checkIfESXVMListChanged(VMwareInfrastructureEntityInfo nodeEntityInfo, String morIDPath, Boolean[] foundContainer)throws Exception
	{
		// Depth-first search for the node whose MorID equals the group record's instance UUID; VMs
		// are never taken as the container. morIDPath gains a backslash and the MorID at each
		// level. For example, root R, folder F and group G give "R\F\G", which is stored with each
		// VM found under G.
		if(nodeEntityInfo.getMorId().compareToIgnoreCase(backupVMOfGroup.getInstanceUUID()) != 0)
		{					
			//go on to check Group container and its children
			for (VMwareInfrastructureEntityInfo child : nodeEntityInfo.getChildren())
			{
				logger.info(String.format("checking  child name %s. child type %s, morid %s", child.getName(), child.getType(), child.getMorId()));
				
				if(child.getMorId().compareToIgnoreCase(backupVMOfGroup.getInstanceUUID()) == 0)
				{
					logger.info("found group " + child.getName() + " id " + child.getMorId());
					foundContainer[0] = true;
					// New VMs are collected before removed ones are computed, and both walk the
					// same container subtree.
					finalCheckIfESXVMListChanged(child, morIDPath + "\\" + child.getMorId(), child.getName());
					//check removed VM, using group child Name
					checkRemovedESXVMs(child);
					// The break ends only this level's loop; outer levels go on with their
					// remaining children.
					break;
				}
				else if(!child.getType().equalsIgnoreCase("VirtualMachine"))
				{
					logger.info(String.format("child %s, type %s is a container.", child.getName(), child.getType()));
					checkIfESXVMListChanged(child, morIDPath + "\\" + child.getMorId(), foundContainer);
				}
			}
		}
		else
		{
			// The root itself is the group container, so the path passed on is just its own MorID.
			foundContainer[0] = true;
			finalCheckIfESXVMListChanged(nodeEntityInfo, morIDPath, nodeEntityInfo.getName());
			//check removed VM, using group child Name
			checkRemovedESXVMs(nodeEntityInfo);			
		}
	}
	
	/**
	 * Marks the whole group as deleted by queuing an entry that carries the group UUID, which
	 * checkVMListChanging turns into DELETE_GROUP when it is the only deleted entry.
	 */
	private void cleanUpGroup()
	{
		logger.info("cleanUpGroup - start");
		//indicate that the group has removed.
	    VMInfo vmInfo = new VMInfo();
    	vmInfo.setVmInstanceUUID(backupVMOfGroup.getGroupInstanceUUID());
    	deletedVMList.add(vmInfo);
	}
	
	/**
	 * Finds VMs that still have a cfg for this group but are no longer in the container. It
	 * collects every VM UUID under the container, excluded ones included, then every VMware per-VM
	 * cfg record of this group, and subtracts the first set from the second. Example: cfgs for A,
	 * B and C with container VMs A and C leave B. B is then queued as deleted and has its
	 * archive-to-tape and scheduled export settings removed.
	 */
	private void checkRemovedESXVMs(VMwareInfrastructureEntityInfo groupEntity)
	{
		// check removed VM, using Group child GUID
		List<String> vmWithinGroup = new LinkedList<String>();
		List<String> vmUnderProxy = new LinkedList<String>();
		logger.info("checking if VM removed from group " + groupEntity.getName() + " id: " + groupEntity.getMorId());
		for(VMwareInfrastructureEntityInfo child : groupEntity.getChildren())
		{
			logger.info("morid " + child.getMorId() + " child name " + child.getName() + " child type " + child.getType());
			// Children without a type are treated as neither VMs nor containers and are skipped.
			if(child.getType() == null)
				continue;
			
			if(child.getType().equalsIgnoreCase("VirtualMachine") == false)
			{
				logger.info(String.format("found child %s, type %s", child.getName(), child.getType()));
				//still a container
				checkRemovedESXVMs(child, vmWithinGroup);
			}
			else
			{
				vmWithinGroup.add(child.getVmInfo().getVMvmInstanceUUID());
			}	
		}
		
		logger.info("Here are " + vmWithinGroup.size() + " VMs under group " + groupEntity.getName());
		
		File cfgFolder = new File(cfgFolderPath);
		
		for(File file : cfgFolder.listFiles())
		{
			String filename = file.getName();
			int index = filename.indexOf(".xml");
			if(index != -1 && filename.length() == 40) {  // 36-character UUID + ".xml"
				
				String instUUIDOfVM = filename.substring(0, index);

				try
				{
					VMBackupConfiguration bkCfg = VSphereService.getInstance().getBackupConfiguration(instUUIDOfVM);
					BackupVM bkVM = bkCfg.getBackupVM();
					
					// to see which VMs belong to current group under this ESX server
					// skip group config records
					if(!bkVM.isGroupConfig() && (bkVM.getGroupInstanceUUID() != null) && (bkVM.getVmType() == BackupVM.Type.VMware.ordinal()))
					{
						if((bkVM.getGroupInstanceUUID().compareToIgnoreCase(backupVMOfGroup.getGroupInstanceUUID()) == 0))
						{
							vmUnderProxy.add(instUUIDOfVM);
						}
					}
				}
				catch(ServiceException ex)
				{
					logger.info("Exception: getBackupConfiguration " + instUUIDOfVM, ex);
				}
			}
		}
		
		vmUnderProxy.removeAll(vmWithinGroup);
		//right now, vmUnderProxy can ONLY contain the removed VM.
		if(vmUnderProxy.size() == 0)
		{
			logger.info("No removed VM found under group " + groupEntity.getName() +  ", id " + groupEntity.getMorId());
			return;
		}
		
		VMBackupPolicyApplyer bmBkPolicyApplyer = new VMBackupPolicyApplyer();
		
		// Each remaining record is reloaded and checked again before it is queued, so a cfg that
		// fails to load now is logged and not reported.
		for (String instUUIDOfVM : vmUnderProxy)
		{
			try
			{
				VMBackupConfiguration bkCfg = VSphereService.getInstance().getBackupConfiguration(instUUIDOfVM);
				BackupVM bkVM = bkCfg.getBackupVM();
				
				// to see which VMs belong to current group under this ESX server
				// skip group config records
				if(!bkVM.isGroupConfig() && (bkVM.getGroupInstanceUUID() != null) && (bkVM.getVmType() == BackupVM.Type.VMware.ordinal()))
				{
					if((bkVM.getGroupInstanceUUID().compareToIgnoreCase(backupVMOfGroup.getGroupInstanceUUID()) == 0))
					{
				    	VMInfo vmInfo = new VMInfo();
				    	//re-construct vm
				    	vmInfo.setVmInstanceUUID(bkVM.getInstanceUUID());
				    	
				    	deletedVMList.add(vmInfo);

				    	String activeLog = WebServiceMessages.getResource("AutoProtectionRemoveVM", bkVM.getVmName(), groupEntity.getName(), vsphereBkConf.getPlanName());
						nativeFacade.addLogActivity(0, 1075445765, activeLog, "", "", "", "");
				    	
						//remove retention and export control from console
						removeScheduledJobForVM(instUUIDOfVM, bmBkPolicyApplyer);
					}
				}
			}
			catch(ServiceException ex)
			{
				logger.info("Exception: getBackupConfiguration " + instUUIDOfVM, ex);
			}
		}
	}

	/**
	 * Removes the VM's archive-to-tape setting and unapplies its scheduled export settings through
	 * a BackupVM that carries only the instance UUID; the cfg file stays in place.
	 */
	private void removeScheduledJobForVM(String instUUIDOfVM, VMBackupPolicyApplyer bmBkPolicyApplyer)
	{
    	VSphereArchiveToTapeUtils.removeArchiveToTape(instUUIDOfVM);
    	BackupVM bkvm = new BackupVM();
    	bkvm.setInstanceUUID(instUUIDOfVM);
    	bmBkPolicyApplyer.unapplyScheduledExportSettings(bkvm);
	}
	
	/**
	 * Recursive helper that appends the instance UUID of every VM below groupEntity to
	 * vmWithinGroup, skipping untyped nodes.
	 */
	private void checkRemovedESXVMs(VMwareInfrastructureEntityInfo groupEntity, List<String> vmWithinGroup)
	{
		for(VMwareInfrastructureEntityInfo child : groupEntity.getChildren())
		{
			logger.info("morid " + child.getMorId() + " child name " + child.getName() + " child type " + child.getType());
			if(child.getType() == null)
				continue;
			
			if(child.getType().equalsIgnoreCase("VirtualMachine") == false)
			{
				//still a container
				checkRemovedESXVMs(child, vmWithinGroup);
			}
			else
			{
				vmWithinGroup.add(child.getVmInfo().getVMvmInstanceUUID());
			}	
		}
	}

	/*
	 * Assume that VM is an ESX VM
	 * Check if it is excluded from auto protection
	 */
	private boolean isExcludedFromAutoprotection(String vmGUIDOrGroupID)
	{
		// Returns true whenever the ID, a VM UUID or a container MorID, matches an exclude entry
		// ignoring case, whatever happens to the cfg file. When a cfg exists and belongs to this
		// group on the same server with the same view type, its archive-to-tape and export
		// settings are removed and the file is deleted. The excluded VM then drops out of this
		// group's backups.
		if((backupVMOfGroup.getExcludeList() == null) || (backupVMOfGroup.getExcludeList().length == 0))
			return false;
		
		VMBackupPolicyApplyer bmBkPolicyApplyer = new VMBackupPolicyApplyer();
		for(AutoProtecteeInfo excluded : backupVMOfGroup.getExcludeList())
		{
			if(vmGUIDOrGroupID.compareToIgnoreCase(excluded.getProtecteeID()) == 0)
			{
				String vmCfgFile = cfgFolderPath + File.separator + vmGUIDOrGroupID + ".xml";
				File file = new File(vmCfgFile);				
				if(file.exists()){
					// delete the cfg only if the VM is under current container
					try
					{
						VMBackupConfiguration bkCfg = VSphereService.getInstance().getBackupConfiguration(vmGUIDOrGroupID);
						BackupVM bkVM = bkCfg.getBackupVM();
						
						//if bkVM does apply, groupBKVM must exist, default unapply
						if (bkVM.getGroupInstanceUUID() == null)
						{
							// A cfg with no group is left untouched, but the ID still counts as
							// excluded.
							return true;
						}
						// The owning group's record must load; if it does not, the
						// ServiceException is caught below and the file is kept.
						BackupVM groupBKVM = VSphereService.getInstance().getBackupConfiguration(bkVM.getGroupInstanceUUID()).getBackupVM();
						if(bkVM.getGroupInstanceUUID() != null && !bkVM.isGroupConfig() && (bkVM.getEsxServerName().compareToIgnoreCase(backupVMOfGroup.getEsxServerName()) == 0))
						{
							if((bkVM.getGroupInstanceUUID().compareToIgnoreCase(groupBKVM.getGroupInstanceUUID()) == 0) && (bkVM.getGroupInstanceUUID().compareToIgnoreCase(backupVMOfGroup.getGroupInstanceUUID()) == 0))
							{
								//current VM is under the group
								if(bkVM.getAutoProtctionVMWareViewType() == backupVMOfGroup.getAutoProtctionVMWareViewType())
								{									
									logger.info("Here is an excluded VM " + bkVM.getVmName() + " " + bkVM.getInstanceUUID() + " under " + backupVMOfGroup.getGroupInstanceUUID() + ", deleting its CFG file.");
									//remove retention and export control from console
									VSphereArchiveToTapeUtils.removeArchiveToTape(vmGUIDOrGroupID);
									BackupVM bkvm = new BackupVM();
									bkvm.setInstanceUUID(vmGUIDOrGroupID);
									bmBkPolicyApplyer.unapplyScheduledExportSettings(bkvm);
									file.delete();
								}
							}
						}
					}
					catch(ServiceException ex)
					{
						ex.printStackTrace();
					}					

				}
				return true;
			}
		}		
		return false;
	}
	
	/**
	 * Scans one container level for VMs to add. Excluded child containers are skipped with their
	 * whole subtree; other containers are scanned recursively with their MorID appended to
	 * morIDPath, and each recursion saves its own batch. For each VM the checks run in order:
	 * excluded, created by UDP, already has a cfg, otherwise new. Only new VMs get cfg files; the
	 * other outcomes only queue console notifications or delete files.
	 */
	private void finalCheckIfESXVMListChanged(VMwareInfrastructureEntityInfo nodeEntityInfo, String morIDPath, String containerName) throws Exception {

		logger.info("entered final ESX checking. checking node name " + nodeEntityInfo.getName());
		List<BackupVM> newVMListForSavingCfg = new LinkedList<BackupVM>();

		for(VMwareInfrastructureEntityInfo child : nodeEntityInfo.getChildren())
		{
			logger.info("morid " + child.getMorId() + " child name " + child.getName() + " child type " + child.getType());
			if(child.getType() == null)
				continue;
			
			String morId = child.getMorId();
			if(child.getType().equalsIgnoreCase("VirtualMachine") == false)
			{
				//check excluded node
				if(isExcludedFromAutoprotection(morId))
				{
					logger.info(morId + " is in excluding list, skip");
					continue;
				}
				
				logger.info(String.format("found child %s, type %s", child.getName(), child.getType()));
				//still a container
				finalCheckIfESXVMListChanged(child, morIDPath + "\\" + child.getMorId(), containerName);
			}
			else
			{
				VM_Info detailInfo = child.getVmInfo();
				String vmInstUUID = detailInfo.getVMvmInstanceUUID();		
				
				//check excluded VM
				if(isExcludedFromAutoprotection(vmInstUUID))
				{
					logger.info(vmInstUUID + " is in excluding list, skip");
					continue;
				}
				
				// VMs created by UDP are skipped from auto protection
				if (detailInfo.isVCM() || detailInfo.isIVM() || detailInfo.isARVM() || detailInfo.isIVMLinux() || detailInfo.isVSBVM() || detailInfo.isARVMLinux())
				{
					// When several flags are set, the later checks overwrite the label, so the
					// last true flag names the creator.
					String createdBy = "UDP";
					if (detailInfo.isVCM())
						createdBy = "UDP VCM";
					if (detailInfo.isIVM())
						createdBy = "UDP IVM";
					if (detailInfo.isARVM())
						createdBy = "UDP AR";
					if (detailInfo.isIVMLinux())
						createdBy = "UDP IVM Linux";
					if (detailInfo.isVSBVM())
						createdBy = "UDP VSB";
					if (detailInfo.isARVMLinux())
						createdBy = "UDP AR Linux";

					String activeLog = WebServiceMessages.getResource("AutoProtectionSkipVMCreatedByUDP", vsphereBkConf.getPlanName(), detailInfo.getVMName(), createdBy, containerName);
					nativeFacade.addLogActivity(0, 1075445765, activeLog, "", "", "", "");
					logger.info(activeLog);

					String vmCfgFilePath = cfgFolderPath + File.separator + vmInstUUID + ".xml";
					File cfgFile = new File(vmCfgFilePath);
					// A UDP-created VM without a cfg is only logged; one with a cfg is queued for
					// EXCLUDE_VM and its file deleted.
					if(cfgFile.exists())
					{
						// notify the console to exclude it and delete its cfg file
						VMInfo vmInfo = new VMInfo();
						vmInfo.setVmInstanceUUID(vmInstUUID);
						createdByUDPVMList.add(vmInfo);
						cfgFile.delete();
						logger.info(vmInstUUID + ", " + detailInfo.getVMName() + " is created by UDP, skip from auto protection and delete its cfg file.");
					}
				
					continue;
				}
	
				String vmCfgFilePath = cfgFolderPath + File.separator + vmInstUUID + ".xml";
				File cfgFile = new File(vmCfgFilePath);
				// An existing cfg means the VM is already protected, by this group or another, and
				// it is never rewritten here.
				if(cfgFile.exists())
				{
					logger.info("Found an exisxing cfg file " + vmInstUUID + ".xml");
					VMBackupConfiguration bkCfg = VSphereService.getInstance().getBackupConfiguration(vmInstUUID);
					BackupVM bkVM = bkCfg.getBackupVM();
					// to see if VMs belongs to another container
					BackupVM groupBKVM = null;
					VMBackupConfiguration groupBKCfg;
					
					//if bkVM does apply, groupBKVM must exist, default unapply
					if (bkVM.getGroupInstanceUUID() == null)
					{
						continue;
					}
					// Loading the owning group's record can throw ServiceException, which
					// propagates and ends the whole ESX scan.
					groupBKCfg = VSphereService.getInstance().getBackupConfiguration(bkVM.getGroupInstanceUUID());					
					groupBKVM = groupBKCfg.getBackupVM();					
					// A conflict is reported only when the VM is on the same server under a
					// different group whose plan differs from this one and the view types match.
					// It is then added to newVMList so the console learns of the overlap, while
					// the cfg stays with the other group.
					if(bkVM.getGroupInstanceUUID() != null && !bkVM.isGroupConfig() && (bkVM.getEsxServerName().compareToIgnoreCase(backupVMOfGroup.getEsxServerName()) == 0) && (bkVM.getGroupInstanceUUID().compareToIgnoreCase(backupVMOfGroup.getGroupInstanceUUID()) != 0))
					{						
						if(groupBKCfg.getPlanGUID().compareToIgnoreCase(vsphereBkConf.getPlanUUID()) != 0)
						{
							if(bkVM.getAutoProtctionVMWareViewType() == backupVMOfGroup.getAutoProtctionVMWareViewType()){ // skip unmatched view type record
								logger.info("Here found a VM (" + bkVM.getInstanceUUID() + ", " + bkVM.getVmName() + "), under group (" + backupVMOfGroup.getInstanceUUID()
										+ ", " + backupVMOfGroup.getGroupInstanceUUID() + ", " + nodeEntityInfo.getName() + ") but it is protected by other group (" 
										+ groupBKVM.getInstanceUUID() + ", "  + bkVM.getGroupInstanceUUID() + "), notify Console");						
								
								VMInfo vmInfo = new VMInfo();
								vmInfo.setVmEsxHost(bkVM.getEsxServerName());
								vmInfo.setVmInstanceUUID(bkVM.getInstanceUUID());
								vmInfo.setVmMorIDPath(morIDPath);
								vmInfo.setVmName(bkVM.getVmName());
								
								// Notify Console about the conflict.
								newVMList.add(vmInfo);
							}
						}
					}

					continue;
				}
	
				logger.info("Found newly added ESX VM " + detailInfo.getVMName() + " morid path " + morIDPath);
				
				// The new per-VM record copies the group's connection, node path and destination,
				// and points back to the group through the group UUID.
				BackupVM newVMOfGroup = new BackupVM();
				newVMOfGroup.setInstanceUUID(vmInstUUID);
				newVMOfGroup.setVmName(detailInfo.getVMName());
				newVMOfGroup.setVmVMX(detailInfo.getVMVMX());
				newVMOfGroup.setVmType(BackupVM.Type.VMware.ordinal()); // VMWare ESX group
				newVMOfGroup.setEsxPassword(backupVMOfGroup.getEsxPassword());
				newVMOfGroup.setEsxServerName(backupVMOfGroup.getEsxServerName());
				newVMOfGroup.setEsxUsername(backupVMOfGroup.getEsxUsername());
				newVMOfGroup.setProtocol(backupVMOfGroup.getProtocol());
				newVMOfGroup.setPort(backupVMOfGroup.getPort());
				newVMOfGroup.setNodePath(backupVMOfGroup.getNodePath());
				newVMOfGroup.setGroupConfig(false);
				newVMOfGroup.setGroupInstanceUUID(backupVMOfGroup.getGroupInstanceUUID());
				
				//add for destination
				newVMOfGroup.setDestination(backupVMOfGroup.getDestination());
				newVMOfGroup.setDesPassword(backupVMOfGroup.getDesPassword());
				newVMOfGroup.setDesUsername(backupVMOfGroup.getDesUsername());
				newVMListForSavingCfg.add(newVMOfGroup);
	
				String activeLog = WebServiceMessages.getResource("AutoProtectionNewVM", detailInfo.getVMName(), containerName, vsphereBkConf.getPlanName());
				nativeFacade.addLogActivity(0, 1075445765, activeLog, "", "", "", "");
	
				VMInfo newVMInfo = convertVM_InfoIntoVMInfo(detailInfo, morIDPath);
				newVMList.add(newVMInfo);
			}
		}

		if (newVMListForSavingCfg.size() > 0)
		{
			// The lock spans both the re-check and the save. Two groups that found the same VM
			// therefore cannot both write its cfg: whichever saves second sees the file and drops
			// the VM.
			synchronized( saveVMLock )
			{
				// After we extracted backup VMs from vmware plan. The right thing to do is to make sure they are protected only once.
				Map<String, Integer> duplicatedVMs = new HashMap<String, Integer>();
				
				for(BackupVM newVM : newVMListForSavingCfg)
				{
					String vmCfgFilePath = cfgFolderPath + File.separator + newVM.getInstanceUUID() + ".xml";
					File cfgFile = new File(vmCfgFilePath);
					if(cfgFile.exists())
					{//record duplicated VM
						// Example: if another group saved VM X since the scan, X is dropped here
						// from both the save list and newVMList, so this pass produces neither a
						// cfg nor an ADD_VM for it.
						duplicatedVMs.put(newVM.getInstanceUUID(), 0);
					}
				}
				
				for (Iterator<BackupVM> it = newVMListForSavingCfg.iterator(); it.hasNext(); ) {
					BackupVM bkvm = it.next();
					String vmUUID = bkvm.getInstanceUUID();
					if (duplicatedVMs.containsKey(vmUUID))
					{
						it.remove();
						logger.warn("Autoprotection: when saving Cfg file for newly add VMs, here found its cfg files, " + vmUUID
								+ " it could be protected by other container, remove it from newVMListForSavingCfg");
					}
				}
				
				// Keep newVMList in sync with newVMListForSavingCfg
				for (Iterator<VMInfo> it = newVMList.iterator(); it.hasNext(); ) {
					VMInfo vmInfo = it.next();
					String vmUUID = vmInfo.getVmInstanceUUID();
					if (duplicatedVMs.containsKey(vmUUID))
					{
						it.remove();
					}
				}

				logger.info(String.format("After revising new vm list, here are %d VMs in savingCfgList, %d VMs in new VM list", newVMListForSavingCfg.size(), newVMList.size()));
				
				// If every VM turned out to be a duplicate, nothing is saved and saveExportCfg is
				// skipped.
				if(newVMListForSavingCfg.size() == 0){
					return;
				}
				// The VM list of the shared vsphereBkConf is replaced by just this level's new VMs
				// before saving, and each recursion level of this method saves its own batch. The
				// save stays under the lock, so no other group passes the check above meanwhile.
				vsphereBkConf.setBackupVMList(newVMListForSavingCfg.toArray(new BackupVM[newVMListForSavingCfg.size()]));
				
				VSphereService.getInstance().saveVSphereBackupConfiguration(vsphereBkConf);
			}
	
			//save control setting
			saveExportCfg(newVMListForSavingCfg);
		}
	
		return;
	}

	/**
	 * save export configuration of group to new vms
	 * @param newVMListForSavingCfg
	 */
	private void saveExportCfg(List<BackupVM> newVMListForSavingCfg) {
		// Copies the group's scheduled export settings to each newly saved VM, if the group has an
		// export cfg named by its instance UUID. The destination first loses its last backslash
		// component, e.g. "D:\exp\group" becomes "D:\exp". A destination without a backslash makes
		// substring throw before any VM is handled, and the error is only logged.
		String exportCfgFile = ServiceContext.getInstance().getVsphereScheduleExportConfigurationFolderPath() + "\\" + backupVMOfGroup.getInstanceUUID() + ".xml";
		File cfgFile = new File(exportCfgFile);
		if(!cfgFile.exists())
			return;
		
		logger.info("getting exoprt cfg from group cfg file " + exportCfgFile);
		try {
			ScheduledExportConfiguration scheduledExportConfiguration = scheduledExportConfigurationXMLDAO.get(exportCfgFile);
			String exportDest = scheduledExportConfiguration.getDestination();
			// strip the last path component of the destination
			exportDest = exportDest.substring(0, exportDest.lastIndexOf("\\"));
			scheduledExportConfiguration.setDestination(exportDest);
			
			for(BackupVM newBkVM : newVMListForSavingCfg)
			{
				// The same settings object, with the trimmed destination, is passed for every VM.
				VMCopyService.getInstance().saveScheduledExportConfiguration(newBkVM, scheduledExportConfiguration, vsphereBkConf);
			}
    		
		} catch (Exception e) {
			
			logger.error("Exception when saving export cfg "+e.getMessage());
		}
	}

	/**
	 * Lists the Hyper-V server's VMs through a native handle, keyed by VM GUID with the name as
	 * value. VMs with no cfg that are not excluded get new records, saved in one batch together
	 * with the group's export settings. Cfg records of this group that are missing from the server
	 * are then queued as deleted. Any exception is logged, wrapped with
	 * Common_ErrorOccursInService and thrown after the handle is closed in the finally.
	 */
	private boolean checkIfVMListChangedOnHyperV()
	{
		long handle = 0;
		NativeFacade facade = HAService.getInstance().getNativeFacade();
		
		try
		{
			String serverName = backupVMOfGroup.getEsxServerName();
			logger.info("checking hyperV server " + serverName);
			String user = backupVMOfGroup.getEsxUsername();
			String pwd = backupVMOfGroup.getEsxPassword();
			handle = facade.OpenHypervHandle(serverName, user, pwd);
			
			Map<String, String> vmMap = facade.GetHyperVVmList(handle);
			if ((vmMap == null) || (vmMap.size() == 0)) 
			{
				logger.info("Got no VM under " + serverName + " using user: " + user);
				// An empty or null list returns before the removal check, so no VM is reported
				// deleted on such a pass.
				return false;
			}
			
			logger.info("Got " + vmMap.size() + " VMs, from HyperV server " + serverName);
			
			List<BackupVM> newVMListForSavingCfg = new LinkedList<BackupVM>();
	
			// Find newly added VMs
			for (Map.Entry<String, String> entry : vmMap.entrySet())
			{
				String vmGUID = entry.getKey();
				String vmName = entry.getValue();
				String vmCfgFilePath = cfgFolderPath + File.separator + vmGUID + ".xml";
				File cfgFile = new File(vmCfgFilePath);
				// Here an existing cfg is skipped without checking which group owns it.
				if(cfgFile.exists())
				{
					//note that a VM may be backuped by other groups as well
					continue;
				}
				
				//check if the VM is in the exclude list
				if(isExcludedFromAutoprotection(vmGUID))
				{
					logger.info(vmGUID + " is in hyperV excluding list, skip");
					continue;
				}
				
				facade.GetHyperVVmNotes(handle, vmGUID);
				
				BackupVM newVMOfGroup = new BackupVM();
				newVMOfGroup.setInstanceUUID(vmGUID);
				newVMOfGroup.setVmName(vmName);
				newVMOfGroup.setVmType(BackupVM.Type.HyperV.ordinal()); // HyperV group
				newVMOfGroup.setEsxPassword(backupVMOfGroup.getEsxPassword());
				newVMOfGroup.setEsxServerName(backupVMOfGroup.getEsxServerName());
				newVMOfGroup.setEsxUsername(backupVMOfGroup.getEsxUsername());
				newVMOfGroup.setProtocol(backupVMOfGroup.getProtocol());
				newVMOfGroup.setPort(backupVMOfGroup.getPort());
				newVMOfGroup.setNodePath(serverName);
				newVMOfGroup.setGroupConfig(false);
				newVMOfGroup.setGroupInstanceUUID(backupVMOfGroup.getGroupInstanceUUID());
				newVMOfGroup.setDestination(backupVMOfGroup.getDestination());
				newVMOfGroup.setDesPassword(backupVMOfGroup.getDesPassword());
				newVMOfGroup.setDesUsername(backupVMOfGroup.getDesUsername());
				newVMOfGroup.setNodePath(backupVMOfGroup.getNodePath());
				newVMListForSavingCfg.add(newVMOfGroup);
				
				VMInfo newVMInfo = new VMInfo();
				// Only the GUID and the server name are set on the console entry.
				newVMInfo.setVmUUID(vmGUID);
				newVMInfo.setVmEsxHost(backupVMOfGroup.getEsxServerName());
				newVMList.add(newVMInfo);
			
				logger.info(String.format("HyperV server %s: %s, %s", backupVMOfGroup.getEsxServerName(), vmGUID, vmName));
			}
			logger.info("hyperv newVMListForSavingCfg size is " + newVMListForSavingCfg.size());			
	
			// The plan's VM list is replaced by just this batch before the save.
			if(newVMListForSavingCfg.size() > 0)
			{
				vsphereBkConf.setBackupVMList(newVMListForSavingCfg.toArray(new BackupVM[newVMListForSavingCfg.size()]));
				VSphereService.getInstance().saveVSphereBackupConfiguration(vsphereBkConf);							
				
				saveExportCfg(newVMListForSavingCfg);
			}
			
			// Find deleted VMs
			checkRemovedHyperVVMs(vmMap);
			
			return false; // just run through the list
		}
		catch (Exception ex)
		{
			logger.error(ex.getMessage());
			throw AxisFault.fromAxisFault(
					ex.getMessage(),FlashServiceErrorCode.Common_ErrorOccursInService);
		} finally {
			try
			{
				logger.debug("GetHyperVVmList() - end");
				// The handle is closed even when opening failed; a failure to close is only
				// logged.
				facade.CloseHypervHandle(handle);
			} catch (ServiceException e) {
				logger.error("Failed to close hyperv manager handle." + e.getMessage());
			}
		}
	}

	
	/**
	 * Copies the inventory details of a newly found ESX VM into the console's VMInfo and attaches
	 * the MorID path where it was found.
	 */
	VMInfo convertVM_InfoIntoVMInfo(VM_Info vm_info, String morIDPath)
	{
    	VMInfo vmInfo = new VMInfo();
    	vmInfo.setConnectionState(vm_info.getConnectionState());
    	vmInfo.setCpuSocketCount(vm_info.getCpuSocketCount());
    	vmInfo.setEssentialLicense(vm_info.isEssentialLicense());
    	vmInfo.setIpAddresses(vm_info.getIpAddresses());
    	vmInfo.setIVM(vm_info.isIVM());
    	vmInfo.setManagedByVCloud(vm_info.isManagedByVCloud());
    	vmInfo.setMemoryMB(vm_info.getMemoryMB());
    	vmInfo.setUEFI(vm_info.isUEFI());
    	vmInfo.setVCM(vm_info.isVCM());
    	vmInfo.setVmCluster(vm_info.getVmCluster());
    	vmInfo.setVmEsxHost(vm_info.getvmEsxHost());
    	vmInfo.setVmGuestOS(vm_info.getvmGuestOS());
    	vmInfo.setVmHostName(vm_info.getVMHostName());
    	vmInfo.setVmInstanceUUID(vm_info.getVMvmInstanceUUID());
    	vmInfo.setVmVersion(vm_info.getVmVersion());
    	vmInfo.setVmVMX(vm_info.getVMVMX());
    	vmInfo.setVmMorIDPath(morIDPath);
    	vmInfo.setVmName(vm_info.getVMName());
    	
    	return vmInfo;
	}


	/**
	 * Scans every UUID-named cfg in the folder. A record that passes IsVMUnderCurrentPlan but
	 * whose UUID is not a key of the Hyper-V map is queued as deleted. Keys are compared exactly,
	 * so the map's GUID text must match the file name.
	 */
	private void checkRemovedHyperVVMs(Map<String, String> VMsOnHyperV)
	{
		//Compare VMs under current protection with VMs on Hyper-V.
		File cfgFolder = new File(cfgFolderPath);
		
		for(File file : cfgFolder.listFiles())
		{
			String filename = file.getName();
			int index = filename.indexOf(".xml");
			if(index != -1 && filename.length() == 40) {  // 36-character UUID + ".xml"
				
				String instUUIDOfVM = filename.substring(0, index);
				
				try
				{
					VMBackupConfiguration bkCfg = VSphereService.getInstance().getBackupConfiguration(instUUIDOfVM);
					BackupVM bkvm = bkCfg.getBackupVM();
					
					if(IsVMUnderCurrentPlan(bkvm))
					{
						if(!VMsOnHyperV.containsKey(instUUIDOfVM))
						{
							VMInfo vmInfo = new VMInfo();
							vmInfo.setVmInstanceUUID(instUUIDOfVM);					    	
							deletedVMList.add(vmInfo);
							logger.info(String.format("A removed VM %s found on Hyper V %s", bkvm.getVmName(), bkvm.getEsxServerName()));
						}
					}
				}
				catch(ServiceException ex)
				{
					logger.info("Exception: getBackupConfiguration " + instUUIDOfVM, ex);
				}
			}
		}
	}

	/**
	 * A record belongs to this group when it is a per-VM record rather than a group record, its
	 * server name and group UUID match this group's ignoring case, and its VM type is the same.
	 * Example: a VM with the same group UUID on another server does not belong.
	 */
	private boolean IsVMUnderCurrentPlan(BackupVM bkvm)
	{
		//a VM applies if its groupID is current group and its esx server are the same
		if(!bkvm.isGroupConfig() && (bkvm.getGroupInstanceUUID() != null))
		{
			if((bkvm.getEsxServerName().compareToIgnoreCase(backupVMOfGroup.getEsxServerName()) == 0) &&
					(bkvm.getGroupInstanceUUID().compareToIgnoreCase(backupVMOfGroup.getGroupInstanceUUID()) == 0) &&
					(bkvm.getVmType() == backupVMOfGroup.getVmType()))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Triggers one backup for each per-VM cfg whose group UUID matches this group, using the
	 * pass's backupType and scheduleType, which setScheduleAndBackupType may have raised. It runs
	 * after the scan, so VMs whose cfg was just written are included, and those whose cfg was just
	 * deleted as excluded or UDP-created are not.
	 */
	private void launchBackupjobForVMWithinGroup()
	{
		logger.info("launchBackupjobForVMWithinGroup - start");
		File cfgFolder = new File(cfgFolderPath);

		for(File file : cfgFolder.listFiles())
		{
			String filename = file.getName();
			int index = filename.indexOf(".xml");
			if(index != -1 && filename.length() == 40) {  // 36-character UUID + ".xml"
				
				String instUUIDOfVM = filename.substring(0, index);
				try
				{
					VMBackupConfiguration bkCfg = VSphereService.getInstance().getBackupConfiguration(instUUIDOfVM);
					BackupVM bkvm = bkCfg.getBackupVM();
					
					if(!bkvm.isGroupConfig() && (bkvm.getGroupInstanceUUID() != null) && (bkvm.getGroupInstanceUUID().compareToIgnoreCase(backupVMOfGroup.getGroupInstanceUUID()) == 0))
					{
						VirtualMachine triggeredVM = new VirtualMachine();
						triggeredVM.setVmInstanceUUID(instUUIDOfVM);
						
						String jobName = "Auto Protection Backup Job for "+bkvm.getVmName();

						logger.info("triggering backup job for " + bkvm.getVmName());
						
						// A ServiceException from loading or triggering is logged, and the loop
						// moves on to the next file.
						VSphereService.getInstance().backupVM(backupType, jobName, triggeredVM, true, null, 0, scheduleType);
					}
				}
				catch(ServiceException ex)
				{
					logger.info("Exception: getBackupConfiguration " + instUUIDOfVM, ex);
				}
			}
			else
			{
				// Any other file in the folder is only logged.
				logger.info("Found illeague file name " + filename);
			}
		}
		
		logger.info("launchBackupjobForVMWithinGroup - end");

	}

	/**
	 * Builds a new dynamic proxy on each call; its handler sends IEdgeD2DService calls to the
	 * console endpoint and UUID from the vSphere manager registration. Any failure returns null,
	 * which callers treat as having no console.
	 */
	protected synchronized IEdgeD2DService getEdgeConnection()
	{
		IEdgeD2DService proxy = null;
		try
		{
			D2DEdgeRegistration edgeReg = new D2DEdgeRegistration();
			EdgeRegInfo edgeRegInfo = edgeReg.getEdgeRegInfo(ApplicationType.vShpereManager);
			proxy = (IEdgeD2DService)Proxy.newProxyInstance(
				IEdgeD2DService.class.getClassLoader(),
				new Class[] { IEdgeD2DService.class },
				new CloudRequestHandler<IEdgeD2DService>(edgeRegInfo.getEdgeWSDL(), edgeRegInfo.getEdgeUUID(), IEdgeD2DService.class));
		}
		catch (Exception ex)
		{
			logger.error(ex);
			proxy = null;
		}
		return proxy;
	}

	/**
	 * Persists the pending new and deleted lists so loadVMList can restore them on the next pass.
	 * The file is AutoProtection_ plus the group UUID in the parent of the cfg folder. Its root
	 * AutoProtectionVMChangingList holds a NewVMList of VM elements with GUID, ESXHost, MorIDPath
	 * and VMName, and a RemovedVMList of VM elements with only GUID. Errors are logged only.
	 */
	private void saveVMList()
	{
		logger.info("entered saveVMList");
		
		// With both lists empty, any existing file is left as it was.
		if(newVMList.size() == 0 && deletedVMList.size() == 0)
		{
			logger.info("Both new vm list and deleted vm list are empty, return.");
			return;
		}
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try
        {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			Element rootEle=doc.createElement("AutoProtectionVMChangingList");   
			        
			Element newVMEle=doc.createElement("NewVMList");
			
			for(VMInfo vmInfo : this.newVMList)
			{
				Element vmEle = doc.createElement("VM");
				
				vmEle.setAttribute("GUID", vmInfo.getVmInstanceUUID());
				vmEle.setAttribute("ESXHost", vmInfo.getVmEsxHost());
				vmEle.setAttribute("MorIDPath", vmInfo.getVmMorIDPath());
				vmEle.setAttribute("VMName", vmInfo.getVmName());
				
				newVMEle.appendChild(vmEle);
			}
			
			Element removedVMEle=doc.createElement("RemovedVMList");
			for(VMInfo vmInfo : this.deletedVMList)
			{
				Element vmEle = doc.createElement("VM");
				vmEle.setAttribute("GUID", vmInfo.getVmInstanceUUID());
				removedVMEle.appendChild(vmEle);
			}
			
			//merge vm lists to root node
			rootEle.appendChild(newVMEle);
			rootEle.appendChild(removedVMEle);
			
			doc.appendChild(rootEle);
			
			String filename = cfgFolderPath + "\\..\\AutoProtection_" + backupVMOfGroup.getGroupInstanceUUID() + ".xml";
			logger.info("saving VM list file to " + filename);
			  
			XMLDAO.doc2XmlFile(doc, filename);
        }
        catch(Exception e)
        {
			logger.info("Exception in saveVMList",e);
        }
	}
	
	/**
	 * Restores pending changes from the file written by saveVMList into newVMList and
	 * deletedVMList before the scan adds its own findings. A missing file leaves both lists empty;
	 * a parse error is logged and keeps whatever was read before it.
	 */
	private void loadVMList()
	{
		//get file path
		String filename = cfgFolderPath + "\\..\\AutoProtection_" + backupVMOfGroup.getGroupInstanceUUID() + ".xml";
		logger.info("reading VM list file " + filename);
		
		File file = new File(filename);
		if(!file.exists())
		{
			logger.info("File does not exist: " + filename);
			return;
		}
		
		String[] newVMAttrs = {"GUID", "ESXHost", "MorIDPath", "VMName"};
		
		//load XML file
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try
		{
			// This parser feature rejects any document that has a DOCTYPE declaration, so such a
			// file only produces the logged exception.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(file);
			
			// The document's first child is taken as the list root, and list elements are matched
			// by name ignoring case.
			Node vmChangingList = doc.getChildNodes().item(0);		
			NodeList childNodeList = vmChangingList.getChildNodes();
			logger.info("here are " + childNodeList.getLength() + " child nodes");
			
			for(int j = 0; j < childNodeList.getLength(); ++j)
			{
				Node childNode = childNodeList.item(j);
				logger.info("reading child node " + childNode.getNodeName());
				if(childNode.getNodeName().compareToIgnoreCase("NewVMList") == 0)
				{
					logger.info("Found NewVMList");
					
					NodeList vmList = childNode.getChildNodes();
					for(int vmIdx = 0; vmIdx < vmList.getLength(); ++vmIdx)
					{
						VMInfo vmInfo = new VMInfo();
						Node vmNode = vmList.item(vmIdx);
						//loop vm node attributes

						NamedNodeMap attributes = vmNode.getAttributes();
						Node attribute;
						// A VM node lacking any of the four attributes is skipped, while the
						// remaining nodes are still read.
						boolean readVMOK = true;
						for (String vmAtt : newVMAttrs){
							attribute = attributes.getNamedItem(vmAtt);
							if(attribute == null)
							{
								logger.error("Here is no attribute " + vmAtt + " in new VM list.");
								readVMOK = false;
								break;
							}
							else
							{
								if(vmAtt.compareToIgnoreCase("GUID") == 0)
								{
									vmInfo.setVmInstanceUUID(attribute.getTextContent());
								}
								else if(vmAtt.compareToIgnoreCase("ESXHost") == 0)
								{
									vmInfo.setVmEsxHost(attribute.getTextContent());
								}
								else if(vmAtt.compareToIgnoreCase("MorIDPath") == 0)
								{
									vmInfo.setVmMorIDPath(attribute.getTextContent());
								}
								else if(vmAtt.compareToIgnoreCase("VMName") == 0)
								{
									vmInfo.setVmName(attribute.getTextContent());
								}
							}
						}
						
						if(readVMOK)
						{
							logger.info(String.format("load a new VM %s, %s, %s, %s", vmInfo.getVmName(), vmInfo.getVmEsxHost(), vmInfo.getVmMorIDPath(), vmInfo.getVmInstanceUUID()));
							this.newVMList.add(vmInfo);
						}
					}
				}
				
				if(childNode.getNodeName().compareToIgnoreCase("RemovedVMList") == 0)
				{
					NodeList vmList = childNode.getChildNodes();
					logger.info("Found RemovedVMList, size " + vmList.getLength());
					for(int vmIdx = 0; vmIdx < vmList.getLength(); ++vmIdx)
					{
						VMInfo vmInfo = new VMInfo();
						Node vmNode = vmList.item(vmIdx);
						//loop vm node attributes
						NamedNodeMap attributes = vmNode.getAttributes();
						Node attribute = attributes.getNamedItem("GUID");
						if(attribute == null)
						{
							logger.error("Here is no attribute GUID in removed VM list.");
							// In the removed list, a node without GUID stops reading that list, so
							// any later entries are dropped.
							break;
						}
						vmInfo.setVmInstanceUUID(attribute.getTextContent());
						logger.info("Load VM " + vmInfo.getVmInstanceUUID() + " from removed VM list");
						this.deletedVMList.add(vmInfo);
					}
				}
			}
		} 
		catch(Exception e)
		{
			logger.info("Exception in loadVMList",e);
		}
	}

	
	/**
	 * Returns the configuration of the first per-VM cfg, in folder listing order, whose group UUID
	 * matches this group, or null if none does; unreadable records are logged and skipped.
	 */
	private VMBackupConfiguration getVMInstanceUUIDUnderContainer()
	{
		File cfgFolder = new File(cfgFolderPath);

		for(File file : cfgFolder.listFiles())
		{
			String filename = file.getName();
			int index = filename.indexOf(".xml");
			if(index != -1 && filename.length() == 40) {  // 36-character UUID + ".xml"
				
				String instUUIDOfVM = filename.substring(0, index);
				logger.info("checking VM " + instUUIDOfVM);
				try
				{
					VMBackupConfiguration vmBkConfiguration = VSphereService.getInstance().getBackupConfiguration(instUUIDOfVM);
					BackupVM bkVM = vmBkConfiguration.getBackupVM();
					
					if((bkVM.getGroupInstanceUUID() != null) && !bkVM.isGroupConfig() && (bkVM.getGroupInstanceUUID().compareToIgnoreCase(backupVMOfGroup.getGroupInstanceUUID()) == 0))
					{	
						return vmBkConfiguration;
					} 
				}
				catch(ServiceException ex)
				{
					logger.info("Exception: getBackupConfiguration " + instUUIDOfVM, ex);
				}
			}
		}
		
		return null;
	}
	
	

	/*
	 * get a backup VM record and then use the agent to check license
	 */
	private boolean checkLicense() throws LicenseCheckException, ServiceException
	{
		// Checks the license against the hypervisor of the first per-VM cfg of this group found in
		// the folder. With no such VM, for instance before the group's first cfg is written, it
		// returns true so discovery can run. EXPIRED, and any status other than VALID or TRIAL,
		// writes an activity log entry and returns false, which stops the pass. A
		// LicenseCheckException is rethrown.
		VSphereLicenseCheck.HyperVisorInfo hyperVisorInfo = null;
		
		File cfgFolder = new File(cfgFolderPath);
		for(File file : cfgFolder.listFiles())
		{
			String filename = file.getName();
			int index = filename.indexOf(".xml");
			if(index != -1 && filename.length() == 40) {  // 36-character UUID + ".xml"
				
				String instUUIDOfVM = filename.substring(0, index);
				logger.info("checking VM " + instUUIDOfVM);
				VMBackupConfiguration vmBkConfiguration = null;
				try
				{
					vmBkConfiguration = VSphereService.getInstance().getBackupConfiguration(instUUIDOfVM);
					BackupVM bkVM = vmBkConfiguration.getBackupVM();
					if (bkVM.getGroupInstanceUUID() != null && !bkVM.isGroupConfig() && (bkVM.getGroupInstanceUUID().compareToIgnoreCase(backupVMOfGroup.getGroupInstanceUUID()) == 0))
					{
			    		hyperVisorInfo = VSphereLicenseCheck.getInstance().getHyperVisorInfo(vmBkConfiguration);
						break;
					}
				}
				catch(ServiceException ex)
				{
					logger.info("checkLicense Exception with VM " + instUUIDOfVM, ex);
				}
			}
		}		

		if(hyperVisorInfo == null)
		{
			logger.error("Falied to get Hyper visor info, returning");
			return true;
		}
		logger.info("hyperVisorInfo.getHostname() " + hyperVisorInfo.getHostname());
		
		// Keep agent checking license and raising license alert msg
    	try 
    	{
    		LicenseCheckResultV2 licenseResult = new LicenseCheckResultV2();
			LICENSEDSTATUS licenseValue = LicenseCheckManager.getInstance().checkVSphereBackupLicense(hyperVisorInfo, true, licenseResult);
			
			logger.info("Auto protection license checking retruned " + licenseValue);
			
			if(licenseValue == LICENSEDSTATUS.EXPIRED)
			{
				String activeLog = WebServiceMessages.getResource("vsphereBackupJobLicenseExpired");
				nativeFacade.addLogActivity(2, 1075445765, activeLog, "", "", "", "");
				logger.info("License expired");
				return false;
			}
			
			if(licenseValue == LICENSEDSTATUS.VALID || licenseValue == LICENSEDSTATUS.TRIAL)
				return true;

			String requiredLicName = null;
			// The required license's display name stays null in the message when the result names
			// none.
			if(licenseResult != null && licenseResult.getLic_required() != null)
				requiredLicName = licenseResult.getLic_required().getDisplayName();
			
			String activeLog = WebServiceMessages.getResource("AutoProtectionLicenseFailed", vsphereBkConf.getPlanName(), requiredLicName);			
			nativeFacade.addLogActivity(2, 1075445765, activeLog, "", "", "", "");
			
			return false;
			
		} catch (LicenseCheckException e) 
		{
			logger.info("checkVSphereBackupLicense Exception", e);
			throw e;
		}
	}
	
	/**
	 * For each VM child, stores its MorID under its instance UUID, appending it after a CRLF when
	 * the UUID is already present. Non-VM children are handled by a recursive call, and every
	 * call, recursive ones included, first clears mapVMTag.
	 */
	private void reorgVMByTag(VMwareInfrastructureEntityInfo nodeEntityInfo)
	{
		mapVMTag.clear();
		//VM A, VMX A, list of its belonging tag B
		for (VMwareInfrastructureEntityInfo child : nodeEntityInfo.getChildren())
		{
			//only for VM node
			if(!child.getType().equalsIgnoreCase("VirtualMachine"))
			{
				reorgVMByTag(child);
				continue;
			}
			
			String vmUUID = child.getVmInfo().getVMvmInstanceUUID();
			if(mapVMTag.containsKey(vmUUID))
			{
				String tagIds = mapVMTag.get(vmUUID);
				tagIds += "\r\n" + child.getMorId();
				mapVMTag.put(vmUUID, tagIds);
				continue;
			}
			
			mapVMTag.put(vmUUID, child.getMorId());
		}
		
	}
	
	/**
	 * Reads the FakeVM value under the D2D registry root and returns true only for a positive
	 * integer. A missing or empty value gives false, as does a non-numeric one, whose parse error
	 * is logged. The key is closed whenever it was opened.
	 */
	private boolean doesFakeVM(){		
		
		//read the FakeVM flag from registry
        WindowsRegistry reg = new WindowsRegistry();
        int key = 0;
        try {
            
            key = reg.openKey(CommonRegistryKey.getD2DRegistryRoot());
            
            String temp = reg.getValue(key, "FakeVM");
            if(temp!=null&&!temp.isEmpty()){
            	int max= Integer.parseInt(temp);
                if(max>0)
                	return true;            	
            }
            
        } catch (Exception e) {
            logger.error("Failed to parse VMwareMaxJobNum", e);
            return false;
        } finally{
            try {
                if(key!=0)
                    reg.closeKey(key);
            } catch (Exception e) {
                //do nothing , just resource release.
            }
        }
		
		return false;
	}
	
	private void fakeVM()
	{
		// Parses FakeVM.xml in the parent of the cfg folder, rejecting DOCTYPE declarations, and
		// visits the attributes of each child of the root element; a missing file just returns.
		String fakeVMCfgFile = cfgFolderPath + "\\..\\FakeVM.xml";
		logger.info("reading fake VM list file " + fakeVMCfgFile);
		
		File file = new File(fakeVMCfgFile);
		if(!file.exists())
		{
			logger.info("File does not exist: " + fakeVMCfgFile);
			return;
		}
		
		//load XML file
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try
		{
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(file);
			
			Node fakeVMList = doc.getChildNodes().item(0);
			NodeList vmNodeList = fakeVMList.getChildNodes();			
			logger.info("here are " + vmNodeList.getLength() + " fake VM nodes");
			
			String[] fakeVMAttrs = {"VMName", "VMGUID"};
			for(int i = 0; i < vmNodeList.getLength(); i++)
			{
				Node fakeVMNode = vmNodeList.item(i);
				NamedNodeMap attributes = fakeVMNode.getAttributes();
				for (int j = 0; j < attributes.getLength(); j++)
				{
					Node fakevmAttr = attributes.item(j);
					fakevmAttr.getNodeName();
				}
			}
		}
		catch(Exception e)
		{
			logger.info("Exception in fakeVM", e);
		}
	}
}
