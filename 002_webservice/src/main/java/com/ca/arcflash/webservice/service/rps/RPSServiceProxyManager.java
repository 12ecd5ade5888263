package com.ca.arcflash.webservice.service.rps;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

import org.apache.log4j.Logger;

import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;

/** Makes logged-in web-service clients for RPS servers. */
public class RPSServiceProxyManager {
	private static final Logger logger = Logger.getLogger(RPSServiceProxyManager.class);

	/** The path of the RPS web service on the RPS server. */
	public static final String SERVICE_PATH = "/WebServiceImpl/services/RPSService4D2D";

	private static final String NAMESPACE = "http://endpoint.webservice.rps.arcflash.ca.com/";

	/**
	 * A client for the RPS server at protocol://host:port that has logged in as user. It keeps
	 * the server's session cookie. Login failures reach the caller as SOAP faults.
	 */
	public static IRPSService4D2D getRPSServiceClient(String host, String user, String password, int port,
			String protocol, String rpsUuid) throws MalformedURLException {
		String address = protocol + "://" + host + ":" + port + SERVICE_PATH;
		logger.debug("RPS service client for " + address);
		Service service = Service.create(new URL(address + "?wsdl"), new QName(NAMESPACE, "RPSService4D2D"));
		IRPSService4D2D client = service.getPort(new QName(NAMESPACE, "RPSService4D2DPort"), IRPSService4D2D.class);
		((BindingProvider) client).getRequestContext().put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
		client.validateUser(user, password, rpsUuid);
		return client;
	}
}
