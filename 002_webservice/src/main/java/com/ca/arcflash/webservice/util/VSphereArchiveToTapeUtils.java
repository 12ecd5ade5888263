package com.ca.arcflash.webservice.util;

import com.ca.arcflash.webservice.service.ServiceContext;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * The archive-to-tape settings of vSphere and Hyper-V nodes: one file per node,
 * {@code <instanceUUID>.xml} in the ARCHIVE_TO_TAPE_FOLDER of the config folder.
 */
public class VSphereArchiveToTapeUtils
{
	private static final Logger logger = Logger.getLogger(VSphereArchiveToTapeUtils.class);
	public static final String ARCHIVE_TO_TAPE_FOLDER = "VSphereArchiveToTape";

	/** Removes the node's archive-to-tape setting; nothing happens when it has none. */
	public static void removeArchiveToTape(String instanceUUID)
	{
		File file = new File(ServiceContext.getInstance().getConfigFolderPath() + File.separator + ARCHIVE_TO_TAPE_FOLDER, instanceUUID + ".xml");
		if (file.delete())
			logger.info("Removed the archive to tape setting of " + instanceUUID);
	}
}
