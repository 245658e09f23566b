/*
 * Runs as an OSGi bundle that tracks five framework services, registers itself with the
 * communication service as a message handler, and keeps one ConnectionServingState per Connection.
 * Each incoming message is passed to DataSerialization together with that connection's state. The
 * bundle is also a ManagedService under pid "cuagent.bind.pid", and its properties decide whether
 * a network binding is opened and on which transport and port. start must run first: it builds the
 * managed-types filter, registers the configuration service and then calls init, which wires up
 * the services. The states table, bindProps and the binding/bindURL pair are shared across these
 * paths.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.net.message.Binding;
import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.welnetra.services.cu.ControlUnitAdmin;
import org.welnetra.services.metatype.MetaDataManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Plays several framework roles at once: activator, message handler, close listener, service
 * listener and configuration target, so all callbacks land on this one object.
 */
public class ManagementAgent implements BundleActivator, MessageHandler, CloseListener, ServiceListener, MessageConstants, ManagedService {

    /**
     * Names a system property that holds an OSGi filter; control unit types are matched against it
     * under the key "mbs.control.type".
     */
    public static final String MANAGED_TYPES_PROP = "cuagent.types.filter";
    /**
     * Matches any type, because it only requires that "mbs.control.type" is present.
     */
    public static final String DEFAULT_TYPES_FILTER = "(mbs.control.type=*)";
    /**
     * Set once in start and only read afterwards, by isManagedType and getManagedTypesFilter.
     */
    private Filter managedTypesFilter;
    /**
     * Matches registrations of any of the five tracked service interfaces, so serviceChanged
     * receives events only for those.
     */
    private static final String serviceFilter = "(|(objectClass=" + ThreadPoolManager.class.getName()
            + ")(objectClass=" + Timer.class.getName() + ")(objectClass=" + MetaDataManager.class.getName()
            + ")(objectClass=" + ControlUnitAdmin.class.getName() + ")(objectClass="
            + CommunicationService.class.getName() + "))";
    private Log log;
    private BundleContext bc;
    /**
     * Maps each Connection to its serving state; created lazily and accessed under this object's
     * monitor in getState and closeState.
     */
    private Hashtable states;
    private ThreadPoolManager thPool;
    private Timer timer;
    private MetaDataManager mdManager;
    private ControlUnitAdmin cuAdmin;
    private CommunicationService cs;
    /**
     * Pools shared with package code; stop clears all three.
     */
    ObjectPool vectors = new ObjectPool(Vector.class, 10, 1);
    ObjectPool dicts = new ObjectPool(Hashtable.class, 10, 1);
    ObjectPool cuInfos = new ObjectPool(CUInfo.class, 10, 1);
    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case.
     */
    boolean debug = Boolean.getBoolean("cuagent.debug");
    private ServiceRegistration bindConfigReg;
    private ClientCUCommandInterpreter customCommInterpreter;
    /**
     * bindURL holds the URL of the open binding, so bind can skip rebinding when nothing changed.
     */
    private Binding binding;
    private String bindURL;
    /**
     * Current binding configuration: start fills in the defaults, and updated overwrites only the
     * keys it receives.
     */
    private Dictionary bindProps;
    /**
     * Scratch dictionary reused by isManagedType; it is locked on itself because concurrent
     * callers share it.
     */
    private Hashtable temp = new Hashtable(1, 2.0F);

    /**
     * Starts this bundle.
     * @param bc BundleContext
     * @throws Exception
     */
    public void start(BundleContext bc) throws Exception {

        this.bc = bc;
        log = new Log(bc);

        String managedTypesFilterProp = System.getProperty(MANAGED_TYPES_PROP, DEFAULT_TYPES_FILTER);
        try {
            managedTypesFilter = bc.createFilter(managedTypesFilterProp);
        } catch (InvalidSyntaxException ise) {
            if (getDebug()) {
                System.out.println(ise);
                log("Failed to parse manged types filter: " + managedTypesFilterProp, ise);
            }
            managedTypesFilter = bc.createFilter(DEFAULT_TYPES_FILTER);
        }


        bindProps = new Hashtable(4, 2.0F);
        bindProps.put("service.pid", "cuagent.bind.pid");
        // Binding starts disabled, so no port is opened until configuration sets "cuagent.bind" to
        // true.
        bindProps.put("cuagent.bind", new Boolean(false));
        bindProps.put("cuagent.transport", "tcp");
        bindProps.put("cuagent.port", "1501");
        // register configurator
        bindConfigReg = bc.registerService(ManagedService.class.getName(), this, bindProps);
        bindConfigReg.setProperties(bindProps);

        // Runs after registration, so bind sees the default bindProps even if no configuration has
        // arrived yet.
        init();
    }

    /**
     * Stops this bundle.
     * @param bc BundleContext
     * @throws Exception
     */
    public synchronized void stop(BundleContext bc)
            throws Exception {

        // Assumes start completed, because init is what creates the interpreter.
        customCommInterpreter.down();
        // The binding is closed before the handler is unregistered, and only then are the open
        // connection states closed.
        closeBinding();

        if (cs != null) {
            cs.unregisterMessageHandler(this);
            cs = null;
        }

        if (states != null) {
            ConnectionServingState state;
            Enumeration e = states.elements();
            while (e.hasMoreElements()) {
                state = (ConnectionServingState) e.nextElement();
                state.close();
            }
        }

        bc.removeServiceListener(this);

        // Pools are cleared last, after every state that might use them has been closed.
        cuInfos.clear();
        dicts.clear();
        vectors.clear();
    }

    /**
     * Inits all needed settings.
     */
    private void init() {
        try {
            // The listener is added before the lookups, so a service registered while they run
            // still reaches serviceChanged.
            bc.addServiceListener(this, serviceFilter);
        } catch (InvalidSyntaxException ise) {
            log.error(null, ise);
        }

        // Each service is optional here; a missing one stays null until a REGISTERED event
        // supplies it.
        ServiceReference ref = bc.getServiceReference(ThreadPoolManager.class.getName());
        if (ref != null) {
            thPool = (ThreadPoolManager) bc.getService(ref);
        }

        ref = bc.getServiceReference(Timer.class.getName());
        if (ref != null) {
            timer = (Timer) bc.getService(ref);
        }

        ref = bc.getServiceReference(MetaDataManager.class.getName());
        if (ref != null) {
            mdManager = (MetaDataManager) bc.getService(ref);
        }

        ref = bc.getServiceReference(ControlUnitAdmin.class.getName());
        if (ref != null) {
            cuAdmin = (ControlUnitAdmin) bc.getService(ref);
        }

        ref = bc.getServiceReference(CommunicationService.class.getName());
        if (ref != null) {
            cs = (CommunicationService) bc.getService(ref);
        }


        // Handler registration and binding need the communication service; bind itself still
        // honours the "cuagent.bind" flag.
        if (cs != null) {
            cs.registerMessageHandler(this, getMessageTypes());
            bind();
        }

        customCommInterpreter = new ClientCUCommandInterpreter(this);
    }

    /**
     * Obtains the message types handled by this cu agent: the CU_PROTOCOL_REQ
     * constant, "mbsa.cup.msg" and any comma separated types from the given System property.
     * @return String[] the types of managed messages
     */
    private String[] getMessageTypes() {
        // Builds the list in a fixed order, with the two built-in types first. Example: property
        // "a,b" gives {"mbs.cup.msg", "mbsa.cup.msg", "a", "b"}. Tokens are not trimmed, so "a, b"
        // keeps " b" with its leading space. Duplicates are not removed.
        String configProp = "mbs.cuagent.msgs";
        String configged = System.getProperty(configProp);
        Vector msgs = new Vector();
        msgs.addElement(CU_PROTOCOL_REQ);
        msgs.addElement("mbsa.cup.msg");
        if (configged != null) {
            try {
                StringTokenizer st = new StringTokenizer(configged, ",");
                while (st.hasMoreTokens()) {
                    msgs.addElement(st.nextToken());
                }
            } catch (Throwable t) {
                log.error(t.toString(), t);
            }
        }
        String[] result = new String[msgs.size()];
        msgs.copyInto(result);
        return result;
    }

    /**
     * Closes the serving state of the given connection.
     * @param connection Connection
     * @param reason int
     */
    public void connectionClosed(Connection connection, int reason) {
        // The reason code is ignored; every close, whatever the cause, discards the connection's
        // state.
        closeState(connection);
    }

    /**
     * @param connection Connection
     * @param channel Channel
     * @see com.zalnoren.mprm.net.message.MessageHandler
     */
    public void openChannel(Connection connection, Channel channel) {
    }

    /**
     * Handle messages from channel.
     * @param connection Connection
     * @param message Message
     * @param response Packet
     * @see com.zalnoren.mprm.net.message.MessageHandler
     */
    public void processMessage(Connection connection, Message message, Packet response) {
        try {
            // getState creates the state on the first message from a connection, so no setup is
            // needed in openChannel.
            DataSerialization.readMessage(message, getState(connection), response);
        } catch (Throwable e) {
            // Any failure, including Errors, is caught and logged, so one bad message does not
            // propagate back to the communication service.
            dump(e);
            log("[CU Agent] Failed to process message.", e);
        }
    }

    /**
     * Returns the ConnectionServingState for the given Connection or
     * creates new one if needed.
     * @param connection Connection
     * @return ConnectionServingState
     */
    private synchronized ConnectionServingState getState(Connection connection) {
        if (states == null) {
            states = new Hashtable();
        }
        ConnectionServingState state = (ConnectionServingState) states.get(connection);
        if (state == null) {
            state = new ConnectionServingState(this, connection);
            states.put(connection, state);
        }
        return state;
    }

    /**
     * Closes the ConnectionServingState for the given Connection
     * if it exists.
     * @param connection Connection
     */
    private synchronized void closeState(Connection connection) {
        if (states == null) {
            return;
        }
        // The entry is removed before it is closed, so a later message from the same connection
        // gets a fresh state.
        ConnectionServingState state = (ConnectionServingState) states.remove(connection);
        if (state != null) {
            state.close();
        }
    }

    /**
     * Writes a common response message for a given request into the packet.
     * @param requestId String
     * @param exception Exception
     * @param responseType int
     * @param respType String
     * @param packet Packet
     */
    void sendCommonMessage(String requestId, Exception exception, int responseType, String respType, Packet packet) {
        try {
            // Failures while writing the response are only logged; the caller is not told.
            DataSerialization.createCommonMessage(responseType, requestId, exception, respType, packet);
        } catch (Exception e) {
            dump(e);
            log(null, e);
        }
    }

    /**
     * Checks if the framework is stopping.
     * <p/>
     * The method gets the state of the system bundle from the bundle context.
     *
     * @return true if the system bundle is stopping, otherwise false.
     */
    public boolean isFrameworkStopping() {
        // Bundle id 0 is the OSGi system bundle, whose STOPPING state marks framework shutdown.
        Bundle sysBundle = bc.getBundle(0);
        return sysBundle.getState() == Bundle.STOPPING;
    }

    ThreadPoolManager getThPool() {
        return thPool;
    }

    Timer getTimer() {
        return timer;
    }

    /**
     * Throws instead of returning null, so callers get a clear error when the service is absent.
     */
    ControlUnitAdmin cuAdmin()
            throws Exception {
        if (cuAdmin == null) {
            throw new Exception("ControlUnitAdmin service is not avaialable.");
        }
        return cuAdmin;
    }

    MetaDataManager getMetaDataManager()
            throws Exception {
        if (mdManager == null) {
            throw new Exception("MetaDataManager service is not avaialable.");
        }
        return mdManager;
    }

    BundleContext getBundleContext() {
        return bc;
    }

    public void serviceChanged(ServiceEvent event) {
        ServiceReference ref = event.getServiceReference();
        // Only the first objectClass entry is compared, so a service whose tracked interface is
        // not listed first is not recognised.
        String serviceName = ((String[]) ref.getProperty("objectClass"))[0];

        switch (event.getType()) {
            case ServiceEvent.REGISTERED: {
                if (ThreadPoolManager.class.getName().equals(serviceName)) {
                    thPool = (ThreadPoolManager) bc.getService(ref);

                    break;
                } else if (Timer.class.getName().equals(serviceName)) {
                    timer = (Timer) bc.getService(ref);

                    break;
                } else if (MetaDataManager.class.getName().equals(serviceName)) {
                    mdManager = (MetaDataManager) bc.getService(ref);

                    break;
                } else if (ControlUnitAdmin.class.getName().equals(serviceName)) {
                    cuAdmin = (ControlUnitAdmin) bc.getService(ref);

                    break;
                } else if (CommunicationService.class.getName().equals(serviceName)) {
                    // A newly registered communication service gets the handler and a fresh
                    // binding built from the current bindProps.
                    cs = (CommunicationService) bc.getService(ref);
                    cs.registerMessageHandler(this, getMessageTypes());
                    bind();

                    break;
                }
                break;
            }
            case ServiceEvent.UNREGISTERING: {
                if (ThreadPoolManager.class.getName().equals(serviceName)) {
                    thPool = null;

                    break;
                } else if (Timer.class.getName().equals(serviceName)) {
                    timer = null;

                    break;
                } else if (MetaDataManager.class.getName().equals(serviceName)) {
                    mdManager = null;

                    break;
                } else if (ControlUnitAdmin.class.getName().equals(serviceName)) {
                    cuAdmin = null;

                    break;
                } else if (CommunicationService.class.getName().equals(serviceName)) {
                    // The binding goes with the service; bind() makes a new one when one registers.
                    closeBinding();
                    // Runs on the old service object before the field is cleared.
                    cs.unregisterMessageHandler(this);
                    cs = null;

                    break;
                }
            }
        }

    }

    /**
     * Establishes network binding using the communication service.
     */
    private synchronized void bind() {
        // The flag must be a Boolean; start and updated store only Boolean values under this key.
        boolean bind = ((Boolean) bindProps.get("cuagent.bind")).booleanValue();

        if (!bind) {
            closeBinding();
            return;
        }

        if (cs != null) {
            String transport = (String) bindProps.get("cuagent.transport");
            String port = (String) bindProps.get("cuagent.port");
            String url = null;
            try {
                url = transport + "://:" + port;
                // An unchanged URL keeps the existing binding, so an update that leaves transport
                // and port the same does not reopen it.
                if (!url.equals(bindURL)) {
                    closeBinding();
                    binding = cs.bind(url);
                    // bindURL is set only after cs.bind succeeds. On failure closeBinding has
                    // already cleared it, so the next bind call tries again.
                    bindURL = url;
                    if (getDebug()) {
                        System.out.println("binding... url->" + url);
                    }
                }
            } catch (Exception ioe) {
                if (getDebug()) {
                    ioe.printStackTrace();
                }
                log("Control Unit Agent failed to bind communication at: " + url, ioe);
            }
        }
    }

    /**
     * Closes binding if it exists.
     */
    private void closeBinding() {
        // Errors from close are ignored, and the fields are cleared regardless, so the agent never
        // keeps a stale binding reference.
        try {
            if (binding != null) {
                binding.close();
            }
        } catch (Throwable t) {
        }

        binding = null;
        bindURL = null;
    }

    /**
     * Updates binding when its properties are changed.
     * @param newProps Dictionary
     * @throws ConfigurationException
     */
    public void updated(Dictionary newProps)
            throws ConfigurationException {
        dump("----> UPDATED: newProps " + newProps);
        // A null dictionary means there is no configuration yet; the current bindProps stay
        // unchanged and no rebind happens.
        if (newProps == null) {
            return;
        }

        String currentProp = null;
        try {
            // currentProp records which key is being read, so a failed cast is reported under that
            // property. For example, a port given as an Integer yields a ConfigurationException
            // for "cuagent.port".
            currentProp = "cuagent.bind";
            Boolean flag = (Boolean) newProps.get(currentProp);
            if (flag != null) {
                bindProps.put(currentProp, flag);
            }
            currentProp = "cuagent.transport";
            String transport = (String) newProps.get(currentProp);
            if (transport != null) {
                bindProps.put(currentProp, transport);
            }
            currentProp = "cuagent.port";
            String port = (String) newProps.get(currentProp);
            if (port != null) {
                bindProps.put(currentProp, port);
            }

        } catch (Exception e) {
            throw new ConfigurationException(currentProp, e.getMessage(), e);
        }

        // Republishes the merged properties on the registration, so they show the values actually
        // in use.
        if (bindConfigReg != null) {
            bindConfigReg.setProperties(bindProps);
        }

        //restart binding
        bind();
    }

    void dump(String s) {
        if (debug) {
            System.out.println(s);
        }
    }

    void dump(Throwable t) {
        if (debug) {
            t.printStackTrace();
        }
    }

    void dump(Object o) {
        dump(o.toString());
    }

    /**
     * Logs the given error message.
     * @param s String
     * @param e Throwable
     */
    void log(String s, Throwable e) {
        // A null message is replaced by the throwable's own text, so every log entry has a
        // message.
        s = s != null ? s : e.toString();
        log.error(s, e);
    }

    /**
     * Logs the given warning message.
     * @param s String
     */
    void log(String s) {
        log.warning(s, null);
    }

    boolean getDebug() {
        return debug;
    }

    public Filter getManagedTypesFilter() {
        return managedTypesFilter;
    }

    public boolean isManagedType(String cuType) {
        boolean match;
        synchronized (temp) {
            // The dictionary is reset on each call, so it holds exactly one key. With the default
            // filter any non-null type matches, and a null type makes Hashtable.put throw.
            temp.clear();
            temp.put("mbs.control.type", cuType);
            match = managedTypesFilter.match(temp);
        }
        return match;
    }
}
