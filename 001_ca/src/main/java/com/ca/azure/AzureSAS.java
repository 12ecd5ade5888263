/*
 * Holds a shared access signature for a blob container, together with the endpoint, container and
 * account details that came with it, and renews the signature on demand. setSASResponse copies a
 * service response into the fields and stamps the local retrieve time, and setEndPoint derives the
 * account name and base URI from the endpoint text. getSas returns the cached token while isValid
 * holds. Otherwise it refreshes the token under a lock through updateSAS, which calls
 * CAAzureUtils.getSAS with the client configuration, service URL, storage key, machine name,
 * region and archive set, all of which must be set beforehand.
 */
package com.ca.azure;

import com.ca.AzureLibrary.CAAzureConstants;
import com.ca.AzureLibrary.CAAzureUtils;
import com.ca.CACloudPluginInterface.CCloudException;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class AzureSAS {

    private final static Logger logger = Logger.getLogger(AzureSAS.class);
    
    private ClientConfiguration clientConfiguration;
    private String serviceURL;
    private String storageKey;
    private String machineName;
    private int region;
    private String archiveSet;
    
    private String endPoint;
    private String containerName;
    private String sas;
    private double validMinutes;
    private double validMillis;
    /**
     * isValid reads this without the lock, so it is volatile. It is zero until the first response
     * arrives, which makes a new instance count as expired and forces a fetch on the first getSas.
     */
    private volatile long retrieveTime;
    private boolean hasWritePermission;
    private Integer errorCode;
    private String baseUri;
    private String accountName;
    private boolean usePathStyleUris = false;
    /**
     * A string literal is interned, so every AzureSAS instance synchronizes on this same object
     * and refreshes from different instances run one at a time.
     */
    private String LOCK = "lock";
	
    public AzureSAS(){
    	
    }
    
	public AzureSAS(SASResponse resp) {
		setSASResponse(resp);
	}
	
	public void setSASResponse(SASResponse resp) {
		// A null response leaves every field as it was.
		if (resp != null) {
			// Validity is counted from when the response is applied here, not from when the
			// service issued it. The time is set last, so a getSas that sees it valid without the
			// lock also sees the new token.
			setEndPoint(resp.getBlobEndPoint().getValue());
			setContainerName(resp.getContainerName().getValue());
			setSas(resp.getSAS().getValue());
			setValidMinutes(resp.getValidMinutesDuration());
			setHasWritePermission(resp.isIsWritePermission());
			setErrorCode(resp.getErrorCode());
			setRetrieveTime(System.currentTimeMillis());
		}
	}

	public String getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
		if (endPoint != null) {
			// The emulator is recognised by the test account name appearing after the first
			// character; the endpoint is then used whole as the base URI and path-style URIs are
			// switched on.
			if (endPoint.indexOf(CAAzureConstants.AZURE_TEST_ACCOUNT) > 0) { // for emulator
				baseUri = endPoint;
				accountName = CAAzureConstants.AZURE_TEST_ACCOUNT;
				usePathStyleUris = true;
			} else {
				int accountNameEndIndex = endPoint.indexOf(".");
				if (accountNameEndIndex == -1) {
					throw new IllegalArgumentException(MessageFormat.format(
							"The endPoint {0} is not leagal!", endPoint));
				}
				if (!endPoint.startsWith("http://")
						&& !endPoint.startsWith("https://")) {
					// base URI is left as is here
					accountName = endPoint.substring(0, accountNameEndIndex);
				} else {
					int accountNameStartIndex = endPoint.indexOf("://");
					if (accountNameEndIndex == -1) {
						throw new IllegalArgumentException(
								MessageFormat.format(
										"The endPoint {0} is not leagal!",
										endPoint));
					}
					accountName = endPoint.substring(
							accountNameStartIndex + 3, accountNameEndIndex);
					baseUri = "https://"
							+ endPoint.substring(accountNameEndIndex + 1);
				}

			}
		}
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getSas() {
		// This first check takes no lock. The check is repeated inside the lock so that threads
		// which waited while another thread refreshed reuse the new token instead of fetching
		// again. A failed refresh yields null.
		if (isValid()) {
			return sas;
		}
		synchronized(LOCK) {
			if (isValid()) {
				return sas;
			}
			if (updateSAS()) return sas;
			logger.error("Error on get the SAS");
			return null;
		}
	}

	public void setSas(String sas) {
		this.sas = sas;
	}

	public double getValidMinutes() {
		return validMinutes;
	}

	public void setValidMinutes(double validMinutes) {
		this.validMinutes = validMinutes;
		// The refetch margin is subtracted so the token counts as expired before its real end:
		// with 60 minutes and a margin of 5, validMillis is 55 × 60,000 = 3,300,000 ms. A duration
		// at or below the margin makes the token expire at once.
		this.validMillis = (validMinutes - CAAzureConstants.SAS_REFETCH_MINUTES) * 60.0 * 1000.0;
	}

	public long getRetrieveTime() {
		return retrieveTime;
	}

	public void setRetrieveTime(long retrieveTime) {
		this.retrieveTime = retrieveTime;
	}

	public boolean isValid(){
		long currentTime = System.currentTimeMillis();
		// Age is measured from the local retrieve time, so under the example above a token applied
		// 3,299,999 ms ago is still valid and one applied 3,300,000 ms ago is not.
		long diff = currentTime - retrieveTime;
		return (diff < validMillis);
	}

	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		// the SAS token is masked since this text is written to the log
		strBuf.append("[endPoint=").append(endPoint).append(", containerName=").append(containerName)
				.append(", sas=").append(sas == null ? null : "****").append(", validMinutes=").append(validMinutes)
				.append(", hasWritePermision=").append(hasWritePermission).append(", errorCode=").append(errorCode)
				.append("]");
		return strBuf.toString();
	}

	public ClientConfiguration getClientConfiguration() {
		return clientConfiguration;
	}

	public void setClientConfiguration(ClientConfiguration clientConfiguration) {
		this.clientConfiguration = clientConfiguration;
	}

	public String getServiceURL() {
		return serviceURL;
	}

	public void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}

	public String getStorageKey() {
		return storageKey;
	}

	public void setStorageKey(String storageKey) {
		this.storageKey = storageKey;
	}
	
	public boolean updateSAS(){
 		if(logger.isDebugEnabled()){
 			logger.debug("Update the SAS!");
 		}
		try{
			SASResponse response = null;
	 		// Only a null response or a CCloudException gives false; other runtime exceptions,
	 		// such as an IllegalArgumentException from setEndPoint, propagate to the caller.
	 		response = CAAzureUtils.getSAS(clientConfiguration, serviceURL, storageKey, machineName, region, archiveSet);
	 		if (response!=null) {
	 			setSASResponse(response);
	 			if(logger.isDebugEnabled()){
	 	 			logger.debug(this);
	 			}
	 			return true;
	 		} else {
	 			logger.error("update SAS failed!");
	 			return false;
	 		}
		}catch (CCloudException e) {
			logger.error("Error occurred when update the SAS.", e);
			return false;
		}
	}

	public String getBaseUri() {
		return baseUri;
	}

	public void setBaseUri(String baseUri) {
		this.baseUri = baseUri;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public boolean isUsePathStyleUris() {
		return usePathStyleUris;
	}

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public boolean isHasWritePermission() {
		return hasWritePermission;
	}

	public void setHasWritePermission(boolean hasWritePermission) {
		this.hasWritePermission = hasWritePermission;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}

	public int getRegion() {
		return region;
	}

	public void setRegion(int region) {
		this.region = region;
	}

	public String getArchiveSet() {
		return archiveSet;
	}

	public void setArchiveSet(String archiveSet) {
		this.archiveSet = archiveSet;
	}
}
