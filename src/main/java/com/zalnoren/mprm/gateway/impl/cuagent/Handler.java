/*
 * Handles incoming "mprm.ccu.msg" messages for the agent, each carrying a correlator string
 * followed by a one-byte type. Responses to requests this side sent are matched by correlator to
 * Response objects waiting in the listeners map. Requests from the other side (sync, config,
 * invoke) are carried out and their outcome is reported through the agent's event listener under
 * the same correlator. flushMessageSync registers a Response before flushing and blocks until
 * responseReceived fills it, the timeout passes, or connectionClosed fails every pending Response.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.data.clientcu.CUProtocol;
import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.util.externalizable.ObjectStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.welnetra.services.cu.async.ResultCallback;
import org.welnetra.services.cu.async.spi.ResultCallbackFactory;

/**
 * Type codes such as SYNC_REQ and INVOKE_RESP are used unqualified and are inherited from
 * CUProtocol.
 */
public class Handler extends CUProtocol implements MessageHandler, CloseListener, ResultCallbackFactory {
    /**
     * Log category for every debug and error call here; debug level 4 guards the string building
     * of the detailed messages.
     */
    public static final String CAT = "CUAGENT.HANDLER";

    private final Agent agent;

    Handler(Agent agent) {
        this.agent = agent;
    }

    /*
    * MessageHandler interface
    */

    public void processMessage(final Connection connection, final Message reqMsg, final Packet packet) {
        try {
            // Only this message type is accepted; any other throws, and the outer catch only logs
            // it, so nothing is sent back.
            if (!"mprm.ccu.msg".equals(reqMsg.getType())) {
                throw new IllegalArgumentException("Unsupported message type! Unexpected!");
            }
            // The correlator is read before the type byte, so the sender must write them in that
            // order.
            final DataInputStream dis = agent.getTrafficMonitor().monitor(reqMsg.getInput());
            final String correlator = StringStreamer.readString(dis);

            // read() returns -1 when the stream ends, so the -1 case means no type byte followed
            // the correlator.
            final int type = dis.read();
            if (agent.isDebugOn(CAT, 4)) agent.debug(CAT, "[PROCESS_MSG] Message received. Correlator: " + correlator + ", type: " + type);
            switch (type) {
                case -1:
                    agent.error(CAT, "Received -1 (error on the other side(?))!");
                    break;

                // All six response types take the same path: the type byte and the rest of the
                // stream go to the Response waiting under this correlator.
                case SYNC_MTP_IDS_RESP:
                    if (agent.isDebugOn(CAT, 4)) agent.debug(CAT, "[SYNC_MTP_IDS_RESP] Received. Correlator: " + correlator);
                    responseReceived(correlator, (byte) type, dis);
                    break;

                case SYNC_STATE_RESP:
                    if (agent.isDebugOn(CAT, 4)) agent.debug(CAT, "[SYNC_STATE_RESP] Received. Correlator: " + correlator);
                    responseReceived(correlator, (byte) type, dis);
                    break;

                case SYNC_MTP_INFO_RESP:
                    if (agent.isDebugOn(CAT, 4)) agent.debug(CAT, "[SYNC_MTP_INFO_RESP] Received. Correlator: " + correlator);
                    responseReceived(correlator, (byte) type, dis);
                    break;

                case SYNC_SET_ID_RESP:
                    if (agent.isDebugOn(CAT, 4)) agent.debug(CAT, "[SYNC_SET_ID_RESP] Received. Correlator: " + correlator);
                    responseReceived(correlator, (byte) type, dis);
                    break;

                case EVENT_RESP:
                    if (agent.isDebugOn(CAT, 4)) agent.debug(CAT, "[EVENT_RESP] Received. Correlator: " + correlator);
                    responseReceived(correlator, (byte) type, dis);
                    break;

                case EVENT_CUSTOM_SERIALIZER_RESP:
                    if (agent.isDebugOn(CAT, 4)) agent.debug(CAT, "[EVENT_CUSTOM_SERIALIZER_RESP] Received. Correlator: " + correlator);
                    responseReceived(correlator, (byte) type, dis);
                    break;

                case SYNC_REQ:
                    agent.debug(CAT, "[SYNC_REQ] Received.");
                    // Runs on the thread pool instead of the message thread. SYNC_RESP is reported
                    // on success and on failure.
                    agent.getTP().execute(new Runnable() {
                        public void run() {
                            try {
                                (new Synchronizer(agent)).sync(connection);
                                // A null result and null error together report success.
                                agent.getEventListener().result(SYNC_RESP, correlator, null, null);
                            } catch (Exception e) {
                                agent.error(CAT, "[SYNC_REQ] Error on requested sync launch.", e);
                                agent.getEventListener().result(SYNC_RESP, correlator, null, e);
                            }
                        }
                    }, "CU Agent - Requested Sync");
                    agent.debug(CAT, "[SYNC_REQ] Launched.");
                    break;

                // When setConfig returns true, the stored record of sent CU state is cleared;
                // flushAsync then runs after either outcome because it sits outside the try.
                case SET_CONFIG_REQ:
                    try {
                        final com.zalnoren.mprm.data.clientcu.Config config = new com.zalnoren.mprm.data.clientcu.Config();
                        config.readObject(dis);
                        if (agent.isDebugOn(CAT, 4)) agent.debug(CAT, "[SET_CONFIG_REQ] Received: " + config);
                        if (agent.setConfig(new Config(config, agent.getBC()), config)) {
                            agent.getStorage().cleanSentCUState();
                        }
                        agent.getEventListener().result(SET_CONFIG_RESP, correlator, null, null);
                        agent.debug(CAT, "[SET_CONFIG_REQ] Launched.");
                    } catch (Exception e) {
                        agent.getEventListener().result(SET_CONFIG_RESP, correlator, null, e);
                        agent.error(CAT, "[SET_CONFIG_REQ] Launch error.", e);
                    }
                    agent.getEventSender().flushAsync();
                    break;

                // Unlike SYNC_REQ, this sync runs on the message thread, so the next message waits
                // until it finishes.
                case SYNC_TYPE_REQ:
                    try {
                        final String cuType = StringStreamer.readString(dis);
                        if (agent.isDebugOn(CAT, 4)) agent.debug(CAT, "[SYNC_TYPE_REQ] Received: cuType: " + cuType);
                        (new Synchronizer(agent)).syncType(cuType, connection);
                        agent.getEventListener().result(SYNC_TYPE_RESP, correlator, null, null);
                        agent.debug(CAT, "[SYNC_TYPE_RESP] Launched.");
                    } catch (Exception e) {
                        agent.getEventListener().result(SYNC_TYPE_RESP, correlator, null, e);
                        agent.error(CAT, "[SYNC_TYPE_RESP] Launched.", e);
                    }
                    agent.getEventSender().flushAsync();
                    break;

                case SYNC_CU_REQ:
                    try {
                        final String cuType = StringStreamer.readString(dis);
                        final String cuId = StringStreamer.readString(dis);
                        if (agent.isDebugOn(CAT, 4)) agent.debug(CAT, "[SYNC_TYPE_REQ] Received: cu: " + cuType + "/" + cuId);
                        (new Synchronizer(agent)).syncCU(cuType, cuId, connection);
                        agent.getEventListener().result(SYNC_CU_RESP, correlator, null, null);
                        agent.debug(CAT, "[SYNC_CU_RESP] Launched.");
                    } catch (Exception e) {
                        agent.getEventListener().result(SYNC_CU_RESP, correlator, null, e);
                        agent.error(CAT, "[SYNC_TYPE_RESP] Launched.", e);
                    }
                    agent.getEventSender().flushAsync();
                    break;

                // These reads sit outside the inner try, so a read failure reaches the outer catch
                // and no INVOKE_RESP is reported for the correlator.
                case INVOKE_REQ:
                    final String cuType = StringStreamer.readString(dis);
                    final String cuId = StringStreamer.readString(dis);
                    final String actionId = StringStreamer.readString(dis);
                    final Object args = ObjectStreamer.readValue(dis);
                    if (agent.isDebugOn(CAT, 4)) agent.debug(CAT, "[INVOKE_REQ] Received: " + cuType + ":" + cuId + "->" + actionId + "(" + args + ")");
                    final ResultCallback rc = new ResultCallbackImpl(correlator);
                    try {
                        // The prefix checks come before the cuId check, so "$destroy" with a null
                        // cuId still goes to destroyControlUnit; "$create.x" passes actionId, not
                        // cuId, to createControlUnit. Find is the only branch that sets the result
                        // synchronously.
                        if (actionId.startsWith("$create.")) {
                            agent.getCUAdmin().createControlUnit(cuType, actionId, args, rc);
                        } else if (actionId.startsWith("$destroy")) {
                            agent.getCUAdmin().destroyControlUnit(cuType, cuId, rc);
                        } else if (cuId == null) {
                                rc.setResult(agent.getCUAdmin().findControlUnits(cuType, actionId, args));

                        } else /* cu action */ {
                            agent.getCUAdmin().invokeAction(cuType, cuId, actionId, args, rc);
                        }
                    } catch (Exception e) {
                        // Exceptions thrown while dispatching are reported through the same
                        // callback, as an INVOKE_RESP error.
                        rc.setError(e);
                    }
                    break;

                default:
                    // Caught by the outer catch below, which only logs it.
                    throw new IOException("Unsupported message type: " + type + "!");
            }

        } catch (Exception e) {
            agent.error(CAT, e);
        }
    }

    public void openChannel(Connection connection, Channel channel) {
    }

    public void connectionClosed(Connection connection, int reason) {
        // Locking the map keeps responseReceived and addListener out while every pending Response
        // is failed; a failure in one does not stop the rest.
        synchronized (listeners) {
            for (Iterator i = listeners.values().iterator(); i.hasNext();) {
                try {
                    ((Response) i.next()).connectionClosed();
                } catch (Exception e) {
                    agent.error(CAT, e);
                }
            }
            listeners.clear();
        }
        // The agent is told of the close only after all waiters have been released.
        agent.connectionClosed(connection, reason);
    }

    /*
     * ResultCallbackFactory
     */

    public ResultCallback getResultCallback(String correlator) {
        // Each call yields a new callback bound to the correlator, so results reach the event
        // listener as INVOKE_RESP.
        return new ResultCallbackImpl(correlator);
    }

    /*
    * Listeners
    */

    Response flushMessageSync(String correlator, Packet packet) throws IOException {
        // The listener is registered before the flush so that a response arriving quickly still
        // finds it.
        final Response listener = new Response();
        addListener(correlator, listener);
        if (agent.isDebugOn(CAT, 4)) agent.debug(CAT, "  correlator: " + correlator);
        try {
            packet.flushMessages();
            listener.waitFor();
        } finally {
            // A response removes it; a failed flush or a timeout leaves it to this.
            listeners.remove(correlator);
        }
        // A non-null error, whether read from the response or set by connectionClosed, becomes an
        // IOException; otherwise the caller reads getType and getInput.
        if (listener.error != null) {
            throw new IOException(listener.error);
        }
        return listener;
    }

    /**
     * type -1 means no answer yet; response and connectionClosed change the state under this
     * object's monitor and wake waitFor.
     */
    public class Response {
        private byte type = -1;
        private String error;
        private byte[] rest;

        int getType() {
            return type;
        }

        synchronized void connectionClosed() {
            error = "Connection closed!";
            type = -1;
            notifyAll();
        }

        String getError() {
            return error;
        }

        DataInputStream getInput() {
            return new DataInputStream(new ByteArrayInputStream(rest));
        }

        /**
         * Milliseconds from the system property, 60000 by default, read when each Response is
         * created.
         */
        private final long timeout = Long.parseLong(System.getProperty("mprm.ccu.eventSenderTimeout", "60000"));

        synchronized void waitFor() throws IOException {
            // Example: timeout 60000 and start at 1000 gives a deadline of 61000 and a first wait
            // of 60005; the loop recomputes the wait after every wakeup, so spurious or early
            // wakeups do not shorten the limit.
            final long timeoutTime = System.currentTimeMillis() + timeout;
            while (type == -1 && error == null) {
                long wait = timeoutTime - System.currentTimeMillis() + 5;
                if (wait <= 0) break;
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before it is turned into an
                    // InterruptedIOException, so callers up the stack still see it.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Interrupted!");
                }
            }
            // Reached without an answer only by the deadline; a close sets the error and so leaves
            // without "Timeout!".
            if (type == -1 && error == null) throw new IOException("Timeout!");
        }

        private synchronized void response(byte type, DataInputStream dis) {
            try {
                // The error string comes first in every response and may be null; any bytes after
                // it are copied into rest.
                error = StringStreamer.readString(dis);
                // Reading one byte separates an empty remainder from a non-empty one, which is
                // then copied in 128-byte chunks so getInput can re-read it later after the
                // message thread has moved on.
                final int next = dis.read();
                if (next == -1) {
                    rest = new byte[0];
                } else {
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    baos.write(next);
                    final byte[] buff = new byte[128];
                    int read;
                    while ((read = dis.read(buff)) != -1) {
                        baos.write(buff, 0, read);
                    }
                    rest = baos.toByteArray();
                }
            } catch (IOException e) {
                agent.error(CAT, e);
                // A read failure becomes the error, and type is still set and waiters notified, so
                // the caller does not sit until the timeout.
                error = "Can't read! " + e.toString();
            }
            this.type = type;
            notifyAll();
        }
    }

    /**
     * Correlator to waiting Response; Hashtable locks each call, and connectionClosed also locks
     * it to iterate. A duplicate correlator replaces the earlier Response, which then ends only by
     * its timeout.
     */
    private final Map listeners = new Hashtable();

    void addListener(String correlator, Response listener) {
        listeners.put(correlator, listener);
    }

    private void responseReceived(String correlator, byte type, DataInputStream dis) {
        final Response listener;
        // Removing on arrival delivers each response at most once; a response arriving after the
        // timeout finds nothing and is only warned about.
        listener = (Response) listeners.remove(correlator);
        if (listener == null) {
            agent.warn(CAT, "Received event reponse without listener! Correlator: " + correlator + "!");
        } else {
            listener.response(type, dis);
        }
    }

    /**
     * Reports an INVOKE_REQ outcome, possibly later and from another thread, under the correlator
     * it was created with.
     */
    private final class ResultCallbackImpl implements ResultCallback {
        private final String correlator;

        private ResultCallbackImpl(final String correlator) {
            this.correlator = correlator;
        }

        public void setResult(final Object result) {
            // The result goes out with a null error, which marks success.
            agent.getEventListener().result(INVOKE_RESP, correlator, result, null);
            if (agent.isDebugOn(CAT, 4)) agent.debug(CAT, "Launched. Result: " + result);
        }

        public void setError(final Exception error) {
            // The error goes out with a null result and is also logged.
            agent.getEventListener().result(INVOKE_RESP, correlator, null, error);
            agent.error(CAT, "[INVOKE_RESP] Launch error.", error);
        }

        public String getId() {
            // Returns the correlator, so the id matches the one the request arrived with.
            return correlator;
        }
    }
}
