package com.zalnoren.mprm.gateway.impl.cuagent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;

import stubs.server.Server;

/**
 * The client CU agent's jobs, driven as a user does: the packaged bundles in an embedded Felix
 * connect over loopback to the server stand-in, whose operator lines and printed output the
 * tests use.
 */
public class ServerJobsIT {
	private static final long TIMEOUT = 30000;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Fixed per test instance, so a restarted gateway or server uses the same port.
	 */
	private final int port = Gateway.freePort();
	private Gateway gateway;
	private TestServer server;

	/** The server stand-in with hooks: replies to 0 carry the error; 0 closes; 8 waits for hold. */
	static class TestServer extends Server {
		/**
		 * These hooks are volatile because the test thread sets them while the server's own thread
		 * reads them in errorFor.
		 */
		volatile String error;
		volatile boolean closeOnStateRequest;
		volatile CountDownLatch hold;

		/**
		 * The operator lines are handled before start, so a configuration they set is already in
		 * place when the gateway first connects.
		 */
		TestServer(int port, String... operatorLines) throws Exception {
			super(port, System.out);
			for (int i = 0; i < operatorLines.length; i++)
				handle(operatorLines[i]);
			start();
		}

		protected String errorFor(int requestCode) {
			// When closeOnStateRequest is set, a code-0 request stops the server, so the agent
			// sees the connection close while it waits for the reply.
			if (requestCode == 0 && closeOnStateRequest)
				stop();
			CountDownLatch hold = this.hold;
			// The latch is read into a local once, so a concurrent reset cannot null it between
			// the check and the await.
			if (requestCode == 8 && hold != null) {
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
			}
			return requestCode == 0 ? error : null;
		}

		/** Waits for a line holding the text after the mark; returns what was printed up to it. */
		String await(String text) throws InterruptedException {
			// Matches only text printed after the last mark.
			String printed = waitFor(text, TIMEOUT);
			if (printed == null)
				fail("not printed: " + text);
			return printed;
		}

		/** Sends the line and waits for each answer, in any order; returns what was printed. */
		String request(String line, String... answers) throws InterruptedException {
			// Marking first keeps output from earlier requests from satisfying the answers.
			mark();
			handle(line);
			String printed = "";
			for (int i = 0; i < answers.length; i++) {
				String upTo = await(answers[i]);
				// Each await returns everything printed up to its own match, so the longest result
				// covers all the answers whatever order they arrived in.
				if (upTo.length() > printed.length())
					printed = upTo;
			}
			return printed;
		}
	}

	private Gateway startGateway() throws Exception {
		// This overrides the helper's default free port with the server's port and enables the
		// traffic counters.
		return gateway = new Gateway("stubs.db.dir", folder.getRoot().getPath(), "mprm.server.port", String.valueOf(port),
				"mprm.ccu.traffic.monitor", "true");
	}

	private Object admin() throws Exception {
		return gateway.service("org.welnetra.services.cu.ControlUnitAdmin", null);
	}

	/** Types "device COMMAND PARAMS" on the gateway's console: a change made at the device. */
	private void device(String command, String... params) throws Exception {
		// The device group's console commands change units as if the change happened at the
		// device.
		Gateway.call(gateway.service("com.zalnoren.util.pcommands.PluggableCommands", "(group=device)"), "executeCommand",
				command, params, System.out);
	}

	private static void assertContains(String text, String... parts) {
		for (int i = 0; i < parts.length; i++)
			assertTrue("no '" + parts[i] + "' in:\n" + text, text.contains(parts[i]));
	}

	@After
	public void stop() throws Exception {
		// The gateway is stopped before the server.
		if (gateway != null)
			gateway.stop();
		if (server != null)
			server.stop();
	}

	@Test
	public void fullSyncEventsAndServerRequests() throws Exception {
		server = new TestServer(port);
		startGateway();
		// The first sync reports no previous sync id, then sends the metatype, the attribute
		// names, the unit ids, and every unit with its state and parents marked ADDED.
		assertContains(server.await("sync id: "), "state request: mprmId stand-in-server, last sync id null",
				"metatype demo.lamp 1.0: xml", "attributes: on level label", "CUIds: cuType: demo.lamp",
				"demo.lamp/lamp1, state: {", "label = Desk", "ADDED, parrents: demo.room/room1",
				"demo.room/room1, state: {name = Living room} ADDED");

		// The mark means only the rename's event is searched for.
		server.mark();
		device("room", "rename", "Hall");
		server.await("event StateVarChanged: cu: demo.room/room1 var: name -> Hall");

		server.request("invoke demo.lamp lamp1 setLevel 42", "result of invoke demo.lamp lamp1 setLevel 42: 42",
				"demo.lamp/lamp1 var: level -> 42");
		server.request("invoke demo.lamp lamp1 blink",
				"error of invoke demo.lamp lamp1 blink: java.lang.IllegalArgumentException: Unknown action: blink");
		// An unknown type yields an error reply whose text is not pinned.
		server.request("invoke demo.nosuch x y", "error of invoke demo.nosuch x y: ");
		assertContains(server.request("create demo.lamp lamp Porch", "result of create demo.lamp lamp Porch: lamp3",
				"demo.lamp/lamp3, state: {"), "label = Porch");
		server.request("find demo.lamp byLabel Porch", "result of find demo.lamp byLabel Porch: [lamp3]");
		server.request("destroy demo.lamp lamp3", "result of destroy demo.lamp lamp3: null", "demo.lamp/lamp3 REMOVED");
		server.request("synctype demo.room", "result of synctype demo.room: null", "CUIds: cuType: demo.room, ids: {room1}");
		server.request("synccu demo.lamp lamp1", "result of synccu demo.lamp lamp1: null");
		assertContains(server.request("sync", "result of sync: null", "sync id: "), "state request: ");

		// client-CU commands
		server.request("command demo.lamp lamp1 switchOn", "result of command demo.lamp lamp1 switchOn: true");
		// "-" stands for the unit id when the command creates a unit, and the result is the new
		// unit's id.
		server.request("command demo.lamp - $create.lamp Shed", "result of command demo.lamp - $create.lamp Shed: lamp4");
		server.request("command demo.lamp lamp4 $destroy", "result of command demo.lamp lamp4 $destroy: null");
		server.request("command demo.lamp lamp1 blink", "error of command demo.lamp lamp1 blink: ");

		// a flush that sends a result before later events sends each of them once
		server.mark();
		// The latch blocks the server in errorFor on code 8 while the two label changes are
		// applied, which awaitState confirms at the device. After release, the printed output up
		// to lamp2's label event must contain no repeated "event " line.
		server.hold = new CountDownLatch(1);
		server.handle("invoke demo.room room1 rename Held");
		server.handle("invoke demo.lamp lamp1 setLabel First");
		awaitState("demo.lamp", "lamp1", "label", "First");
		server.handle("invoke demo.lamp lamp2 setLabel Second");
		awaitState("demo.lamp", "lamp2", "label", "Second");
		server.hold.countDown();
		server.await("result of invoke demo.lamp lamp1 setLabel First");
		server.await("result of invoke demo.lamp lamp2 setLabel Second");
		String[] printed = server.await("lamp2 var: label -> Second").split("\n");
		// Every pair of lines is compared, so any duplicated event line fails the test with that
		// line as the message.
		for (int i = 0; i < printed.length; i++)
			for (int j = i + 1; j < printed.length; j++)
				assertFalse(printed[i], printed[i].startsWith("event ") && printed[i].equals(printed[j]));

		// the ccutm counters count this traffic
		Object trafficMonitor = gateway.service("com.zalnoren.util.pcommands.PluggableCommands", "(group=ccutm)");
		long[] before = traffic(trafficMonitor);
		server.request("invoke demo.lamp lamp1 setLevel 7", "result of invoke demo.lamp lamp1 setLevel 7: 7");
		long[] after = traffic(trafficMonitor);
		// All four counters must grow across a single request and its reply.
		for (int i = 0; i < 4; i++)
			assertTrue(after[i] > before[i]);

		// with an EventSerializer service (another bundle's), events go as code 10 and are confirmed by 11
		Class serializerClass = bundle("com.zalnoren.mprm.cuagent").loadClass("com.zalnoren.mprm.data.clientcu.spi.EventSerializer");
		Object serializer = Proxy.newProxyInstance(serializerClass.getClassLoader(), new Class[] { serializerClass },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
						// Object methods such as equals and hashCode run on the handler itself.
						if (method.getDeclaringClass() == Object.class)
							return method.invoke(this, args);
						if (method.getName().equals("getId"))
							return "test.serializer";
						// write forwards its second argument to writeObject on its first argument,
						// called by reflection because that type lives in another bundle.
						if (method.getName().equals("write"))
							Gateway.call(args[0], "writeObject", args[1]);
						return null;
					}
				});
		ServiceRegistration registration = gateway.context().registerService(serializerClass.getName(), serializer, null);
		server.request("invoke demo.lamp lamp1 setLevel 8", "result of invoke demo.lamp lamp1 setLevel 8: 8",
				"events via serializer test.serializer: 1");
		// The serializer is unregistered once its event has been confirmed.
		registration.unregister();
	}

	private Bundle bundle(String symbolicName) {
		Bundle[] bundles = gateway.context().getBundles();
		for (int i = 0; i < bundles.length; i++)
			if (symbolicName.equals(bundles[i].getSymbolicName()))
				return bundles[i];
		// A missing bundle fails fast instead of returning null.
		throw new IllegalStateException(symbolicName);
	}

	/** Bytes in, bytes out, packets in, packets out, from "ccutm ls". */
	private static long[] traffic(Object trafficMonitor) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Gateway.call(trafficMonitor, "executeCommand", "ls", new String[0], new PrintStream(out, true));
		// The pattern parses the "ccutm ls" output into the byte and packet totals.
		Matcher matcher = Pattern.compile("in/out -> (\\d+)/(\\d+)bytes\\s+Stats pkt: in/out -> (\\d+)/(\\d+)").matcher(out.toString());
		assertTrue(out.toString(), matcher.find());
		return new long[] { Long.parseLong(matcher.group(1)), Long.parseLong(matcher.group(2)),
				Long.parseLong(matcher.group(3)), Long.parseLong(matcher.group(4)) };
	}

	private void awaitState(String cuType, String cuId, String var, Object value) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		// The state is polled through the admin every 10 ms, and the test fails once the deadline
		// passes.
		while (!value.equals(Gateway.call(admin(), "queryStateVariable", cuType, cuId, var))) {
			assertTrue(cuType + "/" + cuId + " " + var + " is not " + value, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	@Test
	public void configSkipOfflineEventsAndPolling() throws Exception {
		// Labels are skipped while a lamp is off, level events are kept offline, level events of a
		// lamp that is off are limited by a 600000 ms frequency period, and room1's name is polled
		// every 200 ms.
		String[] config = { "config varskip (&(var=label)(stateVar:on=false))", "config varoffline (var=level)",
				"config frequency (&(var=level)(stateVar:on=false)):600000", "config poll (type=demo.room):(&(id=room1)(var=name)):200" };
		server = new TestServer(port, config);
		startGateway();
		server.await("sync id: ");

		// skip filter: lamp1 is off, so its label events are skipped; lamp2 is on
		server.request("invoke demo.lamp lamp1 setLabel Skipped", "result of invoke demo.lamp lamp1 setLabel Skipped");
		server.handle("invoke demo.lamp lamp2 setLabel Sent");
		String printed = server.await("demo.lamp/lamp2 var: label -> Sent");
		assertFalse(printed, printed.contains("label -> Skipped"));

		// offline: level events are kept (lamp1's frequent ones folded into the last), label events dropped
		server.mark();
		// Stopping the server takes the gateway offline, so the device changes below are queued
		// under the offline policy until a new server is up.
		server.stop();
		server.await("gateway disconnected");
		device("lamp", "lamp2", "setLevel", "21");
		device("lamp", "lamp2", "setLevel", "22");
		device("lamp", "lamp1", "setLevel", "31");
		device("lamp", "lamp1", "setLevel", "32");
		device("lamp", "lamp2", "setLabel", "Offline");
		server = new TestServer(port, config);
		printed = server.await("sync id: ");
		// lamp2 is on and keeps both level events. lamp1 is off, so within the frequency period 31
		// is folded into 32.
		assertContains(printed, "lamp2 var: level -> 21", "lamp2 var: level -> 22", "lamp1 var: level -> 32");
		assertFalse(printed, printed.contains("lamp1 var: level -> 31"));
		// The trailing comma ties the match to the exact label value. Label events made offline
		// are dropped.
		assertFalse(printed, printed.contains("label -> Offline,"));

		// poll period: a change the room does not report is found by polling
		Gateway.call(gateway.service("org.welnetra.services.cu.spi.ManagedControlUnit", "(mbs.control.type=demo.room)"),
				"setControlUnitCallback", (Object) null);
		server.mark();
		device("room", "rename", "Polled");
		server.await("demo.room/room1 var: name -> Polled");
	}

	@Test
	public void deltaSyncAfterRestart() throws Exception {
		server = new TestServer(port);
		startGateway();
		server.await("sync id: ");
		// a request that takes the sync monitor answers once the sync and its storing are done
		server.request("synccu demo.room room1", "result of synccu demo.room room1: null");
		gateway.stop();
		server.mark();
		startGateway();
		String printed = server.await("sync id: ");
		// After the restart, the sync carries the stored sync id and sends no ADDED units and no
		// id lists.
		assertFalse(printed, printed.contains("last sync id null"));
		assertFalse(printed, printed.contains("ADDED"));
		assertFalse(printed, printed.contains("CUIds"));
	}

	@Test
	public void errorReplyAndCloseWhileWaiting() throws Exception {
		server = new TestServer(port);
		startGateway();
		server.await("sync id: ");
		// The error text reaches the agent as an IOException message.
		server.error = "refused";
		server.request("sync", "error of sync: java.io.IOException: refused");

		// the connection closes while the agent's sync waits for its reply; the next sync runs
		server.error = null;
		// The first state request stops the server, and the agent reports the disconnect.
		server.closeOnStateRequest = true;
		server.request("sync", "gateway disconnected");
		// A new server on the same port receives a fresh sync once the agent reconnects.
		server = new TestServer(port);
		assertNotNull(server.await("sync id: "));
	}
}
