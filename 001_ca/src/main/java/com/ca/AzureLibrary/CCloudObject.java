/*
 * Base for the plugin's per-object operations. It keeps a CAzurePlugInConfig and lazily caches the
 * blob client and container obtained from it. Each of its public storage operations except
 * closeObject throws NOT_IMPLEMENTED, so a subclass overrides only what it supports. Subclasses
 * call commonValidate before touching storage, which fetches the client and container through the
 * config and so builds them on first use. The cached references belong to each instance, so a
 * config reset or SAS renewal after the first fetch does not reach an object that already holds
 * them.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.ERRORID;
import com.ca.CACloudPluginInterface.JMetaDataList;
import com.ca.net.Utilities;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class CCloudObject {
	protected static final Logger logger = Logger
			.getLogger(CCloudObject.class);
        /**
         * The blob name this object works on; getBlobContainer may replace it with its encoded
         * form.
         */
        protected String m_szObjName;

        private CloudBlobClient m_cloudBlobClient;
        protected CAzurePlugInConfig m_config;
        private CloudBlobContainer m_cloudBlobContainer;
        /**
         * Set only by the three-argument constructor; false otherwise.
         */
        protected boolean isMultiPartSupported;

        /**
         * Leaves m_config null, so any storage access throws INITALIZATION_ERROR until Init is
         * called.
         */
        public CCloudObject() {
            m_szObjName = "";
        }

        public CCloudObject( CAzurePlugInConfig config) throws CCloudException {
            Init(config);
        }

        public CCloudObject(String objName, CAzurePlugInConfig config) throws CCloudException
        {
            m_szObjName = objName;
            Init(config);
        }

        public CCloudObject(String objName, CAzurePlugInConfig config, boolean isMultiPartSupported)
        {
            this.isMultiPartSupported = isMultiPartSupported;
            m_szObjName = objName;
            Init(config);
        }
        /**
         * Replacing the config does not clear a client or container already cached from the
         * previous one.
         */
        public void Init(CAzurePlugInConfig config)
        {
            m_config = config;
        }

        /**
         * Both checks trigger config initiation on first use. The client check applies only to
         * AZURE, but the container is required for every vendor; without a config the container
         * check throws INITALIZATION_ERROR.
         */
        protected void commonValidate() throws CCloudException
        {
            validateBlobStorageClient();
            validateBlobContainer();
        }
        
        protected void validateBlobStorageClient() throws CCloudException
        {
            // Only the AZURE vendor needs the client here. For CACLOUD, or with no config, this
            // check passes without calling getCloudBlobClient.
            if (m_config != null && m_config.getVendorType() == VendorType.AZURE && null == getCloudBlobClient()) {
            	logger.error("The BlobStorageClient is null");
            	throw new CCloudException(ERRORID.INITALIZATION_ERROR);
            }
        }

        protected void validateBlobContainer() throws CCloudException
        {
            if (null == getBlobContainer()) {
                logger.error("The BlobContainer is null or is not exists!");
                throw new CCloudException(ERRORID.INITALIZATION_ERROR);
            }
        }

        public void SetObjectProperties(String Key, String Value) throws CCloudException
        {
            
            throw new CCloudException(ERRORID.NOT_IMPLEMENTED);
        }

        public void WriteObject(byte[] buff, long lSize) throws CCloudException
        {
        	throw new CCloudException(ERRORID.NOT_IMPLEMENTED);
        
        }

        public Object GetObjectProperty(String Key) throws CCloudException
        {
            throw new CCloudException(ERRORID.NOT_IMPLEMENTED);
        }

        public void ReadObjectContent(byte[] pBuffer, long dwSize, CARefObject<Long> plRead) throws CCloudException
        {

        	throw new CCloudException(ERRORID.NOT_IMPLEMENTED);
        }

        public void GetObjectProperties(JMetaDataList pMetaDataList) throws CCloudException
        {
        	throw new CCloudException(ERRORID.NOT_IMPLEMENTED);
        }

        public Boolean IsObjectExist(String objName) throws CCloudException
        {
        	throw new CCloudException(ERRORID.NOT_IMPLEMENTED);
        }

        public TreeMap<String, JMetaDataList> GetObjectSubList(String pszObjName) throws CCloudException
        {
        	throw new CCloudException(ERRORID.NOT_IMPLEMENTED);
        }

        public void DeleteObject() throws CCloudException
        {
        	throw new CCloudException(ERRORID.NOT_IMPLEMENTED);
        }

        public void closeObject(String objName, boolean isWrite) throws CCloudException 
        {
            
        }
	
	protected CloudBlobContainer getBlobContainer() throws CCloudException {
		if (m_config == null){
			throw new CCloudException(ERRORID.INITALIZATION_ERROR);
		}
        // The container is fetched once per object, and the name is encoded in the same branch, so
        // encoding is applied at most once.
        if (m_cloudBlobContainer == null) {
        	try {
        		logger.debug("In getCloudBlobContainer"+m_szObjName);
        		// This call runs the config's initiate first, which sets the old-version flag read
        		// next.
        		m_cloudBlobContainer = m_config.getCloudBlobContainer();
                logger.debug("IsoldContainer "+ m_config.isContainer_OldVersion());
				// Old-version containers store blob names encoded
				if(m_config.isContainer_OldVersion() && m_szObjName != null && !m_szObjName.isEmpty())
        		{
					logger.debug("Endcoding Blob Name "+ m_szObjName);
				    m_szObjName = Utilities.encode(m_szObjName);
					logger.debug("BlobName after encoding" + m_szObjName);
        		}
			} catch (InvalidKeyException e) {
                                logger.debug("Exception getBlobContainer "+ e.getMessage());
                                // If processException returns rather than throwing, the field
                                // stays null and validateBlobContainer turns that into
                                // INITALIZATION_ERROR.
                                CAAzureUtils.processException(e);
			} catch (URISyntaxException e) {
                                logger.debug("Exception getBlobContainer "+ e.getMessage());
                                CAAzureUtils.processException(e);
			} catch (StorageException e) {
                                logger.debug("Exception getBlobContainer "+ e.getMessage());
				CAAzureUtils.processException(e);
			}
        }
		return m_cloudBlobContainer;
	}
	protected CloudBlobClient getCloudBlobClient() throws CCloudException  {
		// Unlike getBlobContainer, this tolerates a missing config once a client is cached.
		if (m_config == null && m_cloudBlobClient == null){
			throw new CCloudException(ERRORID.INITALIZATION_ERROR);
		}
        if (m_cloudBlobClient == null) {
        	try {
        		m_cloudBlobClient = m_config.getCloudBlobClient();
			} catch (InvalidKeyException e) {
                                logger.debug("Exception getCloudBlobClient "+ e.getMessage());
				CAAzureUtils.processException(e);

			} catch (URISyntaxException e) {
                                logger.debug("Exception getCloudBlobClient "+ e.getMessage());
				CAAzureUtils.processException(e);
			} catch (StorageException e) {
                                logger.debug("Exception getCloudBlobClient "+ e.getMessage());
				CAAzureUtils.processException(e);
			}
        }

		return m_cloudBlobClient;
	}

}
