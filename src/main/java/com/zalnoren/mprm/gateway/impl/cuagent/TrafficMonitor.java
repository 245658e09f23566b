package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Helper class used to implement client CU traffic 
 * statistics monitoring.
 */
public class TrafficMonitor implements PluggableCommands{
	/**
	 * Starts on if either system property is true. It is volatile because console commands flip it
	 * while other threads wrap streams.
	 */
	private volatile boolean monitor 
			= Boolean.getBoolean("mprm.ccu.traffic.monitor")
				|| Boolean.getBoolean("cuagent.traffic.monitor");
	private long in;
	private long out;
	private int inPkt;
	private int outPkt;
	private final ServiceRegistration sReg;

	/**
	 * The command group is registered only if monitoring is on at construction. Otherwise sReg
	 * stays null and close() does nothing.
	 */
	TrafficMonitor(BundleContext bc){
		if(monitor){
			Dictionary props = new Hashtable();
			props.put("description", getGroupHelpMessage());
			props.put("group", getGroupName());
			sReg = bc.registerService(PluggableCommands.class.getName(), this, props);
		}else{
			sReg = null;
		}
	}
	
	void close(){
		if(sReg != null)
			sReg.unregister();
	}

    /**
     * Wraps the <tt>dis</tt> stream in another stream to measure the
     * traffic passing through it. This method is expected to be called
     * each time new data input stream is to be used.
     * 
     * @param dis the <tt>DataInputStream</tt> to be wrapped and monitored.
     * @return a wrapper to the <tt>dis</tt> measuring the traffic that passes
     *         through it or the <tt>dis</tt> itself if no monitoring is
     *         required.
     */
    public DataInputStream monitor(final DataInputStream dis) {
        // The flag is checked only when a stream is wrapped, so a stream wrapped while monitoring
        // was on keeps counting after "down". Each wrap counts as one packet.
        if (monitor) {
            synchronized (TrafficMonitor.this) {
            	inPkt++;
            }
            return new DataInputStream(new InputStream() {
                // Per-stream byte count. It shadows the outer total, which is reached through
                // TrafficMonitor.this.
                private int in;

                public int read() throws IOException {
                    int read = dis.read();
                    // -1 means end of stream, so no bytes are counted.
                    if (read != -1) {
                        // The shared totals are longs, and updates to them are not atomic. They
                        // are changed only under this instance's lock, which changed() also relies
                        // on.
                        synchronized (TrafficMonitor.this) {
                            ++TrafficMonitor.this.in;
                            ++in;
                            changed();
                        }
                    }
                    return read;
                }

                public int read(byte[] ba, int off, int len) throws IOException {
                    int read = dis.read(ba, off, len);
                    if (read != -1) {
                        synchronized (TrafficMonitor.this) {
                            TrafficMonitor.this.in += read;
                            in += read;
                            changed();
                        }
                    }
                    return read;
                }

                public void close() throws IOException {
                    dis.close();
                }
            });
        }
        return dis;
    }

    /**
     * Wraps the <tt>dos</tt> stream in another stream to measure the
     * traffic passing through it. This method is expected to be called
     * each time new data output stream is to be used.
     * 
     * @param dos the <tt>DataOutputStream</tt> to be wrapped and monitored.
     * @return a wrapper to the <tt>dos</tt> measuring the traffic that passes
     *         through it or the <tt>dos</tt> itself if no monitoring is
     *         required.
     */
    public DataOutputStream monitor(final DataOutputStream dos) {
        if (monitor) {
            synchronized (TrafficMonitor.this) {
            	outPkt++;
            }
            return new DataOutputStream(new OutputStream() {
                private int out;

                public void write(int i) throws IOException {
                    dos.write(i);
                    synchronized (TrafficMonitor.this) {
                        ++TrafficMonitor.this.out;
                        ++out;
                        changed();
                    }
                }

                public void write(byte[] ba, int pos, int len) throws IOException {
                    // Bytes are counted only after the underlying write returns. A failed write
                    // adds nothing.
                    dos.write(ba, pos, len);
                    synchronized (TrafficMonitor.this) {
                        TrafficMonitor.this.out += len;
                        out += len;
                        changed();
                    }
                }

                public void flush() throws IOException {
                    dos.flush();
                }

                public void close() throws IOException {
                    dos.close();
                }
            });
        }
        return dos;
    }

	/**
	 * Only the byte totals are cleared. The packet counts are kept.
	 */
	public synchronized void reset(){
		out = in = 0;
	}
	
//------------------PLUGGABLE COMMANDS-----------------------------
	private static final CommandInfo[] CMD_INFOS = new CommandInfo[]{
			new CommandInfo(new String[]{"ls"}, "Dumps traffic statistic", new String[]{}),
			new CommandInfo(new String[]{"Up"}, "Enableds statistic", new String[]{}),
			new CommandInfo(new String[]{"Down", "d"}, "Enableds statistic", new String[]{}),
			new CommandInfo(new String[]{"reset", "rs"}, "Resets statistic", new String[]{}),
			new CommandInfo(new String[]{"traceUp", "trUp"}, "Trace statistics", new String[]{}),
			new CommandInfo(new String[]{"traceDown", "trDown", "trDown"}, "Stop tracing statistics", new String[]{}),
	};
	
	public CommandInfo[] getCommandsInfo() {
		return CMD_INFOS;
	}

	public String getGroupHelpMessage() {
		return "Client CU traffic statistic";
	}

	public String getGroupName() {
		return "ccutm";
	}

	/**
	 * Commands match case-insensitively, so the listed "Up" and "Down" are reached through "up"
	 * and "down".
	 */
	public void executeCommand(String cmd, String[] params
			, PrintStream os) {
		if("ls".equalsIgnoreCase(cmd)){
			if(monitor){
				// The totals are read under the lock that their updates take.
				synchronized (this) {
					os.println("Traffic Monitoring: Up");	
					os.println("Stats data: in/out -> "+in+"/"+out+"bytes");	
					os.println("Stats pkt: in/out -> "+inPkt+"/"+outPkt+"packages");	
				}
			}else{
				os.println("Traffic Monitoring: Down");	
			}
		}else if("up".equalsIgnoreCase(cmd)){
			monitor = true;
			os.println("Traffic Monitoring: Up");	
		}else if("down".equalsIgnoreCase(cmd)
					|| "d".equalsIgnoreCase(cmd)){
			monitor = false;
			os.println("Traffic Monitoring: Down");	
		}else if("reset".equalsIgnoreCase(cmd)
					|| "rs".equalsIgnoreCase(cmd)){
			reset();
			os.println("Traffic Monitoring: Reset");	
		}else if("traceUp".equalsIgnoreCase(cmd)
				|| "trUp".equalsIgnoreCase(cmd)){
			trace = true;
			os.println("Traffic Monitoring: Start Tracing");	
		}else if("traceDown".equalsIgnoreCase(cmd)
				|| "trDown".equalsIgnoreCase(cmd)
				|| "trD".equalsIgnoreCase(cmd)){
			trace = false;
			os.println("Traffic Monitoring: Stop Tracing");	
		}else{
			os.println("[ERROR] No such command: "+cmd+"!");	
		}
	}
	
	private volatile boolean trace;
	private volatile int inKB;
	private volatile int outKB;
	private void changed(){
		// Prints only when either total crosses into a new kilobyte. For example, going from 1000
		// to 1100 bytes in prints once, and further bytes below 2048 print nothing.
		if(trace && (in/1024 != inKB || out/1024 != outKB)){
			inKB = (int)(in/1024);
			outKB = (int)(out/1024);
			System.out.println("Stats: in/out -> "+in+"/"+out);	
		}
	}
}
