// Stand-in for the platform's message transport: a connection over loopback TCP, used by the
// gateway's side and by the server and client stand-ins.
package stubs.net;

import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/**
 * Sends and receives packets on a socket. A packet on the wire is its message count, then each
 * message as its type (UTF), its length and its bytes. A reader thread decodes the packets and
 * hands each message to the Receiver, then tells it of the close.
 */
public class TcpConnection implements Connection, Runnable {

	private final Socket socket;
	private final Receiver receiver;
	private final DataOutputStream out;
	private final DataInputStream in;
	private volatile boolean closed;

	public TcpConnection(Socket socket, Receiver receiver) throws IOException {
		this.socket = socket;
		this.receiver = receiver;
		socket.setTcpNoDelay(true);
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
	}

	/** Starts the reader thread. */
	public void start() {
		Thread reader = new Thread(this, "Connection reader " + getAddress());
		reader.setDaemon(true);
		reader.start();
	}

	public Packet createPacket(boolean sync) throws IOException {
		return new TcpPacket(this);
	}

	public void send(Packet packet) throws IOException {
		packet.flushMessages();
	}

	public void sendSync(Message message) throws IOException {
		message.cancel();
		Vector one = new Vector(1);
		one.addElement(message);
		write(one);
	}

	public boolean isClosed() {
		return closed;
	}

	public Object getAddress() {
		return socket.getRemoteSocketAddress();
	}

	/** Closes the socket; the reader thread then tells the receiver. */
	public void close() {
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/** Writes the messages as one packet; a failed write closes the connection. */
	void write(Vector messages) throws IOException {
		if (closed) {
			throw new IOException("Connection closed: " + getAddress());
		}
		try {
			synchronized (out) {
				out.writeInt(messages.size());
				for (int i = 0; i < messages.size(); i++) {
					TcpMessage message = (TcpMessage) messages.elementAt(i);
					byte[] body = message.toByteArray();
					out.writeUTF(message.getType());
					out.writeInt(body.length);
					out.write(body);
				}
				out.flush();
			}
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	public void run() {
		try {
			for (;;) {
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					String type = in.readUTF();
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					receiver.received(this, new TcpMessage(type, body));
				}
			}
		} catch (IOException e) {
			// end of stream or closed socket
		} finally {
			close();
			receiver.closed(this);
		}
	}

	public String toString() {
		return "connection " + getAddress();
	}
}
