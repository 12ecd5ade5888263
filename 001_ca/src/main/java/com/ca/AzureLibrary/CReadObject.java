/*
 * Reads a single blob from an Azure Storage container for the cloud-plugin interface.
 * GetObjectProperties downloads the blob's attributes and URL-decodes each user metadata value
 * into the m_metaDataList cache. GetObjectProperty looks names up in that cache. ReadObjectContent
 * is independent of the cache: it downloads the full content on every call, compares it with the
 * stored Content-MD5 when one exists, and copies the requested range. On any exception it sleeps
 * and calls itself again until download_retryCount reaches the retry limit. Failures are passed to
 * CAAzureUtils handlers.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.ERRORID;
import com.ca.CACloudPluginInterface.JMetaDataList;
import com.ca.net.Utilities;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.core.Base64;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads one blob's metadata and content. Metadata is fetched from the service once and then served
 * from m_metaDataList.
 */
public class CReadObject extends CCloudObject {

	private static final Logger logger = Logger.getLogger(CReadObject.class);
	/**
	 * Decoded metadata from the first successful GetObjectProperties call, keyed by metadata name.
	 * It is also the lock object that serializes cache reads and fills.
	 */
	private JMetaDataList m_metaDataList = new JMetaDataList();
	/**
	 * Counts retries of the current ReadObjectContent. It is an instance field, so the recursive
	 * retry calls share it. It is reset to 0 on success, when retries run out and when the sleep
	 * is interrupted.
	 */
	private int download_retryCount = 0;

	public CReadObject() {
	}

	public CReadObject(String objName, CAzurePlugInConfig config)
			throws CCloudException {
		super(objName, config);
	}

	@Override
	public Object GetObjectProperty(String key) throws CCloudException {

		commonValidate();
		Object value = null;
		JMetaDataList metadataList = new JMetaDataList();
		try {
			if (CAAzureUtils.isEmpty(m_szObjName) || CAAzureUtils.isEmpty(key))
				return null;

			// An empty cache means nothing has been fetched yet. GetObjectProperties then fills
			// both the local list and the cache; otherwise the local variable simply aliases the
			// cache.
			if (m_metaDataList.metaDataList.size() == 0)
				GetObjectProperties(metadataList);
			else
				metadataList = m_metaDataList;

			if (metadataList != null
					&& metadataList.metaDataList.size() != 0) {
				// The lookup ignores case and the first match wins, so key "owner" finds a stored
				// "Owner".
				for (Map.Entry<String, Object> temp : metadataList.metaDataList
						.entrySet()) {
					String property = temp.getKey();
					if (key.equalsIgnoreCase(property)) {
						value = temp.getValue();
						break;
					}
				}
			}

			// A missing key and a key whose stored value is null both end in PROPERTY_NOT_FOUND.
			if (value == null) {
				logger.error("Property Not found :- " + key + " of "
						+ m_szObjName);
				throw new CCloudException(ERRORID.PROPERTY_NOT_FOUND);
			}
			return value;
		} catch (RuntimeException ex) {
			CAAzureUtils.processRuntimeException(ex);
		}

		// Reached only when processRuntimeException returns instead of throwing; value then holds
		// whatever was found before the exception.
		return value;

	}

	@Override
	public void GetObjectProperties(JMetaDataList properties)
			throws CCloudException {

		commonValidate();
		if (CAAzureUtils.isEmpty(m_szObjName)) {
			properties = null;
			throw new CCloudException(ERRORID.INVALIDHANDLE);
		}

		logger.debug("GetObjectProperties objName:" + m_szObjName);

		try {
			// Holding the cache's lock means two callers on one instance cannot both find it empty
			// and both fill it.
			synchronized (m_metaDataList) {
				if (m_metaDataList.metaDataList.size() != 0) {
					// The cached entries are merged into the caller's list; entries the caller
					// already had under other keys stay.
					properties.metaDataList.putAll(m_metaDataList.metaDataList);
					logger.debug("GetObjectProperties MetaDataList size "
							+ m_metaDataList.metaDataList.size()
							+ " and content " + properties);
				} else {

					if (null == getBlobContainer()) {
						logger.error("The BlobContainer is null or is not exists!");
						throw new CCloudException(ERRORID.INVALIDHANDLE);
					}

					if (m_metaDataList.metaDataList.size() == 0) {
						CloudBlob blob = getBlobContainer()
								.getBlockBlobReference(m_szObjName);
						logger.debug("Calling downloadAttributes");
						// A fresh blob reference carries no properties or metadata until
						// downloadAttributes loads them from the service, so getMetadata below
						// would otherwise be empty.
						blob.downloadAttributes();
						logger.debug("Downloaded Blob Attributes");
						if (blob != null) {

							logger.debug("Blob Properties from attributes call"
									+ blob.getProperties());
							logger.debug("Blob Properties from attributes call"
									+ blob.getMetadata());
							logger.debug("Blob MetaData from attributes call"
									+ blob.getMetadata());
						}
						HashMap<String, String> metadata = blob.getMetadata();
						if (metadata != null) {
							for (String strKey : metadata.keySet()) {

								String value = metadata.get(strKey);
								// Values are URL-decoded here because
								// CWriteObject.SetObjectProperties URL-encodes them before upload.
								value = CAAzureUtils.decodeURL(value);
								properties.metaDataList.put(strKey, value);
								m_metaDataList.metaDataList
										.put(strKey, value);
							}
						}
					} else {
						properties.metaDataList = m_metaDataList.metaDataList;
					}
				}
			}
		} catch (StorageException e) {
			CAAzureUtils.processStorageException(e, m_szObjName);
		} catch (RuntimeException ex) {
			CAAzureUtils.processRuntimeException(ex);
		} catch (URISyntaxException e) {
			CAAzureUtils.processException(e);
		}
	}

	/**
	 * Downloads the whole blob into memory and then copies it into buffer. On entry size is the
	 * requested length; on return it is the count copied.
	 */
	@Override
	public void ReadObjectContent(byte[] buffer, long offset,
			CARefObject<Long> size) throws CCloudException {
	
		commonValidate();

		if (buffer == null) {
			throw new CCloudException(ERRORID.NULLBUFFER);
		}

		if (logger.isDebugEnabled()) {
			logger.debug(String
					.format("ReadObjectContent is called, object name is %s buffer size is %d and offset is %d",
							m_szObjName, buffer.length, offset));
		}

		// The buffer must hold offset + size bytes; for example, offset 10 and size 90 need a
		// length of at least 100. This is checked before the try, so it is not retried.
		if (buffer.length < (offset + size.argvalue)) {
			throw new CCloudException(ERRORID.NOT_ENOUGH_BUFFER);
		}

		try {
			logger.debug("Downloading Blob " + m_szObjName);
			// A new reference is taken on every attempt, so each retry reloads attributes and
			// content from the service.
			CloudBlob blob = getBlobContainer().getBlockBlobReference(
					m_szObjName);
			logger.debug("Calling downloadAttributes");
			// Loading attributes first makes getProperties().getContentMD5() below return the hash
			// the service stored.
			blob.downloadAttributes();
			logger.debug("Downloaded Blob Attributes");

			ByteArrayOutputStream objStream = new ByteArrayOutputStream();

			BlobRequestOptions blobRequestOptions = new BlobRequestOptions();
			blobRequestOptions
					.setDisableContentMD5Validation(CAAzureConstants.AZURE_BLOB_REQUESTOPTIONS_DISABLECONTENTMD5);

			// The whole blob is downloaded into memory regardless of offset and size, so memory
			// use equals the blob's length.
			blob.download(objStream, null, blobRequestOptions, null);

			String originalBlobMD5 = blob.getProperties().getContentMD5();
			// A blob stored without Content-MD5 skips the integrity check and is copied as
			// downloaded.
			if (!Utilities.isNullOrEmpty(originalBlobMD5)) {
				MessageDigest calcMD5Digest = MessageDigest.getInstance("MD5");
				calcMD5Digest.update(objStream.toByteArray());
				String calcMD5 = Base64.encode(calcMD5Digest.digest());

				// The hash is compared here only when the library's own MD5 validation is
				// disabled. A mismatch throws a StorageException, which the catch below retries
				// like any other failure.
				if (blobRequestOptions.getDisableContentMD5Validation()
						&& !Utilities.isNullOrEmpty(calcMD5)) {
					if (!originalBlobMD5.equals(calcMD5)) {
						throw new StorageException(
								"InvalidMd5",
								String.format(
										"Blob hash mismatch (integrity check failed), Expected value is %s, retrieved %s.",
										originalBlobMD5, calcMD5), 306, null,
								null);
					}
				}
			}

			byte[] content = objStream.toByteArray();
			objStream = null;

			logger.debug("Content length " + content.length);
			logger.debug("Buffer length " + buffer.length);

			// Bytes at indexes offset through copySize-1 are copied to the same index, at most the
			// requested size. For example, a 100-byte buffer, 60-byte content, offset 10 and size
			// 90 copy indexes 10..59 and set size to 50, the count copied.
			int copySize = (int) Math.min(offset + size.argvalue, content.length);

			logger.debug("CopySize " + copySize);

			// Content index i goes to buffer index i. Buffer bytes before offset and after
			// copySize are left unchanged.
			for (int i = (int) offset; i < copySize; i++) {
				buffer[i] = content[i];
			}

			content = null;
			download_retryCount = 0;
			// Math.max keeps size from going negative when the content is shorter than offset. For
			// example, with 5-byte content and offset 10, copySize is 5 and size becomes 0.
			size.argvalue = Math.max(0, copySize - offset);

		} catch (Exception e) {

			logger.debug("Retry Downloading Blob Default retry limit is "
					+ CAAzureConstants.AZURE_BLOB_DOWNLOAD_RETRYLIMIT);

			// With a limit of N, a call makes at most N + 1 attempts: the first plus N recursive
			// retries.
			if (download_retryCount < CAAzureConstants.AZURE_BLOB_DOWNLOAD_RETRYLIMIT) {

				logger.debug("Exception while downloading blob so Retrying download and retry count "
						+ download_retryCount);
				logger.error("Exception details" + e.getMessage());
				download_retryCount += 1;
				try {
					// If the sleep is interrupted, the interrupt is kept and the failure is
					// reported instead of retried.
					Thread.sleep(CAAzureConstants.AZURE_BLOB_DOWNLOAD_RETRYTIME);
				} catch (InterruptedException e1) {
					logger.debug("Excpetion with the thread while downloading");
					Thread.currentThread().interrupt();
					download_retryCount = 0;
					CAAzureUtils.processException(e);
				}
				// The retry repeats the whole method, including the buffer checks, and adds one
				// stack frame per attempt.
				this.ReadObjectContent(buffer, offset, size);

			} else {
				// The counter is cleared before reporting, so the next independent read starts
				// with a full set of retries.
				download_retryCount = 0;
				logger.error("Exception ReadObject " + e.getMessage());
				logger.error("Exception Details " + e.getStackTrace());
				CAAzureUtils.processException(e);
			}
		}
	}
}
