package com.ca.arcserve.edge.standin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import com.ca.arcflash.common.ConvertObjectUtils;
import com.ca.arcflash.webservice.data.vsphere.HypervisorEntityChangeInfo;
import com.ca.arcflash.webservice.data.vsphere.HypervisorEntityChangeResponseInfo;
import com.ca.arcflash.webservice.data.vsphere.VMInfo;
import com.ca.arcflash.webservice.edge.d2dstatus.ICloudRequestService;
import com.ca.arcflash.webservice.edge.data.MethodInfo;
import com.ca.arcflash.webservice.edge.data.MethodRequest;
import com.ca.arcflash.webservice.edge.data.MethodResponse;
import com.ca.arcflash.webservice.edge.license.LicenseCheckResultV2;
import com.ca.arcflash.webservice.edge.license.LicenseDef;
import com.ca.arcflash.webservice.edge.license.MachineInfo;
import com.ca.arcflash.webservice.toedge.IEdgeCM4D2D;
import com.ca.arcflash.webservice.toedge.IEdgeD2DService;
import com.ca.arcflash.webservice.toedge.WebServiceFactory;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the management console ("Edge"). A JAX-WS endpoint at
 * {@code http://localhost:<port>/edge} serving the console interfaces the service calls. Login by
 * UUID accepts only the node UUIDs it was started with; {@code checkLicenseV2} always refuses (no
 * current licence, the required one named). For nodes in the cloud it plays the console's side of
 * the request queue: given the URL of the service's {@link ICloudRequestService} (the setting
 * {@code cloudRequestServiceURL}), it pulls the queued calls through it, runs each on itself and
 * posts the answer. For auto-protected groups it answers the status of each plan (0 by default; see
 * setPlanStatus) and records the changes it accepts. Run it as its own process with
 * {@code main(<port> <cloudRequestServiceURL or -> <node UUID>...)}.
 */
@WebService(serviceName = "EdgeService", portName = "EdgeServicePort", targetNamespace = WebServiceFactory.NAMESPACE)
public class EdgeConsoleStandIn implements IEdgeCM4D2D, IEdgeD2DService {
	private static final Logger logger = Logger.getLogger(EdgeConsoleStandIn.class);
	private final Set<String> nodeUUIDs;
	private HttpServer server;
	private Endpoint endpoint;
	private Thread puller;

	public EdgeConsoleStandIn(String... nodeUUIDs) {
		this.nodeUUIDs = new HashSet<String>(Arrays.asList(nodeUUIDs));
	}

	/** Starts a console on a free port of this machine that knows the given node UUIDs; it pulls no queue. */
	@WebMethod(exclude = true)
	public static EdgeConsoleStandIn start(String... nodeUUIDs) throws IOException {
		return start(0, null, nodeUUIDs);
	}

	/** Starts a console on the port (0: a free one) that knows the node UUIDs and pulls the queue at the URL (null: none). */
	@WebMethod(exclude = true)
	public static EdgeConsoleStandIn start(int port, String cloudRequestServiceURL, String... nodeUUIDs) throws IOException {
		EdgeConsoleStandIn console = new EdgeConsoleStandIn(nodeUUIDs);
		console.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		console.endpoint = Endpoint.create(console);
		console.endpoint.publish(console.server.createContext("/edge"));
		console.server.start();
		if (cloudRequestServiceURL != null) {
			console.puller = new Thread(() -> console.serveCloudRequests(cloudRequestServiceURL), "EdgeConsoleStandIn-cloud");
			console.puller.setDaemon(true);
			console.puller.start();
		}
		return console;
	}

	/** {@code EdgeConsoleStandIn <port> <cloudRequestServiceURL or -> <node UUID>...}: runs until it is stopped. */
	@WebMethod(exclude = true)
	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("Usage: java " + EdgeConsoleStandIn.class.getName() + " <port> <cloudRequestServiceURL or -> <node UUID>...");
			System.exit(2);
		}
		BasicConfigurator.configure(); // its log on the console
		EdgeConsoleStandIn console = start(Integer.parseInt(args[0]), "-".equals(args[1]) ? null : args[1],
				Arrays.copyOfRange(args, 2, args.length));
		System.out.println("Console stand-in: " + console.getWsdlUrl());
	}

	@WebMethod(exclude = true)
	public String getWsdlUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/edge?wsdl";
	}

	@WebMethod(exclude = true)
	public void stop() throws InterruptedException {
		if (puller != null) {
			puller.interrupt();
			puller.join();
		}
		endpoint.stop();
		server.stop(0);
	}

	@Override
	public void validateUserByUUID(String edgeUUID) throws EdgeServiceFault {
		if (!nodeUUIDs.contains(edgeUUID))
			throw EdgeServiceFault.getFault("EDGE_LOGIN_FAILED", "No node is registered with UUID " + edgeUUID);
	}

	@Override
	public LicenseCheckResultV2 checkLicenseV2(LicenseDef.UDP_CLIENT_TYPE type, MachineInfo machine, long requiredFeature)
			throws EdgeServiceFault {
		LicenseCheckResultV2 result = new LicenseCheckResultV2();
		result.setMachine_name(machine.getHostName());
		result.setClientType(type);
		result.setLic_required(new LicenseDef("Licence for " + type + " with feature " + requiredFeature));
		return result;
	}

	// vSphere and Hyper-V auto protection
	private final Map<String, Integer> planStatus = new ConcurrentHashMap<String, Integer>();
	private final Map<String, List<HypervisorEntityChangeInfo>> autoProtectionChanges = new ConcurrentHashMap<String, List<HypervisorEntityChangeInfo>>();

	/** Sets the plan's status: 0 the console has it, 1 it is busy with it, 2 it has none. */
	@WebMethod(exclude = true)
	public void setPlanStatus(String planUUID, int status) {
		planStatus.put(planUUID, status);
	}

	/** The auto-protection changes accepted for the plan, in the order they came. */
	@WebMethod(exclude = true)
	public List<HypervisorEntityChangeInfo> getAutoProtectionChanges(String planUUID) {
		return autoProtectionChanges.getOrDefault(planUUID, new ArrayList<HypervisorEntityChangeInfo>());
	}

	@Override
	public int checkPolicyStatusForAutoProctection(String proxyNodeUUID, String groupInstanceUUID, String planUUID,
			String planGlobalUUID, String planTaskUUID, long viewType) throws EdgeServiceFault {
		return planStatus.getOrDefault(planUUID, 0);
	}

	@Override
	public int checkPolicyStatusWithPlanTaskUUID(String proxyNodeUUID, String groupInstanceUUID, String planUUID,
			String planGlobalUUID, String planTaskUUID) throws EdgeServiceFault {
		return planStatus.getOrDefault(planUUID, 0);
	}

	/** Changes for a plan the console has not (status 2) are rejected, one entry for each VM or group named. */
	@Override
	public List<HypervisorEntityChangeResponseInfo> addOrDeleteVMForAutoProtection(String planUUID,
			List<HypervisorEntityChangeInfo> changes) throws EdgeServiceFault {
		List<HypervisorEntityChangeResponseInfo> rejected = new ArrayList<HypervisorEntityChangeResponseInfo>();
		if (planStatus.getOrDefault(planUUID, 0) != 2) {
			autoProtectionChanges.computeIfAbsent(planUUID, k -> new CopyOnWriteArrayList<HypervisorEntityChangeInfo>()).addAll(changes);
			return rejected;
		}
		for (HypervisorEntityChangeInfo change : changes) {
			List<VMInfo> vms = change.getVmInfos() == null ? Arrays.asList(new VMInfo()) : change.getVmInfos();
			for (VMInfo vm : vms) {
				HypervisorEntityChangeResponseInfo response = new HypervisorEntityChangeResponseInfo();
				response.setVmGroupUuid(change.getVmGroupUuid());
				response.setVmInstanceUUID(vm.getVmInstanceUUID());
				response.setHypervisorType(change.getHypervisorType());
				rejected.add(response);
			}
		}
		return rejected;
	}

	private void serveCloudRequests(String cloudRequestServiceURL) {
		ICloudRequestService queue = null;
		while (!Thread.currentThread().isInterrupted()) {
			try {
				if (queue == null) // a JAX-WS client of the service's queue, from its WSDL
					queue = Service.create(new URL(cloudRequestServiceURL + "?wsdl"), ICloudRequestService.SERVICE)
							.getPort(ICloudRequestService.PORT, ICloudRequestService.class);
				byte[] bytes = queue.getCloudRequest();
				if (bytes == null) {
					Thread.sleep(100);
					continue;
				}
				MethodRequest request = (MethodRequest) ConvertObjectUtils.convertByteArrayToObject(bytes);
				MethodInfo info = request.getMethodInfo();
				Object value = null;
				Exception error = null;
				try {
					value = getClass().getMethod(info.getName(), info.getParameterTypes()).invoke(this, request.getArgs());
				} catch (InvocationTargetException e) {
					error = (Exception) e.getCause();
				}
				queue.setCloudResponse(ConvertObjectUtils.convertObjectToByteArray(new MethodResponse(request.getRequestId(), value, error)));
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				logger.error("Fail to serve a cloud request: " + e.getMessage());
				try {
					Thread.sleep(1000); // the service may not be up yet
				} catch (InterruptedException stop) {
					return;
				}
			}
		}
	}
}
