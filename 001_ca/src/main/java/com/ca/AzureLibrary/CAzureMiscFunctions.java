/*
 * Lists containers and probes connectivity using the config m_config inherited from CCloudObject.
 * ListContainers fills a CARefObject out-parameter: for AZURE it uses the blob client's container
 * listing filtered by name validity, and for CACLOUD it uses the machine list. The two
 * connectivity methods call exists() on a fixed container reference and count a call that
 * completes without an exception as success. TestConnectionToCloud resets the cached blob client
 * both before and after its check.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.ERRORID;
import com.ca.net.Utilities;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**	Misc functions to enable list containers 
 **/

public class CAzureMiscFunctions extends CCloudObject
{
	public CAzureMiscFunctions(CAzurePlugInConfig config)throws CCloudException{
		super(config);
	}
	
	private static final  Logger logger = Logger.getLogger(CAzureMiscFunctions.class);

	/*
	  *	list all containers in cloud
	  */
	public ERRORID ListContainers(CARefObject<CAAzureContainer[]> listContainer)throws CCloudException
	{
		logger.debug("list containers for the specified account");
		ERRORID returnValue=ERRORID.NOERROR;

		if(m_config.getVendorType() == VendorType.AZURE )
		{
			validateBlobStorageClient();
			
			try
			{
				Iterable<CloudBlobContainer> blobContainerList = getCloudBlobClient().listContainers();
				List<String> containerNameList = new ArrayList<String>();
				// Names are gathered into a list first so the array can be sized exactly; names
				// failing validateContainerName are dropped, so the array may be shorter than the
				// listing.
				for (Iterator<CloudBlobContainer> it = blobContainerList.iterator(); it.hasNext();)
				{
					CloudBlobContainer container = it.next();
					String containerName = container.getName();
					if (validateContainerName(containerName)){
						containerNameList.add(containerName);
					}
				}
				// The out-parameter is replaced, not appended to; with no valid names it becomes
				// an empty array, not null.
				listContainer.argvalue = new CAAzureContainer[containerNameList.size()];
				for (int i = 0,n = containerNameList.size(); i < n; i++) {
					listContainer.argvalue[i] = new CAAzureContainer();
					listContainer.argvalue[i].containerName = containerNameList.get(i);
					logger.debug("valid container name:" + listContainer.argvalue[i].containerName);
				}
			}
			catch(RuntimeException ex){
				CAAzureUtils.processRuntimeException(ex);
			}
		}
		else if(m_config.getVendorType() == VendorType.CACLOUD) 
		{
			
			try {
				// Machine names map one-to-one onto containers, without the name validation the
				// AZURE branch applies.
				List<String> machineNameList = CAAzureUtils.getMachineList(m_config);
				listContainer.argvalue = new CAAzureContainer[machineNameList.size()];
				int index = 0;
				for (String machineName : machineNameList) {
					listContainer.argvalue[index] = new CAAzureContainer();
					listContainer.argvalue[index].containerName = machineName;
					logger.debug("Get machine:" + machineName);
					index ++;
				}
			} catch (RuntimeException e) {
				CAAzureUtils.processRuntimeException(e);
			}
		} 
		else
		{
			logger.error("Unsupport Vendor Type:" + m_config.getVendorType());
			// Unlike the connectivity checks, an unknown vendor here throws rather than returning
			// a failure value.
			throw new CCloudException(ERRORID.PROVIDERNOTSUPPORTED);
		}

		
		return returnValue;
	}
	/**
	 * validate the container name
	 * 
	 * @param containerName
	 *            The container.
	 * @return boolean to indicate valid/invalid name
	 */
	public boolean validateContainerName(String containerName) {
		return Utilities.isValidContainerOrQueueName(containerName);
	}
	
	
	public Boolean CheckConnectivity() throws CCloudException
	{
		Boolean resultOp = false;
		String testConnectionContainer = "arcservetest";

		try
		{
			if (m_config.getVendorType() == VendorType.AZURE)
			{
				validateBlobStorageClient();
				CloudBlobClient cloudBlobClient = m_config.getCloudBlobClient();
				CloudBlobContainer cloudBlobContainer =  cloudBlobClient.getContainerReference(testConnectionContainer);
				// The boolean from exists() is discarded, so a missing "arcservetest" container
				// still yields true; only a failing request turns the result false.
				cloudBlobContainer.exists();
				resultOp = true;
			} 
			else
			{
				logger.error("Unknown vendor type!");
				// Only AZURE is checked here; CACLOUD falls into this branch and returns false,
				// whereas TestConnectionToCloud accepts it.
				resultOp = false;
			}
		}
		catch(Exception ex)
		{
			logger.error("Exception in checkConnectivity " + ex.getMessage());
			// Any exception, checked or not, goes to processException; if that returns normally,
			// the method returns false.
			CAAzureUtils.processException(ex);
		}

		return resultOp;
	}
	
	public Boolean TestConnectionToCloud() throws CCloudException
	{
		Boolean resultOp = false;
		String testConnectionContainer = "arcservetest";

		try
		{
			if (m_config.getVendorType() == VendorType.AZURE)
			{
				// Refresh the cloudBlobClient before checking
				m_config.ResetBlobStorageClient();
				validateBlobStorageClient();
				CloudBlobClient cloudBlobClient = m_config.getCloudBlobClient();
				CloudBlobContainer cloudBlobContainer = cloudBlobClient.getContainerReference(testConnectionContainer);
				cloudBlobContainer.exists();
				resultOp = true;
			} 
			else if (m_config.getVendorType() == VendorType.CACLOUD) {
				// CACLOUD passes without any network call.
				resultOp = true;
			}
			else
			{
				logger.error("Unknown vendor type!");
				resultOp = false;
			}
		}
		catch(Exception ex)
		{
			logger.error("Exception in TestConnectionToCloud " + ex.getMessage());
			CAAzureUtils.processException(ex);
		}
		finally{
			// clean up the cached client
			m_config.ResetBlobStorageClient();
		}
		// The finally block resets the client on both success and failure, so no later caller
		// reuses the client built for this test.
		return resultOp;
	}
}
