package com.ca.arcflash.webservice.edge.license;

/** The outcome of a licence check, and the state of a licence. */
public enum LICENSEDSTATUS {
	VALID, INVALID, TRIAL, EXPIRED
}
