/*
 * Answers account-level queries through the config m_config inherited from CCloudObject. It
 * returns the account name, the total byte size of the blobs in the configured container, and, for
 * CACloud only, the regions and archive sets. Each query branches on vendor type, and
 * RuntimeExceptions are handed to CAAzureUtils.processRuntimeException.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.ERRORID;
import com.microsoft.azure.storage.blob.BlobProperties;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.util.List;

import org.apache.log4j.Logger;

public class CAzureAccountInfo extends CCloudObject
{
	public CAzureAccountInfo() {
		super();
	}
	
	public CAzureAccountInfo(CAzurePlugInConfig config) throws CCloudException{
		super(config);
	}
	
	public CAzureAccountInfo(String serverNameInJob,CAzurePlugInConfig config) throws CCloudException{
		super(serverNameInJob, config);
	}

	private static final  Logger logger = Logger.getLogger(CAzureAccountInfo.class);
	
	/**
	 * For AZURE, validateBlobStorageClient runs before getCloudBlobClient so that the name comes
	 * from a checked client's credentials. CACLOUD asks CAAzureUtils instead, and any other vendor
	 * throws INVLAID_ARGUMENTS.
	 */
	public String GetUniqueAccountName()throws CCloudException
	{
		String accountName = "";
		try
		{
			if(m_config.getVendorType() == VendorType.AZURE )
			{
				validateBlobStorageClient();
				accountName = getCloudBlobClient().getCredentials().getAccountName();
			} 
			else if(m_config.getVendorType() == VendorType.CACLOUD)
			{
				accountName = CAAzureUtils.getAccountName(m_config);
			}
			else
			{
				logger.error("Unknown vendor type!");
				throw new CCloudException(ERRORID.INVLAID_ARGUMENTS);
			}
		}
		catch(RuntimeException ex)
		{
			CAAzureUtils.processRuntimeException(ex);
		}
		return accountName;
		
	}
	
	public Long GetAllObjectsSize()throws CCloudException   
	{
		// Common validation runs first, and an empty container name is rejected before any listing
		// request is made.
		commonValidate();
		
		long nSize = 0;
		if(CAAzureUtils.isEmpty(m_config.getContainerName()))
		{
			throw new CCloudException(ERRORID.INVALID_BUKET_NAME);
		}
		try
		{
			Iterable<ListBlobItem> blobIterator = null;
			// Only obtaining the iterable is locked; the loop below runs outside the lock. The flat
			// listing gives every blob, also those under slash-separated paths.
			synchronized(this){
					blobIterator = getBlobContainer().listBlobs(null, true);
			}
			if(blobIterator != null){
				for (ListBlobItem listBlobItem : blobIterator)
				{
					// Items that are not CloudBlob are skipped; blob lengths are summed, so blobs
					// of 100 and 250 give 350.
					if(listBlobItem instanceof CloudBlob){
						CloudBlob blob = (CloudBlob) listBlobItem;
						BlobProperties blobProp = blob.getProperties();
						long length = blobProp.getLength();
						
						if(logger.isDebugEnabled()){
							logger.debug("size of " + blob.getName() + " is:" + blobProp.getLength()); 
							
						}
						
						nSize += length;
					}
				}
			}
		}
		catch(RuntimeException ex)
		{
			CAAzureUtils.processRuntimeException(ex);
		}
		return nSize;
	}
	
	/**
	 * Only CACLOUD is served; every other vendor, AZURE included, gets NOT_IMPLEMENTED.
	 */
	public String[] getRegions() throws CCloudException {
		if(m_config.getVendorType() == VendorType.CACLOUD) {
			return CAAzureUtils.getRegions(m_config);
		} else {
			throw new CCloudException(ERRORID.NOT_IMPLEMENTED);
		}
	}
	
	/**
	 * Same vendor rule as getRegions: CACLOUD only, otherwise NOT_IMPLEMENTED.
	 */
	public List<String> getArchiveSet() throws CCloudException {
		if(m_config.getVendorType() == VendorType.CACLOUD) {
			return CAAzureUtils.getArchiveSet(m_config);
		} else {
			throw new CCloudException(ERRORID.NOT_IMPLEMENTED);
		}
	}
}
