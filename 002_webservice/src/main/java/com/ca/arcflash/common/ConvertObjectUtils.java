/*
 * Turns an object into Java serialisation bytes and back again.
 */
package com.ca.arcflash.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Java serialisation of objects to and from byte arrays. */
public final class ConvertObjectUtils {
	private ConvertObjectUtils() {
	}

	public static byte[] convertObjectToByteArray(Object obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream flushes it before the bytes are read. An object that is not
		// Serializable fails with an IOException.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(obj);
		}
		return bytes.toByteArray();
	}

	public static Object convertByteArrayToObject(byte[] data) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			// Reads a single object, which the caller must cast.
			return in.readObject();
		}
	}
}
