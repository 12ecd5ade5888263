package com.ca.arcflash.webservice.service;

/**
 * Backup helpers for the copy of recovery points. Singleton, reached through getInstance().
 */
public class BackupService extends BaseService {

	private static final BackupService instance = new BackupService();

	private BackupService() {
	}

	public static BackupService getInstance() {
		return instance;
	}

	/**
	 * The copy destination of a source server on a share: the destination with the server's
	 * folder ("\" + sourceServer) appended, unless it already ends with it, as the saved copy
	 * settings of a node do. The credentials and product are not needed to tell.
	 */
	public String appendHostNameIfNeeded(String destPath, String sourceServer, String userName, String password, int product) {
		if (destPath == null || destPath.endsWith("\\" + sourceServer))
			return destPath;
		return destPath + "\\" + sourceServer;
	}
}
