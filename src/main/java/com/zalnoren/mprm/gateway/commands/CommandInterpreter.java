package com.zalnoren.mprm.gateway.commands;

import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.net.message.Packet;

/**
 * Runs the server's commands of the type named by the service property mprm.command.type.
 */
public interface CommandInterpreter {

	Object executeCommand(Command command, Packet response) throws Exception;
}
