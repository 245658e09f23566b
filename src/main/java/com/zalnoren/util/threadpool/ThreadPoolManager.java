package com.zalnoren.util.threadpool;

/**
 * Service that runs tasks on pooled threads.
 */
public interface ThreadPoolManager {

	void execute(Runnable runnable, String name);
}
