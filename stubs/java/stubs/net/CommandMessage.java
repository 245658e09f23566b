// Stand-in for the platform's command channel: the plain format in which the server stand-in
// sends a command to the gateway and the gateway's connection sends back its result.
package stubs.net;

import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.util.externalizable.ObjectStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A command message is the correlator, the command type and the command's own bytes; its result
 * message is the correlator, an error string (null when it ran) and the result value.
 */
public class CommandMessage {

	public static final String COMMAND = "mprm.command";
	public static final String RESULT = "mprm.command.result";

	public static void writeCommand(Packet packet, String correlator, Command command) throws Exception {
		DataOutputStream out = packet.beginMessage(COMMAND).getOutput();
		StringStreamer.writeString(out, correlator);
		StringStreamer.writeString(out, command.getType());
		command.writeObject(out);
		packet.flushMessages();
	}

	public static void writeResult(Packet packet, String correlator, String error, Object result) throws IOException {
		DataOutputStream out = packet.beginMessage(RESULT).getOutput();
		StringStreamer.writeString(out, correlator);
		StringStreamer.writeString(out, error);
		ObjectStreamer.writeValue(out, result);
		packet.flushMessages();
	}
}
