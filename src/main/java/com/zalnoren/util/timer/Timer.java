package com.zalnoren.util.timer;

/**
 * Service that notifies listeners after a delay, once or periodically.
 */
public interface Timer {

	/**
	 * Adds a listener notified after the period: once for type 0, periodically for type 1. The
	 * event is handed back to the listener.
	 */
	void addNotifyListener(TimerListener listener, int priority, int type, long periodMs, int event);

	void removeListener(TimerListener listener, int event);

	/** Notifies the listener once after the given time. */
	void notifyAfterMillis(TimerListener listener, long ms, int event);
}
