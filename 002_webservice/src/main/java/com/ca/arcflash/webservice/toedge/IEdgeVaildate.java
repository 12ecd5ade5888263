package com.ca.arcflash.webservice.toedge;

import javax.jws.WebService;

import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;

/** The console's login: a node logs in with the UUID it was registered with. */
@WebService(targetNamespace = WebServiceFactory.NAMESPACE)
public interface IEdgeVaildate {
	void validateUserByUUID(String edgeUUID) throws EdgeServiceFault;
}
