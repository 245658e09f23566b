// Stand-in for the platform's message transport: the messages sent together on a TcpConnection.
package stubs.net;

import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;

import java.io.IOException;
import java.util.Vector;

/**
 * Collects the messages begun since the last flush; a flush sends them as one frame and the
 * packet stays usable.
 */
public class TcpPacket implements Packet {

	private final TcpConnection connection;
	private final Vector messages = new Vector();

	TcpPacket(TcpConnection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	public synchronized Message beginMessage(String type) throws IOException {
		TcpMessage message = new TcpMessage(type, this);
		messages.addElement(message);
		return message;
	}

	public void flushMessages() throws IOException {
		Vector toSend;
		synchronized (this) {
			if (messages.isEmpty()) {
				return;
			}
			toSend = (Vector) messages.clone();
			messages.removeAllElements();
		}
		connection.write(toSend);
	}

	public void sendPacket() throws IOException {
		flushMessages();
	}

	public synchronized void cancel() {
		messages.removeAllElements();
	}

	synchronized void remove(TcpMessage message) {
		messages.removeElement(message);
	}
}
