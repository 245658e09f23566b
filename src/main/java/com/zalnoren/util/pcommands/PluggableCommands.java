package com.zalnoren.util.pcommands;

import java.io.PrintStream;

/**
 * A group of console commands, registered with the service properties group and description.
 */
public interface PluggableCommands {

	CommandInfo[] getCommandsInfo();

	String getGroupHelpMessage();

	String getGroupName();

	void executeCommand(String command, String[] params, PrintStream out);
}
