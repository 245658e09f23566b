/*
 * Runs each storage test twice through the Storage interface, once against PersistentStorage and
 * once against InMemoryStorage. One embedded Felix framework serves the whole class. For the
 * persistent kind, each test registers a FileDBManager over its own temporary folder as the
 * DBManager service before the storage is built, and withdraws it after stopping the storage. The
 * storage gets an agent stub that hands out the framework's bundle context and records every
 * warning and error, and tearDown fails the test if any were logged. Events are added with a
 * search key and an online-only flag, read with peekEvents and dropped with removeLastPeeked.
 */
package com.zalnoren.mprm.gateway.impl.cuagent.ps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.FileDBManager;
import com.zalnoren.mprm.data.clientcu.Config;
import com.zalnoren.mprm.data.clientcu.spi.CUEventInfo;
import com.zalnoren.mprm.gateway.impl.cuagent.Agent;
import com.zalnoren.util.hash.HashObjIntNS;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/**
 * The storage rules through the Storage interface, for PersistentStorage over the DB stand-in
 * (its DBManager registered in an embedded Felix) and for InMemoryStorage.
 */
@RunWith(Parameterized.class)
public class StorageTest {
	private static final String TYPE = "demo.lamp";
	/**
	 * Shared by every test of both kinds, and started and stopped once per class.
	 */
	private static Framework framework;

	/**
	 * The pattern puts the kind into each run's name, so a report shows which storage failed.
	 */
	@Parameters(name = "{0}")
	public static Collection kinds() {
		return Arrays.asList(new Object[][] { { "persistent" }, { "inMem" } });
	}

	/**
	 * A fresh folder per test, so each persistent run starts from an empty database.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final boolean persistent;
	/**
	 * Filled by the agent stub's warn and error, and it must stay empty.
	 */
	private final List errors = new ArrayList();
	/**
	 * Set only for the persistent kind, and cleared again by stop().
	 */
	private ServiceRegistration dbManager;
	private Storage storage;

	public StorageTest(String kind) {
		// Any kind other than "persistent" selects the in-memory storage.
		persistent = "persistent".equals(kind);
	}

	@BeforeClass
	public static void startFramework() throws Exception {
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, new File("target/storage-test-cache").getAbsolutePath());
		// Cleaning on first init drops a bundle cache left by an earlier run.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
		// Waits at most 30000 ms for the framework to finish stopping.
		framework.waitForStop(30000);
	}

	/** An agent that is never started: it only hands the storage its bundle context and debug output. */
	private Agent agent() {
		final BundleContext bc = framework.getBundleContext();
		return new Agent() {
			public BundleContext getBC() {
				return bc;
			}

			public boolean isDebugOn(String cat, int level) {
				return false;
			}

			public void debug(String cat, String s, Throwable t) {
			}

			public void info(String cat, String s) {
			}

			public void warn(String cat, String s, Throwable t) {
				// Keeps the message, or the throwable's text when there is none, so tearDown's
				// assertion shows what was logged.
				errors.add(s != null ? s : t.toString());
			}

			public void error(String cat, String s, Throwable t) {
				errors.add(s != null ? s : t.toString());
			}
		};
	}

	/** Creates the storage; the persistent one over a DB in the test's folder. */
	private Storage start() throws Exception {
		if (!persistent)
			return new InMemoryStorage(agent());
		// The registration is kept so that stop() can unregister it after the storage has stopped.
		dbManager = framework.getBundleContext().registerService(DBManager.class.getName(),
				new FileDBManager(folder.getRoot()), null);
		return new PersistentStorage(agent());
	}

	private void stop() {
		// The storage is stopped before its database service goes away.
		storage.stop();
		if (dbManager != null)
			dbManager.unregister();
		// Cleared so the same registration is never unregistered twice.
		dbManager = null;
	}

	@Before
	public void setUp() throws Exception {
		storage = start();
	}

	@After
	public void tearDown() {
		if (storage != null)
			stop();
		// Fails the test if the storage logged any warning or error.
		assertEquals("errors logged", new ArrayList(), errors);
	}

	/** A search key per variable, as the agent's listener makes them. */
	private static int key(String var) {
		// Equal names give equal keys, and a test shifts a key by one to get a key that no event
		// has.
		return var.hashCode();
	}

	private static CUEventInfo event(String var, int value) {
		// Every event belongs to the same CU, lamp1 of TYPE, with its value boxed as an Integer.
		return new CUEventInfo(TYPE, "lamp1", var, new Integer(value), 0);
	}

	/** The values of the peeked variable events, in order. */
	private List peek(int max) throws Exception {
		List values = new ArrayList();
		// Returns at most max events from the head of the queue without removing them.
		List events = storage.peekEvents(max);
		for (int i = 0; i < events.size(); i++)
			values.add(((CUEventInfo) events.get(i)).getValue());
		return values;
	}

	/**
	 * Integers from "from" up to "to" minus one, so ints(2, 5) is 2, 3, 4.
	 */
	private static List ints(int from, int to) {
		List values = new ArrayList();
		for (int i = from; i < to; i++)
			values.add(new Integer(i));
		return values;
	}

	@Test
	public void eventsAddedPeekedAndRemovedInOrder() throws Exception {
		for (int i = 0; i < 5; i++)
			storage.addEvent(key("level"), event("level", i), false);
		assertEquals(5, storage.eventCount());
		// Peeking three of five events returns the oldest three.
		assertEquals(ints(0, 3), peek(3));
		// a peek without removal leaves the queue as it was
		assertEquals(ints(0, 5), peek(10));
		// removeLastPeeked drops exactly the events of the latest peek, here values 0 and 1, so 3
		// events remain.
		peek(2);
		storage.removeLastPeeked();
		assertEquals(3, storage.eventCount());
		assertEquals(ints(2, 5), peek(10));
		// The latest peek returned all three remaining events, so all of them go.
		storage.removeLastPeeked();
		assertEquals(0, storage.eventCount());
		assertEquals(new ArrayList(), peek(10));
	}

	@Test
	public void lastMatchingEventInvalidated() throws Exception {
		storage.addEvent(key("on"), event("on", 1), false);
		storage.addEvent(key("level"), event("level", 2), false);
		storage.addEvent(key("on"), event("on", 3), true);
		storage.addEvent(key("on"), event("on", 4), false);
		// The newest event with key("on") for variable "on" is value 4, so it goes; the 0 in the
		// argument plays no part in the match.
		storage.invalidateLastMatchingEvent(key("on"), event("on", 0));
		assertEquals(Arrays.asList(new Object[] { new Integer(1), new Integer(2), new Integer(3) }), peek(10));
		// The newest "on" event left is now the online-only 3.
		storage.invalidateLastMatchingEvent(key("on"), event("on", 0));
		// another search key or another variable matches nothing
		storage.invalidateLastMatchingEvent(key("on") + 1, event("on", 0));
		storage.invalidateLastMatchingEvent(key("label"), event("label", 0));
		assertEquals(Arrays.asList(new Object[] { new Integer(1), new Integer(2) }), peek(10));
		// the next one passes the online-only event invalidated before and reaches the oldest
		storage.invalidateLastMatchingEvent(key("on"), event("on", 0));
		// Value 1, the last "on" event, is gone, so only the level event 2 is returned.
		assertEquals(Arrays.asList(new Object[] { new Integer(2) }), peek(10));
		// invalidated events are removed with the peek that skipped them
		storage.removeLastPeeked();
		assertEquals(0, storage.eventCount());
	}

	@Test
	public void onlineOnlyEventsMergedByAgeAndCleared() throws Exception {
		storage.addEvent(key("level"), event("level", 1), false);
		storage.addEvent(key("level"), event("level", 2), true);
		storage.addEvent(key("level"), event("level", 3), false);
		storage.addEvent(key("level"), event("level", 4), true);
		// Online-only events keep their arrival order among the others: 1, 2, 3, 4.
		assertEquals(ints(1, 5), peek(10));
		// Drops 2 and 4, the online-only ones, and leaves 1 and 3 in order.
		storage.clearOnlineOnlyEvents();
		assertEquals(2, storage.eventCount());
		assertEquals(Arrays.asList(new Object[] { new Integer(1), new Integer(3) }), peek(10));
	}

	@Test
	public void clearBetweenPeekAndRemovalKeepsNewEvents() throws Exception {
		storage.addEvent(key("level"), event("level", 1), false);
		storage.addEvent(key("level"), event("level", 2), true);
		// This peek covers values 1 and 2.
		peek(10);
		// the connection closes while the peeked events are sent, and a new one comes after it
		storage.clearOnlineOnlyEvents();
		storage.addEvent(key("level"), event("level", 3), true);
		// Of the peeked events only 1 is still stored, so only it goes; 3 was added after the peek
		// and stays.
		storage.removeLastPeeked();
		assertEquals(ints(3, 4), peek(10));
		// a sync clears the storage while the peeked event is sent
		storage.clear();
		storage.addEvent(key("level"), event("level", 4), false);
		storage.addEvent(key("level"), event("level", 5), true);
		// The peeked event 3 was already cleared, so the removal leaves 4 and 5, which came after
		// the clear.
		storage.removeLastPeeked();
		assertEquals(ints(4, 6), peek(10));
	}

	@Test
	public void secondQueueKeepsTheOrderOfTheFirst() throws Exception {
		// Only the persistent storage has a database to give a second instance.
		Assume.assumeTrue(persistent);
		storage.addEvent(key("level"), event("level", 1), false);
		storage.addEvent(key("level"), event("level", 2), false);
		final DB db = new FileDBManager(folder.newFolder()).getCustomDB("CCU");
		// db() is overridden so this instance works on its own "CCU" database in a fresh folder
		// instead of the registered service.
		Storage second = new PersistentStorage(agent()) {
			protected DB db() {
				return db;
			}
		};
		// its first use loads its own, empty queue
		assertEquals(0, second.eventCount());
		// Stopping the second instance leaves the first one's queue in order: 1 and 2, then 3.
		second.stop();
		storage.addEvent(key("level"), event("level", 3), true);
		assertEquals(ints(1, 4), peek(10));
	}

	@Test
	public void queueOutgrowsItsFirstSize() throws Exception {
		// 256 slots at first: 150 added and 100 removed leave the head inside the ring, so 250
		// more wrap around it and force the queue to grow
		for (int i = 0; i < 150; i++)
			storage.addEvent(key("level"), event("level", i), false);
		peek(100);
		storage.removeLastPeeked();
		for (int i = 150; i < 400; i++)
			storage.addEvent(key("level"), event("level", i), false);
		// 150 - 100 + 250 = 300 events, more than the 256 first slots.
		assertEquals(300, storage.eventCount());
		assertEquals(ints(100, 400), peek(1000));
		// Removing 250 of the 300 events leaves values 350 to 399.
		peek(250);
		storage.removeLastPeeked();
		assertEquals(ints(350, 400), peek(1000));
	}

	@Test
	public void sentStateParentsAndClear() throws Exception {
		// An unknown type has no state table at all, and addType creates an empty one.
		assertNull(storage.getCUStates(TYPE));
		storage.addType(TYPE);
		assertEquals(0, storage.getCUStates(TYPE).size());
		HashObjIntNS state = new HashObjIntNS();
		state.put("on", 11);
		state.put("level", 12);
		storage.setCUState(TYPE, "lamp1", state);
		// Overwrites level 12 with 13 without adding a variable, so the state keeps two entries.
		storage.setVar(TYPE, "lamp1", "level", 13);
		HashObjIntNS stored = storage.getCUState(TYPE, "lamp1");
		assertEquals(2, stored.size());
		assertEquals(11, stored.get("on"));
		assertEquals(13, stored.get("level"));
		assertEquals(1, storage.getCUStates(TYPE).size());

		storage.addParent(TYPE, "lamp1", "demo.room", "room1");
		storage.addParent(TYPE, "lamp1", "demo.room", "room2");
		// A duplicate parent is stored once, so room1 and room2 remain.
		storage.addParent(TYPE, "lamp1", "demo.room", "room1");
		assertEquals(new HashSet(Arrays.asList(new String[] { "room1", "room2" })),
				new HashSet(Arrays.asList(storage.getParents(TYPE, "lamp1", "demo.room"))));
		storage.removeParent(TYPE, "lamp1", "demo.room", "room1");
		assertEquals(Arrays.asList(new String[] { "room2" }), Arrays.asList(storage.getParents(TYPE, "lamp1", "demo.room")));
		// An unknown parent type gives an empty array, not null.
		assertEquals(0, storage.getParents(TYPE, "lamp1", "demo.house").length);

		// Removing the CU drops its state.
		storage.removeCU(TYPE, "lamp1");
		assertNull(storage.getCUState(TYPE, "lamp1"));
		storage.setVar(TYPE, "lamp2", "on", 1);
		storage.addEvent(key("on"), event("on", 1), false);
		// clear() empties both the CU states and the event queue.
		storage.clear();
		assertNull(storage.getCUState(TYPE, "lamp2"));
		assertEquals(0, storage.eventCount());
	}

	@Test
	public void persistentStateSurvivesRestart() throws Exception {
		// Only the persistent kind keeps data across a stop and a start.
		Assume.assumeTrue(persistent);
		storage.setSyncId("mprm1", "sync7");
		// The managed-types filter comes first and the poll periods last, with the other fields
		// left null.
		storage.setConfig(new Config("(type=*)", null, null, null, null, null, new String[] { "::60" }));
		storage.setVar(TYPE, "lamp1", "on", 5);
		for (int i = 0; i < 3; i++)
			storage.addEvent(key("level"), event("level", i), false);
		storage.addEvent(key("level"), event("level", 9), true);
		// stop() stops the storage and withdraws its DBManager, and start() registers a new one
		// over the same temporary folder.
		stop();

		storage = start();
		assertEquals("sync7", storage.getSyncId());
		assertEquals("mprm1", storage.getSyncMPRMId());
		assertEquals("(type=*)", storage.getConfig().getManagedTypes());
		assertEquals("::60", storage.getConfig().getPollPeriods()[0]);
		assertEquals(5, storage.getCUState(TYPE, "lamp1").get("on"));
		// online-only events are not kept
		assertEquals(ints(0, 3), peek(10));
	}
}
