/*
 * Integration tests that start the packaged bundles in the embedded Felix of the Gateway helper.
 * The first checks that every bundle reaches ACTIVE, that the agent's services are registered,
 * that the device's admin answers queries, actions, creation and removal, and that nothing is
 * written to System.err. Both tests point the stub database directory at a temporary folder, so
 * the presence or absence of CCU.db after stop shows which storage was chosen. Services are
 * reached through Gateway.call because their classes live in the bundles' class loaders.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

/**
 * The packaged bundles in an embedded Felix: Agent registers its services and its admin serves
 * the demo device; persistent storage is the default, in-memory storage is chosen by setting.
 */
public class GatewayIT {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Gateway.call returns Object, so the array is cast here and compared as a set, which makes
	 * the order of returned ids irrelevant.
	 */
	private static Set set(Object array) {
		return new HashSet(Arrays.asList((Object[]) array));
	}

	@Test
	public void agentStartsAndItsAdminServesTheDevice() throws Exception {
		// System.err is captured for the whole run, including shutdown, so that the final
		// assertion can require an empty error stream. The autoflushing stream keeps the text
		// current.
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors, true));
		Gateway gateway = null;
		try {
			// Arguments come in name/value pairs. The database goes to the temporary folder, and
			// the traffic monitor setting is on for the ccutm assertion below.
			gateway = new Gateway("stubs.db.dir", folder.getRoot().getPath(), "mprm.ccu.traffic.monitor", "true",
					"mprm.debug", "1");
			// The bundle's symbolic name is the assertion message, so a failure names the bundle
			// that did not start.
			Bundle[] bundles = gateway.context().getBundles();
			for (int i = 0; i < bundles.length; i++)
				assertEquals(bundles[i].getSymbolicName(), Bundle.ACTIVE, bundles[i].getState());

			// Each service lookup waits up to the helper's 30-second timeout and returns null if
			// nothing appears, which makes the assertion fail.
			assertNotNull(gateway.service("org.welnetra.services.cu.async.ControlUnitAdminASync", null));
			assertNotNull(gateway.service("org.welnetra.services.metatype.MetaDataPlugin", "(MetaData=Control-Unit)"));
			assertNotNull(gateway.service("com.zalnoren.mprm.net.message.MessageHandler", "(mprm.message.type=mprm.ccu.msg)"));
			assertNotNull(gateway.service("org.welnetra.services.cu.async.spi.ResultCallbackFactory", null));
			assertNotNull(gateway.service("com.zalnoren.mprm.gateway.commands.CommandInterpreter",
					"(mprm.command.type=osgidm.clientcu.command)"));
			assertNotNull(gateway.service("com.zalnoren.mprm.gateway.agent.ManagementAgentExtSyncPlugin", null));
			assertNotNull(gateway.service("com.zalnoren.util.pcommands.PluggableCommands", "(group=ccutm)"));

			Object admin = gateway.service("org.welnetra.services.cu.ControlUnitAdmin", null);
			assertTrue(set(Gateway.call(admin, "getControlUnitTypes")).containsAll(Arrays.asList(new String[] { "demo.lamp", "demo.room" })));
			assertEquals("1.0", Gateway.call(admin, "getControlUnitTypeVersion", "demo.lamp"));
			// A null query and value list every lamp, while byLabel "Desk" narrows the result to
			// lamp1.
			assertEquals(set(new String[] { "lamp1", "lamp2" }), set(Gateway.call(admin, "findControlUnits", "demo.lamp", null, null)));
			assertEquals(set(new String[] { "lamp1" }), set(Gateway.call(admin, "findControlUnits", "demo.lamp", "byLabel", "Desk")));
			assertEquals(set(new String[] { "lamp1", "lamp2" }), set(Gateway.call(admin, "getSubControlUnits", "demo.room", "room1", "demo.lamp")));
			// setLevel returns the new level, and reading the state variable back shows that the
			// action changed the device.
			assertEquals(Integer.valueOf(42), Gateway.call(admin, "invokeAction", "demo.lamp", "lamp1", "setLevel", Integer.valueOf(42)));
			assertEquals(Integer.valueOf(42), Gateway.call(admin, "queryStateVariable", "demo.lamp", "lamp1", "level"));
			assertEquals("Hall", Gateway.call(admin, "invokeAction", "demo.room", "room1", "rename", "Hall"));
			// The "$create.lamp" action returns the new unit's id, which is then found by its
			// label. After the unit is destroyed, the type is back to its two lamps.
			String created = (String) Gateway.call(admin, "createControlUnit", "demo.lamp", "$create.lamp", "Porch");
			assertEquals(set(new String[] { created }), set(Gateway.call(admin, "findControlUnits", "demo.lamp", "byLabel", "Porch")));
			Gateway.call(admin, "destroyControlUnit", "demo.lamp", created);
			assertEquals(2, ((Object[]) Gateway.call(admin, "findControlUnits", "demo.lamp", null, null)).length);

			// the device's metatype, as the agent reads it to sync the type
			Object metaData = gateway.service("org.welnetra.services.metatype.MetaDataManager", null);
			assertEquals("1.0", Gateway.call(metaData, "getMetaTypeProviderVersion", "demo.lamp"));
			assertNotNull(Gateway.call(metaData, "getMetaTypeProvider", "demo.lamp", Boolean.FALSE));
		} finally {
			// Stopping inside finally restores the system properties the helper changed and
			// restores System.err, even when an assertion fails.
			if (gateway != null)
				gateway.stop();
			System.setErr(err);
		}
		// This is checked only after stop, so errors printed during shutdown also fail the test.
		assertEquals("", errors.toString());
		// persistent storage is the default: the stop saved the agent's DB
		assertTrue(new File(folder.getRoot(), "CCU.db").exists());
	}

	@Test
	public void inMemoryStorageBySetting() throws Exception {
		// This run sets neither the traffic monitor setting nor persistent storage, and both
		// absences are asserted below.
		Gateway gateway = new Gateway("stubs.db.dir", folder.getRoot().getPath(), "mprm.ccu.storage", "inMem");
		try {
			assertNotNull(gateway.service("org.welnetra.services.cu.ControlUnitAdmin", null));
			assertNull(gateway.context().getServiceReferences("com.zalnoren.util.pcommands.PluggableCommands", "(group=ccutm)"));
		} finally {
			gateway.stop();
		}
		// With in-memory storage, stopping leaves no CCU.db in the folder.
		assertFalse(new File(folder.getRoot(), "CCU.db").exists());
	}
}
