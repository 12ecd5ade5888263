/*
 * Writes a block blob to an Azure container along with metadata gathered beforehand. Callers first
 * store metadata through SetObjectProperties, which URL-encodes each value into m_metaDataList,
 * and then call WriteObject. WriteObject attaches that metadata and uploads the buffer, either as
 * a new blob or, when update is set, over an existing one. For CACLOUD configs,
 * checkWritePermission refreshes the SAS when it lacks write rights and fails if it still lacks
 * them.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.ERRORID;
import com.ca.CACloudPluginInterface.JMetaDataList;
import com.ca.azure.AzureSAS;
import com.microsoft.azure.storage.AccessCondition;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CWriteObject extends CCloudObject {

	private final static Logger logger = Logger.getLogger(CWriteObject.class);
	/**
	 * Pending metadata, with URL-encoded values, copied onto the blob at upload time.
	 */
	private JMetaDataList m_metaDataList = new JMetaDataList();
	/**
	 * Stored as the root property for object names without "/"; WriteObject rejects an empty
	 * value.
	 */
	private String m_szOriginalObjectName = "";
	/**
	 * Bit flags that WriteObject tests for the compressed and encrypted bits.
	 */
	private long flag = 0;
	/**
	 * When true, WriteObject only overwrites a blob that already exists instead of creating one.
	 */
	private boolean update = false;

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public CWriteObject() {

	}

	public CWriteObject(String objName, CAzurePlugInConfig config,
			String origObjectName) throws CCloudException {
		super();
		m_szObjName = objName;

		// The object name is assigned before Init, and the original name is assigned after it.
		Init(config);
		m_szOriginalObjectName = origObjectName;
	}

	public CWriteObject(String objName, CAzurePlugInConfig config,
			String origObjectName, long flag) throws CCloudException {
		super();
		m_szObjName = objName;

		Init(config);
		m_szOriginalObjectName = origObjectName;
		this.flag = flag;
	}

	public void SetObjectProperties(Map.Entry<String, Object> propertyKeyValue)
			throws CCloudException {
		commonValidate();
		// A null entry is ignored; the value is converted with toString before being stored.
		if (propertyKeyValue != null)
			SetObjectProperties(propertyKeyValue.getKey(), propertyKeyValue
					.getValue().toString());
	}

	@Override
	public void SetObjectProperties(String key, String value)
			throws CCloudException {
		commonValidate();

		if (CAAzureUtils.isEmpty(m_szObjName)) {
			logger.error("The object name is empty!");
			throw new CCloudException(ERRORID.INVALIDHANDLE);
		}

		// An empty key or value is dropped after logging, without an exception.
		if (CAAzureUtils.isEmpty(key) || CAAzureUtils.isEmpty(value)) {
			logger.error("The key or the value is empty!");
			return;
		}

		// Encoding here pairs with the decoding in CReadObject.GetObjectProperties.
		value = CAAzureUtils.encodeURL(value);
		logger.debug("Key " + key + " Value  " + value);

		try {
			synchronized (m_metaDataList) {
				m_metaDataList.metaDataList.put(key, value);
			}
		} catch (RuntimeException ex) {
			CAAzureUtils.processRuntimeException(ex);
		}
	}

	@Override
	public void WriteObject(byte[] buffer, long size) throws CCloudException {
		commonValidate();
		// Write permission is checked before the arguments are validated.
		checkWritePermission();

		if (CAAzureUtils.isEmpty(m_szObjName)
				|| CAAzureUtils.isEmpty(m_szOriginalObjectName)) {
			logger.error("The object name is empty!");
			throw new CCloudException(ERRORID.INVALIDHANDLE);
		}

		if (buffer == null || buffer.length == 0) {
			logger.error("The content is empty!");
			throw new CCloudException(ERRORID.NULLBUFFER);
		}

		if (size <= 0) {
			logger.error("The size is less then zero!");
			throw new CCloudException(ERRORID.SIZE_IS_ZERO);
		}

		// The root property that CSearchObject.GetObjectSubList keys by is added only for names
		// without "/".
		if (!m_szObjName.contains("/")) {
			SetObjectProperties(CAAzureUtils.RootPropertyName,
					m_szOriginalObjectName);
		}

		try {
			// The lock is the name's String instance, so only callers sharing that same instance
			// are serialized.
			synchronized (m_szObjName) {
				// Blob is written only for version "2" or when flag bit 1 or bit 2 is set
				if (update) {
				if(CAAzureConstants.VERSION_BLOCKBLOB.equals(CAAzureUtils.getVersion(m_config))||(flag & CAAzureConstants.DATA_FLAG_COMPRESSED)!=0||(flag & CAAzureConstants.DATA_FLAG_ENCRYPTED)!=0)
					{
						CloudBlockBlob blockBlob = getBlobContainer()
							.getBlockBlobReference(m_szObjName);
				updateBlockBlob(blockBlob, buffer, size);
					}
				} else {
					// When neither the version nor the flag bits qualify, nothing is uploaded and
					// no error is raised.
					if(CAAzureConstants.VERSION_BLOCKBLOB.equals(CAAzureUtils.getVersion(m_config))||(flag & CAAzureConstants.DATA_FLAG_COMPRESSED)!=0||(flag & CAAzureConstants.DATA_FLAG_ENCRYPTED)!=0)
					writeBlockBlob(buffer, size);
				}
			}
		} catch (StorageException e) {
			CAAzureUtils.processStorageException(e, m_szObjName);
		} catch (RuntimeException ex) {
			CAAzureUtils.processRuntimeException(ex);
		} catch (Exception e) {
			logger.debug("Exception WriteObject " + e.getMessage());
			CAAzureUtils.processException(e);
		}
	}

	private void writeBlockBlob(byte[] buffer, long size)
			throws CCloudException {

		logger.debug("buffer.size=" + buffer.length + ", size=" + size);

		try {
			// Permission is checked again right before this upload.
			checkWritePermission();

			if (this.m_szObjName == null || this.m_szObjName.equals("")) {
				throw new IllegalArgumentException("Blob name is empty.");
			}

			// A name whose last character is '.' is rejected. For example, for "a.",
			// lastIndexOf('.') is 1, which equals length 2 minus 1.
			if (this.m_szObjName.lastIndexOf('.') == (this.m_szObjName.length() - 1)) {
				throw new IllegalArgumentException(
						MessageFormat
								.format("The specified blob name \"{0}\" is not valid!\nPlease choose a name that conforms to the naming conventions for blob!\nSee <a>http://msdn.microsoft.com/en-us/library/dd135715.aspx</a> for more information.",
										this.m_szObjName));
			}

			InputStream objStream = new ByteArrayInputStream(buffer);
			CloudBlockBlob blob = getBlobContainer().getBlockBlobReference(
					m_szObjName);

			// Set the metadata values

			if (m_metaDataList.metaDataList.size() > 0) {
				HashMap<String, String> objMetaData = new HashMap<String, String>();
				for (Map.Entry<String, Object> temp : m_metaDataList.metaDataList
						.entrySet()) {
					logger.debug("Set MetaData to properties Key is "
							+ temp.getKey() + " Value is " + temp.getValue());
					// The cast holds because SetObjectProperties stores only Strings.
					objMetaData.put(temp.getKey(), (String) temp.getValue());
				}

				blob.setMetadata(objMetaData);
			}

			BlobRequestOptions blobRequestOptions = new BlobRequestOptions();
			blobRequestOptions
					.setConcurrentRequestCount(CAAzureConstants.AZURE_BLOB_REQUESTOPTIONS_CONCURRENTCOUNT);
			// The service stores the content's MD5, which CReadObject.ReadObjectContent compares
			// after a download.
			blobRequestOptions.setStoreBlobContentMD5(true);
			blobRequestOptions
					.setTimeoutIntervalInMs(CAAzureConstants.AZURE_BLOB_REQUESTOPTIONS_TIMEOUT);

			// Exactly size bytes are read from the buffer's stream. An AccessCondition with no
			// conditions set makes the upload overwrite unconditionally.
			blob.upload(objStream, size, new AccessCondition(),
					blobRequestOptions, null);
		} catch (StorageException e) {
			CAAzureUtils.processStorageException(e, m_szObjName);
		} catch (RuntimeException ex) {
			CAAzureUtils.processRuntimeException(ex);
		} catch (Exception e) {
			logger.error("Exception in writeBlockBlob" + e.getMessage());
			CAAzureUtils.processException(e);
		}
	}

	private void checkWritePermission() throws CCloudException {
		// Only CACLOUD configs are checked; other vendor types pass without checks.
		if (m_config.getVendorType() == VendorType.CACLOUD) {
			AzureSAS azureSAS = m_config.getAzureSAS();
			if (azureSAS == null) {
				logger.error("The AzureSAS is empty!");
				throw new CCloudException(ERRORID.INITALIZATION_ERROR);
			}

			if (!azureSAS.isHasWritePermission()) {
				// The SAS is refreshed once. If it still lacks write rights, the error code
				// decides between NOT_ENOUGH_SPACE and UNKNOWN_ERROR.
				azureSAS.updateSAS();
				if (!azureSAS.isHasWritePermission()) {
					if (azureSAS.getErrorCode() == CAAzureConstants.CACLOUD_ERRORCODE_NOT_ENOUGH_SPACE) {
						throw new CCloudException(ERRORID.NOT_ENOUGH_SPACE);
					} else {
						throw new CCloudException(ERRORID.UNKNOWN_ERROR);
					}
				}
			}
		}
	}

	/**
	 * Replaces an existing blob by uploading over it. A missing blob raises a StorageException
	 * before anything is written, and a failed upload leaves the original blob.
	 */
	private void updateBlockBlob(CloudBlockBlob blockBlob, byte[] buffer,
			long size) throws CCloudException {
		logger.debug("buffer.size=" + buffer.length + ", size=" + size);

		try {
			if (!blockBlob.exists())
				throw new StorageException("The blob does not exist!",
						blockBlob.getName(), 0, null, null);

			checkWritePermission();

			// The upload below overwrites the original blob, which stays until it succeeds.
			logger.debug("Replacing blob " + blockBlob.getName());

			InputStream objStream = new ByteArrayInputStream(buffer);

			logger.debug("Blob Stream for Update Block Blob" + objStream);

			// The upload goes through a reference obtained again by m_szObjName, so metadata and
			// content are set on that reference.
			CloudBlockBlob blob = getBlobContainer().getBlockBlobReference(
					m_szObjName);
			// Set the metadata values
			if (m_metaDataList.metaDataList.size() > 0) {
				HashMap<String, String> objMetaData = new HashMap<String, String>();
				for (Map.Entry<String, Object> temp : m_metaDataList.metaDataList
						.entrySet()) {
					logger.debug("Set MetaData to properties Key is "
							+ temp.getKey() + " Value is " + temp.getValue());
					objMetaData.put(temp.getKey(), (String) temp.getValue());
				}

				blob.setMetadata(objMetaData);
			}

			BlobRequestOptions blobRequestOptions = new BlobRequestOptions();
			blobRequestOptions
					.setConcurrentRequestCount(CAAzureConstants.AZURE_BLOB_REQUESTOPTIONS_CONCURRENTCOUNT);
			blobRequestOptions.setStoreBlobContentMD5(true);
			blobRequestOptions
					.setTimeoutIntervalInMs(CAAzureConstants.AZURE_BLOB_REQUESTOPTIONS_TIMEOUT);

			blob.upload(objStream, size, new AccessCondition(),
					blobRequestOptions, null);
		} catch (StorageException e) {
			CAAzureUtils.processStorageException(e, m_szObjName);
		} catch (RuntimeException ex) {
			CAAzureUtils.processRuntimeException(ex);
		} catch (Exception e) {
			logger.debug("Exception uploadBlockBlob " + e.getMessage());
			CAAzureUtils.processException(e);
		}
	}
}
