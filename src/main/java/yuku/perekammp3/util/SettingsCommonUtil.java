/*
 * Builds the listeners and summary setups that a settings screen attaches to its preferences. Each
 * get… method returns a listener that captures the activity. Slow work runs on a worker thread or
 * AsyncTask behind a progress dialog the user cannot cancel: gathering device info, toggling media
 * scanning, and probing the microphone at several sample rates or in stereo. The results come back
 * as a dialog, a stored preference or a checked checkbox. The sample-rate and stereo probes run
 * only when the activity has a record service and that service reports its initial state. The
 * summary helpers set the current summary once and then keep it in step on every change.
 */
package yuku.perekammp3.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ShareCompat;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.hiqrecorder.free.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import yuku.afw.storage.Preferences;
import yuku.filechooser.FolderChooserActivity;
import yuku.filechooser.FolderChooserActivity.FolderChooserRoot;
import yuku.filechooser.FolderChooserConfig;
import yuku.mp3recorder.notification_starter.notif.NotifLogic;
import yuku.perekammp3.S;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.SettingsV11Activity;
import yuku.perekammp3.ac.ShareActivity;
import yuku.perekammp3.ac.base.ActivityUtils;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.widget.GainPreference;

/**
 * Declared abstract and holding only static members, so it cannot be instantiated directly and
 * serves as a holder for these helpers.
 */
public abstract class SettingsCommonUtil {
	static final String TAG = "SettingsCommonUtil";

	/**
	 * Returns a click listener that builds a log attachment and the device-info text on a worker
	 * thread, then opens an email share; the click is always consumed.
	 */
	public static android.preference.Preference.OnPreferenceClickListener getSendDeviceInfo_click(final Activity activity) {
		return preference -> {
			final MaterialDialog.Builder pdBuilder = new MaterialDialog.Builder(activity);
			pdBuilder.content(R.string.please_wait);
			pdBuilder.cancelable(false);
			pdBuilder.progress(true, 0);
			// The user cannot dismiss this dialog, so it stays up until the worker calls dismiss
			// after the intent is built.
			final MaterialDialog pd = pdBuilder.show();

			new Thread() {
				@Override public void run() {
					File appLogAttachment = DeviceInfoEmail.generateAppLogAttachment(activity);

					ShareCompat.IntentBuilder b = ShareCompat.IntentBuilder.from(activity);
					b.addEmailTo("support@app.example");
					b.setSubject(activity.getString(R.string.deviceinfo_email_subject));
					b.setType("message/rfc822");
					b.setText(DeviceInfoEmail.generateBody(activity));
					// The log file is optional: if it could not be generated, or no sharing URI
					// could be made for it, the email carries the body only.
					if (appLogAttachment != null) {
						Uri uri = ShareFileUtil.getSharingUri(activity, appLogAttachment);
						if (uri != null) {
							b.addStream(uri);
						}
					}

					pd.dismiss();

					// Starting the activity is posted to the UI thread because this code runs on
					// the worker thread.
					activity.runOnUiThread(() -> {
						Intent sendIntent = b.getIntent();
						// The built email intent is passed to ShareActivity.createIntent with the
						// preference title, and the result returns to the activity under request
						// code 8001.
						Intent it = ShareActivity.createIntent(sendIntent, activity.getString(R.string.pref_sendDeviceInfo_title));
						activity.startActivityForResult(it, 8001);
					});
				}
			}.start();

			return true;
		};
	}

	/**
	 * Enabling is accepted at once. Disabling is refused here and applied only if the user
	 * confirms the warning; the checkbox is then unchecked by hand and the marker file created.
	 * Values that are not Boolean are accepted unchanged.
	 */
	public static android.preference.Preference.OnPreferenceChangeListener getScanMediaEnabled_change(final Activity activity) {
		return (preference, newValue) -> {
			if (!(newValue instanceof Boolean)) return true;

			if (!((Boolean) newValue)) {
				MaterialDialog.Builder b = new MaterialDialog.Builder(activity);
				b.content(R.string.disable_media_scan_warning);
				b.positiveText(R.string.ok);
				b.onPositive((dialog, which) -> {
					((CheckBoxPreference) preference).setChecked(false);

					mediaScanSetEnabled(activity, false);
				});
				b.negativeText(R.string.cancel);
				b.show();
				// Returning false keeps the box checked while the warning is open; Cancel leaves
				// everything as it was.
				return false;
			} else {
				mediaScanSetEnabled(activity, true);
				return true;
			}
		};
	}

	/**
	 * Switches media visibility of the recording folder on a worker thread. Enabling deletes the
	 * .nomedia marker and asks the media scanner to index the recordings; disabling creates the
	 * marker.
	 */
	static void mediaScanSetEnabled(final Activity activity, final boolean enabled) {
		final MaterialDialog.Builder b = new MaterialDialog.Builder(activity);
		b.content(R.string.please_wait);
		b.cancelable(false);
		b.progress(true, 0);
		final MaterialDialog pd = b.show();
		new Thread(() -> {
			// get list of files in filesystem
			File recordingDir = U.getRecordingDir();
			File nomediaFile = new File(recordingDir, ".nomedia");
			// Only files whose names RecordSettings.FileType.guess recognises are collected. If
			// listFiles returns null because the folder cannot be listed, paths is an empty array
			// and the scanner gets nothing.
			File[] files = recordingDir.listFiles((dir, filename) -> RecordSettings.FileType.guess(filename) != null);
			String[] paths = new String[files != null ? files.length : 0];
			if (files != null) for (int i = 0; i < files.length; i++) {
				paths[i] = files[i].getAbsolutePath();
			}

			if (enabled) {
				// scan it :)
				if (nomediaFile.exists()) {
					// The marker is removed before scanning so the scanner does not skip the
					// folder.
					nomediaFile.delete();
				}
				MediaScannerConnection.scanFile(activity, paths, null, null);
			} else { // disabled
				if (!nomediaFile.exists()) {
					try {
						// A failure to create the marker is only logged; the dialog is still
						// dismissed below.
						nomediaFile.createNewFile();
					} catch (IOException e) {
						AppLog.e(TAG, "Failed to create .nomedia", e);
					}
				}
			}

			pd.dismiss();
		}).start();
	}

	/**
	 * Applies the orientation choice to the current activity as soon as the box changes, then
	 * accepts the new value.
	 */
	public static android.preference.Preference.OnPreferenceChangeListener getAlwaysPortrait_change(final Activity activity) {
		return (Preference preference, Object newValue) -> {
			if (!(newValue instanceof Boolean)) return true;

			ActivityUtils.applyAlwaysPortraitOrientationSetting(activity, (Boolean) newValue);

			return true;
		};
	}

	/**
	 * The field sn holds the last hint snackbar, so repeated toggling never stacks hints. Any
	 * previous hint is dismissed first, and a new one appears only when the option is turned on.
	 */
	public static android.preference.Preference.OnPreferenceChangeListener getNotificationStarter_change(final Activity activity) {
		return new android.preference.Preference.OnPreferenceChangeListener() {
			Snackbar sn;

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (!(newValue instanceof Boolean)) return true;

				boolean b = (Boolean) newValue;

				// This is posted rather than called directly, so the notification check runs after
				// this method returns true and the preference has stored the new value.
				new Handler().post(() -> NotifLogic.displayWhenAppropriate(activity.getApplication()));

				if (this.sn != null) {
					this.sn.dismiss();
				}

				if (b) {
					this.sn = Snackbar.make(activity.getWindow().getDecorView(), R.string.notification_starter_enabled_hint, Snackbar.LENGTH_INDEFINITE);
					this.sn.setAction(R.string.ok, view -> sn.dismiss());

					// Raising the line limit to 5 lets the long hint show in full; the lookup is
					// null-checked in case the text view is not found.
					TextView tv_hint = (TextView) sn.getView().findViewById(R.id.snackbar_text);
					if (tv_hint != null) {
						tv_hint.setMaxLines(5);
					}

					this.sn.show();
				}

				return true;
			}
		};
	}

	/**
	 * Returns a click listener that probes which sample rates the microphone accepts, then lets
	 * the user pick one for the override preference. It does nothing if getRekamService returns
	 * null.
	 */
	public static android.preference.Preference.OnPreferenceClickListener getOverrideSampleRate_click(final SettingsV11Activity activity) {
		return preference -> {
			RecordService s = activity.getRekamService();
			if (s == null) {
				return true;
			}

			{
				int state = RecordServiceHelper.getRecording(s);
				// Only a state of 1 from getRecording lets the test run. Any other value shows the
				// dialog and leaves the setting unchanged.
				if (state != RecordService.RECORDING_INITIAL) {
					MaterialDialog.Builder b = new MaterialDialog.Builder(activity);
					b.content(R.string.you_cant_change_this_setting_while_recording);
					b.positiveText(R.string.ok);
					b.show();
					return true;
				}
			}

			final MaterialDialog.Builder b = new MaterialDialog.Builder(activity);
			b.content(R.string.testing_titik3);
			b.cancelable(false);
			b.progress(true, 0);
			final MaterialDialog pd = b.show();

			new AsyncTask<Void, Void, Void>() {
				// These are parallel lists: choosing option_labels[i] stores option_values[i].
				// Index 0 is always the default label with value 0.
				List<Integer> option_values = new ArrayList<>();
				List<String> option_labels = new ArrayList<>();

				@Override protected Void doInBackground(Void... params) {
					option_values.add(0);
					option_labels.add(activity.getString(R.string.default_option));

					// Rates are tried in this order, so the list shows default, then 44 kHz, 48
					// kHz and 22 kHz, leaving out any rate whose test failed.
					coba(44100, "44 kHz");
					coba(48000, "48 kHz");
					coba(22050, "22 kHz");

					return null;
				}

				@Override protected void onPostExecute(Void aVoid) {
					pd.dismiss();

					// The stored override is looked up among the offered values. If it is absent,
					// for example a rate that failed this time, sel stays -1 and no item is
					// preselected.
					final int overrideSampleRate = Preferences.getInt(activity.getString(R.string.pref_overrideSampleRate_key), 0);
					int sel = -1;
					for (int i = 0; i < option_values.size(); i++) {
						// The Integer from the list is unboxed to compare with the int, so this
						// compares values rather than object identity.
						if (option_values.get(i) == overrideSampleRate) {
							sel = i;
							break;
						}
					}

					final MaterialDialog.Builder bSelect = new MaterialDialog.Builder(activity);
					bSelect.title(R.string.sample_rate_title);
					bSelect.items(option_labels.toArray(new CharSequence[option_labels.size()]));
					bSelect.itemsCallbackSingleChoice(sel, (dialog, view, which, text) -> {
						// selected.
						if (which >= 0) {
							Preferences.setInt(activity.getString(R.string.pref_overrideSampleRate_key), option_values.get(which));
						}
						return true;
					});
					bSelect.show();
				}

				// Adds the rate to the options only when tesRekam returns 0; any failure code is
				// just logged.
				private void coba(final int sampleRate, final String label) {
					int result = tesRekam(sampleRate);
					AppLog.d(TAG, "tesRekam " + sampleRate + " menghasilkan " + result);
					if (result == 0) {
						// Berhasil.
						option_values.add(sampleRate);
						option_labels.add(label);
					}
				}

				// Opens the microphone at the given rate with the channel setting from preferences
				// and reads one buffer. Returns 0 on success, 1 when getMinBufferSize gives no
				// usable size, 2 when the recorder fails to initialise, 3 when it does not start
				// recording, and 4 when the constructor rejects the arguments.
				private int tesRekam(final int sampleRate) {
					AppLog.d(TAG, "tesRekam " + sampleRate);
					RecordSettings recordSettings = S.buildRecordSettingsFromPreferencesWithoutFilename();

					int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, recordSettings.channelConfig, AudioFormat.ENCODING_PCM_16BIT);
					if (minBufferSize <= 0) return 1;
					AppLog.d(TAG, "minBufferSize = " + minBufferSize);

					// The buffer is the larger of sampleRate * 2 bytes and the device minimum: at
					// 44100 Hz that is 88200 bytes unless the minimum is bigger.
					int byteDalamSedetik = sampleRate * 2;
					AppLog.d(TAG, "byteDalamSedetik = " + byteDalamSedetik);

					int bufferSize;
					if (byteDalamSedetik < minBufferSize) {
						bufferSize = minBufferSize;
						AppLog.d(TAG, "bufferSize dijadikan sama dengan minBufferSize");
					} else {
						bufferSize = byteDalamSedetik;
					}


					AudioRecord audioRecord = null;

					try {
						audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, recordSettings.channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

						if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
							return 2;
						}

						audioRecord.startRecording();
						if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
							return 3;
						}

						// The buffer size is in bytes and each 16-bit sample is one short, so half
						// as many shorts fill it: 88200 bytes gives 44100 shorts.
						int targetReadLength = bufferSize / 2;
						short[] target = new short[targetReadLength];
						audioRecord.read(target, 0, target.length);

						audioRecord.stop();

						return 0;
					} catch (IllegalArgumentException e) {
						return 4;
					} finally {
						if (audioRecord != null) {
							audioRecord.release();
						}
					}
				}
			}.execute();

			return true;
		};
	}

	/**
	 * Returns a click listener that explains the folder choice. On OK it gathers candidate storage
	 * roots and launches the folder chooser under the given request code.
	 */
	public static Preference.OnPreferenceClickListener getStorageDir_click(final Activity activity, final int requestCode) {
		return new Preference.OnPreferenceClickListener() {

			// roots holds the chooser's entries and canons the canonical paths already seen. Both
			// live as long as the listener and are cleared on each OK, so every opening starts
			// fresh.
			List<FolderChooserRoot> roots = new ArrayList<>();
			Set<String> canons = new HashSet<>();

			private void tryAddRoot(String path_or_uri) {
				tryAddRoot(path_or_uri, false);
			}

			// Adds a directory as a root at most once per canonical path, and only if it exists
			// and is writable; "/" skips those checks.
			private void tryAddRoot(String path_or_uri, boolean alwayshow) {
				File dir = new File(path_or_uri);
				String canon_path;
				try {
					canon_path = dir.getCanonicalPath();
				} catch (IOException e) {
					AppLog.e(TAG, "Canonical path getting for: " + path_or_uri + " failed", e);
					return;
				}

				AppLog.d(TAG, "Canon path for: " + path_or_uri + " is " + canon_path);
				if (canons.contains(canon_path)) {
					return;
				}
				// The canonical path is recorded before the checks, so a rejected path also blocks
				// any later candidate that resolves to the same directory.
				canons.add(canon_path);

				if (U.equals(path_or_uri, "/")) {
					roots.add(new FolderChooserRoot(dir, "Device root /", 0));
					AppLog.d(TAG, "+ Added " + dir + " because it is THE ROOT");
				} else if (!dir.exists()) {
					AppLog.d(TAG, "- Did not add " + dir + " because it failed exists()");
				} else if (!dir.canWrite()) {
					AppLog.d(TAG, "- Did not add " + dir + " because it failed canWrite()");
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && FolderChooserActivity.canReallyWrite(activity, dir) <= 0) {
					AppLog.d(TAG, "- Did not add " + dir + " because it failed pre-kitkat or canReallyWrite()");
				} else {
					// alwayshow gives primary storage a fixed localized label; other roots are
					// labelled with their own folder name.
					String name = alwayshow
						? activity.getString(R.string.folder_chooser_default_storage)
						: dir.getName();
					roots.add(new FolderChooserRoot(dir, name, 1));
					AppLog.d(TAG, "+ Added " + dir + " because succeeded all tests");
				}
			}

			@SuppressLint("SdCardPath")
			@Override public boolean onPreferenceClick(final Preference preference) {
				final MaterialDialog.Builder b = new MaterialDialog.Builder(activity);
				b.title(R.string.change_recording_storage_folder);
				b.content(R.string.your_recordings_will_be_stored_in_the_folder_you_choose_on_the_following_screen);
				b.positiveText(R.string.ok);
				b.onPositive((dialog, which) -> {
					roots.clear();
					canons.clear();

					String loc = Environment.getExternalStorageDirectory().getAbsolutePath();
					// Primary storage is tried first, so it is the first root and takes precedence
					// over any later candidate that resolves to the same directory.
					tryAddRoot(loc, true);
					// The rest are fixed candidate mount points; tryAddRoot skips each one that is
					// missing or not writable.
					tryAddRoot(loc + "/external_sd");
					tryAddRoot(loc + "/sd");
					tryAddRoot("/sdcard2");
					tryAddRoot("/mnt/emmc");
					tryAddRoot("/mnt/sdcard-ext");
					tryAddRoot("/mnt/external1");
					tryAddRoot("/mnt/sdcard2");
					tryAddRoot("/mnt/extSdCard");
					tryAddRoot("/storage/sdcard1");
					tryAddRoot("/mnt/extsd");
					tryAddRoot("/mnt/_ExternalSD");
					tryAddRoot("/storage/external_SD");
					tryAddRoot("/Removable/MicroSD");
					tryAddRoot("/mnt/extern_sd");
					tryAddRoot("/mnt/ext_sd");
					tryAddRoot("/mnt/ext_card");
					tryAddRoot("/mnt/sd");
					tryAddRoot("/ext_card");

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						File[] externals = activity.getExternalFilesDirs("Recordings");
						if (externals != null) {
							for (File external : externals) {
								if (external != null) {
									AppLog.d(TAG, "External file dir: " + external.getAbsolutePath());
								} else {
									AppLog.d(TAG, "External file dir: null");
								}
							}

							// Index 0 of getExternalFilesDirs is the app folder on primary storage
							// and is skipped. Later entries are added directly, without
							// tryAddRoot's de-duplication and write checks. Null entries for
							// unavailable storage are left out.
							if (externals.length > 1) {
								for (int i = 1; i < externals.length; i++) {
									File external = externals[i];

									if (external != null) {
										roots.add(new FolderChooserRoot(external, activity.getString(R.string.pref_storageDir_appfolder_removable), 3));
									}
								}
							}
						} else {
							AppLog.d(TAG, "External file dirs is null");
						}
					}

					// add / only if ordered by setting
					if (Preferences.getBoolean(activity.getString(R.string.pref_rahasia_rootDirSelectable_key), false)) {
						tryAddRoot("/");
					}

					// log
					for (FolderChooserRoot root : roots) {
						AppLog.d(TAG, "FolderChooserRoot: " + root.file.getAbsolutePath());
					}

					// create intent
					FolderChooserConfig fconfig = new FolderChooserConfig();
					fconfig.showHidden = false;
					fconfig.title = activity.getString(R.string.choose_a_folder);
					fconfig.subtitle = activity.getString(R.string.long_press_for_new_folder);
					fconfig.roots = roots;
					fconfig.mustBeWritable = true;
					fconfig.expandSingularRoot = true;
					fconfig.defaultDir = U.getDefaultRecordingDir().getAbsolutePath();
					Intent intent = FolderChooserActivity.createIntent(activity, fconfig);
					activity.startActivityForResult(intent, requestCode);
				});
				b.negativeText(R.string.cancel);
				b.show();
				return true;
			}
		};
	}

	/**
	 * Shows the selected entry inside the minimum-space summary format and refreshes it on each
	 * change. The new value is cast to String. An unknown value leaves the summary as it was but
	 * is still accepted.
	 */
	public static void minSpaceSummarySetup(final ListPreference lp) {
		final String format = lp.getContext().getString(R.string.pref_minSpace_summary);
		lp.setSummary(String.format(format, lp.getEntry()));
		lp.setOnPreferenceChangeListener((preference, o) -> {
			int i = lp.findIndexOfValue((String) o);
			CharSequence[] values = lp.getEntries();
			if (i >= 0 && i < values.length) {
				lp.setSummary(String.format(format, values[i]));
			}
			return true;
		});
	}

	/**
	 * The value "both" gets its own label instead of its list entry. Any other value shows its
	 * entry, and an unknown value leaves the summary unchanged.
	 */
	public static void freeSpaceUnitSetup(final ListPreference lp) {
		if ("both".equals(lp.getValue())) {
			lp.setSummary(lp.getContext().getString(R.string.pref_freeSpaceUnit_label_both));
		} else {
			lp.setSummary(lp.getEntry());
		}
		lp.setOnPreferenceChangeListener((preference, o) -> {
			String oString = (String) o;
			if ("both".equals(oString)) {
				lp.setSummary(lp.getContext().getString(R.string.pref_freeSpaceUnit_label_both));
			} else {
				int i = lp.findIndexOfValue(oString);
				CharSequence[] values = lp.getEntries();
				if (i >= 0 && i < values.length) {
					lp.setSummary(values[i]);
				}
			}
			return true;
		});
	}

	/**
	 * Turning stereo off, or a non-Boolean value, is accepted at once. Turning it on is refused
	 * here; the box is checked later through that.setChecked(true), but only if the stereo test
	 * passes or the user accepts the duplicate-audio warning.
	 */
	public static android.preference.Preference.OnPreferenceChangeListener getStereo_change(final CheckBoxPreference that, final SettingsV11Activity activity) {
		return (preference, newValue) -> {
			if (!(newValue instanceof Boolean)) return true;
			if (!((Boolean) newValue)) return true;

			RecordService s = activity.getRekamService();
			if (s == null) {
				// Without a service the change is refused and no test runs.
				return false;
			}

			{
				int state = RecordServiceHelper.getRecording(s);
				if (state != RecordService.RECORDING_INITIAL) {
					MaterialDialog.Builder b = new MaterialDialog.Builder(activity);
					b.content(R.string.you_cant_change_this_setting_while_recording);
					b.positiveText(R.string.ok);
					b.show();
					return false;
				}
			}

			final MaterialDialog.Builder b = new MaterialDialog.Builder(activity);
			b.content(R.string.testing_titik3);
			b.cancelable(false);
			b.progress(true, 0);
			final MaterialDialog pd = b.show();

			new AsyncTask<Void, Void, Integer>() {
				@Override protected Integer doInBackground(Void... params) {
					return tesRekamStereo();
				}

				@Override protected void onPostExecute(Integer result) {
					AppLog.d(TAG, "tesRekamStereo menghasilkan " + result);
					// Any exception from dismissing is swallowed so the result is still handled.
					try {
						pd.dismiss();
					} catch (Exception ignored) {
					}

					// Code 12 means every sample in both channels was zero.
					if (result == 12) {
						MaterialDialog.Builder b = new MaterialDialog.Builder(activity);
						b.content(activity.getString(R.string.pref_stereo_no_sound));
						b.positiveText(R.string.ok);
						b.show();
						return;
					}

					// Code 11 means left and right carried identical samples; the user is warned
					// and may still enable stereo with OK.
					if (result == 11) { // audio terduplikasi
						CharSequence m;
						// With the nolinks flag the plain message is used. Otherwise web URLs in
						// the message become link spans, passed through
						// replaceUrlSpansWithBridgePage when the bridge page flag is on.
						if (AppConfig.get().stereo_warning_nolinks) {
							m = new SpannableStringBuilder(activity.getString(R.string.pref_stereo_duplicate_audio_nolinks));
						} else {
							String message = activity.getString(R.string.pref_stereo_duplicate_audio);
							SpannableStringBuilder links = new SpannableStringBuilder(message);
							Linkify.addLinks(links, Linkify.WEB_URLS);
							if (AppConfig.get().bridge_page_enabled) {
								U.replaceUrlSpansWithBridgePage(links);
							}

							m = links;
						}

						MaterialDialog.Builder b = new MaterialDialog.Builder(activity);
						b.content(m);
						b.positiveText(R.string.ok);
						b.onPositive((dialog, which) -> that.setChecked(true));
						b.negativeText(R.string.cancel);

						MaterialDialog dialog = b.show();
						// The movement method makes the link spans clickable; a failure to find
						// the message view is ignored.
						try {
							TextView tv_message = (TextView) dialog.findViewById(android.R.id.message);
							tv_message.setMovementMethod(LinkMovementMethod.getInstance());
						} catch (Exception ignored) {
							// nothing happens. ;)
						}

						return;
					}

					if (result == 0) {
						that.setChecked(true);
						return;
					}

					{ // sisanya
						// Any other code (1 to 6) is shown to the user inside the not-supported
						// message.
						MaterialDialog.Builder b = new MaterialDialog.Builder(activity);
						b.content(activity.getString(R.string.stereo_not_supported, String.valueOf(result)));
						b.positiveText(R.string.ok);
						b.show();
					}
				}

				// Records in stereo at the preferred sample rate and returns 0 when the channels
				// differ. Otherwise it returns 1 to 4 as tesRekam does, 5 for a read error, 6 when
				// reads stall, 11 when left equals right in every frame, or 12 when all samples
				// are zero.
				private int tesRekamStereo() {
					RecordSettings recordSettings = S.buildRecordSettingsFromPreferencesWithoutFilename();
					int channelConfig = AudioFormat.CHANNEL_IN_STEREO;

					int minBufferSize = AudioRecord.getMinBufferSize(recordSettings.samplerate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
					if (minBufferSize <= 0) return 1;
					AppLog.d(TAG, "minBufferSize = " + minBufferSize);

					// The buffer size follows the same rule as tesRekam: the larger of samplerate
					// * 2 bytes and the minimum.
					int byteDalamSedetik = recordSettings.samplerate * 2;
					AppLog.d(TAG, "byteDalamSedetik = " + byteDalamSedetik);

					int bufferSize;
					if (byteDalamSedetik < minBufferSize) {
						bufferSize = minBufferSize;
						AppLog.d(TAG, "bufferSize dijadikan sama dengan minBufferSize");
					} else {
						bufferSize = byteDalamSedetik;
					}


					AudioRecord audioRecord = null;

					try {
						audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, recordSettings.samplerate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

						if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
							return 2;
						}

						audioRecord.startRecording();
						if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
							return 3;
						}

						int loops = 0;

						// Clearing the lowest bit keeps the short count even, so the array holds
						// whole left/right frames: bufferSize 3590 gives 1795, rounded down to
						// 1794.
						int targetReadLength = (bufferSize / 2) & ~1; // always divide by 2 for byte -> value, and and each value takes 2 bytes, so sample dont split between packet.
						short[] target = new short[targetReadLength];
						int totalReadLength = 0;
						do {
							// Each read continues where the last one stopped, until the array is
							// full.
							int readLength = audioRecord.read(target, totalReadLength, target.length - totalReadLength);
							// A negative result from read is an error and returns 5. A zero-length
							// read is tolerated while loops is 10 or less, which covers the first
							// eleven passes; after that it returns 6.
							if (readLength < 0) {
								// some other stuff
								return 5;
							} else if (loops > 10 && readLength == 0) {
								// taking too long... Wait.
								return 6;
							} else {
								totalReadLength += readLength;
							}
							loops++;
						} while (totalReadLength < target.length);

						// read is complete
						boolean all_zeros = true;
						boolean lr_all_equal = true;
						// Samples are interleaved left then right, so i and i + 1 form one frame;
						// the loop stops early once neither flag can still hold.
						for (int i = 0, len = target.length; i < len; i += 2) {
							if (target[i] != 0 || target[i + 1] != 0) {
								all_zeros = false;
							}

							if (target[i] != target[i + 1]) {
								lr_all_equal = false;
							}

							if (all_zeros == false && lr_all_equal == false) {
								// exit early if impossible already
								break;
							}
						}

						// All-zero is checked first because silent channels are also equal; this
						// order makes the user see the no-sound message rather than the duplicate
						// warning.
						if (all_zeros) {
							return 12;
						}
						if (lr_all_equal) {
							return 11;
						}

						// stop is reached only on success; on the 11 and 12 returns the finally
						// block still releases the recorder.
						audioRecord.stop();

						return 0;
					} catch (IllegalArgumentException e) {
						return 4;
					} finally {
						if (audioRecord != null) {
							audioRecord.release();
						}
					}
				}
			}.execute();

			return false;
		};
	}

	/**
	 * Sets the gain summary from the current value and updates it on each change; the new value
	 * must be a Float, since it is cast to float.
	 */
	public static void gainSummarySetup(final GainPreference preference) {
		preference.setSummary(GainUiUtil.formatGain(preference.getGain()));
		preference.setOnPreferenceChangeListener((preference2, o) -> {
			preference.setSummary(GainUiUtil.formatGain((float) o));
			return true;
		});
	}
}
