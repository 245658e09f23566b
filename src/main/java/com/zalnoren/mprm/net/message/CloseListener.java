package com.zalnoren.mprm.net.message;

/**
 * Told when a connection closes.
 */
public interface CloseListener {

	void connectionClosed(Connection connection, int reason);
}
