// Stand-in for the platform's message transport: one typed message of a packet.
package stubs.net;

import com.zalnoren.mprm.net.message.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A message being written into a packet, or one received, whose input ends with its bytes.
 */
public class TcpMessage implements Message {

	private final String type;
	private final TcpPacket packet;
	private ByteArrayOutputStream bytes;
	private DataOutputStream output;
	private DataInputStream input;

	/** A message begun on a packet, written through getOutput. */
	TcpMessage(String type, TcpPacket packet) {
		this.type = type;
		this.packet = packet;
		bytes = new ByteArrayOutputStream();
		output = new DataOutputStream(bytes);
	}

	/** A received message holding its bytes. */
	TcpMessage(String type, byte[] body) {
		this.type = type;
		this.packet = null;
		input = new DataInputStream(new ByteArrayInputStream(body));
	}

	public String getType() {
		return type;
	}

	public DataInputStream getInput() {
		return input;
	}

	public DataOutputStream getOutput() {
		return output;
	}

	public void cancel() {
		if (packet != null) {
			packet.remove(this);
		}
	}

	/** The bytes written so far. */
	byte[] toByteArray() {
		return bytes.toByteArray();
	}

	public String toString() {
		return "message " + type;
	}
}
