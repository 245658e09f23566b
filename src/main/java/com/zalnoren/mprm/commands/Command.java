package com.zalnoren.mprm.commands;

import com.zalnoren.util.io.Externalizable;

/**
 * A command sent by the management server, written and read by its own methods.
 */
public interface Command extends Externalizable {

	String getType();
}
