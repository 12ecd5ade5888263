/*
 * Decides whether a virtual conversion node is licensed by asking the Edge server that the node is
 * registered with. One eagerly created shared instance supplies the LicenseCheck hooks: a cache
 * key made from the machine's host and server names, and a fetch routine. The fetch routine reads
 * the VirtualConversionManager registration and returns VALID when there is none. Otherwise it
 * builds an Edge client, calls checkLicenseV2, and copies the answer into the caller's result
 * object.
 */
package com.ca.arcflash.webservice.common;

import com.ca.arcflash.webservice.edge.d2dreg.ApplicationType;
import com.ca.arcflash.webservice.edge.d2dreg.D2DEdgeRegistration;
import com.ca.arcflash.webservice.edge.d2dreg.EdgeRegInfo;
import com.ca.arcflash.webservice.edge.d2dstatus.CloudRequestHandler;
import com.ca.arcflash.webservice.edge.license.CloudLicenseCheck;
import com.ca.arcflash.webservice.edge.license.LICENSEDSTATUS;
import com.ca.arcflash.webservice.edge.license.LicenseCheckResultV2;
import com.ca.arcflash.webservice.edge.license.LicenseDef;
import com.ca.arcflash.webservice.edge.license.MachineInfo;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.toedge.IEdgeCM4D2D;
import com.ca.arcflash.webservice.toedge.WebServiceFactory;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;

import java.lang.reflect.Proxy;

public class CloudVCMLicenseCheck extends LicenseCheck<CloudLicenseCheck>
{
	/**
	 * Created when the class loads; the constructor is package-private, so other callers share
	 * this one object through getInstance.
	 */
	private static final CloudVCMLicenseCheck instance = new CloudVCMLicenseCheck();
	protected static final String licFileName = "cloudVcmLicense.lic";

	CloudVCMLicenseCheck()
	{
		super(licFileName);
	}
	
	public static CloudVCMLicenseCheck getInstance()
	{
		return instance;
	}
	
	/**
	 * Two checks map to the same entry exactly when both host name and server name match, e.g.
	 * host "vm1" on server "esx1" gives "cloudvm$$vm1$$esx1".
	 */
	protected String getCacheKey(CloudLicenseCheck licenseCheckInfo) {
		StringBuilder key = new StringBuilder();
		key.append("cloudvm$$").append(licenseCheckInfo.getMachineInfo().getHostName())
				.append("$$").append(licenseCheckInfo.getMachineInfo().getServerName());
		return key.toString();
	}	
	
	protected LICENSEDSTATUS getLicenseFromEdge(CloudLicenseCheck info, long feature,
			LicenseCheckResultV2 licenseResult)
			throws LicenseCheckException {
		// The feature argument is not passed on; the feature sent to Edge is the one carried
		// inside info.
		return checkCloudVCMLicense(info.getType(), info.getMachineInfo(), info.getRequired_feature(), licenseResult);
	}

	private LICENSEDSTATUS checkCloudVCMLicense(
			LicenseDef.UDP_CLIENT_TYPE type, 
			MachineInfo machine, 
			long required_feature,
			LicenseCheckResultV2 licenseResult)			
					throws LicenseCheckException {
		
		//	check if don't find edge registration information
		//		1. standalone, no need to do license check
		//		2. registered with cloud. we need to do the license check to cloud edge.
		
		EdgeRegInfo info = null;
		try {
			D2DEdgeRegistration edgeRegInfo = new D2DEdgeRegistration();
			info = edgeRegInfo.getEdgeRegInfo(ApplicationType.VirtualConversionManager);
			// With no registration the node counts as standalone and is reported VALID without
			// contacting Edge.
			if (info == null) {
				// standalone mode
				return LICENSEDSTATUS.VALID;
			}
		} catch (Exception ex) {
			// A failure while reading the registration returns null instead of throwing, so
			// callers get neither VALID nor INVALID.
			LicenseCheck.logger.error(
					"Unexpected exception occurs. Fail to get Fetch license from Edge:" + ex.getMessage(), ex);
			return null;
		}
		
		IEdgeCM4D2D edgeService = null;
		// In cloud mode, calls go through a dynamic proxy whose CloudRequestHandler holds the Edge
		// WSDL and UUID, and the validateUserByUUID login of the other branch is not made.
		if (ServiceContext.getInstance().isInCloud()){
			edgeService = (IEdgeCM4D2D) Proxy.newProxyInstance(
					IEdgeCM4D2D.class.getClassLoader(),
					new Class[] { IEdgeCM4D2D.class },
					new CloudRequestHandler<IEdgeCM4D2D>(info.getEdgeWSDL(), info.getEdgeUUID(),
							IEdgeCM4D2D.class));
			
		}else{

			try {
				edgeService = (IEdgeCM4D2D)
					WebServiceFactory.getEdgeService(
						info.getEdgeWSDL(), IEdgeCM4D2D.class);
			} catch (Exception ex) {
				LicenseCheck.logger
						.error("Unexpected exception occurs when connecting to Edge. Fail to get Fetch license from Edge:"
								+ ex.getMessage(), ex);
				// Failing to build the client is reported as FAIL_CONNECT_EDGE, the same code used
				// for a failed login below.
				throw new LicenseCheckException("Fails to connect to Edge:"
						+ info.getEdgeWSDL(),
						LicenseCheckException.FAIL_CONNECT_EDGE);
			}
			try {
				// The login by registered UUID is made before checkLicenseV2.
				edgeService.validateUserByUUID(info.getEdgeUUID());
			}catch(EdgeServiceFault ex) {
				LicenseCheck
						.logger
						.error(
								"CloudVCMLicenseCheck: Check License From Edge failed. Login Edge Server:"
										+ info.getEdgeHostName() + " Failed.", ex);
				throw new LicenseCheckException("Fails to Login Edge:"
						+ info.getEdgeWSDL(),
						LicenseCheckException.FAIL_CONNECT_EDGE);
			}						
		}
		
		try {
			// Stays INVALID unless Edge returns a result that names a current license.
			LICENSEDSTATUS status = LICENSEDSTATUS.INVALID;
			
			String msg = String
					.format("CloudVCMLicenseCheck: nodeID[%s] hostName[%s] socketCount[%d] hypervisor[%s] hypervisorSocketCount[%d] type[%s] feature[%d]",
							machine.getHostUuid(), machine.getHostName(),
							machine.getSocketCount(), machine.getServerName(),
							machine.getServerSocketCount(), type, required_feature);
			LicenseCheck.logger.info(msg);			
			LicenseCheckResultV2 result = edgeService.checkLicenseV2(
				type, machine, required_feature);
			
			if (null == result)  {
				LicenseCheck.logger.info("CloudVCMLicenseCheck: overall result is [null]");			
			}
			else {
				// The caller's object receives every copied field, so it must be non-null and it
				// carries the details back even when the status is INVALID.
				licenseResult.setLicense(result.getLicense());
				licenseResult.setState(result.getState());
				licenseResult.setMachine_name(result.getMachine_name());
				licenseResult.setClientType(result.getClientType());
				licenseResult.setUsed_num(result.getUsed_num());
				licenseResult.setSocketCnt(result.getSocketCnt());
				licenseResult.setLic_required(result.getLic_required());;
				
				// Only the presence of a license decides VALID; the returned state is logged but
				// not checked.
				if (null != licenseResult.getLicense()) {
					status = LICENSEDSTATUS.VALID;
					
					msg = String
							.format("CloudVCMLicenseCheck: result[%s - %s]",
									licenseResult.getLicense().getDisplayName(), licenseResult.getState().toString());

					LicenseCheck.logger.info(msg);
				}
				else if (null != licenseResult.getLic_required()) {
					// Reached when no current license exists but Edge names the one required; the
					// status remains INVALID.
					msg = String
							.format("CloudVCMLicenseCheck: current result is [null]. Required license is [%s]",
									licenseResult.getLic_required().getDisplayName());
					
					LicenseCheck.logger.info(msg);
				}
				else {
					LicenseCheck.logger.info("CloudVCMLicenseCheck: both current license and required license are [null]");
				}
			}
			return status;
		} catch (Exception ex) {
			// Any exception from the Edge call or from copying and logging its answer is reported
			// as EDGE_INTERNAL_ERROR.
			LicenseCheck.logger
					.error("Internal error occurs in Edge side. Fail to get Fetch license from Edge:"
							+ ex.getMessage(), ex);
			throw new LicenseCheckException("Internal error occurs in Edge side",
					LicenseCheckException.EDGE_INTERNAL_ERROR);
		}
		
	}

}
