package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * A connection to a peer that exchanges typed messages grouped in packets.
 */
public interface Connection {

	/** Creates a packet for messages to the peer; a sync packet is sent in order with others. */
	Packet createPacket(boolean sync) throws IOException;

	void send(Packet packet) throws IOException;

	void sendSync(Message message) throws IOException;

	boolean isClosed();

	Object getAddress();
}
