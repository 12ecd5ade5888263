package com.ca.arcflash.webservice.service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.log4j.Logger;

import com.ca.arcflash.webservice.util.WebServiceMessages;

/**
 * Service-wide facts about this node.
 */
public class CommonService
{
	private static final Logger logger = Logger.getLogger(CommonService.class);
	private static final CommonService instance = new CommonService();
	public static final String NODE_UUID_FILE = "NodeUUID.txt";
	/** The retry policy of backups (AbstractBackupService.getRetryPolicy). */
	public static final String RETRY_BACKUP = "backup";

	private CommonService()
	{
	}

	public static CommonService getInstance()
	{
		return instance;
	}

	/**
	 * This node's UUID, as the console knows it: kept in NODE_UUID_FILE of the config folder, and
	 * made there the first time it is asked for. Null if it can be neither read nor made.
	 */
	public synchronized String getNodeUUID()
	{
		File file = new File(ServiceContext.getInstance().getConfigFolderPath(), NODE_UUID_FILE);
		try
		{
			if (!file.isFile())
			{
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
			}
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
		}
		catch (Exception e)
		{
			logger.error("getNodeUUID()", e);
			return null;
		}
	}

	/** The message text of an error code with its arguments. */
	public String getServiceError(String code, Object[] args)
	{
		return WebServiceMessages.getResource(code, args);
	}
}
