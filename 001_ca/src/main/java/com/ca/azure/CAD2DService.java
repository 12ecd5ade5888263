package com.ca.azure;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * Client of the CACloud web service. The service description is read from the service URL
 * ("?wsdl"), and the port D2DServiceEndPoint is the ICAD2DService.
 */
@WebServiceClient(name = CAD2DService.SERVICE_NAME, targetNamespace = CAD2DService.NAMESPACE)
public class CAD2DService extends Service {

	public static final String NAMESPACE = "http://tempuri.org/";
	public static final String SERVICE_NAME = "CAD2DService";
	public static final String PORT_NAME = "D2DServiceEndPoint";

	/**
	 * Reads the service description at once, so an unreachable service throws a
	 * WebServiceException here.
	 */
	public CAD2DService(String serviceURL) throws MalformedURLException {
		super(new URL(serviceURL + "?wsdl"), new QName(NAMESPACE, SERVICE_NAME));
	}

	@WebEndpoint(name = PORT_NAME)
	public ICAD2DService getD2DServiceEndPoint() {
		return super.getPort(new QName(NAMESPACE, PORT_NAME), ICAD2DService.class);
	}
}
