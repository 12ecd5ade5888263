/*
 * Static helpers for a cloud storage plug-in that works with blob storage and with a SOAP web
 * service. parseConfigXML fills a CAzurePlugInConfig from an XML string, and most other calls read
 * that config, build an ICAD2DService client through getCAAzureService, invoke one service
 * operation and turn any SOAPFaultException into a CCloudException with processSOAPFaultException.
 * Storage, runtime and other failures are mapped onto ERRORID values by GetPlugInError and by
 * processStorageException, processException and processRuntimeException, and those three always
 * throw. Shared static state covers the container version cached by getVersion and reset by init,
 * the SystemProxySetting object created on the first setProxy call and used by resetProxy, and the
 * per-process log file name built when the class loads.
 */
package com.ca.AzureLibrary;

import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.CProxyStore;
import com.ca.CACloudPluginInterface.ERRORID;
import com.ca.CACloudPluginInterface.ProxyDetails;
import com.ca.azure.ARCFLASHLICINFO;
import com.ca.azure.ArrayOfint;
import com.ca.azure.ArrayOfstring;
import com.ca.azure.AzureSAS;
import com.ca.azure.CAD2DService;
import com.ca.azure.ClientConfiguration;
import com.ca.azure.CloudJobType;
import com.ca.azure.ICAD2DService;
import com.ca.azure.JobInfo;
import com.ca.azure.JobStatus;
import com.ca.azure.ObjectFactory;
import com.ca.azure.SASResponse;
import com.ca.net.CAProxySelector;
import com.ca.net.EasyX509TrustManager;
import com.ca.net.SystemProxySetting;
import com.ca.net.Utilities;
import com.ca.plugin.model.CCheckLicenseResult;
import com.microsoft.azure.storage.StorageErrorCode;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.PageRange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.rmi.dgc.VMID;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.http.conn.HttpHostConnectException;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CAAzureUtils {
	private static final Logger logger = Logger.getLogger(CAAzureUtils.class);
	public static String RootPropertyName = "CA_ROOT";
	public static final String configurtionFolder = "/Config/";
	public static final String logFilePath = "/PlugIn/Azure/Log/";

	private static String postfix;//the postfix is used for log file name.

    /**
     * Full path of this process's log file relative to the install root, combining the log folder
     * with the per-process postfix; logFileName is the same name without the folder.
     */
    public static final String szlogFileName; 
    public static final String logFileName;  
	//the name of the log file
	
	public static final String keyStoreFolder = "/KeyStore/";
	/**
	 * The key store path is installPath + keyStoreFolder + keyStoreName, put together in
	 * prepareTrustAllSSLEnv.
	 */
	public static final String keyStoreName = "ASCloud.keyStore";
	public static final String keyStorePassword = "<KEYSTORE_PASSWORD>";

	/**
	 * Created only on the first setProxy call and kept for the life of the class, so resetProxy
	 * always works with that same object; it stays null until setProxy runs, which makes
	 * resetProxy do nothing before then.
	 */
	private static SystemProxySetting originalProxySetting;

	static{
		// The VMID text is cut at its last colon and the remaining colons become hyphens, so a
		// value shaped like a:b:c yields the postfix a-b; the value differs per JVM, giving each
		// process its own log file name.
		VMID vmid = new VMID();
		String strVMID = vmid.toString();
		int lastColon = strVMID.lastIndexOf(":");
		String prefix = strVMID.substring(0, lastColon);
		postfix = prefix.replaceAll(":", "-");
		
		szlogFileName = "/PlugIn/Azure/Log/Azure-"+postfix+".log";
        logFileName =  "Azure-"+postfix+".log";
	}
	/**
	 * Both flags are volatile because getVersion reads VERSION_CHECKED without a lock and then
	 * returns VERSION; checkVersion writes VERSION before setting VERSION_CHECKED, so a reader
	 * that sees true also sees the final version.
	 */
	private static volatile String VERSION = CAAzureConstants.DEFAULT_VERSION; //default version is version2
        private static volatile boolean VERSION_CHECKED = false;  
	
	/**
	 * Reads every VendorName element and copies its children into config, which is changed in
	 * place, so values from earlier elements stay unless a later element overwrites them. The
	 * vendor type from the Name attribute is set before the children are read, which matters
	 * because VendorURL handling and the test-account check depend on it. Parser, SAX and I/O
	 * failures become INVLAID_ARGUMENTS, while a non-numeric Region or proxy port raises
	 * NumberFormatException, which this method does not catch.
	 */
	public static void parseConfigXML(String cfgXml, CAzurePlugInConfig config)
			throws CCloudException {
		if (isEmpty(cfgXml) || config == null) {
			logger.error("The configXML is empty or config object is null!");
			throw new CCloudException(ERRORID.INVLAID_ARGUMENTS);
		}

		// Masking runs only for debug logging: replaceRange hides the characters of the first
		// ProxyPassword and first UserPassword value, so <UserPassword>abc</UserPassword> is
		// logged as <UserPassword>***</UserPassword>. The document that is parsed still uses the
		// original text.
		if (logger.isDebugEnabled()) {
			//replace the password with *.
			String replacedCfgXml = replaceRange(cfgXml, "<ProxyPassword>",
					"</ProxyPassword>", '*');
			replacedCfgXml = replaceRange(replacedCfgXml, "<UserPassword>",
					"</UserPassword>", '*');

			logger.debug("Configuration XML:-  " + replacedCfgXml);
		}

		try {

			InputSource istream = new InputSource(
					new StringReader(cfgXml));

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// external entities are not resolved in the configuration XML
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setXIncludeAware(false);
			docBuilderFactory.setExpandEntityReferences(false);

			DocumentBuilder docBuilder = docBuilderFactory
					.newDocumentBuilder();
			Document doc = docBuilder.parse(istream);

			// Normalizing merges adjacent text nodes, so getFirstChildNodeValue sees a whole value
			// instead of a fragment.
			doc.getDocumentElement().normalize();

			NodeList nodeList = doc.getElementsByTagName("VendorName");
			if (nodeList == null) {
				logger
						.error("There are no VendorName node in the configuration file!");
				throw new CCloudException(ERRORID.INVLAID_ARGUMENTS);
			}

			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);

				// Every item returned by getElementsByTagName is an element, and elements always
				// have an attribute map, so getAttributes is non-null here.
				NamedNodeMap nodeAttributes = node.getAttributes();
				Node attrib = nodeAttributes.getNamedItem("Name");

				// A VendorName with no Name attribute still has its children read, using whatever
				// vendor type config already holds; only an unrecognised Name skips the children,
				// through the continue below.
				if (attrib != null) {
					String attribValue = attrib.getNodeValue();
					// Vendor names are matched case-insensitively against the two constants, and
					// the attribute text as written is stored as the vendor name.
					if (CAAzureConstants.VENDOR_NAME_AZURE.equalsIgnoreCase(attribValue)) {
						config.setVendorType(VendorType.AZURE);
					}
					else if(CAAzureConstants.VENDOR_NAME_CACLOUD.equalsIgnoreCase(attribValue))
					{
						config.setVendorType(VendorType.CACLOUD);
					}
					else{
						logger.error("Unsupport Vendor:"+attribValue);
						continue;
					}
					config.setVendorName(attribValue);
				}

				// Children are matched by case-insensitive element name; text nodes are named
				// #text, match no branch and fall through.
				NodeList childNodes = node.getChildNodes();
				for (int j = 0; j < childNodes.getLength(); j++) {
					Node childNode = childNodes.item(j);
					String nodeName = childNode.getNodeName();
					if (isEmpty(nodeName)) {
						continue;
					}
					if ("VendorURL".equalsIgnoreCase(nodeName)) {
						String nodeValue = getFirstChildNodeValue(childNode);
						// The trimmed value is null when the element is empty; isEmpty treats null
						// and blank alike.
						String baseURL = trim(nodeValue);
						
						if(config.getVendorType()==VendorType.AZURE){
							if(isEmpty(baseURL)){
								logger.debug("The base url is not specified, use the default one.");
								baseURL = CAAzureConstants.DEFAULT_AZURE_STORAGE_URL;
							}else{
								String lowerCaseBaseURL = baseURL.toLowerCase();
								if(!lowerCaseBaseURL.startsWith("https://") && !lowerCaseBaseURL.startsWith("http://")){
									String oldBaseURL = baseURL;
									baseURL = "https://"+baseURL;
									logger.debug(MessageFormat.format("Change baseURL from {0} to {1}", oldBaseURL, baseURL));
								}
							}
						}else{
							if(isEmpty(baseURL)){
								logger.error("The base url for CACloud is empty!!");
								throw new CCloudException(ERRORID.INVLAID_ARGUMENTS);
							}							
							String lowerCaseBaseURL = baseURL.toLowerCase();
							if(!lowerCaseBaseURL.startsWith("https://") && !lowerCaseBaseURL.startsWith("http://")){
								String oldBaseURL = baseURL;
								baseURL = "https://"+baseURL;
								logger.debug(MessageFormat.format("Change baseURL from {0} to {1}", oldBaseURL, baseURL));
							}							
						}
						config.setBaseUrl(baseURL);
					} else if ("DontCreateBucket".equalsIgnoreCase(nodeName)) {
						String nodeVal = getFirstChildNodeValue(childNode);
						// Any text other than TRUE, in any letter case, or none turns the flag off.
						if ("TRUE".equalsIgnoreCase(nodeVal)) {
							config.setbDontCreateBucket(true);
						} else {
							config.setbDontCreateBucket(false);
						}
					} else if ("UserName".equalsIgnoreCase(nodeName)) {

						String nodeValue = getFirstChildNodeValue(childNode);
						config.setUserName(trim(nodeValue));

						// The path-style setting made here depends on element order: a
						// UsePathStyleUris element that comes later replaces it, and one that came
						// earlier is replaced by it.
						if (config.getVendorType() == VendorType.AZURE
								&& CAAzureConstants.AZURE_TEST_ACCOUNT
										.equalsIgnoreCase(config.getUserName())) {
							config.setUsePathStyleUris(true);
						}
					} else if ("UserPassword".equalsIgnoreCase(nodeName)) {
						String nodeValue = getFirstChildNodeValue(childNode);
						config.setUserPassword(trim(nodeValue));
					} else if ("ContainerName".equalsIgnoreCase(nodeName)) {
						String nodeValue = getFirstChildNodeValue(childNode);
						config.setContainerName(trim(nodeValue));

					} else if ("Region".equalsIgnoreCase(nodeName)) {

						String nodeValue = getFirstChildNodeValue(childNode);
						String regionValue = trim(nodeValue);
						if (!isEmpty(regionValue)) {
							// Integer.parseInt throws NumberFormatException for non-numeric text,
							// and that exception leaves this method uncaught.
							config.setRegion(Integer.parseInt(regionValue));
						}
					} else if ("UsePathStyleUris".equalsIgnoreCase(nodeName)) {
						String nodeValue = getFirstChildNodeValue(childNode);
						config.setUsePathStyleUris(trim(nodeValue));
					} else if ("ProxyServer".equalsIgnoreCase(nodeName)) {
						// The inner loop reuses childNode and nodeName; the outer loop reassigns
						// both at the start of each of its iterations.
						NodeList proxyChildNodes = childNode.getChildNodes();

						if (proxyChildNodes != null) {
							for (int p = 0; p < proxyChildNodes.getLength(); p++) {
								childNode = proxyChildNodes.item(p);
								nodeName = childNode.getNodeName();
								if (isEmpty(nodeName)) {
									continue;
								}
								if ("ProxyDomain".equalsIgnoreCase(nodeName)) {
									// Each proxy field is read only when the element has a child
									// node, so an empty element leaves the value already in config
									// untouched.
									if (childNode.getFirstChild() != null) {
										String nodeValue = getFirstChildNodeValue(childNode);
										config.setProxyDomain(trim(nodeValue));
									}
								} else if ("ProxyUserName"
										.equalsIgnoreCase(nodeName)) {
									if (childNode.getFirstChild() != null) {
										String nodeValue = getFirstChildNodeValue(childNode);
										config.setProxyUsername(trim(nodeValue));
									}
								} else if ("ProxyPassword"
										.equalsIgnoreCase(nodeName)) {
									if (childNode.getFirstChild() != null) {
										String nodeValue = getFirstChildNodeValue(childNode);
										config.setProxyPassword(trim(nodeValue));
									}
								} else if ("ProxyServerURL"
										.equalsIgnoreCase(nodeName)) {
									if (childNode.getFirstChild() != null) {
										String nodeValue = getFirstChildNodeValue(childNode);
										if (!isEmpty(nodeValue)) {
											int IPStartindex = nodeValue
													.indexOf('/');
											int IPLastindex = nodeValue
													.indexOf(':',
															IPStartindex + 1);

											String stringszProxyPort;
											if (IPLastindex == -1) {
												stringszProxyPort = "80";
												config
														.setProxyHost(nodeValue
																.substring(IPStartindex + 2));
											} else {
												stringszProxyPort = nodeValue
														.substring(IPLastindex + 1);
												config
														.setProxyHost(nodeValue
																.substring(
																		IPStartindex + 2,
																		IPLastindex));
											}
											logger
													.debug("sz_ProxyHost Name :- "
															+ config.getProxyHost());
											// The port text must be digits only: anything else
											// after the colon, such as a trailing slash, makes
											// Integer.valueOf throw NumberFormatException. An
											// empty port after a trailing colon leaves the
											// configured port unchanged.
											if (stringszProxyPort.length() > 0) {
												config
														.setProxyPort(Integer
																.valueOf(stringszProxyPort));
												logger
														.debug("ProxyPort Name :- "
																+ config.getProxyPort());
											}
										}// end if
									}// end if
								}// end if
							}// end for
						}// end if
					} else if ("ProxyDetails".equalsIgnoreCase(nodeName)) {
						// Proxies are collected into a TreeMap keyed by preference order, so
						// ConfigureProxy registers them in ascending preference order.
						NodeList proxyNode = childNode.getChildNodes();
						Map<Integer, ProxyDetails> proxyMap = new TreeMap<Integer, ProxyDetails>();
						ParseProxyDetails(proxyNode, proxyMap);

						ConfigureProxy(proxyMap, config);
					}
				}
			}
		} catch (ParserConfigurationException e) {
			logger.error("Parse configuration file failed!", e);
			throw new CCloudException(ERRORID.INVLAID_ARGUMENTS);

		} catch (SAXException e) {
			logger.error("Parse configuration file failed!", e);
			throw new CCloudException(ERRORID.INVLAID_ARGUMENTS);
		} catch (IOException e) {
			logger.error("Read configuration file failed!", e);
			throw new CCloudException(ERRORID.INVLAID_ARGUMENTS);
		}
	}
	
	/**
	 * Registers each parsed proxy in a new CProxyStore, walking the map in ascending key order
	 * because the caller passes a TreeMap.
	 */
	private static void ConfigureProxy(Map<Integer, ProxyDetails> proxyMap,CAzurePlugInConfig config)
    {
		CProxyStore proxyStore = new CProxyStore();
        for(Map.Entry<Integer, ProxyDetails> entry : proxyMap.entrySet())
        {
            Integer key = entry.getKey();
            ProxyDetails value = entry.getValue();
            proxyStore.RegisterProxy(key,value);
        }
    }
	
	/**
	 * Walks the children of a ProxyDetails element, and each Proxy child becomes one ProxyDetails
	 * entry keyed by its PreferenceOrder. A Proxy without a readable PreferenceOrder keeps the -1
	 * marker and is dropped. When two proxies share the same order, only the later one stays in
	 * the map.
	 */
	private static void ParseProxyDetails(NodeList proxyDetailsNode, Map<Integer, ProxyDetails> proxyMap){
		for (int l = 0; l < proxyDetailsNode.getLength(); l++) {
            int noOfProxyDetails = 0;
            String nodeName = proxyDetailsNode.item(l).getNodeName();
            if (nodeName.equalsIgnoreCase("ProxyCount"))
            {
                String strProxyCount = proxyDetailsNode.item(l)
                        .getFirstChild().getNodeValue();
                if (strProxyCount.length() > 0)
                {
                    noOfProxyDetails = Integer.valueOf(strProxyCount).intValue();                   
                }//end if
            }
            else if (nodeName.equalsIgnoreCase("Proxy"))
            {
                int preferenceOrder = -1;
                ProxyDetails proxyDetails = new ProxyDetails();
                NodeList proxyNodeList = proxyDetailsNode.item(l).getChildNodes();
                for (int m = 0; m < proxyNodeList.getLength(); m++)
                {
                    String nodeName1 = proxyNodeList.item(m).getNodeName();
                    if (nodeName1.equalsIgnoreCase("PreferenceOrder"))
                    {
                        if (proxyNodeList.item(m).getFirstChild() != null)
                        {
                            String nodeVal = proxyNodeList.item(m).getFirstChild()
                                    .getNodeValue();
                            // A null value breaks out of this Proxy's field loop, so fields after
                            // it are not read; with no earlier PreferenceOrder the order stays -1
                            // and the entry is dropped below.
                            if (nodeVal == null)
                            {
                                logger.debug("PreferenceOrder Empty");
                                break;
                            }//end if
                            // Integer.valueOf throws NumberFormatException for non-numeric text,
                            // and parseConfigXML does not catch it.
                            preferenceOrder = Integer.valueOf(nodeVal);
                        }//end if
                    }//end if
                    else if (nodeName1.equalsIgnoreCase("ProxyDomain"))
                    {
                        if (proxyNodeList.item(m).getFirstChild() != null)
                        {
                            String nodeVal = proxyNodeList.item(m).getFirstChild()
                                    .getNodeValue();
                            if (nodeVal != null)
                            {
                                proxyDetails.ProxyDomain = nodeVal;
                            }//end if
                        }//end if
                    }//end if
                    else if (nodeName1.equalsIgnoreCase("ProxyUserName"))
                    {
                        if (proxyNodeList.item(m).getFirstChild() != null)
                        {
                            String nodeVal = proxyNodeList.item(m).getFirstChild()
                                    .getNodeValue();
                            if (nodeVal != null)
                            {
                                proxyDetails.ProxyUserName = nodeVal;
                            }//end if
                        }//end if
                    }//end if
                    else if (nodeName1.equalsIgnoreCase("ProxyPassword"))
                    {
                        if (proxyNodeList.item(m).getFirstChild() != null)
                        {
                            String nodeVal = proxyNodeList.item(m).getFirstChild()
                                    .getNodeValue();
                            if (nodeVal != null)
                            {
                                proxyDetails.ProxyPassword = nodeVal;
                            }  
                        }//end if
                    }//end if
                    else if (nodeName1.equalsIgnoreCase("ProxyServerURL"))
                    {
                        if (proxyNodeList.item(m).getFirstChild() != null)
                        {
                            String nodeVal = proxyNodeList.item(m).getFirstChild()
                                    .getNodeValue();
                            if (nodeVal != null)
                            {
                                String szProxyServerURL = nodeVal;
                                if (szProxyServerURL.length() > 0)
                                {
                                    // Same split as in parseConfigXML: the host starts two
                                    // characters after the first slash and runs up to the next
                                    // colon, the text after that colon is the port, and port 80 is
                                    // used when there is no colon.
                                    int IPStartindex = szProxyServerURL.indexOf('/');
                                    int IPLastindex = szProxyServerURL.indexOf(':',
                                            (IPStartindex + 1));

                                    String stringszProxyPort;
                                    if (IPLastindex == -1)
                                    {
                                        stringszProxyPort = "80";
                                        proxyDetails.ProxyHost = szProxyServerURL
                                                .substring(IPStartindex + 2);
                                    }
                                    else
                                    {
                                        stringszProxyPort = szProxyServerURL
                                                .substring(IPLastindex + 1);
                                        proxyDetails.ProxyHost = szProxyServerURL.substring(
                                                IPStartindex + 2, IPLastindex);
                                    }//end if
                                   
                                    if (stringszProxyPort.length() > 0)
                                    {
                                        proxyDetails.ProxyPort = Integer
                                                .valueOf(stringszProxyPort);                                       
                                    }//end if
                                }//end if
                            }//end if
                        }//end if
                    }//end if
                }//end for
                // -1 marks a Proxy whose PreferenceOrder was missing or empty, and such entries
                // are never stored.
                if (preferenceOrder != -1)
                {
                    logger.debug("Preference Order: " + preferenceOrder + " ProxyDetails: " + proxyDetails.toString());
                    proxyMap.put(preferenceOrder,proxyDetails);
                }//end if
            }//end if
        }//end for
	}
	
	/**
	 * Returns the raw value of the first child only, or null when the node is null or has no
	 * children. For an element holding text that value is its text, and when the first child is
	 * itself an element it is null.
	 */
	private static String getFirstChildNodeValue(Node node) {
		if (node == null) {
			return null;
		}
		Node child = node.getFirstChild();
		if (child == null) {
			return null;
		}
		return child.getNodeValue();
	}

	/**
	 * Unlike the other two overloads, this one also logs the trace at error level before returning
	 * it. Overloads are chosen by static type, so an argument declared as RuntimeException comes
	 * here.
	 */
	public static String PrintStackTrace(RuntimeException ex)
	{
		StringWriter  sw = new StringWriter ();
		ex.printStackTrace(new PrintWriter(sw));
		String stacktrace = sw.toString();
		logger.error(stacktrace);
		return stacktrace;
	}
	
	public static String PrintStackTrace(CCloudException ex)
	{
		StringWriter  sw = new StringWriter ();
		ex.printStackTrace(new PrintWriter(sw));
		return sw.toString();		
	}
	
	/**
	 * Renders the full stack trace, including any Caused by sections, into a string for logging.
	 */
	public static String PrintStackTrace(Throwable ex)
	{
		StringWriter  sw = new StringWriter ();
		ex.printStackTrace(new PrintWriter(sw));
		return sw.toString();		
	}	
	
	/**
	 * Turns backslashes into forward slashes and lower-cases the result, so Dir\Sub\File.TXT
	 * becomes dir/sub/file.txt; null or blank input is returned as given.
	 */
	public static String StringConversionforAzure(String pathName)
	{
		if(isEmpty(pathName))
			return pathName;		
		String tr = pathName.replace('\\', '/');
		return tr.toLowerCase();
	}
	
	public static String trim(String str)
	{
		if(str != null)
			return str.trim();
		return str;
	}
	
	/**
	 * Null and whitespace-only strings both count as empty, so a string of two spaces is empty.
	 */
	public static boolean isEmpty(String str)
	{
		return (str == null || str.trim().length() == 0);
	}	

	/**
	 * Maps a provider error code string to an ERRORID by exact, case-sensitive comparison; any
	 * code not listed, including an empty string, keeps the PROVIDERERROR default.
	 */
	public static ERRORID GetPlugInError(String szError)
	{
		ERRORID retError = ERRORID.PROVIDERERROR;
		
		if(szError.equals("AccessDenied"))
			retError  = ERRORID.PROXYAUTHENTICATIONERROR;
        else if(szError.equals("AccountProblem"))
        	retError  = ERRORID.PROVIDER_ACCOUNTERROR;
        else if(szError.equals("SignatureDoesNotMatch") || 
        		szError.equals("InvalidAccessKeyId") ||
        		szError.equals("NotSignedUp") )
        	retError  = ERRORID.PROVIDER_ACCOUNTERROR;
        else if(szError.equals("NoSuchKey"))
        	retError  = ERRORID.OBJECTNOTPRESENT;
        else if(szError.equals("NoSuchBucket"))
        	retError  = ERRORID.INVALID_BUKET_NAME;
        else if(szError.equals("InvalidBucketName"))
        	retError  = ERRORID.INVALID_BUKET_NAME;
        else if(szError.equals("NotImplemented") || szError.equals("MethodNotAllowed"))
        	retError  = ERRORID.PROVIDER_NOTSUPPORTED;
        else if(szError.equals("BadDigest"))
        	retError  = ERRORID.RETRY;
        else if(szError.equals("BucketAlreadyExists"))
        	retError  = ERRORID.BUCKET_EXISTED;
        else if(szError.equals("CredentialsNotSupported"))
        	retError  = ERRORID.PROVIDER_ACCOUNTERROR;
        else if(szError.equals("EntityTooLarge") || szError.equals("EntityTooSmall"))
        	retError  = ERRORID.OBJECTMAXSIZE_EXCEEDED;
        else if(szError.equals("KeyTooLong"))
        	retError  = ERRORID.OBJECTNAME_TOOLONG;
        else if(szError.equals("MetadataTooLarge") || szError.equals("MaxMessageLengthExceeded"))
        	retError  = ERRORID.OBJECT_METADATA_LARGE;
        else if(szError.equals("RequestTimeTooSkewed"))
        	retError  = ERRORID.HTTPERROR; 
		return retError;
	}
	
	/**
	 * Looks only at the cause of e, not at e itself. Connection-refused, unreachable-port and SSL
	 * handshake causes give HTTP_CONNECT_FAILED, and every other cause, a null one included, gives
	 * HTTPERROR, so the initial PROVIDERERROR is never returned.
	 */
	public static ERRORID GetPlugInError(Exception e)
	{
		ERRORID retError = ERRORID.PROVIDERERROR;	
		
		Throwable thrObj = e.getCause();
		if(thrObj instanceof ConnectException || thrObj instanceof PortUnreachableException)
			retError  = ERRORID.HTTP_CONNECT_FAILED;
		else if(thrObj instanceof NoRouteToHostException)
			retError  = ERRORID.HTTPERROR;
		else if(thrObj instanceof SSLHandshakeException)
			retError  = ERRORID.HTTP_CONNECT_FAILED;
		else
			retError = ERRORID.HTTPERROR;
		return retError;
	}
	
	/**
	 * Codes not listed keep the PROVIDERERROR default, and NONE is the only code mapped to
	 * NOERROR.
	 */
	public static ERRORID GetPlugInError(StorageErrorCode errorCode)
	{
		ERRORID retError = ERRORID.PROVIDERERROR;

		
		if(errorCode==StorageErrorCode.NONE)
			retError = ERRORID.NOERROR;
		else if(errorCode == StorageErrorCode.SERVICE_INTERNAL_ERROR || 
				errorCode == StorageErrorCode.SERVICE_TIMEOUT ||
				errorCode == StorageErrorCode.SERVICE_INTEGRITY_CHECK_FAILED ||
				errorCode == StorageErrorCode.TRANSPORT_ERROR ||
				errorCode == StorageErrorCode.SERVICE_BAD_REQUEST)
			retError  = ERRORID.HTTPERROR;
		else if(errorCode == StorageErrorCode.ACCESS_DENIED)
			retError  = ERRORID.ACCESS_DENIED;  
		else if(errorCode == StorageErrorCode.RESOURCE_NOT_FOUND)
			retError  = ERRORID.OBJECTNOTPRESENT;			
		else if(errorCode == StorageErrorCode.ACCOUNT_NOT_FOUND)
			retError  = ERRORID.PROVIDER_ACCOUNTERROR;
		else if(errorCode == StorageErrorCode.CONTAINER_NOT_FOUND)
			retError  = ERRORID.BUCKET_NOT_EXISTED;	
		else if(errorCode == StorageErrorCode.BLOB_NOT_FOUND)
			retError  = ERRORID.OBJECTNOTPRESENT;			
		else if(errorCode == StorageErrorCode.AUTHENTICATION_FAILURE)
			retError  = ERRORID.PROVIDER_ACCOUNTERROR;
		else if(errorCode == StorageErrorCode.ACCESS_DENIED)
			retError  = ERRORID.ACCESS_DENIED;
		else if(errorCode == StorageErrorCode.RESOURCE_ALREADY_EXISTS)
			retError  = ERRORID.BUCKET_EXISTED;	
		else if(errorCode == StorageErrorCode.CONTAINER_ALREADY_EXISTS)
			retError  = ERRORID.BUCKET_EXISTED;	
		else if(errorCode == StorageErrorCode.BLOB_ALREADY_EXISTS)
			retError  = ERRORID.OBJECTPRESENT;	
		else if(errorCode == StorageErrorCode.BAD_REQUEST)
			retError  = ERRORID.HTTPERROR;		
		else if(errorCode == StorageErrorCode.CONDITION_FAILED)
			retError  = ERRORID.UNKNOWN_ERROR;
		else if(errorCode == StorageErrorCode.BAD_GATEWAY)
			retError  = ERRORID.HTTPERROR;
		return retError;
	}	
	
	/**
	 * Decodes %XX escapes as UTF-8 and turns '+' into a space, so a+b%2Fc becomes a b/c. A
	 * malformed escape such as %G1 throws IllegalArgumentException, which is not caught; on
	 * UnsupportedEncodingException the input is returned unchanged.
	 */
	public static String decodeURL(String url){
		if(logger.isDebugEnabled()){
			logger.debug("The url for decode is:"+url);
		}
        try {   
        	return URLDecoder.decode(url, "UTF-8");  
        }
        catch (UnsupportedEncodingException e) {
            logger.error("Error on decode url:"+url, e);
        }
		return url;
	}
	
	/**
	 * Form-encodes the whole string, slashes included, so a b/c becomes a+b%2Fc; applied to a full
	 * URL it would also escape the scheme's :// and every path separator.
	 */
	public static String encodeURL(String url){
		if(logger.isDebugEnabled()){
			logger.debug("The url for encode is:"+url);
		}
        try {   
        	return URLEncoder.encode(url, "UTF-8");  
        }
        catch (UnsupportedEncodingException e) {
            logger.error("Error on decode url:"+url, e);
        }
		return url;		
	}
	
 
	
	/**
	 * Takes the service URL, storage key, region, proxy settings, machine name and archive set
	 * from config and delegates to the six-argument overload.
	 */
	public static AzureSAS getAzureSAS(CAzurePlugInConfig config) throws CCloudException{
		String serviceURL = config.getBaseUrl();
		String storageKey = config.getUserPassword();
		int region = config.getRegion();
		
		ClientConfiguration clientConfiguration = config.getProxyConfig();
		return getAzureSAS(clientConfiguration, serviceURL, storageKey, config.getMachineName(), region, config.getArchiveSet());
	}
	
	/**
	 * Wraps the SOAP response and stores every input on the result, so the AzureSAS carries the
	 * same client configuration, URL, key, machine, region and archive set that produced it.
	 * Returns null when the service returns no response.
	 */
	public static AzureSAS getAzureSAS(ClientConfiguration clientConfiguration, String serviceURL, String storageKey, String machineName, int region, String archiveSet) throws CCloudException{
		SASResponse response = getSAS(clientConfiguration, serviceURL, storageKey, machineName, region, archiveSet);
		if(response!=null){
			AzureSAS azureSAS = new AzureSAS(response);
			if(logger.isDebugEnabled()){
				logger.debug("AzureSAS="+azureSAS);
			}
			azureSAS.setClientConfiguration(clientConfiguration);
			azureSAS.setServiceURL(serviceURL);
			azureSAS.setStorageKey(storageKey);
			azureSAS.setMachineName(machineName);
			azureSAS.setRegion(region);
			azureSAS.setArchiveSet(archiveSet);
			return azureSAS;
		}
		return null;		
	}
	
	/**
	 * Rejects a blank serviceURL, storageKey or machineName with INVLAID_ARGUMENTS before any
	 * network call. A SOAP fault from the call is converted by processSOAPFaultException and
	 * thrown.
	 */
	public static SASResponse getSAS(ClientConfiguration clientConfiguration, String serviceURL, String storageKey, String machineName, int region, String archiveSet) throws CCloudException{
		try{
			if(isEmpty(serviceURL) || isEmpty(storageKey) || isEmpty(machineName)){
				logger.error("The serviceURL or storageKey or machineName or region is empty!");
				throw new CCloudException(ERRORID.INVLAID_ARGUMENTS); 
			}
			
			if(logger.isDebugEnabled()){
				logger.debug(MessageFormat.format("Get AzureSAS, serviceURL:{0} machineName:{1} archiveSet:{2}", serviceURL, machineName, archiveSet));
			}
			
			ICAD2DService azureService = getCAAzureService(serviceURL);
			if(logger.isDebugEnabled()){
				logger.debug("getSAS started.");
			}
			SASResponse response = azureService.getSAS(storageKey, machineName, archiveSet);
			if(logger.isDebugEnabled()){
					logger.debug("Get the AzureSAS successfully!");
			}
			
			return response;
		}catch (SOAPFaultException e) {
			logger.error("Error on get AzureSAS!", e);	
			throw processSOAPFaultException(e);
		}		
	}
	
	
	/**
	 * Lists the machine names the service holds for the storage key kept in config's user
	 * password; a blank key fails before any service client is built.
	 */
	public static List<String> getMachineList(CAzurePlugInConfig config) throws CCloudException{
		try{
			String storageKey = config.getUserPassword();
			if(isEmpty(storageKey)){
				logger.error("The storageKey is empty!");
				throw new CCloudException(ERRORID.INVLAID_ARGUMENTS); 
			}
			
			ICAD2DService azureService = getCAAzureService(config);
			if(logger.isDebugEnabled()){
				logger.debug("getMachineNameList started.");
			}
			ArrayOfstring machineList = azureService.getMachineNameList(storageKey);
			if(logger.isDebugEnabled()){
				logger.debug("getMachineNameList end.");
			}
			
			List<String> machineNameList = machineList.getString(); 
			return machineNameList;
		}catch (SOAPFaultException e) {
			logger.error("Error on get MachineList!", e);
			throw processSOAPFaultException(e);
		}		
	}
	
	/**
	 * Null config is rejected here; the service client itself is built from the config's base URL
	 * alone.
	 */
	private static ICAD2DService getCAAzureService(CAzurePlugInConfig config) throws CCloudException{
		if(config==null){
			logger.error("The configuration object is empty!");
			throw new CCloudException(ERRORID.INVLAID_ARGUMENTS);			
		}
		return getCAAzureService(config.getBaseUrl());
	}
	
	/**
	 * Builds a fresh SOAP client on every call, with nothing cached. The URL must start with the
	 * PROTOCAL_HTTPS constant, compared case-sensitively, and that check runs only after
	 * CAD2DService is constructed. A MalformedURLException raised while building the client
	 * becomes INVLAID_ARGUMENTS carrying its message.
	 */
	private static ICAD2DService getCAAzureService(String serviceURL) throws CCloudException{
		try{
			if(isEmpty(serviceURL)){
				logger.error("The serviceURL is empty!");
				throw new CCloudException(ERRORID.INVLAID_ARGUMENTS); 
			}		
			if(logger.isDebugEnabled()){
				logger.debug(MessageFormat.format("Create CAAzureService with URL:{0}", serviceURL));
			}
			CAD2DService service = new CAD2DService(serviceURL);	
			if(!serviceURL.startsWith(CAAzureConstants.PROTOCAL_HTTPS)){
				logger.error("The web service protocal http is not supported.");
				throw new CCloudException(ERRORID.INVLAID_ARGUMENTS); 
			}
			
			
			ICAD2DService caAzureService = service.getD2DServiceEndPoint();
			if(logger.isDebugEnabled()){
				logger.debug("Create CAAzureService successfully!");
			}
			return caAzureService;
		}catch (MalformedURLException e) {
			CCloudException ce= new CCloudException(ERRORID.INVLAID_ARGUMENTS);
			ce.ErrorValue.ErrorMsg = e.getMessage();
			logger.error(PrintStackTrace(e));
			throw ce;
		} catch (WebServiceException e) {
			// The message and toString are joined so that either one can carry the marker text. A
			// connection-refused marker gives HTTP_CONNECT_FAILED and a proxy-authentication
			// marker gives PROXYAUTHENTICATIONERROR; anything else stays HTTPERROR, and the marker
			// strings come from CAAzureConstants.
			ERRORID errorId = ERRORID.HTTPERROR;
			String errorMessage = e.getMessage();
			errorMessage = (errorMessage==null ? e.toString() : (errorMessage+e.toString()));
			if(errorMessage!=null && errorMessage.indexOf(CAAzureConstants.ERROR_MESSAGE_CONNECTION_REFUSED)!=-1){
				errorId = ERRORID.HTTP_CONNECT_FAILED;
			}else if(errorMessage!=null && errorMessage.indexOf(CAAzureConstants.ERROR_MESSAGE_PROXY_AUTHENTICATION_REQUIRED)!=-1){
				errorId = ERRORID.PROXYAUTHENTICATIONERROR;
			}			
			CCloudException ce = new CCloudException(errorId);
			ce.ErrorValue.ErrorMsg = e.getMessage();
			logger.error(PrintStackTrace(e));
			throw ce;
		}
	}
	
	/**
	 * The account name is the configured user name, and nothing is fetched from the service.
	 */
	public static String getAccountName(CAzurePlugInConfig config) throws CCloudException{
		return config.getUserName();
	}
	
	/**
	 * Replaces every character between the first start pattern and the first end pattern with
	 * replaceTo, matching both patterns case-insensitively while copying the original text
	 * everywhere else. For example x<ProxyPassword>secret</ProxyPassword> becomes
	 * x<ProxyPassword>******</ProxyPassword>. Only one pair is masked, and the input comes back
	 * unchanged when a pattern is missing or the end pattern does not come after the start.
	 */
	private static String replaceRange(String originalString, String startPattern, String endPattern, char replaceTo){
		
		if(isEmpty(originalString) || isEmpty(startPattern) || isEmpty(endPattern)){
			return originalString;
		}
		
		StringBuffer strBuf = new StringBuffer();
		String lowerCaseString = originalString.toLowerCase();
		String lowerCaseStartPattern = startPattern.toLowerCase();
		String lowerCaseEndPattern = endPattern.toLowerCase();
		
		int startIndex = lowerCaseString.indexOf(lowerCaseStartPattern);
		
		boolean replaced = false;
		if(startIndex>0){
			startIndex += lowerCaseStartPattern.length();
			int endIndex = lowerCaseString.indexOf(lowerCaseEndPattern);
			if(endIndex>startIndex){
				strBuf.append(originalString.substring(0, startIndex));
				for(int pwdIndex=startIndex; pwdIndex<endIndex; pwdIndex++){
					strBuf.append(replaceTo);
				}
				strBuf.append(originalString.substring(endIndex));
				replaced = true;
			}		
		}	
		return (replaced ? strBuf.toString() : originalString);
	}
	
    /**
     * Always throws, and its checks run in a fixed order where the first match wins. First come
     * the date-header-too-old and proxy-authentication marker texts in the message, then a status
     * equal to STATUS_CODE_NOT_FOUND, then 403, then the type of the cause, and last the storage
     * error code through GetPlugInError. A 403 whose message also carries the proxy marker
     * therefore becomes PROXYAUTHENTICATIONERROR, not ACCESS_DENIED.
     */
    public static void processStorageException(StorageException e) throws CCloudException  {
    	ERRORID errorId;
		String errorMessage =e.getMessage(); 
    	if(errorMessage.indexOf(CAAzureConstants.ERROR_MESSAGE_DATE_HEAD_TOO_OLD) != -1){
        	errorId = ERRORID.REQ_TIME_TOOSKEWED;   		
    	}else if(errorMessage.indexOf(CAAzureConstants.ERROR_MESSAGE_PROXY_AUTHENTICATION_REQUIRED) != -1){
        	errorId = ERRORID.PROXYAUTHENTICATIONERROR;
    	}else if(CAAzureConstants.STATUS_CODE_NOT_FOUND == e.getHttpStatusCode()){
    		errorId = ERRORID.OBJECTNOTPRESENT;
    	}else if(e.getHttpStatusCode() == 403){
    		errorId = ERRORID.ACCESS_DENIED;	
    	}else{
    		Throwable cause = e.getCause();
    		if(cause!=null && cause instanceof HttpHostConnectException){
    			errorId = ERRORID.HTTPERROR;
    		}else if(cause!=null && cause instanceof UnknownHostException){
    			errorId = ERRORID.ACCESS_DENIED;   				
    		}else if(cause!=null && cause instanceof IllegalArgumentException){
    			errorId = ERRORID.INVLAID_ARGUMENTS;   				
    		}
    		else{
    			errorId = GetPlugInError(e.getErrorCode());
    		}
    	}
        
    	// The StorageException is kept as the cause and its message is copied into ErrorMsg, so
    	// callers see both the mapped id and the provider's text.
    	CCloudException ce = new CCloudException(e, errorId);
		ce.ErrorValue.ErrorMsg = e.getMessage();
		logger.error("StatusCode:"+e.getHttpStatusCode()+
				" Error Code:"+e.getErrorCode()+
				" Error Message:"+e.getMessage());
		logger.error(PrintStackTrace(e));
		throw ce;      
    }

   
    
    /**
     * Always throws: an error code of exactly BAD_REQUEST is reported as
     * OBJECT_VERIFICATION_FAILED, and every other case goes through the general mapping.
     */
    public static void processStorageException(StorageException e, String objName) throws CCloudException  {
    	if("BAD_REQUEST".equals(e.getErrorCode())){
        	CCloudException ce = new CCloudException(e, ERRORID.OBJECT_VERIFICATION_FAILED);
    		ce.ErrorValue.ErrorMsg = e.getMessage();
    		logger.error("StatusCode:"+e.getHttpStatusCode()+
    				" Error Code:"+e.getErrorCode()+
    				" Error Message:"+e.getMessage());
    		logger.error(PrintStackTrace(e));
    		throw ce;    		
    	} 		
    	
    	processStorageException(e);
    }
    
    /**
     * Always throws a CCloudException. A StorageException is handed to processStorageException,
     * which throws, so the lines after that branch run only for other types. An existing
     * CCloudException is rethrown unchanged, an InvalidKeyException becomes ACCESS_DENIED, and
     * anything else becomes UNKNOWN_ERROR.
     */
    public static void processException(Exception e) throws CCloudException  {
    	ERRORID errorID = ERRORID.UNKNOWN_ERROR;     	
        if (e instanceof StorageException ) {  
        	processStorageException((StorageException)e);  
        }
        else if (e instanceof InvalidKeyException){
			errorID = ERRORID.ACCESS_DENIED;
		}
		else if(e instanceof CCloudException ){
			throw (CCloudException)e;
		}
		
		//default error
		CCloudException oException= new CCloudException(errorID);
		oException.ErrorValue.ErrorMsg = e.getMessage();
		logger.error(oException.ErrorValue.ErrorMsg);
		logger.error(PrintStackTrace(e));
		throw oException;
    }
    
    /**
     * Always throws: IllegalArgumentException maps to INVLAID_ARGUMENTS and every other runtime
     * exception maps to UNKNOWN_ERROR, with the message and trace logged first.
     */
    public static void processRuntimeException(RuntimeException re) throws CCloudException  {
    	ERRORID errorID = ERRORID.UNKNOWN_ERROR;         	
        if (re instanceof IllegalArgumentException) {
        	errorID = ERRORID.INVLAID_ARGUMENTS;
        }
        
    	CCloudException ce = new CCloudException(errorID);
		ce.ErrorValue.ErrorMsg = re.getMessage();
		logger.error(ce.ErrorValue.ErrorMsg);
		logger.error(PrintStackTrace(re));
		throw ce;        	
    }
    
    //size must be in bytes. (convert sector to bytes if the given size is sectors)
    public static long getObjectActualSize(long flag, long size){
    	logger.debug("getObjectActualSize, flag="+flag+" size="+size);
    	// A negative size is treated as 0. For example, with neither flag bit set a size of 1000
    	// gives 1000 % 512 = 488, so 24 bytes are added for 1024; the same size with the
    	// compressed or encrypted bit set is returned as 1000.
    	if(size<0){
    		size =0;
    	}
    	long actualSize = size;
    	// only sizes without flag bits 1 and 2 are rounded up to 512 bytes
    	if((flag & CAAzureConstants.DATA_FLAG_COMPRESSED) == 0 && 
    			(flag & CAAzureConstants.DATA_FLAG_ENCRYPTED) == 0){
    		long mod = actualSize % 512;
    		if(mod != 0){
    			actualSize += (512-mod);
    		}
    	}
    	return actualSize;
    }
	
	
	/**
	 * Builds an SSLContext whose key managers come from the key store under installPath and
	 * installs its socket factory as the JVM-wide default for every HttpsURLConnection opened
	 * afterwards. Passing null trust managers makes SSLContext use the platform's default trust
	 * managers. If the key store cannot be read, getKeyManagers yields an empty array and the
	 * context is still installed, just without a client certificate.
	 */
	public static void prepareTrustAllSSLEnv(String installPath) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException {
		SSLContext sc = SSLContext.getInstance("SSL");
		String clientCertPath = installPath+keyStoreFolder+keyStoreName;
		KeyManager[] keyManagers = getKeyManagers(clientCertPath, keyStorePassword);
		sc.init(keyManagers, null, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}
	
	/**
	 * Any failure, including a missing file, a wrong password or a null password, is logged and
	 * leaves the empty X509KeyManager array as the result, so callers never get null.
	 */
	public static KeyManager[] getKeyManagers(String path, String keystorePassword) {
		KeyManager[] keymanagers = new X509KeyManager[0];
		try {
			FileInputStream in = new FileInputStream(new File(path));
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// The stream is closed in finally whether or not load succeeds, and errors from close
			// are ignored.
			try {
				keyStore.load(in, keystorePassword.toCharArray());
			} finally {
				try {
					in.close();
				} catch (Exception ignore) {
				}
			}

			KeyManagerFactory kmfactory = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmfactory.init(keyStore, keystorePassword != null ? keystorePassword.toCharArray() : null);
			keymanagers = kmfactory.getKeyManagers();
			logger.debug("initialize Key Manager successfully!");
		} catch (Exception e) {
			logger.error("fail to initialize Key Manager: " + e);
		}
		return keymanagers;
	}


	/**
	 * Returns rather than throws, so callers write throw processSOAPFaultException(e). Only the
	 * local part of the fault code is compared: the invalid-storage-key code gives
	 * INVALID_STORAGE_KEY and any other code gives UNKNOWN_ERROR, while the fault string becomes
	 * ErrorMsg.
	 */
	public static CCloudException processSOAPFaultException(SOAPFaultException e){
		SOAPFault fault = e.getFault();
		String faultCode = fault.getFaultCodeAsName().getLocalName();
		String faultString = fault.getFaultString();
		logger.error("The faultCode is:"+faultCode+" faultString:"+faultString);
		CCloudException ce = new CCloudException();
		ce.ErrorValue.ErrorMsg = faultString;
		if(CAAzureConstants.ERROR_CODE_INVALID_STORAGE_KEY.equals(faultCode)){
			ce.ErrorValue.ErrorId = ERRORID.INVALID_STORAGE_KEY;
		}else{
			ce.ErrorValue.ErrorId = ERRORID.UNKNOWN_ERROR;
		}
		return ce;
	}
	
	/**
	 * A totalSize of 0 or less is rejected. For 5,000,000 the pageCount is 2 and the first range
	 * is 0..4194303. The last range starts at 4194304, and because 5,000,000 % 512 = 320 it ends
	 * at 5,000,000 + 512 - 320 - 1 = 5,000,191, so it may reach up to 511 bytes past totalSize.
	 */
	public static PageRange[] splitPageRanges(int totalSize) throws CCloudException{
		if(totalSize<=0){
			logger.error(MessageFormat.format("The totalSize {0} is not legal!", totalSize));
			throw new CCloudException(ERRORID.INVLAID_ARGUMENTS);
		}
		
		// ranges of at most 4 MB each
		int pageCount = totalSize/4194304;
		if(totalSize % 4194304 != 0){
			pageCount += 1;
		}
		
		PageRange[] pageRanges = new PageRange[pageCount];
		
		int startOffset = 0;
		int endOffset = 0;
		for(int i=0; i<pageCount; i++){
			if(i==pageCount-1){
				// the last range ends on a 512-byte page boundary
				int mod = totalSize % 512;
				if(mod==0){
					//perfect size
					endOffset = totalSize -1;
				}else{
					endOffset = totalSize + 512 - mod -1;
				}
			}else{
				endOffset = startOffset + 4194304 -1;
			}
			
			pageRanges[i] = new PageRange(startOffset, endOffset);
			
			startOffset = endOffset + 1;
		}
		
		return pageRanges;
	}
	
	/**
	 * Sets the JVM-wide http and https proxy system properties to the configured host and port, or
	 * removes them when the host is null or the port is not positive, which affects every
	 * connection in the process. A default Authenticator is installed only when both the proxy
	 * user name and password are non-blank; otherwise any earlier default Authenticator stays in
	 * place.
	 */
	public static void setProxy(ClientConfiguration config){
		
		if(originalProxySetting==null){
			originalProxySetting = new SystemProxySetting();
		}
		
		// System.getProperties returns the live property set, so removals through setProperty act
		// on the system properties directly.
		Properties prop = System.getProperties();
		
		
		String proxyHost = config.getProxyHost();
		int proxyPort = config.getProxyPort();
		
		if(proxyHost!=null && proxyPort>0){
			if(logger.isDebugEnabled()){
				logger.debug(MessageFormat.format("set the proxy information, proxyHost:{0}, proxyPort:{1}.", proxyHost, proxyPort));
			}
			// Only this branch writes java.net.useSystemProxies; the clearing branch leaves it as
			// it is.
			System.setProperty("java.net.useSystemProxies", "false");
			System.setProperty("proxySet", "true");
			System.setProperty("http.proxyHost",proxyHost);
			System.setProperty("http.proxyPort",String.valueOf(proxyPort)); 
			System.setProperty("https.proxyHost",proxyHost); 
			System.setProperty("https.proxyPort",String.valueOf(proxyPort));			
		}else{
			if(logger.isDebugEnabled()){
				logger.debug("Clear the System's proxy setting.");
			}				
			setProperty(prop, "proxySet", null);
			setProperty(prop, "http.proxyHost", null);
			setProperty(prop, "http.proxyPort", null);
			setProperty(prop, "https.proxyHost", null);
			setProperty(prop, "https.proxyPort", null);
		}
		
		
		String proxyUsername = config.getProxyUsername();
		String proxyPassword = config.getProxyPassword();
		String proxyDomain = config.getProxyDomainname();

		if(!isEmpty(proxyUsername) && !isEmpty(proxyPassword)){
			java.net.Authenticator.setDefault(new CACloudProxyAuthenticator(proxyDomain, proxyUsername, proxyPassword));
		}
	}
	
	/**
	 * Removes the key when value is null or blank and stores it otherwise; a blank key is ignored.
	 */
	private static void setProperty(Properties prop, String key, String value){
		if(isEmpty(key)){
			if(logger.isDebugEnabled()){
				logger.debug("The key is empty!");
			}			
			return;
		}
		
		if(logger.isDebugEnabled()){
			logger.debug(MessageFormat.format("Add properties-Key:{0} value:{1}", key, value));
		}
		if(isEmpty(value)){
			if(prop.containsKey(key)){
				prop.remove(key);
			}
		}else{
			prop.put(key, value);			
		}		
	}
	
	/**
	 * Does nothing until setProxy has run once; restoring the settings is left to
	 * SystemProxySetting.
	 */
	public static void resetProxy(){
		if(originalProxySetting!=null){
			originalProxySetting.resetProxySetting();	
		}
	}
	
	/**
	 * Returns the region ids the service lists for the configured user name, each converted with
	 * toString, so [1, 5] becomes {"1", "5"}; an empty list gives an empty array.
	 */
	public static String[] getRegions(CAzurePlugInConfig config) throws CCloudException{
        try{
            if(config == null){
                logger.error("The configuration object is empty!");
                throw new CCloudException(ERRORID.INVLAID_ARGUMENTS);
            }
            
            ICAD2DService azureService = getCAAzureService(config);
            if(logger.isDebugEnabled()){
                logger.debug("getRegions started.");
            }
            if(logger.isDebugEnabled()){
                logger.debug("GetUsedDataCenters");
            }
            ArrayOfint arrRegion = azureService.getGeminareRegionList(config.getUserName());
            List<Integer> regionList = arrRegion.getInt();
            int dataCenterSize = regionList.size();
            if(dataCenterSize>0){
            	String[] dataCenters = new String[dataCenterSize];
            	for(int i=0; i< dataCenterSize; i++){
            		dataCenters[i] = (regionList.get(i)).toString();
            	}
            	return dataCenters;
            }
            else
            	return new String[0];
        }catch(SOAPFaultException e){
			logger.error("Error occurred when getRegions.", e);
			throw processSOAPFaultException(e);
      }    
	}

	/**
	 * On a SOAP fault whose code is the invalid-user-name code, this returns the string Error_
	 * followed by that code instead of throwing, so callers must check for that prefix before
	 * using the result as a key. Any other fault is converted and thrown.
	 */
	public static String getStorageKey(CAzurePlugInConfig config, String userName, String password) throws CCloudException{
		String storageKey = null;
		try{
			if(config == null){
             logger.error("The configuration object is empty!");
             throw new CCloudException(ERRORID.INVLAID_ARGUMENTS);
         }
         
         ICAD2DService azureService = getCAAzureService(config);
         logger.debug("GetStorageKey started.");
         storageKey = azureService.configureStorageKey(userName, password, config.getRegion());
		}catch(SOAPFaultException e){
			logger.error("Error occurred when get storageKey.", e);
			String faultCode = e.getFault().getFaultCodeAsName().getLocalName();
			if(CAAzureConstants.ERROR_CODE_INVALID_USER_NAME.equals(faultCode)){
				storageKey = "Error_"+faultCode;
			}else{
				throw processSOAPFaultException(e);
			}
		}
         
       return storageKey;
	}
	
	/**
	 * Sends the storage key from config's user password along with the server name, IP and device
	 * type, and returns the service's integer result unchanged.
	 */
	public static int consumeLicense(CAzurePlugInConfig config,String serverName,  String deviceIP, int deviceTypeID) throws CCloudException {
		try{
            if(config == null){
                logger.error("The configuration object is empty!");
                throw new CCloudException(ERRORID.INVLAID_ARGUMENTS);
            }
            
            ICAD2DService azureService = getCAAzureService(config);
            logger.debug("consumeLicense started.");
            int result = azureService.consumeLicense(config.getUserPassword(), serverName, deviceIP, deviceTypeID);
            
            return result;
		}
		catch(SOAPFaultException e){
			logger.error("Error occurred when consume license.", e);
			throw processSOAPFaultException(e);
		}
	}

	/**
	 * Converts epoch milliseconds to an XMLGregorianCalendar in the JVM's default time zone;
	 * returns null only if DatatypeFactory cannot be created.
	 */
	private static XMLGregorianCalendar newXMLGregorianCalendar(long time) {
		try {		
			Date dateTime = new Date(time);
		    GregorianCalendar gcal = new GregorianCalendar();
		    gcal.setTime(dateTime);
		    return DatatypeFactory.newInstance().newXMLGregorianCalendar(gcal);
		} catch (DatatypeConfigurationException e) {
			logger.error("Error on create XMLGregorianCalendar!", e);
		}
		return null;
	}

        // clear old log files according the max number.
    public static void clearOldLogFiles(String installationPath, String pLogFilePath)
    {
        // An empty pLogFilePath selects the default log folder under installationPath, and a
        // missing folder means there is nothing to clear.
        String logPath;
        if (pLogFilePath.length() == 0)
        {
            logPath = installationPath + logFilePath;
        }
        else
        {
            logPath = pLogFilePath;
        }
        
        File file = new File(logPath);
        if (!file.exists())
        {
            return;
        }
        
        // Only names that start with LOG_FILE_PREFIX and contain LOG_FILE_FLAG after the first
        // character are kept, so other files in the folder are never deleted.
        File[] logFiles = file.listFiles(new FilenameFilter()
        {            
            @Override
            public boolean accept(File dir, String name)
            {
                if (name.startsWith(CAAzureConstants.LOG_FILE_PREFIX))
                {
                    return name.indexOf(CAAzureConstants.LOG_FILE_FLAG) > 0;
                }
                return false;
            }
        });
        
        // sort the file by modify time, newest at the top
        java.util.Arrays.sort(logFiles, new java.util.Comparator<File>()
        {
            @Override
            public int compare(File f1, File f2)
            {
                // The arguments are compared in reverse, so larger modification times sort first.
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
        
        // delete log file posterior to max number of the log file
        int logFileNumber = logFiles.length;
        // Files from index AZURE_LOG_MAX_BACKUP_NUMBER on are the oldest; with a maximum of 5 and
        // 7 matching files, indices 5 and 6 are deleted. A failed delete is only logged.
        if (logFileNumber > CAAzureConstants.AZURE_LOG_MAX_BACKUP_NUMBER)
        {
            for (int i = CAAzureConstants.AZURE_LOG_MAX_BACKUP_NUMBER; i < logFileNumber; i++)
            {
                if(logFiles[i].delete()){
                	if(logger.isInfoEnabled()){
                		logger.info(MessageFormat.format("The file:{0} has been deleted successfully.", logFiles[i].getName()));	
                	}
                }else{
                	logger.error(MessageFormat.format("The file:{0} deleted failed.", logFiles[i].getName()));
                }
            }
        }
    }
    
	/**
	 * Formats the scheme, host and port into KEY_PATTERN with MessageFormat.
	 */
	public static String getKey(String scheme, String host, int port){
		return MessageFormat.format(CAAzureConstants.KEY_PATTERN, scheme, host, port);
	}
	
	/**
	 * URI.getPort returns -1 when the URI has no explicit port, so such a URI yields a key with -1
	 * rather than the scheme's default port; a null URI gives null.
	 */
	public static String getKey(URI uri){
		if(uri==null){
			return null;
		}
		
		String scheme = uri.getScheme();
		String host = uri.getHost();
		int port = uri.getPort();
		
		return getKey(scheme, host, port);
	}
	
	/**
	 * With a base URL, a proxy host and a positive port, the URL is mapped to that proxy and its
	 * credentials; with a base URL alone it is registered to bypass proxies; with no base URL
	 * nothing is registered.
	 */
	public static void registerProxy(CAzurePlugInConfig config){
		if(logger.isInfoEnabled()){
			logger.info("Register the proxy information.");
		}
		
		String url = config.getBaseUrl();
		String proxyHost = config.getProxyHost();
		int proxyPort = config.getProxyPort();
		
		if(url!=null && proxyHost!=null && proxyPort>0){
			String proxyDomain = config.getProxyDomain();
			String proxyUserName = config.getProxyUsername();
			String proxyPassword = config.getProxyPassword();
			Utilities.registerProxy(url, proxyHost, proxyPort, proxyDomain, proxyUserName, proxyPassword);
		}
		else if(url!=null){	
			CAProxySelector.registerNoProxy(url);
		}						
	}
	
	/**
	 * Lock-free fast path: once VERSION_CHECKED is true the cached value is returned. Otherwise
	 * checkVersion reads the container metadata, and if that throws, the flag stays false and the
	 * next call tries again.
	 */
	public static String getVersion(CAzurePlugInConfig config) throws CCloudException{
		//check if the version has been got.
		if(!VERSION_CHECKED){
			checkVersion(config);
		}
		return VERSION;
	}
	
	//get the version value from the container metadata.  
	
        private static synchronized void checkVersion(CAzurePlugInConfig config) throws CCloudException{
		try{
                    if (VERSION_CHECKED)
                    {
                        return;
                    }
                    logger.info("start to check the container version.");     
                    CloudBlobContainer container = config.getCloudBlobContainer();
                    HashMap<String, String> metadata=container.getMetadata();
                    if (metadata != null && metadata.containsKey(CAAzureConstants.AZURE_PLUGIN_VERSION_KEY)){
                        setVersion(metadata);
                    }
                    else{
                        if(logger.isInfoEnabled()){
                            logger.info("The version metadata doesn't exists in the contaienr.");
                        }                       
                        VERSION = CAAzureConstants.VERSION_MISC;
                    }
                    if(logger.isDebugEnabled()){
                        logger.debug(MessageFormat.format("The container version is:{0}", VERSION));
                    }

                    // Set last, after VERSION, so lock-free readers in getVersion never see the
                    // flag before the value.
                    VERSION_CHECKED = true;
		}catch(StorageException e){
			processStorageException(e);
		}catch(RuntimeException ex){
			processRuntimeException(ex);
		}catch(Exception e){
			processException(e);
		}
	}
	
	/**
	 * Accepts only VERSION_MISC or VERSION_BLOCKBLOB; anything else, a blank value included,
	 * throws INVLAID_ARGUMENTS and leaves VERSION unchanged.
	 */
	private static void setVersion(HashMap<String, String> metadata) throws CCloudException{
		if (metadata == null){
			return;
		}
		
		if(!metadata.containsKey(CAAzureConstants.AZURE_PLUGIN_VERSION_KEY)){
			return;
		}
		
		String version = metadata.get(CAAzureConstants.AZURE_PLUGIN_VERSION_KEY);
		if(isEmpty(version)){
			logger.error("The version got from the container is empty!");
			throw new CCloudException(ERRORID.INVLAID_ARGUMENTS);
		}
		
		if(CAAzureConstants.VERSION_MISC.equals(version)){
			VERSION = CAAzureConstants.VERSION_MISC;
		}else if(CAAzureConstants.VERSION_BLOCKBLOB.equals(version)){
			VERSION = CAAzureConstants.VERSION_BLOCKBLOB;
		}else{
			logger.error(MessageFormat.format("Invalid version number:{0}", version));
			throw new CCloudException(ERRORID.INVLAID_ARGUMENTS);
		}
	}
	
	/**
	 * Clears the cached version so the next getVersion reads the container metadata again; it
	 * shares the class lock with checkVersion, so a reset cannot interleave with a check in
	 * progress.
	 */
	public static synchronized void init(){
		VERSION_CHECKED = false;  
		VERSION = CAAzureConstants.DEFAULT_VERSION;
	}
	
	/**
	 * The service client is built before the key and machine name are checked, so a bad base URL
	 * is reported ahead of a missing key.
	 */
	public static List<String> getArchiveSet(CAzurePlugInConfig config) throws CCloudException{
		try{
			
            ICAD2DService azureService = getCAAzureService(config);
            if(logger.isDebugEnabled()){
                logger.debug("getArchiveSet started.");
            }
            String storageKey = config.getUserPassword();
            String machineName = config.getMachineName();
            
            if(	isEmpty(storageKey) || 
            	isEmpty(machineName)){
            	logger.error("The storageKey or machineName is empty!");
            	throw new CCloudException(ERRORID.INVLAID_ARGUMENTS);
            }
            
    		ArrayOfstring arrString = azureService.getArchiveSetList(storageKey, machineName);
    		return arrString.getString();
		}catch(SOAPFaultException e){
			logger.error("Error occurred when getArchiveSet.", e);
			throw processSOAPFaultException(e);
      }    
	}

	/**
	 * Sends the region and the current key, then stores the returned value back into config's user
	 * password, so later calls on the same config use the new key.
	 */
	public static String updateStorageKey(CAzurePlugInConfig config) throws CCloudException{
		try{
			
            ICAD2DService azureService = getCAAzureService(config);
            if(logger.isDebugEnabled()){
                logger.debug("updateStorageKey started.");
            }
            String storageKey = config.getUserPassword();          
            int portalRegionId = config.getRegion();
            
    		String result = azureService.updateGeminareStorageKey(portalRegionId, storageKey);
    		config.setUserPassword(result);
    		return result;
		}catch(SOAPFaultException e){
			logger.error("Error occurred when updateStorageKey.", e);
			throw processSOAPFaultException(e);
      }  		
	}
	
	/**
	 * Makes the same service call as getMachineList but returns an array, and a blank storage key
	 * is passed to the service instead of being rejected here.
	 */
	public static String[] getServerNameList(CAzurePlugInConfig config) throws CCloudException{
		try{
			
            ICAD2DService azureService = getCAAzureService(config);
            if(logger.isDebugEnabled()){
                logger.debug("getServerNameList started.");
            }
            String storageKey = config.getUserPassword();          

    		ArrayOfstring arrString = azureService.getMachineNameList(storageKey);
    		return arrString.getString().toArray(new String[0]);
		}catch(SOAPFaultException e){
			logger.error("Error occurred when getServerNameList.", e);
			throw processSOAPFaultException(e);
      } 	
	}
	
	
	/**
	 * Returns the service's Integer answer for this machine name and storage key unchanged.
	 */
	public static Integer canBackup(CAzurePlugInConfig config) throws CCloudException{
		try{
			
            ICAD2DService azureService = getCAAzureService(config);
            if(logger.isDebugEnabled()){
                logger.debug("canBackup started.");
            }         
            String deviceName = config.getMachineName();
            String storageKey = config.getUserPassword();

    		return azureService.canBackup(storageKey, deviceName);
		}catch(SOAPFaultException e){
			logger.error("Error occurred when canBackup.", e);
			throw processSOAPFaultException(e);
      } 	
	}
	
	public static String getGeminarePortalURL(CAzurePlugInConfig config) throws CCloudException{
		try{
			
            ICAD2DService azureService = getCAAzureService(config);
            if(logger.isDebugEnabled()){
                logger.debug("getGeminarePortalURL started.");
            }         
            String storageKey = config.getUserPassword();

    		return azureService.getGeminarePortalURL(storageKey);    		
		}catch(SOAPFaultException e){
			logger.error("Error occurred when getGeminarePortalURL.", e);
			throw processSOAPFaultException(e);
      } 
	}
	
	/**
	 * Requires a non-blank container name and storage key. The job type and status are translated
	 * before any network call, so an unknown code fails with INVLAID_ARGUMENTS without contacting
	 * the service. The job is recorded against config's machine name and archive set.
	 */
	public static void addJobInfo(CAzurePlugInConfig config,
						long startTime,
						long endTime,
						int jobNumber,
						long jobType,
						long status,
						long sizeUploadInByte) throws CCloudException{
		try{
			String containerName = config.getContainerName();
           	String storageKey = config.getUserPassword();          

           	if(isEmpty(containerName) ||
           		isEmpty(storageKey)){
           		logger.error("The machineName or storageKey or region or archiveSet is empty!");
               	throw new CCloudException(ERRORID.INVLAID_ARGUMENTS);
           	}
           	
           	JobInfo jobInfo = new JobInfo();
           	// newXMLGregorianCalendar returns null only if the datatype factory cannot be created,
           	// in which case the time is sent as null.
           	jobInfo.setStartTime(newXMLGregorianCalendar(startTime));
           	jobInfo.setEndTime(newXMLGregorianCalendar(endTime));
           	jobInfo.setJobNumber(jobNumber);
           	
           	jobInfo.setJobType(getCloudJobType(jobType));
           	
           	jobInfo.setStatus(getJobStatus(status));

           	jobInfo.setSizeUploadInByte(sizeUploadInByte);
           	
            ICAD2DService azureService = getCAAzureService(config);
            logger.debug("addJobInfo started.");

    		azureService.addJobInfo(config.getUserPassword(), 
    								config.getMachineName(), config.getArchiveSet(), jobInfo);
    		logger.debug("addJobInfo end.");
            
		}catch(SOAPFaultException e){
			logger.error("Error occurred when addJobInfo.", e);
			throw processSOAPFaultException(e);
		}
	}

	// 0 = success, 1 = failure
	private static JobStatus getJobStatus(long status)
			throws CCloudException {
		// Only the two job status constants are accepted; any other value throws
		// INVLAID_ARGUMENTS.
		JobStatus jobStatus;
		if(status == CAAzureConstants.JOB_STATUS_SUCCEED){
           	jobStatus = JobStatus.SUCCEED;
           	
        }else if(status == CAAzureConstants.JOB_STATUS_FAIL){
           	jobStatus = JobStatus.FAIL;
        }else{
        	logger.error("Unknown job status: "+status);
        	throw new CCloudException(ERRORID.INVLAID_ARGUMENTS);
        }
		return jobStatus;
	}

	// 0 = backup, 1 = restore, 2 = purge
	private static CloudJobType getCloudJobType(long jobType)
			throws CCloudException {
		// Exactly three job type constants are accepted; any other value throws INVLAID_ARGUMENTS.
		CloudJobType cloudJobType;
		if(jobType == CAAzureConstants.JOB_TYPE_BACKUP){
			cloudJobType = CloudJobType.BACKUP;
           	
        }else if(jobType == CAAzureConstants.JOB_TYPE_RESTORE){
        	cloudJobType = CloudJobType.RESTORE;
           	
        }else if(jobType == CAAzureConstants.JOB_TYPE_PURGE){
        	cloudJobType = CloudJobType.PURGE;
           	
        }else{
        	logger.error("Unknown job type: "+jobType);
        	throw new CCloudException(ERRORID.INVLAID_ARGUMENTS);
        }
		return cloudJobType;
	}	
	
	/**
	 * Sends the license string converted by convertToARCFLASHLICINFO and receives two outputs
	 * through Holder objects. The integer result is copied into result.value only when present,
	 * otherwise the caller's earlier value stays. The returned license record is serialised back
	 * into result.licenseInfo with convertToString.
	 */
	public static void checkLicenseAndQuota(CAzurePlugInConfig config, String version, String serverIP, String licenseInfo, boolean isSQLInstalled,boolean isExchInstalled,CCheckLicenseResult result) throws CCloudException{
		try{
			
            ICAD2DService azureService = getCAAzureService(config);
            String storageKey = config.getUserPassword();
            String servername = config.getMachineName();
            ARCFLASHLICINFO pLicInfo = convertToARCFLASHLICINFO(licenseInfo);
            Holder<Integer> checkLicenseAndQuotaResult = new Holder<Integer>();
            Holder<ARCFLASHLICINFO> pOutLic = new Holder<ARCFLASHLICINFO>();
            if(logger.isDebugEnabled()){
                logger.debug("checkLicenseAndQuota started.");
            }         
            logger.debug("checkLicenseAndQuotaUtils():version:"+version);
            logger.debug("checkLicenseAndQuotaUtils():servername:"+servername);
            logger.debug("checkLicenseAndQuotaUtils():serverIP:"+serverIP);

    		azureService.checkLicenseAndQuota(storageKey, version, servername, serverIP, pLicInfo, isSQLInstalled, isExchInstalled, checkLicenseAndQuotaResult, pOutLic);
    		if (checkLicenseAndQuotaResult.value != null)
    			result.value = checkLicenseAndQuotaResult.value.intValue();
    		result.licenseInfo = convertToString(pOutLic.value);
    		logger.debug("checkLicenseAndQuotaUtils():return:"+result.licenseInfo);
		}catch(SOAPFaultException e){
			logger.error("Error occurred when checkLicenseAndQuota.", e);
			throw processSOAPFaultException(e);
      	}
	}
	/**
	 * Serialises the license record as 22 fields joined by '#': the OS version text, twenty
	 * booleans in a fixed order, and the OS name last. convertToARCFLASHLICINFO reads the same
	 * order, so the two must change together.
	 */
	public static String convertToString(ARCFLASHLICINFO info)
	{
		StringBuffer strBuf = new StringBuffer();
		strBuf.append((String)info.getOSVersionAndSystemInfo().getValue()+"#");
		strBuf.append(info.isBAFSupportOS()+"#");
		strBuf.append(info.isBAllowBMR()+"#");
		strBuf.append(info.isBAllowBMRAlt()+"#");
		strBuf.append(info.isBD2D2D()+"#");
		strBuf.append(info.isBEncryption()+"#");
		strBuf.append(info.isBExchDBRecovery()+"#");
		strBuf.append(info.isBExchGRTRecovery()+"#");
		strBuf.append(info.isBFoundationServer()+"#");
		strBuf.append(info.isBManualExport()+"#");
		strBuf.append(info.isBProtectEXCH()+"#");
		strBuf.append(info.isBProtectHyperVM()+"#");
		strBuf.append(info.isBProtectSQL()+"#");
		strBuf.append(info.isBSBS()+"#");
		strBuf.append(info.isBScheduleExport()+"#");
		strBuf.append(info.isBServer()+"#");
		strBuf.append(info.isBStorageServer()+"#");
		strBuf.append(info.isBVMGuest()+"#");
		strBuf.append(info.isBVMHost()+"#");
		strBuf.append(info.isBWithBLI()+"#");
		strBuf.append(info.isBWorkStation()+"#");
		strBuf.append((String)info.getStrOSName().getValue());
		return strBuf.toString();
	}
	
	/**
	 * Parses the 22-field '#' string that convertToString produces. Boolean.parseBoolean treats
	 * any text other than true, in any letter case, as false, so a garbled flag quietly becomes
	 * false. Too few fields or a null licenseInfo raise an exception that is wrapped as
	 * INVLAID_ARGUMENTS.
	 */
	public static ARCFLASHLICINFO convertToARCFLASHLICINFO(String licenseInfo) throws CCloudException 
	{
                ARCFLASHLICINFO info = new ARCFLASHLICINFO();
		try{
			// split discards trailing empty strings, so a string ending in # (an empty OS name)
			// yields 21 fields and the read of index 21 falls into the catch below.
			String[] params = licenseInfo.split("#");
			ObjectFactory factory =new ObjectFactory();
			info.setOSVersionAndSystemInfo(factory.createString(params[0]));
			info.setBAFSupportOS(Boolean.parseBoolean(params[1]));
			info.setBAllowBMR(Boolean.parseBoolean(params[2]));
			info.setBAllowBMRAlt(Boolean.parseBoolean(params[3]));
			info.setBD2D2D(Boolean.parseBoolean(params[4]));
			info.setBEncryption(Boolean.parseBoolean(params[5]));
			info.setBExchDBRecovery(Boolean.parseBoolean(params[6]));
			info.setBExchGRTRecovery(Boolean.parseBoolean(params[7]));
			info.setBFoundationServer(Boolean.parseBoolean(params[8]));
			info.setBManualExport(Boolean.parseBoolean(params[9]));
			info.setBProtectEXCH(Boolean.parseBoolean(params[10]));
			info.setBProtectHyperVM(Boolean.parseBoolean(params[11]));
			info.setBProtectSQL(Boolean.parseBoolean(params[12]));
			info.setBSBS(Boolean.parseBoolean(params[13]));
			info.setBScheduleExport(Boolean.parseBoolean(params[14]));
			info.setBServer(Boolean.parseBoolean(params[15]));
			info.setBStorageServer(Boolean.parseBoolean(params[16]));
			info.setBVMGuest(Boolean.parseBoolean(params[17]));
			info.setBVMHost(Boolean.parseBoolean(params[18]));
			info.setBWithBLI(Boolean.parseBoolean(params[19]));
			info.setBWorkStation(Boolean.parseBoolean(params[20]));
			info.setStrOSName(factory.createString(params[21]));
		}
		catch (Exception e) {
			logger.error("Error occurred when addJobInfo.", e);
			throw new CCloudException(e,ERRORID.INVLAID_ARGUMENTS);			
		}
        return info;		
	}
}
