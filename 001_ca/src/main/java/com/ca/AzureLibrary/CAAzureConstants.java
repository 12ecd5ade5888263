/*
 * Collects the string keys, default values and numeric flags shared by the Azure and CACloud
 * plugin code as static fields. The final fields are fixed. Fields such as
 * AZURE_LOG_MAX_BACKUP_NUMBER, PART_SIZE_VALUE and THREAD_COUNT_VALUE are not final: each starts
 * at a DEFAULT_ value or a literal, can be reassigned at run time, and readers see whatever was
 * last stored. The PROP_KEY_ strings carry names that mirror those reassignable fields.
 */
package com.ca.AzureLibrary;

/**
 * Constants defined in azure plugin.
 * 
 *
 */
public class CAAzureConstants {
	
	//Values of config
	public static final String VENDOR_NAME_AZURE = "Azure";
	public static final String VENDOR_NAME_CACLOUD = "CACloud";
	
	/**
	 * Config entry names, under the "Values of config" heading; the proxy entries that follow form
	 * a separate group.
	 */
	public static final String NODENAME_VENDORURL = "VendorURL";
	public static final String NODENAME_PROXYDETAILS = "ProxyDetails";
	public static final String NODENAME_USERNAME = "UserName";
	public static final String NODENAME_USERPASSWORD = "UserPassword";
	public static final String NODENAME_CONTAINERNAME = "ContainerName";
	public static final String NODENAME_USEPATHSTYLEURIS = "UsePathStyleUris";
	public static final String NODENAME_REGION = "Region";
	public static final String NODENAME_DONTCREATEBUCKET = "DontCreateBucket";

	public static final String NODENAME_PROXYSERVER = "ProxyServer";
	public static final String NODENAME_PROXYDOMAIN = "ProxyDomain";
	public static final String NODENAME_PROXYUSERNAME = "ProxyUserName";
	public static final String NODENAME_PROXYPASSWORD = "ProxyPassword";

	public static final String NODENAME_PROXYSERVERURL = "ProxyServerURL";

	
	/**
	 * Retry defaults as plain integers; the code shows no unit for the interval.
	 */
	public static final int DEFAULT_NUMBEROFRETRIES = 5;
	public static final int DEFAULT_INTERVALBEWTEENRETRIES = 2;
	
	public static final String DEFAULT_AZURE_STORAGE_URL = "https://blob.core.windows.net";
	
	public static final String AZURE_TEST_ACCOUNT = "devstoreaccount1";
	
	/**
	 * Page blob size bounds: a minimum of 512, and a default maximum of 4*1024*1024, which
	 * evaluates to 4194304.
	 */
	public static final int MIN_PAGEBLOB_SIZE = 512;
	public static final int DEFAULT_MAX_PAGEBLOB_SIZE = 4*1024*1024;
	
	public final static boolean USE_PAGEBLOB = true;
	
	/**
	 * COMPRESSED (1) and ENCRYPTED (2) use separate bits, while DEFAULT is 0, meaning neither bit
	 * is set.
	 */
	public final static long DATA_FLAG_DEFAULT = 0;
	public final static long DATA_FLAG_COMPRESSED = 1;
	public final static long DATA_FLAG_ENCRYPTED = 2;
	
	public static final double SAS_REFETCH_MINUTES = 2;
	
	/**
	 * Operation types and job types are separate numbering spaces, so the value 1 means WRITE-free
	 * READ in one and RESTORE in the other; compare only within a group.
	 */
	public static final long OPERATION_TYPE_READ = 1;
	public static final long OPERATION_TYPE_WRITE = 2;
	
	public static final long JOB_TYPE_BACKUP = 0;
	public static final long JOB_TYPE_RESTORE = 1; 
	public static final long JOB_TYPE_PURGE = 2;
	
	/**
	 * SUCCEED is 0 and FAIL is 1, the same integers as BACKUP and RESTORE, so a status must never
	 * be compared against a job type.
	 */
	public static final long JOB_STATUS_SUCCEED = 0;
	public static final long JOB_STATUS_FAIL = 1;
	
	/**
	 * Fixed message texts, kept as plain strings rather than codes.
	 */
	public static final String ERROR_MESSAGE_DATE_HEAD_TOO_OLD = "Request date header too old";
	
	public static final String ERROR_MESSAGE_CONNECTION_REFUSED = "Connection refused";
	
	public static final String ERROR_MESSAGE_PROXY_AUTHENTICATION_REQUIRED = "Proxy Authentication Required";
	
	public static final int STATUS_CODE_NOT_FOUND = 404;
	
	/**
	 * The default HTTP read and write timeout for operations.
	 */
	public static final int DEFAULT_TIMEOUT_SECONDS = 2 * 60; //2 minutes;
	/**
	 * An Integer object rather than an int, unlike the other codes here.
	 */
	public static final Integer CACLOUD_ERRORCODE_NOT_ENOUGH_SPACE = 1;

	public static final String PROTOCAL_HTTPS = "https";

	public static final String ERROR_CODE_INVALID_STORAGE_KEY = "InvalidStorageKey";
	public static final String ERROR_CODE_INVALID_USER_NAME = "UserNameInvalid";
	
	public static final String HTTP_AUTH_PREFERENCE_BASIC = "BASIC";
		
	public static final int DEFAULT_AZURE_LOG_MAX_BACKUP_NUMBER = 30;
	/**
	 * Not final: it starts at the default above and may be overwritten, so the DEFAULT_ constant
	 * keeps the original value for reset or comparison.
	 */
	public static int AZURE_LOG_MAX_BACKUP_NUMBER = DEFAULT_AZURE_LOG_MAX_BACKUP_NUMBER;
	
	public static final int DEFAULT_AZURE_BLOB_DOWNLOAD_RETRYLIMIT = 3;
	public static int AZURE_BLOB_DOWNLOAD_RETRYLIMIT = DEFAULT_AZURE_BLOB_DOWNLOAD_RETRYLIMIT;
	
	public static final int DEFAULT_AZURE_BLOB_DOWNLOAD_RETRYTIME = 30 * 1000;
	/**
	 * The default is written as 30 * 1000, which evaluates to 30000.
	 */
	public static int AZURE_BLOB_DOWNLOAD_RETRYTIME = DEFAULT_AZURE_BLOB_DOWNLOAD_RETRYTIME;
	
	public static final int DEFAULT_BLOB_REQUESTOPTIONS_CONCURRENTCOUNT = 5;
	public static int AZURE_BLOB_REQUESTOPTIONS_CONCURRENTCOUNT = DEFAULT_BLOB_REQUESTOPTIONS_CONCURRENTCOUNT;
	
	/**
	 * Reassignable like its siblings; only the DEFAULT_ field keeps the starting value.
	 */
	public static final int DEFAULT_BLOB_REQUESTOPTIONS_TIMEOUT = 12000000;
	public static int AZURE_BLOB_REQUESTOPTIONS_TIMEOUT = DEFAULT_BLOB_REQUESTOPTIONS_TIMEOUT;
	
	public static final boolean DEFAULT_BLOB_REQUESTOPTIONS_DISABLECONTENTMD5 = true;
	public static boolean AZURE_BLOB_REQUESTOPTIONS_DISABLECONTENTMD5 = DEFAULT_BLOB_REQUESTOPTIONS_DISABLECONTENTMD5;
	
	public static final String LOG_FILE_PREFIX = "Azure";
	public static final String LOG_FILE_FLAG = ".log";
	
	public static final String PROPERTIES_FILE_NAME = "AzurePlugin.properties";
	
	/**
	 * Property keys for the properties file named above, each matching one of the reassignable
	 * fields in name.
	 */
	public static final String PROP_KEY_MAX_BACKUPINDEX = "azure.log.MaxBackupNumber";
	public static final String PROP_KEY_BLOB_DOWNLOAD_RETRYLIMIT = "azure.blob.download.retryLimit";
	public static final String PROP_KEY_BLOB_DOWNLOAD_RETRYTIME = "azure.blob.download.retryTime";
	public static final String PROP_KEY_BLOB_REQUESTOPTIONS_CONCURRENTCOUNT = "azure.blob.requestOptions.concurrentCount";
	public static final String PROP_KEY_BLOB_REQUESTOPTIONS_TIMEOUT = "azure.blob.requestOptions.timeOut";
	public static final String PROP_KEY_BLOB_REQUESTOPTIONS_DISABLECONTENTMD5 = "azure.blob.requestOptions.disableContentMD5";
	
	/**
	 * Key-value pairs: each _KEY string is paired with a reassignable _VALUE field (20 and 3), and
	 * the multipart key has no value field here.
	 */
	public static final String PART_SIZE_KEY = "PART_SIZE";
	public static int PART_SIZE_VALUE = 20;
	public static final String THREAD_COUNT_KEY = "THREAD_COUNT";
	public static int THREAD_COUNT_VALUE = 3;
	public static final String IS_MULTIPART_SUPPORTED_KEY = "IS_MULTIPART_SUPPORTED";
	/**
	 * Metadata header name and its fixed value "6.0".
	 */
	public static final String UDPFILECOPY_METADATAHEADER = "UDPFILECOPY_VERSION";
	public static final String UDPFILECOPY_METADATAHEADER_VALUE = "6.0";
	
	
	public static final String CONTENT_TYPE_BINARY = "Binary";
	
	/**
	 * MessageFormat pattern: {2, number, #} prints the third argument as a whole number with no
	 * grouping, so the arguments "a", "b" and 1234 give "a-b-1234" rather than "a-b-1,234".
	 */
	public final static String KEY_PATTERN = "{0}-{1}-{2, number, #}";
	/**
	 * DEFAULT_VERSION holds the same text as VERSION_BLOCKBLOB, so the default is the block blob
	 * version "2".
	 */
	public final static String VERSION_MISC="1";
	public final static String VERSION_BLOCKBLOB="2";
	public final static String DEFAULT_VERSION = "2";
	public final static String AZURE_PLUGIN_VERSION_BLOB_NAME = "azureplugin.version";
	public final static String AZURE_PLUGIN_VERSION_KEY = "pluginversion";
	
	public static final String ROOT_DIR_PREFIX = "ca_root_";
	public static final String ROOT_DIR_POSTFIX = ".dir";
	public static final String CACLOUD_SEPARATOR = "#";
	public static final String CACLOUD_ARCHIVESET_DEFAULT = "";
	
	//A container name must be a valid DNS name, as it forms part of the unique URI used to address the container or its blobs. 
	//Follow these rules when naming a container:
	//1. Container names may contain only lowercase letters, numbers, and the dash (-) character.
	//2. Container names must start or end with a letter or number.
	//3. Consecutive dash characters are not permitted in container names.
	//4. All letters in a container name must be lowercase.
	//5. Container names must be from 3 through 63 characters long.

	public static final String ValidContainerNameRegex = "^([a-z]|\\d){1}([a-z]|-|\\d){1,61}([a-z]|\\d){1}$";
}
