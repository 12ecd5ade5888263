package com.ca.arcflash.common;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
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

	/** A debug text of the array: each element as convertObject2String gives it; "null" for null. */
	public static String convertArray2String(Object[] array) {
		if (array == null)
			return "null";
		StringBuilder text = new StringBuilder("[");
		for (int i = 0; i < array.length; i++)
			text.append(i > 0 ? ", " : "").append(convertObject2String(array[i]));
		return text.append("]").toString();
	}

	/** A debug text of a bean: its class and each readable property; "null" for null. */
	public static String convertObject2String(Object object) {
		if (object == null)
			return "null";
		StringBuilder text = new StringBuilder(object.getClass().getSimpleName()).append("{");
		String separator = "";
		try {
			for (PropertyDescriptor property : Introspector.getBeanInfo(object.getClass(), Object.class).getPropertyDescriptors()) {
				if (property.getReadMethod() != null) {
					text.append(separator).append(property.getName()).append("=").append(property.getReadMethod().invoke(object));
					separator = ", ";
				}
			}
		} catch (Exception e) {
			text.append(e);
		}
		return text.append("}").toString();
	}
}
