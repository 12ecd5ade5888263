/*
 * Turns the engine's restore points into RecoveryPoint objects through the shared facade. Any
 * failure becomes the common internal-error ServiceException.
 */
package com.ca.arcflash.webservice.service;

import com.ca.arcflash.service.jni.model.JRestorePoint;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;

import java.util.Date;

import org.apache.log4j.Logger;

/** Reads the recovery points of backup destinations. Singleton, reached through getInstance(). */
public class RestoreService extends BaseService {
	private static final Logger logger = Logger.getLogger(RestoreService.class);
	private static final RestoreService instance = new RestoreService();

	private RestoreService() {
	}

	public static RestoreService getInstance() {
		return instance;
	}

	/** The recovery points at the destination taken from start to end. */
	public RecoveryPoint[] getRecoveryPoints(String destination, String domain, String userName, String password,
			Date start, Date end, boolean flag) throws ServiceException {
		try {
			// The flag goes to the engine unchanged.
			JRestorePoint[] points = getNativeFacade().getRestorePoints(destination, domain, userName, password, start, end, flag);
			// Same length and order as the engine's array; a null array throws here and ends as
			// the internal-error fault.
			RecoveryPoint[] recoveryPoints = new RecoveryPoint[points.length];
			for (int i = 0; i < points.length; i++) {
				recoveryPoints[i] = new RecoveryPoint();
				recoveryPoints[i].setSessionID(points[i].getSessionNumber());
				// The engine's time is taken as milliseconds since the epoch, as Date(long)
				// expects.
				recoveryPoints[i].setTime(new Date(points[i].getTime()));
			}
			return recoveryPoints;
		} catch (Throwable t) {
			logger.error("getRecoveryPoints()", t);
			throw generateInternalErrorAxisFault();
		}
	}
}
