package com.ca.arcflash.common;

import java.io.File;

/** String helpers. */
public final class StringUtil {
	private StringUtil() {
	}

	public static boolean isEmptyOrNull(String s) {
		return s == null || s.isEmpty();
	}

	/** True when a file or folder exists at the path. */
	public static boolean isExistingPath(String path) {
		return !isEmptyOrNull(path) && new File(path).exists();
	}
}
