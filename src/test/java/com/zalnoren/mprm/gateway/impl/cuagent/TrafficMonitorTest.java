/*
 * Drives the traffic monitor's console commands through its PluggableCommands view and checks
 * their printed replies, along with the byte and packet counts added up by streams that monitor()
 * wrapped while monitoring was up. Each command runs with no arguments. Its output is captured
 * into one trimmed string, so the expected texts carry no trailing line separator.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The ccutm console commands, run through TrafficMonitor's PluggableCommands interface.
 */
public class TrafficMonitorTest {
	private final TrafficMonitor monitor = new TrafficMonitor(null);
	private final PluggableCommands commands = monitor;

	/**
	 * A fresh buffer per call, so each reply is checked on its own.
	 */
	private String run(String command) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		commands.executeCommand(command, new String[0], new PrintStream(out, true));
		// Trimming removes outer whitespace, so only the inner line breaks of a multi-line reply
		// remain to compare.
		return out.toString().trim();
	}

	@Test
	public void commandsSwitchCountResetAndTrace() throws Exception {
		assertEquals("ccutm", commands.getGroupName());
		// A new monitor starts with monitoring down.
		assertEquals("Traffic Monitoring: Down", run("ls"));
		assertEquals("Traffic Monitoring: Up", run("up"));

		// Wrapped only after "up", so the bytes through this stream are counted.
		DataOutputStream out = monitor.monitor(new DataOutputStream(new ByteArrayOutputStream()));
		out.write(new byte[10], 0, 10);
		out.writeByte(1);
		DataInputStream in = monitor.monitor(new DataInputStream(new ByteArrayInputStream(new byte[4])));
		in.readInt();
		assertEquals(-1, in.read());
		// Expected counts: readInt takes 4 bytes in, and the 10-byte array plus writeByte give 10
		// + 1 = 11 out. Line separators are normalized so the text matches on any platform.
		assertEquals("Traffic Monitoring: Up\nStats data: in/out -> 4/11bytes\nStats pkt: in/out -> 1/1packages",
				run("ls").replace(System.lineSeparator(), "\n"));

		assertEquals("Traffic Monitoring: Reset", run("rs"));
		// Reset zeroes the byte counts, while the packet line still reads 1/1.
		assertTrue(run("ls").endsWith("in/out -> 0/0bytes" + System.lineSeparator() + "Stats pkt: in/out -> 1/1packages"));

		assertEquals("Traffic Monitoring: Start Tracing", run("traceUp"));
		// trD, d and the upper-case LS are accepted too, and LS prints the state the way ls does.
		assertEquals("Traffic Monitoring: Stop Tracing", run("trD"));
		assertEquals("Traffic Monitoring: Down", run("d"));
		assertEquals("Traffic Monitoring: Down", run("LS"));
		// a stream wrapped while monitoring is down is not counted
		DataOutputStream plain = new DataOutputStream(new ByteArrayOutputStream());
		// Identity, not equality: while monitoring is down, monitor() hands back the very stream
		// it was given.
		assertTrue(monitor.monitor(plain) == plain);
		assertEquals("[ERROR] No such command: bogus!", run("bogus"));
	}
}
