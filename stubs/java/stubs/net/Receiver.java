// Stand-in for the platform's message transport: told what arrives on a TcpConnection.
package stubs.net;

import com.zalnoren.mprm.net.message.Message;

/**
 * Told of each message a connection's reader thread decodes, and of the connection's close.
 */
public interface Receiver {

	/** Called on the reader thread; hand slow work to a thread of its own. */
	void received(TcpConnection connection, Message message);

	/** Called once, when the connection has closed. */
	void closed(TcpConnection connection);
}
