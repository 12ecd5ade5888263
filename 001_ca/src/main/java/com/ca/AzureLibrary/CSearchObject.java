/*
 * Answers existence questions about one blob or a container, and builds a catalog of a container's
 * blobs. IsObjectExist and IsContainerExist query the service directly. GetObjectSubList walks
 * every item in the container, reads each blob's metadata through a fresh CReadObject, and keys
 * the results by the root property value that CWriteObject stores for names without "/". Storage
 * and runtime failures go to CAAzureUtils handlers.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.ERRORID;
import com.ca.CACloudPluginInterface.JMetaDataList;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.net.URISyntaxException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class CSearchObject extends CCloudObject {

	private static final Logger logger = Logger.getLogger(CSearchObject.class);

	public CSearchObject() {
	}

	public CSearchObject(String objName, CAzurePlugInConfig config)
			throws CCloudException {
		super(objName, config);
	}

	public CSearchObject(CAzurePlugInConfig config) throws CCloudException {
		super(config);
	}

	public Boolean IsObjectExist() throws CCloudException {
		commonValidate();
		boolean returnValue = false;

		try {
			logger.debug(m_szObjName);
			// The debug message itself calls exists(), so each call queries the service twice.
			logger.debug("IsObjectExist check blob exists"
					+ getBlobContainer().getBlockBlobReference(m_szObjName)
							.exists());
			returnValue = getBlobContainer().getBlockBlobReference(m_szObjName)
					.exists();
		} catch (StorageException e) {
			CAAzureUtils.processStorageException(e, m_szObjName);
		} catch (RuntimeException ex) {
			CAAzureUtils.processRuntimeException(ex);
		} catch (URISyntaxException e) {
			// A URISyntaxException is only printed, and the method then returns false.
			e.printStackTrace();
		}

		return returnValue;
	}

	public ERRORID IsContainerExist(String containerName)
			throws CCloudException {
		if (CAAzureUtils.isEmpty(containerName))
			throw new CCloudException(ERRORID.INITALIZATION_ERROR);

		// This stays the result when a caught exception is handled without being rethrown.
		ERRORID returnValue = ERRORID.INVLAID_ARGUMENTS;
		// The vendor type selects the path: AZURE asks the service, CACLOUD returns
		// NOT_IMPLEMENTED, and any other type returns INVLAID_ARGUMENTS.
		if (m_config.getVendorType() == VendorType.AZURE) {
			validateBlobStorageClient();

			logger.debug("check where container exists!");
			try {
				if (getCloudBlobClient().getContainerReference(containerName)
						.exists()) {
					returnValue = ERRORID.BUCKET_EXISTED;
				} else {
					returnValue = ERRORID.BUCKET_NOT_EXISTED;
				}
			} catch (StorageException e) {
				CAAzureUtils.processStorageException(e);
			} catch (RuntimeException ex) {
				CAAzureUtils.processRuntimeException(ex);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			return returnValue;
		} else if (m_config.getVendorType() == VendorType.CACLOUD) {
			return ERRORID.NOT_IMPLEMENTED;
		} else {
			logger.error("Unknown vendor type!");
			return ERRORID.INVLAID_ARGUMENTS;
		}
	}

	@Override
	public TreeMap<String, JMetaDataList> GetObjectSubList(String objName)
			throws CCloudException {

		commonValidate();
		TreeMap<String, JMetaDataList> objDictionary = new TreeMap<String, JMetaDataList>();

		try {

			// Every item in the container is listed; the objName argument does not narrow the
			// listing.
			Iterable<ListBlobItem> blobIterator = getBlobContainer()
					.listBlobs();

			for (ListBlobItem listBlobItem : blobIterator) {

				// Listed items that are not blobs, such as virtual directories, are skipped.
				if (listBlobItem instanceof CloudBlob) {

					CloudBlob blob = (CloudBlob) listBlobItem;

					String blobName = blob.getName();
					// The listed name is URL-decoded before it is used as the object name.
					blobName = CAAzureUtils.decodeURL(blobName);
					CReadObject readObj = new CReadObject(blobName, m_config);

					JMetaDataList objMetaDataList = new JMetaDataList();
					// This costs one attributes request per blob.
					readObj.GetObjectProperties(objMetaDataList);

					if (objMetaDataList.metaDataList.size() != 0
							&& !objDictionary.containsKey(blobName)) {

						for (Map.Entry<String, Object> kvp : objMetaDataList.metaDataList
								.entrySet()) {

							// Only blobs that carry the root property enter the map, keyed by its
							// value. The TreeMap therefore iterates in that value's order, and a
							// later blob with an equal value replaces the earlier entry.
							if (CAAzureUtils.RootPropertyName.equalsIgnoreCase(kvp
									.getKey())) {
								objDictionary.put(kvp.getValue().toString(),
										objMetaDataList);
								break;
							}
						}
					}
				}
			}
		} catch (RuntimeException ex) {

			CAAzureUtils.processRuntimeException(ex);
		}
		return objDictionary;
	}
}
