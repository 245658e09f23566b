// Stand-in for the remote management server: accepts the gateway's connection, answers the client
// CU agent's mprm.ccu.msg requests, prints what arrives, and sends the requests its operator types.
package stubs.server;

import com.zalnoren.mprm.data.clientcu.CUProtocol;
import com.zalnoren.mprm.data.clientcu.ClientCUCommand;
import com.zalnoren.mprm.data.clientcu.Config;
import com.zalnoren.mprm.data.clientcu.MTPInfo;
import com.zalnoren.mprm.data.clientcu.spi.CUEventInfo;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.util.externalizable.ObjectStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.mprm.util.metatype.MetaTypeProviderInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

import stubs.net.CommandMessage;
import stubs.net.Receiver;
import stubs.net.TcpConnection;

/**
 * The server stand-in: listens on loopback, port -Dmprm.server.port (default 9320), for one
 * gateway at a time; each operator line (standard input in main, handle in a test) sends one
 * request, and a bad line prints the usage. Started as the README says.
 */
public class Server implements Receiver, Runnable {

	public static final String USAGE = "usage:\n"
		+ "  sync | synctype TYPE | synccu TYPE ID\n"
		+ "  invoke TYPE ID ACTION [ARG] | create TYPE CONSTRUCTOR [ARG] | destroy TYPE ID | find TYPE FINDER [ARG]\n"
		+ "  command TYPE ID|- ACTION [ARG]            a client-CU command\n"
		+ "  config                                    prints the config\n"
		+ "  config managed|cuoffline|cuskip|varoffline|varskip FILTER|-   e.g. config varskip (var=label)\n"
		+ "  config frequency FILTER:MS...|-           e.g. config frequency (var=level):5000\n"
		+ "  config poll TYPEFILTER:VARFILTER:MS...|-  e.g. config poll (type=demo.room)::3000\n"
		+ "  config send                               sends the config to the gateway\n"
		+ "  ARG: an integer, true, false or a text";

	private static final String MSG = CUProtocol.CU_PROTOCOL_REQ;
	private static final String[] VERBS = {"sync", "synctype", "synccu", "invoke", "create", "destroy", "find", "command", "config"};
	/** The fewest and most words of each verb's line. */
	private static final int[][] WORDS = {{1, 1}, {2, 2}, {3, 3}, {4, 5}, {3, 4}, {3, 3}, {3, 4}, {4, 5}, {1, 999}};
	/** The message code each verb sends. */
	private static final int[] CODES = {CUProtocol.SYNC_REQ, CUProtocol.SYNC_TYPE_REQ, CUProtocol.SYNC_CU_REQ, CUProtocol.INVOKE_REQ,
		CUProtocol.INVOKE_REQ, CUProtocol.INVOKE_REQ, CUProtocol.INVOKE_REQ, 0, CUProtocol.SET_CONFIG_REQ};

	private final int port;
	private final PrintStream out;
	private final String mprmId = "stand-in-server";
	private final Hashtable requests = new Hashtable();
	private final Hashtable metatypes = new Hashtable();
	private final Vector lines = new Vector();
	private int mark;
	private int counter;
	private volatile String lastSyncId;
	private volatile ServerSocket serverSocket;
	private volatile TcpConnection connection;
	private String managedTypes = "(type=*)";
	private String eventsCUOffline;
	private String eventsCUSkip;
	private String eventsVarOffline;
	private String eventsVarSkip;
	private String[] frequencyPeriods;
	private String[] pollPeriods;

	public Server(int port, PrintStream out) {
		this.port = port;
		this.out = out;
	}

	public static void main(String[] args) throws IOException {
		Server server = new Server(Integer.getInteger("mprm.server.port", 9320).intValue(), System.out);
		server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			server.handle(line);
		}
		server.stop();
	}

	/** Listens on the port, on loopback. */
	public void start() throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread acceptor = new Thread(this, "Server stand-in acceptor");
		acceptor.setDaemon(true);
		acceptor.start();
		print("listening on port " + serverSocket.getLocalPort());
	}

	/** Stops listening and closes the gateway's connection. */
	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		TcpConnection connection = this.connection;
		if (connection != null) {
			connection.close();
		}
	}

	public void run() {
		try {
			for (;;) {
				Socket socket = serverSocket.accept();
				TcpConnection connection = new TcpConnection(socket, this);
				this.connection = connection;
				print("gateway connected: " + connection.getAddress());
				connection.start();
			}
		} catch (IOException e) {
			// stopped
		}
	}

	public void closed(TcpConnection connection) {
		print("gateway disconnected: " + connection.getAddress());
	}

	/** The error a reply to this request code carries; none here. */
	protected String errorFor(int requestCode) {
		return null;
	}

	public void received(TcpConnection connection, Message message) {
		try {
			DataInputStream in = message.getInput();
			String correlator = StringStreamer.readString(in);
			if (CommandMessage.RESULT.equals(message.getType())) {
				String error = StringStreamer.readString(in);
				printResult(correlator, error, ObjectStreamer.readValue(in));
				return;
			}
			int code = in.read();
			// the reply: the correlator, the odd code, the error string, then the body
			Packet packet = connection.createPacket(false);
			DataOutputStream reply = packet.beginMessage(MSG).getOutput();
			StringStreamer.writeString(reply, correlator);
			reply.write(code + 1);
			StringStreamer.writeString(reply, errorFor(code));
			switch (code) {
			case CUProtocol.SYNC_STATE_REQ:
				print("state request: mprmId " + mprmId + ", last sync id " + lastSyncId + ", " + config());
				StringStreamer.writeString(reply, mprmId);
				StringStreamer.writeString(reply, lastSyncId);
				config().writeObject(reply);
				break;
			case CUProtocol.SYNC_MTP_IDS_REQ:
				boolean allTypes = in.readBoolean();
				Vector wanted = new Vector();
				StringBuffer ids = new StringBuffer();
				for (int i = in.readInt(); i > 0; i--) {
					MTPInfo info = new MTPInfo();
					info.readObject(in);
					ids.append(' ').append(info);
					if (!info.isAbstract() && !metatypes.containsKey(info.getId() + '/' + info.getVersion())) {
						wanted.addElement(new String[] {info.getId(), info.getVersion()});
					}
				}
				print("metatype ids" + (allTypes ? " (all types):" : ":") + ids + "; wanted: " + wanted.size());
				String[][] rows = (String[][]) wanted.toArray(new String[wanted.size()][]);
				ObjectStreamer.writeValue(reply, rows.length == 0 ? null : CUProtocol.to1DStringArray(rows));
				break;
			case CUProtocol.SYNC_MTP_INFO_REQ:
				readMetatype(in);
				break;
			case CUProtocol.SYNC_SET_ID_REQ:
				lastSyncId = StringStreamer.readString(in);
				print("sync id: " + lastSyncId);
				break;
			case CUProtocol.EVENT_REQ:
				for (int i = in.readInt(); i > 0; i--) {
					CUEventInfo event = new CUEventInfo();
					event.readObject(in);
					print("event " + event);
				}
				break;
			case CUProtocol.EVENT_CUSTOM_SERIALIZER_REQ:
				String serializer = StringStreamer.readString(in);
				print("events via serializer " + serializer + ": " + in.readInt());
				break;
			case CUProtocol.SYNC_RESP:
			case CUProtocol.SYNC_TYPE_RESP:
			case CUProtocol.SYNC_CU_RESP:
			case CUProtocol.INVOKE_RESP:
			case CUProtocol.SET_CONFIG_RESP:
				String error = null;
				if (in.readBoolean()) {
					error = StringStreamer.readString(in);
				}
				printResult(correlator, error, code == CUProtocol.INVOKE_RESP && error == null ? ObjectStreamer.readValue(in) : null);
				return;
			default:
				print("unknown message code " + code + " (correlator " + correlator + ")");
				return;
			}
			packet.flushMessages();
		} catch (Exception e) {
			print("bad message: " + e);
		}
	}

	private void readMetatype(DataInputStream in) throws Exception {
		String id = StringStreamer.readString(in);
		String version = StringStreamer.readString(in);
		int icons = 0;
		while (!in.readBoolean()) {
			StringStreamer.readString(in);
			in.skipBytes(in.readInt());
			icons++;
		}
		MetaTypeProviderInfo provider = null;
		String form = "provider";
		if (in.readBoolean()) {
			byte[] xml = new byte[in.readInt()];
			in.readFully(xml);
			form = "xml " + xml.length + " bytes";
			provider = new MetaTypeProviderInfo(new ByteArrayInputStream(xml));
		} else if (in.readBoolean()) {
			provider = new MetaTypeProviderInfo();
			provider.readObject(in);
		}
		StringBuffer attributes = new StringBuffer();
		ObjectClassDefinition definition = provider == null ? null : provider.getObjectClassDefinition(id, null);
		AttributeDefinition[] definitions = definition == null ? null : definition.getAttributeDefinitions(ObjectClassDefinition.ALL);
		for (int i = 0; definitions != null && i < definitions.length; i++) {
			attributes.append(' ').append(definitions[i].getID());
		}
		metatypes.put(id + '/' + version, id);
		print("metatype " + id + " " + version + ": " + form + ", " + icons + " icons, attributes:" + attributes);
	}

	private void printResult(String correlator, String error, Object result) {
		Object request = requests.remove(correlator);
		if (request == null) {
			request = "request " + correlator;
		}
		if (error != null) {
			print("error of " + request + ": " + error);
		} else {
			print("result of " + request + ": " + (result instanceof Object[] ? Arrays.asList((Object[]) result).toString() : String.valueOf(result)));
		}
	}

	private synchronized Config config() {
		return new Config(managedTypes, eventsCUOffline, eventsCUSkip, eventsVarOffline, eventsVarSkip, frequencyPeriods, pollPeriods);
	}

	/** Runs one operator line. */
	public void handle(String line) {
		String[] words = line.trim().split("\\s+");
		int verb = Arrays.asList(VERBS).indexOf(words[0]);
		if (words[0].length() == 0) {
			return;
		}
		if (verb == -1 || words.length < WORDS[verb][0] || words.length > WORDS[verb][1]) {
			print(USAGE);
			return;
		}
		if (verb == 8 && words.length > 2) {
			setConfig(words);
			return;
		}
		if (verb == 8 && words.length == 1) {
			print(config().toString());
			return;
		}
		if (verb == 8 && !"send".equals(words[1])) {
			print(USAGE);
			return;
		}
		TcpConnection connection = this.connection;
		if (connection == null || connection.isClosed()) {
			print("no gateway connected");
			return;
		}
		try {
			Packet packet = connection.createPacket(false);
			String correlator = correlator(line);
			if (verb == 7) {
				CommandMessage.writeCommand(packet, correlator,
					new ClientCUCommand(words[1], "-".equals(words[2]) ? null : words[2], words[3], argument(words, 4)));
				return;
			}
			DataOutputStream out = packet.beginMessage(MSG).getOutput();
			StringStreamer.writeString(out, correlator);
			out.write(CODES[verb]);
			switch (verb) {
			case 1:
			case 2:
				for (int i = 1; i < words.length; i++) {
					StringStreamer.writeString(out, words[i]);
				}
				break;
			case 3:
			case 4:
			case 5:
			case 6:
				// invoke TYPE ID ACTION [ARG]; create and find have no id; destroy has no action
				boolean withId = verb == 3 || verb == 5;
				String action = verb == 5 ? "$destroy" : words[withId ? 3 : 2];
				if (verb == 4 && !action.startsWith("$create.")) {
					action = "$create." + action;
				}
				StringStreamer.writeString(out, words[1]);
				StringStreamer.writeString(out, withId ? words[2] : null);
				StringStreamer.writeString(out, action);
				ObjectStreamer.writeValue(out, verb == 5 ? null : argument(words, withId ? 4 : 3));
				break;
			case 8:
				config().writeObject(out);
				break;
			}
			packet.flushMessages();
		} catch (Exception e) {
			print("failed: " + line + ": " + e);
		}
	}

	private synchronized void setConfig(String[] words) {
		String field = words[1];
		String[] values = new String[words.length - 2];
		System.arraycopy(words, 2, values, 0, values.length);
		String filter = "-".equals(values[0]) ? null : join(values);
		String[] periods = "-".equals(values[0]) ? null : values;
		if ("managed".equals(field)) {
			managedTypes = filter;
		} else if ("cuoffline".equals(field)) {
			eventsCUOffline = filter;
		} else if ("cuskip".equals(field)) {
			eventsCUSkip = filter;
		} else if ("varoffline".equals(field)) {
			eventsVarOffline = filter;
		} else if ("varskip".equals(field)) {
			eventsVarSkip = filter;
		} else if ("frequency".equals(field)) {
			frequencyPeriods = periods;
		} else if ("poll".equals(field)) {
			pollPeriods = periods;
		} else {
			print(USAGE);
			return;
		}
		print(config().toString());
	}

	private static String join(String[] values) {
		StringBuffer joined = new StringBuffer(values[0]);
		for (int i = 1; i < values.length; i++) {
			joined.append(' ').append(values[i]);
		}
		return joined.toString();
	}

	/** The operator's argument: an Integer, a Boolean or the text; null when absent. */
	private static Object argument(String[] words, int index) {
		if (words.length <= index) {
			return null;
		}
		String word = words[index];
		if ("true".equals(word) || "false".equals(word)) {
			return Boolean.valueOf(word);
		}
		try {
			return Integer.valueOf(word);
		} catch (NumberFormatException e) {
			return word;
		}
	}

	private synchronized String correlator(String line) {
		String correlator = "srv." + counter++;
		requests.put(correlator, line.trim());
		return correlator;
	}

	private void print(String line) {
		synchronized (lines) {
			out.println(line);
			lines.addElement(line);
			lines.notifyAll();
		}
	}

	/** Marks the end of what was printed so far; waitFor looks only after the mark. */
	public void mark() {
		synchronized (lines) {
			mark = lines.size();
		}
	}

	/**
	 * Waits until a line holding the text is printed after the mark, and returns the lines from
	 * the mark through it; null when none came within the timeout.
	 */
	public String waitFor(String text, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (lines) {
			for (int from = mark;;) {
				for (; from < lines.size(); from++) {
					if (((String) lines.elementAt(from)).indexOf(text) != -1) {
						StringBuffer printed = new StringBuffer();
						for (int i = mark; i <= from; i++) {
							printed.append(lines.elementAt(i)).append('\n');
						}
						return printed.toString();
					}
				}
				long wait = end - System.currentTimeMillis();
				if (wait <= 0) {
					return null;
				}
				lines.wait(wait);
			}
		}
	}
}
