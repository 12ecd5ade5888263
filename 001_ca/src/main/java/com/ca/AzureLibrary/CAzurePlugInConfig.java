/*
 * Holds the plugin's connection settings and turns them into an Azure blob client and container on
 * demand. Callers set the vendor type, credentials, container name and proxy fields, then call
 * getCloudBlobClient or getCloudBlobContainer. The first such call runs initiate, which validates
 * the settings and builds the client in one of two ways: from the account key for AZURE, or from a
 * SAS fetched through CAAzureUtils for CACLOUD. Later getter calls go to renewSASClient instead.
 * The initiated flag, the built objects and the old-container flag are state shared by these
 * paths, and ResetBlobStorageClient clears the flag so the next getter builds again.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.ERRORID;
import com.ca.azure.AzureSAS;
import com.ca.azure.ClientConfiguration;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.OperationContext;
import com.microsoft.azure.storage.RetryLinearRetry;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Connection settings for the plugin. The blob client and container (for CACloud, from its shared
 * access signature) are built lazily on the first getter call, and only once per instance until
 * ResetBlobStorageClient clears the flag; for CACloud a later getter call rebuilds them when the
 * SAS was renewed.
 */
public class CAzurePlugInConfig {
    protected static final Logger logger = Logger.getLogger( CAzurePlugInConfig.class) ;
    private String vendorName;
    private VendorType vendorType;
    private AzureSAS azureSAS;
    private String baseUrl;
    private String userName;
    private String userPassword;
    private boolean usePathStyleUris = false;
    private String containerName;
    private int numberOfRetries = CAAzureConstants.DEFAULT_NUMBEROFRETRIES;
    /**
     * Seconds. initiate multiplies this by 1000 to get the millisecond retry interval and timeout,
     * so the default 2 becomes 2000 ms.
     */
    private int intervalBetweenRetries = CAAzureConstants.DEFAULT_INTERVALBEWTEENRETRIES;
    /**
     * Set by initiate when the container's downloaded metadata lacks the UDPFILECOPY header;
     * CCloudObject reads it to decide whether to encode blob names. Cleared by
     * ResetBlobStorageClient.
     */
    private boolean isContainer_OldVersion = false;
    /**
     * Volatile so that the unlocked check in the getters sees the value written inside the
     * synchronized initiate; once it reads true, the getters skip initiate.
     */
    private volatile boolean initiated = false;

    private CloudBlobClient cloudBlobClient;
    private CloudBlobContainer cloudBlobContainer;
    private CloudStorageAccount storageAccount;
    private BlobRequestOptions blobRequestOptions;
    /** CACLOUD: the SAS that cloudBlobClient and cloudBlobContainer were built from. */
    private String clientSAS;

    private String proxyDomain;
    private String proxyUsername;
    private String proxyPassword;
    private String proxyHost;
    private int proxyPort;
    private int region = 12345;
    private String machineName;
    private String archiveSet;
    /**
     * When true, initiate fails with BUCKET_NOT_EXISTED instead of creating a missing AZURE
     * container.
     */
    private boolean bDontCreateBucket;

    public boolean isbDontCreateBucket() {
        return bDontCreateBucket;
    }

    public void setbDontCreateBucket(boolean bDontCreateBucket) {
        this.bDontCreateBucket = bDontCreateBucket;
    }

    public boolean isContainer_OldVersion() {
        return isContainer_OldVersion;
    }

    public void setContainer_OldVersion(boolean isContainer_OldVersion) {
        this.isContainer_OldVersion = isContainer_OldVersion;
    }

    public String getMachineName() {
        return machineName;
    }

    public String getArchiveSet() {
        return archiveSet;
    }

    public String getContainerName() {
        return containerName;
    }

    /**
     * Credentials start empty rather than null, so validate rejects an unconfigured instance.
     * vendorType starts null, and with it initiate builds nothing.
     */
    public CAzurePlugInConfig() {
        this.baseUrl = "";
        this.userName = "";
        this.userPassword = "";
        this.usePathStyleUris = false;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public boolean isUsePathStyleUris() {
        return usePathStyleUris;
    }

    public void setUsePathStyleUris(boolean usePathStyleUris) {
        this.usePathStyleUris = usePathStyleUris;
    }

    public void setUsePathStyleUris(String usePathStyleUris) {
        // Only ever turns the flag on. Null or empty input leaves it unchanged, and the
        // case-insensitive values 1, true, yes and ok set it to true. Anything else, such as "0"
        // or "false", also leaves the current value, so a true set earlier cannot be cleared
        // through this overload.
        if (CAAzureUtils.isEmpty(usePathStyleUris))
            return;
        else if (usePathStyleUris.equalsIgnoreCase("1")
                || usePathStyleUris.equalsIgnoreCase("true")
                || usePathStyleUris.equalsIgnoreCase("yes")
                || usePathStyleUris.equalsIgnoreCase("ok")) {
            this.usePathStyleUris = true;
        }
        return;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
        // Only CACLOUD derives machineName and archiveSet, so setVendorType must be called before
        // this. machineName is the first element of splitting on the separator, and archiveSet is
        // everything after its first occurrence: for m<sep>a<sep>b the archive set is a<sep>b. A
        // name with no separator gets the default archive set.
        if ((containerName != null) && (vendorType == VendorType.CACLOUD)) {
            machineName = containerName.split(CAAzureConstants.CACLOUD_SEPARATOR)[0];
            if(containerName.contains(CAAzureConstants.CACLOUD_SEPARATOR))
                archiveSet = containerName.substring(containerName.indexOf(CAAzureConstants.CACLOUD_SEPARATOR) + 1);
            else
                archiveSet = CAAzureConstants.CACLOUD_ARCHIVESET_DEFAULT;
        }
    }

    public int getNumberOfRetries() {
        return numberOfRetries;
    }

    public void setNumberOfRetries(int numberOfRetries) {
        this.numberOfRetries = numberOfRetries;
    }

    public int getIntervalBetweenRetries() {
        return intervalBetweenRetries;
    }

    public void setIntervalBetweenRetries(int intervalBetweenRetries) {
        this.intervalBetweenRetries = intervalBetweenRetries;
    }

    /**
     * The flag is set once the run has succeeded, so a failed run is tried again by the next
     * getter, and a getter on another thread waits here instead of reading fields still being
     * built.
     */
    private synchronized void initiate() throws CCloudException,
            StorageException, InvalidKeyException, URISyntaxException,
            StorageException {
        // Checked again under the lock. Two threads that both saw the flag false in a getter enter
        // one after the other, and the second returns here without rebuilding.
        if (initiated)
            return;

        // validate throws an unchecked InvalidParameterException outside the try blocks, so it
        // reaches the getter's caller and the flag stays false.
        validate();
        // CACLOUD builds the client and container from the shared access signature that the
        // CACloud service hands out for the machine and archive set; AZURE builds them below from
        // the account key.
        if (vendorType == VendorType.CACLOUD) {
            try {
                // The SAS object is kept in azureSAS because renewSASClient later asks it for the
                // current signature, and buildSASClient reads its endpoint and container name.
                azureSAS = CAAzureUtils.getAzureSAS(this);
                buildSASClient(azureSAS.getSas());
            } catch (RuntimeException ex) {
                CAAzureUtils.processRuntimeException(ex);
            }
        }
        if (vendorType == VendorType.AZURE) {
            try {

                // A proxy is used only when the host is non-empty and the port positive; otherwise
                // the else branch clears any proxy and authenticator installed earlier.
                if (!CAAzureUtils.isEmpty(this.getProxyHost())
                        && (this.getProxyPort() > 0)) {

                    SocketAddress proxyAddr = new InetSocketAddress(
                            getProxyHost(), getProxyPort());
                    Proxy defaultProxy = new Proxy(Proxy.Type.HTTP, proxyAddr);
                    // OperationContext.setDefaultProxy and Authenticator.setDefault change
                    // process-wide defaults, so they affect every storage client and URL
                    // connection in the JVM, not only this instance.
                    OperationContext.setDefaultProxy(defaultProxy);

                    String proxyUsername = getProxyUsername();
                    String proxyPassword = getProxyPassword();
                    String proxyDomain = getProxyDomain();

                    // Credentials are installed only when both username and password are
                    // non-empty; the domain may be null.
                    if (!CAAzureUtils.isEmpty(proxyUsername)
                            && !CAAzureUtils.isEmpty(proxyPassword)) {
                        Authenticator.setDefault(new CACloudProxyAuthenticator(
                                proxyDomain, proxyUsername, proxyPassword));
                    }

                } else {
                    OperationContext.setDefaultProxy(Proxy.NO_PROXY);
                    Authenticator.setDefault(null);
                }

                String connectionString = "DefaultEndpointsProtocol=http;"
                        + "AccountName=" + this.userName + ";"
                        + "AccountKey=" + this.userPassword + ";"
                        + "BlobEndpoint=https://" + this.userName + ".blob.core.windows.net;";

                this.storageAccount = CloudStorageAccount
                        .parse(connectionString);

                this.cloudBlobClient = this.storageAccount.createCloudBlobClient();
                // With no container name, no container reference is built here, and
                // getCloudBlobContainer returns whatever the field already holds, which is null on
                // a fresh instance.
                if (!CAAzureUtils.isEmpty(this.containerName)) {
                    this.cloudBlobContainer = this.cloudBlobClient
                            .getContainerReference(this.containerName);

                    if (this.cloudBlobContainer != null) {
                        // exists() is a service request. A missing container is created with the
                        // marker metadata, unless bDontCreateBucket makes this throw; that leaves
                        // the flag false, so every later getter tries again.
                        if (!this.cloudBlobContainer.exists()) {
                            if (bDontCreateBucket)
                                throw new CCloudException(
                                        ERRORID.BUCKET_NOT_EXISTED);

                            this.blobRequestOptions = new BlobRequestOptions();

                            // numberOfRetries retries, intervalBetweenRetries seconds apart.
                            // intervalBetweenRetries also becomes the request timeout.
                            this.blobRequestOptions.setRetryPolicyFactory(new RetryLinearRetry(
                                    this.intervalBetweenRetries * 1000, this.numberOfRetries));
                            this.blobRequestOptions
                                    .setTimeoutIntervalInMs(this.intervalBetweenRetries * 1000);
                            HashMap<String,String> metadata = new HashMap<String,String>();
                            metadata.put(CAAzureConstants.UDPFILECOPY_METADATAHEADER, CAAzureConstants.UDPFILECOPY_METADATAHEADER_VALUE);
                            metadata.put(CAAzureConstants.AZURE_PLUGIN_VERSION_KEY, CAAzureConstants.VERSION_BLOCKBLOB);
                            this.cloudBlobContainer.setMetadata(metadata);
                            // The retry and timeout options apply only to this create call; exists
                            // and downloadAttributes here are called without them.
                            this.cloudBlobContainer.create(
                                    this.blobRequestOptions,
                                    null);
                        }
                        if (this.cloudBlobContainer != null) {
                                
                                // downloadAttributes replaces the local metadata with the
                                // container's stored metadata. A container just created with the
                                // UDPFILECOPY header is therefore not marked old, while an
                                // existing one without it is.
                                cloudBlobContainer.downloadAttributes();
                                HashMap<String, String> metaData = cloudBlobContainer
                                        .getMetadata();
                                // Containers without the version marker were created by an older plugin
                                if (metaData == null) {
                                    isContainer_OldVersion = true;
                                    logger.debug("IsOldContainer setting flag to true" );
                                    // An empty map is substituted so that the version key below
                                    // can still be added.
                                    metaData = new HashMap<String, String>();
                                } else if (!metaData
                                        .containsKey(CAAzureConstants.UDPFILECOPY_METADATAHEADER)) {
                                    isContainer_OldVersion = true;
                                    logger.debug("IsOldContainer setting flag to true");
                                }
                                
                            // The version marker is set on the local reference only. No upload
                            // call follows, so the stored container metadata stays as downloaded.
                            metaData.put(CAAzureConstants.AZURE_PLUGIN_VERSION_KEY, CAAzureConstants.VERSION_BLOCKBLOB);
                            this.cloudBlobContainer.setMetadata(metaData);                        
                            
                        }
                    }

                }

            } catch (com.microsoft.azure.storage.StorageException e) {
                CAAzureUtils.processStorageException(e);
            } catch (RuntimeException ex) {
                CAAzureUtils.processRuntimeException(ex);
            }
        }
        // Also reached when the vendor type is neither CACLOUD nor AZURE. In that case nothing is
        // built and both getters return null.
        initiated = true;
    }

    /**
     * CACLOUD: builds the client and container from the given SAS of azureSAS and remembers it.
     */
    private void buildSASClient(String sas) throws URISyntaxException, InvalidKeyException, StorageException {
        // Recorded first so that renewSASClient can tell whether the SAS it receives differs from
        // the one in use.
        this.clientSAS = sas;
        // The container name comes from the SAS object, not from containerName.
        this.storageAccount = CloudStorageAccount.parse("BlobEndpoint="
                + azureSAS.getEndPoint() + ";SharedAccessSignature=" + sas);
        this.cloudBlobClient = this.storageAccount.createCloudBlobClient();
        this.cloudBlobContainer = this.cloudBlobClient
                .getContainerReference(azureSAS.getContainerName());
        // The same client-side version marker as for AZURE below.
        HashMap<String, String> metaData = new HashMap<String, String>();
        metaData.put(CAAzureConstants.AZURE_PLUGIN_VERSION_KEY, CAAzureConstants.VERSION_BLOCKBLOB);
        this.cloudBlobContainer.setMetadata(metaData);
    }

    /**
     * CACLOUD: getSas renews a SAS that is no longer valid; a client built from another SAS than
     * the current one is rebuilt from it.
     */
    private synchronized void renewSASClient() throws CCloudException, URISyntaxException,
            InvalidKeyException, StorageException {
        // There is nothing to renew for AZURE, or before a CACLOUD SAS has been fetched.
        if (vendorType != VendorType.CACLOUD || azureSAS == null)
            return;
        String sas = azureSAS.getSas();
        // A null SAS or an identical string keeps the current client, so a rebuild happens only
        // when the signature text changed. CCloudObject instances keep the references they cached
        // before the rebuild.
        if (sas != null && !sas.equals(clientSAS)) {
            try {
                buildSASClient(sas);
            } catch (RuntimeException ex) {
                CAAzureUtils.processRuntimeException(ex);
            }
        }
    }

    public ClientConfiguration getProxyConfig() {
        // A new ClientConfiguration is filled on every call with the current proxy fields, so
        // later setter calls do not change one already returned.
        ClientConfiguration proxy = new ClientConfiguration();
        proxy.setProxyDomainname(proxyDomain);
        proxy.setProxyHost(proxyHost);
        proxy.setProxyPort(proxyPort);
        proxy.setProxyUsername(proxyUsername);
        proxy.setProxyPassword(proxyPassword);
        return proxy;
    }

    public CloudBlobClient getCloudBlobClient() throws CCloudException,
            InvalidKeyException, StorageException, URISyntaxException,
            StorageException {
        // The flag is read without the lock, and initiate rechecks it under the lock. Once the
        // flag is set, each call goes to renewSASClient, which takes the same lock.
        if (!initiated)
            initiate();
        else
            renewSASClient();
        return this.cloudBlobClient;
    }

    public CloudBlobContainer getCloudBlobContainer() throws CCloudException,
            InvalidKeyException, StorageException, URISyntaxException,
            StorageException {
        // Same sequence as getCloudBlobClient, so either getter alone builds both the client and
        // the container.
        if (!initiated)
            initiate();
        else
            renewSASClient();
        return this.cloudBlobContainer;
    }

    public void validate() {
        // userName is required only for AZURE, which puts it in the connection string. baseUrl and
        // userPassword are required for every vendor type, including a null one.
        if (CAAzureUtils.isEmpty(this.baseUrl)
                || (this.vendorType == VendorType.AZURE && CAAzureUtils.isEmpty(this.userName))
                || CAAzureUtils.isEmpty(this.userPassword)) {
            throw new InvalidParameterException();
        }
    }

    public String getProxyDomain() {
        return proxyDomain;
    }

    public void setProxyDomain(String proxyDomain) {
        this.proxyDomain = proxyDomain;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }
    
    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getVendorName() {
        return vendorName;
    }
    
    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public VendorType getVendorType() {
        return vendorType;
    }
    
    public void setVendorType(VendorType vendorType) {
        this.vendorType = vendorType;
    }

    public AzureSAS getAzureSAS() {
        return azureSAS;
    }

    public int getRegion() {
        return region;
    }

    public void setRegion(int region) {
        this.region = region;
    }

	public void ResetBlobStorageClient() {
		// Only these three fields are cleared. The container, SAS, storage account and clientSAS
		// remain until the next getter runs initiate, which rebuilds what its vendor branch sets.
		// CCloudObject instances that already cached a client or container keep using those.
		this.initiated =false;
		this.cloudBlobClient =null;
		this.isContainer_OldVersion = false;

	}

}
