package com.zalnoren.util.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers that write primitives and strings to a plain stream (value first, then the
 * stream) and read them back. writeInt/readInt, writeLong/readLong and writeUTF/readUTF use
 * exactly the layouts of DataOutputStream/DataInputStream. A string written with writeString is
 * one byte (0 for null, 1 otherwise) followed, when not null, by its writeUTF form.
 * <p>
 * Nothing reads ahead: each read takes only the bytes of its value, so the same stream can be
 * read on with in.read(), skip or a DataInputStream. Reading past the end throws EOFException.
 */
public class PDataStream {

	public static void writeInt(int value, OutputStream out) throws IOException {
		new DataOutputStream(out).writeInt(value);
	}

	public static int readInt(InputStream in) throws IOException {
		return new DataInputStream(in).readInt();
	}

	public static void writeLong(long value, OutputStream out) throws IOException {
		new DataOutputStream(out).writeLong(value);
	}

	public static long readLong(InputStream in) throws IOException {
		return new DataInputStream(in).readLong();
	}

	public static void writeUTF(String value, OutputStream out) throws IOException {
		new DataOutputStream(out).writeUTF(value);
	}

	public static String readUTF(InputStream in) throws IOException {
		return new DataInputStream(in).readUTF();
	}

	public static void writeString(String value, OutputStream out) throws IOException {
		if (value == null) {
			out.write(0);
		} else {
			out.write(1);
			writeUTF(value, out);
		}
	}

	public static String readString(InputStream in) throws IOException {
		return readBoolean(in) ? readUTF(in) : null;
	}

	public static boolean readBoolean(InputStream in) throws IOException {
		return new DataInputStream(in).readBoolean();
	}
}
