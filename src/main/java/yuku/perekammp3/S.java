/*
 * Static helpers for two jobs. One opens an app's store page with campaign referrer parameters and
 * shows a dialog when no store app can handle the link. The other turns the saved recording
 * preferences into a RecordSettings object.
 */
package yuku.perekammp3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioFormat;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;
import com.hiqrecorder.free.R;

import java.util.Locale;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.storage.Prefkey;

public class S {

	/**
	 * Reduces a string to eight lowercase hex digits of its hashCode, using Locale.US so the
	 * digits stay ASCII. A negative hash prints in two's-complement form, so -1 gives ffffffff.
	 */
	private static String hashTooLongString(String s) {
		return String.format(Locale.US, "%08x", s.hashCode());
	}

   public static void openGooglePlay(final Activity context, String packageName) {
		try {
			// The referrer is the caller's package name plus the build distribution label, and its
			// hash becomes the campaign value. The encoded separators %3D and %26 keep those
			// parameters inside the single referrer argument.
			String referrerString =
				context.getPackageName()
					+ "-" + context.getString(R.string.build_dist);
			context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3Dother_app%26utm_medium%3D" + referrerString + "%26utm_campaign%3D" + hashTooLongString(referrerString))));
		} catch (ActivityNotFoundException e) { //When market is not available
			final MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
			builder.content(R.string.android_market_is_not_installed);
			builder.positiveText(R.string.ok);
			builder.show();
		}
   }

	/**
	 * Note: All fields <b>except</b> the {@link RecordSettings#filename} field is filled.
	 */
	public static RecordSettings buildRecordSettingsFromPreferencesWithoutFilename() {
		final float gainDb = Preferences.getFloat(R.string.pref_gain_key, 0);
		final int audioSource = Integer.parseInt(Preferences.getString(R.string.pref_audioSource_key, "1"));
		final int overrideSampleRate = Preferences.getInt(R.string.pref_overrideSampleRate_key, 0);
		// A stored override of 0 means no override and gives 44100; any other stored value is used
		// as is.
		final int samplerate = overrideSampleRate == 0? 44100: overrideSampleRate;
		final RecordSettings.FileType filetype = RecordSettings.FileType.fromPrefValue(Preferences.getString(R.string.pref_filetype_key));
		final int bitrate;
		// m4a reads its bitrate from a separate AAC key and default, while every other type shares
		// one bitrate setting. Integer.parseInt throws NumberFormatException if a stored string is
		// not numeric.
		if (filetype == RecordSettings.FileType.m4a) {
			bitrate = Integer.parseInt(Preferences.getString(R.string.pref_bitrate_aac_key, R.string.pref_bitrate_aac_default));
		} else {
			bitrate = Integer.parseInt(Preferences.getString(R.string.pref_bitrate_key, R.string.pref_bitrate_default));
		}

		final RecordSettings recordSettings = new RecordSettings();
		recordSettings.filetype = filetype;
		recordSettings.bitrate = bitrate;
		recordSettings.vorbis_quality = Integer.parseInt(Preferences.getString(R.string.pref_vorbis_quality_key, R.string.pref_vorbis_quality_default));
		recordSettings.samplerate = samplerate;
		recordSettings.minSpaceMb = Integer.parseInt(Preferences.getString(R.string.pref_minSpace_key, R.string.pref_minSpace_default));
		// 10 * 60 = 600 seconds when the config limits recording time, otherwise 0.
		recordSettings.maxTrialRecordSeconds = AppConfig.get().limit_time? 10 * 60: 0;

		final String extrasWakelockType = Preferences.getString(R.string.pref_wakelockType_key, R.string.pref_wakelockType_default);
		recordSettings.wakelockType = RecordSettings.wakelockType_toInt(extrasWakelockType);

		recordSettings.bufferSizeMult = Integer.parseInt(Preferences.getString(R.string.pref_bufferSize_key, R.string.pref_bufferSize_default));
		// Gain is stored in decibels and converted to a multiplier, so the default of 0 dB gives
		// 1.0.
		recordSettings.gainMult = U.dbToMult(gainDb);
		recordSettings.audioSource = audioSource;
		recordSettings.channelConfig = Preferences.getBoolean(R.string.pref_stereo_key)? AudioFormat.CHANNEL_IN_STEREO: AudioFormat.CHANNEL_IN_MONO;

		recordSettings.stopTimerSeconds = Preferences.getInt(Prefkey.default_stop_timer_seconds, 0);

		return recordSettings;
	}

}
