/*
 * Starts an embedded Felix framework in a temporary folder for each test, registers a lamp factory
 * and a managed hub unit as services, and builds ControlUnitAdminImpl over that bundle context.
 * The tests then call the admin and check the results against the fixed data of the fakes. They
 * cover types and versions, finders and queries, actions, creation and destruction (both blocking
 * and through a ResultCallback), hierarchy lookups, event delivery to listener services, and
 * argument checks with their exact messages. Recorder and Result wait, with a timeout, for events
 * or results that arrive on other threads. stop finishes the admin before it stops the framework.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.zalnoren.mprm.gateway.impl.cuagent.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.welnetra.services.cu.ControlUnitListener;
import org.welnetra.services.cu.ControlUnitListenerTS;
import org.welnetra.services.cu.HierarchyListener;
import org.welnetra.services.cu.HierarchyListenerTS;
import org.welnetra.services.cu.StateVariableBatchListener;
import org.welnetra.services.cu.StateVariableListener;
import org.welnetra.services.cu.StateVariableListenerTS;
import org.welnetra.services.cu.async.ResultCallback;
import org.welnetra.services.cu.async.spi.ResultCallbackFactory;
import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ControlUnitFactory;
import org.welnetra.services.cu.spi.ManagedControlUnit;

/**
 * The CU admin in an embedded Felix framework, over a factory of "lamp" units (children of hub
 * h1) and a managed "hub" unit h1, both registered as services by the test.
 */
public class ControlUnitAdminImplTest {

	/**
	 * Milliseconds. This bounds framework shutdown and each wait in Recorder and Result, so a
	 * missing event fails an assertion instead of hanging the run.
	 */
	private static final long TIMEOUT = 10000;

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	private Framework framework;
	private BundleContext bc;
	private LampFactory lamps;
	private Hub hub;
	private ServiceRegistration hubRegistration;
	private ControlUnitAdminImpl admin;

	@Before
	public void start() throws Exception {
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, storage.getRoot().getAbsolutePath());
		// The framework wipes this fresh folder on its first init, so no bundle state carries over
		// from another run.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		bc = framework.getBundleContext();
		lamps = new LampFactory();
		// Registered before the admin exists, so the admin must pick up services that are already
		// present. The lamp type has version 1.0 and parent type hub.
		bc.registerService(ControlUnitFactory.class.getName(), lamps, props("lamp", "1.0", "hub", null));
		hub = new Hub("h1");
		// Kept so that a test can unregister the hub and watch its type disappear.
		hubRegistration = bc.registerService(ManagedControlUnit.class.getName(), hub, props("hub", "2.0", null, null));
		// Built after both services are registered; the tests expect the admin to hand itself to
		// each of them as callback.
		admin = new ControlUnitAdminImpl(bc, new QuietDebug());
	}

	@After
	public void stop() throws Exception {
		// The admin finishes while its bundle context is still valid, which means before the
		// framework stops.
		admin.finish();
		framework.stop();
		framework.waitForStop(TIMEOUT);
	}

	@Test
	public void typesVersionsListFindAndQuery() throws Exception {
		// The type list comes in no fixed order, so it is sorted before the comparison.
		assertEquals(Arrays.asList("hub", "lamp"), sorted(admin.getControlUnitTypes()));
		assertEquals("1.0", admin.getControlUnitTypeVersion("lamp"));
		assertEquals("2.0", admin.getControlUnitTypeVersion("hub"));

		// A null finder lists every unit. With "byState" and TRUE, the call reaches
		// LampFactory.findControlUnits, which matches units whose stored state equals the
		// argument, here only l2.
		assertEquals(Arrays.asList("l1", "l2"), sorted(admin.findControlUnits("lamp", null, null)));
		assertArrayEquals(new String[] { "l2" }, admin.findControlUnits("lamp", "byState", Boolean.TRUE));
		assertArrayEquals(new String[] { "h1" }, admin.findControlUnits("hub", null, null));
		// For the managed hub type, a named finder gives null. An unknown type gives null even
		// with a null finder.
		assertNull(admin.findControlUnits("hub", "any", "x"));
		assertNull(admin.findControlUnits("fan", null, null));

		assertEquals(Boolean.TRUE, admin.queryStateVariable("lamp", "l2", "on"));
		assertEquals(Integer.valueOf(5), admin.queryStateVariable("hub", "h1", "level"));
		// getControlUnit returns a ControlUnit whose query reaches the same factory or hub as the
		// admin's own queryStateVariable.
		assertEquals(Boolean.FALSE, admin.getControlUnit("lamp", "l1").queryStateVariable("on"));
		assertEquals(Integer.valueOf(5), admin.getControlUnit("hub", "h1").queryStateVariable("level"));
		// An unknown type gives null here, while getControlUnitTypeVersion throws for it.
		assertNull(admin.getControlUnit("fan", "f1"));
	}

	@Test
	public void invokeCreateAndDestroyBlockingAndWithCallback() throws Exception {
		assertEquals("switched", admin.invokeAction("lamp", "l1", "switch", Boolean.TRUE));
		assertEquals(Boolean.TRUE, admin.queryStateVariable("lamp", "l1", "on"));
		assertEquals("level set", admin.getControlUnit("hub", "h1").invokeAction("setLevel", Integer.valueOf(9)));
		assertEquals(Integer.valueOf(9), admin.queryStateVariable("hub", "h1", "level"));
		// The factory's exception reaches the caller with its message unchanged.
		assertEquals("unknown action blink", assertThrows(Exception.class, new ThrowingRunnable() {
			public void run() throws Exception {
				admin.invokeAction("lamp", "l1", "blink", null);
			}
		}).getMessage());

		// LampFactory numbers new units from l3 on and ignores the constructor id; the argument
		// becomes the new unit's state.
		String created = admin.createControlUnit("lamp", "$create.lamp", Boolean.FALSE);
		assertEquals("l3", created);
		assertEquals(Arrays.asList("l1", "l2", "l3"), sorted(admin.findControlUnits("lamp", null, null)));
		admin.destroyControlUnit("lamp", created);
		assertEquals(Arrays.asList("l1", "l2"), sorted(admin.findControlUnits("lamp", null, null)));
		// A type backed only by managed units refuses creation with UnsupportedOperationException.
		assertThrows(UnsupportedOperationException.class, new ThrowingRunnable() {
			public void run() throws Exception {
				admin.createControlUnit("hub", "$create.hub", null);
			}
		});

		// The callback forms report through setResult or setError on the given Result; await
		// blocks until one of them is called.
		Result invoked = new Result();
		admin.invokeAction("lamp", "l2", "switch", Boolean.FALSE, invoked);
		assertEquals("switched", invoked.await());
		Result invokedOnHub = new Result();
		admin.invokeAction("hub", "h1", "setLevel", Integer.valueOf(3), invokedOnHub);
		assertEquals("level set", invokedOnHub.await());
		Result createdWithCallback = new Result();
		admin.createControlUnit("lamp", "$create.lamp", Boolean.TRUE, createdWithCallback);
		// The id is l4 because l3 was created and destroyed above, and the factory's counter never
		// goes back.
		assertEquals("l4", createdWithCallback.await());
		Result destroyed = new Result();
		admin.destroyControlUnit("lamp", "l4", destroyed);
		assertNull(destroyed.await());
		// The second destroy of l4 fails in the factory, and that exception arrives through
		// setError instead of being thrown.
		Result failed = new Result();
		admin.destroyControlUnit("lamp", "l4", failed);
		assertEquals("no unit l4", failed.awaitError().getMessage());
	}

	@Test
	public void subAndParentTypesAndUnits() throws Exception {
		// The registration properties alone place h2 under site s1; Hub itself knows nothing of
		// parents.
		bc.registerService(ManagedControlUnit.class.getName(), new Hub("h2"), props("hub", "2.0", "site", "s1"));

		// Sub types follow the parent type properties: the lamp factory names hub, and h2 names
		// site. lamp is nobody's parent, so it gives null.
		assertArrayEquals(new String[] { "lamp" }, admin.getSubControlUnitTypes("hub"));
		assertArrayEquals(new String[] { "hub" }, admin.getSubControlUnitTypes("site"));
		assertNull(admin.getSubControlUnitTypes("lamp"));
		assertEquals(Arrays.asList("l1", "l2"), sorted(admin.getSubControlUnits("hub", "h1", "lamp")));
		assertArrayEquals(new String[] { "h2" }, admin.getSubControlUnits("site", "s1", "hub"));
		// A null parent type and id are expected to give the hubs with no parent: h1 qualifies, h2
		// has s1.
		assertArrayEquals(new String[] { "h1" }, admin.getSubControlUnits(null, null, "hub"));

		assertArrayEquals(new String[] { "hub" }, admin.getParentControlUnitTypes("lamp"));
		assertArrayEquals(new String[] { "site" }, admin.getParentControlUnitTypes("hub"));
		// Lamp parents come from LampFactory.getParents, while hub parents come from the
		// registration properties. h1 was registered without a parent, hence null.
		assertArrayEquals(new String[] { "h1" }, admin.getParentControlUnits("lamp", "l1", "hub"));
		assertArrayEquals(new String[] { "s1" }, admin.getParentControlUnits("hub", "h2", "site"));
		assertNull(admin.getParentControlUnits("hub", "h1", "site"));
	}

	@Test
	public void registerAndUnregisterFireTypeAndUnitEvents() throws Exception {
		// Both listeners are registered before any change, so each of them should see every event.
		TSListener sync = registerTSListener();
		PlainListener plain = registerPlainListener();

		// The new type fan is expected to fire type appeared (3) with a null id.
		ServiceRegistration fans = bc.registerService(ControlUnitFactory.class.getName(), new LampFactory(), props("fan", "1.1", null, null));
		assertEquals("1.1", admin.getControlUnitTypeVersion("fan"));
		// a factory for a type the managed units hold is refused
		ServiceRegistration hubFactory = bc.registerService(ControlUnitFactory.class.getName(), new LampFactory(), props("hub", "9.9", null, null));
		// The refused factory left no trace: the version and the unit list still come from the
		// managed hubs, and the expected events hold nothing for it.
		assertEquals("2.0", admin.getControlUnitTypeVersion("hub"));
		assertArrayEquals(new String[] { "h1" }, admin.findControlUnits("hub", null, null));
		hubFactory.unregister();
		Hub second = new Hub("h2");
		// A second managed hub fires added (1) and receives the admin as its callback. When it is
		// unregistered it fires removed (2) and its callback is set back to null.
		ServiceRegistration secondHub = bc.registerService(ManagedControlUnit.class.getName(), second, props("hub", "2.0", null, null));
		assertEquals(Arrays.asList("h1", "h2"), sorted(admin.findControlUnits("hub", null, null)));
		assertSame(admin, second.callback);

		secondHub.unregister();
		assertNull(second.callback);
		fans.unregister();
		// Unregistering the last hub removes h1 and then the hub type (4), which leaves only lamp.
		hubRegistration.unregister();
		assertArrayEquals(new String[] { "lamp" }, admin.getControlUnitTypes());

		// Both listeners must see the events in the order of the registry changes, even though the
		// plain listener gets them asynchronously.
		List expected = Arrays.asList("cu 3 fan null", "cu 1 hub h2", "cu 2 hub h2", "cu 4 fan null", "cu 2 hub h1", "cu 4 hub null");
		assertEquals(expected, sync.await(expected.size()));
		assertEquals(expected, plain.await(expected.size()));
	}

	@Test
	public void eventsReachSyncTSListenerOnCallersThreadAndPlainListenerAsynchronously() throws Exception {
		TSListener sync = registerTSListener();
		PlainListener plain = registerPlainListener();
		// The factory and the hub each received the admin as callback when they were registered.
		CUAdminCallback callback = lamps.callback;
		assertSame(admin, callback);
		assertSame(admin, hub.callback);

		Hashtable values = new Hashtable();
		values.put("level", Integer.valueOf(7));
		values.put("mode", "eco");
		// Each call carries a timestamp except the last one, which uses the overload without one.
		callback.controlUnitEvent(1, "lamp", "l9", 1001L);
		callback.stateVariableChanged("lamp", "l1", "on", Boolean.TRUE, 1002L);
		hub.callback.stateVariablesChanged("hub", "h1", values, 1003L);
		hub.callback.hierarchyChanged(2, "lamp", "l1", "hub", "h1", 1004L);
		callback.stateVariableChanged("lamp", "l2", "on", Boolean.FALSE);

		// No waiting is needed here: sync delivery has already run inside each callback call.
		assertEquals(6, sync.events.size());
		// the TS listener is not a batch listener: the batch comes to it one variable at a time
		List splitBatch = new ArrayList(sync.events.subList(2, 4));
		// The split order of the batch follows the Hashtable's order, which is not fixed, so the
		// two entries are sorted first.
		Collections.sort(splitBatch);
		assertEquals(Arrays.asList("sv hub h1 level=7", "sv hub h1 mode=eco"), splitBatch);
		assertEquals(Arrays.asList("cu 1 lamp l9", "sv lamp l1 on=true", "h 2 lamp l1 hub h1", "sv lamp l2 on=false"),
			Arrays.asList(new Object[] { sync.events.get(0), sync.events.get(1), sync.events.get(4), sync.events.get(5) }));
		// Both halves of the batch carry its timestamp 1003. The sixth event, sent without a
		// timestamp, is left unchecked.
		assertEquals(Arrays.asList(new Long[] { new Long(1001), new Long(1002), new Long(1003), new Long(1003), new Long(1004) }),
			sync.timestamps.subList(0, 5));
		// Every TS event arrived on the test thread, meaning it was delivered during the sending
		// call.
		assertEquals(Collections.singleton(Thread.currentThread()), sync.threads);

		// The plain listener is a StateVariableBatchListener, so it gets the batch in one
		// dictionary call. All its events come on a single thread other than the test thread, in
		// the order they were sent.
		List expected = Arrays.asList("cu 1 lamp l9", "sv lamp l1 on=true", "batch hub h1 level=7 mode=eco", "h 2 lamp l1 hub h1", "sv lamp l2 on=false");
		assertEquals(expected, plain.await(expected.size()));
		assertEquals(1, plain.threads.size());
		assertNotSame(Thread.currentThread(), plain.threads.iterator().next());
	}

	@Test
	public void argumentChecksFailAsWritten() throws Exception {
		// Messages are compared exactly, including differences in spacing such as ":5" against ":
		// 3".
		assertFails(NullPointerException.class, "No control unit type provided", new ThrowingRunnable() {
			public void run() {
				admin.controlUnitEvent(1, null, "l1");
			}
		});
		assertFails(NullPointerException.class, "No control unit ID provided", new ThrowingRunnable() {
			public void run() {
				admin.controlUnitEvent(1, "lamp", null);
			}
		});
		// Type appeared (3) accepts a null id without throwing, unlike added (1).
		admin.controlUnitEvent(3, "lamp", null);
		assertFails(IllegalArgumentException.class, "Invalid control unit event type :5", new ThrowingRunnable() {
			public void run() {
				admin.controlUnitEvent(5, "lamp", "l1");
			}
		});
		assertFails(IllegalArgumentException.class, "Invalid hierarchy change event type : 3", new ThrowingRunnable() {
			public void run() {
				admin.hierarchyChanged(3, "lamp", "l1", "hub", "h1");
			}
		});
		assertFails(NullPointerException.class, "No parent control unit id provided", new ThrowingRunnable() {
			public void run() {
				admin.hierarchyChanged(2, "lamp", "l1", "hub", null);
			}
		});
		assertFails(NullPointerException.class, "No new values provided", new ThrowingRunnable() {
			public void run() {
				admin.stateVariablesChanged("lamp", "l1", null);
			}
		});
		assertFails(NullPointerException.class, "No control unit type provided", new ThrowingRunnable() {
			public void run() {
				admin.getControlUnitTypeVersion(null);
			}
		});
		// An unknown type has different messages in the version lookup and in invokeAction.
		assertFails(IllegalArgumentException.class, "There is no type 'fan' exported in the framework!", new ThrowingRunnable() {
			public void run() {
				admin.getControlUnitTypeVersion("fan");
			}
		});
		assertFails(IllegalArgumentException.class, "No factory for control unit type 'fan' found!", new ThrowingRunnable() {
			public void run() throws Exception {
				admin.invokeAction("fan", "f1", "switch", null);
			}
		});
	}

	@Test
	public void resultCallbackComesFromARegisteredFactory() {
		// Without a registered ResultCallbackFactory the admin gives null. Once one is registered,
		// the id passes through to it.
		assertNull(admin.getResultCallback("c1"));
		bc.registerService(ResultCallbackFactory.class.getName(), new ResultCallbackFactory() {
			public ResultCallback getResultCallback(String id) {
				Result result = new Result();
				result.id = id;
				return result;
			}
		}, null);
		assertEquals("c1", admin.getResultCallback("c1").getId());
	}

	/**
	 * Checks both the exception class and its exact message.
	 */
	private static void assertFails(Class expected, String message, ThrowingRunnable call) {
		assertEquals(message, assertThrows(expected, call).getMessage());
	}

	/**
	 * Builds the service properties the admin reads. Type and version are always set; parent type
	 * and id are set only when non-null, because Hashtable rejects null values.
	 */
	private static Dictionary props(String type, String version, String parentType, String parentId) {
		Hashtable props = new Hashtable();
		props.put("mbs.control.type", type);
		props.put("mbs.control.version", version);
		if (parentType != null) {
			props.put("mbs.control.parent.type", parentType);
		}
		if (parentId != null) {
			props.put("mbs.control.parent.id", parentId);
		}
		return props;
	}

	/**
	 * Copies the array into an ArrayList, so sorting leaves the array untouched. A null array
	 * throws NullPointerException.
	 */
	private static List sorted(String[] strings) {
		List list = new ArrayList(Arrays.asList(strings));
		Collections.sort(list);
		return list;
	}

	/** Registered as the client agent's EventListener is: TS interfaces, sync. */
	private TSListener registerTSListener() {
		TSListener listener = new TSListener();
		Hashtable props = new Hashtable();
		// With mbs.control.event.sync set to "true", the admin calls this listener on the sending
		// thread, as the sync test checks.
		props.put("mbs.control.event.sync", "true");
		bc.registerService(new String[] { ControlUnitListenerTS.class.getName(), StateVariableListenerTS.class.getName(),
			HierarchyListenerTS.class.getName() }, listener, props);
		return listener;
	}

	/** Registered as the legacy agent's Subscription is: plain interfaces, async. */
	private PlainListener registerPlainListener() {
		PlainListener listener = new PlainListener();
		bc.registerService(new String[] { ControlUnitListener.class.getName(), StateVariableListener.class.getName(),
			HierarchyListener.class.getName() }, listener, null);
		return listener;
	}

	/** Records events as strings, with the threads that delivered them. */
	static class Recorder {
		/**
		 * Synchronized collections, because a delivery thread adds to them while the test thread
		 * reads them.
		 */
		final List events = Collections.synchronizedList(new ArrayList());
		final Set threads = Collections.synchronizedSet(new HashSet());

		/**
		 * Locks this Recorder, as await does, so notifyAll wakes an await that is waiting for more
		 * events.
		 */
		synchronized void record(String event) {
			events.add(event);
			threads.add(Thread.currentThread());
			notifyAll();
		}

		/**
		 * Waits in 100 ms slices until count events arrive or the deadline passes. Either way it
		 * returns a copy, so a failing assertEquals shows what did arrive.
		 */
		synchronized List await(int count) throws InterruptedException {
			long deadline = System.currentTimeMillis() + TIMEOUT;
			while (events.size() < count && System.currentTimeMillis() < deadline) {
				wait(100);
			}
			return new ArrayList(events);
		}
	}

	static class TSListener extends Recorder implements ControlUnitListenerTS, StateVariableListenerTS, HierarchyListenerTS {
		/**
		 * One entry per delivered call, in delivery order, so index i pairs with events entry i.
		 */
		final List timestamps = Collections.synchronizedList(new ArrayList());

		public void controlUnitEvent(int eventType, String cuType, String cuId, long timestamp) {
			timestamps.add(new Long(timestamp));
			record("cu " + eventType + " " + cuType + " " + cuId);
		}

		public void stateVariableChanged(String cuType, String cuId, String varId, Object value, long timestamp) {
			timestamps.add(new Long(timestamp));
			record("sv " + cuType + " " + cuId + " " + varId + "=" + value);
		}

		public void hierarchyChanged(int eventType, String cuType, String cuId, String parentType, String parentId, long timestamp) {
			timestamps.add(new Long(timestamp));
			record("h " + eventType + " " + cuType + " " + cuId + " " + parentType + " " + parentId);
		}
	}

	static class PlainListener extends Recorder implements ControlUnitListener, StateVariableBatchListener, HierarchyListener {
		public void controlUnitEvent(int eventType, String cuType, String cuId) {
			record("cu " + eventType + " " + cuType + " " + cuId);
		}

		public void stateVariableChanged(String cuType, String cuId, String varId, Object value) {
			record("sv " + cuType + " " + cuId + " " + varId + "=" + value);
		}

		public void stateVariablesChanged(String cuType, String cuId, Dictionary values) {
			// Only the two keys the test sends are recorded, in a fixed order, so the record does
			// not depend on the dictionary's order.
			record("batch " + cuType + " " + cuId + " level=" + values.get("level") + " mode=" + values.get("mode"));
		}

		public void hierarchyChanged(int eventType, String cuType, String cuId, String parentType, String parentId) {
			record("h " + eventType + " " + cuType + " " + cuId + " " + parentType + " " + parentId);
		}
	}

	/** A result callback that can be waited on. */
	static class Result implements ResultCallback {
		String id;
		private boolean done;
		private Object result;
		private Exception error;

		public String getId() {
			return id;
		}

		/**
		 * setResult and setError both mark the callback done and wake any waiter.
		 */
		public synchronized void setResult(Object result) {
			this.result = result;
			done = true;
			notifyAll();
		}

		public synchronized void setError(Exception error) {
			this.error = error;
			done = true;
			notifyAll();
		}

		/**
		 * Fails if an error was reported, and otherwise returns the result. After a timeout the
		 * result is still null.
		 */
		synchronized Object await() throws InterruptedException {
			long deadline = System.currentTimeMillis() + TIMEOUT;
			while (!done && System.currentTimeMillis() < deadline) {
				wait(100);
			}
			assertNull(error);
			return result;
		}

		/**
		 * Returns the reported error, or null if only a result came or the wait timed out.
		 */
		synchronized Exception awaitError() throws InterruptedException {
			long deadline = System.currentTimeMillis() + TIMEOUT;
			while (!done && System.currentTimeMillis() < deadline) {
				wait(100);
			}
			return error;
		}
	}

	/** A plain factory: units l1 (off) and l2 (on), children of hub h1. */
	static class LampFactory implements ControlUnitFactory {
		/**
		 * volatile, because the admin sets the callback while the test thread reads it.
		 */
		volatile CUAdminCallback callback;
		private final Hashtable units = new Hashtable();
		/**
		 * Next number for created ids. createControlUnit is synchronized so that two creates never
		 * share a number.
		 */
		private int next = 3;

		LampFactory() {
			units.put("l1", Boolean.FALSE);
			units.put("l2", Boolean.TRUE);
		}

		public void setControlUnitCallback(CUAdminCallback callback) {
			this.callback = callback;
		}

		public String[] listControlUnits() {
			return (String[]) Collections.list(units.keys()).toArray(new String[0]);
		}

		/**
		 * Ignores finderId and finds each unit whose stored state equals the argument.
		 */
		public String[] findControlUnits(String finderId, Object arguments) {
			List found = new ArrayList();
			for (Enumeration ids = units.keys(); ids.hasMoreElements();) {
				Object id = ids.nextElement();
				if (units.get(id).equals(arguments)) {
					found.add(id);
				}
			}
			return (String[]) found.toArray(new String[0]);
		}

		public Object queryStateVariable(String cuId, String varId) {
			return units.get(cuId);
		}

		public Object invokeAction(String cuId, String actionId, Object arguments) throws Exception {
			if (!"switch".equals(actionId)) {
				throw new Exception("unknown action " + actionId);
			}
			units.put(cuId, arguments);
			return "switched";
		}

		public synchronized String createControlUnit(String constructorId, Object arguments) {
			String id = "l" + next++;
			units.put(id, arguments);
			return id;
		}

		public void destroyControlUnit(String cuId) throws Exception {
			// Hashtable.remove returns null for an unknown id; this becomes the "no unit"
			// exception that the callback test expects.
			if (units.remove(cuId) == null) {
				throw new Exception("no unit " + cuId);
			}
		}

		public String[] getControlUnits(String parentType, String parentId) {
			// Only hub h1 has children, and they are all of the lamps, including ones created
			// later.
			return "hub".equals(parentType) && "h1".equals(parentId) ? listControlUnits() : null;
		}

		public String[] getParents(String cuId, String parentType) {
			return "hub".equals(parentType) && units.containsKey(cuId) ? new String[] { "h1" } : null;
		}
	}

	/** A managed hub unit with a level variable and a setLevel action. */
	static class Hub implements ManagedControlUnit {
		volatile CUAdminCallback callback;
		private final String id;
		private volatile Object level = Integer.valueOf(5);

		Hub(String id) {
			this.id = id;
		}

		public String getType() {
			return "hub";
		}

		public String getId() {
			return id;
		}

		/**
		 * Knows only the level variable; any other id gives null.
		 */
		public Object queryStateVariable(String varId) {
			return "level".equals(varId) ? level : null;
		}

		/**
		 * Any action id sets the level, so "setLevel" is never checked by name.
		 */
		public Object invokeAction(String actionId, Object arguments) {
			level = arguments;
			return "level set";
		}

		public void setControlUnitCallback(CUAdminCallback callback) {
			this.callback = callback;
		}
	}

	/**
	 * A Debug that reports debugging as off and drops every message.
	 */
	static class QuietDebug implements Debug {
		public boolean isDebugOn(String category, int level) {
			return false;
		}

		public void debug(String category, String message) {
		}

		public void debug(String category, String message, Throwable t) {
		}

		public void info(String category, String message) {
		}

		public void warn(String category, String message) {
		}

		public void warn(String category, String message, Throwable t) {
		}

		public void error(String category, String message) {
		}

		public void error(String category, Throwable t) {
		}

		public void error(String category, String message, Throwable t) {
		}
	}
}
