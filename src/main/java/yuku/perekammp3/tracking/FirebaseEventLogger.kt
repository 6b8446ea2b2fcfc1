/*
 * Sends tracking events to Firebase Analytics as a Bundle, passing every event and parameter name
 * through filterName first. filterName keeps only ASCII letters, digits and underscore, cuts the
 * result to 40 characters and caches it in okNames.
 */
package yuku.perekammp3.tracking

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import yuku.afw.App
import yuku.perekammp3.util.AppLog

internal object FirebaseEventLogger : Tracker.EventLogger {
	private val analytics: FirebaseAnalytics by lazy {
		FirebaseAnalytics.getInstance(App.context)
	}

	private val okNames: MutableSet<String> = mutableSetOf()

	private fun filterName(name: String, kind: String): String {
		if (name in okNames) return name

		val newName = name.filter {
			when (it) {
				in 'A'..'Z',
				in 'a'..'z',
				in '0'..'9',
				'_'
				-> true
				else -> {
					false
				}
			}
		}.take(40)

		if (newName != name) {
			AppLog.e("FirebaseEventLogger", "illegal $kind name '$name', filtered to '$newName'")
		}

		// The filtered form is cached, not the input, so a name that needed changing is filtered
		// and reported again on every call; "rec start!" becomes "recstart".
		okNames += newName
		return newName
	}

	override fun log(name: String, map: Map<String, Any>?) {
		val bundle = Bundle()
		if (map != null) {
			for ((_key, value) in map) {
				val key = filterName(_key, "param")
				// Int is widened to Long and Float to Double, String values are cut to 100
				// characters, and other types such as Short are skipped.
				when (value) {
					is String -> bundle.putString(key, value.take(100))
					is Int -> bundle.putLong(key, value.toLong())
					is Long -> bundle.putLong(key, value)
					is Float -> bundle.putDouble(key, value.toDouble())
					is Double -> bundle.putDouble(key, value)
					else -> AppLog.e("FirebaseEventLogger", "illegal param type ${value::class}")
				}
			}
		}

		analytics.logEvent(filterName(name, "event"), bundle)
	}
}
