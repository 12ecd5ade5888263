/*
 * Exposes Azure blob storage as plugin calls that return an ERRORID or a CErrorValue instead of
 * throwing. Init parses the configuration XML into the CAzurePlugInConfig that every later call
 * reads, and DeInit closes open objects and drops that config. Objects are opened by name: the
 * name is converted into a handle, and the handle maps, in a map guarded by its own monitor, to a
 * read, write or multipart client that later read, write, metadata and close calls look up by
 * handle. Whole-object helpers open, act and close in a single call, while delete, search, account
 * and CACLOUD service calls build a fresh helper around the config each time and keep no state of
 * their own.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.CErrorValue;
import com.ca.CACloudPluginInterface.CloudPluginCapabilities;
import com.ca.CACloudPluginInterface.ERRORID;
import com.ca.CACloudPluginInterface.JMetaDataList;
import com.ca.azure.AzureMultipartReadClient;
import com.ca.azure.AzureMultipartWriteClient;
import com.ca.net.Utilities;
import com.ca.plugin.model.CCheckLicenseResult;
import com.microsoft.azure.storage.StorageException;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class AzureLibrary {
	private static Logger logger = Logger.getLogger(AzureLibrary.class);
	/**
	 * Open clients keyed by converted handle. Every access locks this map, and an entry stays
	 * until CloseObject or DeInit removes it. CreateObject refuses a handle already present, while
	 * OpenObject reuses it.
	 */
	private HashMap<String, CCloudObject> objectList = null;
	/**
	 * Settings parsed by Init and passed by reference to every client and helper built here. It is
	 * null between DeInit and the next Init.
	 */
	private CAzurePlugInConfig m_Config;

	/**
	 * Starts with an empty config, so getConfig returns an object before Init; Init then fills
	 * this same instance rather than replacing it.
	 */
	public AzureLibrary() {
		objectList = new HashMap<String, CCloudObject>();
		m_Config = new CAzurePlugInConfig();
	}

	public CAzurePlugInConfig getConfig() {
		return m_Config;
	}

	/**
	 * Only a bad container name or a thrown exception changes the code from NOERROR. A false
	 * result from CheckConnectivity is merely not logged, so Init can still succeed when storage
	 * is unreachable.
	 */
	public ERRORID Init(String cfgXML, String szInstallatioPath) {
		ERRORID returnValue = ERRORID.NOERROR;
		try {
			logger.debug("Init Is called");
			// Fills the config this instance holds; after DeInit a new one.
			if (m_Config == null) {
				m_Config = new CAzurePlugInConfig();
			}
			CAAzureUtils.parseConfigXML(cfgXML, m_Config);
			// The proxy of the config reaches the CACloud web-service calls through CAProxySelector.
			CAAzureUtils.registerProxy(m_Config);
			/**
			 * To check the bucket name.
			 */
			if(m_Config != null) {
				CAzureMiscFunctions misObj = new CAzureMiscFunctions(m_Config);
				logger.debug("Validating bucket name " + m_Config.getContainerName());
				// A null container name skips validation and goes straight to the connectivity
				// check. A CACloud name (machine#archiveSet) is no Azure name: the SAS names the container.
				if ((m_Config.getContainerName() != null) && m_Config.getVendorType() != VendorType.CACLOUD
						&& !misObj.validateContainerName(m_Config.getContainerName())) {
					logger.debug("InValid bucket name " + m_Config.getContainerName());
					logger.error("The containerName is not validate:" + m_Config.getContainerName());
					// This is the only path that returns without trying connectivity.
					returnValue = ERRORID.INVALID_BUKET_NAME;
				} else {
					logger.debug("Valid bucket name " + m_Config.getContainerName());
					if (misObj.CheckConnectivity()) {
						logger.debug("CheckConnectivity is existed");
					}
				}
			} else {
				logger.debug("Init called, m_Config is null");
			}
		} catch (CCloudException ex) {
			logger.error(ex.getMessage(), ex);
			returnValue = ex.ErrorValue.ErrorId;
		} catch (RuntimeException ex) {
			logger.error(ex.getMessage(), ex);
			CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
			oException.ErrorValue.ErrorMsg = ex.getMessage();
			returnValue = oException.ErrorValue.ErrorId;
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			returnValue = ERRORID.UNKNOWN_ERROR;
		}
		return returnValue;
	}

	public ERRORID DeInit() {
		ERRORID returnValue = ERRORID.NOERROR;
		try {
			// Open entries are closed as failed writes, so their streams and uploads are released.
			synchronized (objectList) {
				if (objectList != null) {
					// closeObject runs while the map lock is held, so other threads that touch the
					// map wait until every close has finished.
					for (Map.Entry<String, CCloudObject> entry : objectList.entrySet()) {
						try {
							entry.getValue().closeObject(entry.getKey(), false);
						} catch (CCloudException ex) {
							logger.error(ex.getMessage(), ex);
						}
					}
					// Cleared only after every entry was tried, so each handle returned before
					// DeInit is invalid afterwards.
					objectList.clear();
				}
			}
			// Recreated by the next Init; until then methods that read m_Config directly, such as
			// GetRegions, end in UNKNOWN_ERROR.
			m_Config = null;
			logger.debug("DeInit called, m_Config is null");
		} catch (RuntimeException e) {
			logger.error(e.getMessage(), e);
			CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
			oException.ErrorValue.ErrorMsg = e.getMessage();
			returnValue = oException.ErrorValue.ErrorId;
		}
		return returnValue;
	}

	/**
	 * A null metadata list selects the plain CWriteObject path of the overload below.
	 */
	public ERRORID CreateObject(String objName, StringBuilder objectHandle) {
		return CreateObject(objName, null, objectHandle);
	}

	/**
	 * A non-null meta, even an empty one, selects a multipart upload that is started here; a null
	 * meta creates a plain CWriteObject. The handle is written into objectHandle only on success,
	 * and it is inserted at index 0, so callers pass an empty builder. For example, with an empty
	 * builder and a valid name, the builder ends up holding exactly the converted name.
	 */
	public ERRORID CreateObject(String objName, JMetaDataList meta,
			StringBuilder objectHandle) {
		ERRORID returnValue = ERRORID.NOERROR;
		try {
			if (CAAzureUtils.isEmpty(objName)) {
				logger.error("The object name is empty!");
				returnValue = ERRORID.INVALID_OBJECT_NAME;			
				return returnValue;
			}
			// The converted name is both the map key and the handle handed back, so two names that
			// convert to the same string share a single entry.
			String objHandle = CAAzureUtils.StringConversionforAzure(objName);
			synchronized (objectList) {
				if (!objectList.containsKey(objHandle)) {
					CCloudObject cloudObj = null;
					if(meta != null){
						cloudObj = new AzureMultipartWriteClient(m_Config,
								objHandle);
						HashMap<String, String> objMetaData = null;
						// With an empty list, objMetaData stays null and initiateMultipartUpload
						// receives null rather than an empty map.
						if(meta.metaDataList.size() > 0) {
							objMetaData = new HashMap<>();
							for (Map.Entry<String, Object> temp : meta.metaDataList
									.entrySet()) {
								logger.debug("Set MetaData to properties Key is " + temp.getKey() + " Value is " + temp.getValue());
								// Each value is cast to String. A value of any other type throws
								// ClassCastException, which the RuntimeException branch turns into
								// UNKNOWN_ERROR.
								objMetaData.put(temp.getKey(), (String) temp.getValue());
							}
						}
						ERRORID error = ((AzureMultipartWriteClient)cloudObj).initiateMultipartUpload(objMetaData);
						// When the upload fails to start, the client is not put in the map and its
						// error is returned as is.
						if(ERRORID.NOERROR != error){
							return error;
						}
					} else{
						cloudObj = new CWriteObject(objHandle, m_Config, objName);
					}
					objectList.put(objHandle, cloudObj);
					objectHandle.insert(0, objHandle);
				} else {
					// The existing entry is left untouched, and objectHandle is not written.
					returnValue = ERRORID.OBJECT_OPENED_ALREADY;					
				}
			}
		} catch (CCloudException ex) {
			CAAzureUtils.PrintStackTrace(ex);
			returnValue = ex.ErrorValue.ErrorId;
		} catch (RuntimeException ex) {
			logger.error(ex.getMessage(), ex);
			CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
			oException.ErrorValue.ErrorMsg = ex.getMessage();
			CAAzureUtils.PrintStackTrace(oException);
			returnValue = oException.ErrorValue.ErrorId;
		}
		return returnValue;
	}

	/**
	 * Never multipart: always builds a CWriteObject that carries flag and is marked as an update
	 * or not. The whole-object write helpers below create their objects through this overload.
	 */
	public ERRORID CreateObject(String objName, StringBuilder objectHandle,
			long flag, boolean update) {
		logger.debug(MessageFormat.format(
				"objName:{0}, objHandle:{1}, flag:{2}, update:{3}",
				objName, objectHandle, flag, update));
		ERRORID returnValue = ERRORID.NOERROR;
		try {
			if (CAAzureUtils.isEmpty(objName)) {
				logger.error("The object name is empty!");
				returnValue = ERRORID.INVALID_OBJECT_NAME;		
				return returnValue;
			}
			String objHandle = CAAzureUtils.StringConversionforAzure(objName);
			synchronized (objectList) {
				if (!objectList.containsKey(objHandle)) {
					CWriteObject writeObj = new CWriteObject(objHandle, m_Config, objName, flag);
					writeObj.setUpdate(update);
					objectList.put(objHandle, writeObj);
					objectHandle.insert(0, objHandle);
				} else {
					returnValue = ERRORID.OBJECT_OPENED_ALREADY;			
				}
			}
		} catch (CCloudException ex) {
			returnValue = ex.ErrorValue.ErrorId;
			CAAzureUtils.PrintStackTrace(ex);
		} catch (RuntimeException ex) {
			logger.error(ex.getMessage(), ex);
			CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
			oException.ErrorValue.ErrorMsg = ex.getMessage();
			CAAzureUtils.PrintStackTrace(oException);
			returnValue = oException.ErrorValue.ErrorId;
		}
		logger.debug(returnValue);
		return returnValue;
	}

	/**
	 * Behaves exactly like CreateObject(objName, objectHandle): a plain CWriteObject keyed by the
	 * converted name.
	 */
	public ERRORID CreateCachedObject(String objName, StringBuilder objHandle) {
		return CreateObject(objName, objHandle);
	}

	/**
	 * Takes a handle returned by a create or open call, not a name. The lookup runs under the map
	 * lock, but the write runs outside it, so a slow upload does not block other handles. size is
	 * passed to the client unchecked.
	 */
	public final ERRORID WriteObject(String objHandle, byte[] buffer, long size) {
		ERRORID eReturnError = ERRORID.NOERROR;
		CCloudObject writeObj = null;
		try {
			// A null or empty handle returns before the map is touched.
			if ((objHandle == null) || objHandle.length() <= 0) {
				eReturnError = ERRORID.INVALIDHANDLE;
				return eReturnError;
			}

			synchronized (objectList) {
				writeObj = objectList.get(objHandle);
			}

			if (writeObj != null) {
				writeObj.WriteObject(buffer, size);
			} else {
				eReturnError = ERRORID.INVALIDHANDLE;
			}

		} catch (CCloudException ex) {

			logger.error(ex.getMessage(), ex);
			// Any failure closes the handle as a failed write, so a multipart upload is dropped,
			// not committed. Later calls with it get INVALIDHANDLE until the object is created or
			// opened again.
			CloseObject(objHandle, false);
			eReturnError = ex.ErrorValue.ErrorId;
		} catch (RuntimeException ex) {
			logger.error(ex.getMessage(), ex);
			CloseObject(objHandle, false);
			CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
			oException.ErrorValue.ErrorMsg = ex.getMessage();
			eReturnError = oException.ErrorValue.ErrorId;
		}

		return eReturnError;
	}

	/**
	 * Uses the plain CReadObject client.
	 */
	public final ERRORID OpenObject(String objName, StringBuilder objectHandle) {
		return OpenObject(objName, objectHandle, false);
	}

	/**
	 * Unlike CreateObject, an already open handle is reused rather than refused, and the handle is
	 * returned in both cases. The client is built while the map lock is held; its constructor can
	 * throw URISyntaxException or StorageException, which map to UNKNOWN_ERROR.
	 */
	public final ERRORID OpenObject(String objName, StringBuilder objectHandle, boolean useMultipart) {
		logger.debug("objName:" + objName);
		ERRORID eReturnError = ERRORID.NOERROR;
		try {
			if (CAAzureUtils.isEmpty(objName)) {
				eReturnError = ERRORID.INVALID_OBJECT_NAME;
				return eReturnError;
			} 
			// Checked after the name, so an empty name reports INVALID_OBJECT_NAME even when
			// objectHandle is also null.
			if (objectHandle == null) {
				eReturnError = ERRORID.PROVIDER_PROGRAMMING_ERROR;
				return eReturnError;
			}
			String objHandle = CAAzureUtils.StringConversionforAzure(objName);
			synchronized (objectList) {
				CCloudObject cloudObj = null;
				if (!objectList.containsKey(objHandle)) {
					if (useMultipart) {
						cloudObj = new AzureMultipartReadClient(objHandle, m_Config);
					} else {
						cloudObj = new CReadObject(objHandle, m_Config);
					}
					objectList.put(objHandle, cloudObj);
					if (logger.isDebugEnabled()) {
						logger.debug("Object handle:" + objHandle);
					}
				} else {
					// The stored client is kept even when it is a write client, or a read client
					// of the other kind than useMultipart asks for.
					logger.debug("Object is already opened");
				}
			}
			// Written outside the lock and only after the entry exists, so a non-empty builder
			// means the handle is in the map.
			objectHandle.insert(0, objHandle);
		} catch (CCloudException ex) {
			eReturnError = ex.ErrorValue.ErrorId;
			CAAzureUtils.PrintStackTrace(ex);
		} catch (URISyntaxException | StorageException | RuntimeException ex) {
			logger.error(ex.getMessage(), ex);
			CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
			oException.ErrorValue.ErrorMsg = ex.getMessage();
			CAAzureUtils.PrintStackTrace(oException);
			eReturnError = oException.ErrorValue.ErrorId;
		}
		return eReturnError;
	}

	/**
	 * Delegates to the client stored for the handle. size is passed by reference to
	 * ReadObjectContent, and what it holds on return is set by that client. On any failure the
	 * handle is closed through the one-argument CloseObject, which passes true, and is removed
	 * from the map, so the caller must open the object again.
	 */
	public final ERRORID ReadObject(String objHandle, byte[] buffer, long offset,
			CARefObject<Long> size) {
		ERRORID eReturnError = ERRORID.NOERROR;
		if(CAAzureUtils.isEmpty(objHandle)) {
			logger.error("The object handler is empty!");
			return ERRORID.INVALIDHANDLE;
		} 
		CCloudObject readObject = null;
		try {
			synchronized (objectList) {
				readObject = objectList.get(objHandle);
			}

			if (readObject != null) {
				readObject.ReadObjectContent(buffer, offset, size);
			} else {
				eReturnError = ERRORID.INVALIDHANDLE;
			}
		} catch (CCloudException ex) {
			logger.error("Read Object failed, message" + ex.getMessage(), ex);
			CloseObject(objHandle);
			return ex.ErrorValue.ErrorId;
		} catch (RuntimeException ex) {
			logger.error("Read Object failed, message:" + ex.getMessage(), ex);
			CloseObject(objHandle);
			CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
			oException.ErrorValue.ErrorMsg = ex.getMessage();
			eReturnError = oException.ErrorValue.ErrorId;
		}

		return eReturnError;
	}

	/**
	 * Opens, reads, fetches the named properties and closes, all in one call. An empty name
	 * returns INVALIDHANDLE rather than INVALID_OBJECT_NAME. For example, with metaData {k1, k2},
	 * the keys are fetched in order into metaDataList; if k2 fails, the loop stops, k1 stays in
	 * the list and k2's error code is returned.
	 */
	public ERRORID ReadObject(String objName, byte[] buffer, long offset,
			CARefObject<Long> size, String[] metaData,
			JMetaDataList metaDataList) {
		ERRORID returnError = ERRORID.NOERROR;
		StringBuilder objHandle = new StringBuilder();
		try {

			// Checked first because size.argvalue is read for the log line below.
			if (size == null) {
				returnError = ERRORID.INVLAID_ARGUMENTS;
				return returnError;
			}

			if (CAAzureUtils.isEmpty(objName)) {
				returnError = ERRORID.INVALIDHANDLE;
				return returnError;
			}
			if ((metaData == null) || (metaDataList == null)) {
				logger.debug("Metadata is passed null   " + objName);
			}
			logger.debug("ReadObject is Started size " + size.argvalue);
			// A name that another caller holds open is refused, as CreateObject does, so that
			// caller's entry is neither read through nor closed here.
			synchronized (objectList) {
				if (objectList.containsKey(CAAzureUtils.StringConversionforAzure(objName))) {
					return ERRORID.OBJECT_OPENED_ALREADY;
				}
			}
			// OpenObject writes the handle only once the entry exists, so an empty builder below
			// means nothing was opened and there is nothing to close.
			returnError = OpenObject(objName, objHandle);
			String strObjHandle = objHandle.toString();
			if (CAAzureUtils.isEmpty(strObjHandle)) {
				logger.debug("Open Object is failed:" + strObjHandle);
				return returnError;
			}
			// On a failed read, the inner ReadObject has already closed and removed the handle.
			// The CloseObject below then finds no entry and returns NOERROR without doing
			// anything.
			returnError = ReadObject(strObjHandle, buffer, offset, size);
			if (returnError == ERRORID.NOERROR) {
				if ((metaData != null) && (metaDataList != null)) {
					for (int i = 0; i < metaData.length; i++) {
						CObjectPropertyValue value = new CObjectPropertyValue();
						returnError = GetObjectMetaData(strObjHandle,
								metaData[i], value);
						if ((value == null) || (returnError != ERRORID.NOERROR)) {
							logger.debug("GetObjectMetaData is failed:"
									+ objName + " Error ID:" + returnError);
							// The first failing key stops the loop, and its code becomes the
							// method's result.
							break;
						} 
						metaDataList.metaDataList.put(metaData[i],
								value.getValue());
					}
				} else {
					logger.debug("Metadata is passed null:" + objName);
				}
			} else {
				logger.error("Read Object is Failed:" + returnError);
			}
			// Closed with success true whatever happened. Its result is ignored, so returnError
			// keeps the outcome of the read or metadata step.
			CloseObject(strObjHandle);
		} catch (RuntimeException ex) {
			logger.error("Read Object failed" + ex.getMessage(), ex);
			returnError = ERRORID.UNKNOWN_ERROR;
		}
		return returnError;
	}

	/**
	 * The name is converted to a handle inside ReadObject.
	 */
	public ERRORID ReadObjectByName(String objName, byte[] buffer, long offset,
			CARefObject<Long> size, String[] metaData,
			JMetaDataList metaDataList) {
		return ReadObject(objName, buffer, offset, size, metaData, metaDataList);
	}

	/**
	 * Same as ReadObjectByName: the argument is treated as a name and converted, not looked up as
	 * an open handle.
	 */
	public ERRORID ReadObjectByHandle(String objName, byte[] buffer, long offset,
			CARefObject<Long> size, String[] metaData,
			JMetaDataList metaDataList) {
		return ReadObject(objName, buffer, offset, size, metaData, metaDataList);
	}

	/**
	 * Passes isWriteSuccess true. The read paths above close through this form as well.
	 */
	public final ERRORID CloseObject(String objHandle) {
		return CloseObject(objHandle, true);
	}

	/**
	 * The entry is removed before closeObject runs, so the handle is gone from the map even when
	 * closing throws. Both steps run under the map lock. An empty handle returns INVALIDHANDLE,
	 * but an unknown handle returns NOERROR.
	 */
	public final ERRORID CloseObject(String objHandle, boolean isWriteSuccess) {
		ERRORID eReturnError = ERRORID.NOERROR;

		if (CAAzureUtils.isEmpty(objHandle)) {
			eReturnError = ERRORID.INVALIDHANDLE;
			return eReturnError;
		}

		try {
			CCloudObject cldObj = null;
			synchronized (objectList) {
				cldObj = objectList.get(objHandle);
				if (cldObj != null) {
					objectList.remove(objHandle);
					cldObj.closeObject(objHandle, isWriteSuccess);
				}
			}
		} catch (RuntimeException ex) {
			logger.error("CloseObject failed, message:" + ex.getMessage(), ex);
			CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
			oException.ErrorValue.ErrorMsg = ex.getMessage();
			eReturnError = oException.ErrorValue.ErrorId;
		} catch (CCloudException e) {
			eReturnError = e.ErrorValue.ErrorId;
		}
		return eReturnError;
	}

	/**
	 * Uses the default flag and is not an update.
	 */
	public ERRORID WriteObject(String objName, byte[] buffer, long size,
			JMetaDataList metaData, StringBuilder objectHandle) {
		logger.debug("objName:" + objName + " size:" + size + " metaData:" + metaData);
		return WriteObject(objName, buffer, size, metaData, objectHandle, CAAzureConstants.DATA_FLAG_DEFAULT, false);
	}

	/**
	 * Whole-object write: create, set each metadata entry, write the buffer once, then close with
	 * success true. The create goes through the non-multipart overload, so the data always goes to
	 * a CWriteObject. When the create reports OBJECT_OPENED_ALREADY, the local builder stays
	 * empty, so the close at the end does not touch the other caller's entry.
	 */
	public ERRORID WriteObject(String objName, byte[] buffer, long size, JMetaDataList metaData, StringBuilder objectHandle, long flag, boolean update) {
		logger.debug("objName:" + objName + " size:" + size + " metaData:" + metaData + ", flag=" + flag);
		StringBuilder objHandle = new StringBuilder();
		ERRORID eReturnError = ERRORID.NOERROR;
		try {
			eReturnError = CreateObject(objName, objHandle, flag, update);
			logger.debug(objHandle.toString());
			if (objHandle != null && eReturnError == ERRORID.NOERROR) {
				if (metaData != null) {
					for (Map.Entry<String, Object> temp : metaData.metaDataList.entrySet()) {
						// Entries are set in turn, and eReturnError holds the latest result. A
						// failed set closes and removes the handle, after which the write below
						// finds no entry and returns INVALIDHANDLE.
						eReturnError = SetObjectMetaData(objHandle.toString(), temp);
					}
				} else {
					logger.debug("No meta Data Set for the object"+ objHandle.toString());
				}

				// A failed write has already closed the handle as failed inside WriteObject, so
				// the close below finds nothing left to close.
				eReturnError = WriteObject(objHandle.toString(), buffer, size);
				if (eReturnError == ERRORID.NOERROR) {
					logger.debug(objectHandle.toString());
					// objectHandle gets the handle only when the write succeeded, although the
					// object itself is closed just below.
					objectHandle.insert(0, objHandle.toString());
				}
			}
			logger.debug(eReturnError);
			CloseObject(objHandle.toString());
		} catch (RuntimeException ex) {
			logger.error("WriteObject failed, message:" + ex.getMessage(), ex);
			CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
			oException.ErrorValue.ErrorMsg = ex.getMessage();
			eReturnError = oException.ErrorValue.ErrorId;
		}
		return eReturnError;
	}

	/**
	 * Rewrites objName with update set. The handle that this write produces goes into a local
	 * builder and is not passed back to the caller.
	 */
	public ERRORID UpdateCachedObjectByHandle(String objHandle, String objName,
			byte[] buffer, long size, JMetaDataList metaData) {
		ERRORID returnValue = ERRORID.NOERROR;
		try {
			StringBuilder objHdle = new StringBuilder();
			returnValue = WriteObject(objName, buffer, size, metaData, objHdle,
					CAAzureConstants.DATA_FLAG_DEFAULT, true);

		} catch (RuntimeException ex) {
			logger.error(
					"UpdateCachedObjectByHandle failed, message:"
							+ ex.getMessage(), ex);
			returnValue = ERRORID.UNKNOWN_ERROR;
		}
		return returnValue;
	}

	/**
	 * Same as the five-argument WriteObject, with the default flag and no update.
	 */
	public ERRORID WriteCachedObject(String objName, byte[] buffer, long size,
			JMetaDataList metaData, StringBuilder objHandle) {
		ERRORID returnValue = ERRORID.NOERROR;
		try {
			returnValue = WriteObject(objName, buffer, size, metaData,
					objHandle, CAAzureConstants.DATA_FLAG_DEFAULT, false);

		} catch (RuntimeException ex) {
			logger.error("WriteCacheObject failed, message:" + ex.getMessage(),
					ex);
			returnValue = ERRORID.UNKNOWN_ERROR;
		}
		return returnValue;
	}

	/**
	 * Uses the default flag; see the overload below.
	 */
	public final ERRORID UpdateObject(String oldObjectHandle, String objName,
			byte[] buffer, long size, JMetaDataList metadatList,
			StringBuilder newObjectHandle) {
		return UpdateObject(oldObjectHandle, objName, buffer, size, metadatList, newObjectHandle, CAAzureConstants.DATA_FLAG_DEFAULT);
	}

	/**
	 * Rewrites objName in one call with update true. newObjectHandle receives the new handle only
	 * on success.
	 */
	public final ERRORID UpdateObject(String oldObjectHandle, String objName,
			byte[] buffer, long size, JMetaDataList metadatList,
			StringBuilder newObjectHandle, long flag) {
		ERRORID eReturnError = ERRORID.NOERROR;
		try {
			eReturnError = WriteObject(objName, buffer, size, metadatList,
					newObjectHandle, flag, true);
		} catch (RuntimeException ex) {
			logger.error(ex.getMessage(), ex);
			eReturnError = ERRORID.UNKNOWN_ERROR;
		}
		return eReturnError;
	}

	/**
	 * Sets one property on an open object. Any failure closes and removes the handle, so a caller
	 * that continues must open or create the object again.
	 */
	public ERRORID SetObjectMetaData(String objHandle, String szKey,
			String value) {
		ERRORID eReturnError = ERRORID.NOERROR;

		try {
			CCloudObject cloudObject = null;
			synchronized (objectList) {
				cloudObject = objectList.get(objHandle);
			}

			if (cloudObject != null) {
				 logger.debug("SetMetaData Key " + szKey + "Value " + value);
				cloudObject.SetObjectProperties(szKey, value);
			} else {
				eReturnError = ERRORID.INVALIDHANDLE;
			}
		} catch (CCloudException ex) {
			logger.error(ex.getMessage(), ex);
			CloseObject(objHandle);
			eReturnError = ex.ErrorValue.ErrorId;
		} catch (RuntimeException ex) {		
			logger.error(ex.getMessage(), ex);
			CloseObject(objHandle);
			CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
			oException.ErrorValue.ErrorMsg = ex.getMessage();
			logger.error(ex.getMessage(), ex);
			eReturnError = oException.ErrorValue.ErrorId;
		}
		return eReturnError;
	}

	/**
	 * The value is converted with toString, so a null value throws NullPointerException. That
	 * closes the handle and ends as UNKNOWN_ERROR.
	 */
	public ERRORID SetObjectMetaData(String objHandle,
			Map.Entry<String, Object> metaData) {
		ERRORID eReturnError = ERRORID.NOERROR;
		try {
			CCloudObject cloudObject = null;
			synchronized (objectList) {
				cloudObject = objectList.get(objHandle);
			}

			if (cloudObject != null) {
				cloudObject.SetObjectProperties(metaData.getKey(), metaData
						.getValue().toString());
			} else {
				eReturnError = ERRORID.INVALIDHANDLE;
			}
		} catch (CCloudException ex) {
			logger.error(ex.getMessage(), ex);
			CloseObject(objHandle);
			eReturnError = ex.ErrorValue.ErrorId;
		} catch (RuntimeException ex) {
			logger.debug(ex.getMessage(), ex);
			CloseObject(objHandle);
			CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
			oException.ErrorValue.ErrorMsg = ex.getMessage();
			eReturnError = oException.ErrorValue.ErrorId;
		}
		return eReturnError;
	}

	/**
	 * Rewrites by name with update true and the default flag; the handle produced stays local.
	 */
	public final ERRORID UpdateCachedObjectByName(String objName, byte[] buffer,
			long size, JMetaDataList metaDataList) {
		ERRORID eReturnError = ERRORID.NOERROR;
		StringBuilder objHandle = new StringBuilder();
		try {
			eReturnError = WriteObject(objName, buffer, size, metaDataList,
					objHandle, CAAzureConstants.DATA_FLAG_DEFAULT, true);
		} catch (RuntimeException ex) {
			logger.error(ex.getMessage(), ex);
			CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
			oException.ErrorValue.ErrorMsg = ex.getMessage();
			eReturnError = oException.ErrorValue.ErrorId;
		}

		return eReturnError;
	}


	/**
	 * Only a name that passes validation reaches storage. An invalid name returns
	 * INVALID_BUKET_NAME without sending any request.
	 */
	public final ERRORID IsValidContainer(String containerName) {
		logger.debug("check whether container exists, containerName is:"+containerName);
		ERRORID eReturnError = ERRORID.NOERROR;
		try {
			CAzureMiscFunctions miscObj = new CAzureMiscFunctions(m_Config);
			if (miscObj.validateContainerName(containerName)) {
				CSearchObject srcObj = new CSearchObject(m_Config);
				eReturnError = srcObj.IsContainerExist(containerName);
			} else {
				logger.error("The containerName is not validate:"
						+ containerName);
				eReturnError = ERRORID.INVALID_BUKET_NAME;
			}
		} catch (CCloudException e) {
			logger.error(e.getMessage(), e);
			eReturnError = e.ErrorValue.ErrorId;
		} catch (RuntimeException ex) {
			logger.error(ex.getMessage(), ex);
			CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
			oException.ErrorValue.ErrorMsg = ex.getMessage();
			eReturnError = oException.ErrorValue.ErrorId;
		}
		return eReturnError;
	}


	/**
	 * An empty handle returns UNKNOWN_ERROR rather than INVALIDHANDLE, and an empty key or a null
	 * value holder returns INVALID_PROPERTY_NAME. The property is stored as its toString form, so
	 * a null property throws NullPointerException, closes the handle and gives UNKNOWN_ERROR.
	 */
	public final ERRORID GetObjectMetaData(String objHandle, String metaDataName,
			CObjectPropertyValue value) {
		ERRORID eReturnError = ERRORID.NOERROR;
		try {
			if (CAAzureUtils.isEmpty(objHandle)) {
				eReturnError = ERRORID.UNKNOWN_ERROR;
				return eReturnError;
			}
			if (CAAzureUtils.isEmpty(metaDataName) || value == null) {
				eReturnError = ERRORID.INVALID_PROPERTY_NAME;
				return eReturnError;
			}

			CCloudObject readObject = null;
			synchronized (objectList) {
				readObject = objectList.get(objHandle);
			}

			if (readObject != null && value != null) {
				logger.debug("Key Name:"+metaDataName);
				value.setValue(readObject
						.GetObjectProperty(metaDataName).toString());
			} else {
				// For an unknown handle, every open handle is logged for comparison before
				// INVALIDHANDLE is returned.
				synchronized (objectList) {
					for (Map.Entry<String, CCloudObject> temp : objectList
							.entrySet()) {
						logger.debug("Object Handles:- " + temp.getKey());
					}
					logger.debug("CloudObject Value :- " + value);
				}
				eReturnError = ERRORID.INVALIDHANDLE;
			}
		} catch (CCloudException exception) {
			logger.error("Exception  " + exception.ErrorValue.ErrorId);
			CloseObject(objHandle);
			eReturnError = exception.ErrorValue.ErrorId;
			logger.error(exception.getMessage(), exception);
		} catch (RuntimeException ex) {
			logger.error(ex.getMessage(), ex);
			CloseObject(objHandle);
			CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
			oException.ErrorValue.ErrorMsg = ex.getMessage();
			eReturnError = oException.ErrorValue.ErrorId;
		}
		return eReturnError;
	}


	/**
	 * Takes a name; DeleteObject converts it.
	 */
	public ERRORID DeleteObjectByName(String objName) {
		if(logger.isDebugEnabled()) {
			logger.debug("Delete object, objName=" + objName);
		}
		return DeleteObject(objName);
	}

	/**
	 * Converts its argument even though it is called a handle, and deletes it through a fresh
	 * CDeleteObject. objectList is never touched, so an open entry for the same name stays in the
	 * map.
	 */
	public ERRORID DeleteObject(String  objHandle) {
		ERRORID eReturnError = ERRORID.NOERROR;
		objHandle = CAAzureUtils.StringConversionforAzure(objHandle);
		try {
			logger.debug("Delete object, objHandle=" + objHandle);
			CCloudObject deletObj = new CDeleteObject(objHandle, m_Config);
			deletObj.DeleteObject();
		} catch (CCloudException ex) {
			logger.error(ex.getMessage(), ex);
			eReturnError = ex.ErrorValue.ErrorId;
		} catch (RuntimeException ex) {
			logger.error(ex.getMessage(), ex);
			eReturnError = ERRORID.UNKNOWN_ERROR;
		}

		return eReturnError;
	}

	public ERRORID DeleteCachedObject(String objName) {
		if(logger.isDebugEnabled()) {
			logger.debug("Delete cached object, objName=" + objName);
		}
		// The name is converted here, and DeleteObject converts the result a second time.
		String objHandle = CAAzureUtils.StringConversionforAzure(objName);
		return DeleteObject(objHandle);
	}

	public ERRORID DeleteObjectByHandle(String objHandle) {
		return DeleteObject(objHandle);
	}
	
	/**
	 * Deletes in order and stops at the first failure. For example, with [a, b, c] where b fails,
	 * a is deleted, c is not tried, and b's code is returned. A null array returns NOERROR.
	 */
	public ERRORID DeleteObjectByHandle(String[] objHandles) {
		ERRORID eReturnError = ERRORID.NOERROR;
		try {
			if (objHandles != null) {
				for (String objHandle : objHandles) {
					eReturnError = DeleteObject(objHandle);
					if (eReturnError != ERRORID.NOERROR) {
						logger.debug("DeleteObjectByHandle is failed"+ eReturnError);
						return eReturnError;
					}
				}
			} else {
				logger.debug("The objHandles is null!");
			}

		} catch (RuntimeException ex) {
			logger.error(ex.getMessage(), ex);
			eReturnError = ERRORID.UNKNOWN_ERROR;
		}
		return eReturnError;
	}

	public ERRORID DeleteCachedObjectByName(String objName) {
		String objHandle = CAAzureUtils.StringConversionforAzure(objName);
		return DeleteObject(objHandle);
	}


	public ERRORID GetObjectSubList(String objName,
			TreeMap<String, JMetaDataList> retObjects) {
		ERRORID returnValue = ERRORID.NOERROR;
		try {
			String objHandle = CAAzureUtils.StringConversionforAzure(objName);
			CSearchObject srchObject = new CSearchObject(m_Config);
			// The search results are merged with putAll, so matching keys are replaced and other
			// entries are kept. A null retObjects throws and ends as UNKNOWN_ERROR.
			retObjects.putAll(srchObject.GetObjectSubList(objHandle));
		} catch (CCloudException ex) {
			logger.error(ex.getMessage(), ex);
			returnValue = ex.ErrorValue.ErrorId;
		} catch (RuntimeException ex) {
			logger.error(ex.getMessage(), ex);
			returnValue = ERRORID.UNKNOWN_ERROR;
		}
		return returnValue;
	}


	/**
	 * result is written only when the search returns. When an error is returned, result keeps
	 * whatever the caller put in it.
	 */
	public ERRORID IsObjectExist(String  objName, CARefObject<Boolean> result) {
		ERRORID eReturnError = ERRORID.NOERROR;
		try {
			if(CAAzureUtils.isEmpty(objName)){
				logger.error("The object name is empty!");
				eReturnError = ERRORID.INVALID_OBJECT_NAME;
				return eReturnError;
			} 
			if(result == null) {
				logger.error("The result object to hold the value is null");
				eReturnError = ERRORID.INVLAID_ARGUMENTS;
				return eReturnError;
			}
			String objHandle = CAAzureUtils.StringConversionforAzure(objName);
			CSearchObject srhObject = new CSearchObject(objHandle, m_Config);
			logger.debug(objHandle);
			//this should return false if object doesnt exist
			result.argvalue = srhObject.IsObjectExist();
			logger.debug(result.argvalue);
		}catch (CCloudException ex) {
			logger.error(ex.getMessage(), ex);
			return ex.ErrorValue.ErrorId;
		}catch (RuntimeException ex) {
			logger.error(ex.getMessage(), ex);
			eReturnError = ERRORID.UNKNOWN_ERROR;
		}
		return eReturnError;
	}

	/**
	 * Fills metaData from the open client. Any failure closes and removes the handle.
	 */
	public final ERRORID GetObjectMetaData(String objHandle, JMetaDataList metaData) {
		ERRORID eReturnError = ERRORID.NOERROR;
		try {
			CCloudObject readObject = null;
			synchronized (objectList) {
				readObject = objectList.get(objHandle);
			}

			if (readObject != null) {
				readObject.GetObjectProperties(metaData);
			} else {
				eReturnError = ERRORID.INVALIDHANDLE;
			}

		} catch (CCloudException ex) {
			logger.error(ex.getMessage(), ex);
			CloseObject(objHandle);
			eReturnError = ex.ErrorValue.ErrorId;
		} catch (RuntimeException ex) {
			logger.error(ex.getMessage(), ex);
			CloseObject(objHandle);
			eReturnError = ERRORID.UNKNOWN_ERROR;
		}
		return eReturnError;
	}


	/**
	 * Unlike Init, a false connectivity result is reported here, as UNKNOWN_ERROR.
	 */
	public final ERRORID CheckConnectivity() {
		ERRORID eReturnError = ERRORID.NOERROR;
		try {
			CAzureMiscFunctions misObj = new CAzureMiscFunctions(m_Config);
			if (misObj.CheckConnectivity()) {
				logger.debug("Connectivity is existed");
				eReturnError = ERRORID.NOERROR;
			} else {
				logger.error("Connectivity return false.");
				eReturnError = ERRORID.UNKNOWN_ERROR;
			}
		} catch (CCloudException ex) {
			logger.error(ex.getMessage(), ex);
			eReturnError = ex.ErrorValue.ErrorId;
		} catch(RuntimeException ex) {
			logger.error(ex.getMessage(), ex);
			eReturnError = ERRORID.UNKNOWN_ERROR;
		}
		return eReturnError;
	}

	/**
	 * A null objectSize throws on assignment and ends as UNKNOWN_ERROR.
	 */
	public final ERRORID GetAllObjectsSize(CARefObject<Long> objectSize) {
		ERRORID errorID = ERRORID.NOERROR;
		try {
			CAzureAccountInfo accountInfo = new CAzureAccountInfo(m_Config);
			objectSize.argvalue = accountInfo.GetAllObjectsSize();

		} catch (CCloudException ex) {
			errorID = ex.ErrorValue.ErrorId;
			logger.error(ex.getMessage(), ex);
		} catch (RuntimeException ex) {
			logger.error(ex.getMessage(), ex);
			errorID = ERRORID.UNKNOWN_ERROR;
		}
		return errorID;
	}
	
	/**Not implemented.*/
	public ERRORID GetBucketRegion(String bucketName, StringBuilder bucketRegion) {
		return ERRORID.PROVIDERNOTSUPPORTED;
	}

	/**
	 * The account name is inserted at the front of the caller's builder.
	 */
	public final ERRORID GetUniqueAccountName(StringBuilder szAccountName) {
		ERRORID errorID = ERRORID.NOERROR;
		try {
			CAzureAccountInfo accountInfo = new CAzureAccountInfo(m_Config);
			String accountName = accountInfo.GetUniqueAccountName();
			if(szAccountName == null) {
				szAccountName = new StringBuilder();
			}
			szAccountName.insert(0, accountName);

		} catch (CCloudException ex) {
			logger.error(ex.getMessage(), ex);
			errorID = ex.ErrorValue.ErrorId;
		} catch (RuntimeException ex) {

			logger.error(ex.getMessage(), ex);
			errorID = ERRORID.UNKNOWN_ERROR;
		}
		return errorID;
	}

	/**
	 * Produces the same value as GetUniqueAccountName, because it calls the same account lookup.
	 */
	public final ERRORID GetOwnerName(StringBuilder szAccountName) {
		ERRORID errorID = ERRORID.NOERROR;
		try {
			CAzureAccountInfo accountInfo = new CAzureAccountInfo(m_Config);
			String accountName = accountInfo.GetUniqueAccountName();
			if(szAccountName == null) {
				szAccountName = new StringBuilder();
			}
			szAccountName.insert(0, accountName);

		} catch (CCloudException ex) {
			logger.error(ex.getMessage(), ex);
			errorID = ex.ErrorValue.ErrorId;
		} catch (RuntimeException ex) {

			logger.error(ex.getMessage(), ex);
			errorID = ERRORID.UNKNOWN_ERROR;
		}
		return errorID;
	}

	/**
	 * Parses both XML strings into fresh configs, leaving m_Config untouched, and then compares
	 * them. AZURE configs are compared by user name and CACLOUD configs by user password, both
	 * ignoring case. Different vendor types, or an unknown type, give false with NOERROR.
	 */
	public final ERRORID IsSameAccount(String cfgXML1, String cfgXML2, CARefObject<Boolean> validate) {
		ERRORID errorId = ERRORID.NOERROR;
		try{
			CAzurePlugInConfig config1 = new CAzurePlugInConfig();
			CAzurePlugInConfig config2 = new CAzurePlugInConfig();
			CAAzureUtils.parseConfigXML(cfgXML1, config1);
			CAAzureUtils.parseConfigXML(cfgXML2, config2);

			validate.argvalue = false;
			if (config1.getVendorType() == config2.getVendorType()) {
				if (config1.getVendorType() == VendorType.AZURE) {
					validate.argvalue = config1.getUserName().equalsIgnoreCase(
							config2.getUserName());
				} else if (config1.getVendorType() == VendorType.CACLOUD) {
					validate.argvalue = config1.getUserPassword()
							.equalsIgnoreCase(config2.getUserPassword());
				}
                else {
                    logger.error("Unknown vendor type:" + config1.getVendorType());
                }
			}
		} catch (CCloudException ex) {
			logger.error(ex.getMessage(), ex);
			errorId = ex.ErrorValue.ErrorId;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			errorId = ERRORID.UNKNOWN_ERROR;
		}

		// A true result always returns NOERROR.
		if (validate.argvalue)
			errorId = ERRORID.NOERROR;
		return errorId;
	}
	
	public final ERRORID ListContainers(CARefObject<CAAzureContainer[]> listOfContainers) {
		ERRORID returnValue = ERRORID.NOERROR;
		try {
			CAzureMiscFunctions obj = new CAzureMiscFunctions(m_Config);
			obj.ListContainers(listOfContainers);
		} catch (CCloudException ex) {
			logger.error(ex.getMessage(), ex);
			returnValue = ex.ErrorValue.ErrorId;
		} catch (RuntimeException ex) {

			logger.error(ex.getMessage(), ex);
			returnValue = ERRORID.UNKNOWN_ERROR;
		}
		return returnValue;
	}

	/**
	 * Pure pass-through to CAAzureUtils; it reads no config, so it works before Init.
	 */
	public long GetObjectActualSize(long flag, long size) {
		return CAAzureUtils.getObjectActualSize(flag, size);
	}

	/**
	 * AZURE returns NOT_IMPLEMENTED and CACLOUD fetches the regions. Any other vendor type returns
	 * NOERROR and leaves regionList untouched.
	 */
	public ERRORID GetRegions(CARefObject<String[]> regionList) {
		ERRORID returnValue = ERRORID.NOERROR;
		
		try {
			if (VendorType.AZURE == m_Config.getVendorType()) {
				returnValue = ERRORID.NOT_IMPLEMENTED;
			} else if (VendorType.CACLOUD == m_Config.getVendorType()) {
				CAzureAccountInfo accountInfo = new CAzureAccountInfo(m_Config);
				String[] regions = accountInfo.getRegions();
				regionList.argvalue = regions;
			}
		} catch (CCloudException ex) {
			logger.error(ex.getMessage(), ex);
			returnValue = ex.ErrorValue.ErrorId;
		} catch (RuntimeException ex) {
			logger.error(ex.getMessage(), ex);
			returnValue = ERRORID.UNKNOWN_ERROR;
		}
		return returnValue;	
	}


	public ERRORID GetContainerName(StringBuilder szContainerName) throws InvalidKeyException, URISyntaxException, StorageException  {
		ERRORID errorID = ERRORID.NOERROR;
		try {
			// The returned container is not kept; this call runs before the SAS is read.
			m_Config.getCloudBlobContainer();
			String containerName =m_Config.getAzureSAS().getContainerName();
			if(containerName == null || containerName.equals("")) {
				logger.error("The containerName is :" + containerName);
				// A null or empty name is turned into UNKNOWN_ERROR by the catch below. The
				// checked exceptions in the signature are not caught here and reach the caller.
				throw new CCloudException(ERRORID.UNKNOWN_ERROR);
			}
			if(szContainerName == null) {
				szContainerName = new StringBuilder();
			}
			szContainerName.insert(0, containerName);

		} catch (CCloudException ex) {
			logger.error(ex.getMessage(), ex);
			errorID = ex.ErrorValue.ErrorId;
		} catch (RuntimeException ex) {
			logger.error(ex.getMessage(), ex);
			errorID = ERRORID.UNKNOWN_ERROR;
		}
		return errorID;
	} 

	public ERRORID GetArchiveSet(CARefObject<CAAzureContainer[]> listOfContainer) {
		ERRORID returnValue = ERRORID.NOERROR;
		try {
			CAzureAccountInfo accountInfo = new CAzureAccountInfo(m_Config);
			List<String> archiveSet = accountInfo.getArchiveSet();
			// Each archive-set name becomes a CAAzureContainer with only containerName set. For
			// example, the names [x, y] give an array of two.
			listOfContainer.argvalue = new CAAzureContainer[archiveSet.size()];

			for (int i = 0; i < archiveSet.size(); i++) {
				listOfContainer.argvalue[i] = new CAAzureContainer();
				listOfContainer.argvalue[i].containerName = archiveSet.get(i);
                logger.debug("archiveSet : " + listOfContainer.argvalue[i].containerName);
			}

		} catch (CCloudException ex) {
			logger.error(ex.getMessage(), ex);
			returnValue = ex.ErrorValue.ErrorId;
		} catch (RuntimeException ex) {
			logger.error(ex.getMessage(), ex);
			returnValue = ERRORID.UNKNOWN_ERROR;
		}
		return returnValue;	
	}

	/**
	 * The CErrorValue calls share one shape: AZURE gives NOT_IMPLEMENTED, CACLOUD calls into
	 * CAAzureUtils, and any other vendor type returns a fresh CErrorValue with the result
	 * untouched. A CCloudException replaces the whole value with the exception's own.
	 */
	public CErrorValue getServerNameList(CARefObject<String[]> refResult) {
		CErrorValue errorValue = new CErrorValue();

		try {
			if (VendorType.AZURE == m_Config.getVendorType()) {
				errorValue.ErrorId = ERRORID.NOT_IMPLEMENTED;
			} else if (VendorType.CACLOUD == m_Config.getVendorType()) {
				refResult.argvalue = CAAzureUtils.getServerNameList(m_Config);
			}
		} catch (CCloudException ex) {
			errorValue = ex.ErrorValue;
		} catch (RuntimeException ex) {
			generateCErrorValue(errorValue, ex);
		}
		return errorValue;
	}


	/**
	 * Fills in UNKNOWN_ERROR and the exception message in place on the value that is returned.
	 */
	private void generateCErrorValue(CErrorValue errorValue, Exception ex) {
		errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		errorValue.ErrorMsg = ex.getMessage();
	}

	public CErrorValue canBackup(CARefObject<Integer> refResult) {
		CErrorValue errorValue = new CErrorValue();
		try {
			if (VendorType.AZURE == m_Config.getVendorType()) {
				errorValue.ErrorId = ERRORID.NOT_IMPLEMENTED;
			} else if (VendorType.CACLOUD == m_Config.getVendorType()) {
				refResult.argvalue = CAAzureUtils.canBackup(m_Config);
			}

		} catch (CCloudException ex) {
			errorValue = ex.ErrorValue;
		} catch (RuntimeException ex) {
			generateCErrorValue(errorValue, ex);
		}
		return errorValue;
	}

	public CErrorValue updateStorageKey(CARefObject<String> refResult) {
		CErrorValue errorValue = new CErrorValue();
		try {
			if (VendorType.AZURE == m_Config.getVendorType()) {
				errorValue.ErrorId = ERRORID.NOT_IMPLEMENTED;
			} else if (VendorType.CACLOUD == m_Config.getVendorType()) {
				refResult.argvalue = CAAzureUtils.updateStorageKey(m_Config);
			}

		} catch (CCloudException ex) {
			errorValue = ex.ErrorValue;
		} catch (RuntimeException ex) {
			generateCErrorValue(errorValue, ex);
		}
		return errorValue;
	}

	public CErrorValue getStorageKey(String userName, String password,
									 CARefObject<String> refResult) {
		CErrorValue errorValue = new CErrorValue();
		try {
			if (VendorType.AZURE == m_Config.getVendorType()) {
				errorValue.ErrorId = ERRORID.NOT_IMPLEMENTED;
			} else if (VendorType.CACLOUD == m_Config.getVendorType()) {
				refResult.argvalue = CAAzureUtils.getStorageKey(m_Config, userName, password);
			}

		} catch (CCloudException ex) {
			errorValue = ex.ErrorValue;
		} catch (RuntimeException ex) {
			generateCErrorValue(errorValue, ex);
		}
		return errorValue;
	}

	public CErrorValue consumeLicense(String serverName, String deviceIP,
			int deviceTypeID, CARefObject<Integer> refResult) {
		CErrorValue errorValue = new CErrorValue();
		try {
			if (VendorType.AZURE == m_Config.getVendorType()) {
				errorValue.ErrorId = ERRORID.NOT_IMPLEMENTED;
			} else if (VendorType.CACLOUD == m_Config.getVendorType()) {
				refResult.argvalue = CAAzureUtils.consumeLicense(m_Config,
						serverName, deviceIP, deviceTypeID);
			}

		} catch (CCloudException ex) {
			errorValue = ex.ErrorValue;
		} catch (RuntimeException ex) {
			generateCErrorValue(errorValue, ex);
		}
		return errorValue;
	}
	
	public CErrorValue getGeminarePortalURL(CARefObject<String> refResult) {
		CErrorValue errorValue = new CErrorValue();
		try {
			if (VendorType.AZURE == m_Config.getVendorType()) {
				errorValue.ErrorId = ERRORID.NOT_IMPLEMENTED;
			} else if (VendorType.CACLOUD == m_Config.getVendorType()) {
				refResult.argvalue = CAAzureUtils.getGeminarePortalURL(m_Config);
			}

		} catch (CCloudException ex) {
			errorValue = ex.ErrorValue;
		} catch (RuntimeException ex) {
			generateCErrorValue(errorValue, ex);
		}
		return errorValue;
	}
	
	public CErrorValue addJobInfo(long startTime, long endTime, long jobNumber,
								  long jobType, long status, long sizeUploadInByte) {
		CErrorValue errorValue = new CErrorValue();
		try {
			if (VendorType.AZURE == m_Config.getVendorType()) {
				errorValue.ErrorId = ERRORID.NOT_IMPLEMENTED;
			} else if (VendorType.CACLOUD == m_Config.getVendorType()) {
				// jobNumber is narrowed to int through intValue, so values beyond the int range
				// wrap; for example, 4294967297 becomes 1.
				CAAzureUtils.addJobInfo(m_Config, startTime, endTime,
										new Long(jobNumber).intValue(), jobType, status,
										sizeUploadInByte);
			}

		} catch (CCloudException ex) {
			errorValue = ex.ErrorValue;
		} catch (RuntimeException ex) {
			generateCErrorValue(errorValue, ex);
		}
		return errorValue;
	}
	
	/**
	 * result is filled in by checkLicenseAndQuota, and only for CACLOUD.
	 */
	public CErrorValue checkLicenseAndQuota(String version,
			String serverIP, String licenseInfo, boolean isSQLInstalled,
			boolean isExchInstalled, CCheckLicenseResult result) {
		CErrorValue errorValue = new CErrorValue();
		try {
			if (VendorType.AZURE == m_Config.getVendorType()) {
				errorValue.ErrorId = ERRORID.NOT_IMPLEMENTED;
			} else if (VendorType.CACLOUD == m_Config.getVendorType()) {
				CAAzureUtils.checkLicenseAndQuota(m_Config, version, serverIP,
						licenseInfo, isSQLInstalled, isExchInstalled, result);
			}

		} catch (CCloudException ex) {
			errorValue = ex.ErrorValue;
		} catch (RuntimeException ex) {
			generateCErrorValue(errorValue, ex);
		}
		return errorValue;
	}



	/**
	 * Checks whether the object's URL path fits a length limit. The path is "/" plus the handle,
	 * encoded with Utilities.encode only for old-version containers, and it is built with the base
	 * URL's scheme, host and port. getRawPath returns the form the URI constructor quoted. For
	 * example, handle "a b" on a newer container gives "/a%20b", which is 6 characters and passes
	 * a limit of 1024.
	 */
	public ERRORID IsObjectPathSupported(String  objName, int MaxPathSupportedValue,
			CARefObject<Boolean> result) {
		ERRORID eReturnError = ERRORID.NOERROR;

		// Zero selects the default limit of 1024 characters. Any other value, including a negative
		// one, is used as given.
		if(MaxPathSupportedValue == 0)
		{
			MaxPathSupportedValue = 1024;
		}

		try {
			String objHandle = CAAzureUtils.StringConversionforAzure(objName);

			// The returned container is not used; this call runs before isContainer_OldVersion and
			// getBaseUrl are read.
			m_Config.getCloudBlobContainer();
			String encodedName = "/"+((m_Config.isContainer_OldVersion())?Utilities.encode(objHandle):objHandle);
			URI endPoint = new URI(m_Config.getBaseUrl());
			URI objectUri = new URI(endPoint.getScheme(), null, endPoint.getHost(),endPoint.getPort(),encodedName,endPoint.getQuery(),endPoint.getFragment());
			// Only the path is measured; the query and fragment of the base URL are not counted.
			if(objectUri.getRawPath().length() <= MaxPathSupportedValue)
			{
				result.argvalue = true;
				return eReturnError;
			}

			result.argvalue = false;
			logger.debug("Object name is greater than supported by Cloud. ObjName: "
					+ objName + " EncodedObjName: " + objectUri.getRawPath());

			return eReturnError;
		}
		catch (Exception e) 
		{
			// Any failure, including a base URL that cannot be parsed, sets result to false and
			// returns UNKNOWN_ERROR.
			e.printStackTrace();
			logger.error("Exception " + "IsObjectPathSupported " + e.getMessage());
			result.argvalue = false;
			return ERRORID.UNKNOWN_ERROR;
		} 
	}

	/**
	 * Fixed capabilities that need no Init: multipart is supported, and the part size and thread
	 * count come from constants.
	 */
	public CloudPluginCapabilities GetCloudPluginCapabilities() {
		CloudPluginCapabilities cap = new CloudPluginCapabilities();
		Map<String, String> pluginCapabilities = new HashMap<String ,String>(); 
		pluginCapabilities.put(CAAzureConstants.IS_MULTIPART_SUPPORTED_KEY, "true");
		pluginCapabilities.put(CAAzureConstants.PART_SIZE_KEY, String.valueOf(CAAzureConstants.PART_SIZE_VALUE));
		pluginCapabilities.put(CAAzureConstants.THREAD_COUNT_KEY, String.valueOf(CAAzureConstants.THREAD_COUNT_VALUE));
		cap.setPluginCapabilities(pluginCapabilities);
		return cap;
	}
}
