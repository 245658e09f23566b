package com.zalnoren.util.timer;

/**
 * Notified by the timer.
 */
public interface TimerListener {

	void timer(int event);
}
