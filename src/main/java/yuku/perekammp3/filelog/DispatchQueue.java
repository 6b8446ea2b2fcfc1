/*
 * Runs posted Runnables one at a time, in posting order, on a single named daemon thread that does
 * not keep the process alive.
 */
package yuku.perekammp3.filelog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DispatchQueue {
	private final ExecutorService executor;

	public DispatchQueue(final String name) {
		executor = Executors.newSingleThreadExecutor(r -> {
			final Thread thread = new Thread(r, name);
			thread.setDaemon(true);
			return thread;
		});
	}

	public void postRunnable(Runnable runnable) {
		executor.execute(runnable);
	}
}
