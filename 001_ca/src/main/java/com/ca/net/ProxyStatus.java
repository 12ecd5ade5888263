package com.ca.net;

/**
 * Where a proxy list comes from: the customer's proxy, a direct connection, or an entry that has
 * failed and falls back to the default selector.
 */
public enum ProxyStatus {
	Customer, NoProxy, Unavailable
}
