package com.ca.arcflash.webservice.edge.d2dstatus;

import javax.jws.WebService;

/** The endpoint of {@link ICloudRequestService}: the two calls of the queue of this service. */
@WebService(endpointInterface = "com.ca.arcflash.webservice.edge.d2dstatus.ICloudRequestService",
		targetNamespace = ICloudRequestService.NAMESPACE, serviceName = "CloudRequestService", portName = "CloudRequestServicePort")
public class CloudRequestService implements ICloudRequestService {
	@Override
	public byte[] getCloudRequest() {
		return CloudRequestCacheService.getInstance().getCloudRequest();
	}

	@Override
	public void setCloudResponse(byte[] response) {
		CloudRequestCacheService.getInstance().setCloudResponse(response);
	}
}
