// Stand-in for a device's local controls: the gateway console's "device" commands change the demo
// units as someone at the device would, and the device reports the change as it always does.
package stubs.device;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;

/**
 * Console group "device": "device lamp ID ACTION [ARG]" and "device room ACTION [ARG]" run the
 * action on the unit itself, not through the admin.
 */
public class DeviceCommands implements PluggableCommands {
	private static final CommandInfo[] COMMANDS = {
			new CommandInfo(new String[] { "lamp" }, "Runs a lamp's action at the device", new String[] { "ID", "ACTION", "[ARG]" }),
			new CommandInfo(new String[] { "room" }, "Runs the room's action at the device", new String[] { "ACTION", "[ARG]" }) };

	private final LampFactory lamps;
	private final Room room;

	DeviceCommands(LampFactory lamps, Room room) {
		this.lamps = lamps;
		this.room = room;
	}

	public CommandInfo[] getCommandsInfo() {
		return COMMANDS;
	}

	public String getGroupHelpMessage() {
		return "Demo device controls";
	}

	public String getGroupName() {
		return "device";
	}

	public void executeCommand(String command, String[] params, PrintStream out) {
		try {
			if ("lamp".equals(command) && (params.length == 2 || params.length == 3))
				out.println(lamps.invokeAction(params[0], params[1], params.length == 3 ? params[2] : null));
			else if ("room".equals(command) && (params.length == 1 || params.length == 2))
				out.println(room.invokeAction(params[0], params.length == 2 ? params[1] : null));
			else
				out.println("Usage: device lamp ID ACTION [ARG] | device room ACTION [ARG]");
		} catch (Exception e) {
			out.println("Failed: " + e);
		}
	}
}
