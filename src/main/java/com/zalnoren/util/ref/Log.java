package com.zalnoren.util.ref;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * A logger for one bundle or class, writing to the console: errors and warnings to System.err,
 * info and debug to System.out, each line prefixed with the owner's name.
 * <p>
 * System properties, read when the logger is made: {@code mprm.log.level} is the highest level
 * printed (1 error, 2 warning, 3 info, 4 debug; default 2), and {@code mprm.log.debug=true}
 * turns debug output on (default off); debug lines need both.
 */
public class Log {

	private final String owner;

	private final boolean debug = Boolean.getBoolean("mprm.log.debug");

	private final int logLevel = Integer.getInteger("mprm.log.level", 2).intValue();

	private volatile boolean closed;

	public Log(BundleContext bc) {
		Bundle bundle = bc.getBundle();
		owner = bundle.getSymbolicName() != null ? bundle.getSymbolicName() : "bundle " + bundle.getBundleId();
	}

	public Log(Class owner) {
		this.owner = owner.getName();
	}

	/** Whether debug output is on. */
	public boolean getDebug() {
		return debug;
	}

	/** The highest level printed: 1 error, 2 warning, 3 info, 4 debug. */
	public int getLogLevel() {
		return logLevel;
	}

	public void debug(String message, Throwable t) {
		if (debug) {
			print(4, "DEBUG", message, t);
		}
	}

	public void info(String message) {
		print(3, "INFO", message, null);
	}

	public void warning(String message, Throwable t) {
		print(2, "WARNING", message, t);
	}

	public void error(String message, Throwable t) {
		print(1, "ERROR", message, t);
	}

	/** Stops the output of this logger. */
	public void close() {
		closed = true;
	}

	private void print(int level, String name, String message, Throwable t) {
		if (closed || level > logLevel) {
			return;
		}
		java.io.PrintStream out = level <= 2 ? System.err : System.out;
		synchronized (out) {
			out.println("[" + owner + "] " + name + ": " + (message != null ? message : String.valueOf(t)));
			if (t != null) {
				t.printStackTrace(out);
			}
		}
	}
}
