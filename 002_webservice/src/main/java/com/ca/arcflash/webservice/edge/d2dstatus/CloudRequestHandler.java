/*
 * Dynamic-proxy handler that sends each call on an edge service interface one of two ways. In the
 * cloud, a call whose method name carries @CloudRequest on any of three interfaces becomes a
 * MethodRequest in CloudRequestCacheService. The calling thread then polls every 500 ms until a
 * response with the same id is stored. Every other call goes straight to a web service client from
 * WebServiceFactory. That client is validated by UUID before this handler keeps it for reuse.
 */
package com.ca.arcflash.webservice.edge.d2dstatus;

import com.ca.arcflash.webservice.edge.data.MethodInfo;
import com.ca.arcflash.webservice.edge.data.MethodRequest;
import com.ca.arcflash.webservice.edge.data.MethodResponse;
import com.ca.arcflash.webservice.edge.data.annotation.CloudRequest;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.toedge.IEdgeD2DJobService;
import com.ca.arcflash.webservice.toedge.IEdgeD2DService;
import com.ca.arcflash.webservice.toedge.IEdgeLicense;
import com.ca.arcflash.webservice.toedge.IEdgeVaildate;
import com.ca.arcflash.webservice.toedge.WebServiceFactory;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class CloudRequestHandler<T extends IEdgeVaildate> implements InvocationHandler {

	private String wsdl = null;
	private String edgeUUID = null;
	private Class<T> type;
	private T proxyInstance = null;
	private String proxyKey = null;

	// Names of the methods annotated with @CloudRequest; these go through the cloud request cache.
	private static Set<String> cloudRequestMethods = new HashSet<String>();
	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
	 */
	private static final int TIMEOUT = 10 *60 * 1000; 
	/**
	 * Matching is by name only, so every overload of an annotated name takes the cloud path.
	 */
	static
	{
		for (Method m : IEdgeD2DService.class.getDeclaredMethods()) { 
			if (m.getAnnotation(CloudRequest.class) != null) {
				cloudRequestMethods.add(m.getName());
			} 
		} 
		for (Method m : IEdgeD2DJobService.class.getDeclaredMethods()) { 
			if (m.getAnnotation(CloudRequest.class) != null) {
				cloudRequestMethods.add(m.getName());
			} 
		} 
		for (Method m : IEdgeLicense.class.getDeclaredMethods()) { 
			if (m.getAnnotation(CloudRequest.class) != null) {
				cloudRequestMethods.add(m.getName());
			} 
		} 
	}
	public CloudRequestHandler(String wsdl, String edgeUUID, Class<T> type) {
		this.wsdl = wsdl;
		this.edgeUUID = edgeUUID;
		this.type = type;
	}


	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		
		boolean inCloud = ServiceContext.getInstance().isInCloud();
		if (inCloud  && cloudRequestMethods.contains(method.getName())) {
				// A fresh random id links this call's request to its response.
				String uuid = UUID.randomUUID().toString();
				MethodRequest request = new MethodRequest(new MethodInfo(method), args, uuid);
				CloudRequestCacheService.getInstance().addCloudRequest(request);
				long timeStamp = Calendar.getInstance().getTimeInMillis();
				boolean retried = false;
				// Blocks the calling thread; the response must be stored through setCloudResponse
				// by another thread.
				while(!CloudRequestCacheService.getInstance().existCloudResponse(uuid))
				{
					Thread.sleep(500);
					// Each wait window is TIMEOUT long. When the first window ends, the request is
					// offered again and the window restarts, so an unanswered call fails after
					// about 20 minutes.
					if((Calendar.getInstance().getTimeInMillis() - timeStamp )> TIMEOUT)
					{
						// offered once more; still unanswered after that, the call fails
						if(retried)
						{
							// Removed so the cache no longer hands out a request that nothing
							// waits for.
							CloudRequestCacheService.getInstance().removeCloudRequest(uuid);
							throw EdgeServiceFault.getFault("","CloudRequestHandler Timeout. Name="+request.getMethodInfo().getName());
						}
						retried = true;
						timeStamp =  Calendar.getInstance().getTimeInMillis();
						CloudRequestCacheService.getInstance().retryCloudRequest(request);
					}
				}
				// The loop exits only once a response with this id is present.
				MethodResponse response = CloudRequestCacheService.getInstance().getCloudResponse(uuid);
				// A remote failure arrives as data and is rethrown as an EdgeServiceFault carrying
				// the method name and message.
				if(response.getException() != null)
				{
					throw EdgeServiceFault.getFault("","CloudRequestHandler Exception. Name="+request.getMethodInfo().getName()
							+" Message="+response.getException().getMessage());
				}
				else
				{
					return response.getReturnValue();
				}
		}
		else {
			try {
			// In this class wsdl, type and edgeUUID are set only by the constructor, so the key
			// stays the same and the client is built when proxyInstance is still null.
			String newKey = wsdl + "_" + type.getName() + "_" + edgeUUID;
			if(this.proxyKey == null || !this.proxyKey.equals(newKey) || this.proxyInstance == null) {
				T newInstance = WebServiceFactory.getEdgeService(wsdl, type);
				// Validation runs before the client is kept; if it throws, proxyKey and
				// proxyInstance keep their old values and the next call tries again.
				newInstance.validateUserByUUID(edgeUUID);
				
				this.proxyKey = newKey;
				this.proxyInstance = newInstance;
				return method.invoke(this.proxyInstance, args);
			} else {
				return method.invoke(this.proxyInstance, args);
			}	
			} catch (InvocationTargetException e) {
				throw e.getCause(); // the console's own fault, as the interface declares it
			}
		} 
		
	}

}
