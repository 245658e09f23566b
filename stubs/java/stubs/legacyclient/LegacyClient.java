// Stand-in for a legacy management client: connects to the legacy CU agent's port, sends the
// mbs.cup.msg requests its operator types and prints the replies and events.
package stubs.legacyclient;

import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.util.externalizable.ObjectStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.mprm.util.metatype.MetaTypeProviderInfo;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.service.metatype.ObjectClassDefinition;
import org.welnetra.services.cup.data.CUEventSubscription;
import org.welnetra.services.cup.data.ControlUnitInfo;
import org.welnetra.services.cup.data.HEventSubscription;
import org.welnetra.services.cup.data.SVEventSubscription;

import stubs.net.Receiver;
import stubs.net.TcpConnection;

/**
 * The legacy client: each operator line becomes one request with a new id (r1, r2, ...); each
 * reply is printed on lines starting with its request id, each event on a line starting with
 * "event" and its subscription id. Host and port come from the system properties
 * legacyclient.host (default 127.0.0.1) and legacyclient.port (default 1501).
 */
public class LegacyClient implements Receiver {
	public static final String REQUEST_TYPE = "mbs.cup.msg";
	public static final String USAGE = "usage: general | types | units TYPE [ids|checksum|state] | subunits TYPE PARENTTYPE PARENTID"
			+ " | get TYPE ID... | find TYPE FINDER [ARG] | invoke TYPE ID ACTION [ARG] | create TYPE CONSTRUCTOR [ARG]"
			+ " | destroy TYPE ID | metatype TYPE | icon TYPE LOCATION | icon TYPE OCD SIZE | subscribe ID [TIMEOUT] | unsubscribe ID";
	private static final String[] EVENT_NAMES = { "state", "registered", "unregistered", "type appeared", "type disappeared", "attached", "detached" };

	private final TcpConnection connection;
	private final PrintStream out;
	private final Vector unread = new Vector();
	private int requests;

	public LegacyClient(String host, int port, PrintStream out) throws IOException {
		this.out = out;
		connection = new TcpConnection(new Socket(host, port), this);
		connection.start();
	}

	public static void main(String[] args) throws IOException {
		String host = System.getProperty("legacyclient.host", "127.0.0.1");
		int port = Integer.getInteger("legacyclient.port", 1501).intValue();
		LegacyClient client = new LegacyClient(host, port, System.out);
		System.out.println("connected to " + host + ":" + port + "; " + USAGE);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
			client.command(line);
		client.close();
	}

	/**
	 * Sends the request an operator line asks for. Returns its request id, or null when the line
	 * is blank or bad (a bad line gets the usage message).
	 */
	public String command(String line) throws IOException {
		StringTokenizer tokens = new StringTokenizer(line);
		String[] words = new String[tokens.countTokens()];
		for (int i = 0; i < words.length; i++)
			words[i] = tokens.nextToken();
		if (words.length == 0)
			return null;
		String requestId;
		synchronized (this) {
			requestId = "r" + ++requests;
		}
		Packet packet = connection.createPacket(false);
		Message message = packet.beginMessage(REQUEST_TYPE);
		boolean written;
		try {
			written = writeRequest(words, requestId, message.getOutput());
		} catch (NumberFormatException e) {
			written = false;
		}
		if (!written) {
			print(USAGE);
			return null;
		}
		packet.sendPacket();
		return requestId;
	}

	/** Writes the request of the words; false when they do not make one. */
	private static boolean writeRequest(String[] words, String requestId, DataOutputStream out) throws IOException {
		String command = words[0];
		int n = words.length;
		StringStreamer.writeString(out, requestId);
		if (command.equals("general") && n == 1 || command.equals("types") && n == 1) {
			out.write(command.equals("general") ? 1 : 3);
		} else if (command.equals("units") && (n == 2 || n == 3)) {
			writeUnitsRequest(out, words[1], n == 3 ? unitMode(words[2]) : 2, 65);
		} else if (command.equals("subunits") && n == 4) {
			writeUnitsRequest(out, words[1], 2, 66);
			StringStreamer.writeString(out, words[2]);
			StringStreamer.writeString(out, words[3]);
		} else if (command.equals("get") && n >= 3) {
			writeUnitsRequest(out, words[1], 2, 67);
			String[] ids = new String[n - 2];
			System.arraycopy(words, 2, ids, 0, ids.length);
			StringStreamer.writeStringArray(out, ids);
		} else if (command.equals("find") && (n == 3 || n == 4)) {
			writeUnitsRequest(out, words[1], 2, 68);
			StringStreamer.writeString(out, words[2]);
			ObjectStreamer.writeValue(out, n == 4 ? value(words[3]) : null);
		} else if (command.equals("invoke") && (n == 4 || n == 5)) {
			writeStrings(out, 5, words, 1, 4);
			ObjectStreamer.writeValue(out, n == 5 ? value(words[4]) : null);
		} else if (command.equals("create") && (n == 3 || n == 4)) {
			writeStrings(out, 6, words, 1, 3);
			ObjectStreamer.writeValue(out, n == 4 ? value(words[3]) : null);
		} else if (command.equals("destroy") && n == 3) {
			writeStrings(out, 7, words, 1, 3);
		} else if (command.equals("metatype") && n == 2) {
			writeStrings(out, 8, words, 1, 2);
		} else if (command.equals("icon") && n == 3) {
			out.write(9);
			out.writeBoolean(true);
			StringStreamer.writeString(out, words[1]);
			StringStreamer.writeString(out, words[2]);
		} else if (command.equals("icon") && n == 4 && value(words[3]) instanceof Integer) {
			out.write(9);
			out.writeBoolean(false);
			StringStreamer.writeString(out, words[1]);
			StringStreamer.writeString(out, words[2]);
			out.writeInt(Integer.parseInt(words[3]));
		} else if (command.equals("subscribe") && (n == 2 || n == 3 && value(words[2]) instanceof Integer)) {
			long timeout = n == 3 ? Long.parseLong(words[2]) : -1;
			out.write(2);
			StringStreamer.writeString(out, words[1]);
			out.write(1);
			new CUEventSubscription(null, null, timeout, true, true).write(out);
			out.write(1);
			new SVEventSubscription(null, null, timeout).write(out);
			out.write(1);
			new HEventSubscription(null, null, timeout).write(out);
			out.write(0);
		} else if (command.equals("unsubscribe") && n == 2) {
			out.write(2);
			StringStreamer.writeString(out, words[1]);
			out.write(new byte[4]);
		} else {
			return false;
		}
		return true;
	}

	/** A units request (4) for the type: the mode, with parents, no variable names, the request mode. */
	private static void writeUnitsRequest(DataOutputStream out, String cuType, int cuMode, int requestMode) throws IOException {
		out.write(4);
		StringStreamer.writeString(out, cuType);
		out.write(cuMode);
		out.writeBoolean(true);
		StringStreamer.writeStringArray(out, null);
		out.write(requestMode);
	}

	private static void writeStrings(DataOutputStream out, int request, String[] words, int from, int to) throws IOException {
		out.write(request);
		for (int i = from; i < to; i++)
			StringStreamer.writeString(out, words[i]);
	}

	/** ids, checksum, state or a number, passed on as it is. */
	private static int unitMode(String mode) {
		return mode.equals("ids") ? 0 : mode.equals("checksum") ? 1 : mode.equals("state") ? 2 : Integer.parseInt(mode);
	}

	/** An argument: a whole number, true or false, or else the text. */
	private static Object value(String word) {
		if (word.equals("true") || word.equals("false"))
			return Boolean.valueOf(word);
		try {
			return Integer.valueOf(word);
		} catch (NumberFormatException e) {
			return word;
		}
	}

	public void received(TcpConnection connection, Message message) {
		try {
			printReply(message.getInput());
		} catch (Exception e) {
			print("unreadable reply: " + e);
		}
	}

	public void closed(TcpConnection connection) {
		print("connection closed");
	}

	private void printReply(DataInputStream in) throws Exception {
		String id = StringStreamer.readString(in);
		int code = in.read();
		if (in.read() != 0) {
			String error = StringStreamer.readString(in);
			in.skipBytes(in.readShort());
			print(id + " error (reply " + code + "): " + error);
			return;
		}
		switch (code) {
			case 255:
				print(id + " general: agent version " + StringStreamer.readString(in));
				break;
			case 254: {
				StringBuffer types = new StringBuffer(id + " types:");
				int count = in.read() == 0 ? 0 : in.readShort();
				for (int i = 0; i < count; i++) {
					String[] typeVersion = StringStreamer.readStringArray(in);
					types.append(' ').append(typeVersion[0]).append(" version ").append(typeVersion[1]).append(i + 1 < count ? "," : "");
				}
				print(types.toString());
				break;
			}
			case 253: {
				int count = in.readBoolean() ? in.readInt() : 0;
				print(id + " units: " + count);
				for (int i = 0; i < count; i++) {
					ControlUnitInfo unit = new ControlUnitInfo();
					unit.read(in);
					print(id + " " + unit(unit));
				}
				break;
			}
			case 252:
				print(id + " invoke result: " + ObjectStreamer.readValue(in));
				break;
			case 251:
				print(id + " created: " + StringStreamer.readString(in));
				break;
			case 250:
				print(id + " destroyed");
				break;
			case 249:
				printMetatype(id, in);
				break;
			case 248:
				print(id + " icon: " + (in.readBoolean() ? in.readInt() + " bytes" : "none"));
				break;
			case 247:
				print(id + " subscription done");
				break;
			case 246:
				printEvent(id, in);
				break;
			default:
				print(id + " unknown reply " + code);
		}
	}

	private void printMetatype(String id, DataInputStream in) throws Exception {
		String cuType = StringStreamer.readString(in);
		boolean xml = in.readBoolean();
		if (xml) {
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			print(id + " metatype " + cuType + ": xml, " + bytes.length + " bytes");
			print(new String(bytes, "UTF-8"));
		}
		boolean provided = in.readBoolean();
		if (!xml && !provided)
			print(id + " metatype " + cuType + ": none");
		if (provided) {
			MetaTypeProviderInfo provider = new MetaTypeProviderInfo();
			provider.readObject(in);
			ObjectClassDefinition[] ocds = provider.getObjectClassDefinitions();
			StringBuffer line = new StringBuffer(id + " metatype " + cuType + ": provider with");
			for (int i = 0; ocds != null && i < ocds.length; i++)
				line.append(' ').append(ocds[i].getID());
			print(line.toString());
		}
	}

	private void printEvent(String subscriptionId, DataInputStream in) throws Exception {
		int flags = in.read();
		ControlUnitInfo unit = new ControlUnitInfo();
		unit.read(in);
		StringBuffer line = new StringBuffer("event " + subscriptionId + " ");
		for (int i = 0; i < EVENT_NAMES.length; i++)
			if ((flags & (1 << i)) != 0)
				line.append(EVENT_NAMES[i]).append(": ");
		line.append(flags == 8 ? unit.getType() + " version " + StringStreamer.readString(in) : unit(unit));
		print(line.toString());
	}

	/** TYPE ID, then the checksum or the state, then the parents when they came. */
	private static String unit(ControlUnitInfo unit) {
		StringBuffer text = new StringBuffer(unit.getType() + " " + unit.getId());
		if (unit.getMode() == ControlUnitInfo.CHECKSUM)
			text.append(" checksum ").append(unit.getCheckSum());
		if (unit.getMode() == ControlUnitInfo.STATE)
			text.append(" state ").append(unit.getStateVaraibles());
		if (unit.hasParentsInfo()) {
			ControlUnitInfo[] parents = unit.getParentsInfo();
			text.append(" parents [");
			for (int i = 0; parents != null && i < parents.length; i++)
				text.append(i > 0 ? ", " : "").append(parents[i].getType()).append(' ').append(parents[i].getId());
			text.append(']');
		}
		return text.toString();
	}

	/** Prints a line and keeps it for waitFor. */
	private synchronized void print(String line) {
		out.println(line);
		unread.addElement(line);
		notifyAll();
	}

	/**
	 * Waits up to the timeout for a printed line holding the text that no earlier waitFor
	 * returned, and returns it (null at the timeout).
	 */
	public synchronized String waitFor(String text, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		for (;;) {
			for (Enumeration e = unread.elements(); e.hasMoreElements();) {
				String line = (String) e.nextElement();
				if (line.indexOf(text) >= 0) {
					unread.removeElement(line);
					return line;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
	}

	public void close() {
		connection.close();
	}
}
