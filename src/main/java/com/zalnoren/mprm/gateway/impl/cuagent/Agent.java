/*
 * Runs the client control-unit agent as an OSGi bundle activator: it publishes a control-unit
 * admin service, a message handler and a sync plugin, and relays control-unit state changes
 * through an event listener, an event sender and a storage. start builds these in dependency order
 * (storage and config first, then the registered services, then the tracked framework services,
 * then the event listener), and stop releases them in roughly reverse order. Tracked services such
 * as the thread pool and timer live in volatile fields that serviceChanged may set or clear at any
 * time, so callers read them once and check for null. Polling is driven by Poller instances tied
 * to one config snapshot, and state interfaces are resolved from metatype providers and cached per
 * type or type and version.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.common.ManagementException;
import com.zalnoren.mprm.data.clientcu.spi.EventSerializer;
import com.zalnoren.mprm.gateway.agent.ManagementAgentExtSyncPlugin;
import com.zalnoren.mprm.gateway.impl.cuadmin.ControlUnitAdminImpl;
import com.zalnoren.mprm.gateway.impl.cuagent.match.MatchDict;
import com.zalnoren.mprm.gateway.impl.cuagent.ps.InMemoryStorage;
import com.zalnoren.mprm.gateway.impl.cuagent.ps.PersistentStorage;
import com.zalnoren.mprm.gateway.impl.cuagent.ps.Storage;
import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.util.hash.HashObjIntNS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.welnetra.services.cu.ControlUnitAdmin;
import org.welnetra.services.cu.async.ControlUnitAdminASync;
import org.welnetra.services.cu.async.spi.ResultCallbackFactory;
import org.welnetra.services.metatype.AttributeDefinitionEx;
import org.welnetra.services.metatype.MetaDataManager;
import org.welnetra.services.metatype.MetaDataPlugin;
import org.welnetra.services.metatype.MetaTypeProviderExtern;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

public class Agent implements ManagementAgentExtSyncPlugin, Debug, BundleActivator, ServiceListener,
		SynchronousBundleListener, CloseListener {
	public static final String MANAGED_TYPES_PROP = "cuagent.types.filter";
	public static final String DEFAULT_TYPES_FILTER = "(mbs.control.type=*)";
	private volatile BundleContext bc;
	private volatile ThreadPoolManager thPool;
	private volatile Timer timer;
	private volatile MetaDataManager mdManager;
	private volatile EventSerializer eventSerializer;
	private volatile Connection connection;
	private volatile ServiceRegistration cuAdminSReg;
	private volatile ServiceRegistration syncPluginSReg;
	private volatile ServiceRegistration resultCallbackFactorySReg;
	/**
	 * Maps a type key (the type alone, or type plus version) to its resolved state-variable names;
	 * getStateInterface fills it, including entries for supertypes reached by recursion.
	 */
	private final Map staticInterfaceCache = new Hashtable();
	private volatile boolean isFWStopping;
	private volatile ControlUnitAdminImpl cuAdmin;
	private volatile Storage ps;
	private volatile Config config;
	private volatile Handler handler;
	private volatile EventSender eventSender;
	private volatile EventListener eventListener;
	private volatile ClientCUCommandInterpreter customCommInterpreter;
	/**
	 * Base-36 start time plus a dot, so correlators from genCorrelator differ from those of a
	 * previous run as long as the clock has moved on.
	 */
	private final String prefix = Long.toString(System.currentTimeMillis(), 36) + '.';
	private int counter = 0;
	private volatile TrafficMonitor trafficMonitor;
	/**
	 * Guards flushPendingStateChanges and is handed out by getSyncMonitor, so other code can take
	 * the same lock.
	 */
	private final Object syncMonitor = new Object();
	private final Object mtpMonitor = new Object();
	private volatile ServiceRegistration handlerSReg;
	/**
	 * Reused by syncState for as long as its connection stays open; getPacket prefers it over a
	 * fresh packet.
	 */
	private volatile Packet syncPacket;
	private volatile Log log;
	private static final String CAT_POOLER = "CUAGENT.POOLER";

	/**
	 * Produces prefix plus a running count, e.g. "k3x9a1.0", then "k3x9a1.1"; the lock on prefix
	 * keeps two callers from reading the same counter value.
	 */
	String genCorrelator() {
		synchronized (this.prefix) {
			return this.prefix + this.counter++;
		}
	}

	public void start(BundleContext bc) {
		this.bc = bc;
		this.log = new Log(bc);
		this.trafficMonitor = new TrafficMonitor(bc);

		// The system property mprm.ccu.storage set to inMem (any case) selects in-memory storage;
		// any other value, or none, selects persistent storage.
		ps = ("inMem".equalsIgnoreCase(System.getProperty("mprm.ccu.storage")) ? new InMemoryStorage(this)
				: new PersistentStorage(this));

		try {
			com.zalnoren.mprm.data.clientcu.Config config = ps.getConfig();
			if (config != null) {
				this.config = new Config(config, bc);
			}
			if (isDebugOn("CUAGENT", 3))
				info("CUAGENT", "Sets config: " + config);
		} catch (Exception e) {
			error("CUAGENT", e);
		}

		// When the stored config is missing or failed to load, a config that manages no
		// control-unit types is used, so the agent runs but reports nothing.
		if (this.config == null) {
			this.config = new Config() {
				public boolean isManagedType(String cuType) {
					return false;
				}
			};
			if (isDebugOn("CUAGENT", 3))
				info("CUAGENT", "Sets default config: " + this.config);
		}

		cuAdmin = createCUAdmin0(bc);

		Dictionary props = new Hashtable(1, 1.0F);
		props.put("MetaData", new String[] { "Control-Unit" });

		// One object serves three interfaces; the MetaData property marks it as a metadata plugin
		// for the Control-Unit kind.
		cuAdminSReg = bc.registerService(new String[] { ControlUnitAdmin.class.getName(),
				ControlUnitAdminASync.class.getName(), MetaDataPlugin.class.getName() }, cuAdmin, props);

		handler = createHandler0();

		resultCallbackFactorySReg = bc.registerService(ResultCallbackFactory.class.getName(), handler, null);

		eventSender = new EventSender(this);

		try {
			// The listener is added before the current references are looked up, so a service
			// registered in between still reaches serviceChanged instead of being missed.
			bc.addServiceListener(this, new StringBuilder().append("(|(objectClass=")
					.append(ThreadPoolManager.class.getName()).append(')').append('(').append("objectClass")
					.append('=').append(Timer.class.getName()).append(')').append('(').append("objectClass")
					.append('=').append(MetaDataManager.class.getName()).append(')').append('(').append("objectClass")
					.append('=').append(EventSerializer.class.getName()).append(')').append(')').toString());
		} catch (InvalidSyntaxException ise) {
			this.log.error(null, ise);
		}

		ServiceReference ref = bc.getServiceReference(ThreadPoolManager.class.getName());
		if (ref != null) {
			thPool = ((ThreadPoolManager) bc.getService(ref));
		}
		ref = bc.getServiceReference(Timer.class.getName());
		if (ref != null) {
			timer = ((Timer) bc.getService(ref));
		}
		ref = bc.getServiceReference(MetaDataManager.class.getName());
		if (ref != null) {
			mdManager = ((MetaDataManager) bc.getService(ref));
		}
		ref = bc.getServiceReference(EventSerializer.class.getName());
		if (ref != null) {
			eventSerializer = ((EventSerializer) bc.getService(ref));
		}

		customCommInterpreter = new ClientCUCommandInterpreter(this);

		bc.addBundleListener(this);

		// Bundle 0 is the system bundle; no event listener is created while the framework is
		// shutting down, either because bundleChanged already saw it or because its state says so.
		if ((!isFWStopping) && (bc.getBundle(0L).getState() != Bundle.STOPPING)) {
			eventListener = createEventListener0();
		}
		// Starts sending any changes that storage kept from before, without waiting for a
		// connection sync.
		eventSender.flushAsync();

		// Registered last, so syncState cannot be called before the handler, sender and listener
		// exist.
		this.syncPluginSReg = this.bc.registerService(ManagementAgentExtSyncPlugin.class.getName(), this, null);
	}

	protected ControlUnitAdminImpl createCUAdmin0(BundleContext bc) {
		return new ControlUnitAdminImpl(bc, this);
	}

	/**
	 * Registers the handler for messages of type mprm.ccu.msg and records the registration so stop
	 * can withdraw it.
	 */
	protected Handler createHandler0() {
		Handler handler = new Handler(this);

		Dictionary props = new Hashtable();
		props.put("mprm.message.type", new String[] { "mprm.ccu.msg" });
		handlerSReg = bc.registerService(MessageHandler.class.getName(), handler, props);

		return handler;
	}

	protected EventListener createEventListener0() {
		return new EventListener(this);
	}

	/**
	 * Withdraws the sync plugin first so no new sync starts, then stops event intake before
	 * closing the sender, and closes storage and the log last because earlier steps may still
	 * write to them.
	 */
	public void stop(BundleContext bc) {
		if (this.syncPluginSReg != null) {
			this.syncPluginSReg.unregister();
			this.syncPluginSReg = null;
		}

		bc.removeServiceListener(this);

		EventListener eventListener;
		// Swapping the field to null under the lock means that, of stop and bundleChanged, only
		// the one that sees it non-null closes the listener.
		synchronized (this) {
			eventListener = this.eventListener;
			this.eventListener = null;
		}
		if (eventListener != null) {
			eventListener.close();
		}

		eventSender.close();

		if (handlerSReg != null) {
			handlerSReg.unregister();
			handlerSReg = null;
		}

		customCommInterpreter.down();

		if (resultCallbackFactorySReg != null) {
			resultCallbackFactorySReg.unregister();
			resultCallbackFactorySReg = null;
		}
		handler = null;

		if (cuAdminSReg != null) {
			cuAdminSReg.unregister();
			cuAdminSReg = null;
		}
		if (cuAdmin != null) {
			cuAdmin.finish();
			cuAdmin = null;
		}
		config = null;

		trafficMonitor.close();
		trafficMonitor = null;
		ps.stop();
		log.close();
	}

	/**
	 * Keeps the old packet unless it is missing or its connection is gone or closed; the
	 * connection is recorded before Synchronizer runs so getPacket and getConnection see it during
	 * the sync.
	 */
	public void syncState(Connection connection) throws Exception {
		debug("CUAGENT", "Synchronizing state ...");
		synchronized (this) {
			if ((syncPacket == null) || (syncPacket.getConnection() == null) || (syncPacket.getConnection().isClosed())) {
				syncPacket = connection.createPacket(false);
			}
		}
		this.connection = connection;
		new Synchronizer(this).sync(connection);
		debug("CUAGENT", "State synchronized.");
	}

	/**
	 * The listener is suspended so no new state changes are queued while the pending ones are
	 * flushed synchronously. An async flush is scheduled afterwards to cover anything left over.
	 * While the framework stops there is no listener, and the pending changes are flushed alone.
	 */
	public void flushPendingStateChanges() {
		synchronized (this.syncMonitor) {
			EventListener eventListener = getEventListener();
			if (eventListener != null)
				eventListener.suspend(true);
			try {
				getEventSender().flush(true);
			} finally {
				if (eventListener != null)
					eventListener.suspend(false);
				getEventSender().flushAsync();
			}
		}
	}

	/**
	 * Stores or clears the tracked service by the first objectClass name; a REGISTERED event
	 * replaces the held reference with the new one.
	 */
	public void serviceChanged(ServiceEvent event) {
		ServiceReference ref = event.getServiceReference();
		String serviceName = ((String[]) ref.getProperty("objectClass"))[0];
		switch (event.getType()) {
		// Only the first objectClass entry identifies the service.
		case ServiceEvent.REGISTERED:
			if (ThreadPoolManager.class.getName().equals(serviceName)) {
				thPool = ((ThreadPoolManager) bc.getService(ref));
			} else if (Timer.class.getName().equals(serviceName)) {
				timer = ((Timer) bc.getService(ref));
				// With a positive PERIODIC_FLUSH_ASYNC the sender is put on the new timer as a
				// periodic listener.
				if (EventSender.PERIODIC_FLUSH_ASYNC > 0) {
					timer.addNotifyListener(eventSender, 5, 0, 0L, 0);
				}
				// It also takes over the current config's polling, which setConfig leaves to it
				// while there is no timer.
				Poller poller = new Poller();
				Object[][] pollPeriods = poller.config.getPollPeriods();
				if (pollPeriods != null)
					schedulePolls(timer, poller, pollPeriods);
			} else if (MetaDataManager.class.getName().equals(serviceName)) {
				mdManager = ((MetaDataManager) bc.getService(ref));
			} else if (EventSerializer.class.getName().equals(serviceName)) {
				eventSerializer = ((EventSerializer) bc.getService(ref));
			}
			break;
		case ServiceEvent.UNREGISTERING:
			if (ThreadPoolManager.class.getName().equals(serviceName)) {
				thPool = null;
			} else if (Timer.class.getName().equals(serviceName)) {
				timer = null;
			} else if (MetaDataManager.class.getName().equals(serviceName)) {
				mdManager = null;
			} else if (EventSerializer.class.getName().equals(serviceName)) {
				eventSerializer = null;
			}
			break;
		}
	}

	public void bundleChanged(BundleEvent event) {
		// On the system bundle stopping, the flag stops new listeners from being created and the
		// current one is detached and closed.
		if ((event.getType() == BundleEvent.STOPPING) && (event.getBundle().getBundleId() == 0L)) {
			isFWStopping = true;

			EventListener eventListener;
			synchronized (this) {
				eventListener = this.eventListener;
				this.eventListener = null;
			}
			if (eventListener != null)
				eventListener.close();
		}
	}

	/**
	 * Drops the connection so getPacket returns null without a sync packet, and discards storage
	 * events that only make sense while online.
	 */
	public void connectionClosed(Connection connection, int reason) {
		debug("CUAGENT", "Connection closed.");
		this.connection = null;
		ps.clearOnlineOnlyEvents();
	}

	/**
	 * Without a thread pool the task runs on a new plain thread rather than being dropped.
	 */
	public void execute(Runnable runnable, String name) {
		ThreadPoolManager thPool = getTP();
		if (thPool != null)
			thPool.execute(runnable, name);
		else
			new Thread(runnable, name).start();
	}

	public BundleContext getBC() {
		return bc;
	}

	ThreadPoolManager getTP() {
		return thPool;
	}

	Timer getTimer() {
		return timer;
	}

	Storage getStorage() {
		return ps;
	}

	TrafficMonitor getTrafficMonitor() {
		return trafficMonitor;
	}

	/**
	 * Unlike the other getters this one throws instead of returning null, so metatype lookups fail
	 * with a clear message.
	 */
	MetaDataManager getMetaDataManager() throws ManagementException {
		if (mdManager == null) {
			throw new ManagementException("MetaDataManager service is not avaialable.");
		}
		return mdManager;
	}

	ControlUnitAdminASync getCUAdmin() {
		return cuAdmin;
	}

	EventSerializer getEventSerializer() {
		return eventSerializer;
	}

	Object getSyncMonitor() {
		return syncMonitor;
	}

	Object getMTPMonitor() {
		return mtpMonitor;
	}

	/**
	 * The new config is stored before the Poller is built, because Poller captures the config
	 * current at construction; pollers of the old config then find a mismatch on their next tick
	 * and remove themselves. Returns true when the policy differs from the old one, and also when
	 * anything fails, so callers treat an error as a change.
	 */
	boolean setConfig(Config config, com.zalnoren.mprm.data.clientcu.Config configData) {
		try {
			Config oldConfig = this.config;
			this.config = config;
			Object[][] pollPeriods = this.config.getPollPeriods();

			TimerListener poller;
			// A null or empty poll list creates no poller, so nothing new is scheduled.
			if ((pollPeriods != null) && (pollPeriods.length != 0))
				poller = new Poller();
			else {
				poller = null;
			}

			ps.setConfig(configData);

			// Without a timer, polling starts when one is registered (serviceChanged).
			Timer timer = this.timer;
			if (poller != null && timer != null) {
				schedulePolls(timer, poller, pollPeriods);
			}

			return !this.config.isPolicyEqual(oldConfig);
		} catch (Exception e) {
			error("CUAGENT", e);
		}
		return true;
	}

	/**
	 * Each entry i holds [type filter, variable filter, Integer period]; the period in slot 2 and
	 * the index i are handed to the timer so Poller.timer can look up the same entry.
	 */
	private static void schedulePolls(Timer timer, TimerListener poller, Object[][] pollPeriods) {
		for (int i = 0; i < pollPeriods.length; i++) {
			timer.addNotifyListener(poller, 5, 1, ((Integer) pollPeriods[i][2]).intValue(), i);
		}
	}

	Config getConfig() {
		return config;
	}

	Handler getHandler() {
		return handler;
	}

	EventListener getEventListener() {
		return eventListener;
	}

	EventSender getEventSender() {
		return eventSender;
	}

	/**
	 * Returns the sync packet if one exists, else a new packet from the current connection, or
	 * null when there is no connection or creation failed (the failure is only logged).
	 */
	Packet getPacket() {
		Packet packet = syncPacket;
		if (packet == null) {
			Connection connection = this.connection;
			if (connection != null)
				try {
					packet = connection.createPacket(false);
				} catch (IOException e) {
					error("CUAGENT", e);
				}
		}
		return packet;
	}

	Connection getConnection() {
		return connection;
	}

	boolean isFWStopping() {
		return isFWStopping;
	}

	/**
	 * Resolves the state-variable names of a control unit type, from its metatype provider when it
	 * matches the unit's version, else from the unit's own list variable. superType is true for
	 * recursive supertype lookups, which tolerate an unknown type or a missing version.
	 */
	String[] getStateInterface(String cuType, String cuId, boolean superType) throws Exception {
		String[] result = null;

		String cuVersion = null;
		try {
			cuVersion = getCUAdmin().getControlUnitTypeVersion(cuType);
		} catch (IllegalArgumentException e) {
			if (!superType) {
				throw e;
			}
		}
		// With STATIC_MTP_VERSIONS the cache key ignores the version, so all versions of a type
		// share one entry.
		String typeVersion = Synchronizer.STATIC_MTP_VERSIONS ? cuType : cuType + cuVersion;

		if (staticInterfaceCache != null)
			result = (String[]) staticInterfaceCache.get(typeVersion);
		if (result != null) {
			return result;
		}
		MetaTypeProviderExtern mtp;
		try {
			mtp = getMetaDataManager().getMetaTypeProvider(cuType, false);
		} catch (Exception e) {
			error("CUAGENT", "Failed to get MTP for: " + cuType, e);
			throw e;
		}
		// A provider is discarded when versions disagree: with a known unit version the provider
		// version must equal it; with no unit version, a versioned provider is discarded only for
		// a non-supertype lookup.
		if ((!Synchronizer.IGNORE_MTP_VERSIONS) && (mtp != null))
			if (cuVersion == null) {
				if ((!superType)
						& (getMetaDataManager().getMetaTypeProviderVersion(cuType) != null))
					mtp = null;
			} else if (!cuVersion.equals(getMetaDataManager().getMetaTypeProviderVersion(cuType)))
				mtp = null;
		if (mtp == null) {
			try {
				// Fallback asks the unit itself for its variable list; if that also yields null
				// the lookup fails with an exception naming type and version.
				result = (String[]) getCUAdmin().queryStateVariable(cuType, cuId, "mbs.control.var.list_sv");
			} catch (Throwable ex) {
				error("CUAGENT", "Can't get state variable: " + "mbs.control.var.list_sv", ex);
			}
			if (result == null)
				throw new Exception("No metatype provided for control units of type: " + cuType + " version: "
						+ cuVersion);
		} else {
			ObjectClassDefinition ocd = mtp.getObjectClassDefinition(cuType, cuId);
			AttributeDefinition[] attDefs = ocd.getAttributeDefinitions(-1);

			List defIds = new ArrayList(attDefs.length);
			for (int i = 0; i < attDefs.length; i++) {
				String id = attDefs[i].getID();
				// The parent-type attribute is left out, and a super attribute is not a variable
				// but lists supertypes whose variables are merged in.
				if (!"mbs.control.parent.type".equals(id)) {
					if ("super".equals(id)) {
						String[] supers = null;
						if ((attDefs[i] instanceof AttributeDefinitionEx))
							supers = ((AttributeDefinitionEx) attDefs[i]).getDefaultValue();
						else if ((attDefs[i] instanceof com.zalnoren.mbs.services.metatype.AttributeDefinitionEx)) {
							supers = ((com.zalnoren.mbs.services.metatype.AttributeDefinitionEx) attDefs[i])
									.getDefaultValue();
						}if (supers != null)
							for (int j = supers.length; j-- > 0;) {
								String[] superInterface = getStateInterface(supers[j], null, true);
								if (superInterface != null) {
									for (int k = superInterface.length; k-- > 0;) {
										if (!defIds.contains(superInterface[k]))
											defIds.add(superInterface[k]);
									}
								}
							}
					} else if (!defIds.contains(id))
						defIds.add(id);
				}
			}
			result = (String[]) defIds.toArray(new String[defIds.size()]);
		}

		// Fallback results and metatype results are both cached, so later calls with the same key
		// skip all lookups.
		staticInterfaceCache.put(typeVersion, result);
		return result;
	}

	/**
	 * True when the bundle log has debug on at or above the level, or when the shared debug log is
	 * enabled for the category and not disabled globally.
	 */
	public boolean isDebugOn(String cat, int level) {
		return ((this.log.getDebug()) && (this.log.getLogLevel() >= level))
				|| ((!DISABLE_MPRM_DEBUG)
						&& (com.zalnoren.mprm.debug.Log.isDebugOn(cat, level)));
	}

	public void debug(String cat, String s) {
		debug(cat, s, null);
	}

	/**
	 * Uses the throwable's text when no message is given; the level numbers run 1 error, 2 warn, 3
	 * info, 4 debug.
	 */
	public void debug(String cat, String s, Throwable t) {
		if ((this.log.getDebug()) && (this.log.getLogLevel() >= 4)) {
			this.log.debug(new StringBuilder().append('[').append(cat).append("]: ")
					.append(s != null ? s : t.toString()).toString(), t);
		}
		dumpSTD(cat, 4, s, t);
	}

	public void info(String cat, String s) {
		if ((this.log.getDebug()) && (this.log.getLogLevel() >= 3)) {
			this.log.info(new StringBuilder().append('[').append(cat).append("]: ").append(s).toString());
		}
		dumpSTD(cat, 3, s, null);
	}

	public void warn(String cat, String s) {
		warn(cat, s, null);
	}

	public void warn(String cat, String s, Throwable t) {
		if ((this.log.getDebug()) && (this.log.getLogLevel() >= 2)) {
			this.log.warning(new StringBuilder().append('[').append(cat).append("]: ")
					.append(s != null ? s : t.toString()).toString(), t);
		}
		dumpSTD(cat, 2, s, t);
	}

	public void error(String cat, String s) {
		error(cat, s, null);
	}

	public void error(String cat, Throwable t) {
		error(cat, null, t);
	}

	public void error(String cat, String s, Throwable t) {
		if ((this.log.getDebug()) && (this.log.getLogLevel() >= 1)) {
			this.log.error(new StringBuilder().append('[').append(cat).append("]: ")
					.append(s != null ? s : t.toString()).toString(), t);
		}
		dumpSTD(cat, 1, s, t);
	}

	/**
	 * Mirrors each message to the shared debug log: level 2 as a warning, 3 and 4 as debug, any
	 * other level as an error.
	 */
	public void dumpSTD(String cat, int level, String s, Throwable t) {
		if (DISABLE_MPRM_DEBUG)
			return;
		switch (level) {
		case 2:
			if (t == null)
				com.zalnoren.mprm.debug.Log.warning(cat, s);
			else if (s == null)
				com.zalnoren.mprm.debug.Log.warning(cat, t);
			else
				com.zalnoren.mprm.debug.Log.warning(cat, s, t);
			break;
		case 3:
		case 4:
			if (t == null)
				com.zalnoren.mprm.debug.Log.debug(cat, s);
			else if (s == null)
				com.zalnoren.mprm.debug.Log.debug(cat, t);
			else
				com.zalnoren.mprm.debug.Log.debug(cat, s, t);
			break;
		default:
			if (t == null)
				com.zalnoren.mprm.debug.Log.error(cat, s);
			else if (s == null)
				com.zalnoren.mprm.debug.Log.error(cat, t);
			else
				com.zalnoren.mprm.debug.Log.error(cat, s, t);
			break;
		}
	}

	/**
	 * Polls control units on a timer tick for one poll-period entry of the config it was built
	 * with, and reports a state-variable change when a value's checksum differs from the stored
	 * one.
	 */
	private class Poller implements TimerListener {
		private final Config config;

		private Poller() {
			config = Agent.this.config;
		}

		public void timer(int index) {
			// A config swap by setConfig makes this poller obsolete; it unregisters itself for
			// this index instead of polling.
			if (config == Agent.this.config) {
				Object[] pollPeriod = config.getPollPeriods()[index];
				String[] cuTypes = Agent.this.cuAdmin.getControlUnitTypes();
				if (cuTypes != null) {
					for (int i = 0; i < cuTypes.length; i++) {
						MatchDict matchDict = new MatchDict(cuTypes[i], null, null, null);

						// A null type filter matches every type.
						if ((pollPeriod[0] == null) || (((Filter) pollPeriod[0]).match(matchDict))) {
							int j = 0;
							// A type is polled only by the first entry whose type filter matches
							// it. E.g. with entries [filter A, null] and index 1: a type matching
							// A stops at j=0 and is skipped here; a type not matching A reaches
							// j=1 and is polled.
							for (;;) {
								if (j >= index) {
									try {
										String[] cuIds = Agent.this.cuAdmin.findControlUnits(cuTypes[i], null, null);
										if (cuIds != null) {
											for (int j1 = 0; j1 < cuIds.length; j1++) {
												String[] stateInterface = Agent.this.getStateInterface(cuTypes[i],
														cuIds[j1], false);
												// Types without a state interface are skipped by
												// this continue.
												if (stateInterface == null)
													continue;
												for (int k = 0; k < stateInterface.length; k++) {
													// A null variable filter polls every variable of the
													// unit.
													if ((pollPeriod[1] == null)
															|| (((Filter) pollPeriod[1]).match(new MatchDict(cuTypes[i],
																	cuIds[j1], stateInterface[k], null)))) {
														try {
															Object newValue = Agent.this.cuAdmin.getControlUnit(
																	cuTypes[i], cuIds[j1])
																	.queryStateVariable(
																			stateInterface[k]);
															HashObjIntNS oldState = Agent.this.ps.getCUState(
																	cuTypes[i], cuIds[j1]);
															// A variable with no stored state, or with a stored
															// checksum that differs, is reported; only an equal
															// checksum skips it.
															if (oldState != null) {
																if (oldState
																		.containsKey(stateInterface[k])) {
																	int oldValueCheckSum = oldState
																			.get(stateInterface[k]);
																	if (EventSender.checkSum(newValue) != oldValueCheckSum) {
																		if (Agent.this
																				.isDebugOn(
																						"CUAGENT.POOLER",
																						4))
																			Agent.this
																					.debug(
																							"CUAGENT.POOLER",
																							new StringBuilder()
																									.append("   old state has different check sum for: ")
																									.append(stateInterface[k])
																									.append(": ")
																									.append(oldValueCheckSum)
																									.append(" (current is ")
																									.append(EventSender
																											.checkSum(newValue))
																									.append(')')
																									.toString());
																	} else {
																		Agent.this
																				.debug("CUAGENT.POOLER",
																						"   same check sums");
																		continue;
																	}
																}
															} else if (Agent.this.isDebugOn("CUAGENT.POOLER", 4)) {
																Agent.this
																		.debug(
																				"CUAGENT.POOLER",
																				new StringBuilder()
																						.append("   old state does not contain ")
																						.append(stateInterface[k])
																						.toString());
															}
															Agent.this.debug("CUAGENT.POOLER",
																	"   put state var changed event");
															// Reported with false as last argument, so the
															// listener handles it like a change found by polling
															// rather than a live notification.
															Agent.this.getEventListener().stateVariableChanged(
																	cuTypes[i], cuIds[j1], stateInterface[k], newValue,
																	false);
														} catch (Exception e) {
															Agent.this.error("CUAGENT", e);
														}
													}
												}
											}
										}
										// One pass over the matching units per type, then the
										// search loop ends; a failure while listing or resolving
										// units is logged and ends it too.
										break;
									} catch (Exception e) {
										Agent.this.error("CUAGENT", e);
										break;
									}
								}
								if ((config.getPollPeriods()[j][0] == null)
										|| (((Filter) config.getPollPeriods()[j][0]).match(matchDict)))
									break;
								j++;
							}
						}
					}
				}
			} else {
				Agent.this.timer.removeListener(this, index);
			}
		}
	}
}
