package com.ca.arcflash.webservice.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The service's shared thread pools, one a name (e.g. "utilTheadPool"), made at first use. */
public class TheadPoolManager {
	private static final Map<String, ExecutorService> pools = new ConcurrentHashMap<String, ExecutorService>();

	public static ExecutorService getThreadPool(String name) {
		return pools.computeIfAbsent(name, key -> Executors.newCachedThreadPool());
	}
}
