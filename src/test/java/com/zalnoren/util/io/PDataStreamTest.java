package com.zalnoren.util.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import org.junit.Test;

/** The metatype layouts rest on these: the Data*Stream forms, no read-ahead, a known end. */
public class PDataStreamTest {

	@Test
	public void writesAsDataOutputStreamAndReadsNoFurtherThanItsValue() throws Exception {
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(expected);
		data.writeInt(-7);
		data.writeLong(1L << 35);
		data.writeUTF("Grüße €\u0000");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PDataStream.writeInt(-7, bytes);
		PDataStream.writeLong(1L << 35, bytes);
		PDataStream.writeUTF("Grüße €\u0000", bytes);
		assertArrayEquals(expected.toByteArray(), bytes.toByteArray());

		PDataStream.writeString(null, bytes);
		PDataStream.writeString("pid", bytes);
		bytes.write(99);
		ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());
		assertEquals(-7, new DataInputStream(in).readInt());
		assertEquals(1L << 35, PDataStream.readLong(in));
		assertEquals("Grüße €\u0000", PDataStream.readUTF(in));
		assertNull(PDataStream.readString(in));
		assertEquals("pid", PDataStream.readString(in));
		assertEquals(99, in.read());
		try {
			PDataStream.readInt(in);
			fail();
		} catch (EOFException expected2) {
		}
	}

	@Test
	public void externalizableDictionaryReadsBackUpToItsEnd() throws Exception {
		java.util.Hashtable source = new java.util.Hashtable();
		source.put("minValue", "1");
		source.put("labels", new String[] {"a", "b"});
		ExternalizableDictionary written = new ExternalizableDictionary(2, 1f);
		written.copyFrom(source);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		written.writeObject(bytes);
		PDataStream.writeInt(12345, bytes);

		ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());
		ExternalizableDictionary read = new ExternalizableDictionary();
		read.readObject(in);
		assertEquals(12345, PDataStream.readInt(in));
		assertEquals(2, read.size());
		assertEquals("1", read.get("minValue"));
		assertArrayEquals(new String[] {"a", "b"}, (String[]) read.get("labels"));
	}
}
