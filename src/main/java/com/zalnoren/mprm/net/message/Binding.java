package com.zalnoren.mprm.net.message;

/**
 * An endpoint bound by the communication service.
 */
public interface Binding {

	void close();
}
