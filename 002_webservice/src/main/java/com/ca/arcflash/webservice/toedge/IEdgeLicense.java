/*
 * Declares the licence check that nodes call on the console over JAX-WS, in the console's
 * namespace.
 */
package com.ca.arcflash.webservice.toedge;

import javax.jws.WebService;

import com.ca.arcflash.webservice.edge.data.annotation.CloudRequest;
import com.ca.arcflash.webservice.edge.license.LicenseCheckResultV2;
import com.ca.arcflash.webservice.edge.license.LicenseDef;
import com.ca.arcflash.webservice.edge.license.MachineInfo;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;

/** The console's licence service. */
@WebService(targetNamespace = WebServiceFactory.NAMESPACE)
public interface IEdgeLicense {
	/**
	 * The tests show that in the cloud this call reaches the console through the cloud request
	 * queue, not through the console's WSDL URL.
	 */
	@CloudRequest
	LicenseCheckResultV2 checkLicenseV2(LicenseDef.UDP_CLIENT_TYPE type, MachineInfo machine, long requiredFeature)
			throws EdgeServiceFault;
}
