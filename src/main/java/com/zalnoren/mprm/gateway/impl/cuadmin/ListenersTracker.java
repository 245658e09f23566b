/*
 * Keeps two arrays of listener objects, sync and async, up to date from a ServiceTracker over a
 * plain listener interface and its TS twin. The tracker callbacks rebuild the arrays under the
 * object lock and swap them in whole, while notification reads the volatile fields without
 * locking. init opens the tracker; until then both arrays stay empty. Each event is dispatched on
 * EventData.kind and cast to the plain or TS form depending on whether the listener implements the
 * TS class.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

import com.zalnoren.mprm.gateway.impl.cuagent.Debug;

import java.util.Enumeration;

import org.welnetra.services.cu.ControlUnitListener;
import org.welnetra.services.cu.ControlUnitListenerTS;
import org.welnetra.services.cu.HierarchyListener;
import org.welnetra.services.cu.HierarchyListenerTS;
import org.welnetra.services.cu.StateVariableBatchListener;
import org.welnetra.services.cu.StateVariableBatchListenerTS;
import org.welnetra.services.cu.StateVariableListener;
import org.welnetra.services.cu.StateVariableListenerTS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracks the listener services registered under a plain listener interface or its timestamped
 * (TS) twin. Listeners with the service property mbs.control.event.sync = "true" are sync ones,
 * notified on the thread reporting the event; the others are notified by the
 * {@link NotifyListenersThread}.
 */
class ListenersTracker implements ServiceTrackerCustomizer {

	private final BundleContext bc;
	private final Debug debug;
	/**
	 * Only the TS class is kept; the plain class is needed only to build the filter.
	 */
	private final Class tsClass;
	private final String category;
	private final ServiceTracker tracker;

	/* copied on each change, so notification reads them without a lock */
	private volatile Object[] syncListeners = new Object[0];
	private volatile Object[] asyncListeners = new Object[0];

	/**
	 * @param classes the plain listener interface, then its TS twin
	 */
	ListenersTracker(BundleContext bc, Debug debug, Class[] classes, String category) {
		this.bc = bc;
		this.debug = debug;
		this.tsClass = classes[1];
		this.category = category;
		try {
			// For the classes Foo and FooTS, the filter is
			// (|(objectClass=Foo)(objectClass=FooTS)), so a service registered under either name
			// is tracked.
			tracker = new ServiceTracker(bc, bc.createFilter("(|(objectClass=" + classes[0].getName()
				+ ")(objectClass=" + classes[1].getName() + "))"), this);
		} catch (InvalidSyntaxException e) {
			// The filter is built from class names; a syntax error surfaces from the constructor
			// as an unchecked exception that carries only the message.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	void init() {
		tracker.open();
	}

	void close() {
		tracker.close();
	}

	/**
	 * One volatile read gives a snapshot. The notifier thread uses the async form to avoid
	 * building events when nobody is listening.
	 */
	boolean hasSyncListeners() {
		return syncListeners.length > 0;
	}

	boolean hasAsyncListeners() {
		return asyncListeners.length > 0;
	}

	void notifySyncListeners(EventData eventData) {
		notifyListeners(syncListeners, eventData);
	}

	void notifyAsyncListeners(EventData eventData) {
		notifyListeners(asyncListeners, eventData);
	}

	public Object addingService(ServiceReference reference) {
		Object listener = bc.getService(reference);
		// Returning null tells the ServiceTracker not to track the reference, so a listener whose
		// service could not be obtained is never added.
		if (listener != null) {
			add(reference, listener);
		}
		return listener;
	}

	/** The sync property may have changed. */
	public void modifiedService(ServiceReference reference, Object service) {
		// Removing and then adding puts the listener in the list its current property selects. The
		// two steps take the lock separately.
		remove(service);
		add(reference, service);
	}

	public void removedService(ServiceReference reference, Object service) {
		remove(service);
		// This balances the getService call in addingService.
		bc.ungetService(reference);
	}

	private synchronized void add(ServiceReference reference, Object listener) {
		// Through String.valueOf, both the string "true" and Boolean.TRUE count as sync. A missing
		// property becomes "null", which makes the listener async.
		boolean sync = "true".equals(String.valueOf(reference.getProperty("mbs.control.event.sync")));
		if (debug.isDebugOn(category, 4)) {
			debug.debug(category, "adding listener " + listener + ", sync: " + sync);
		}
		if (sync) {
			// A new array replaces the old one, so a notification already looping over the old
			// array is not disturbed.
			syncListeners = added(syncListeners, listener);
		} else {
			asyncListeners = added(asyncListeners, listener);
		}
	}

	private synchronized void remove(Object listener) {
		// Which list holds the listener is not recorded, so both are searched; removed returns the
		// same array when the listener is absent.
		syncListeners = removed(syncListeners, listener);
		asyncListeners = removed(asyncListeners, listener);
	}

	private static Object[] added(Object[] listeners, Object listener) {
		Object[] result = new Object[listeners.length + 1];
		System.arraycopy(listeners, 0, result, 0, listeners.length);
		result[listeners.length] = listener;
		return result;
	}

	/**
	 * Compares by identity and drops only the first match. For example, removing b from [a, b, c]
	 * finds it at i = 1, copies a into slot 0, then copies 2 - 1 = 1 element from index 2 into
	 * index 1, giving [a, c].
	 */
	private static Object[] removed(Object[] listeners, Object listener) {
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == listener) {
				Object[] result = new Object[listeners.length - 1];
				System.arraycopy(listeners, 0, result, 0, i);
				System.arraycopy(listeners, i + 1, result, i, result.length - i);
				return result;
			}
		}
		return listeners;
	}

	/**
	 * A listener that throws is logged; the others are still notified.
	 */
	private void notifyListeners(Object[] listeners, EventData eventData) {
		// The array passed in is a snapshot, so changes made while the loop runs take effect on
		// the next event.
		for (int i = 0; i < listeners.length; i++) {
			try {
				notifyListener(listeners[i], eventData);
			} catch (Throwable t) {
				debug.error(category, "listener " + listeners[i] + " failed", t);
			}
		}
	}

	/**
	 * The TS form is used when the listener implements the TS interface. A batch goes whole to a
	 * batch listener and one variable at a time to the others.
	 */
	private void notifyListener(Object listener, EventData e) {
		boolean ts = tsClass.isInstance(listener);
		switch (e.kind) {
		case EventData.CU_EVENT:
			if (ts) {
				((ControlUnitListenerTS) listener).controlUnitEvent(e.eventType, e.cuType, e.cuId, e.timestamp);
			} else {
				((ControlUnitListener) listener).controlUnitEvent(e.eventType, e.cuType, e.cuId);
			}
			break;
		case EventData.H_EVENT:
			if (ts) {
				((HierarchyListenerTS) listener).hierarchyChanged(e.eventType, e.cuType, e.cuId, e.parentType, e.parentId, e.timestamp);
			} else {
				((HierarchyListener) listener).hierarchyChanged(e.eventType, e.cuType, e.cuId, e.parentType, e.parentId);
			}
			break;
		case EventData.SV_EVENT:
			stateVariableChanged(listener, ts, e.cuType, e.cuId, e.varId, e.value, e.timestamp);
			break;
		case EventData.SV_BATCH_EVENT:
			// A batch goes whole only when the listener has the batch interface of its own form,
			// TS or plain. Otherwise each entry becomes one state variable call.
			if (ts && listener instanceof StateVariableBatchListenerTS) {
				((StateVariableBatchListenerTS) listener).stateVariablesChanged(e.cuType, e.cuId, e.values, e.timestamp);
			} else if (!ts && listener instanceof StateVariableBatchListener) {
				((StateVariableBatchListener) listener).stateVariablesChanged(e.cuType, e.cuId, e.values);
			} else {
				// Each key must be a String variable id. The calls follow the Dictionary's
				// enumeration order and all carry the batch timestamp.
				for (Enumeration keys = e.values.keys(); keys.hasMoreElements();) {
					String varId = (String) keys.nextElement();
					stateVariableChanged(listener, ts, e.cuType, e.cuId, varId, e.values.get(varId), e.timestamp);
				}
			}
			break;
		}
	}

	private static void stateVariableChanged(Object listener, boolean ts, String cuType, String cuId, String varId, Object value, long timestamp) {
		if (ts) {
			((StateVariableListenerTS) listener).stateVariableChanged(cuType, cuId, varId, value, timestamp);
		} else {
			((StateVariableListener) listener).stateVariableChanged(cuType, cuId, varId, value);
		}
	}
}
