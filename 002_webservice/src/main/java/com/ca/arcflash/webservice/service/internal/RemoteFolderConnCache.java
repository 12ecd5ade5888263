package com.ca.arcflash.webservice.service.internal;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock a remote folder, so that connecting to it, reading from it and disconnecting happen
 * one caller at a time. Windows paths are compared without case and trailing separators.
 */
public class RemoteFolderConnCache {

	private static final RemoteFolderConnCache instance = new RemoteFolderConnCache();

	private final ConcurrentMap<String, Lock> locks = new ConcurrentHashMap<String, Lock>();

	private RemoteFolderConnCache() {
	}

	public static RemoteFolderConnCache getInstance() {
		return instance;
	}

	/**
	 * The same lock for the same folder; null for a null path.
	 */
	public Lock getLockByPath(String path) {
		if (path == null)
			return null;
		String key = path.replaceAll("[\\\\/]+$", "").toLowerCase(Locale.ROOT);
		return locks.computeIfAbsent(key, k -> new ReentrantLock());
	}
}
