package com.zalnoren.mprm.gateway.impl.cuagent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Test helper for job tests: an embedded Felix running the packaged bundles of
 * target/felix/bundle (installed and started in name order, as the launcher does), with the given
 * system properties set until stop. Services come from the bundles' class loaders, so tests reach
 * them through {@link #call}.
 */
public class Gateway {
	public static final File BUNDLES = new File("target/felix/bundle");
	private static final long TIMEOUT = 30000;

	private final Framework framework;
	private final Map previousProperties = new HashMap();

	/** Sets the system properties (name, value pairs), then starts the framework and every bundle. */
	public Gateway(String... systemProperties) throws Exception {
		// Unless a test names the server's port, the gateway looks for one on a port nothing listens on.
		previousProperties.put("mprm.server.port", System.setProperty("mprm.server.port", String.valueOf(freePort())));
		for (int i = 0; i < systemProperties.length; i += 2) {
			String previous = System.setProperty(systemProperties[i], systemProperties[i + 1]);
			if (!previousProperties.containsKey(systemProperties[i]))
				previousProperties.put(systemProperties[i], previous);
		}
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory(new File("target").toPath(), "felix-cache").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		File[] jars = BUNDLES.listFiles();
		Arrays.sort(jars);
		Bundle[] bundles = new Bundle[jars.length];
		for (int i = 0; i < jars.length; i++)
			bundles[i] = context().installBundle(jars[i].toURI().toString());
		for (int i = 0; i < bundles.length; i++)
			bundles[i].start();
	}

	/** A loopback port nothing listens on. */
	public static int freePort() {
		try {
			ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			int port = socket.getLocalPort();
			socket.close();
			return port;
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public BundleContext context() {
		return framework.getBundleContext();
	}

	/** Waits for a service of the class that matches the filter (null for any), or returns null. */
	public Object service(String className, String filter) throws Exception {
		String classFilter = "(" + Constants.OBJECTCLASS + "=" + className + ")";
		ServiceTracker tracker = new ServiceTracker(context(),
				context().createFilter(filter == null ? classFilter : "(&" + classFilter + filter + ")"), null);
		tracker.open(true);
		return tracker.waitForService(TIMEOUT);
	}

	/** Calls the public method of that name and argument count on the target. */
	public static Object call(Object target, String name, Object... args) throws Exception {
		Method[] methods = target.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
				methods[i].setAccessible(true);
				return methods[i].invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Stops the framework and restores the system properties. */
	public void stop() throws Exception {
		try {
			framework.stop();
			framework.waitForStop(TIMEOUT);
		} finally {
			for (Object name : previousProperties.keySet()) {
				String value = (String) previousProperties.get(name);
				if (value == null)
					System.clearProperty((String) name);
				else
					System.setProperty((String) name, value);
			}
		}
	}
}
