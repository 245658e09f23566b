/*
 * Round-trips the legacy protocol's data types through Data streams. The first test builds a
 * three-level ControlUnitInfo chain (lamp, room, site) through the info helper. It writes the
 * lamp, reads it into a fresh object, and checks the state values and each parent's mode-dependent
 * fields. The second test writes two subscriptions and a dictionary back to back into one stream
 * and reads them in the same order, so each reader must stop exactly at its own end, which the
 * trailing byte 42 proves.
 */
package org.welnetra.services.cup.data;

import static org.junit.Assert.*;

import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.Test;

/** The legacy protocol's data types written and read back through the streamers. */
public class CupDataStreamTest {

	/**
	 * Sets the fields directly; hasParentsInfo follows whether a parents array is given, so null
	 * parents make a unit without parent info.
	 */
	private static ControlUnitInfo info(int mode, String type, String id, Dictionary state, ControlUnitInfo[] parents) {
		ControlUnitInfo info = new ControlUnitInfo();
		info.mode = mode;
		info.type = type;
		info.id = id;
		info.state = state;
		info.hasParentsInfo = parents != null;
		info.parents = parents;
		return info;
	}

	@Test
	public void controlUnitInfoWithStateAndNestedParentsRoundTrips() throws Exception {
		ControlUnitInfo site = info(ControlUnitInfo.ID, "site", "s1", null, null);
		// The room is in CHECKSUM mode with checksum 77; the assertions below expect its id, mode
		// and checksum back and its state as null.
		ControlUnitInfo room = info(ControlUnitInfo.CHECKSUM, "room", "r1", null, new ControlUnitInfo[] {site});
		room.checksum = 77;
		Hashtable state = new Hashtable();
		state.put("temp", Double.valueOf(21.5));
		state.put("name", "lamp one");
		// NULL_VALUE is stored as a marker, and after the round trip getValue gives null for that
		// key.
		state.put("off", ControlUnitInfo.NULL_VALUE);
		state.put("levels", new int[] {1, 2, 3});
		// The null element inside the array must come back as null, not be dropped.
		state.put("labels", new String[] {"low", null});
		ControlUnitInfo lamp = info(ControlUnitInfo.STATE, "lamp", "l1", state, new ControlUnitInfo[] {room});

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		lamp.write(new DataOutputStream(bytes));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		ControlUnitInfo read = new ControlUnitInfo();
		assertTrue(read.read(in));
		// A result of -1 shows the read consumed every byte the write produced.
		assertEquals(-1, in.read());

		assertEquals("lamp", read.getType());
		assertEquals("l1", read.getId());
		assertEquals(Double.valueOf(21.5), read.getValue("temp"));
		assertEquals("lamp one", read.getValue("name"));
		assertNull(read.getValue("off"));
		assertArrayEquals(new int[] {1, 2, 3}, (int[]) read.getValue("levels"));
		assertArrayEquals(new String[] {"low", null}, (String[]) read.getValue("labels"));
		// The copy must give the same calcCheckSum as the original, which covers the state as a
		// whole beyond the keys asserted one by one.
		assertEquals(ControlUnitInfo.calcCheckSum(lamp), ControlUnitInfo.calcCheckSum(read));

		ControlUnitInfo readRoom = read.getParentsInfo()[0];
		assertEquals(ControlUnitInfo.CHECKSUM, readRoom.getMode());
		assertEquals("r1", readRoom.getId());
		assertEquals(77, readRoom.getCheckSum());
		assertNull(readRoom.getStateVaraibles());
		ControlUnitInfo readSite = readRoom.getParentsInfo()[0];
		assertEquals("site", readSite.getType());
		assertEquals("s1", readSite.getId());
		// The site was built with null parents, so its read copy reports no parent info.
		assertFalse(readSite.hasParentsInfo());
	}

	/** A subscribe request's parts, in one stream as DataSerialization reads them. */
	@Test
	public void subscriptionsWithTheirDictionariesRoundTripInOneStream() throws Exception {
		Hashtable regProps = new Hashtable();
		regProps.put("mbs.control.type", "lamp");
		regProps.put("mbs.control.id", new String[] {"l1", "l2"});
		regProps.put("priority", Integer.valueOf(5));
		Hashtable stateInterfaces = new Hashtable();
		stateInterfaces.put("lamp", new String[] {"temp", "name"});

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The later assertions read the arguments after the filter as the timeout 3000,
		// receiveCUStates true and receiveParentsInfo false.
		new CUEventSubscription(regProps, "(mbs.control.type=lamp)", 3000L, true, false).write(out);
		// An all-null subscription must still write a form its reader consumes exactly, or the
		// dictionary after it would be misread.
		new HEventSubscription(null, null, 0L).write(out);
		DictionaryStreamer.writeDictionary(out, stateInterfaces);
		out.writeByte(42);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		CUEventSubscription cu = new CUEventSubscription();
		cu.read(in);
		HEventSubscription h = new HEventSubscription();
		h.read(in);
		// The class argument goes with the Dictionary type made on reading; the test expects a
		// Hashtable back.
		Dictionary interfaces = DictionaryStreamer.readDictionary(in, Hashtable.class);
		// Reading 42 right after the dictionary shows the three reads together consumed exactly
		// what the three writes produced.
		assertEquals(42, in.read());

		Dictionary props = cu.getListenerRegProps();
		// Three entries come back, covering a String, a String[] and an Integer value.
		assertEquals(3, props.size());
		assertEquals("lamp", props.get("mbs.control.type"));
		assertArrayEquals(new String[] {"l1", "l2"}, (String[]) props.get("mbs.control.id"));
		assertEquals(Integer.valueOf(5), props.get("priority"));
		assertEquals("(mbs.control.type=lamp)", cu.getExpiredEventsFilter());
		assertEquals(3000L, cu.getTimeout());
		assertTrue(cu.receiveCUStates());
		assertFalse(cu.receiveParentsInfo());

		assertNull(h.getListenerRegProps());
		assertNull(h.getExpiredEventsFilter());

		assertTrue(interfaces instanceof Hashtable);
		assertArrayEquals(new String[] {"temp", "name"}, (String[]) interfaces.get("lamp"));
	}
}
