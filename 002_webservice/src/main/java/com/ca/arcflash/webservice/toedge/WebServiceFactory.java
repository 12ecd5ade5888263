package com.ca.arcflash.webservice.toedge;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/** Makes JAX-WS clients of the console's web service. */
public class WebServiceFactory {
	/** The namespace of the console's web service, its service and its port. */
	public static final String NAMESPACE = "http://toedge.webservice.arcflash.ca.com/";
	public static final QName SERVICE = new QName(NAMESPACE, "EdgeService");
	public static final QName PORT = new QName(NAMESPACE, "EdgeServicePort");

	/** A client of the console at its WSDL URL, for the console interface {@code type}; reads the WSDL. */
	public static <T> T getEdgeService(String wsdl, Class<T> type) throws MalformedURLException {
		return Service.create(new URL(wsdl), SERVICE).getPort(PORT, type);
	}
}
