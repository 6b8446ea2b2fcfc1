/*
 * Routes every log call to three places: Crashlytics (or Logcat while Fabric is not initialized),
 * FileLog, and an in-memory buffer of recent entries that getEntries copies out. The variants
 * taking a Throwable also send it to Crashlytics and print its stack trace to Logcat. addEntry and
 * getEntries share the object's monitor, so the buffer is read and written one call at a time.
 */
package yuku.perekammp3.util

import android.support.v4.util.CircularArray
import android.util.Log
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import yuku.perekammp3.filelog.FileLog

object AppLog {
	class Entry {
		@JvmField var timestamp: Long = 0
		@JvmField var priority = 0
		@JvmField var tag: String? = null
		@JvmField var msg: String? = null
		@JvmField var ex: Throwable? = null
	}

	/**
	 * addEntry drops the oldest entry once the count passes 5000; the capacity given here does not
	 * cap growth by itself.
	 */
	private val entries = CircularArray<Entry>(5000)

	private fun cl(priority: Int, tag: String?, msg: String?) {
		// Before Fabric is set up, the message goes to Logcat after a notice line so it is not
		// lost.
		if (!Fabric.isInitialized()) {
			Log.println(priority, tag, "Fabric is not yet initialized, printing manually the following line:")
			Log.println(priority, tag, msg?:"NULL-MSG")
			return
		}

		Crashlytics.log(priority, tag?:"NULL-TAG", msg?:"NULL-MSG")
	}

	private fun cle(e: Throwable) {
		// The exception is not printed here; the caller's Log call still prints its stack trace.
		if (!Fabric.isInitialized()) {
			return
		}

		Crashlytics.logException(e)
	}

	@JvmStatic
	fun d(tag: String?, msg: String?) {
		cl(Log.DEBUG, tag, msg)
		addEntry(Log.DEBUG, tag, msg, null)
	}

	@JvmStatic
	fun d(tag: String?, msg: String?, e: Throwable) {
		cl(Log.DEBUG, tag, msg)
		cle(e)
		Log.d(tag, "^ ATTACHED STACK TRACE: ", e)
		addEntry(Log.DEBUG, tag, msg, e)
	}

	@JvmStatic
	fun i(tag: String?, msg: String?) {
		cl(Log.INFO, tag, msg)
		addEntry(Log.INFO, tag, msg, null)
	}

	@JvmStatic
	fun i(tag: String?, msg: String?, e: Throwable) {
		cl(Log.INFO, tag, msg)
		cle(e)
		Log.i(tag, "^ ATTACHED STACK TRACE: ", e)
		addEntry(Log.INFO, tag, msg, e)
	}

	@JvmStatic
	fun w(tag: String?, msg: String?) {
		cl(Log.WARN, tag, msg)
		addEntry(Log.WARN, tag, msg, null)
	}

	@JvmStatic
	fun w(tag: String?, msg: String?, e: Throwable) {
		cl(Log.WARN, tag, msg)
		cle(e)
		Log.w(tag, "^ ATTACHED STACK TRACE: ", e)
		addEntry(Log.WARN, tag, msg, e)
	}

	@JvmStatic
	fun e(tag: String?, msg: String?) {
		cl(Log.ERROR, tag, msg)
		addEntry(Log.ERROR, tag, msg, null)
	}

	@JvmStatic
	fun e(tag: String?, msg: String?, e: Throwable) {
		cl(Log.ERROR, tag, msg)
		cle(e)
		Log.e(tag, "^ ATTACHED STACK TRACE: ", e)
		addEntry(Log.ERROR, tag, msg, e)
	}

	@Synchronized
	private fun addEntry(priority: Int, tag: String?, msg: String?, ex: Throwable?) {
		// Called inside the lock, so FileLog receives entries in the same order the buffer stores
		// them.
		FileLog.log(priority, tag, msg, ex)

		val entry = Entry()
		entry.timestamp = System.currentTimeMillis()
		entry.priority = priority
		entry.tag = tag
		entry.msg = msg
		entry.ex = ex

		if (entries.size() > 5000) {
			entries.popFirst()
		}

		entries.addLast(entry)
	}

	/**
	 * Returns the entries log, with the newest at the last index.
	 */
	@JvmStatic
	@Synchronized
	fun getEntries(): List<Entry> {
		// Returns a copy so callers can iterate while new entries keep arriving.
		val res: MutableList<Entry> = ArrayList(entries.size())
		for (i in 0 until entries.size()) {
			res.add(entries[i])
		}

		return res
	}
}
