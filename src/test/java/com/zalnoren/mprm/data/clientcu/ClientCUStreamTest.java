/*
 * Writes the client-CU protocol objects to byte arrays and reads them back into fresh no-argument
 * instances, checking that each field survives. Several objects may share one stream; they are
 * read back in the order they were written. One test also cuts an encoding short at every length
 * and expects an EOFException each time.
 */
package com.zalnoren.mprm.data.clientcu;

import static org.junit.Assert.*;

import com.zalnoren.mprm.data.clientcu.spi.CUEventInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import org.junit.Test;

/** The client-CU protocol's data types written and read back through the streamers. */
public class ClientCUStreamTest {

	/**
	 * Reads a snapshot of the bytes written so far; later writes to the same output are not seen.
	 */
	private static DataInputStream in(ByteArrayOutputStream bytes) {
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void configWithBlankFieldsReadsBackNull() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The first, fifth and sixth values are expected back under managed types, var skip and
		// frequency periods. The empty, all-space and null values between them all read back as
		// null.
		new Config("(type=*)", "", "  ", null, "(var=temp)", new String[] {"60", null}, null).writeObject(bytes);
		Config read = new Config();
		read.readObject(new ByteArrayInputStream(bytes.toByteArray()));

		assertEquals("(type=*)", read.getManagedTypes());
		assertNull(read.getEventsCUOffline());
		assertNull(read.getEventsCUSkip());
		assertNull(read.getEventsVarOffline());
		assertEquals("(var=temp)", read.getEventsVarSkip());
		// A null element inside the array survives, while the null poll periods array stays null.
		assertArrayEquals(new String[] {"60", null}, read.getFrequencyPeriods());
		assertNull(read.getPollPeriods());
	}

	/** An invoke with typed arguments, then a find (no unit id, no arguments), in one stream. */
	@Test
	public void clientCUCommandsRoundTrip() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Object[] args = {Boolean.TRUE, Integer.valueOf(3), "dim", null, new byte[] {1, 2}};
		// Both commands share one stream, so each readObject must consume exactly one command's
		// bytes.
		new ClientCUCommand("lamp", "l1", "switch", args).writeObject(bytes);
		new ClientCUCommand("lamp", null, "byRoom", null).writeObject(bytes);

		DataInputStream in = in(bytes);
		ClientCUCommand invoke = new ClientCUCommand();
		invoke.readObject(in);
		ClientCUCommand find = new ClientCUCommand();
		find.readObject(in);

		assertEquals(ClientCUCommand.TYPE, invoke.getType());
		assertEquals("lamp", invoke.getCuType());
		assertEquals("l1", invoke.getCuId());
		assertEquals("switch", invoke.getActionId());
		// deepEquals is needed because the arguments hold a byte array, which plain equals
		// compares by identity.
		assertTrue(Arrays.deepEquals(args, (Object[]) invoke.getActionArgs()));
		assertEquals("byRoom", find.getActionId());
		assertNull(find.getCuId());
		assertNull(find.getActionArgs());
	}

	/** Events as an events request carries them: a count, then each event. */
	@Test
	public void cuEventInfosRoundTrip() throws Exception {
		Hashtable state = new Hashtable();
		state.put("temp", Double.valueOf(21.5));
		// Hashtable throws on a null value, so the null goes in through wrapNull; below,
		// unwrapNull is expected to turn it back into null.
		state.put("mode", CUProtocol.wrapNull(null));
		String[][] parents = {{"room", "r1"}, {"site", "s1"}};
		CUEventInfo[] events = {
			new CUEventInfo("lamp", "l1", "temp", Long.valueOf(7L), 100L),
			new CUEventInfo(1, "lamp", "1.0", "l1", parents, state, 200L),
			new CUEventInfo("lamp", new String[] {"l1", "l2"}),
			new CUEventInfo((byte) 23, "corr-1", new int[] {4, 5}, null),
			new CUEventInfo((byte) 21, "corr-2", null, new IllegalStateException("no such unit"))};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The count comes first as an int, so the reader can size its array before reading the
		// events.
		out.writeInt(events.length);
		for (int i = 0; i < events.length; i++) {
			events[i].writeObject(out);
		}

		DataInputStream in = in(bytes);
		CUEventInfo[] read = new CUEventInfo[in.readInt()];
		for (int i = 0; i < read.length; i++) {
			read[i] = new CUEventInfo();
			read[i].readObject(in);
		}
		// The stream must be exactly at its end, so no event read fewer bytes than it wrote.
		assertEquals(-1, in.read());

		assertEquals(CUEventInfo.CU_VAR_CHANGED, read[0].getEventType());
		assertEquals("temp", read[0].getVarId());
		assertEquals(Long.valueOf(7L), read[0].getValue());
		assertEquals(100L, read[0].getTimestamp());
		assertNull(read[0].getState());
		assertNull(read[0].getParents());

		assertEquals(CUEventInfo.CU_ADDED, read[1].getEventType());
		assertEquals("1.0", read[1].getCUTypeVersion());
		assertEquals(state, read[1].getState());
		assertNull(CUProtocol.unwrapNull(read[1].getState().get("mode")));
		assertTrue(Arrays.deepEquals(parents, read[1].getParents()));

		assertArrayEquals(new String[] {"l1", "l2"}, read[2].getCUIds());

		// An event built from a byte type reads back with RESULT_MASK OR'd into that type, and its
		// id string comes back through getCUId.
		assertEquals(23 | CUEventInfo.RESULT_MASK, read[3].getEventType());
		assertEquals("corr-1", read[3].getCUId());
		assertNull(read[3].getVarId());
		assertArrayEquals(new int[] {4, 5}, (int[]) read[3].getValue());

		// For an exception, its toString text comes back as the var id and its printed stack trace
		// as the value's bytes.
		assertEquals("corr-2", read[4].getCUId());
		assertEquals("java.lang.IllegalStateException: no such unit", read[4].getVarId());
		String stack = new String((byte[]) read[4].getValue());
		assertTrue(stack, stack.startsWith("java.lang.IllegalStateException: no such unit"));
		assertTrue(stack, stack.contains("cuEventInfosRoundTrip"));
	}

	@Test
	public void mtpInfoReadBackIsFoundInAHashSet() throws Exception {
		MTPInfo written = new MTPInfo("demo.lamp", "1.0", false);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		written.writeObject(bytes);
		MTPInfo read = new MTPInfo();
		read.readObject(in(bytes));
		HashSet set = new HashSet();
		set.add(written);
		assertTrue(set.contains(read));
	}

	@Test
	public void truncatedStreamFails() throws Exception {
		Hashtable state = new Hashtable();
		state.put("temp", new float[] {1f});
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new CUEventInfo(1, "lamp", "1.0", "l1", new String[][] {{"room", "r1"}}, state, 1L).writeObject(bytes);
		byte[] whole = bytes.toByteArray();
		// Every prefix from zero bytes up to one byte short must throw EOFException; a read that
		// succeeds hits fail, and any other exception fails the test.
		for (int length = 0; length < whole.length; length++) {
			try {
				new CUEventInfo().readObject(new ByteArrayInputStream(whole, 0, length));
				fail("read " + length + " of " + whole.length + " bytes");
			} catch (EOFException expected) {
			}
		}
	}
}
