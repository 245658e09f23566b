package com.zalnoren.mprm.net.message;

/**
 * A channel opened on a connection.
 */
public interface Channel {
}
