/*
 * Gives an Office 365 backup node access to its recovery points, its backup summary and its
 * Exchange mailboxes. The recovery-point and summary methods turn the configuration's credentials
 * into a CONN_INFO through getCONN_INFO. They then query the native facade for the first node in
 * the configuration's Office 365 node list; when the destination is a recovery point server, the
 * summary also carries data store status. The mailbox and validation methods build an argument
 * list for an external Exchange tool and add the local admin logon through
 * appendLogonCredentials4Tool. executeCommand runs the tool and parses its XML output with a SAX
 * handler, whose status and message decide whether the caller returns or throws.
 */
package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreHealthStatus;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.BackupInformationSummary;
import com.ca.arcflash.webservice.data.LicInfo;
import com.ca.arcflash.webservice.data.RPSInfo;
import com.ca.arcflash.webservice.data.RpsDataStoreHealthStatus;
import com.ca.arcflash.webservice.data.backup.Account;
import com.ca.arcflash.webservice.data.backup.extend.Mailbox;
import com.ca.arcflash.webservice.data.backup.extend.Office365BackupConfig;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;
import com.ca.arcflash.webservice.jni.model.JBackupInfo;
import com.ca.arcflash.webservice.jni.model.JBackupInfoSummary;
import com.ca.arcflash.webservice.service.AbstractBackupService;
import com.ca.arcflash.webservice.service.BaseService;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.VSphereMergeService;
import com.ca.arcflash.webservice.service.internal.BackupSummaryConverter;
import com.ca.arcflash.webservice.service.internal.RecoveryPointConverter;
import com.ca.arcflash.webservice.service.rps.RPSServiceProxyManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

public final class Office365Service extends BaseService {

	/**
	 * Shared by all callers through the single instance below.
	 */
	private final static Logger logger = Logger.getLogger(Office365Service.class);
	
	/**
	 * Eagerly created singleton; the private constructor leaves getInstance as the only way to
	 * reach it.
	 */
	private final static Office365Service instance = new Office365Service();
	
	/**
	 * Turn native backup records into the web-service RecoveryPoint and BackupInformationSummary
	 * types.
	 */
	protected RecoveryPointConverter recoveryPointConverter = new RecoveryPointConverter();
	protected BackupSummaryConverter backupSummaryConverter = new BackupSummaryConverter();
	
	private Office365Service(){
		
	}
	
	public static Office365Service getInstance(){
		return instance;
	}
	
	/**
	 * Returns null for a null config. Otherwise it asks the native facade for backups in the given
	 * type, status and date range at the configuration's destination, using the node UUID of the
	 * first entry in the Office 365 node list. Any Throwable, including an empty node list, is
	 * logged and rethrown as a generic internal-error fault.
	 */
	public RecoveryPoint[] getOffice365RecentBackupsByServerTime(
			int backupType, int backupStatus, Date beginDate, Date endDate,
			boolean needCatalogStatus, Office365BackupConfig config)
			throws ServiceException {

		logger.debug("getRecentBackupsByServerTime(int) - start");
		
		try{
			if (config == null) {
				return null;
			}
	
			AbstractBackupService.CONN_INFO conn_info = getCONN_INFO(config);
			JBackupInfo[] backups = getNativeFacade().getRecentBackupsByServerTime(
					config.getDestination(), conn_info.getDomain(),
					conn_info.getUserName(), conn_info.getPwd(), backupType,backupStatus, 
							beginDate,endDate,
		                     config.getOffice365NodeList().get(0).getNodeUUID());
			// The backup-set flag from the retention policy is passed to the converter along with
			// the native records.
			RecoveryPoint[] recoveryPoints = recoveryPointConverter.convert2RecoveryPointsFromBackupInfo(backups,config.getRetentionPolicy().isUseBackupSet());
			
			if (logger.isDebugEnabled()) {
				logger.debug(StringUtil.convertArray2String(backups));
			}
			logger.debug("getRecoveryPoints - end");
			
			return recoveryPoints;
		}catch(Throwable t){
			logger.error("getRecoveryPoints()", t);
			throw generateInternalErrorAxisFault();
		}
	}
	
	
	/**
	 * Splits the configured user name into domain and user at the first backslash; for example
	 * "CORP\admin" gives domain "CORP" and user "admin". A name that starts with a backslash, or
	 * has none, keeps the empty domain.
	 */
	public AbstractBackupService.CONN_INFO getCONN_INFO(Office365BackupConfig backupConfig) {
		
		AbstractBackupService.CONN_INFO conn_info = new AbstractBackupService.CONN_INFO();
		
		if (backupConfig != null) {
				String domain = "";
				String user = backupConfig.getUserName();
				String pwd = "";
				// The password is copied only when a non-blank user name is present, so a blank
				// user always yields an empty password.
				if (user != null && user.trim().length() > 0)
				{
					 user = user.trim();
					
					 int index = user.indexOf("\\");
					
					 if (index > 0) {
						  domain = user.substring(0, index);
						  user = user.substring(index + 1);
					 }
					
					pwd = backupConfig.getPassword();	
				}
			
				conn_info.setDomain(domain);
				conn_info.setUserName(user);
				conn_info.setPwd(pwd);
		}
		
		// Whatever path was taken, including a null config, any field still null ends up as an
		// empty string, so callers can pass the values to native code without null checks.
		if (conn_info.getDomain() == null) {
			conn_info.setDomain("");
		}
		
		if (conn_info.getUserName() == null) {
			conn_info.setUserName("");
		}
		
		if (conn_info.getPwd() == null) {
			conn_info.setPwd("");
		}

		return conn_info;
	}
	
	
	

	/**
	 * Builds the summary from the native backup info of the first node's destination and node
	 * UUID. It then adds schedule, data store, retention, merge and license details from the
	 * configuration. Returns null for a null config; any Throwable becomes a generic
	 * internal-error fault.
	 */
	public BackupInformationSummary getOffice365BackupInformationSummaryWithLicInfo(Office365BackupConfig config) throws ServiceException{		
		logger.debug("getBackupInformationSummaryWithLicInfo() - start");
		try{
			if (config == null) {
				return null;
			}
	
			AbstractBackupService.CONN_INFO conn_info = getCONN_INFO(config);
			JBackupInfoSummary backupSummary = getNativeFacade().GetBackupInfoSummary(config.getOffice365NodeList().get(0).getDestination(),conn_info.getDomain(), conn_info.getUserName(), conn_info.getPwd(),
							false,config.getOffice365NodeList().get(0).getNodeUUID());
	
			BackupInformationSummary returnBackupInformationSummary = backupSummaryConverter.convert(backupSummary);
			returnBackupInformationSummary.setAdvanced(config.getBackupDataFormat()>0);
			returnBackupInformationSummary.setAdvanceSchedule(config.getAdvanceSchedule());
			if(config.getAdvanceSchedule()!=null){
				returnBackupInformationSummary.setPeriodEnabled(config.getAdvanceSchedule().isPeriodEnabled());
			}
			
			// This branch runs only when isD2dOrRPSDestType returns false, and it reads the
			// recovery point server settings of the config.
			if (!config.isD2dOrRPSDestType()){
				// set the RPS status to the return summary
				RpsHost tempRPSHost = config.getBackupRpsDestSetting().getRpsHost();
				// Defaults remain in place if the proxy is null or the remote calls throw, so the
				// summary then reports UNKNOWN health.
				DataStoreHealthStatus dsHealth = DataStoreHealthStatus.UNKNOWN;
				DataStoreStatusListElem[] dsStatus = null;
				boolean bNotExist = false;
				try {
					IRPSService4D2D proxyRPSService4D2D =  RPSServiceProxyManager.getRPSServiceClient(tempRPSHost.getRhostname(),
							tempRPSHost.getUsername(), tempRPSHost.getPassword(), tempRPSHost.getPort(),
							tempRPSHost.isHttpProtocol()?"http":"https",tempRPSHost.getUuid());
					if (proxyRPSService4D2D != null) {
						dsHealth = proxyRPSService4D2D.getDataStoreHealthStatus(config.getBackupRpsDestSetting().getRPSDataStore());
						dsStatus = proxyRPSService4D2D.getDataStoreStatus(config.getBackupRpsDestSetting().getRPSDataStore());
					}
				} catch (Exception ex) {
					logger.error("Failed to get data store status", ex);
					
					// if exception is login session timeout, then assume DS does not exist
					if (ex instanceof SOAPFaultException) {
						SOAPFaultException soapEx = (SOAPFaultException)ex;
						if(soapEx.getFault().getFaultCode().equalsIgnoreCase(FlashServiceErrorCode.Common_ServiceSessionTimeout)) {
							bNotExist = true;
						}
					}
				}
				
				switch (dsHealth) {
				case UNKNOWN:
					returnBackupInformationSummary.setDsHealth(RpsDataStoreHealthStatus.UNKNOWN);
					break;
				case RED:
					returnBackupInformationSummary.setDsHealth(RpsDataStoreHealthStatus.RED);
					break;
				case YELLOW:
					returnBackupInformationSummary.setDsHealth(RpsDataStoreHealthStatus.YELLOW);
					break;
				case GREEN:
					returnBackupInformationSummary.setDsHealth(RpsDataStoreHealthStatus.GREEN);
					break;
				}	
				DataStoreRunningState dsRunningState = DataStoreRunningState.UNKNOWN;
				
				// Only the first status element is read. With no status and a session timeout, the
				// state becomes DELETED; otherwise it stays UNKNOWN.
				if((dsStatus != null) && (dsStatus[0] != null)) {
					dsRunningState = DataStoreRunningState.parseInt((int) dsStatus[0].getDataStoreStatus().getOverallStatus());
				}
				else {
					if(bNotExist) {
						dsRunningState = DataStoreRunningState.DELETED;
					}
				}
				returnBackupInformationSummary.setDsRunningState(dsRunningState);
				
				// set RPSInfo to the return summary
				RPSInfo rpsinfo = new RPSInfo();
				rpsinfo.setRpsHostName(config.getBackupRpsDestSetting().getRpsHost().getRhostname());
				rpsinfo.setRpsPolicy(config.getBackupRpsDestSetting().getRPSPolicy());
				rpsinfo.setRpsDataStore(config.getBackupRpsDestSetting().getRPSDataStoreDisplayName());
				rpsinfo.setRpsDataStoreGuid(config.getBackupRpsDestSetting().getRPSDataStore());
				returnBackupInformationSummary.setRpsInfo(rpsinfo);
			}
			String mergeScheduleTime = VSphereMergeService.getInstance().getMergeScheduleTime(config.getOffice365NodeList().get(0).getNodeUUID());
			returnBackupInformationSummary.setMergeJobScheduleTime(mergeScheduleTime);
			// Without backup sets, the retention count comes from the config, and inSchedule is
			// true only when the merge schedule string equals "showManualMerge". A null schedule
			// leaves inSchedule unset. With backup sets, the set count is used instead.
			if(!config.getRetentionPolicy().isUseBackupSet()){
				returnBackupInformationSummary.setRetentionCount(config.getRetentionCount());
				if(mergeScheduleTime!=null){
					if(mergeScheduleTime.equals("showManualMerge")){
						returnBackupInformationSummary.setInSchedule(true);
					}else{
						returnBackupInformationSummary.setInSchedule(false);
					}
				}
				
			}else{
				returnBackupInformationSummary.setRetentionCount(config.getRetentionPolicy().getBackupSetCount());
			}
			returnBackupInformationSummary.setBackupSet(config.getRetentionPolicy().isUseBackupSet());
			// Unlike the native query above, this reports the destination of the configuration
			// itself, not that of the first node.
			returnBackupInformationSummary.setBackupDestination(config.getDestination());
			LicInfo licInfo = getNativeFacade().getLicInfo();
			returnBackupInformationSummary.setLicInfo(licInfo);		
			if (logger.isDebugEnabled()) {	
	            	logger.debug(StringUtil.convertObject2String(returnBackupInformationSummary));		
	            	if (returnBackupInformationSummary!=null){
		            	logger.debug(StringUtil.convertObject2String(returnBackupInformationSummary.getDestinationCapacity()));
		            	logger.debug(StringUtil.convertObject2String(returnBackupInformationSummary.getRecentFullBackup()));
		            	logger.debug(StringUtil.convertObject2String(returnBackupInformationSummary.getRecentIncrementalBackup()));
		            	logger.debug(StringUtil.convertObject2String(returnBackupInformationSummary.getRecentResyncBackup()));
		            	logger.debug(StringUtil.convertObject2String(returnBackupInformationSummary.getLicInfo()));
	            	}
			}
		
			logger.debug("getBackupInformationSummaryWithLicInfo() - end");
			return returnBackupInformationSummary;
		}catch(Throwable t){
			logger.error("getBackupInformationSummaryWithLicInfo()", t);
			throw generateInternalErrorAxisFault();
		}
	}
	
	/**
	 * Same as the three-argument form with includePublicFolder set to 0.
	 */
	public List<Mailbox> getMailboxesFromOffice365ExchangeServer(String username, String password) throws ServiceException {
		return getMailboxesFromOffice365ExchangeServer(username, password, 0);
	}
	
	/**
	 * Runs the tool's GetAllMailbox job with the given admin credentials and the local logon, then
	 * returns the parsed mailboxes. A launch or parse error, a null handler or an "UnhandledError"
	 * status raises the mailbox-fail code. A "Failure" status raises the tool's own message. Any
	 * other status returns the list.
	 */
	public List<Mailbox> getMailboxesFromOffice365ExchangeServer(String username, String password, int includePublicFolder) throws ServiceException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(ServiceContext.getInstance().getBinFolderPath() + "\\Office365\\Arcserve.Office365.Exchange.DataProtect.Tool.exe");
		cmd.add("-JobType:GetAllMailbox");
		cmd.add(toolArg("-AdminUserName:", username));
		cmd.add(toolArg("-AdminPassword:", password));
		appendLogonCredentials4Tool(cmd);
		cmd.add("-IncludePublicFolder:" + includePublicFolder);
		
		Office365MailboxResultSaxParseServiceAgent saxParseServiceAgent = null;
		try{
			
			saxParseServiceAgent = executeCommand(cmd.toArray(new String[cmd.size()]));
			
		}catch(Exception e){
			logger.error("[Office365ServiceImpl] getMailboxesFromOffice365ExchangeServer() get mailbox list failed.", e);
			throw new ServiceException(FlashServiceErrorCode.OFFICE365_SERVER_GET_MAILBOX_FAIL, new Object[0]);
		}
		
		if(saxParseServiceAgent!=null && !"UnhandledError".equalsIgnoreCase(saxParseServiceAgent.getStatus())){
			if("Failure".equalsIgnoreCase(saxParseServiceAgent.getStatus())){
				throw new ServiceException(saxParseServiceAgent.getMessage(), FlashServiceErrorCode.Common_General_Message);
			}
			List<Mailbox> resultList = saxParseServiceAgent.getMailboxes();
			// Sorts by email address ignoring case; equal addresses fall back to display name,
			// also ignoring case.
			Collections.sort(resultList, new Comparator<Mailbox>() {
				public int compare(Mailbox m1, Mailbox m2) {
					if (m1.getEmailAddress().compareToIgnoreCase(m2.getEmailAddress()) == 0) {
						return m1.getAccountDisplayName().compareToIgnoreCase(m2.getAccountDisplayName());
					} else {
						return m1.getEmailAddress().compareToIgnoreCase(m2.getEmailAddress());
					}
				}
			});
			return resultList;
		} else {
			throw new ServiceException(FlashServiceErrorCode.OFFICE365_SERVER_GET_MAILBOX_FAIL, new Object[0]);
		}
	}
	
	/**
	 * Runs the tool's ValidateUser job. It returns true for any status other than "Failure" or
	 * "UnhandledError", and otherwise throws in the same way as the mailbox query, using the
	 * validation-fail code.
	 */
	public boolean validateOffice365ExchangeServer(String username, String password) throws ServiceException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(ServiceContext.getInstance().getBinFolderPath() + "\\Office365\\Arcserve.Office365.Exchange.DataProtect.Tool.exe");
		cmd.add("-JobType:ValidateUser");
		cmd.add(toolArg("-AdminUserName:", username));
		cmd.add(toolArg("-AdminPassword:", password));
		
		appendLogonCredentials4Tool(cmd);
		
		Office365MailboxResultSaxParseServiceAgent saxParseServiceAgent = null;
		try{
			
			saxParseServiceAgent = executeCommand(cmd.toArray(new String[cmd.size()]));
			
		}catch(Exception e){
			logger.error("[Office365Service] validateOffice365ExchangeServer() office365 Exchange account validation  failed.",e);
			throw new ServiceException(FlashServiceErrorCode.OFFICE365_SERVER_VALIDATE_FAIL, new Object[0]);
		}

		if (saxParseServiceAgent != null && !"UnhandledError".equalsIgnoreCase(saxParseServiceAgent.getStatus())) {
			if ("Failure".equalsIgnoreCase(saxParseServiceAgent.getStatus())) {
				throw new ServiceException(saxParseServiceAgent.getMessage(), FlashServiceErrorCode.Common_General_Message);
			} else {
				return true;
			}
		} else {
			throw new ServiceException(FlashServiceErrorCode.OFFICE365_SERVER_VALIDATE_FAIL, new Object[0]);
		}
	}
	
	/**
	 * Produces the same logon arguments as one string, with a space before each argument.
	 */
	private String generateLogonCredentials4Tool() throws ServiceException {
		List<String> args = new ArrayList<String>();
		appendLogonCredentials4Tool(args);
		StringBuffer sbuf = new StringBuffer();
		for (String arg : args) {
			sbuf.append(" ").append(arg);
		}
		return sbuf.toString();
	}
	
	/**
	 * Escapes double quotes for the tool's command line: each run of backslashes before a quote is
	 * doubled, and the quote gets its own backslash. For example, a"b becomes a\"b and a\"b
	 * becomes a\\\"b. The value goes through String.valueOf, so null becomes "null".
	 */
	private static String toolArg(String name, Object value) {
		return name + String.valueOf(value).replaceAll("(\\\\*)\"", "$1$1\\\\\"");
	}
	
	private void appendLogonCredentials4Tool(List<String> args) throws ServiceException {
		String logonUser = "";
		String logonDomain = "";
		
		Account account = getNativeFacade().getAdminAccount();
		if(account.getUserName().contains("@")){			
			String[] temp=account.getUserName().split("@");
			logonUser = temp[0];			
			logonDomain = temp[1];
		}else if(account.getUserName().contains("\\")){
				String[] temp = account.getUserName().split("\\\\");		
				logonUser = temp[1];			
				logonDomain = temp[0];
		}
		else {
			logonUser = account.getUserName();
			logonDomain = ".";
		}		
		// Appended in a fixed order: user, password, domain.
		args.add(toolArg("-LogonUser:", logonUser));
		args.add(toolArg("-LogonPassword:", account.getPassword()));
		args.add(toolArg("-LogonDomain:", logonDomain));
	}
	
	/**
	 * Splits the command on whitespace, so any argument that contains a space becomes several
	 * tokens.
	 */
	private Office365MailboxResultSaxParseServiceAgent executeCommand(String command) throws Exception{
		StringTokenizer st = new StringTokenizer(command);
		String[] cmdarray = new String[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); i++) {
			cmdarray[i] = st.nextToken();
		}
		return executeCommand(cmdarray);
	}
	
	/**
	 * Starts the tool and parses its standard output as UTF-8 XML into a new handler, then waits
	 * for the process to exit. A non-Success status is only logged here, and the caller decides
	 * what it means. Any exception is logged and rethrown unchanged.
	 */
	private Office365MailboxResultSaxParseServiceAgent executeCommand(String[] command) throws Exception{
		Office365MailboxResultSaxParseServiceAgent handler = null;
		BufferedReader br_error = null;
		Process ps = null;
		try {
			logger.debug("Begin to execute command.");
			// the tool's error output is not read: discarded, it cannot fill up and stop the tool
			ps = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			InputStream byteStream = ps.getInputStream();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// the tool's output needs no external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			handler = new Office365MailboxResultSaxParseServiceAgent();
			InputSource inputSource = new InputSource();
			inputSource.setEncoding("UTF-8");
			inputSource.setByteStream(byteStream);
			// Parsing reads the output while the tool runs, which drains the pipe before waitFor,
			// so the tool is not left blocked on a full output buffer.
			parser.parse(inputSource, handler);
			ps.waitFor();
			if(handler != null && !"Success".equalsIgnoreCase(handler.getStatus())){
				logger.error(handler.getStatus() + ": " + handler.getMessage());
			}		
		} catch (Exception e) {
			
			logger.error(e);
			
			throw e;
		} finally {
			if (br_error != null) {
				try {
					br_error.close();
				} catch (Exception ex) {

				}
			}
			// Stream close errors are ignored so that destroy is still reached.
			if (ps != null) {
				try {
					ps.getOutputStream().close();
					ps.getInputStream().close();
				} catch (Exception ex) {

				}
				ps.destroy(); // ends a tool whose output could not be read
			}
		}
		
		return handler;

	}

}
