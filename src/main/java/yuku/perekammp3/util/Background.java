/*
 * Runs each Runnable on a cached pool of daemon threads named Background. Tasks may run
 * concurrently, and idle threads are reused.
 */
package yuku.perekammp3.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Background {
	private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		final Thread thread = new Thread(r, "Background");
		thread.setDaemon(true);
		return thread;
	});

	public static void run(Runnable runnable) {
		executor.execute(runnable);
	}
}
