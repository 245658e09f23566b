package com.zalnoren.mprm.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;

/**
 * Writes and reads Dictionaries; null round-trips.
 * <p>
 * Layout: an int entry count (-1 for null), then for each entry its key and its value, each as
 * {@link ObjectStreamer#writeValue} writes it. Reading past the end throws EOFException.
 */
public class DictionaryStreamer {

	public static void writeDictionary(DataOutputStream out, Dictionary dictionary) throws IOException {
		if (dictionary == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(dictionary.size());
		for (Enumeration e = dictionary.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			ObjectStreamer.writeValue(out, key);
			ObjectStreamer.writeValue(out, dictionary.get(key));
		}
	}

	/**
	 * Reads into a new instance of the given Dictionary class (it needs a public no-arg
	 * constructor); null if null was written.
	 */
	public static Dictionary readDictionary(DataInputStream in, Class dictionaryClass) throws IOException {
		int size = in.readInt();
		if (size < 0) {
			return null;
		}
		Dictionary dictionary;
		try {
			dictionary = (Dictionary) dictionaryClass.newInstance();
		} catch (Exception e) {
			throw new IOException("Cannot create a " + dictionaryClass.getName() + ": " + e);
		}
		return readEntries(in, size, dictionary);
	}

	/** Reads into the given dictionary and returns it; null if null was written. */
	public static Dictionary readDictionary(DataInputStream in, Dictionary target) throws IOException {
		int size = in.readInt();
		return size < 0 ? null : readEntries(in, size, target);
	}

	private static Dictionary readEntries(DataInputStream in, int size, Dictionary dictionary) throws IOException {
		for (int i = 0; i < size; i++) {
			Object key = ObjectStreamer.readValue(in);
			dictionary.put(key, ObjectStreamer.readValue(in));
		}
		return dictionary;
	}
}
