package com.ca.arcflash.webservice.service;

/**
 * The Hyper-V side of the service; its engine facade reaches the Hyper-V hosts.
 */
public class HAService extends BaseService
{
	private static final HAService instance = new HAService();

	private HAService()
	{
	}

	public static HAService getInstance()
	{
		return instance;
	}
}
