package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * A group of messages sent together on one connection.
 */
public interface Packet {

	Connection getConnection();

	/** Begins a new message of the type; several may be begun before a flush. */
	Message beginMessage(String type) throws IOException;

	/** Sends every message begun since the last flush; the packet stays usable. */
	void flushMessages() throws IOException;

	/** Sends the packet's messages. */
	void sendPacket() throws IOException;

	/** Drops the messages not flushed yet. */
	void cancel();
}
