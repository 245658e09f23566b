package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * Accepts connections on bindings and hands their messages to the registered handlers.
 */
public interface CommunicationService {

	void registerMessageHandler(MessageHandler handler, String[] types);

	void unregisterMessageHandler(MessageHandler handler);

	/** Binds an endpoint such as "tcp://:1501". */
	Binding bind(String url) throws IOException;
}
