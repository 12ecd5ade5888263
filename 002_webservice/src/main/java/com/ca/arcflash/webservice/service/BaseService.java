package com.ca.arcflash.webservice.service;

import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.util.WebServiceMessages;

/** Base of the services: the shared engine facade and the service's faults. */
public abstract class BaseService {
	private static final NativeFacade nativeFacade = new NativeFacade();

	/** The one engine facade that every service shares. */
	public NativeFacade getNativeFacade() {
		return nativeFacade;
	}

	/** The fault for an unexpected error; the caller throws it. */
	public ServiceException generateInternalErrorAxisFault() {
		return new ServiceException(WebServiceMessages.getResource(FlashServiceErrorCode.Common_ErrorOccursInService),
				FlashServiceErrorCode.Common_ErrorOccursInService);
	}
}
