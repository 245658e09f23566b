package com.zalnoren.mprm.net.message;

/**
 * Handles the incoming messages of the types it is registered for.
 */
public interface MessageHandler {

	void processMessage(Connection connection, Message message, Packet response);

	void openChannel(Connection connection, Channel channel);
}
