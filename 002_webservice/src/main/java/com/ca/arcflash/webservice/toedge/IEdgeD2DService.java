package com.ca.arcflash.webservice.toedge;

import com.ca.arcflash.webservice.data.vsphere.HypervisorEntityChangeInfo;
import com.ca.arcflash.webservice.data.vsphere.HypervisorEntityChangeResponseInfo;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;

import java.util.List;

import javax.jws.WebService;

/** The console's service for agent nodes. */
@WebService(targetNamespace = WebServiceFactory.NAMESPACE)
public interface IEdgeD2DService extends IEdgeVaildate, IEdgeLicense {

	// vSphere and Hyper-V auto protection

	/** Whether the console still has the plan of an auto-protected group: 0 yes, 1 busy with it (ask again), 2 no. */
	int checkPolicyStatusForAutoProctection(String proxyNodeUUID, String groupInstanceUUID, String planUUID,
			String planGlobalUUID, String planTaskUUID, long viewType) throws EdgeServiceFault;

	/** The same question, without the view type. */
	int checkPolicyStatusWithPlanTaskUUID(String proxyNodeUUID, String groupInstanceUUID, String planUUID,
			String planGlobalUUID, String planTaskUUID) throws EdgeServiceFault;

	/** Tells the console of VMs added to, removed from or excluded from a group, or of the group removed; returns the changes it rejected. */
	List<HypervisorEntityChangeResponseInfo> addOrDeleteVMForAutoProtection(String planUUID,
			List<HypervisorEntityChangeInfo> changes) throws EdgeServiceFault;
}
