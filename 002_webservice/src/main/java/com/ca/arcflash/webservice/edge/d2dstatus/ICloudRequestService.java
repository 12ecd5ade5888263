package com.ca.arcflash.webservice.edge.d2dstatus;

import javax.jws.WebService;
import javax.xml.namespace.QName;

/**
 * The console's side of the cloud request queue ({@link CloudRequestCacheService}) as a web
 * service: in the cloud the console pulls the queued console calls through it and posts their
 * answers.
 */
@WebService(targetNamespace = ICloudRequestService.NAMESPACE)
public interface ICloudRequestService {
	String NAMESPACE = "http://d2dstatus.edge.webservice.arcflash.ca.com/";
	QName SERVICE = new QName(NAMESPACE, "CloudRequestService");
	QName PORT = new QName(NAMESPACE, "CloudRequestServicePort");

	/** The next queued call not taken yet (a serialized MethodRequest), or null. */
	byte[] getCloudRequest();

	/** The answer (a serialized MethodResponse) of a call taken. */
	void setCloudResponse(byte[] response);
}
