/*
 * Sends tracking events to Answers as custom events, translating each event name through a fixed
 * table to its legacy display name first. Tracker calls log on its background thread with the map
 * built from trackEvent's parameters, or null when there were none. Attribute values that are
 * neither String nor Number are reported through AppLog and left off, but the event is still sent.
 */
package yuku.perekammp3.tracking

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import yuku.perekammp3.util.AppLog

internal object AnswersEventLogger : Tracker.EventLogger {
	/**
	 * Map of event names from new names to legacy names
	 */
	private val legacyEventNameMap = mapOf(
		"pl_bottombar_collapse_click" to "Playback bottombar collapse button click",
		"pl_bottombar_expand_click" to "Playback bottombar expand button click",
		"pl_bottombar_speed_click" to "Playback bottombar speed button click",
		"pl_bottombar_speed_select" to "Playback bottombar speed select",
		"pl_bottombar_ab_click" to "Playback bottombar A-B button click",
		"pl_bottombar_rewind_click" to "Playback bottombar rewind button click",
		"pl_bottombar_pause_click" to "Playback bottombar pause button click",
		"pl_bottombar_forward_click" to "Playback bottombar forward button click",
		"pl_bottombar_repeat_click" to "Playback bottombar repeat button click",
		"pl_warning_phoneoutput_close" to "Playback screen warning phone output close click",
		"pl_warning_rate_link_click" to "Playback screen rate link click",
		"pl_warning_rate_close_click" to "Playback screen rate close click",
		"rec_start_success" to "Recording Start Success",
		"rec_start_failure" to "Recording Start Failure",
		"rec_end" to "Recording End",
		"mainsc_buypro_link_click" to "Trial main screen buy pro link click",
		"mainsc_playback_open_click" to "Main screen playback open click",
		"mainsc_settings_open_click" to "Main screen settings open click",
		"mainsc_imm_play_link_click" to "Main screen immediate play link click",
		"mainsc_set_stop_timer" to "Main screen set stop timer"
	)

	override fun log(name: String, map: Map<String, Any>?) {
		val event = CustomEvent(legacyEventNameMap[name] ?: name)

		if (map != null) {
			for ((key, value) in map) {
				// Number matches Int, Long, Float, Double and any other Number subtype, and a
				// rejected value drops only that one attribute.
				when (value) {
					is String -> event.putCustomAttribute(key, value)
					is Number -> event.putCustomAttribute(key, value)
					else -> AppLog.e("AnswersEventLogger", "illegal param type ${value::class}")
				}
			}
		}

		Answers.getInstance().logCustom(event)
	}
}
