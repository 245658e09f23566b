package com.zalnoren.mprm.gateway.agent;

import com.zalnoren.mprm.net.message.Connection;

/**
 * Plug-in of the gateway's management agent, called to synchronize its state with the server.
 */
public interface ManagementAgentExtSyncPlugin {

	/** Called once the connection to the server is up. */
	void syncState(Connection connection) throws Exception;

	void flushPendingStateChanges();
}
