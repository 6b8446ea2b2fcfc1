/*
 * Runs the main recording screen. It binds to RecordService, polls it every 100 ms through
 * UpdateDisplayHandler for a RecordDisplay snapshot, and redraws the buttons, level meter,
 * filename, size, duration and free space from that snapshot. Record, pause and stop clicks call
 * the bound service directly. The file type, quality, gain and stop-timer buttons change the
 * preferences when idle, or the live service values while a recording is active. Actions that
 * arrive in intents or come from the start-on-open setting wait in queuedActions_ and run only
 * once the service connection is up. Clicks that need permissions go through PermissionActivity
 * first and continue in onActivityResult.
 */
package yuku.perekammp3;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.deskclock.TimerSetupView;
import com.hiqrecorder.free.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;

import yuku.afw.storage.Preferences;
import yuku.mp3recorder.full.BuildConfig;
import yuku.mp3recorder.smartpass.SmartpassShim;
import yuku.mp3recorder.smartpass.Terminator;
import yuku.perekammp3.ac.PermissionActivity;
import yuku.perekammp3.ac.PlaybackActivity;
import yuku.perekammp3.ac.SettingsV11Activity;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.dialog.GainDialog;
import yuku.perekammp3.dialog.RenameDialog;
import yuku.perekammp3.hakclient.CekHakBaseActivity;
import yuku.perekammp3.model.RecordDisplay;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.model.RecordSettings.FileType;
import yuku.perekammp3.model.RecordStatus;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.sv.UploadService;
import yuku.perekammp3.tracking.Tracker;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.FilenameTemplates;
import yuku.perekammp3.util.FiletypeUiUtil;
import yuku.perekammp3.util.Formats;
import yuku.perekammp3.util.FreeSpace;
import yuku.perekammp3.util.GainUiUtil;
import yuku.perekammp3.util.RecordServiceHelper;
import yuku.perekammp3.widget.AudioMeter;
import yuku.perekammp3.widget.TextLinkerKt;
import yuku.perekammp3.widget.TwoLineListPreference;

/**
 * Listens to shared preference changes so the quick-setting labels follow file type and quality
 * changes made outside this screen.
 */
public class RekamActivity extends CekHakBaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	static final String TAG = RekamActivity.class.getSimpleName();

	ImageButton bRecord;
	ImageButton bPause;
	ImageButton bStop;
	TextView lDuration;
	TextView lFilename;
	TextView lSize;
	TextView lDiskSpace;
	Button bGain;
	Button bFiletype;
	Button bQuality;
	Button bStopTimer;
	AudioMeter audioMeter;
	View bDelete;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected. Many callers copy it
	 * into a local first, so a disconnect between the null check and the call does not swap the
	 * object they use.
	 */
	RecordService recordService_;
	/**
	 * Latest snapshot from the service. Each tick passes it back into getRecordDisplay, and
	 * updateDisplay and the filename and delete click handlers read it.
	 */
	RecordDisplay recordDisplay_;
	/**
	 * Nonces of service dialogs this activity instance has already shown. Because updateDisplay
	 * runs every 100 ms, this is what keeps each service message from popping up more than once.
	 */
	SparseBooleanArray shownDialogNonces_ = new SparseBooleanArray();

	/**
	 * FIFO of action strings; tryProcessQueuedActions removes them from the front, but only once
	 * recordService_ is set.
	 */
	List<String> queuedActions_ = Collections.synchronizedList(new ArrayList<>());

	/** Handler to display update display UI. Only valid during visibility (onStart, onStop).  */
	final UpdateDisplayHandler updateDisplayHandler_ = new UpdateDisplayHandler(this);

	/** Handler to display update display UI. Static to avoid potential memory leaks. */
	private static class UpdateDisplayHandler extends Handler {
		/**
		 * Weak so that pending messages do not hold a destroyed activity; handleMessage simply
		 * returns once it has been collected.
		 */
		private WeakReference<RekamActivity> ac;

		public UpdateDisplayHandler(final RekamActivity ac) {
			this.ac = new WeakReference<>(ac);
		}

		@Override public void handleMessage(final Message msg) {
			RekamActivity ac = this.ac.get();
			if (ac == null) return;

			//# do update
			RecordService rs = ac.recordService_;
			if (rs != null) {
				// Hands the previous snapshot to the service and keeps whatever it returns as the
				// one to display.
				ac.recordDisplay_ = rs.getRecordDisplay(ac.recordDisplay_);
				ac.updateDisplay();
			}
			// Runs even without a service so the gain button still shows the stored preference
			// value.
			ac.displayGain();

			//# schedule a new update when needed
			if (msg.what != 1) { // non-1 is the delayed refresh, the 1 is refresh right away.
				// What 0 re-posts itself every 100 ms, forming the polling loop that onStart
				// begins and onStop cancels with removeMessages(0). What 1, sent by
				// askForNewDisplayImmediately, runs once and so never starts a second loop.
				sendEmptyMessageDelayed(msg.what, 100);
			}
		}
	}

	SmartpassShim smartpassShim;


	// state
	int stopTimerSeconds = 0; // 0 means no timer. This is a temporary state that stays alive as long as the activity is alive.

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);

		bPause = (ImageButton) findViewById(R.id.bPause);
		bPause.setOnClickListener(bPause_click);
		bPause.setVisibility(View.GONE);

		bRecord = (ImageButton) findViewById(R.id.bRecord);
		bRecord.setOnClickListener(bRecord_click);

		bStop = (ImageButton) findViewById(R.id.bStop);
		bStop.setOnClickListener(bStop_click);

		lDuration = (TextView) findViewById(R.id.lDuration);

		// A hidden preference makes a tap on the duration open a live routing info dialog; the tap
		// does nothing while no service is bound.
		if (Preferences.getBoolean(Prefkey.rahasia_showRecordRouting)) {
			lDuration.setOnClickListener(v -> {
				RecordService rs = recordService_;
				if (rs == null) return;

				// this array is intended for safe passing of final variable back into it
				// the value is read from dialog.dismissListener
				BroadcastReceiver[] receivers = {null};

				MaterialDialog.Builder b = new MaterialDialog.Builder(this)
					.title(R.string.record_routing_info_title)
					.positiveText(R.string.ok)
					.dismissListener(di -> {
						App.getLbm().unregisterReceiver(receivers[0]);
					});
				MaterialDialog dialog = b.show();

				// The dialog is shown before the receiver is built because the receiver writes its
				// content into that dialog, and the dismiss listener unregisters it through
				// receivers[0].
				RoutingChangedReceiver receiver = new RoutingChangedReceiver(this, rs, dialog);
				receivers[0] = receiver;
				App.getLbm().registerReceiver(receiver, new IntentFilter(RecordService.RecordService_notifyRoutingChanged));
				// Called directly with a null intent so the dialog shows the current routing
				// before any broadcast arrives.
				receiver.onReceive(this, null);
			});
		}

		audioMeter = (AudioMeter) findViewById(R.id.audioMeter);

		View bPlayback = findViewById(R.id.bPlayback);
		View bSettings = findViewById(R.id.bSettings);

		bPlayback.setOnClickListener(bPlayback_click);
		bSettings.setOnClickListener(bSettings_click);

		lFilename = (TextView) findViewById(R.id.lFilename);
		lFilename.setText("");

		bDelete = findViewById(R.id.bDelete);
		bDelete.setOnClickListener(bDelete_click);

		lSize = (TextView) findViewById(R.id.lSize);
		lSize.setText("");

		lDiskSpace = (TextView) findViewById(R.id.lDiskSpace);
		lDiskSpace.setText("");

		bFiletype = (Button) findViewById(R.id.bFiletype);
		bFiletype.setOnClickListener(bFiletype_click);
		bQuality = (Button) findViewById(R.id.bQuality);
		bQuality.setOnClickListener(bQuality_click);
		bStopTimer = (Button) findViewById(R.id.bStopTimer);
		bStopTimer.setOnClickListener(bStopTimer_click);
		bGain = (Button) findViewById(R.id.bGain);
		bGain.setOnClickListener(bGain_click);

		{
			TextView tTrialDesc = (TextView) findViewById(R.id.tTrialDesc);
			// The trial notice appears only in time-limited configurations; its link logs an event
			// and opens the store page of the full package.
			if (AppConfig.get().limit_time) {
				tTrialDesc.setVisibility(View.VISIBLE);
				TextLinkerKt.linkify(tTrialDesc, linkIndex -> "buy-pro://", url -> {
					Tracker.trackEvent("mainsc_buypro_link_click");
					S.openGooglePlay(this, "com.hiqrecorder.full");
					return Unit.INSTANCE;
				});
			} else {
				tTrialDesc.setVisibility(View.GONE);
			}
		}

		// Starts from the saved default each time the activity is created, where 0 means off;
		// onRestoreInstanceState later overrides it with the value from before a recreation.
		stopTimerSeconds = Preferences.getInt(Prefkey.default_stop_timer_seconds, 0);
		// Any action this queues cannot run yet, because the service is only bound further down;
		// onServiceConnected processes it.
		processIntent(getIntent(), "onCreate");

		// startWhenAppOpened setting
		if (Preferences.getBoolean(getString(R.string.pref_startWhenAppOpened_key), false)) {
			// Queued only on a fresh launch. A recreation after rotation has a non-null bundle, so
			// it does not trigger a second start.
			if (savedInstanceState == null) {
				// app is opened fresh (and not just rotating or resuming the activity)
				queuedActions_.add(ACTION_START_WHEN_APP_OPENED);
			} else {
				AppLog.d(TAG, "startWhenAppOpened set but app is not freshly opened");
			}
		}

		// BIND_AUTO_CREATE creates the service if needed; serviceConnection sets recordService_
		// once the binding completes.
		bindService(RecordService.intent(), serviceConnection, BIND_AUTO_CREATE);
		Preferences.registerObserver(this);

		// This binding, the preference observer and this receiver are each undone in onDestroy.
		registerReceiver(stopRecordingReceiver, new IntentFilter(RecordService.RECORDING_STOPPED));

		// warn drive folder destroyed
		if (Preferences.getString("gdrive_recordings_folder_drive_id_secret") != null && !isFinishing()) {
			new MaterialDialog.Builder(this)
				.content(R.string.gdrive_invalidate_drive_android_api_message)
				.positiveText(R.string.gdrive_invalidate_drive_android_api_go_to_settings)
				.onPositive((dialog, which) -> {
					Preferences.remove("gdrive_recordings_folder_drive_id_secret");
					Preferences.remove(Prefkey.gdrive_account_email);
					Preferences.remove(Prefkey.gdrive_account_type);
					bSettings_click.onClick(bSettings);
				})
				.negativeText(R.string.gdrive_invalidate_drive_android_api_later)
				.show();
		}

		smartpassShim = BuildConfig.SMARTPASS_SHIM;
		smartpassShim.setActivityIntent(getIntent());
		smartpassShim.setTerminator(new Terminator() {});
		smartpassShim.onCreate();
	}

	@Override protected void onResume() {
		super.onResume();

	}

	@Override protected void onDestroy() {
		super.onDestroy();

		unbindService(serviceConnection);
		Preferences.unregisterObserver(this);
		unregisterReceiver(stopRecordingReceiver);

		smartpassShim.unbind();

		// Stores the current version code as the last seen version, writing only when the stored
		// value is 0 or different.
		int versiTerakhir = Preferences.getInt(Prefkey.versiTerakhir, 0);
		int versionCode = yuku.afw.App.getVersionCode();
		if (versiTerakhir == 0 || versiTerakhir != versionCode) {
			Preferences.setInt(Prefkey.versiTerakhir, versionCode);
		}
	}

	void displayAllQuickSettings() {
		displayFiletype();
		displayQuality();
		displayGain();
		displayStopTimer();
	}

	/**
	 * Only the file type and quality keys redraw anything here. A file type change updates both
	 * labels because the quality kind depends on the file type.
	 */
	@Override public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		if (U.equals(key, getString(R.string.pref_filetype_key))) {
			displayFiletype();
			displayQuality();

		} else if (U.equals(key, getString(R.string.pref_bitrate_key))) {
			displayQuality();

		} else if (U.equals(key, getString(R.string.pref_vorbis_quality_key))) {
			displayQuality();

		}
	}

	void displayGain() {
		float gainDb;
		RecordService rs = recordService_;
		// A multiplier of -1 means the service has no live gain, so the stored dB preference is
		// shown instead, defaulting to 0. Otherwise the live multiplier is converted to dB.
		if (rs == null || rs.getGainMult() == -1) {
			gainDb = Preferences.getFloat(getString(R.string.pref_gain_key), 0f);
		} else {
			gainDb = U.multToDb(recordService_.getGainMult());
		}
		bGain.setText(GainUiUtil.formatGain(gainDb));
	}

	@Override protected void onNewIntent(final Intent intent) {
		// Set before processing so later getIntent calls, including the one passed to the
		// smartpass shim, see the newest intent.
		setIntent(intent);
		super.onNewIntent(intent);
		processIntent(intent, "onNewIntent");
	}

	private void processIntent(Intent intent, String from) {
		U.dumpIntent(intent, from);

		// Only the originalAction extra is acted on. It is queued and tried at once, and it stays
		// queued if the service is not yet connected.
		String originalAction = intent.getStringExtra("originalAction");
		if (originalAction != null) {
			queuedActions_.add(originalAction);
			tryProcessQueuedActions();
		}
	}

	@Override protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("instance_is_saved", "of_course");
		// Keeps the temporary stop timer across recreation; onRestoreInstanceState reads it back
		// with 0 (off) as the fallback.
		outState.putInt("stopTimerSeconds", stopTimerSeconds);
	}

	@Override protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		stopTimerSeconds = savedInstanceState.getInt("stopTimerSeconds", 0);
		displayStopTimer();
	}

	public void updateDisplay() {
		RecordDisplay rg = recordDisplay_;
		// Nothing is drawn until the first snapshot arrives from the service.
		if (rg == null) return;

		bRecord.setEnabled(rg.bRecord_ev);
		// Record and pause are hidden, not just disabled, when they are unavailable, so normally
		// only one of them occupies the slot.
		bRecord.setVisibility(rg.bRecord_ev? View.VISIBLE: View.GONE);

		bPause.setEnabled(rg.bPause_ev);
		bPause.setVisibility(rg.bPause_ev? View.VISIBLE: View.GONE);

		bStop.setEnabled(rg.bStop_enabled);

		// The tag records which drawable is already set, so the 100 ms ticks skip resetting the
		// image and content description. Both drawables are loaded lazily and reused.
		Object drawable_set = bPause.getTag(R.id.TAG_drawable);
		if (rg.bPause_on) {
			if (drawable_set == null || drawable_set != drawable_pause_on_) {
				if (drawable_pause_on_ == null) drawable_pause_on_ = getResources().getDrawable(R.drawable.btn_pause_on);
				bPause.setImageDrawable(drawable_pause_on_);
				bPause.setTag(R.id.TAG_drawable, drawable_pause_on_);
				bPause.setContentDescription(getString(R.string.desc_resume));
			}
		} else {
			if (drawable_set == null || drawable_set != drawable_pause_off_) {
				if (drawable_pause_off_ == null) drawable_pause_off_ = getResources().getDrawable(R.drawable.btn_pause_off);
				bPause.setImageDrawable(drawable_pause_off_);
				bPause.setTag(R.id.TAG_drawable, drawable_pause_off_);
				bPause.setContentDescription(getString(R.string.desc_pause));
			}
		}

		audioMeter.update(rg.peak);

		// A size of -1 means there is no current recording, and the label is blanked.
		lSize.setText(rg.currentRecordingSize == -1? "": getString(R.string.current_recording_size, Formats.formatOutputSize(this, rg.currentRecordingSize)));

		String filenameText = Formats.formatFilename(rg.recordingFilename);
		// A clickable filename is drawn with the link color and an underline over its whole
		// length; tapping it plays the file, and the delete button appears beside it.
		if (rg.filenameClickable) {
			if (clickableFilenameSpan_ == null) {
				clickableFilenameSpan_ = new CharacterStyle() { // set color and underline
					@Override public void updateDrawState(final TextPaint tp) {
						tp.setColor(tp.linkColor);
						tp.setUnderlineText(true);
					}
				};
			}
			SpannableStringBuilder ssb = new SpannableStringBuilder(filenameText);
			ssb.setSpan(clickableFilenameSpan_, 0, ssb.length(), 0);

			lFilename.setText(ssb);
			lFilename.setOnClickListener(lFilename_click);

			bDelete.setVisibility(View.VISIBLE);
		} else {
			lFilename.setText(filenameText);
			lFilename.setOnClickListener(null);
			lFilename.setClickable(false);

			bDelete.setVisibility(View.GONE);
		}

		lDuration.setText(Formats.formatDuration(rg.durationInSeconds));

		// A remaining space of -1 means no storage is available, so a notice replaces the free
		// space text.
		if (rg.diskSpaceRemaining == -1) {
			lDiskSpace.setText(R.string.no_external_storage_title);
		} else {
			String freeSpaceUnit = Preferences.getString(getString(R.string.pref_freeSpaceUnit_key), getString(R.string.pref_freeSpaceUnit_default));

			String freeSpaceDisplayText = "";
			// The unit setting chooses bytes, remaining recording time, or both; any other value
			// leaves the text empty.
			switch (freeSpaceUnit) {
				case "bytes": {
					freeSpaceDisplayText = getString(R.string.free_space_size, Formats.formatFreeSpaceBytesRemaining(this, rg.diskSpaceRemaining));
					break;
				}
				case "duration":
				case "both": {
					final long actualByterate;
					// The service's measured byterate is used only while recording and nonzero.
					// Otherwise the byterate is estimated from the current preference settings.
					if (RecordServiceHelper.getRecording(recordService_) == RECORDING && rg.actualByterate != 0) {
						actualByterate = rg.actualByterate;
					} else {
						actualByterate = S.buildRecordSettingsFromPreferencesWithoutFilename().getActualByterate();
					}
					final int minSpace = Integer.parseInt(Preferences.getString(getString(R.string.pref_minSpace_key), getString(R.string.pref_minSpace_default)));
					// The minimum space reserve plus 1 MiB is taken off before estimating time.
					// For example, minSpace 10 subtracts 11 << 20 = 11,534,336 bytes from the
					// remaining bytes.
					final long reducedDiskSpaceBytes = rg.diskSpaceRemaining - ((minSpace + 1) << 20);

					if ("duration".equals(freeSpaceUnit)) {
						freeSpaceDisplayText = getString(R.string.free_space_size, Formats.formatFreeSpaceDurationRemaining(this, reducedDiskSpaceBytes, actualByterate));
					} else {
						freeSpaceDisplayText = Formats.formatFreeSpaceBytesRemaining(this, rg.diskSpaceRemaining) + " (" + Formats.formatFreeSpaceDurationRemaining(this, reducedDiskSpaceBytes, actualByterate) + ")";
					}
					break;
				}
			}

			lDiskSpace.setText(freeSpaceDisplayText);
		}

		// A nonzero nonce is a message from the service. It is removed from the service and
		// remembered locally before showing, so later ticks neither show it again nor keep
		// receiving it.
		if (rg.dialogNonce != 0 && !shownDialogNonces_.get(rg.dialogNonce, false)) {
			final RecordService rs = recordService_;
			if (rs != null) {
				rs.removeDialogByNonce(rg.dialogNonce);
				shownDialogNonces_.append(rg.dialogNonce, true);

				new MaterialDialog.Builder(this)
					.content(rg.dialogMessage)
					.positiveText(R.string.ok)
					.show();
			}
		}
	}

	final View.OnClickListener bGain_click = new View.OnClickListener() {
		@Override public void onClick(final View v) {
			RecordService rs = recordService_;
			// Without live gain (no service, or multiplier -1) the dialog edits the stored
			// preference. Otherwise it edits the running recording.
			final boolean forSettings = rs == null || rs.getGainMult() == -1;

			final float original;
			if (forSettings) {
				// get from settings
				original = Preferences.getFloat(getString(R.string.pref_gain_key), 0.f);
			} else {
				// get from service
				original = U.multToDb(recordService_.getGainMult());
			}

			GainDialog.show(RekamActivity.this, original, forSettings, new GainDialog.Listener() {
				@Override
				public void onGainChanged(final float currentDb) {
					// don't do anything if forSettings
					if (!forSettings) {
						RecordService rs = recordService_;
						if (rs != null) {
							rs.setGainMult(U.dbToMult(currentDb));
						}
					}
				}

				@Override
				public void onOk(final float finalDb) {
					// save to settings only if forSettings
					if (forSettings) {
						Preferences.setFloat(getString(R.string.pref_gain_key), finalDb);
					}
				}

				@Override
				public void onCancel(final float lastDb, final float originalDb) {
					// Cancel in live mode restores the gain the dialog opened with.
					if (!forSettings) {
						RecordService rs = recordService_;
						if (rs != null) {
							rs.setGainMult(U.dbToMult(originalDb));
						}
					}
				}
			});
		}
	};

	/**
	 * Playback, settings and record share one pattern: continue directly if no permission screen
	 * is needed, otherwise open PermissionActivity with a request code that onActivityResult maps
	 * back to the same action.
	 */
	final View.OnClickListener bPlayback_click = v -> {
		//# open playback activity right away if we need not special permissions
		if (!PermissionActivity.needToBeOpened(RekamActivity.this)) {
			weHavePermissionsSoOpenPlaybackActivity();
			return;
		}

		//# ok we need permission
		startActivityForResult(PermissionActivity.createIntent(), REQCODE_grantPermissionToOpenPlaybackActivity);
	};

	final View.OnClickListener bSettings_click = v -> {
		//# open settings activity right away if we need not special permissions
		if (!PermissionActivity.needToBeOpened(RekamActivity.this)) {
			weHavePermissionsSoOpenSettingsActivity();
			return;
		}

		//# ok we need permission
		startActivityForResult(PermissionActivity.createIntent(), REQCODE_grantPermissionToOpenSettingsActivity);
	};

	final View.OnClickListener lFilename_click = v -> {
		RecordDisplay rg = recordDisplay_;
		if (rg == null) return;
		String filename = rg.recordingFilename;
		// Does nothing when no recording filename is known.
		if (TextUtils.isEmpty(filename)) return;

		Tracker.trackEvent("mainsc_imm_play_link_click");
		startActivity(PlaybackActivity.createIntentImmediatelyPlay(filename));
	};

	final View.OnClickListener bDelete_click = v -> {
		RecordDisplay rg = recordDisplay_;
		if (rg == null) return;
		String filename = rg.recordingFilename;
		if (TextUtils.isEmpty(filename)) return;

		File f = new File(filename);
		// Passes the file's last-modified time as the date, which File.lastModified reports as 0
		// when the file is missing.
		PlaybackActivity.deleteOneInternal(this, f, new Date(f.lastModified()), null);
	};

	private void weHavePermissionsSoOpenPlaybackActivity() {
		Tracker.trackEvent("mainsc_playback_open_click");
		startActivity(PlaybackActivity.createIntent());
	}

	private void weHavePermissionsSoOpenSettingsActivity() {
		Tracker.trackEvent("mainsc_settings_open_click");
		startActivityForResult(
			SettingsV11Activity.createIntent(),
			REQCODE_settings
		);
	}

	final View.OnClickListener bFiletype_click = new View.OnClickListener() {
		@Override public void onClick(final View v) {
			// The file type is locked unless the service reports IDLE.
			if (RecordServiceHelper.getRecording(recordService_) != IDLE) {

				new MaterialDialog.Builder(RekamActivity.this)
					.content(R.string.you_cant_change_this_setting_while_recording)
					.positiveText(R.string.ok)
					.show();
				return;
			}

			CharSequence[] labels = getResources().getTextArray(R.array.pref_filetype_labels);
			for (int i = 0; i < labels.length; i++) {
				labels[i] = TwoLineListPreference.format(labels[i]);
			}
			// Copied into ArrayLists because Arrays.asList gives a fixed-size list, and the filter
			// takes both lists so labels and values stay index-aligned.
			List<CharSequence> labelsCopy = new ArrayList<>(Arrays.asList(labels));
			List<String> valuesCopy = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.pref_filetype_values)));
			FiletypeUiUtil.filterSupportedFiletypes(labelsCopy, valuesCopy);

			String currentValue = Preferences.getString(getString(R.string.pref_filetype_key));
			// This is -1 when the stored value is unset or is not among the filtered entries.
			int selected = valuesCopy.indexOf(currentValue);

			new MaterialDialog.Builder(RekamActivity.this)
				.title(R.string.pref_filetype_title)
				.items(labelsCopy.toArray(new CharSequence[labelsCopy.size()]))
				.itemsCallbackSingleChoice(selected, (dialog, itemView, which, text) -> {
					// which indexes the filtered list, so it maps onto valuesCopy and not the full
					// resource array.
					String newValue = valuesCopy.get(which);
					Preferences.setString(getString(R.string.pref_filetype_key), newValue);
					displayFiletype();
					displayQuality();
					return true;
				})
				.show();
		}
	};

	final View.OnClickListener bQuality_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Quality is locked unless the service reports IDLE, the same rule as file type.
			if (RecordServiceHelper.getRecording(recordService_) != IDLE) {
				new MaterialDialog.Builder(RekamActivity.this)
					.content(R.string.you_cant_change_this_setting_while_recording)
					.positiveText(R.string.ok)
					.show();
				return;
			}

			// The quality kind of the stored file type decides which label set, preference key and
			// title are used.
			FileType filetype = FileType.fromPrefValue(Preferences.getString(getString(R.string.pref_filetype_key)));

			CharSequence[] labels = null;
			String[] values = null;
			int titleResId = 0;
			String currentValue = null;

			switch (filetype.qualityKind) {
				case bitrate: {
					Resources res = getResources();
					titleResId = R.string.pref_bitrate_title;

					CharSequence[] labels0 = res.getTextArray(R.array.pref_bitrate_labels);
					String[] values0 = res.getStringArray(R.array.pref_bitrate_values);

					CharSequence[] overkillLabels0 = res.getTextArray(R.array.pref_bitrate_overkill_labels);
					String[] overkillValues0 = res.getStringArray(R.array.pref_bitrate_overkill_values);

					// Overkill entries come first, then the regular ones. For example, 2 overkill
					// and 5 regular entries give 7 slots: overkill at 0–1 and regular at 2–6.
					labels = new CharSequence[labels0.length + overkillLabels0.length];
					values = new String[values0.length + overkillValues0.length];

					int pos = 0;
					System.arraycopy(overkillLabels0, 0, labels, pos, overkillLabels0.length);
					System.arraycopy(labels0, 0, labels, (pos += overkillLabels0.length), labels0.length);

					pos = 0;
					System.arraycopy(overkillValues0, 0, values, pos, overkillValues0.length);
					System.arraycopy(values0, 0, values, (pos += overkillValues0.length), values0.length);

					currentValue = Preferences.getString(getString(R.string.pref_bitrate_key), getString(R.string.pref_bitrate_default));
					break;
				}
				case bitrate_aac: {
					Resources res = getResources();
					titleResId = R.string.pref_bitrate_title;
					labels = res.getTextArray(R.array.pref_bitrate_aac_labels);
					values = res.getStringArray(R.array.pref_bitrate_aac_values);
					currentValue = Preferences.getString(getString(R.string.pref_bitrate_aac_key), getString(R.string.pref_bitrate_aac_default));
					break;
				}
				case vorbis_quality: {
					Resources res = getResources();
					labels = res.getTextArray(R.array.pref_vorbis_quality_labels);
					values = res.getStringArray(R.array.pref_vorbis_quality_values);
					titleResId = R.string.pref_vorbis_quality_title;
					currentValue = Preferences.getString(getString(R.string.pref_vorbis_quality_key), getString(R.string.pref_vorbis_quality_default));
					break;
				}
			}

			// Kinds without a list, such as none, leave labels null, so no dialog opens.
			if (labels == null) return;

			for (int i = 0; i < labels.length; i++) {
				labels[i] = TwoLineListPreference.format(labels[i]);
			}

			MaterialDialog.Builder builder = new MaterialDialog.Builder(RekamActivity.this);
			builder.title(titleResId);
			builder.items(labels);
			int currentUi = Arrays.asList(values).indexOf(currentValue);
			// An effectively final copy so the lambda can read the array.
			String[] values2 = values;
			builder.itemsCallbackSingleChoice(currentUi, (dialog, itemView, which, text) -> {
				String newValue = values2[which];
				// Saves under the key matching the kind captured when the dialog opened, so the
				// value goes to the same setting the list was built from.
				switch (filetype.qualityKind) {
					case bitrate: {
						Preferences.setString(getString(R.string.pref_bitrate_key), newValue);
						break;
					}
					case bitrate_aac: {
						Preferences.setString(getString(R.string.pref_bitrate_aac_key), newValue);
						break;
					}
					case vorbis_quality: {
						Preferences.setString(getString(R.string.pref_vorbis_quality_key), newValue);
						break;
					}
					default: {
						throw new RuntimeException("should not happen");
					}
				}
				displayQuality();
				return true;
			});
			builder.show();
		}
	};

	/**
	 * Edits the stop timer. OK sets it and optionally saves it as the default; the negative button
	 * turns it off and clears the default.
	 */
	final View.OnClickListener bStopTimer_click = v -> {
		MaterialDialog.Builder b = new MaterialDialog.Builder(this)
			.title(R.string.stop_timer_dialog_title)
			.customView(R.layout.durationpicker_timer_setup_view, false)
			.positiveText(R.string.ok)
			.negativeText(R.string.stop_timer_button_disable)
			.onPositive((dialog, which) -> {
				// update global state
				TimerSetupView view = (TimerSetupView) dialog.getCustomView();
				RecordService rs = recordService_;

				final int newTime = view.getTime();
				final int rstatus = RecordServiceHelper.getRecording(rs);
				// The service gets the new time only while recording or paused; the activity's
				// temporary value is always updated, so the next recording starts with it.
				if (rstatus == RECORDING || rstatus == PAUSED) {
					rs.setStopTimerSeconds(newTime);
				}
				stopTimerSeconds = newTime;

				final boolean setAsDefault = view.getSetAsDefault();
				// The saved default becomes newTime, or 0 when the box is unchecked, so onCreate
				// starts with no timer next time.
				if (setAsDefault) {
					Preferences.setInt(Prefkey.default_stop_timer_seconds, newTime);
				} else {
					Preferences.setInt(Prefkey.default_stop_timer_seconds, 0);
				}
				Tracker.trackEvent("mainsc_set_stop_timer", new Pair<>("seconds", newTime), new Pair<>("setAsDefault", setAsDefault ? 1 : 0));

				displayStopTimer();
			})
			.onNegative((dialog, which) -> {
				RecordService rs = recordService_;

				final int rstatus = RecordServiceHelper.getRecording(rs);
				if (rstatus == RECORDING || rstatus == PAUSED) {
					rs.setStopTimerSeconds(0); // 0 means no timer for temporary setting
				}
				stopTimerSeconds = 0;
				Preferences.setInt(Prefkey.default_stop_timer_seconds, 0);

				displayStopTimer();
			});
		MaterialDialog dialog = b.show();
		// The dialog must be shown before its custom view exists, so the view is filled in
		// afterwards.
		TimerSetupView view = (TimerSetupView) dialog.getCustomView();

		{ // set current state
			RecordService rs = recordService_;
			final int rstatus = RecordServiceHelper.getRecording(rs);
			int currentSeconds = rstatus == RECORDING || rstatus == PAUSED
				? rs.getStopTimerSeconds()
				: stopTimerSeconds;
			// During a recording the service's value is shown; -1 from the service is shown as 0.
			view.setTime(currentSeconds == -1 ? 0 : currentSeconds);
			// The set-as-default box starts checked only when a nonzero default is stored.
			view.setSetAsDefault(Preferences.getInt(Prefkey.default_stop_timer_seconds, 0) != 0);
		}
	};

	final View.OnClickListener bRecord_click = v -> {
		//# start immediately if we need not special permissions
		if (!PermissionActivity.needToBeOpened(RekamActivity.this)) {
			weHavePermissionsSoStartRecordNow();
			return;
		}

		//# ok we need permission
		startActivityForResult(PermissionActivity.createIntent(), REQCODE_grantPermissionToStartRecording);
	};

	View.OnClickListener bPause_click = new View.OnClickListener() {
		@Override public void onClick(final View v) {
			int status = RecordServiceHelper.getRecording(recordService_);
			// Acts only while recording or paused: RECORDING pauses (true) and PAUSED resumes
			// (false).
			if ((status != RECORDING && status != PAUSED) || recordService_ == null) return;
			boolean isGoingToPause = status == RECORDING;
			AppLog.d(TAG, "Going to pause?: " + isGoingToPause);
			recordService_.setPauseState(isGoingToPause);
			askForNewDisplayImmediately();
		}
	};

	final View.OnClickListener bStop_click = v -> {
		// Returns null when no service is bound; otherwise it returns the status captured before
		// stopping, which still holds the filename.
		RecordStatus finishedRecord = stopRecording();
		if (finishedRecord != null) {
			String finishedFilename = finishedRecord.filename;
			// With the rename prompt on, upload and media scan wait for the rename dialog to
			// finish; otherwise they run at once on the finished file.
			if (Preferences.getBoolean(R.string.pref_promptName_key, R.bool.pref_promptName_default)) {
				offerRename(finishedFilename);
			} else {
				UploadService.triggerUpload(new File(finishedFilename));
				U.scanMediaIfEnabled(finishedFilename);
			}
		}
		askForNewDisplayImmediately();
	};

	CharacterStyle clickableFilenameSpan_;
	/**
	 * Sent when recording stops; the labels fall back to the preference values, since the service
	 * is no longer recording.
	 */
	final BroadcastReceiver stopRecordingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			displayFiletype();
			displayQuality();
		}
	};

	final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			AppLog.d(TAG, "@@onServiceDisconnected");
			recordService_ = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			RecordService rRecordService = RecordService.getService(service);
			AppLog.d(TAG, "@@onServiceConnected old:" + recordService_ + ", new:" + rRecordService);
			// The order matters: refresh from the new service, redraw quick settings with live
			// values, then run any actions that were waiting for it.
			recordService_ = rRecordService;

			askForNewDisplayImmediately();
			displayAllQuickSettings();
			tryProcessQueuedActions();
		}
	};

	Drawable drawable_pause_off_;
	Drawable drawable_pause_on_;

	// consts
	private static final int REQCODE_settings = 2;
	/**
	 * Each permission request code resumes its matching action in onActivityResult, and only on
	 * RESULT_OK.
	 */
	private static final int REQCODE_grantPermissionToStartRecording = 3;
	private static final int REQCODE_grantPermissionToOpenPlaybackActivity = 4;
	private static final int REQCODE_grantPermissionToOpenSettingsActivity = 5;

	// values returned by RecordServiceHelper.getRecording
	private static final int IDLE = 1;
	private static final int PAUSED = 2;
	private static final int RECORDING = 3;

	/**
	 * Values read from the originalAction intent extra, plus one internal action for
	 * start-on-open.
	 */
	private static final String ACTION_PAUSE = "yuku.mp3recorder.action.PAUSE";
	private static final String ACTION_RESUME = "yuku.mp3recorder.action.RESUME";
	private static final String ACTION_START_WHEN_APP_OPENED = "yuku.mp3recorder.action.start_when_app_opened";
	private static final String ACTION_STOP = "yuku.mp3recorder.action.STOP";

	private void weHavePermissionsSoStartRecordNow() {
		int rstatus = RecordServiceHelper.getRecording(recordService_);
		// Starting is ignored unless the service reports IDLE.
		if (rstatus != IDLE) return;

		String externalDirectory = U.getRecordingDir().getAbsolutePath();
		File f = new File(externalDirectory);
		boolean writable = f.exists() && f.isDirectory() && f.canWrite();
		if (!writable) {
			new MaterialDialog.Builder(this)
				.title(R.string.failed_to_start_recording_title)
				.content(R.string.location_cannot_be_written, externalDirectory)
				.positiveText(R.string.ok)
				.show();
			return;
		}

		{ // check disk space
			// Free bytes shifted right by 20 give whole MiB. For example, 104,857,600 bytes is
			// 100; with minSpace 100 the check 100 <= 100 refuses to start.
			final long freeSpaceMb = FreeSpace.getFreeSpace(externalDirectory) >> 20;
			final int minSpace = Integer.parseInt(Preferences.getString(getString(R.string.pref_minSpace_key), getString(R.string.pref_minSpace_default)));
			if (freeSpaceMb <= minSpace) {
				new MaterialDialog.Builder(this)
					.title(R.string.failed_to_start_recording_title)
					.content(R.string.external_storage_has_number_mb_free_space_which_is_less_than_number_mb_specified, freeSpaceMb, minSpace)
					.positiveText(R.string.ok)
					.show();
				return;
			}
		}

		// Started as well as bound so the service keeps running on its own after this activity
		// unbinds, until stopService is called.
		startService(RecordService.intent());

		RecordSettings recordSettings = S.buildRecordSettingsFromPreferencesWithoutFilename();
		recordSettings.stopTimerSeconds = stopTimerSeconds;
		// The stop timer comes from the activity's temporary value, and the filename is generated
		// from the template for the chosen file type.
		recordSettings.filename = FilenameTemplates.getNewRecordingFilename(U.getRecordingDir(), recordSettings.filetype);
		final long startRecord = recordService_.startRecord(recordSettings);

		// On failure, a throwaway temp file in the recording folder tells a folder that cannot be
		// written apart from other errors; only the latter shows the numeric code.
		if (startRecord != RecordService.RECORD_SUCCESS) { // any other value is an error code
			boolean errorWriting = false;
			try {
				// check writability
				File tempfile = File.createTempFile("trywriterecordingdir", "tmp", new File(externalDirectory));
				if (tempfile != null) tempfile.delete();
			} catch (IOException e) {
				errorWriting = true;
			}

			if (errorWriting) {
				new MaterialDialog.Builder(this)
					.content(R.string.location_cannot_be_written, externalDirectory)
					.positiveText(R.string.ok)
					.show();
			} else {
				new MaterialDialog.Builder(this)
					.title(R.string.failed_to_start_recording_title)
					.content(R.string.try_closing_other_apps_mention_this_error_code, startRecord)
					.positiveText(R.string.ok)
					.show();
			}
			// Undoes the startService above so a failed start does not leave the service running.
			stopService(RecordService.intent());
		}

		askForNewDisplayImmediately();
	}

	void displayFiletype() {
		RecordService rs = recordService_;
		int rstatus = RecordServiceHelper.getRecording(rs);

		String filetypeExt;

		// While recording or paused the label reflects the running file type; otherwise it shows
		// the stored preference.
		if (rstatus == RECORDING || rstatus == PAUSED) {
			FileType filetype = rs.getFiletype();
			filetypeExt = filetype.extension;
		} else {
			FileType filetype = FileType.fromPrefValue(Preferences.getString(getString(R.string.pref_filetype_key)));
			filetypeExt = filetype.extension;
		}

		bFiletype.setText(filetypeExt);
	}

	void displayQuality() {
		RecordService rs = recordService_;
		int rstatus = RecordServiceHelper.getRecording(rs);

		FileType filetype;
		boolean useRecordService;

		// Same source rule as the file type label: service values during a recording, preferences
		// otherwise.
		if (rstatus == RECORDING || rstatus == PAUSED) {
			filetype = rs.getFiletype();
			useRecordService = true;

		} else {
			filetype = FileType.fromPrefValue(Preferences.getString(getString(R.string.pref_filetype_key)));
			useRecordService = false;
		}

		String quality;

		switch (filetype.qualityKind) {
			case bitrate: {
				quality = useRecordService?
					rs.getBitrate() + " kbps":
					Preferences.getString(getString(R.string.pref_bitrate_key), getString(R.string.pref_bitrate_default))
						+ " kbps";
				break;
			}
			case bitrate_aac: {
				quality = useRecordService?
					rs.getBitrate() + " kbps":
					Preferences.getString(getString(R.string.pref_bitrate_aac_key), getString(R.string.pref_bitrate_aac_default))
						+ " kbps";
				break;
			}
			case vorbis_quality: {
				quality = useRecordService?
					"q " + rs.getVorbisQuality():
					"q " + Preferences.getString(getString(R.string.pref_vorbis_quality_key), getString(R.string.pref_vorbis_quality_default));
				break;
			}
			case none: {
				// A fixed placeholder for file types that have no quality setting.
				quality = "\u2013\u2013";
				break;
			}
			default: throw new RuntimeException("should not happen");
		}

		bQuality.setText(quality);
	}

	void displayStopTimer() {
		RecordService rs = recordService_;
		int rstatus = RecordServiceHelper.getRecording(rs);

		String s;

		if (rstatus == RECORDING || rstatus == PAUSED) {
			int timerSeconds = rs.getStopTimerSeconds();
			// -1 from the service means it has no own timer value, so the activity's temporary
			// value is shown; 0 from either source shows off.
			if (timerSeconds == -1) { // use temp
				timerSeconds = stopTimerSeconds;
				if (timerSeconds == 0) {
					s = getString(R.string.quicksettings_stop_timer_off);
				} else {
					s = Formats.formatDuration(timerSeconds);
				}
			} else {
				if (timerSeconds == 0) {
					s = getString(R.string.quicksettings_stop_timer_off);
				} else {
					s = Formats.formatDuration(timerSeconds);
				}
			}
		} else { // use temp
			int timerSeconds = stopTimerSeconds;
			if (timerSeconds == 0) {
				s = getString(R.string.quicksettings_stop_timer_off);
			} else {
				s = Formats.formatDuration(timerSeconds);
			}
		}

		bStopTimer.setText(s);
	}

	void offerRename(String filename) {
		File input = new File(filename);
		RenameDialog.show(this, input.getName(), input, true, null, new RenameDialog.OnRenameListener() {
			@Override public void onRename(final File originalF, final File newF) {
				// The label is updated only if it still shows the original name. The service is
				// told of the rename so its last-recording path follows the new file.
				if (originalF.getName().contentEquals(lFilename.getText())) { // updated current, update UI
					String newName = newF.getName();
					lFilename.setText(newName);
					RecordService.notifyRenameLastRecording(originalF.getAbsolutePath(), newF.getAbsolutePath());
				}
			}

			@Override public void onDeleted(final File originalF) {
				RecordService.notifyDeleteLastRecording(originalF.getAbsolutePath());
			}

			@Override public void onNotRenamed(final File file, final boolean isSameName) {
			}

			@Override public void onFinally(final File outputFile) {
				// Upload and media scan run on the file that remains; a null file skips both.
				if (outputFile != null) {
					UploadService.triggerUpload(outputFile);
					U.scanMediaIfEnabled(outputFile.getAbsolutePath());
				}
			}
		});
	}

	private RecordStatus stopRecording() {
		RecordService rs = recordService_;
		if (rs == null) return null;

		RecordStatus status = rs.getRecordStatus();

		// The service is told to stop before the started service is stopped; the status read
		// beforehand is what callers receive.
		rs.stopRecord();
		stopService(RecordService.intent());

		return status;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.d(TAG, "@@onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

		switch (requestCode) {
			case REQCODE_settings: {
				// Settings may have written preferences elsewhere, so the cached values are
				// reloaded.
				Preferences.invalidate();
				break;
			}
			case REQCODE_grantPermissionToStartRecording: {
				if (resultCode == RESULT_OK) {
					weHavePermissionsSoStartRecordNow();
				}
				break;
			}
			case REQCODE_grantPermissionToOpenPlaybackActivity: {
				if (resultCode == RESULT_OK) {
					weHavePermissionsSoOpenPlaybackActivity();
				}
				break;
			}
			case REQCODE_grantPermissionToOpenSettingsActivity: {
				if (resultCode == RESULT_OK) {
					weHavePermissionsSoOpenSettingsActivity();
				}
				break;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts the 100 ms polling loop while the screen is visible.
		updateDisplayHandler_.sendEmptyMessage(0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops only the repeating what-0 loop; one-shot what-1 refreshes are not removed.
		updateDisplayHandler_.removeMessages(0);
	}

	void askForNewDisplayImmediately() {
		updateDisplayHandler_.sendEmptyMessage(1);
	}

	protected void tryProcessQueuedActions() {
		// Without a service the queue is left intact; onServiceConnected calls this again.
		if (recordService_ == null) {
			AppLog.d(TAG, "tryProcessQueuedActions stopped because service is not ready");
			return;
		}
		while (queuedActions_.size() > 0) {
			String action = queuedActions_.remove(0);
			AppLog.d(TAG, "Processing queued action: " + action + " remaining: " + queuedActions_.size());

			int internalAction = 0;
			switch (action) {
				case ACTION_PAUSE: internalAction = 0; break;
				case ACTION_RESUME: internalAction = 1; break;
				case ACTION_STOP: internalAction = 2; break;
				case ACTION_START_WHEN_APP_OPENED: internalAction = 3; break;
				default: internalAction = -1;
			}

			// Pause and resume both go through the pause toggle, each only from the status it
			// changes: pause while recording, resume while paused.
			switch (internalAction) {
				case 0: {
					if (RecordServiceHelper.getRecording(recordService_) == RECORDING) bPause_click.onClick(null);
					break;
				}
				case 1: {
					if (RecordServiceHelper.getRecording(recordService_) == PAUSED) bPause_click.onClick(null);
					break;
				}
				case 2: {
					// Stop runs regardless of status; with no service, stopRecording returns null
					// and only a refresh happens.
					bStop_click.onClick(null);
					break;
				}
				case 3: {
					int rstatus = RecordServiceHelper.getRecording(recordService_);
					if (rstatus == IDLE) {
						// Goes through the record click so the permission check still applies.
						bRecord_click.onClick(null);
					} else {
						AppLog.d(TAG, "Record on app start does not start recording because of recording status.");
					}
					break;
				}
				// Unknown action strings are dropped from the queue without effect.
				case -1:
				default: {
					// unknown
				}
			}
		}
	}
}
