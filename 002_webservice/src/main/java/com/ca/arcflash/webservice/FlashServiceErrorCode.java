package com.ca.arcflash.webservice;

/**
 * Error codes of the service's faults. Each code is also the key of its message text in the
 * WebServiceMessages bundle.
 */
public class FlashServiceErrorCode {
	/** An unexpected error inside the service. */
	public static final String Common_ErrorOccursInService = "Common_ErrorOccursInService";
}
