package com.zalnoren.mprm.gateway.impl.cuagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.welnetra.services.cup.data.HEventSubscription;

import stubs.legacyclient.LegacyClient;
import stubs.net.Receiver;
import stubs.net.TcpConnection;

/**
 * Jobs of the legacy CU agent: the packaged ManagementAgent in an embedded Felix with
 * Configuration Admin, File Install (reading a cuagent.bind.pid.config the test writes) and the
 * stand-ins, driven over loopback by the legacy client stand-in.
 */
public class ManagementAgentIT {
	private static final long TIMEOUT = 30000;
	/**
	 * The symbolic name of the bundle whose CommandInterpreter the command test picks out.
	 */
	private static final String LEGACY = "com.zalnoren.mprm.cuagent.legacy";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The config file that File Install watches. Rewriting it during a test changes the agent's
	 * port or binding.
	 */
	private File config;
	private int port;
	private Gateway gateway;
	private LegacyClient client;

	@Before
	public void start() throws Exception {
		File load = folder.newFolder("load");
		config = new File(load, "cuagent.bind.pid.config");
		port = Gateway.freePort();
		writeConfig(true, port);
		gateway = new Gateway("felix.fileinstall.dir", load.getPath(), "felix.fileinstall.poll", "100",
				"stubs.db.dir", folder.newFolder("db").getPath());
		client = connect(port);
	}

	@After
	public void stop() throws Exception {
		// The client is closed before the gateway stops.
		client.close();
		gateway.stop();
	}

	@Test
	public void requestsAnswerWithTheDevicesData() throws Exception {
		reply("general", "general: agent version 1.0");
		String types = reply("types", "types:");
		assertTrue(types, types.indexOf("demo.lamp version 1.0") > 0 && types.indexOf("demo.room version 1.0") > 0);
		// A multi-unit reply comes as several lines keyed by the request id: a count line, then
		// one line per unit.
		String request = client.command("units demo.lamp ids");
		await(request + " units: 2");
		await(request + " demo.lamp lamp1 parents [demo.room room1]");
		reply("units demo.lamp checksum", "demo.lamp lamp2 checksum ");
		assertState(reply("units demo.lamp", "demo.lamp lamp2 state "), "on=true", "level=80", "label=Ceiling");
		reply("units demo.room", "demo.room room1 state {name=Living room} parents []");
		assertState(reply("subunits demo.lamp demo.room room1", "demo.lamp lamp1 state "), "level=0", "label=Desk");
		request = client.command("get demo.lamp lamp2");
		await(request + " units: 1");
		await(request + " demo.lamp lamp2 state ");
		request = client.command("find demo.lamp byLabel Desk");
		await(request + " units: 1");
		await(request + " demo.lamp lamp1 state ");
		// The metatype reply ends with a byte count, and the XML itself is printed afterwards, so
		// a field id can be awaited in it.
		assertTrue(reply("metatype demo.lamp", "metatype demo.lamp: xml, ").endsWith(" bytes"));
		await("<id>level</id>");
		// The icon size must be a positive number with no leading zero.
		assertTrue(reply("icon demo.lamp metatype/demo.lamp.svg", "icon: ").matches(".* icon: [1-9][0-9]* bytes"));
	}

	@Test
	public void actionsChangeTheDevice() throws Exception {
		reply("invoke demo.lamp lamp1 setLevel 42", "invoke result: 42");
		assertState(reply("get demo.lamp lamp1", "demo.lamp lamp1 state "), "level=42");
		String id = created("Porch");
		reply("find demo.lamp byLabel Porch", "demo.lamp " + id + " state ");
		reply("destroy demo.lamp " + id, "destroyed");
		reply("find demo.lamp byLabel Porch", "units: 0");
	}

	@Test
	public void subscriptionDeliversUnitStateAndHierarchyEvents() throws Exception {
		// Three subscriptions with different ids and parameters each receive the same state event
		// for lamp1.
		reply("subscribe s1", "subscription done");
		reply("subscribe buffered 200", "subscription done");
		reply("subscribe pooled 0", "subscription done");
		reply("invoke demo.lamp lamp1 setLevel 7", "invoke result: 7");
		await("event s1 state: demo.lamp lamp1 state {level=7}");
		await("event buffered state: demo.lamp lamp1 state {level=7}");
		await("event pooled state: demo.lamp lamp1 state {level=7}");
		String id = created("Porch");
		// The registered event already carries the new unit's label and its parent room.
		assertState(await("event s1 registered: demo.lamp " + id + " state "), "label=Porch", "parents [demo.room room1]");
		await("event s1 attached: demo.lamp " + id + " parents [demo.room room1]");
		reply("destroy demo.lamp " + id, "destroyed");
		await("event s1 detached: demo.lamp " + id + " parents [demo.room room1]");
		await("event s1 unregistered: demo.lamp " + id);
		reply("unsubscribe s1", "subscription done");
		// After unsubscribing, no listener service carries the subscription id.
		assertEquals(0, listeners("s1"));
	}

	@Test
	public void hierarchyOnlySubscriptionDeliversHierarchyEvents() throws Exception {
		// The receiver records each reply as its id string and a code byte, skips the byte after
		// the code, and for code 246 appends one more byte. Access is synchronised so that
		// awaitReply can wait on the same vector.
		final Vector replies = new Vector();
		TcpConnection connection = new TcpConnection(new Socket(InetAddress.getLoopbackAddress(), port), new Receiver() {
			public void received(TcpConnection c, Message message) {
				try {
					DataInputStream in = message.getInput();
					String id = StringStreamer.readString(in);
					int code = in.read();
					in.read();
					synchronized (replies) {
						replies.addElement(id + " " + code + (code == 246 ? " " + in.read() : ""));
						replies.notifyAll();
					}
				} catch (IOException e) {
				}
			}

			public void closed(TcpConnection c) {
			}
		});
		connection.start();
		// The request is built by hand: the request id "r1", then subscription "h1" with a
		// hierarchy-event subscription written in its own format.
		Packet packet = connection.createPacket(false);
		DataOutputStream out = packet.beginMessage(LegacyClient.REQUEST_TYPE).getOutput();
		StringStreamer.writeString(out, "r1");
		out.write(new byte[] { 2 });
		StringStreamer.writeString(out, "h1");
		out.write(new byte[] { 0, 0, 1 });
		new HEventSubscription(null, null, 100).write(out);
		out.write(0);
		packet.sendPacket();
		// The reply to request r1 arrives before a unit is created, so the hierarchy event that
		// follows comes from the creation.
		awaitReply(replies, "r1 247");
		created("Porch");
		// flag 32: attached
		awaitReply(replies, "h1 246 32");
		connection.close();
	}

	@Test
	public void bindsAgainWhenTheCommunicationServiceReturns() throws Exception {
		// Stopping and restarting the stubs.platform bundle takes its services away and brings
		// them back. The old connection is then replaced, and connect retries until the agent
		// listens again.
		Bundle platform = null;
		Bundle[] bundles = gateway.context().getBundles();
		for (int i = 0; i < bundles.length; i++)
			if ("stubs.platform".equals(bundles[i].getSymbolicName()))
				platform = bundles[i];
		platform.stop();
		platform.start();
		client.close();
		client = connect(port);
		reply("general", "general: agent version 1.0");
	}

	@Test
	public void errorPaths() throws Exception {
		// Each error reply carries its reply code and the agent's message.
		reply("invoke no.such.type x on", "error (reply 252): No factory for control unit type 'no.such.type'");
		reply("units demo.lamp 7", "error (reply 253): Wrong request cu mode: 7");
		reply("subscribe s1", "subscription done");
		// A single subscription from this client registers three listener services under the same
		// id.
		assertEquals(3, listeners("s1"));
		// Closing the client must make the agent unregister them, which is polled for up to the
		// timeout because it happens asynchronously.
		client.close();
		long end = System.currentTimeMillis() + TIMEOUT;
		while (listeners("s1") > 0 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(0, listeners("s1"));
	}

	@Test
	public void configurationMovesAndClosesThePort() throws Exception {
		int other = Gateway.freePort();
		// File Install picks up the rewritten file. connect waits for the new port, and the old
		// one must start refusing connections.
		writeConfig(true, other);
		LegacyClient moved = connect(other);
		awaitRefused(port);
		moved.close();
		// With bind set to false, the agent stops listening on the current port.
		writeConfig(false, other);
		awaitRefused(other);
	}

	@Test
	public void clientCUCommandReachesTheAdmin() throws Exception {
		// getAllServiceReferences also lists services from other class spaces, so the one
		// registered by the legacy bundle is picked by its bundle's symbolic name.
		ServiceReference[] references = gateway.context().getAllServiceReferences("com.zalnoren.mprm.gateway.commands.CommandInterpreter", null);
		ServiceReference legacy = null;
		for (int i = 0; i < references.length; i++)
			if (LEGACY.equals(references[i].getBundle().getSymbolicName()))
				legacy = references[i];
		// The command class is loaded through that bundle so that its type matches the one the
		// interpreter expects. The string "33" comes back as the Integer 33.
		Object command = legacy.getBundle().loadClass("com.zalnoren.mprm.data.clientcu.ClientCUCommand")
				.getConstructor(String.class, String.class, String.class, Object.class).newInstance("demo.lamp", "lamp1", "setLevel", "33");
		assertEquals(new Integer(33), Gateway.call(gateway.context().getService(legacy), "executeCommand", command, null));
		assertState(reply("get demo.lamp lamp1", "demo.lamp lamp1 state "), "level=33");
	}

	/** Sends the operator line and waits for the reply line of that request holding the text. */
	private String reply(String line, String text) throws Exception {
		// A null request id fails with the operator line as the message. Reply lines start with
		// the request id, which is why it prefixes the text.
		String request = client.command(line);
		assertNotNull(line, request);
		return await(request + " " + text);
	}

	private String await(String text) throws InterruptedException {
		// waitFor returns the first matching line, or null after the timeout.
		String line = client.waitFor(text, TIMEOUT);
		assertNotNull("no line with: " + text, line);
		return line;
	}

	private String created(String label) throws Exception {
		String line = reply("create demo.lamp $create.lamp " + label, "created: ");
		// The new unit's id is the last word of the "created:" line.
		return line.substring(line.lastIndexOf(' ') + 1);
	}

	private static void assertState(String line, String... parts) {
		for (int i = 0; i < parts.length; i++)
			assertTrue(line, line.indexOf(parts[i]) > 0);
	}

	private static void awaitReply(Vector replies, String reply) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		synchronized (replies) {
			// The wait is bounded to 100 ms, so the deadline is checked again even when no reply
			// arrives to notify.
			while (!replies.contains(reply) && System.currentTimeMillis() < end)
				replies.wait(100);
		}
		assertTrue(replies + " holds no " + reply, replies.contains(reply));
	}

	/** The listener services the agent registered for the subscription. */
	private int listeners(String subscriptionId) throws Exception {
		// A null class matches services of any class, and the framework returns null rather than
		// an empty array when none match.
		ServiceReference[] references = gateway.context().getAllServiceReferences(null, "(cup.subscriptionId=" + subscriptionId + ")");
		return references == null ? 0 : references.length;
	}

	private void writeConfig(boolean bind, int port) throws IOException {
		FileOutputStream out = new FileOutputStream(config);
		// The file uses Felix's .config format, where the B prefix types the bind value as a
		// Boolean.
		out.write(("cuagent.bind=B\"" + bind + "\"\ncuagent.port=\"" + port + "\"\n").getBytes("UTF-8"));
		out.close();
	}

	/** Connects once the agent listens on the port. */
	private LegacyClient connect(int port) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		for (;;) {
			try {
				// The connection is refused until the agent binds the port, so the attempt is
				// retried every 50 ms until the deadline, after which the last failure is
				// rethrown.
				return new LegacyClient("127.0.0.1", port, System.out);
			} catch (IOException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	private static void awaitRefused(int port) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (System.currentTimeMillis() < end) {
			try {
				// A successful connection means the port is still open, so the loop sleeps and
				// tries again until a connection fails.
				new Socket(InetAddress.getLoopbackAddress(), port).close();
				Thread.sleep(50);
			} catch (IOException e) {
				return;
			}
		}
		throw new AssertionError("port " + port + " still open");
	}
}
