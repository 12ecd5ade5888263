/*
 * Drives CloudRequestHandler as the invocation handler of a dynamic IEdgeCM4D2D proxy, once for
 * each value of the inCloud setting in a fresh service home. With inCloud=false, the proxy logs in
 * to the console at the given WSDL with its UUID and then calls the method there, so a console
 * fault reaches the caller as EdgeServiceFault. With inCloud=true, the call is serialized into the
 * CloudRequestCacheService queue and the calling thread waits for a response carrying the same
 * request id. The test thread plays the other side of that queue by taking, retrying and answering
 * the request by hand.
 */
package com.ca.arcflash.webservice.edge.d2dstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ca.arcflash.common.ConvertObjectUtils;
import com.ca.arcflash.webservice.edge.data.MethodRequest;
import com.ca.arcflash.webservice.edge.data.MethodResponse;
import com.ca.arcflash.webservice.edge.license.LicenseCheckResultV2;
import com.ca.arcflash.webservice.edge.license.LicenseDef.UDP_CLIENT_TYPE;
import com.ca.arcflash.webservice.edge.license.MachineInfo;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.toedge.IEdgeCM4D2D;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;
import com.ca.arcserve.edge.standin.EdgeConsoleStandIn;

public class CloudRequestHandlerTest {
	/** A console that cannot be reached: a call that does not go through the queue fails. */
	private static final String NO_CONSOLE = "http://localhost:1/edge?wsdl";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private EdgeConsoleStandIn console;

	@After
	public void stopConsole() throws Exception {
		if (console != null)
			console.stop();
	}

	/**
	 * Each call gets a new temporary folder, and the properties file is written before
	 * ServiceContext.init so the chosen mode is already on disk when the context is set up for
	 * that home.
	 */
	private void home(boolean inCloud) throws Exception {
		File home = tmp.newFolder();
		new File(home, "Configuration").mkdirs();
		Files.write(new File(home, "Configuration/service.properties").toPath(), ("inCloud=" + inCloud).getBytes());
		ServiceContext.init(home.getPath());
	}

	/**
	 * Each method called on the returned object goes to CloudRequestHandler.invoke, together with
	 * the WSDL to reach and the UUID to log in with.
	 */
	private static IEdgeCM4D2D proxy(String wsdl, String uuid) {
		return (IEdgeCM4D2D) Proxy.newProxyInstance(IEdgeCM4D2D.class.getClassLoader(), new Class[] { IEdgeCM4D2D.class },
				new CloudRequestHandler<IEdgeCM4D2D>(wsdl, uuid, IEdgeCM4D2D.class));
	}

	private static MachineInfo machine() {
		MachineInfo machine = new MachineInfo();
		machine.setHostName("vm1");
		return machine;
	}

	@Test
	public void offCloudLogsInByUUIDCallsTheConsoleAndItsFaultReachesTheCaller() throws Exception {
		home(false);
		console = EdgeConsoleStandIn.start("node-1");
		IEdgeCM4D2D edge = proxy(console.getWsdlUrl(), "node-1");
		LicenseCheckResultV2 result = edge.checkLicenseV2(UDP_CLIENT_TYPE.VMWARE_VM, machine(), 4);
		assertEquals("vm1", result.getMachine_name());
		try {
			edge.validateUserByUUID("stranger");
			fail("the console refuses an unknown UUID");
		} catch (EdgeServiceFault e) {
			assertTrue(e.getMessage(), e.getMessage().contains("stranger"));
		}
		// A second proxy that logs in as "stranger" fails on checkLicenseV2 with the login's
		// fault, which shows the login by UUID runs before the requested method.
		try {
			proxy(console.getWsdlUrl(), "stranger").checkLicenseV2(UDP_CLIENT_TYPE.VMWARE_VM, machine(), 4);
			fail("the login comes first");
		} catch (EdgeServiceFault e) {
			assertTrue(e.getMessage(), e.getMessage().contains("stranger"));
		}
	}

	@Test
	public void inCloudTakenRequestIsOfferedAgainOnRetryAndAnExceptionBecomesEdgeServiceFault() throws Exception {
		home(true);
		CloudRequestCacheService queue = CloudRequestCacheService.getInstance();
		// The call runs on its own thread because in cloud mode it blocks until setCloudResponse
		// answers it, and only this test thread can give that answer.
		FutureTask<LicenseCheckResultV2> call = new FutureTask<LicenseCheckResultV2>(
				() -> proxy(NO_CONSOLE, "node-1").checkLicenseV2(UDP_CLIENT_TYPE.VMWARE_VM, machine(), 4));
		new Thread(call).start();
		// Polls the queue up to 100 more times at 50 ms intervals, about 5 s, until the other
		// thread has enqueued its request.
		byte[] taken = queue.getCloudRequest();
		for (int i = 0; taken == null && i < 100; i++, taken = queue.getCloudRequest())
			Thread.sleep(50);
		MethodRequest request = (MethodRequest) ConvertObjectUtils.convertByteArrayToObject(taken);
		assertEquals("checkLicenseV2", request.getMethodInfo().getName());
		assertNull("a taken request is not offered twice", queue.getCloudRequest());
		// After a take the queue is empty; retryCloudRequest puts the same request back so
		// getCloudRequest returns it again.
		queue.retryCloudRequest(request);
		assertNotNull("a retried request is offered again", queue.getCloudRequest());

		// The response reuses the taken request's id so the waiting call can match it; it carries
		// a null value and an exception, and the handler must rethrow that exception as an
		// EdgeServiceFault that keeps the message.
		queue.setCloudResponse(ConvertObjectUtils.convertObjectToByteArray(
				new MethodResponse(request.getRequestId(), null, new IllegalStateException("console failed"))));
		try {
			// The 30 s bound turns a response that never matches into a timeout failure instead of
			// a hung test.
			call.get(30, TimeUnit.SECONDS);
			fail("the response carries an exception");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof EdgeServiceFault);
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("console failed"));
		}
	}
}
