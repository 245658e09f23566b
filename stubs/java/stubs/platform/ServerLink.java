// Stand-in for the gateway platform's connection to the management server: connects to the
// server, has the agent sync, delivers the server's messages and commands, reports the close.
package stubs.platform;

import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.data.clientcu.ClientCUCommand;
import com.zalnoren.mprm.gateway.agent.ManagementAgentExtSyncPlugin;
import com.zalnoren.mprm.gateway.commands.CommandInterpreter;
import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataInputStream;
import java.net.Socket;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

import stubs.net.CommandMessage;
import stubs.net.Receiver;
import stubs.net.TcpConnection;

/**
 * Keeps one connection to the server at mprm.server.host:mprm.server.port (127.0.0.1:9320),
 * connecting again a second after it closes. Once per connection and sync plug-in it calls
 * syncState on a thread of its own; each message runs on its own thread.
 */
public class ServerLink implements Runnable, Receiver, ServiceListener {

	private final BundleContext bc;
	private volatile boolean running;
	private final Thread thread;
	private TcpConnection connection;
	private TcpConnection syncedConnection;
	private ServiceReference syncedPlugin;

	/** Starts connecting. */
	public ServerLink(BundleContext bc) throws Exception {
		this.bc = bc;
		running = true;
		bc.addServiceListener(this, "(objectClass=" + ManagementAgentExtSyncPlugin.class.getName() + ")");
		thread = new Thread(this, "Server link");
		thread.setDaemon(true);
		thread.start();
	}

	public void close() {
		running = false;
		bc.removeServiceListener(this);
		thread.interrupt();
		TcpConnection connection;
		synchronized (this) {
			connection = this.connection;
		}
		if (connection != null) {
			connection.close();
		}
	}

	public void run() {
		String host = property("mprm.server.host", "127.0.0.1");
		int port = Integer.parseInt(property("mprm.server.port", "9320"));
		while (running) {
			try {
				TcpConnection connection = new TcpConnection(new Socket(host, port), this);
				synchronized (this) {
					this.connection = connection;
				}
				connection.start();
				sync();
				synchronized (this) {
					while (running && !connection.isClosed()) {
						wait();
					}
				}
			} catch (Exception e) {
				// the server is not there yet; try again
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	private String property(String name, String defaultValue) {
		String value = bc.getProperty(name);
		return value == null ? defaultValue : value;
	}

	public void serviceChanged(ServiceEvent event) {
		if (event.getType() == ServiceEvent.REGISTERED) {
			sync();
		}
	}

	/** Calls syncState on a new thread unless this plug-in already synced on this connection. */
	private synchronized void sync() {
		final TcpConnection connection = this.connection;
		ServiceReference reference = bc.getServiceReference(ManagementAgentExtSyncPlugin.class.getName());
		if (connection == null || connection.isClosed() || reference == null
				|| connection == syncedConnection && reference.equals(syncedPlugin)) {
			return;
		}
		final ManagementAgentExtSyncPlugin plugin = (ManagementAgentExtSyncPlugin) bc.getService(reference);
		if (plugin == null) {
			return;
		}
		syncedConnection = connection;
		syncedPlugin = reference;
		new Thread(new Runnable() {
			public void run() {
				try {
					plugin.syncState(connection);
				} catch (Exception e) {
					System.out.println("Server link: sync failed: " + e);
				}
			}
		}, "Server link sync").start();
	}

	public void received(final TcpConnection connection, final Message message) {
		new Thread(new Runnable() {
			public void run() {
				try {
					if (CommandMessage.COMMAND.equals(message.getType())) {
						runCommand(connection, message.getInput());
					} else {
						deliver(connection, message);
					}
				} catch (Exception e) {
					System.out.println("Server link: " + message + " failed: " + e);
				}
			}
		}, "Server link message").start();
	}

	/** Hands the message to each MessageHandler of its type, then sends their response. */
	private void deliver(TcpConnection connection, Message message) throws Exception {
		ServiceReference[] references = bc.getServiceReferences(MessageHandler.class.getName(),
			"(mprm.message.type=" + message.getType() + ")");
		for (int i = 0; references != null && i < references.length; i++) {
			MessageHandler handler = (MessageHandler) bc.getService(references[i]);
			if (handler != null) {
				Packet response = connection.createPacket(false);
				handler.processMessage(connection, message, response);
				response.flushMessages();
				bc.ungetService(references[i]);
			}
		}
	}

	/** Runs a command on the CommandInterpreter of its type and sends back its result or error. */
	private void runCommand(TcpConnection connection, DataInputStream in) throws Exception {
		String correlator = StringStreamer.readString(in);
		String type = StringStreamer.readString(in);
		Packet response = connection.createPacket(false);
		Object result;
		try {
			if (!ClientCUCommand.TYPE.equals(type)) {
				throw new IllegalArgumentException("Unknown command type: " + type);
			}
			Command command = new ClientCUCommand();
			command.readObject(in);
			ServiceReference[] references = bc.getServiceReferences(CommandInterpreter.class.getName(),
				"(mprm.command.type=" + type + ")");
			if (references == null) {
				throw new IllegalStateException("No command interpreter for " + type);
			}
			CommandInterpreter interpreter = (CommandInterpreter) bc.getService(references[0]);
			result = interpreter.executeCommand(command, response);
			bc.ungetService(references[0]);
		} catch (Exception e) {
			response.cancel();
			CommandMessage.writeResult(response, correlator, e.toString(), null);
			return;
		}
		try {
			CommandMessage.writeResult(response, correlator, null, result);
		} catch (Exception e) {
			response.cancel();
			CommandMessage.writeResult(response, correlator, "Result not sent: " + e, null);
		}
	}

	public void closed(TcpConnection connection) {
		try {
			if (!running) {
				return;
			}
			ServiceReference[] references = bc.getServiceReferences(MessageHandler.class.getName(), null);
			for (int i = 0; references != null && i < references.length; i++) {
				Object handler = bc.getService(references[i]);
				if (handler instanceof CloseListener) {
					((CloseListener) handler).connectionClosed(connection, 0);
				}
				bc.ungetService(references[i]);
			}
		} catch (Exception e) {
			System.out.println("Server link: close not reported: " + e);
		} finally {
			synchronized (this) {
				notifyAll();
			}
		}
	}
}
