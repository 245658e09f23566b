// Stand-in for the platform's ThreadPoolManager service: runs each task on a pooled thread named after it.
package stubs.platform;

import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A cached thread pool; a task runs with the thread renamed to the name it was given.
 */
public class ThreadPool implements ThreadPoolManager {
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public void execute(final Runnable runnable, final String name) {
		executor.execute(new Runnable() {
			public void run() {
				Thread thread = Thread.currentThread();
				String poolName = thread.getName();
				thread.setName(name);
				try {
					runnable.run();
				} finally {
					thread.setName(poolName);
				}
			}
		});
	}

	void close() {
		executor.shutdownNow();
	}
}
