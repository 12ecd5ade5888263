package com.ca.arcflash.service.common;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the part that syncs the nodes' activity logs to the management console. Plain: it
 * keeps the nodes registered with it; nothing is sent anywhere.
 */
public class ActivityLogSyncher {
	private static final ActivityLogSyncher instance = new ActivityLogSyncher();
	private final Set<String> nodes = ConcurrentHashMap.newKeySet();

	public static ActivityLogSyncher getInstance() {
		return instance;
	}

	/** Registers a node whose activity log is to be synced. */
	public void addVM(String nodeUUID) {
		nodes.add(nodeUUID);
	}
}
