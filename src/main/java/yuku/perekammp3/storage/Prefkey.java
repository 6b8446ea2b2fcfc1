/*
 * Names preference keys as enum constants, many with names kept as they stand. @Keep marks the
 * enum so code shrinking does not remove or rename it, which keeps each constant's name stable
 * from build to build. Constants sharing one line are separate keys that only sit together in the
 * source.
 */
package yuku.perekammp3.storage;

import android.support.annotation.Keep;

@Keep public enum Prefkey {
	versiTerakhir,
	trc,
	trs,
	toldNoMoreLicensing, list_sortby, neverWarnRateApp, peringatkanSuaraOutputJelek, email_default_subject, email_default_to,
	playback_device,

	localeQueries,

	lastRecordingFilename,

	defaultFiletypeSet,

	// dropbox
	dropbox_access_token_secret, dropbox_account_email,

	// google drive
	gdrive_account_email, gdrive_account_type, gdrive_recordings_folder_id_secret,

	/**
	 * Counter key kept separate from the provider account keys above it.
	 */
	upload_retry_delay_counter,

	crl_uid,

	hak_gagal_x,
	hak_pernah_dapet_keputusan_ga,
	hak_alasan_takhir_keputusan_ga,
	hak_pernah_buka_ps,

	default_stop_timer_seconds,

	filename_template_smalln_value,

	filename_template_largen_value,

	/**
	 * Rewind duration in player screen, in ms.
	 */
	playback_rewind_duration_ms,

	/**
	 * Forward duration in player screen, in ms.
	 */
	playback_forward_duration_ms,

	//region Secret preference options

	rahasia_rootDirSelectable,

	rahasia_checkStereoPairs,

	rahasia_messRightChannel,

	rahasia_openActivityFromRecordingNotification,

	rahasia_shareWithAudioAnyMimeType,

	rahasia_notifyWhenScanMediaFile,

	rahasia_showRecordRouting,

	rahasia_useOldAudioMeterMapping,

	/**
	 * Each audio effect has separate enable and disable keys rather than one boolean key, so both
	 * can be set independently.
	 */
	rahasia_enableAcousticEchoCanceler, rahasia_disableAcousticEchoCanceler,

	rahasia_enableAutomaticGainControl, rahasia_disableAutomaticGainControl,

	rahasia_enableNoiseSuppressor, rahasia_disableNoiseSuppressor,

	rahasia_showAudioEffectsInUse,

	rahasia_beepWhenStartRecording,

	rahasia_beepWhenStopRecording,

	//endregion
}
