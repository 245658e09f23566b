// Stand-in for the platform's Timer service: one thread notifies one-shot and periodic listeners.
package stubs.platform;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Vector;

/**
 * Notifies listeners on one daemon thread, outside its lock, so a listener may add or remove
 * listeners. The priority is not used.
 */
public class PlatformTimer implements Timer, Runnable {
	private final Vector entries = new Vector();
	private volatile boolean running = true;

	PlatformTimer() {
		Thread thread = new Thread(this, "Platform Timer");
		thread.setDaemon(true);
		thread.start();
	}

	public void addNotifyListener(TimerListener listener, int priority, int type, long periodMs, int event) {
		add(new Entry(listener, event, periodMs, type == 1 ? periodMs : 0));
	}

	public void notifyAfterMillis(TimerListener listener, long ms, int event) {
		add(new Entry(listener, event, ms, 0));
	}

	public synchronized void removeListener(TimerListener listener, int event) {
		for (int i = entries.size(); i-- > 0;) {
			Entry entry = (Entry) entries.get(i);
			if (entry.listener == listener && entry.event == event)
				entries.remove(i);
		}
	}

	private synchronized void add(Entry entry) {
		entries.add(entry);
		notifyAll();
	}

	public void run() {
		while (running) {
			Entry due = null;
			synchronized (this) {
				long now = System.currentTimeMillis();
				long wait = 0;
				for (int i = 0; due == null && i < entries.size(); i++) {
					Entry entry = (Entry) entries.get(i);
					if (entry.due <= now)
						due = entry;
					else if (wait == 0 || entry.due - now < wait)
						wait = entry.due - now;
				}
				if (due == null) {
					try {
						wait(wait);
					} catch (InterruptedException e) {
						return;
					}
					continue;
				}
				if (due.period > 0)
					due.due += due.period;
				else
					entries.remove(due);
			}
			try {
				due.listener.timer(due.event);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	synchronized void close() {
		running = false;
		entries.clear();
		notifyAll();
	}

	/** One listener registration: the event handed back, the next due time and the period (0 = once). */
	private static class Entry {
		final TimerListener listener;
		final int event;
		final long period;
		long due;

		Entry(TimerListener listener, int event, long delay, long period) {
			this.listener = listener;
			this.event = event;
			this.period = period;
			this.due = System.currentTimeMillis() + delay;
		}
	}
}
