package com.ca.azure;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.SharedAccessBlobPermissions;
import com.microsoft.azure.storage.blob.SharedAccessBlobPolicy;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.jws.WebService;
import javax.net.ssl.SSLContext;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPFactory;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Holder;
import javax.xml.ws.soap.SOAPFaultException;

/**
 * Stand-in for the CACloud web service (ICAD2DService): a JAX-WS endpoint on a JDK HttpsServer at
 * https://localhost:&lt;port&gt;/CAD2DService.svc, serving https with the key store of the JVM
 * (-Djavax.net.ssl.keyStore, the certificate that stubs/azurite/start.sh makes). Its answers come
 * from settings (properties files, later ones win):
 * <pre>
 * port=8443                          (0 or none: a free port)
 * validMinutes=60                    how long a SAS is valid
 * account=..., key=...               the Azure storage stand-in's account and key (stubs/azurite/account.properties)
 * users=alice,bob                    the CACloud accounts, each with:
 * alice.password=..., alice.region=1, alice.storageKey=..., alice.portalURL=...
 * alice.machines=host-a,host-b       alice.archiveSets.host-a=daily,weekly
 * </pre>
 * getSAS makes the container &lt;machine&gt; (or &lt;machine&gt;-&lt;archive set&gt;, lower case) in the
 * storage stand-in and signs a SAS for it with the storage account key. canBackup answers 1 for a
 * machine of the account, else 0. New storage keys are kept in memory. The licence calls stand for
 * a licence server: they always refuse with a SOAP fault (code LicenseRefused). An unknown storage
 * key gives a fault with code InvalidStorageKey, a wrong user name or password UserNameInvalid.
 * Start from a test with start(settings), or run main(settings files...).
 */
@WebService(endpointInterface = "com.ca.azure.ICAD2DService", serviceName = CAD2DService.SERVICE_NAME,
		portName = CAD2DService.PORT_NAME, targetNamespace = CAD2DService.NAMESPACE)
public class CACloudServiceStandIn implements ICAD2DService {

	private final Properties settings;
	private final List<String> jobs = Collections.synchronizedList(new ArrayList<String>());
	private HttpsServer server;
	private Endpoint endpoint;

	public CACloudServiceStandIn(Properties settings) {
		this.settings = settings;
	}

	public static CACloudServiceStandIn start(Properties settings) throws Exception {
		CACloudServiceStandIn standIn = new CACloudServiceStandIn(settings);
		standIn.server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(settings.getProperty("port", "0"))), 0);
		standIn.server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		standIn.server.start();
		standIn.endpoint = Endpoint.create(standIn);
		standIn.endpoint.publish(standIn.server.createContext("/CAD2DService.svc"));
		return standIn;
	}

	public String getUrl() {
		return "https://localhost:" + server.getAddress().getPort() + "/CAD2DService.svc";
	}

	/** The jobs recorded by addJobInfo: "machine|archiveSet|jobNumber|jobType|status|size". */
	public List<String> getJobs() {
		return jobs;
	}

	public void stop() {
		endpoint.stop();
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		for (String file : args) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			}
		}
		System.out.println("CACloud web-service stand-in at " + start(settings).getUrl() + " (Ctrl-C stops it)");
	}

	private static SOAPFaultException fault(String code, String message) {
		try {
			return new SOAPFaultException(SOAPFactory.newInstance().createFault(message, new QName(CAD2DService.NAMESPACE, code)));
		} catch (javax.xml.soap.SOAPException e) {
			throw new IllegalStateException(e);
		}
	}

	private List<String> list(String key) {
		String value = settings.getProperty(key, "").trim();
		return value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split("\\s*,\\s*"));
	}

	/** The user whose storage key this is. */
	private synchronized String user(String storageKey) {
		for (String user : list("users")) {
			if (settings.getProperty(user + ".storageKey", "").equals(storageKey)) {
				return user;
			}
		}
		throw fault("InvalidStorageKey", "The storage key is not valid.");
	}

	private static ArrayOfstring strings(List<String> values) {
		ArrayOfstring array = new ArrayOfstring();
		array.getString().addAll(values);
		return array;
	}

	@Override
	public SASResponse getSAS(String storageKey, String machineName, String archiveSet) {
		user(storageKey);
		String name = (archiveSet == null || archiveSet.isEmpty() ? machineName : machineName + "-" + archiveSet).toLowerCase();
		String account = settings.getProperty("account");
		String blobEndPoint = "https://" + account + ".blob.core.windows.net";
		double minutes = Double.parseDouble(settings.getProperty("validMinutes", "60"));
		try {
			CloudBlobContainer container = CloudStorageAccount.parse("AccountName=" + account + ";AccountKey="
					+ settings.getProperty("key") + ";BlobEndpoint=" + blobEndPoint).createCloudBlobClient().getContainerReference(name);
			container.createIfNotExists();
			SharedAccessBlobPolicy policy = new SharedAccessBlobPolicy();
			policy.setPermissions(EnumSet.of(SharedAccessBlobPermissions.READ, SharedAccessBlobPermissions.WRITE,
					SharedAccessBlobPermissions.ADD, SharedAccessBlobPermissions.CREATE, SharedAccessBlobPermissions.DELETE,
					SharedAccessBlobPermissions.LIST));
			policy.setSharedAccessExpiryTime(new Date(System.currentTimeMillis() + (long) (minutes * 60000)));
			ObjectFactory factory = new ObjectFactory();
			SASResponse response = new SASResponse();
			response.setBlobEndPoint(factory.createString(blobEndPoint));
			response.setContainerName(factory.createString(name));
			response.setSAS(factory.createString(container.generateSharedAccessSignature(policy, null)));
			response.setValidMinutesDuration(minutes);
			response.setIsWritePermission(true);
			response.setErrorCode(0);
			return response;
		} catch (Exception e) {
			throw fault("StorageError", e.toString());
		}
	}

	@Override
	public ArrayOfstring getMachineNameList(String storageKey) {
		return strings(list(user(storageKey) + ".machines"));
	}

	@Override
	public ArrayOfint getGeminareRegionList(String userName) {
		ArrayOfint regions = new ArrayOfint();
		if (list("users").contains(userName)) {
			regions.getInt().add(Integer.valueOf(settings.getProperty(userName + ".region")));
		}
		return regions;
	}

	@Override
	public String configureStorageKey(String userName, String password, int region) {
		if (!list("users").contains(userName) || !settings.getProperty(userName + ".password", "").equals(password)) {
			throw fault("UserNameInvalid", "The user name or password is not valid.");
		}
		return settings.getProperty(userName + ".storageKey");
	}

	@Override
	public int consumeLicense(String storageKey, String serverName, String deviceIP, int deviceTypeID) {
		throw fault("LicenseRefused", "No licence: this stand-in of the licence server always refuses.");
	}

	@Override
	public ArrayOfstring getArchiveSetList(String storageKey, String machineName) {
		return strings(list(user(storageKey) + ".archiveSets." + machineName));
	}

	@Override
	public synchronized String updateGeminareStorageKey(int portalRegionId, String storageKey) {
		String newKey = UUID.randomUUID().toString();
		settings.setProperty(user(storageKey) + ".storageKey", newKey);
		return newKey;
	}

	@Override
	public Integer canBackup(String storageKey, String deviceName) {
		return list(user(storageKey) + ".machines").contains(deviceName) ? 1 : 0;
	}

	@Override
	public String getGeminarePortalURL(String storageKey) {
		return settings.getProperty(user(storageKey) + ".portalURL");
	}

	@Override
	public void addJobInfo(String storageKey, String machineName, String archiveSet, JobInfo jobInfo) {
		user(storageKey);
		jobs.add(machineName + "|" + archiveSet + "|" + jobInfo.getJobNumber() + "|" + jobInfo.getJobType() + "|"
				+ jobInfo.getStatus() + "|" + jobInfo.getSizeUploadInByte());
	}

	@Override
	public void checkLicenseAndQuota(String storageKey, String version, String servername, String serverIP,
			ARCFLASHLICINFO pLicInfo, boolean isSQLInstalled, boolean isExchInstalled,
			Holder<Integer> checkLicenseAndQuotaResult, Holder<ARCFLASHLICINFO> pOutLic) {
		throw fault("LicenseRefused", "No licence: this stand-in of the licence server always refuses.");
	}
}
