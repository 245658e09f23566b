package com.zalnoren.mprm.net.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * One typed message: an input for a received one, an output for one being written.
 */
public interface Message {

	String getType();

	DataInputStream getInput();

	DataOutputStream getOutput();

	/** Drops this message from its packet. */
	void cancel();
}
