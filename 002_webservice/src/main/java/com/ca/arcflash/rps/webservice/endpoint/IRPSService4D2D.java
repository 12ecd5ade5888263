package com.ca.arcflash.rps.webservice.endpoint;

import javax.jws.WebService;

import com.ca.arcflash.rps.webservice.data.datastore.DataStoreHealthStatus;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;

/**
 * The RPS server's web service as a node calls it. A session starts with validateUser; the other
 * calls fail with a SOAP fault once the session has timed out.
 */
@WebService
public interface IRPSService4D2D {

	/** Logs in; the session is kept by the HTTP session cookie. */
	void validateUser(String username, String password, String rpsUuid);

	DataStoreHealthStatus getDataStoreHealthStatus(String dataStoreUuid);

	/** The status of the data store, or null when the server has no such store. */
	DataStoreStatusListElem[] getDataStoreStatus(String dataStoreUuid);
}
