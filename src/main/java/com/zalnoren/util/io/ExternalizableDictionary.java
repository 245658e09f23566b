package com.zalnoren.util.io;

import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A Hashtable that writes itself to a stream and reads itself back, in the layout of
 * {@link DictionaryStreamer#writeDictionary} (an int entry count, then the keys and values as
 * tagged values: Strings, String arrays, boxed primitives, Dictionaries). The count tells the
 * reader where the dictionary ends, and nothing past it is read, so other data may follow in the
 * same stream.
 */
public class ExternalizableDictionary extends Hashtable implements Externalizable {

	private static final long serialVersionUID = 1L;

	public ExternalizableDictionary() {
	}

	public ExternalizableDictionary(int initialCapacity) {
		super(initialCapacity);
	}

	public ExternalizableDictionary(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/** Puts every entry of the given dictionary into this one. */
	public void copyFrom(Dictionary source) {
		for (Enumeration e = source.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			put(key, source.get(key));
		}
	}

	public synchronized void writeObject(OutputStream out) throws IOException {
		DataOutputStream dos = out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out);
		DictionaryStreamer.writeDictionary(dos, this);
	}

	/** Adds the entries read from the stream to this dictionary. */
	public synchronized void readObject(InputStream in) throws IOException {
		DataInputStream dis = in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
		DictionaryStreamer.readDictionary(dis, this);
	}
}
