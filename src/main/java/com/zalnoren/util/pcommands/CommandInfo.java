package com.zalnoren.util.pcommands;

/**
 * Describes one console command: its names, help text and parameters.
 */
public class CommandInfo {

	public final String[] names;
	public final String help;
	public final String[] params;

	public CommandInfo(String[] names, String help, String[] params) {
		this.names = names;
		this.help = help;
		this.params = params;
	}
}
