// Stand-in for the platform's console: reads "group command [args]" lines from standard input for PluggableCommands services.
package stubs.platform;

import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Reads lines from standard input on a daemon thread and runs each on the PluggableCommands
 * service whose service property group is the line's first word, printing to standard output.
 * Reading begins once the framework has started every bundle, so lines typed ahead (or piped in)
 * find the command groups registered.
 */
public class Console implements Runnable, FrameworkListener {
	private final BundleContext bc;
	private volatile boolean running = true;

	Console(BundleContext bc) {
		this.bc = bc;
		if (bc.getBundle(0).getState() == Bundle.ACTIVE)
			startReading();
		else
			bc.addFrameworkListener(this);
	}

	public void frameworkEvent(FrameworkEvent event) {
		if (event.getType() == FrameworkEvent.STARTED) {
			bc.removeFrameworkListener(this);
			startReading();
		}
	}

	private void startReading() {
		Thread thread = new Thread(this, "Platform Console");
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			String line;
			while (running && (line = in.readLine()) != null) {
				if (running)
					execute(line);
			}
		} catch (IOException e) {
			System.err.println("[console] " + e);
		}
	}

	void execute(String line) {
		StringTokenizer tokens = new StringTokenizer(line);
		if (!tokens.hasMoreTokens())
			return;
		String group = tokens.nextToken();
		if (!tokens.hasMoreTokens()) {
			System.out.println("Usage: GROUP COMMAND [ARGS]");
			return;
		}
		String command = tokens.nextToken();
		String[] params = new String[tokens.countTokens()];
		for (int i = 0; i < params.length; i++)
			params[i] = tokens.nextToken();
		try {
			ServiceReference[] refs = bc.getServiceReferences(PluggableCommands.class.getName(), "(group=" + group + ")");
			if (refs == null) {
				System.out.println("No command group: " + group);
				return;
			}
			PluggableCommands commands = (PluggableCommands) bc.getService(refs[0]);
			try {
				commands.executeCommand(command, params, System.out);
			} finally {
				bc.ungetService(refs[0]);
			}
		} catch (InvalidSyntaxException e) {
			System.out.println("No command group: " + group);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	void close() {
		running = false;
	}
}
