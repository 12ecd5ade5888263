package com.ca.arcflash.webservice;

/**
 * Error codes of the service's faults. Each code is also the key of its message text in the
 * WebServiceMessages bundle.
 */
public class FlashServiceErrorCode {
	/** An unexpected error inside the service. */
	public static final String Common_ErrorOccursInService = "Common_ErrorOccursInService";

	// Office 365 views
	/** The text is the message that comes with the fault (argument 0 when given). */
	public static final String Common_General_Message = "Common_General_Message";
	/** The fault code of a call to the RPS server after its login session has timed out. */
	public static final String Common_ServiceSessionTimeout = "Common_ServiceSessionTimeout";
	public static final String OFFICE365_SERVER_GET_MAILBOX_FAIL = "OFFICE365_SERVER_GET_MAILBOX_FAIL";
	public static final String OFFICE365_SERVER_VALIDATE_FAIL = "OFFICE365_SERVER_VALIDATE_FAIL";

	// CIFS copy
	/** The backup destination of a node has no last folder to name its copy after. */
	public static final String CopyJob_InvalidSessionPath = "CopyJob_InvalidSessionPath";
	/** The copy destination is missing or cannot be reached or made. */
	public static final String CopyJob_InvalidDestination = "CopyJob_InvalidDestination";
	/** A copy to the cloud names no bucket. */
	public static final String CopyJob_InvalidCloudInfo = "CopyJob_InvalidCloudInfo";
	/** A time range of an advanced schedule is not a range of times of a day. */
	public static final String AdvanceSchedule_InvalidTimeRange = "AdvanceSchedule_InvalidTimeRange";
}
