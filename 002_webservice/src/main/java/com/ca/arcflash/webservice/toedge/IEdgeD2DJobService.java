package com.ca.arcflash.webservice.toedge;

import javax.jws.WebService;

/** The console's service for the jobs of agent nodes. */
@WebService(targetNamespace = WebServiceFactory.NAMESPACE)
public interface IEdgeD2DJobService {
}
