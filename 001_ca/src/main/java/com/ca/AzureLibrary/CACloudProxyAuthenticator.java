/*
 * Supplies proxy credentials through java.net.Authenticator. The constructor stores the domain,
 * user name and password and builds an asterisk-masked copy of the password for logging.
 * getPasswordAuthentication then turns the stored values into a PasswordAuthentication, prefixing
 * the user name with the domain when one is set.
 */
package com.ca.AzureLibrary;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

/* This class is to pass the proxy user name and password to proxy server.
 */
public class CACloudProxyAuthenticator extends Authenticator{
	
	private static final Logger logger = Logger.getLogger(CACloudProxyAuthenticator.class);
	private String proxyDomain;
	private String proxyUserName;
	private String proxyPassword;
	/**
	 * Stays null when no password is given; otherwise it has one asterisk per character, so "abc"
	 * becomes "***".
	 */
	private String maskedProxyPassword;
	
	public CACloudProxyAuthenticator( String proxyDomain, String proxyUserName, String proxyPassword){
		this.proxyDomain = proxyDomain;
		this.proxyUserName = proxyUserName ;
		this.proxyPassword = proxyPassword ;
		if (proxyPassword != null){
			//To log password, replace the password with "*"
			int length = proxyPassword.length();
			StringBuffer strBuf = new StringBuffer();
			for (int i = 0;i<length;i++)
			{
				strBuf.append("*");
			}
			maskedProxyPassword = strBuf.toString(); 
		}
	}
	
	
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		
		// The guard skips building the message when debug logging is off, and only the masked
		// password ever reaches the log.
		if(logger.isDebugEnabled())
		{
			logger.debug(MessageFormat.format("get the PasswordAuthentication, proxyDomain:{0} proxyUserName:{1} proxyPassword:{2}", proxyDomain,proxyUserName,maskedProxyPassword));
		}
		PasswordAuthentication auth;
		if(CAAzureUtils.isEmpty(proxyDomain))
		{
			auth =new PasswordAuthentication (proxyUserName,proxyPassword.toCharArray());
		}
		else
		{
			auth =new PasswordAuthentication (proxyDomain+"\\"+proxyUserName,proxyPassword.toCharArray());
		}
		return auth;
	}
}
