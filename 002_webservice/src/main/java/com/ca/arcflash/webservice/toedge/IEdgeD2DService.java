package com.ca.arcflash.webservice.toedge;

import javax.jws.WebService;

/** The console's service for agent nodes. */
@WebService(targetNamespace = WebServiceFactory.NAMESPACE)
public interface IEdgeD2DService extends IEdgeVaildate {
}
