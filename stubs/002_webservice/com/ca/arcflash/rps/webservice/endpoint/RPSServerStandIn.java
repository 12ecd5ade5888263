/*
 * Keeps one properties file's settings and a map of session ids to their last-use times:
 * validateUser stores a random session id and returns it in a Set-Cookie header, and each
 * data-store call must send that cookie back within sessionTimeoutSeconds of its last use. Expired
 * ids stay in the map. Faults carry the bare code as an unqualified QName.
 */
package com.ca.arcflash.rps.webservice.endpoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.SOAPFaultException;

import com.ca.arcflash.rps.webservice.data.datastore.DataStoreHealthStatus;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatus;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.service.rps.RPSServiceProxyManager;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the RPS server (not part of the program): a JAX-WS endpoint for IRPSService4D2D on
 * http://localhost:&lt;port&gt; that serves the data stores of a properties file:
 * <pre>
 * port=0                          (0 or missing: a free port)
 * user=rpsadmin                   login accepted by validateUser
 * password=secret
 * uuid=...                        optional: the server UUID a client must name
 * sessionTimeoutSeconds=600       idle time after which a session times out
 * datastore.&lt;guid&gt;.health=GREEN    UNKNOWN, RED, YELLOW or GREEN
 * datastore.&lt;guid&gt;.overallStatus=1   running state number (DataStoreRunningState)
 * </pre>
 * Calls without a live session fail with the fault code FlashServiceErrorCode.Common_ServiceSessionTimeout.
 * Start it with {@link #start(File)} or {@code main(dataFile)}.
 */
@WebService(endpointInterface = "com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D",
		targetNamespace = "http://endpoint.webservice.rps.arcflash.ca.com/", serviceName = "RPSService4D2D",
		portName = "RPSService4D2DPort")
public class RPSServerStandIn implements IRPSService4D2D {
	private static final String COOKIE = "RPSSESSION";

	@Resource
	private WebServiceContext context;

	private final Properties data = new Properties();
	private final Map<String, Long> sessions = new ConcurrentHashMap<String, Long>();
	private HttpServer server;

	public static RPSServerStandIn start(File dataFile) throws IOException {
		RPSServerStandIn standIn = new RPSServerStandIn();
		try (InputStream in = new FileInputStream(dataFile)) {
			standIn.data.load(in);
		}
		int port = Integer.parseInt(standIn.data.getProperty("port", "0"));
		standIn.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		Endpoint.create(standIn).publish(standIn.server.createContext(RPSServiceProxyManager.SERVICE_PATH));
		standIn.server.start();
		return standIn;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println("RPS stand-in on port " + start(new File(args[0])).getPort());
	}

	@Override
	public void validateUser(String username, String password, String rpsUuid) {
		String uuid = data.getProperty("uuid");
		if (!data.getProperty("user", "").equalsIgnoreCase(username) || !data.getProperty("password", "").equals(password)
				|| (uuid != null && !uuid.equalsIgnoreCase(rpsUuid))) {
			throw fault("Client", "Invalid user name, password or server UUID.");
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, System.currentTimeMillis());
		context.getMessageContext().put(MessageContext.HTTP_RESPONSE_HEADERS,
				Collections.singletonMap("Set-Cookie", Collections.singletonList(COOKIE + "=" + session)));
	}

	@Override
	public DataStoreHealthStatus getDataStoreHealthStatus(String dataStoreUuid) {
		checkSession();
		String health = data.getProperty("datastore." + dataStoreUuid + ".health");
		return health == null ? DataStoreHealthStatus.UNKNOWN : DataStoreHealthStatus.valueOf(health);
	}

	@Override
	public DataStoreStatusListElem[] getDataStoreStatus(String dataStoreUuid) {
		checkSession();
		String overall = data.getProperty("datastore." + dataStoreUuid + ".overallStatus");
		if (overall == null) {
			return null;
		}
		DataStoreStatus status = new DataStoreStatus();
		status.setOverallStatus(Long.parseLong(overall));
		DataStoreStatusListElem elem = new DataStoreStatusListElem();
		elem.setDataStoreUuid(dataStoreUuid);
		elem.setDataStoreStatus(status);
		return new DataStoreStatusListElem[] { elem };
	}

	/** Renews the caller's session, or fails with the session-timeout fault. */
	@SuppressWarnings("unchecked")
	private void checkSession() {
		Map<String, List<String>> headers = (Map<String, List<String>>) context.getMessageContext().get(MessageContext.HTTP_REQUEST_HEADERS);
		long timeout = Long.parseLong(data.getProperty("sessionTimeoutSeconds", "600")) * 1000;
		long now = System.currentTimeMillis();
		List<String> cookies = headers == null ? null : headers.get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String cookie : header.split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					Long last = pair.length == 2 && COOKIE.equals(pair[0]) ? sessions.get(pair[1]) : null;
					// With the default 600 seconds, a session last used exactly 600000 ms ago
					// fails, since the gap must be strictly below the timeout; a success renews
					// the time.
					if (last != null && now - last < timeout) {
						sessions.put(pair[1], now);
						return;
					}
				}
			}
		}
		throw fault(FlashServiceErrorCode.Common_ServiceSessionTimeout, "The session has timed out.");
	}

	private static SOAPFaultException fault(String code, String message) {
		try {
			return new SOAPFaultException(SOAPFactory.newInstance().createFault(message, new QName(code)));
		} catch (SOAPException e) {
			throw new IllegalStateException(e);
		}
	}
}
