/*
 * Adapts a flat, call-per-operation plugin interface onto one AzureLibrary instance held in
 * azureLibrary. Most public methods follow the same path: log the arguments, convert any
 * CPluginMetaData array into a JMetaDataList map, call the library with a CARefObject holder or
 * StringBuilder for out values, copy those values into a result object, and turn any Throwable
 * into ERRORID.UNKNOWN_ERROR. AzureInit has to run before the other calls: it sets the
 * installation path, overrides static tunables in CAAzureConstants from a properties file, points
 * log4j at the log file, and only then initialises the library. The state shared across calls is
 * the azureLogger field, the two path fields, and the static CAAzureConstants values, which every
 * instance in the process sees.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CErrorValue;
import com.ca.CACloudPluginInterface.CloudPluginCapabilities;
import com.ca.CACloudPluginInterface.ERRORID;
import com.ca.CACloudPluginInterface.JMetaDataList;
import com.ca.plugin.model.CArrayOfString;
import com.ca.plugin.model.CCheckLicenseResult;
import com.ca.plugin.model.CInt;
import com.ca.plugin.model.CString;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/*
 * 		This class contains the wrapper functions for Azure cloud plugin.
 * 		It delegates the calls to AzureLibrary.
 * 		Return the out parameters by using CARefObject class references.
 */
public class CAAzurePlugInLibrary {
	// Creating AzureLibrary Class objects
	private AzureLibrary azureLibrary;
	// create logger, this will read value from log4j-Azure
	Logger azureLogger = Logger.getLogger(CAAzurePlugInLibrary.class);
	/**
	 * Base directory whose Config subfolder holds both the tunables file and
	 * log4j-Azure.properties. The second constructor sets it from homePath, and AzureInit
	 * overwrites it with its own argument before either file is read.
	 */
	String m_SzInstallationPath;
	/**
	 * Directory that receives the log file. configLogger treats null or empty as "use the
	 * installation path" and then stores that path here, so after configuration it is never empty.
	 */
	String m_LogFilePath;
	/**
	 * Overrides static tunables in CAAzureConstants from an optional properties file. Each key is
	 * handled on its own: an absent or empty value, as judged by CAAzureUtils.isEmpty, leaves the
	 * current default. Parsing stops at the first key that fails, because the whole block shares
	 * one catch; for example, a retry limit of "ten" leaves that field and every later key
	 * unchanged, while earlier keys keep their new values. The fields are static, so the new
	 * values apply process-wide.
	 */
	private void loadProperties(){
	    try {
		    // Uses a forward slash as the separator, whereas configLogger uses a backslash when it
		    // builds a custom log path.
		    String propertiesFile = m_SzInstallationPath + "/Config/" + CAAzureConstants.PROPERTIES_FILE_NAME;
			File file = new File(propertiesFile);
			// A missing file is not an error: every CAAzureConstants field keeps its compiled-in
			// value.
			if (file.exists()) 
			{
			    FileInputStream fis = new FileInputStream(file);	    
		        Properties prop = new Properties();
		        prop.load(fis);
		        fis.close();
		        
		        if (!CAAzureUtils.isEmpty(prop.getProperty(CAAzureConstants.PROP_KEY_MAX_BACKUPINDEX))){
				    // Integer.parseInt accepts only an optional sign followed by digits, so "5"
				    // works but "5 " with a trailing space throws and ends the loading at this
				    // key.
				    CAAzureConstants.AZURE_LOG_MAX_BACKUP_NUMBER = Integer.parseInt(prop.getProperty(CAAzureConstants.PROP_KEY_MAX_BACKUPINDEX));
				}
	            if (!CAAzureUtils.isEmpty(prop.getProperty(CAAzureConstants.PROP_KEY_BLOB_DOWNLOAD_RETRYLIMIT))){
	                CAAzureConstants.AZURE_BLOB_DOWNLOAD_RETRYLIMIT = Integer.parseInt(prop.getProperty(CAAzureConstants.PROP_KEY_BLOB_DOWNLOAD_RETRYLIMIT));
	            }
	            if (!CAAzureUtils.isEmpty(prop.getProperty(CAAzureConstants.PROP_KEY_BLOB_DOWNLOAD_RETRYTIME))){
	                CAAzureConstants.AZURE_BLOB_DOWNLOAD_RETRYTIME = Integer.parseInt(prop.getProperty(CAAzureConstants.PROP_KEY_BLOB_DOWNLOAD_RETRYTIME));
	            }
	            if (!CAAzureUtils.isEmpty(prop.getProperty(CAAzureConstants.PROP_KEY_BLOB_REQUESTOPTIONS_CONCURRENTCOUNT))){
	                CAAzureConstants.AZURE_BLOB_REQUESTOPTIONS_CONCURRENTCOUNT = Integer.parseInt(prop.getProperty(CAAzureConstants.PROP_KEY_BLOB_REQUESTOPTIONS_CONCURRENTCOUNT));
	            }
	            if (!CAAzureUtils.isEmpty(prop.getProperty(CAAzureConstants.PROP_KEY_BLOB_REQUESTOPTIONS_TIMEOUT))){
	                CAAzureConstants.AZURE_BLOB_REQUESTOPTIONS_TIMEOUT = Integer.parseInt(prop.getProperty(CAAzureConstants.PROP_KEY_BLOB_REQUESTOPTIONS_TIMEOUT));
	            }
	            if (!CAAzureUtils.isEmpty(prop.getProperty(CAAzureConstants.PROP_KEY_BLOB_REQUESTOPTIONS_DISABLECONTENTMD5))){
	                // Boolean.parseBoolean never throws: only "true" in any letter case gives
	                // true, so "yes" or "1" turns the flag off.
	                CAAzureConstants.AZURE_BLOB_REQUESTOPTIONS_DISABLECONTENTMD5 = Boolean.parseBoolean(prop.getProperty(CAAzureConstants.PROP_KEY_BLOB_REQUESTOPTIONS_DISABLECONTENTMD5));
	            }
                if (!CAAzureUtils.isEmpty(prop.getProperty(CAAzureConstants.PART_SIZE_KEY)))
                {
                    // Integer.valueOf applies the same digit rules as parseInt and boxes the
                    // result for this field.
                    CAAzureConstants.PART_SIZE_VALUE = Integer.valueOf(prop.getProperty(CAAzureConstants.PART_SIZE_KEY));
                }
                if (!CAAzureUtils.isEmpty(prop.getProperty(CAAzureConstants.THREAD_COUNT_KEY)))
                {
                    CAAzureConstants.THREAD_COUNT_VALUE = Integer.valueOf(prop.getProperty(CAAzureConstants.THREAD_COUNT_KEY));
                }
			}
		}
		catch (Throwable e) 
		{
		    // Errors go to standard error instead of azureLogger because AzureInit calls this
		    // before configLogger, so log4j has not yet been configured from the plugin's own
		    // file.
		    e.printStackTrace();
		}
	}
	/**
	 * Loads log4j-Azure.properties from the Config folder, redirects the appender named logout to
	 * the chosen log file, and applies the result through PropertyConfigurator. When the
	 * properties file is absent, only the Config directory is created; opening the stream then
	 * throws, and the catch prints the trace and leaves log4j as it was. Any failure in this
	 * method is printed and never reaches AzureInit.
	 */
	private void configLogger(){
	    try {
	        
	        String log4jFile = m_SzInstallationPath + "/Config/" + "log4j-Azure.properties";
	        File file = new File(log4jFile);
	        if(!file.exists()){
	        	// getParent is the Config folder here, and mkdirs also creates any missing
	        	// ancestors of it.
	        	File parent = new File(file.getParent());
	        	if(!parent.exists()){
	        		parent.mkdirs();
	        	}
	        }
	        // Old log files are cleared only when the log goes to the default location under the
	        // installation path. A caller-supplied directory is never cleaned.
	        boolean bDelOldLogFiles = true;
		    System.out.println(file.getAbsolutePath());
		    // Default target: CAAzureUtils.szlogFileName is appended directly to the installation
		    // path, with no separator inserted between them.
		    String logFilePath = m_SzInstallationPath + CAAzureUtils.szlogFileName;
			InputStream input = new FileInputStream(log4jFile);
			Properties props = new Properties();
			props.load(input);
			input.close();
			if(m_LogFilePath != null && m_LogFilePath.length() != 0)
			{
			    // A caller-supplied directory is joined with a backslash and the other name field,
			    // logFileName. For example, "D:\logs" produces "D:\logs\" followed by logFileName.
			    logFilePath = m_LogFilePath + "\\" + CAAzureUtils.logFileName;
			    bDelOldLogFiles = false;
			}
			else
			{
			    // Stores the fallback so that clearOldLogFiles below receives the same directory
			    // for both of its arguments.
			    m_LogFilePath = m_SzInstallationPath;
			}
			// Only the appender named logout in log4j-Azure.properties picks up this path. Any
			// other appender keeps whatever file it declares.
			props.setProperty("log4j.appender.logout.File", logFilePath);
			System.out.println(logFilePath);
			// Values from the file plus the overridden path take effect here, and they replace the
			// earlier log4j setup for the loggers and appenders the file names.
			PropertyConfigurator.configure(props);
			// azureLogger is also set when this object is built, so methods that use it before or
			// outside their try still log when this configuration fails.
			azureLogger = Logger.getLogger(CAAzurePlugInLibrary.class);
			if(bDelOldLogFiles)
			{
				// Runs only after the new configuration is active, so messages this call writes go
				// to the new file.
				CAAzureUtils.clearOldLogFiles(m_SzInstallationPath,m_LogFilePath);
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Callers that use this instance directly skip the wrapper's Throwable-to-UNKNOWN_ERROR
	 * mapping and its logging.
	 */
	public AzureLibrary getAzureLibrary() {
		return azureLibrary;
	}
	/**
	 * Leaves both path fields null. AzureInit must then supply the installation path, and the log
	 * goes to the default location.
	 */
	public CAAzurePlugInLibrary(){
		azureLibrary = new AzureLibrary();
	}
	
	/**
	 * Both paths are copied in up front. A non-empty logFilePath here sends logging to that
	 * directory once AzureInit runs configLogger.
	 */
	public CAAzurePlugInLibrary(CPluginInitData pluginInitData){
		m_SzInstallationPath = pluginInitData.homePath;
		m_LogFilePath = pluginInitData.logFilePath;
		azureLibrary = new AzureLibrary();
	}
	/**
	 * The order matters: the installation path must be set before loadProperties and configLogger
	 * build their file paths, and both of those run before azureLibrary.Init, so the overridden
	 * tunables and the logging target are in place when the library starts. Because the two
	 * helpers catch their own errors, Init runs even if the properties or the log4j file cannot be
	 * read. Only a Throwable from CAAzureUtils.init or Init produces UNKNOWN_ERROR.
	 */
	public CErrorValue AzureInit(String configXML,String szInstallatioPath)
	{
		CErrorValue errorValue = new CErrorValue();
		// Set explicitly so the result reads NOERROR if Init itself returns NOERROR and nothing
		// throws.
		errorValue.ErrorId = ERRORID.NOERROR;
		
		try {
			CAAzureUtils.init();
	        m_SzInstallationPath = szInstallatioPath;
	        loadProperties();
	        configLogger();	     
	        {
	        	errorValue.ErrorId = azureLibrary.Init(configXML, szInstallatioPath);	        
	        	azureLogger.debug("AzureInit is ended");
	        }
		}
		catch (Throwable e) {		    
			azureLogger.error("Error occurred in AzureInit.", e);
			 errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+errorValue.ErrorId.name());
		}
		return errorValue;		
	}
	
	 
	/**
	 * A Throwable from DeInit becomes UNKNOWN_ERROR.
	 */
	public CErrorValue AzureDeInit()
	{
		CErrorValue errorValue = new CErrorValue();
		
		try {
			azureLogger.debug("AzureDeInit is called");
			errorValue.ErrorId = azureLibrary.DeInit();
			azureLogger.debug("AzureDeInit is Ended"+errorValue.ErrorId);
		} catch (Throwable e) {

			azureLogger.error("Error occurred in AzureDeInit.", e);
			 errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+errorValue.ErrorId.name());
		}
		return errorValue;
	} 
	/**
	 * Passing null makes the metadata-aware overload take its plain branch, so no conversion is
	 * done.
	 */
	public CCreateFnValue CreateObject(String objName)
	{
		return CreateObject(objName, null);
	}
	
	/**
	 * The new handle comes back through a StringBuilder and is copied to objHandle only on
	 * NOERROR; on failure objHandle keeps the value CCreateFnValue gives it. With metadata, each
	 * name/value pair is copied into a JMetaDataList first, and a conversion failure means the
	 * library is never called.
	 */
	public CCreateFnValue CreateObject(String objName,  CPluginMetaData [] metadata)
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("CreateObject is called. The objName is:"+objName);
		}
		
		CCreateFnValue returnValue = new CCreateFnValue();
		
		try {
			StringBuilder objectHandle = new StringBuilder();
			if(metadata == null)
			{
				returnValue.errorValue.ErrorId = azureLibrary.CreateObject(objName,objectHandle);
			}
			else
			{
				azureLogger.debug("CreateObject with metadata is called");
				JMetaDataList jmetaDta = new JMetaDataList();
				// A later array entry with the same property name replaces an earlier one, because
				// the conversion uses map put.
				returnValue.errorValue.ErrorId =  convertJNIMDataObjecttoJava(metadata,jmetaDta);
				if(returnValue.errorValue.ErrorId == ERRORID.NOERROR)
				{
					returnValue.errorValue.ErrorId = azureLibrary.CreateObject(objName,jmetaDta,objectHandle);
				}
			} 
			
			if(returnValue.errorValue.ErrorId == ERRORID.NOERROR)
			{
				returnValue.objHandle = objectHandle.toString();
			}

			azureLogger.debug("CreateObject is Ended. the return value is:"+returnValue);
		} catch (Throwable t) {
			
			azureLogger.error("Error occurred in CreateObject.", t);
			 returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());
		}
		return returnValue;
		
	} 
	
	/**
	 * The buffer and size go to the library unchanged. Whether size may be smaller than
	 * buffer.length is up to AzureLibrary.WriteObject.
	 */
	public CErrorValue WriteObject(String objHandle,  byte[] buffer,  long size)
	{
	    if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("objHandle:"+objHandle+" size:"+size);
		}
		CErrorValue errorValue = new CErrorValue();
		
		try {
			azureLogger.debug("WriteObject is called");
			errorValue.ErrorId = azureLibrary.WriteObject(objHandle,buffer,size);
			azureLogger.debug("WriteObject is ended");
		} catch (Throwable t) {
			
			azureLogger.error("Error occurred in WriteObject.", t);
			 errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+errorValue.ErrorId.name());
		}
		return errorValue;
	} 
	
	/**
	 * Sets one key on an open handle. Every argument, including the value, is written to the debug
	 * log.
	 */
	public CErrorValue SetObjectMetaData(String objHandle, String szKey, String value)
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("objHandle="+objHandle +", key="+szKey+", value="+ value);
		}
		CErrorValue errorValue = new CErrorValue();
		
		try {

			errorValue.ErrorId = azureLibrary.SetObjectMetaData(objHandle, szKey, value);
			azureLogger.debug("Return Error" + errorValue.ErrorId);
		} catch (Throwable t) {

			azureLogger.error("Error occurred in SetObjectMetaData.", t);
			 errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;			 
		} 
		
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+errorValue.ErrorId.name());
		}
		return errorValue;
	} 
	// Close object with default writeSuccess value
	public CErrorValue CloseObject(String objHandle)
	{
		// Defaults writeSuccess to true, so the library treats the preceding writes as successful.
		return CloseObject(objHandle, true);
	}
	
	/**
	 * writeSuccess is passed straight through, letting a caller report a failed write when it
	 * closes the handle.
	 */
	public CErrorValue CloseObject(String objHandle, boolean writeSuccess)
	{ 
		CErrorValue errorValue = new CErrorValue();
		
		try {
			azureLogger.debug("CloseObject is called. objHandle="+objHandle);
			errorValue.ErrorId = azureLibrary.CloseObject(objHandle, writeSuccess);
			azureLogger.debug("CloseOjbect is ended");
		} catch (Throwable t) {
			
			azureLogger.error("Error occurred in CloseObject.", t);
			 errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+errorValue.ErrorId.name());
		}
		return errorValue;
	}
	// OpenObject with default useMultipart value
	public CCreateFnValue OpenObject(String objName)
	{
		// Defaults useMultipart to false.
		return OpenObject(objName, false);
	}
	public CCreateFnValue OpenObject(String objName, boolean useMultipart)
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("OpenObject is called, objName:"+objName);
		}
		CCreateFnValue returnValue = new CCreateFnValue();		
		try {
			StringBuilder objectHandle = new StringBuilder();	
			returnValue.errorValue.ErrorId = azureLibrary.OpenObject(objName, objectHandle, useMultipart);			
			if(returnValue.errorValue.ErrorId == ERRORID.NOERROR)
			{
				// The handle is exposed only on NOERROR, so a failed open never returns a partly
				// filled handle.
				returnValue.objHandle = objectHandle.toString();
			}
			if(azureLogger.isDebugEnabled())
			{
				azureLogger.debug("OpenObject is ended, return objHandle:"+returnValue.objHandle);
			}
		} catch (Throwable t) {
			
			azureLogger.error("Error occurred in OpenObject.", t);
			 returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());
		}
		return returnValue;
	} 
	
	/**
	 * The requested size seeds the CARefObject, and the library replaces it with the number of
	 * bytes actually read at offset. For example, a 4096-byte request near the end of an object
	 * may come back as 1000. sizeRead is copied whatever the error id. With a null buffer the
	 * library is not called, and the error id and sizeRead keep the defaults of
	 * CReadObjectFnValue.
	 */
	public CReadObjectFnValue ReadObject(String objHandle,  byte[] buffer,  long size, long offset)
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("ReadObject is called objHandle is:"+objHandle+" size is:"+size);
		}
		CReadObjectFnValue returnValue = new CReadObjectFnValue();
		try {
			if(buffer !=null)
			{
				CARefObject<Long> refSize = new CARefObject<Long>(size);
				returnValue.errorValue.ErrorId = azureLibrary.ReadObject(objHandle, buffer, offset, refSize);
				returnValue.sizeRead = refSize.argvalue;
				if(azureLogger.isDebugEnabled())
				{
					azureLogger.debug("ReadObject is ended, sizeRead is:"+returnValue.sizeRead);
				}
			}
			else
			{
				azureLogger.debug("ReadObject is called "+" Buffer is Coming Null.");
			}
			
		} catch (Throwable t) {
			
			azureLogger.error("Error occurred in ReadObject.", t);
			 returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		}

		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());
		}
		
		return returnValue;
	} 
	
	/**
	 * Reads all metadata of an open handle into a map and then flattens it into a CPluginMetaData
	 * array in the map's iteration order. values is set only if both the library call and the
	 * conversion return NOERROR.
	 */
	public CGObjectMetaDataFnValue GetObjectMetaData(String objHandle)
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("GetObjectMetaData is called, objHandle is:"+objHandle);
		}
		CGObjectMetaDataFnValue returnValue = new CGObjectMetaDataFnValue();
		try {
			JMetaDataList jmetaDta = new JMetaDataList();
			returnValue.errorValue.ErrorId = azureLibrary.GetObjectMetaData(objHandle, jmetaDta);
			if(returnValue.errorValue.ErrorId == ERRORID.NOERROR)
			{
				// The array and each of its elements are created here because the converter writes
				// into existing slots by index and creates none itself.
				CPluginMetaData[] plgMetadata = new CPluginMetaData[jmetaDta.metaDataList.size()];
				for(int i =0;i < jmetaDta.metaDataList.size();i++)
				{
					plgMetadata[i] = new CPluginMetaData();
				}
				// This converter casts each value to String, so a non-String value in the map
				// throws inside it and becomes UNKNOWN_ERROR.
				returnValue.errorValue.ErrorId = convertJavaObjectToJniJNIMDataObject(jmetaDta,plgMetadata);
				if(returnValue.errorValue.ErrorId == ERRORID.NOERROR)
				{
					returnValue.values = plgMetadata;
				}
			}	
			if(azureLogger.isDebugEnabled())
			{
				azureLogger.debug("GetObjectMetaData is ended, returnValue is:"+returnValue);
			}
		} catch (Throwable t) {
			
			azureLogger.error("Error occurred in GetObjectMetaData.", t);
			 returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		}

		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());
		}
		
		return returnValue;
	} 
	
	/**
	 * Looks up a single metadata entry by name. value is copied from the CObjectPropertyValue
	 * holder even when the library reports an error, so it then holds whatever the holder started
	 * with or was left with.
	 */
	public CGetObjectMetaData GetObjectMetaData(String objHandle, String  metaDataName)
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("GetObjectMetaData is called, objHandle=" + objHandle + ", metaDataName=" + metaDataName);
		}
		CGetObjectMetaData returnValue = new CGetObjectMetaData();
		try {
			CObjectPropertyValue value = new CObjectPropertyValue();
			returnValue.errorValue.ErrorId = azureLibrary.GetObjectMetaData(objHandle, metaDataName, value);
			returnValue.value = value.getValue();
			if(azureLogger.isDebugEnabled())
			{
				azureLogger.debug("GetObjectMetaData is ended.");
			}
		} catch (Throwable t) {
			
			azureLogger.error("Error occurred in GetObjectMetaData.", t);
			 returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		}

		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());
		}
		
		return returnValue;
	} 
	
	public CErrorValue DeleteObjectByName(String objName)
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("DeleteObjectByName is called, objName="+objName);
		}
		CErrorValue errorValue = new CErrorValue();
		try{
			errorValue.ErrorId = azureLibrary.DeleteObject(objName);
			if(azureLogger.isDebugEnabled())
			{
				azureLogger.debug("DeleteObjectByName is ended.");
			}
		} catch (Throwable t) {
			
			azureLogger.error("Error occurred in DeleteObjectByName.", t);
			 errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+errorValue.ErrorId.name());
		}
		
		return errorValue;
	} 
	
	/**
	 * Deletes a set of handles in one library call. The debug line shows the array's identity
	 * string, not its elements.
	 */
	public CErrorValue DeleteObjectByHandle(String[] objHandles)
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("DeleteObjectByHandle is called, objHandles="+ objHandles);
		}
		CErrorValue errorValue = new CErrorValue();
		try{
			errorValue.ErrorId = azureLibrary.DeleteObjectByHandle(objHandles);
			
		} catch (Throwable t) {
			
			azureLogger.error("Error occurred in DeleteObjectByHandle.", t);
			 errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+errorValue.ErrorId.name());
		}
		
		return errorValue;
	} 
	
	public CErrorValue DeleteObjectByHandle(String objHandle)
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("DeleteObjectByHandle is called, objHandle="+ objHandle);
		}
		CErrorValue errorValue = new CErrorValue();
		try{
			errorValue.ErrorId = azureLibrary.DeleteObjectByHandle(objHandle);
			
		} catch (Throwable t) {
			
			azureLogger.error("Error occurred in DeleteObjectByHandle.", t);
			 errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+errorValue.ErrorId.name());
		}
		
		return errorValue;
	} 
	
	/**
	 * Removes a cached object by name. Any Throwable becomes UNKNOWN_ERROR, the same as for the
	 * other delete wrappers.
	 */
	public CErrorValue DeleteCachedObjectByName(String objName)
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("DeleteCachedObjectByName is called, objName="+objName);
		}
		
		CErrorValue errorValue = new CErrorValue();
		try {
			
			errorValue.ErrorId = azureLibrary.DeleteCachedObjectByName(objName);			
		} catch (Throwable t) {
			
			azureLogger.error("Error occurred in DeleteCachedObjectByName.", t);
			 errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+errorValue.ErrorId.name());
		}
		
		return errorValue;
	} 
		
	/**
	 * Collects each child object's name together with its metadata map. Because a TreeMap is used,
	 * the entries come back sorted by name in natural String order: keys "b.dat" and "a.dat"
	 * become metaDat[0] = "a.dat" and metaDat[1] = "b.dat". If the library returns no entries,
	 * metaDat is never assigned and keeps its default.
	 */
	public CRetGetSubMetaDataList GetObjectSubList(String objName)
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("GetObjectSubList is called, objName="+objName);
		}
		CRetGetSubMetaDataList returnValue = new CRetGetSubMetaDataList();
		
		try {
			TreeMap<String, JMetaDataList> retObject = new TreeMap<String, JMetaDataList>();
			
			returnValue.errorValue.ErrorId = azureLibrary.GetObjectSubList(objName, retObject);
			if(returnValue.errorValue.ErrorId == ERRORID.NOERROR)
			{
				if(retObject.size() > 0)
				{
					
					// Allocating the outer array and all of its elements first lets the loop below
					// fill slot i directly as it walks the entries.
					returnValue.metaDat = new CObjectSubListElement[retObject.size()];
					for(int j=0;j< retObject.size();j++)
					{
						returnValue.metaDat[j] = new CObjectSubListElement();
					}
					int i =0;
					for(Map.Entry<String, JMetaDataList> temp : retObject.entrySet())
					{
						returnValue.metaDat[i].szFileName = temp.getKey();
						
						
						returnValue.metaDat[i].metaDat = new CPluginMetaData[temp.getValue().metaDataList.size()];
						
						for(int k =0; k< temp.getValue().metaDataList.size() ;k++)
						{
							returnValue.metaDat[i].metaDat[k] = new CPluginMetaData();
						}
						
						// Uses the toString converter, so values of any type are accepted here,
						// unlike the String-cast converter used for single-object metadata.
						convertJavaObjectToJniJNIMDataObjectString(temp.getValue(),returnValue.metaDat[i].metaDat);
					 
						i++;
				    } 
				}
			}
		} catch (Throwable t) {
			azureLogger.error("Error occurred in GetObjectSubList.", t);
			returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());
		}
		
		return returnValue;
	}
	
	/**
	 * When metaData is null, jmetaDta stays null and is passed to the library as null rather than
	 * as an empty map.
	 */
	public CErrorValue UpdateCachedObjectByName(String objName, byte[] buffer,long size,CPluginMetaData[] metaData)
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("UpdateCachedObjectByName is called, objName=" + objName + ", size=" + size + ", metaData="+ metaData);
		}
		
		CErrorValue errorValue = new CErrorValue();
		try {
			
			JMetaDataList jmetaDta = null;
			if(metaData !=null)
			{
				jmetaDta = new JMetaDataList();
				errorValue.ErrorId = convertJNIMDataObjecttoJava(metaData,jmetaDta);
			}
			
			// The library call is gated on NOERROR. With metaData null no conversion runs, so the
			// call then depends on the ErrorId a freshly built CErrorValue starts with.
			if(errorValue.ErrorId == ERRORID.NOERROR)
			{	
				errorValue.ErrorId = azureLibrary.UpdateCachedObjectByName(objName, buffer, size, jmetaDta);			
			}
		} catch (Throwable t) {			
			azureLogger.error("Error occurred in UpdateCachedObjectByName.", t);
			errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+errorValue.ErrorId.name());
		}
		
		return errorValue;
	}
	/**
	 * Copies each array entry's szPropertyName and val.szProperty into javaData's map with put, so
	 * duplicate names keep only the last value: [{k,1},{k,2}] gives k=2. A null element or null
	 * val throws inside the loop and the catch returns UNKNOWN_ERROR. The result is only an error
	 * code; javaData is filled in place.
	 */
	private ERRORID convertJNIMDataObjecttoJava(CPluginMetaData[] jniData, JMetaDataList javaData){
		ERRORID returnError = ERRORID.NOERROR;
		try{
			if(jniData !=null)
			{
				azureLogger.debug("Length "+jniData.length);
			}
			else
			{
				azureLogger.debug("jniData is null");
			}
			if(jniData == null || javaData == null)
			{
				returnError = ERRORID.INVLAID_ARGUMENTS;
			}

			for(int i =0; i< jniData.length;i++)
			{
				if(azureLogger.isDebugEnabled())
				{
					// Property values are written to the debug log, so any metadata value becomes
					// visible in it.
					azureLogger.debug("Property"+ jniData[i].szPropertyName + "Value " + jniData[i].val.szProperty);
				}
				javaData.metaDataList.put( jniData[i].szPropertyName, jniData[i].val.szProperty);
				
			}
		}
		catch (Throwable t) {
			azureLogger.error("Error occurred in convertJNIMDataObjecttoJava.", t);
			returnError = ERRORID.UNKNOWN_ERROR;
		}
		
		return returnError;
	}
	
	/**
	 * Writes the map's entries into metaData slots 0, 1, 2 and so on, in the map's iteration
	 * order, turning each value into text with toString. metaData must already hold at least as
	 * many built elements as the map has entries; a shorter array throws
	 * ArrayIndexOutOfBoundsException, and a null value throws when toString is called, both ending
	 * as UNKNOWN_ERROR.
	 */
	private ERRORID convertJavaObjectToJniJNIMDataObjectString(JMetaDataList jmetaData, CPluginMetaData[] metaData)
	{
		ERRORID returnError = ERRORID.NOERROR;
		try{
			if(jmetaData == null || metaData == null)
			{
				azureLogger.debug("Invalid Handle ");
				returnError = ERRORID.INVLAID_ARGUMENTS;
			}
			int i =0;
			for(Map.Entry<String, Object> temp : jmetaData.metaDataList.entrySet())
			{
				metaData[i].szPropertyName = temp.getKey();
				metaData[i].val.szProperty =  temp.getValue().toString();
								
				if(azureLogger.isDebugEnabled())
				{
					azureLogger.debug("Property name" + metaData[i].szPropertyName + "Value " + metaData[i].val.szProperty);
				}
				i++;
			}
		}
		catch (Throwable t) {
			azureLogger.error("Error occurred in convertJavaObjectToJniJNIMDataObjectString.", t);
			returnError = ERRORID.UNKNOWN_ERROR;
		}
		return returnError;
	}
	
	/**
	 * Same slot-by-index copy as the toString variant, but each value is cast to String. A null
	 * value is copied as null, and a value of another type throws ClassCastException, which
	 * becomes UNKNOWN_ERROR. Callers size and build the metaData array before calling.
	 */
	private ERRORID convertJavaObjectToJniJNIMDataObject(JMetaDataList jmetaData, CPluginMetaData[] metaData){
		 
		ERRORID returnError = ERRORID.NOERROR;
		try{
			if(jmetaData == null || metaData == null)
			{
				azureLogger.debug("Invalid Handle ");
				returnError = ERRORID.INVLAID_ARGUMENTS;			 
			}
			int i =0;
			for(Map.Entry<String, Object> temp : jmetaData.metaDataList.entrySet())
			{
				String value = (String) temp.getValue();
				metaData[i].szPropertyName = temp.getKey();
				metaData[i].val.szProperty =  value;
								
				if(azureLogger.isDebugEnabled())
				{
					azureLogger.debug("Property name=" + metaData[i].szPropertyName + " Value="	+ metaData[i].val.szProperty);
				}
				
				i++;
			}		
		}
		catch (Throwable t) {
			azureLogger.error("Error occurred in convertJavaObjectToJniJNIMDataObject.", t);
			returnError = ERRORID.UNKNOWN_ERROR;
		}
		return returnError;
	}
	
	/**
	 * Replaces a cached object that is addressed by both its handle and its name. It shares the
	 * same metadata conversion and NOERROR gate as UpdateCachedObjectByName.
	 */
	public CErrorValue UpdateCachedObjectByHandle(String objHandle, String objName, 
			byte[] buffer,  long size, CPluginMetaData[] metaData) 
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("UpdateCachedObjectByHandle is called, objName=" + objName + ", size=" + size + ", metaData="+ metaData);
		}
		
		CErrorValue errorValue = new CErrorValue();
		
		try {
			JMetaDataList jmetaDta = null;		
			if(metaData !=null)
			{
				jmetaDta = new JMetaDataList();
				errorValue.ErrorId = convertJNIMDataObjecttoJava(metaData,jmetaDta);
			}
			
			if(errorValue.ErrorId == ERRORID.NOERROR)
			{
				errorValue.ErrorId = azureLibrary.UpdateCachedObjectByHandle(objHandle, objName, buffer, size, jmetaDta);			
			}
		} catch (Throwable t) {			
			azureLogger.error("Error occurred in UpdateCachedObjectByHandle.", t);
			errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+errorValue.ErrorId.name());
		}
		
		return errorValue;
	}
	
	
	/**
	 * No separate cached path exists here: this only logs and calls CreateObject(objName), which
	 * creates the object with no metadata.
	 */
	public CCreateFnValue CreateCachedObject(String objName)
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("CreateCachedObject is called, objName=" + objName);
		}
		
		CCreateFnValue returnValue = CreateObject(objName);
		
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());
		}
		
		return returnValue;
	}

	/**
	 * Writes a cached object in one call and returns its new handle, which is copied only when
	 * both the conversion and the library write succeed.
	 */
	public CWObjectHandleFnValue WriteCachedObject(String objName, byte[] buffer, long size,
			CPluginMetaData[] metaData)
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("WriteCachedObject is called, objName=" + objName + ", size=" + size + ", metaData="+ metaData);
		}
		CWObjectHandleFnValue returnValue = new CWObjectHandleFnValue() ;	
		
		try {
			
			JMetaDataList jmetaDta = null;
			StringBuilder objHandle = new StringBuilder();	
			if(metaData !=null)
			{
				jmetaDta = new JMetaDataList();
				returnValue.errorValue.ErrorId = convertJNIMDataObjecttoJava(metaData,jmetaDta);
			}
			
			if(returnValue.errorValue.ErrorId == ERRORID.NOERROR)
			{	
				returnValue.errorValue.ErrorId = azureLibrary.WriteCachedObject(objName, buffer, size, jmetaDta,objHandle);
				if(returnValue.errorValue.ErrorId == ERRORID.NOERROR)
				{
					returnValue.objHandle = objHandle.toString();
				}
			}
		} catch (Throwable t) {			
			azureLogger.error("Error occurred in WriteCachedObject.", t);
			returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());
		}
		
		return returnValue;
	}
	
	/**
	 * The holder starts at false, and isExist is copied from it even when the library fails, so an
	 * error normally comes back with isExist false.
	 */
	public CIsObjectExistFnValue IsObjectExist(String objName)
	{ 
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("IsObjectExist is called, objName=" + objName);
		}
		
		CIsObjectExistFnValue returnValue = new CIsObjectExistFnValue();	
		try {
			azureLogger.debug("Object Name " + objName);
			CARefObject<Boolean> result = new CARefObject<Boolean>(false);
			
			returnValue.errorValue.ErrorId = azureLibrary.IsObjectExist(objName,result);
			returnValue.isExist = result.argvalue;
			azureLogger.debug("IsObjectExist return Value"+result.argvalue);
		} catch (Throwable t) {
			
			azureLogger.error("Error occurred in IsObjectExist.", t);
			returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());
		}
		
		return returnValue;
	}

	/**
	 * Delegates with CAAzureConstants.DATA_FLAG_DEFAULT as the flag.
	 */
	public CWObjectHandleFnValue WriteObject(String objName, byte[] buffer,
			long size, CPluginMetaData[] metaData) {
		
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("WriteObject is called, objName:"+objName + " size:" + size+" metaData:"+metaData);
		}
		
		return WriteObject(objName, buffer, size, metaData, CAAzureConstants.DATA_FLAG_DEFAULT);
	}
	
	/**
	 * Whole-object write by name that returns a new handle. Unlike the CreateObject path, a null
	 * metaData is allowed and is passed to the library as a null map. The final library argument
	 * is always false when called from this wrapper.
	 */
	public CWObjectHandleFnValue WriteObject(String objName, byte[] buffer, long size,
            CPluginMetaData[] metaData, long flag)
    {
	    if (azureLogger.isDebugEnabled()) {
            // MessageFormat formats size with the default locale's number format, so 1048576 may
            // be logged as "1,048,576". metaData is shown by its array identity string.
            azureLogger.debug(MessageFormat.format("WriteObject is called, objName:{0} size:{1} metaData:{2} flag:{3}", objName, size, metaData, flag));
        }

        CWObjectHandleFnValue returnValue = new CWObjectHandleFnValue();

        try {

            JMetaDataList jmetaDta = null;
            StringBuilder objHandle = new StringBuilder();
            if (metaData != null)
            {
                jmetaDta = new JMetaDataList();
                returnValue.errorValue.ErrorId = convertJNIMDataObjecttoJava(metaData, jmetaDta);

            }
            else
            {
                azureLogger.debug("Property not set");
            }
            
            if (returnValue.errorValue.ErrorId == ERRORID.NOERROR) {
                returnValue.errorValue.ErrorId = azureLibrary.WriteObject(objName, buffer, size, jmetaDta, objHandle, flag, false);
                if (returnValue.errorValue.ErrorId == ERRORID.NOERROR) {
                    returnValue.objHandle = objHandle.toString();
                }
            }
        } catch (Throwable t) {

            azureLogger.error("Error occurred in WriteObject.", t);
            returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
        }
        if (azureLogger.isDebugEnabled()) {
            azureLogger.debug("The return value is:" + returnValue.errorValue.ErrorId.name());
        }

        return returnValue;

    }

	/**
	 * metaData lists the names of the properties to fetch, and the ones found come back in
	 * jmetaDta. bytesRead and values are filled only on NOERROR; when no metadata comes back,
	 * values keeps its default instead of becoming an empty array.
	 */
	public CRObjectByNameFnValue ReadObjectByName(String objName, byte[] buffer,
			long offset, long size, String[] metaData) 
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("ReadObjectByName is called, objName:"+objName+ ", offset="+ offset +" size:" + size+" metaData:"+metaData);
		}
		CRObjectByNameFnValue returnValue = new CRObjectByNameFnValue();
		try {
			JMetaDataList jmetaDta = new JMetaDataList();				
			// bytesRead works the same way: it is seeded with the requested size and holds the
			// bytes read afterwards. bytesRead is copied only on NOERROR.
			CARefObject<Long> bytesRead = new CARefObject<Long>(size);
			returnValue.errorValue.ErrorId = azureLibrary.ReadObjectByName(objName, buffer, offset, bytesRead, metaData,jmetaDta);
			if(returnValue.errorValue.ErrorId == ERRORID.NOERROR)
			{
				returnValue.bytesRead = bytesRead.argvalue;
				if(jmetaDta.metaDataList.size() >0)
				{
					CPluginMetaData[] plgMetadata = new CPluginMetaData[jmetaDta.metaDataList.size()];
					for(int i =0;i < jmetaDta.metaDataList.size();i++)
					{
						plgMetadata[i] = new CPluginMetaData();
					}

					returnValue.errorValue.ErrorId = convertJavaObjectToJniJNIMDataObject(jmetaDta,plgMetadata);
					if(returnValue.errorValue.ErrorId == ERRORID.NOERROR)
					{
						returnValue.values = plgMetadata;
					}
				}
				else
				{
					azureLogger.debug("No meta data for this object"+objName);
				}
				
			}
			else
			{
				azureLogger.error("Read Object by Name is failed "+returnValue.errorValue.ErrorId);
			}
		} catch (Throwable t) {
		

			azureLogger.error("Error occurred in ReadObjectByName.", t);
			returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());
		}
		
		return returnValue;
	}

	/**
	 * The first parameter is passed to the library as the handle. Unlike ReadObjectByName, the
	 * array is built even when the map is empty, so a successful read with no metadata returns
	 * values as a zero-length array.
	 */
	public CRObjectByNameFnValue ReadObjectByHandle(String objName, byte[] buffer,
			long offset, long size, String[] metaData)
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("ReadObjectByHandle is called, objName:"+objName+ ", offset="+ offset +" size:" + size+" metaData:"+metaData);
		}
		CRObjectByNameFnValue returnValue = new CRObjectByNameFnValue();
		
		try {
			JMetaDataList jmetaDta = new JMetaDataList();				
			CARefObject<Long> bytesRead = new CARefObject<Long>(size);
			returnValue.errorValue.ErrorId = azureLibrary.ReadObjectByHandle(objName, buffer, offset, bytesRead, metaData,jmetaDta);
			if(returnValue.errorValue.ErrorId == ERRORID.NOERROR)
			{
				returnValue.bytesRead = bytesRead.argvalue;
				
				int metaDatcount = jmetaDta.metaDataList.size();
				CPluginMetaData[] plgMetadata = new CPluginMetaData[metaDatcount];
				for(int j =0;j < metaDatcount;j++)
				{
					plgMetadata[j] = new CPluginMetaData();
				}
				
				returnValue.errorValue.ErrorId = convertJavaObjectToJniJNIMDataObject(jmetaDta,plgMetadata);
				if(returnValue.errorValue.ErrorId == ERRORID.NOERROR)
				{
					returnValue.values = plgMetadata;
				}
			}
			else
			{
				azureLogger.error("Read Object by Name is failed "+returnValue.errorValue.ErrorId);
			}
		} catch (Throwable t) {
			
			azureLogger.error("Error occurred in ReadObjectByHandle.", t);
			returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());
		}
		
		return returnValue;
	}

	/**
	 * Asks the library to verify that the storage service can be reached. The logger is fetched
	 * again by class name before first use, which is the same lookup that the field initializer
	 * and configLogger perform.
	 */
	public CErrorValue CheckConnectivity() 
	{
		azureLogger = Logger.getLogger(CAAzurePlugInLibrary.class);
		
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("CheckConnectivity is called.");
		}
		
		CErrorValue errorValue = new CErrorValue();
		try {
			errorValue.ErrorId = azureLibrary.CheckConnectivity();
		} catch (Throwable t) {
			
			azureLogger.error("Error occurred in CheckConnectivity.", t);
			errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+errorValue.ErrorId.name());
		}
		
		return errorValue;
	}

	/**
	 * Makes no library call: the result is whatever CGDefaultObjSizeRangeValue's constructor sets,
	 * including its error id.
	 */
	public CGDefaultObjSizeRangeValue GetDefaultObjectSizeRange() 
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("GetDefaultObjectSizeRange is called.");
		}
		
		CGDefaultObjSizeRangeValue returnValue = new CGDefaultObjSizeRangeValue();
		
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());
		}
		
		return returnValue;
	}

	public CCreateFnValue UpdateObject(String oldObjectHandle, String objName,
			byte[] buffer, long size, CPluginMetaData[] metaData)
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("UpdateObject is called, oldObjHandle=" + oldObjectHandle + ", objName=" + objName + ", size=" + size + ", metadata=" + metaData);
		}
	    // Uses CAAzureConstants.DATA_FLAG_DEFAULT, the same default as the WriteObject overload.
	    return UpdateObject(oldObjectHandle, objName, buffer, size, metaData, CAAzureConstants.DATA_FLAG_DEFAULT);
	}
	
	/**
	 * Replaces the object behind oldObjectHandle with new content and optional metadata. A handle
	 * for the new object comes back through newObjectHandle and is returned only on NOERROR, so
	 * callers should use it from then on instead of the old one.
	 */
	public CCreateFnValue UpdateObject(String oldObjectHandle, String objName,
            byte[] buffer, long size, CPluginMetaData[] metaData, long flag) 
    {
        if (azureLogger.isDebugEnabled()) {
            azureLogger.debug("UpdateObject is called, oldObjHandle=" + oldObjectHandle + ", objName=" + objName + ", size=" + size + ", metadata=" + metaData+", flag="+flag);
        }

        CCreateFnValue returnValue = new CCreateFnValue();

        try {

            JMetaDataList jmetaDta = null;
            StringBuilder newObjectHandle = new StringBuilder();

            if (metaData != null) {
                jmetaDta = new JMetaDataList();
                returnValue.errorValue.ErrorId = convertJNIMDataObjecttoJava(metaData, jmetaDta);

            }

            if (returnValue.errorValue.ErrorId == ERRORID.NOERROR) {
                returnValue.errorValue.ErrorId = azureLibrary.UpdateObject(oldObjectHandle, objName, buffer, size, jmetaDta, newObjectHandle, flag);
                if (returnValue.errorValue.ErrorId == ERRORID.NOERROR) {
                    returnValue.objHandle = newObjectHandle.toString();
                    azureLogger.debug(" Update Object succeded " + returnValue.objHandle);
                }
                else
                    azureLogger.debug("Update Object Failed"+returnValue.errorValue.ErrorId);
            }
        } catch (Throwable t) {
            azureLogger.error("Error occurred in UpdateObject.", t);
            returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
        }
        if (azureLogger.isDebugEnabled()) {
            azureLogger.debug("The return value is:" + returnValue.errorValue.ErrorId.name());
        }

        return returnValue;

    }

	/**
	 * The holder starts at 0L, and size is assigned only on NOERROR, so on failure size keeps the
	 * default of CGetAccountSizeValue.
	 */
	public CGetAccountSizeValue GetAllObjectsSize() 
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("GetAllObjectsSize is called.");
		}
		
		CGetAccountSizeValue returnValue = new CGetAccountSizeValue();
		
		try{			
			CARefObject<Long> totalSize = new CARefObject<Long>(0L);
			returnValue.errorValue.ErrorId = azureLibrary.GetAllObjectsSize(totalSize);
			if(returnValue.errorValue.ErrorId == ERRORID.NOERROR)
			{
				azureLogger.info("Account size"+ totalSize.argvalue);
				returnValue.size = totalSize.argvalue;
			}			
		} catch (Throwable t) {
			
			azureLogger.error("Error occurred in RuntimeException.", t);
			returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 

		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());
		}
		
		return returnValue;
	}

	/**
	 * The account name comes back through a StringBuilder and is copied only on success.
	 */
	public CUniqueAccountValue GetUniqueAccountName()
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("GetUniqueAccountName is called.");
		}
		
		CUniqueAccountValue returnValue = new CUniqueAccountValue();		
		
		try{
			StringBuilder szAccountName = new StringBuilder();			
			returnValue.errorValue.ErrorId = azureLibrary.GetUniqueAccountName(szAccountName);
			if(returnValue.errorValue.ErrorId == ERRORID.NOERROR)
			{
				returnValue.accountName = szAccountName.toString();
			}
		} catch (Throwable t) {
			
			azureLogger.error("Error occurred in GetUniqueAccountName.", t);
			returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());
		}
		
		return returnValue;
	}

	/**
	 * Returns the owner name in CUniqueAccountValue's accountName field, the same field
	 * GetUniqueAccountName fills.
	 */
	public CUniqueAccountValue GetOwnerName() 
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("GetOwnerName is called.");
		}
		
		CUniqueAccountValue returnValue = new CUniqueAccountValue();	
		try{
			StringBuilder szAccountName = new StringBuilder();			
			returnValue.errorValue.ErrorId = azureLibrary.GetOwnerName(szAccountName);
			if(returnValue.errorValue.ErrorId == ERRORID.NOERROR)
			{
				returnValue.accountName = szAccountName.toString();
			}
		} catch (Throwable t) {
			
			azureLogger.error("Error occurred in GetOwnerName.", t);
			returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());
		}
		
		return returnValue;
		
	}
    /**
     * Unlike most wrappers, it writes nothing to the debug log on entry. containers is copied
     * whatever the error id, so it is null if the library never set the holder.
     */
    public CAListContainers GetListContainers(){ 
    	CAListContainers returnValue = new CAListContainers();
    	try
    	{
    		CARefObject<CAAzureContainer[]> listOfContainer = new CARefObject<CAAzureContainer[]>(null);
	    	returnValue.errorValue.ErrorId = azureLibrary.ListContainers(listOfContainer);
	    	returnValue.containers = listOfContainer.argvalue;
    	} catch (Throwable t) {
    		azureLogger.error("Error occurred in GetListContainers.", t);
    		returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
    	}
    	
    	if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());
		}
		
        return returnValue;
    }
    
        
    /**
     * Maps the library's container check to a flag: BUCKET_EXISTED keeps that id and sets isExist
     * true, BUCKET_NOT_EXISTED becomes NOERROR with isExist true, and INVALID_BUKET_NAME stays
     * with isExist false. Any other id passes through unchanged, and isExist keeps its default.
     */
    public CIsObjectExistFnValue IsValidContainer(String containerName) 
    {
    	if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("IsValidContainer is called, containerName=" + containerName);
		}
    	
    	CIsObjectExistFnValue returnValue = new CIsObjectExistFnValue();
    	try{
    		returnValue.errorValue.ErrorId = ERRORID.NOERROR;
    	    returnValue.errorValue.ErrorId = azureLibrary.IsValidContainer( containerName);
    	    {
    	    	if(returnValue.errorValue.ErrorId == ERRORID.BUCKET_EXISTED)
    	    	{
    	    		azureLogger.debug("Isvalid Container existed with the same account"+returnValue.errorValue.ErrorId);
    	    		returnValue.isExist = true;
    	    		returnValue.errorValue.ErrorId = returnValue.errorValue.ErrorId;
    	    	}
    	    	else if(returnValue.errorValue.ErrorId == ERRORID.BUCKET_NOT_EXISTED)
    	    	{
    	    		azureLogger.debug("Isvalid Container is noy existed with the account"+returnValue.errorValue.ErrorId);
    	    		returnValue.isExist = true;
    	    		returnValue.errorValue.ErrorId = ERRORID.NOERROR;
    	    	}
    	    	else if(returnValue.errorValue.ErrorId == ERRORID.INVALID_BUKET_NAME)
    	    	{
    	    		azureLogger.debug("Isvalid Container is invalid buket name"+returnValue.errorValue.ErrorId);
    	    		returnValue.isExist = false;
    	    		returnValue.errorValue.ErrorId = ERRORID.INVALID_BUKET_NAME;
    	    	}
    	    }
    	} catch (Throwable t) {
    		
    		azureLogger.error("Error occurred in IsValidContainer.", t);
    		returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
    	} 
    	if(azureLogger.isDebugEnabled())
    	{
    		azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());
    	}
    	
    	return returnValue;
    }

	
    /**
     * Compares the accounts described by two configuration XML strings. The holder starts at
     * false, so a failed comparison normally reports isExist false next to the error id.
     */
    public CIsObjectExistFnValue IsSameAccount(String cfgXML1, String cfgXML2) 
    {
    	if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("IsSameAccount is called");
		}
    	
    	CIsObjectExistFnValue returnValue = new CIsObjectExistFnValue();
    	try{   		
    		CARefObject<Boolean> sameAccount = new CARefObject<Boolean>(false);
    	    returnValue.errorValue.ErrorId = azureLibrary.IsSameAccount(cfgXML1, cfgXML2, sameAccount);
    	    returnValue.isExist = sameAccount.argvalue;
    	    
    	} catch (Throwable t) {
    		
    		azureLogger.error("Error occurred in IsSameAccount.", t);
    		returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
    	} 
    	if(azureLogger.isDebugEnabled())
    	{
    		azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());
    	}
    	
    	return returnValue;
    }
    
    /**
     * There is no try/catch here, so any exception from the library reaches the caller instead of
     * being mapped to an error id.
     */
    public long GetObjectActualSize(long flag, long size) 
    {
    	if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("GetObjectActualSize is called, flag=" + flag + ", aize="+ size);
		}
    	
    	long objectActualSize = azureLibrary.GetObjectActualSize(flag, size);
    	
    	if(azureLogger.isDebugEnabled())
    	{
    		azureLogger.debug("The return value is:"+ objectActualSize);
    	}
    	
    	return objectActualSize;	
    }
	
    /**
     * On a Throwable, besides UNKNOWN_ERROR, ErrorMsg gets t.getMessage(), which can be null for
     * exceptions built without a message. On a normal return regionsList is copied whatever the
     * error id.
     */
    public CAListRegions GetRegions() 
    {
    	if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("GetRegions is called.");
		}
    	
    	CAListRegions returnValue = new CAListRegions();
    	
    	try{
    		CARefObject<String[]> regionList = new CARefObject<String[]>(null);
    		returnValue.errorValue.ErrorId = azureLibrary.GetRegions(regionList);
    			returnValue.regionsList = regionList.argvalue;
    	} catch (Throwable t) 
    	{		
    		azureLogger.error("Error occurred in GetRegions.", t);
    		returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
    		returnValue.errorValue.ErrorMsg = t.getMessage();
    	} 
    	
    	if(azureLogger.isDebugEnabled())
    	{
    		azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());
    	}
    	
    	return returnValue;
    }
    
    /**
     * Returns the container name in the accountName field of CUniqueAccountValue. Unlike the other
     * wrappers, the final debug line also includes that name.
     */
    public CUniqueAccountValue GetContainerName() 
	{
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("GetContainerName is called.");
		}
		
		CUniqueAccountValue returnValue = new CUniqueAccountValue();
		
		try{
			 
			StringBuilder szContainerName = new StringBuilder();
						
			returnValue.errorValue.ErrorId = azureLibrary.GetContainerName(szContainerName);
			if(returnValue.errorValue.ErrorId == ERRORID.NOERROR)
			{	
				returnValue.accountName = szContainerName.toString();
			}
		} catch (Throwable t) {
			
			azureLogger.error("Error occurred in GetContainerName.", t);
			returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		} 
		if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name()+" | "+returnValue.getAccountName());
		}
		
		return returnValue;
	}
    
    
    /**
     * Same shape as GetListContainers, but backed by the library's GetArchiveSet, and it also
     * stores the exception message in ErrorMsg.
     */
    public CAListContainers GetArchiveSet() 
    {
    	if(azureLogger.isDebugEnabled())
		{
			azureLogger.debug("GetArchiveSet is called.");
		}
    	
    	CAListContainers returnValue = new CAListContainers();
    	
    	try{	    	
	    	CARefObject<CAAzureContainer[]> listOfContainer = new CARefObject<CAAzureContainer[]>(null);    		
	    	returnValue.errorValue.ErrorId = azureLibrary.GetArchiveSet(listOfContainer);    		
	    	returnValue.containers = listOfContainer.argvalue;
    	} catch (Throwable t) {
    		
    		azureLogger.error("Error occurred in GetArchiveSet.", t);
    		returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
    		returnValue.errorValue.ErrorMsg = t.getMessage();
    		 
    	} 
    	if(azureLogger.isDebugEnabled())
    	{
    	    azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());    	    
    	}
    	
    	return returnValue;
    }
    
    /**
     * Unlike the wrappers above, this has no try/catch, so a Throwable from the library reaches
     * the caller. The CErrorValue is the one the library returns, not one built here. The user
     * name is logged; the password is only passed on.
     */
    public CString getStorageKey (String userName, String password) {
        azureLogger.debug("getStorageKey is called. userName: " + userName);
        CString result = new CString();
        CARefObject<String> refResult = new CARefObject<String>(null);
        CErrorValue errorValue = azureLibrary.getStorageKey(userName, password, refResult);
        result.errorValue = errorValue;
        result.value = refResult.argvalue;
        azureLogger.debug("getStorageKey() return: " + result.toString());
        return result;
    }
    
    /**
     * value is copied only when the holder is non-null, so if the library leaves it null,
     * result.value keeps CInt's default. The CErrorValue comes straight from the library, and
     * exceptions are not caught.
     */
    public CInt consumeLicense (String serverName, String deviceIP, int deviceTypeID) {
        azureLogger.debug("consumeLicense is called.");
        azureLogger.debug("[consumeLicense]Parameter is :" + serverName + " | " + deviceIP + " | " + deviceTypeID);
        CInt result = new CInt();
        CARefObject<Integer> refResult = new CARefObject<Integer>(null);
        CErrorValue errorValue = azureLibrary.consumeLicense(serverName, deviceIP, deviceTypeID, refResult);
        result.errorValue = errorValue;
        if (refResult.argvalue != null) {
            result.value = refResult.argvalue;
        }
        azureLogger.debug("consumeLicense() return: " + result.toString());
        return result;
    }

    /**
     * Refreshes the storage key through the library and returns the new key with the library's
     * CErrorValue. value is null if the library did not set the holder.
     */
    public CString updateStorageKey () {
        azureLogger.debug("updateGeminareStorageKey() is called");
        CString result = new CString();
        CARefObject<String> refResult = new CARefObject<String>(null);
        CErrorValue errorValue = azureLibrary.updateStorageKey(refResult);
        result.errorValue = errorValue;
        result.value = refResult.argvalue;
        azureLogger.debug("updateGeminareStorageKey() return: " + result.toString());
        return result;
    }

    /**
     * Uses the same null-guarded copy as consumeLicense, so a holder left null keeps CInt's
     * default value.
     */
    public CInt canBackup () {
        azureLogger.debug("canBackup() is called");
        CInt result = new CInt();
        CARefObject<Integer> refResult = new CARefObject<Integer>(null);
        CErrorValue errorValue = azureLibrary.canBackup(refResult);
        result.errorValue = errorValue;
        if (refResult.argvalue != null) {
            result.value = refResult.argvalue;
        }
        azureLogger.debug("canBackup() return: " + result.toString());
        return result;
    }

    /**
     * Returns the library's list of server names as-is. arrayOfString is null if the library did
     * not set the holder.
     */
    public CArrayOfString getServerNameList () {
        azureLogger.debug("getServerNameList() is called");
        CArrayOfString result = new CArrayOfString();
        CARefObject<String[]> refResult = new CARefObject<String[]>(null);
        CErrorValue errorValue = azureLibrary.getServerNameList(refResult);
        result.errorValue = errorValue;
        result.arrayOfString = refResult.argvalue;
        azureLogger.debug("getServerNameList() return:" + result.toString());
        return result;
    }

    /**
     * Returns a portal URL string from the library together with the library's own CErrorValue,
     * with no exception mapping.
     */
    public CString getGeminarePortalURL () {
        azureLogger.debug("getGeminarePortalURL() is called");
        CString result = new CString();
        CARefObject<String> refResult = new CARefObject<String>(null);
        CErrorValue errorValue = azureLibrary.getGeminarePortalURL(refResult);
        result.errorValue = errorValue;
        result.value = refResult.argvalue;
        azureLogger.debug("getGeminarePortalURL() return: " + result.toString());
        return result;
    }

    public CErrorValue addJobInfo (long startTime, long endTime, long jobNumber, long jobType, long status, long sizeUploadInByte) {
        // The {0,time} and {0,date} patterns read each long as milliseconds since the epoch, and
        // the "#" number pattern prints with no grouping, so a jobNumber of 1234567 logs as
        // "1234567".
        azureLogger.debug(MessageFormat.format("AddJobInfo is called, [startTime: {0,time} on {0,date}| endTime: {1,time} on {1,date}| jobNumber:{2, number, #}| jobType:{3, number, #}| status:{4, number, #}| sizeUploadInByte:{5, number, #}]", startTime, endTime, jobNumber, jobType, status, sizeUploadInByte));
        CErrorValue errorValue = azureLibrary.addJobInfo(startTime, endTime, jobNumber, jobType, status, sizeUploadInByte);
        azureLogger.debug("addJobInfo() return: [errorValue: " + errorValue.getErrorID() + "|" + errorValue.getErrorMsg());

        return errorValue;

    }

    /**
     * The result object is handed to the library to fill with licence and quota details, and then
     * the library's CErrorValue is attached to it. Exceptions are not caught.
     */
    public CCheckLicenseResult checkLicenseAndQuota (String version, String serverIP, String licenseInfo, boolean isSQLInstalled, boolean isExchInstalled) {
        azureLogger.debug("checkLicenseAndQuota() is called");
        CCheckLicenseResult result = new CCheckLicenseResult();
        CErrorValue errorValue = azureLibrary.checkLicenseAndQuota(version, serverIP, licenseInfo, isSQLInstalled, isExchInstalled, result);
        result.errorValue = errorValue;
        azureLogger.debug("checkLicenseAndQuota() return: " + result.toString());
        return result;
    }
    /**
     * Checks objName against the maximum path length the caller supplies. The holder starts at
     * false, and isExist is copied whatever the error id. The log text here reuses IsObjectExist's
     * wording.
     */
    public CIsObjectExistFnValue IsObjectPathSupported(String objName, int MaxPathSupportedValue)
    { 
        CIsObjectExistFnValue returnValue = new CIsObjectExistFnValue();    
        try {
            azureLogger.debug("Object Name " + objName);
            CARefObject<Boolean> result = new CARefObject<Boolean>(false);
            
            returnValue.errorValue.ErrorId = azureLibrary.IsObjectPathSupported(objName, MaxPathSupportedValue, result);
            returnValue.isExist = result.argvalue;
            azureLogger.debug("IsObjectExist return Value"+result.argvalue);
            
        } catch (Throwable t) {
            
            azureLogger.error("Error occurred in IsObjectExist.", t);
            returnValue.errorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
        } 
        if(azureLogger.isDebugEnabled())
        {
            azureLogger.debug("The return value is:"+returnValue.errorValue.ErrorId.name());
        }
        
        return returnValue;
    }
    
    /**
     * Returns the library's capabilities object directly, with no logging or exception mapping.
     */
    public CloudPluginCapabilities GetCloudPluginCapabilities() {
        return azureLibrary.GetCloudPluginCapabilities();
    }
}
