/*
 * Keeps one shared, in-memory pair of maps that links outgoing method requests to the responses
 * that come back for them, both keyed by request id. A request is added, then handed out as bytes
 * by getCloudRequest, which marks it as taken. A response arrives later as bytes, is stored under
 * its request id, and drops the matching request. The caller then takes that response with
 * getCloudResponse. retryCloudRequest clears the taken mark so the request can be handed out
 * again. Both maps are concurrent, so these calls may come from different threads.
 */
package com.ca.arcflash.webservice.edge.d2dstatus;

import com.ca.arcflash.common.ConvertObjectUtils;
import com.ca.arcflash.webservice.edge.data.MethodRequest;
import com.ca.arcflash.webservice.edge.data.MethodResponse;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class CloudRequestCacheService {
	private static final Logger logger = Logger.getLogger(CloudRequestCacheService.class);
	private static final CloudRequestCacheService instance = new CloudRequestCacheService();
	/**
	 * Pending requests by request id; an entry stays after it is handed out, until its response
	 * arrives or it is removed.
	 */
	private ConcurrentHashMap<String, MethodRequest> requestMap = new ConcurrentHashMap<String, MethodRequest>();
	/**
	 * Responses by request id, held until getCloudResponse takes them out.
	 */
	private ConcurrentHashMap<String, MethodResponse> responseMap = new ConcurrentHashMap<String, MethodResponse>();
	private CloudRequestCacheService()
	{
	}
	public static CloudRequestCacheService getInstance()
	{
		return instance;
	}
	public String addCloudRequest(MethodRequest request)
	{
		// A request whose id is already present replaces the older entry.
		requestMap.put(request.getRequestId(), request);
		logger.debug("addMethodRequest request=" + request+" requestMapSize=" + requestMap.size());
		return request.getRequestId();
	}
	/**
	 * Returns the first request not yet handed out, in the map's iteration order, or null when
	 * none is left; at most one request per call.
	 */
	public byte[] getCloudRequest()
	{
		logger.debug("getMethodRequests requestMapSize=" + requestMap.size());
		if(requestMap.size() > 0)
		{
			Iterator<MethodRequest> requests = requestMap.values().iterator();
			while(requests.hasNext())
			{
				MethodRequest request = requests.next();
				if(!request.isObtainByEdge())
				{
					logger.debug("getMethodRequests request=" + request);
					byte[] requestBytes = null;
					try {
							requestBytes = ConvertObjectUtils.convertObjectToByteArray(request);
							// The mark is set only after conversion succeeds, so a request that
							// fails to convert stays eligible and the loop moves on to the next
							// one.
							request.setObtainByEdge(true);
							return requestBytes;
					} catch (IOException e) {
						logger.error("getCloudRequest convertObjectToByteArray error "+e.getMessage());
					}
				}
			}
			return null;
		}
		return null;
	}
	public void retryCloudRequest(MethodRequest request)
	{
		// Clearing the mark lets the next getCloudRequest hand it out again; the put also restores
		// the entry if it had been removed.
		request.setObtainByEdge(false);
		requestMap.put(request.getRequestId(), request);
	}
	public void removeCloudRequest(String reqId)
	{
		requestMap.remove(reqId);
	}
	public boolean existCloudResponse(String reqId)
	{
		return responseMap.containsKey(reqId);
		
	}
	public void setCloudResponse(byte[] rspByte)
	{
		// Empty or unreadable input is only logged. A response that carries an exception is still
		// stored, so the waiting caller sees it.
		if(rspByte != null && rspByte.length>0)
		{
			try {
				Object obj = ConvertObjectUtils.convertByteArrayToObject(rspByte);
				if(obj!=null)
				{
					MethodResponse response = (MethodResponse)obj;
					if(response.getException()!=null)
					{
						logger.error("setCloudResponse Response contains exception "+response.getException().getMessage());
					}
					else
					{
						logger.debug("setCloudResponse response=" + response+" responseMapSize=" + responseMap.size());
					}
					responseMap.put(response.getRequestId(), response);
					// Removing the answered request stops it from being handed out again.
					requestMap.remove(response.getRequestId());
				}
				else
				{
					logger.error("setCloudResponse convertByteArrayToObject should not be null");
				}
			} catch (ClassNotFoundException | IOException e) {
				logger.error("setCloudResponse convertByteArrayToObject error"+e.getMessage());
			}
		}
		else
		{
			logger.error("setCloudResponse param should not be null");
		}
	}
	public MethodResponse getCloudResponse(String reqId)
	{
		// remove rather than get, so each response is delivered once; a second call with the same
		// id returns null.
		MethodResponse response = responseMap.remove(reqId);
		logger.debug("getMethodResponse uuid=" + reqId + " response:"+response + " responseMapSize=" + responseMap.size());
		return response;
	}
	
}
