package com.ca.arcflash.service.common;

/**
 * A service fault with an error code (FlashServiceErrorCode), for the web layer. It is unchecked,
 * so it may leave methods that declare nothing.
 */
public class AxisFault extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	private final String errorCode;

	public AxisFault(String message, String errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public static AxisFault fromAxisFault(String message, String errorCode)
	{
		return new AxisFault(message, errorCode);
	}

	public String getErrorCode()
	{
		return errorCode;
	}
}
