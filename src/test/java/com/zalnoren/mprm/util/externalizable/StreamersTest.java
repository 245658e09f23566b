/*
 * Writes a run of values through ObjectStreamer, then null strings, string arrays and a null
 * dictionary through StringStreamer and DictionaryStreamer, and reads them back from the same
 * bytes in the same order. Each value must come back with its exact class and equal content. Once
 * the bytes are used up, each reader must throw EOFException.
 */
package com.zalnoren.mprm.util.externalizable;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

/** The rules the protocols rest on: values keep their types, nulls round-trip, the end throws. */
public class StreamersTest {

	@Test
	public void valuesComeBackWithTheirTypesAndNullsRoundTrip() throws Exception {
		Hashtable inner = new Hashtable();
		inner.put(Integer.valueOf(1), "one");
		Hashtable outer = new Hashtable();
		outer.put("inner", inner);
		outer.put("flag", Boolean.FALSE);
		// Covers null, the empty string, non-ASCII text, each boxed primitive, a Hashtable nesting
		// another, primitive arrays including an empty one, and object arrays holding nulls and a
		// nested array.
		Object[] values = {null, "", "Grüße €", Integer.valueOf(-5), Long.valueOf(1L << 40),
			Short.valueOf((short) 7), Byte.valueOf((byte) -1), Character.valueOf('x'), Boolean.TRUE,
			Float.valueOf(1.5f), Double.valueOf(-2.25), outer, new byte[] {0, -128, 127},
			new int[] {1, -1}, new long[0], new boolean[] {true}, new char[] {'a'},
			new String[] {"a", null}, new Integer[] {Integer.valueOf(9)},
			new Object[] {"mixed", Long.valueOf(2L), null, new double[] {0.5}}};

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < values.length; i++) {
			ObjectStreamer.writeValue(out, values[i]);
		}
		StringStreamer.writeString(out, null);
		StringStreamer.writeStringArray(out, null);
		StringStreamer.writeStringArray(out, new String[] {null, ""});
		DictionaryStreamer.writeDictionary(out, null);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		for (int i = 0; i < values.length; i++) {
			Object read = ObjectStreamer.readValue(in);
			if (values[i] != null) {
				// Comparing classes catches widening, for instance a Short read back as an
				// Integer.
				assertEquals(values[i].getClass(), read.getClass());
			}
			// Wrapping both sides in one-element arrays lets deepEquals compare arrays by content
			// and handle null values without special cases.
			assertTrue(i + ": " + read, Arrays.deepEquals(new Object[] {values[i]}, new Object[] {read}));
		}
		assertNull(StringStreamer.readString(in));
		assertNull(StringStreamer.readStringArray(in));
		assertArrayEquals(new String[] {null, ""}, StringStreamer.readStringArray(in));
		// A null dictionary reads back as null, even with a target supplied.
		assertNull(DictionaryStreamer.readDictionary(in, new Hashtable()));

		// past the end every reader throws EOFException
		try {
			// Every byte has been read by now, so the stream is at its end.
			StringStreamer.readString(in);
			fail();
		} catch (EOFException expected) {
		}
		try {
			ObjectStreamer.readValue(in);
			fail();
		} catch (EOFException expected) {
		}
		try {
			DictionaryStreamer.readDictionary(in, Hashtable.class);
			fail();
		} catch (EOFException expected) {
		}
	}
}
