package com.ca.arcserve.edge.standin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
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

import org.apache.log4j.Logger;

import com.ca.arcflash.common.ConvertObjectUtils;
import com.ca.arcflash.webservice.data.vsphere.HypervisorEntityChangeInfo;
import com.ca.arcflash.webservice.data.vsphere.HypervisorEntityChangeResponseInfo;
import com.ca.arcflash.webservice.data.vsphere.VMInfo;
import com.ca.arcflash.webservice.edge.d2dstatus.CloudRequestCacheService;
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
 * the request queue: it pulls {@code CloudRequestCacheService.getCloudRequest()}, runs the call on
 * itself and posts the answer with {@code setCloudResponse}. For auto-protected groups it answers
 * the status of each plan (0 by default; see setPlanStatus) and records the changes it accepts.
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

	/** Starts a console on a free port of this machine that knows the given node UUIDs. */
	@WebMethod(exclude = true)
	public static EdgeConsoleStandIn start(String... nodeUUIDs) throws IOException {
		EdgeConsoleStandIn console = new EdgeConsoleStandIn(nodeUUIDs);
		console.server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		console.endpoint = Endpoint.create(console);
		console.endpoint.publish(console.server.createContext("/edge"));
		console.server.start();
		console.puller = new Thread(console::serveCloudRequests, "EdgeConsoleStandIn-cloud");
		console.puller.setDaemon(true);
		console.puller.start();
		return console;
	}

	@WebMethod(exclude = true)
	public String getWsdlUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/edge?wsdl";
	}

	@WebMethod(exclude = true)
	public void stop() throws InterruptedException {
		puller.interrupt();
		puller.join();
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

	// vSphere and Hyper-V auto protection (issue 10)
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

	private void serveCloudRequests() {
		CloudRequestCacheService queue = CloudRequestCacheService.getInstance();
		while (!Thread.currentThread().isInterrupted()) {
			try {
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
				logger.error("Fail to serve a cloud request", e);
			}
		}
	}
}
