// Stand-in for the platform's CommunicationService: binds tcp://:PORT on loopback and hands each
// incoming message to the handler registered for its type.
package stubs.platform;

import com.zalnoren.mprm.net.message.Binding;
import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import stubs.net.Receiver;
import stubs.net.TcpConnection;

/**
 * Each binding listens on a loopback port and serves each accepted socket as a TcpConnection. A
 * message goes, on the connection's reader thread, to the handler registered for its type with a
 * response packet that is sent when processMessage returns; a closed connection is reported to the
 * handlers that are CloseListeners.
 */
public class TcpCommunicationService implements CommunicationService, Receiver {

	private final Hashtable handlers = new Hashtable();

	public synchronized void registerMessageHandler(MessageHandler handler, String[] types) {
		for (int i = 0; i < types.length; i++)
			handlers.put(types[i], handler);
	}

	public synchronized void unregisterMessageHandler(MessageHandler handler) {
		Enumeration types = ((Hashtable) handlers.clone()).keys();
		while (types.hasMoreElements()) {
			Object type = types.nextElement();
			if (handlers.get(type) == handler)
				handlers.remove(type);
		}
	}

	/** Binds a URL such as tcp://:1501 to that port on the loopback address. */
	public Binding bind(String url) throws IOException {
		int port = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
		Listener listener = new Listener(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
		Thread thread = new Thread(listener, "Listener " + url);
		thread.setDaemon(true);
		thread.start();
		return listener;
	}

	public void received(TcpConnection connection, Message message) {
		MessageHandler handler = (MessageHandler) handlers.get(message.getType());
		if (handler == null)
			return;
		try {
			Packet response = connection.createPacket(false);
			handler.processMessage(connection, message, response);
			response.sendPacket();
		} catch (IOException e) {
			// the connection closed; its reader thread reports it
		}
	}

	public void closed(TcpConnection connection) {
		Vector told = new Vector();
		Enumeration e = handlers.elements();
		while (e.hasMoreElements()) {
			Object handler = e.nextElement();
			if (handler instanceof CloseListener && !told.contains(handler)) {
				told.addElement(handler);
				((CloseListener) handler).connectionClosed(connection, 0);
			}
		}
	}

	/** Accepts connections until closed. */
	private class Listener implements Binding, Runnable {
		private final ServerSocket server;

		Listener(ServerSocket server) {
			this.server = server;
		}

		public void run() {
			try {
				for (;;) {
					Socket socket = server.accept();
					new TcpConnection(socket, TcpCommunicationService.this).start();
				}
			} catch (IOException e) {
				// closed
			}
		}

		public void close() {
			try {
				server.close();
			} catch (IOException e) {
			}
		}
	}
}
