/*
 * Producers call the add methods from any thread. Each one first asks the matching tracker for
 * async listeners, so no pooled EventData is taken when nobody listens, and then queues the event
 * under the object lock. The run loop takes events in FIFO order, picks the tracker by kind,
 * notifies outside the lock and gives each event back to the pool. Events are queued only between
 * init and close.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

import java.util.Dictionary;
import java.util.LinkedList;

/**
 * Queues the events for the async listeners and delivers them, in the order they were reported,
 * on a thread of its own.
 */
class NotifyListenersThread implements Runnable {

	private final EventDataPool pool;
	private final ListenersTracker cuListeners;
	private final ListenersTracker svListeners;
	private final ListenersTracker hListeners;

	private final LinkedList queue = new LinkedList();
	/**
	 * Guarded by the object lock together with the queue.
	 */
	private boolean running;

	NotifyListenersThread(EventDataPool pool, ListenersTracker cuListeners, ListenersTracker svListeners, ListenersTracker hListeners) {
		this.pool = pool;
		this.cuListeners = cuListeners;
		this.svListeners = svListeners;
		this.hListeners = hListeners;
	}

	synchronized void init() {
		running = true;
		Thread thread = new Thread(this, "CUAdmin listeners notifier");
		// As a daemon, the notifier does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Stops the thread after the event it is delivering; queued events are dropped.
	 */
	synchronized void close() {
		running = false;
		queue.clear();
		// Wakes the run loop so it sees running set to false and returns.
		notifyAll();
	}

	void addCUEvent(int eventType, String cuType, String cuId, long timestamp) {
		if (cuListeners.hasAsyncListeners()) {
			add(pool.getEventData(eventType, cuType, cuId, timestamp));
		}
	}

	void addHierachyEvent(int eventType, String cuType, String cuId, String parentType, String parentId, long timestamp) {
		if (hListeners.hasAsyncListeners()) {
			add(pool.getEventData(eventType, cuType, cuId, parentType, parentId, timestamp));
		}
	}

	void addSVEvent(String cuType, String cuId, String varId, Object value, long timestamp) {
		if (svListeners.hasAsyncListeners()) {
			add(pool.getEventData(cuType, cuId, varId, value, timestamp));
		}
	}

	void addSVEvent(String cuType, String cuId, Dictionary values, long timestamp) {
		if (svListeners.hasAsyncListeners()) {
			add(pool.getEventData(cuType, cuId, values, timestamp));
		}
	}

	private synchronized void add(EventData eventData) {
		if (running) {
			queue.addLast(eventData);
			notifyAll();
		}
	}

	public void run() {
		while (true) {
			EventData eventData;
			synchronized (this) {
				// The wait sits in a loop, which also covers spurious wakeups and interrupts.
				while (running && queue.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						// keep waiting until closed
					}
				}
				if (!running) {
					return;
				}
				eventData = (EventData) queue.removeFirst();
			}
			// Both SV_EVENT and SV_BATCH_EVENT go to the state variable tracker.
			ListenersTracker listeners = eventData.kind == EventData.CU_EVENT ? cuListeners
				: eventData.kind == EventData.H_EVENT ? hListeners : svListeners;
			// This runs outside the lock, so a slow listener does not block the producers calling
			// add.
			listeners.notifyAsyncListeners(eventData);
			// Listeners receive only the event's fields, so the object can be cleared and reused
			// once every listener has returned.
			pool.releaseEventData(eventData);
		}
	}
}
