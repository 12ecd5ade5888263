package com.ca.arcflash.webservice.toedge;

import javax.jws.WebService;

/** The console's service for conversion-manager nodes. */
@WebService(targetNamespace = WebServiceFactory.NAMESPACE)
public interface IEdgeCM4D2D extends IEdgeVaildate, IEdgeLicense {
}
