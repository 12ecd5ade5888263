/*
 * Deletes containers and block blobs through the client and container that CCloudObject caches
 * from the config. Each public method calls commonValidate first, so the config is initiated and,
 * for an old-version container, the object's own name is encoded before it is used. Storage and
 * runtime errors are passed to CAAzureUtils.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.ERRORID;
import com.microsoft.azure.storage.StorageException;

import java.net.URISyntaxException;

import org.apache.log4j.Logger;

public class CDeleteObject extends CCloudObject {
	private static final Logger logger = Logger
			.getLogger(CDeleteObject.class);
	public CDeleteObject() {
	}
	public CDeleteObject(CAzurePlugInConfig config) throws CCloudException {
		super(config);
	}
	
	public CDeleteObject(String objName, CAzurePlugInConfig config) throws CCloudException {
		super(objName, config);
	}
	/**
	 * Deletes the named container through the client, independent of the container the config
	 * holds; deleteIfExists does nothing for a missing one.
	 */
	public void DeleteContainer(String containerName) throws CCloudException, StorageException, URISyntaxException {
		commonValidate();
		try {
			synchronized(this){
		        getCloudBlobClient().getContainerReference(containerName).deleteIfExists();
			}
		} catch (com.microsoft.azure.storage.StorageException e) {
			CAAzureUtils.processStorageException(e);
		} catch (RuntimeException ex) {
			CAAzureUtils.processRuntimeException(ex);
		}
	}
	@Override
	public void DeleteObject() throws CCloudException {
		commonValidate();
		// m_szObjName is read after commonValidate, so it is already the encoded name when the
		// container is old-version.
		DeleteObject(m_szObjName);
	}
	public void DeleteObject(String pszChunkId) throws CCloudException {
		commonValidate();
		// The blob deleted is the one named, which must be non-empty.
		if (CAAzureUtils.isEmpty(pszChunkId)) {
			logger.error("The object name is empty!");
			throw new CCloudException(ERRORID.INVLAID_ARGUMENTS);
		}
		try {
			synchronized(this){

				
		// Two requests, an existence check and then the delete, so a missing blob is skipped
		// silently. Names passed in are used as given, without encoding.
		if (getBlobContainer().getBlockBlobReference(pszChunkId).exists()) {
			getBlobContainer().getBlockBlobReference(pszChunkId).delete();
			}
			}
		} catch (com.microsoft.azure.storage.StorageException e) {
			CAAzureUtils.processStorageException(e);
		} catch (RuntimeException ex) {
			CAAzureUtils.processRuntimeException(ex);
		} catch (URISyntaxException e) {
			CAAzureUtils.processException(e);
		}
	}
	public void DeleteObject(String[] pszChunkIds) throws CCloudException {
		commonValidate();
		// A null array does nothing. Each element repeats validation, and an empty element throws
		// and stops the loop, leaving earlier ones already deleted.
		if (pszChunkIds != null) {
			for (String objName : pszChunkIds) {
				DeleteObject(objName);
			}
		}
	}
}
