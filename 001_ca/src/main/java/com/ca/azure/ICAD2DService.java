/*
 * JAX-WS endpoint interface in which each method maps to one SOAP operation of the service. The
 * WebParam and WebResult names are the wire element names, and each SOAPAction is built from
 * ACTION. CAD2DService.getD2DServiceEndPoint returns a proxy that implements this interface, so
 * every call is a network round trip.
 */
package com.ca.azure;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.Holder;

/**
 * Operations of the CACloud web service (SOAP 1.1, document/literal wrapped). A fault reaches the
 * caller as a SOAPFaultException whose fault code names the error, e.g. InvalidStorageKey or
 * UserNameInvalid.
 */
@WebService(name = "ICAD2DService", targetNamespace = CAD2DService.NAMESPACE)
public interface ICAD2DService {

	/**
	 * SOAPAction prefix made of the service namespace followed by ICAD2DService/. Each operation
	 * adds its own name, so renaming an operation means changing both its operationName and its
	 * action.
	 */
	String ACTION = CAD2DService.NAMESPACE + "ICAD2DService/";

	/**
	 * The WebParam names, not the Java parameter names, are sent on the wire, so they must match
	 * the service's element names exactly, including case.
	 */
	@WebMethod(operationName = "GetSAS", action = ACTION + "GetSAS")
	@WebResult(name = "GetSASResult")
	public SASResponse getSAS(@WebParam(name = "storageKey") String storageKey,
			@WebParam(name = "machineName") String machineName, @WebParam(name = "archiveSet") String archiveSet);

	/**
	 * Returns a wrapper whose getString list is created empty on first access, so an answer
	 * without entries gives an empty list rather than null.
	 */
	@WebMethod(operationName = "GetMachineNameList", action = ACTION + "GetMachineNameList")
	@WebResult(name = "GetMachineNameListResult")
	public ArrayOfstring getMachineNameList(@WebParam(name = "storageKey") String storageKey);

	/**
	 * This operation and configureStorageKey take a user name, while every other operation here
	 * takes the storageKey string.
	 */
	@WebMethod(operationName = "GetGeminareRegionList", action = ACTION + "GetGeminareRegionList")
	@WebResult(name = "GetGeminareRegionListResult")
	public ArrayOfint getGeminareRegionList(@WebParam(name = "userName") String userName);

	@WebMethod(operationName = "ConfigureStorageKey", action = ACTION + "ConfigureStorageKey")
	@WebResult(name = "ConfigureStorageKeyResult")
	public String configureStorageKey(@WebParam(name = "userName") String userName,
			@WebParam(name = "password") String password, @WebParam(name = "region") int region);

	/**
	 * The element here is serverName, but in checkLicenseAndQuota it is servername. Each spelling
	 * follows its own operation's wire name, so they must not be unified. The result is a
	 * primitive int.
	 */
	@WebMethod(operationName = "ConsumeLicense", action = ACTION + "ConsumeLicense")
	@WebResult(name = "ConsumeLicenseResult")
	public int consumeLicense(@WebParam(name = "storageKey") String storageKey,
			@WebParam(name = "serverName") String serverName, @WebParam(name = "deviceIP") String deviceIP,
			@WebParam(name = "deviceTypeID") int deviceTypeID);

	@WebMethod(operationName = "GetArchiveSetList", action = ACTION + "GetArchiveSetList")
	@WebResult(name = "GetArchiveSetListResult")
	public ArrayOfstring getArchiveSetList(@WebParam(name = "storageKey") String storageKey,
			@WebParam(name = "machineName") String machineName);

	@WebMethod(operationName = "UpdateGeminareStorageKey", action = ACTION + "UpdateGeminareStorageKey")
	@WebResult(name = "UpdateGeminareStorageKeyResult")
	public String updateGeminareStorageKey(@WebParam(name = "portalRegionId") int portalRegionId,
			@WebParam(name = "storageKey") String storageKey);

	/**
	 * Returns Integer rather than int, so an absent or nil result element comes back as null, and
	 * callers must check for that before unboxing.
	 */
	@WebMethod(operationName = "CanBackup", action = ACTION + "CanBackup")
	@WebResult(name = "CanBackupResult")
	public Integer canBackup(@WebParam(name = "storageKey") String storageKey,
			@WebParam(name = "deviceName") String deviceName);

	@WebMethod(operationName = "GetGeminarePortalURL", action = ACTION + "GetGeminarePortalURL")
	@WebResult(name = "GetGeminarePortalURLResult")
	public String getGeminarePortalURL(@WebParam(name = "storageKey") String storageKey);

	/**
	 * There is no WebResult because the operation returns nothing to read, but a failure still
	 * reaches the caller as a SOAPFaultException.
	 */
	@WebMethod(operationName = "AddJobInfo", action = ACTION + "AddJobInfo")
	public void addJobInfo(@WebParam(name = "storageKey") String storageKey,
			@WebParam(name = "machineName") String machineName, @WebParam(name = "archiveSet") String archiveSet,
			@WebParam(name = "jobInfo") JobInfo jobInfo);

	/**
	 * The check result and the licence information come back in the two holders.
	 */
	@WebMethod(operationName = "CheckLicenseAndQuota", action = ACTION + "CheckLicenseAndQuota")
	public void checkLicenseAndQuota(@WebParam(name = "storageKey") String storageKey,
			@WebParam(name = "version") String version, @WebParam(name = "servername") String servername,
			@WebParam(name = "serverIP") String serverIP, @WebParam(name = "pLicInfo") ARCFLASHLICINFO pLicInfo,
			@WebParam(name = "isSQLInstalled") boolean isSQLInstalled,
			@WebParam(name = "isExchInstalled") boolean isExchInstalled,
			@WebParam(name = "CheckLicenseAndQuotaResult", mode = WebParam.Mode.OUT) Holder<Integer> checkLicenseAndQuotaResult,
			@WebParam(name = "pOutLic", mode = WebParam.Mode.OUT) Holder<ARCFLASHLICINFO> pOutLic);
}
