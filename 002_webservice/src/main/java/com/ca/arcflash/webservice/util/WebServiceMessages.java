package com.ca.arcflash.webservice.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** The service's message texts, from the WebServiceMessages bundle, formatted with MessageFormat. */
public final class WebServiceMessages {
	private static final ResourceBundle bundle = ResourceBundle.getBundle(WebServiceMessages.class.getName());

	private WebServiceMessages() {
	}

	public static String getResource(String key, Object... args) {
		return MessageFormat.format(bundle.getString(key), args);
	}
}
