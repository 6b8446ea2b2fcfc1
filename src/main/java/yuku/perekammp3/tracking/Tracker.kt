package yuku.perekammp3.tracking

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Fans each event out to every logger in loggers as one task per logger on a single lazily created
 * executor thread, so deliveries keep call order and never run on the caller's thread.
 */
object Tracker {
	interface EventLogger {
		fun log(name: String, map: Map<String, Any>?)
	}

	private val eventSubmitter: ExecutorService by lazy {
		Executors.newSingleThreadExecutor()
	}

	private val loggers: List<EventLogger> = listOf(
			FirebaseEventLogger,
			AnswersEventLogger,
	)

	@JvmStatic
	@JvmOverloads
	fun trackEvent(name: String, vararg params: Pair<String, Any> = emptyArray()) {
		// Duplicate keys keep the last value, and with no params every logger receives null.
		val map = if (params.isEmpty()) null else mutableMapOf(*params)

		for (logger in loggers) {
			// Loggers run on a single background thread
			eventSubmitter.submit { logger.log(name, map) }
		}
	}
}
