package com.ca.arcflash.webservice.service;

/**
 * Browsing of destinations through the engine. Singleton, reached through getInstance().
 */
public class BrowserService extends BaseService {

	private static final BrowserService instance = new BrowserService();

	private BrowserService() {
	}

	public static BrowserService getInstance() {
		return instance;
	}
}
