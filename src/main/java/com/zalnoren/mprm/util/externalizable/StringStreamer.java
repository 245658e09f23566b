package com.zalnoren.mprm.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes and reads strings and string arrays; null round-trips.
 * <p>
 * Layout of a string: an int byte count (-1 for null), then that many UTF-8 bytes.
 * Layout of a string array: an int element count (-1 for null), then each element as a string.
 * Reading past the end of the stream throws EOFException.
 */
public class StringStreamer {

	private static final String CHARSET = "UTF-8";

	public static void writeString(DataOutputStream out, String s) throws IOException {
		if (s == null) {
			out.writeInt(-1);
		} else {
			byte[] bytes = s.getBytes(CHARSET);
			out.writeInt(bytes.length);
			out.write(bytes);
		}
	}

	public static String readString(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, CHARSET);
	}

	public static void writeStringArray(DataOutputStream out, String[] array) throws IOException {
		if (array == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(array.length);
			for (int i = 0; i < array.length; i++) {
				writeString(out, array[i]);
			}
		}
	}

	public static String[] readStringArray(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		String[] array = new String[length];
		for (int i = 0; i < length; i++) {
			array[i] = readString(in);
		}
		return array;
	}
}
