/*
 * These tests drive the settings screen under Robolectric and check that each preference shows the
 * right summary and stores its value where the recording-settings builder reads it. They also
 * check each preference's side effects: the folder chooser, the microphone probes for sample rate
 * and stereo, the media-scan marker file, orientation and a scheduled job, and the device-info
 * share. Tests that probe the microphone bind a RecordService first through openWithService. The
 * helpers at the end click preferences, pick dialog items and pump the main looper until
 * background work has shown its result. The After method stops any recording and resets the shadow
 * audio source so one test's state does not reach the next.
 */
package yuku.perekammp3.ac;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hiqrecorder.free.R;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import yuku.afw.storage.Preferences;
import yuku.filechooser.FolderChooserConfig;
import yuku.perekammp3.RekamActivity;
import yuku.perekammp3.S;
import yuku.perekammp3.StartApp;
import yuku.perekammp3.TestSupport;
import yuku.perekammp3.U;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.FilenameTemplates;
import yuku.perekammp3.util.GainUiUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Set only by openWithService; it stays null in tests that do not need the service, which is
	 * why the After method checks it.
	 */
	RecordService service;

	@Before public void setUp() {
		TestSupport.forgetSupportLibraryCaches();
	}

	@After public void stopRecording() {
		// Stops a recording a test left running, then resets the shadow's audio source that
		// feedMicrophone or setSource installed.
		if (service != null) service.stopRecord();
		ShadowAudioRecord.clearSource();
	}

	/**
	 * Starts from the main screen rather than the settings intent, so the test also covers that
	 * the settings button launches SettingsV11Activity.
	 */
	@Test public void settingsButtonOpensEveryPreferenceWithXmlDefaultsAndSummaries() {
		TestSupport.grantPermissions();
		final RekamActivity main = Robolectric.buildActivity(RekamActivity.class).setup().get();
		main.findViewById(R.id.bSettings).performClick();
		// The button uses startActivityForResult; the captured intent is replayed to build the
		// real settings activity.
		final Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SettingsV11Activity.class.getName(), started.getComponent().getClassName());
		final SettingsV11Activity a = Robolectric.buildActivity(SettingsV11Activity.class, started).setup().get();

		// Every listed key must exist as a preference; a missing one fails with the key as the
		// assertion message.
		for (String key : "storageDir filenameTemplate overrideSampleRate stereo gain audioSource bufferSize wakelockType minSpace scanMediaEnabled alwaysPortrait freeSpaceUnit displayFilenamesAs showSecondsInList singleClickPlay promptName startWhenAppOpened notificationStarter hideNotification showDurationNotif ledNotification alternateIcon sendDeviceInfo".split(" ")) {
			assertNotNull(key, a.findPreference(key));
		}
		// the first run stored the XML defaults, and the readers parse them
		final RecordSettings rs = S.buildRecordSettingsFromPreferencesWithoutFilename();
		// The stored defaults read back as numbers: audioSource and wakelockType both 1, and the
		// minimum space 50 MB, matching the summary checked below.
		assertEquals(1, rs.audioSource);
		assertEquals(1, rs.wakelockType);
		assertEquals(50, rs.minSpaceMb);

		// Summaries are compared as text, so changing string resources or formatting breaks these
		// checks; the 0 dB gain default formats with a sign and one decimal.
		assertEquals(U.getRecordingDir().getAbsolutePath(), summary(a, R.string.pref_storageDir_key));
		assertEquals("+0.0 dB", summary(a, R.string.pref_gain_key));
		assertEquals("Microphone", summary(a, R.string.pref_audioSource_key));
		assertEquals("Automatic", summary(a, R.string.pref_bufferSize_key));
		assertEquals("The screen may turn off; recording continues", summary(a, R.string.pref_wakelockType_key));
		assertEquals("Stop recording when free space is below 50 MB", summary(a, R.string.pref_minSpace_key));
		assertEquals("Size", summary(a, R.string.pref_freeSpaceUnit_key));
		assertEquals("The date and time the file was changed", summary(a, R.string.pref_displayFilenamesAs_key));
	}

	@Test public void valuesChosenOnTheScreenShowInSummariesAndReachTheRecordSettings() {
		final SettingsV11Activity a = open();
		// Indexes are positions in each list dialog, not stored values: audio source index 2 shows
		// "Camcorder" but reaches RecordSettings as 5.
		chooseListItem(a, R.string.pref_audioSource_key, 2);
		chooseListItem(a, R.string.pref_bufferSize_key, 3);
		chooseListItem(a, R.string.pref_wakelockType_key, 2);
		chooseListItem(a, R.string.pref_minSpace_key, 5);
		chooseListItem(a, R.string.pref_freeSpaceUnit_key, 2);
		// Two clicks on the increase button and then the positive button must give 1 dB, as
		// formatGain(1f) below shows, so each step is half a decibel.
		click(a, R.string.pref_gain_key);
		final MaterialDialog gain = dialog();
		gain.getCustomView().findViewById(R.id.bIncrease).performClick();
		gain.getCustomView().findViewById(R.id.bIncrease).performClick();
		gain.getActionButton(DialogAction.POSITIVE).performClick();

		assertEquals("Camcorder", summary(a, R.string.pref_audioSource_key));
		assertEquals("4 × minimum", summary(a, R.string.pref_bufferSize_key));
		assertEquals("The screen stays on, bright", summary(a, R.string.pref_wakelockType_key));
		assertEquals("Stop recording when free space is below 100 MB", summary(a, R.string.pref_minSpace_key));
		assertEquals("Size and recording time", summary(a, R.string.pref_freeSpaceUnit_key));
		assertEquals(GainUiUtil.formatGain(1f), summary(a, R.string.pref_gain_key));
		final RecordSettings rs = S.buildRecordSettingsFromPreferencesWithoutFilename();
		assertEquals(5, rs.audioSource);
		assertEquals(4, rs.bufferSizeMult);
		assertEquals(3, rs.wakelockType);
		assertEquals(100, rs.minSpaceMb);
		// gainMult is the linear factor from U.dbToMult, compared with a tolerance because it is a
		// float.
		assertEquals(U.dbToMult(1f), rs.gainMult, 1e-6);
	}

	@Test public void chosenStorageFolderBecomesTheRecordingFolder() {
		final SettingsV11Activity a = open();
		final File storage = Environment.getExternalStorageDirectory();
		// Created under the external storage root so that the chooser lists it after going up one
		// level.
		final File meetings = new File(storage, "Meetings");
		assertTrue(meetings.mkdirs());
		click(a, R.string.pref_storageDir_key);
		// The storage preference shows a dialog first; its positive button starts the folder
		// chooser, which gets its config as a serializable extra.
		dialog().getActionButton(DialogAction.POSITIVE).performClick();
		final Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		final FolderChooserConfig config = (FolderChooserConfig) chooser.getSerializableExtra("config");
		assertEquals(storage.getAbsolutePath(), config.roots.get(0).file.getAbsolutePath());
		assertEquals("Internal storage", config.roots.get(0).name);

		final Activity c = Robolectric.buildActivity(yuku.filechooser.FolderChooserActivity.class, chooser).setup().get();
		c.onBackPressed(); // from the default Recordings folder up to the storage root
		final ListView folders = c.findViewById(R.id.filechooser_lsFolders);
		// Clicks the row whose item equals "Meetings"; if no row matches, nothing is clicked and
		// the assertions below fail.
		for (int i = 0; i < folders.getCount(); i++) {
			if ("Meetings".equals(folders.getItemAtPosition(i))) folders.performItemClick(null, i, i);
		}
		c.findViewById(R.id.filechooser_bOk).performClick();
		// Robolectric does not pass results between activities, so the chooser's result is handed
		// back with the original request intent.
		shadowOf(a).receiveResult(chooser, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());

		assertEquals(meetings.getAbsolutePath(), Preferences.getString(R.string.pref_storageDir_key));
		assertEquals(meetings.getAbsolutePath(), summary(a, R.string.pref_storageDir_key));
		// New recordings are named inside U.getRecordingDir(), so the parent of the next filename
		// proves the chosen folder reached it.
		final String next = FilenameTemplates.getNewRecordingFilename(U.getRecordingDir(), RecordSettings.FileType.mp3);
		assertEquals(meetings.getAbsolutePath(), new File(next).getParent());
	}

	@Test public void sampleRateTestOffersDefaultAndTheRatesThatRecordedAndStoresAnInt() {
		final SettingsV11Activity a = openWithService();
		// A 440 Hz tone at 44.1 kHz; the dialog lists "Default" first and then each rate that
		// recorded, here three.
		TestSupport.feedMicrophone(44100, 440);
		click(a, R.string.pref_overrideSampleRate_key);
		// awaitDialog skips the progress dialog shown while the rates are probed.
		final MaterialDialog choice = awaitDialog();
		assertEquals("[Default, 44 kHz, 48 kHz, 22 kHz]", choice.getItems().toString());
		// Position 2 is "48 kHz" because position 0 is Default; the preference is stored as the
		// int 48000 and read back with getInt.
		choice.getRecyclerView().findViewHolderForAdapterPosition(2).itemView.performClick();

		assertEquals(48000, Preferences.getInt(R.string.pref_overrideSampleRate_key, 0));
		assertEquals(48000, S.buildRecordSettingsFromPreferencesWithoutFilename().samplerate);
	}

	@Test public void sampleRateThatFailsIsNotOffered() {
		final SettingsV11Activity a = openWithService();
		// Creating a record at 48000 Hz throws, so only that rate drops out and the others keep
		// their order.
		ShadowAudioRecord.setSourceProvider(record -> {
			if (record.getSampleRate() == 48000) throw new IllegalArgumentException("unsupported");
			return new ShadowAudioRecord.AudioRecordSource() {};
		});
		click(a, R.string.pref_overrideSampleRate_key);
		assertEquals("[Default, 44 kHz, 22 kHz]", awaitDialog().getItems().toString());
	}

	@Test public void stereoTestChecksRealStereoAndExplainsEachFailure() {
		final SettingsV11Activity a = openWithService();
		final CheckBoxPreference stereo = (CheckBoxPreference) pref(a, R.string.pref_stereo_key);

		// Different tones on the two channels count as real stereo, so the box turns on and
		// channelConfig becomes CHANNEL_IN_STEREO.
		TestSupport.feedMicrophone(44100, 440, 660);
		click(a, R.string.pref_stereo_key);
		await(stereo::isChecked);
		assertEquals(android.media.AudioFormat.CHANNEL_IN_STEREO, S.buildRecordSettingsFromPreferencesWithoutFilename().channelConfig);
		// Turning stereo off runs no probe, so the box is unchecked at once without waiting.
		click(a, R.string.pref_stereo_key); // off again at once
		assertFalse(stereo.isChecked());

		// A silent feed gives the no-sound message and leaves the box off.
		TestSupport.feedMicrophone(44100, 0);
		click(a, R.string.pref_stereo_key);
		assertEquals(a.getString(R.string.pref_stereo_no_sound), content(awaitDialog()));
		assertFalse(stereo.isChecked());

		// The same tone on both channels gives the duplicate-audio warning; its positive button
		// enables stereo anyway, and the next click turns it off again for the last case.
		TestSupport.feedMicrophone(44100, 440, 440);
		click(a, R.string.pref_stereo_key);
		final MaterialDialog duplicate = awaitDialog();
		assertEquals(a.getString(R.string.pref_stereo_duplicate_audio), content(duplicate));
		assertFalse(stereo.isChecked());
		duplicate.getActionButton(DialogAction.POSITIVE).performClick();
		assertTrue(stereo.isChecked());
		click(a, R.string.pref_stereo_key);

		// Every read returns -3, so the probe fails with the not-supported message formatted with
		// "5", and the box stays off.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				return -3;
			}
		});
		click(a, R.string.pref_stereo_key);
		assertEquals(a.getString(R.string.stereo_not_supported, "5"), content(awaitDialog()));
		assertFalse(stereo.isChecked());
	}

	@Test public void microphoneTestsAreRefusedWhileRecording() {
		final SettingsV11Activity a = openWithService();
		TestSupport.feedMicrophone(44100, 440);
		final RecordSettings rs = S.buildRecordSettingsFromPreferencesWithoutFilename();
		// startRecord needs a filename, which the settings builder leaves unset, so one is
		// generated in the recording folder.
		rs.filename = FilenameTemplates.getNewRecordingFilename(U.getRecordingDir(), rs.filetype);
		assertEquals(RecordService.RECORD_SUCCESS, service.startRecord(rs));

		// Both microphone-probing preferences are refused with the same message; each dialog is
		// dismissed so dialog() returns the next one.
		for (int key : new int[] {R.string.pref_overrideSampleRate_key, R.string.pref_stereo_key}) {
			click(a, key);
			assertEquals(a.getString(R.string.you_cant_change_this_setting_while_recording), content(dialog()));
			dialog().dismiss();
		}
		// Neither value changed: stereo stays off and the sample rate stays at the default 0.
		assertFalse(((CheckBoxPreference) pref(a, R.string.pref_stereo_key)).isChecked());
		assertEquals(0, Preferences.getInt(R.string.pref_overrideSampleRate_key, 0));
	}

	@Test public void scanMediaOffWritesNomediaAfterTheWarningAndOnRemovesItAndScans() throws Exception {
		final SettingsV11Activity a = open();
		final CheckBoxPreference scan = (CheckBoxPreference) pref(a, R.string.pref_scanMediaEnabled_key);
		// The existing recording lets the last step check that turning scanning back on rescans
		// files already in the folder.
		final File recording = new File(U.getRecordingDir(), "a.mp3");
		assertTrue(recording.createNewFile());
		final File nomedia = new File(U.getRecordingDir(), ".nomedia");

		// Turning scanning off only warns at first; the box stays checked until the warning is
		// confirmed.
		click(a, R.string.pref_scanMediaEnabled_key);
		assertEquals(a.getString(R.string.disable_media_scan_warning), content(dialog()));
		assertTrue(scan.isChecked());
		dialog().getActionButton(DialogAction.POSITIVE).performClick();
		assertFalse(Preferences.getBoolean(R.string.pref_scanMediaEnabled_key, true));
		// The .nomedia file is written in the background, so the test polls for it.
		await(nomedia::exists);

		// Turning scanning back on needs no confirmation; the preference flips at once, then the
		// marker is removed and the existing file goes to the media scanner.
		click(a, R.string.pref_scanMediaEnabled_key);
		assertTrue(Preferences.getBoolean(R.string.pref_scanMediaEnabled_key, false));
		await(() -> !nomedia.exists() && ShadowMediaScannerConnection.getSavedPaths().contains(recording.getAbsolutePath()));
	}

	@Test public void alwaysPortraitAndNotificationStarterTakeEffectAtOnce() {
		final SettingsV11Activity a = open();
		// The orientation is requested on the settings activity itself, with no restart.
		click(a, R.string.pref_alwaysPortrait_key);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());

		click(a, R.string.pref_notificationStarter_key);
		// Lets the hint appear before visibleTexts collects the text on screen.
		idle();
		assertTrue(StartApp.visibleTexts(a.getWindow().getDecorView()).contains(a.getString(R.string.notification_starter_enabled_hint)));
		final android.app.job.JobScheduler js = a.getSystemService(android.app.job.JobScheduler.class);
		// The starter schedules a job under this id.
		assertNotNull(js.getPendingJob(78127));
	}

	@Test public void sendDeviceInfoSharesTheBodyAndAppLogZipWithTheChosenApp() throws Exception {
		final SettingsV11Activity a = open();
		a.getApplicationInfo().nativeLibraryDir = a.getApplicationInfo().dataDir + "/lib"; // set by the system on install
		// This marker must turn up in applog.txt inside the zip.
		AppLog.i("SettingsTest", "marker entry");
		final File logs = new File(a.getExternalCacheDir(), "logs");
		logs.mkdirs();
		// Six logs one hour apart with log6 the newest; the zip must hold applog.txt plus the five
		// newest, newest first, so log1 is left out.
		for (int i = 1; i <= 6; i++) {
			final File f = new File(logs, "log" + i + ".txt");
			java.nio.file.Files.write(f.toPath(), ("file " + i).getBytes());
			f.setLastModified(System.currentTimeMillis() + i * 3_600_000L);
		}
		// Registers an activity that accepts ACTION_SEND with message/rfc822, so the share chooser
		// has an app at position 0.
		final ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(mail);
		final IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("message/rfc822");
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(mail, filter);

		click(a, R.string.pref_sendDeviceInfo_key);
		// The zip is built in the background, so the test waits until the chooser is started.
		await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		final ShadowActivity.IntentForResult share = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(8001, share.requestCode);
		// The started intent wraps the email intent in EXTRA_INTENT; its target is ShareActivity,
		// built below.
		final Intent email = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", email.getType());
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("app.packageName=com.hiqrecorder.free"));
		final Uri zip = email.getParcelableExtra(Intent.EXTRA_STREAM);
		// The zip is handed over through the file provider's content URI; the test reads the file
		// itself from the external cache.
		assertEquals("content://com.hiqrecorder.free.fileprovider/external_cache/applog.zip", zip.toString());
		final List<String> names = new ArrayList<>();
		String applog = null;
		try (ZipInputStream zi = new ZipInputStream(new java.io.FileInputStream(new File(a.getExternalCacheDir(), "applog.zip")))) {
			// Collects the entry names in order and reads applog.txt from the stream while it is
			// on that entry.
			for (ZipEntry e; (e = zi.getNextEntry()) != null; ) {
				names.add(e.getName());
				if (e.getName().equals("applog.txt")) applog = IOUtils.toString(zi, "utf-8");
			}
		}
		assertTrue(applog, applog.contains(" I SettingsTest: marker entry"));
		assertEquals(Arrays.asList("applog.txt", "log6.txt", "log5.txt", "log4.txt", "log3.txt", "log2.txt"), names);

		// Picks the first app in ShareActivity's list and hands the chooser's result back, after
		// which the settings screen starts the send intent at that component.
		final Activity chooser = Robolectric.buildActivity(ShareActivity.class, share.intent).setup().get();
		final ListView apps = (ListView) ((android.view.ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		apps.performItemClick(null, 0, 0);
		shadowOf(a).receiveResult(share.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		final Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(mail, sent.getComponent());
		assertEquals(zip, sent.getParcelableExtra(Intent.EXTRA_STREAM));
		// The read grant lets the receiving app open the content URI.
		assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test public void dropboxAndDriveScreensShowTheirSyncUploadAndConnectionPreferences() {
		final SettingsV11Activity a = open();
		// One pass per cloud screen: i 0 uses the first title and prefix, i 1 the second.
		for (int i = 0; i < 2; i++) {
			// byTitle searches nested groups, since the entry may sit inside a category.
			final Preference entry = byTitle(a.getPreferenceScreen(), a.getString(i == 0 ? R.string.pref_category_dropbox_title : R.string.pref_category_gdrive_title));
			entry.performClick(a.getPreferenceScreen());
			final SettingsV11Activity cloud = Robolectric.buildActivity(SettingsV11Activity.class, shadowOf(a).getNextStartedActivity()).setup().get();
			idle();
			// The cloud preferences live in a PreferenceFragment, so they are found through the
			// fragment rather than the activity.
			final PreferenceFragment f = (PreferenceFragment) cloud.getFragmentManager().getFragments().get(0);
			final String p = i == 0 ? "dropbox" : "gdrive";
			assertTrue(f.findPreference(p + "_sync_enabled") instanceof CheckBoxPreference);
			assertTrue(f.findPreference(p + "_auto_upload_new_recordings") instanceof CheckBoxPreference);
			assertEquals("Any connection", f.findPreference(p + "_upload_connection").getSummary());
			// The cloud screen must not carry the main screen's storage preference.
			assertNull(cloud.findPreference(a.getString(R.string.pref_storageDir_key)));
		}
	}

	SettingsV11Activity open() {
		// Opens the settings screen straight from its own intent, without the main screen.
		return Robolectric.buildActivity(SettingsV11Activity.class, SettingsV11Activity.createIntent()).setup().get();
	}

	SettingsV11Activity openWithService() {
		// The service is created and bound before the activity, so after idle the activity must
		// hold its connection, or the assertion fails.
		service = TestSupport.createBoundService(RecordService.class, RecordService.intent());
		final SettingsV11Activity a = open();
		idle();
		assertNotNull(a.getRekamService());
		return a;
	}

	/**
	 * Preference keys are string resources, so the int id is resolved with getString first.
	 */
	static Preference pref(PreferenceActivity a, int key) {
		return a.findPreference(a.getString(key));
	}

	static String summary(PreferenceActivity a, int key) {
		// String.valueOf turns a null summary into "null" instead of throwing.
		return String.valueOf(pref(a, key).getSummary());
	}

	static void click(PreferenceActivity a, int key) {
		pref(a, key).performClick(a.getPreferenceScreen());
	}

	static void chooseListItem(PreferenceActivity a, int key, int index) {
		click(a, key);
		// Idles before clicking because the list dialog is shown through the looper, and again
		// after so the summary update runs.
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		idle();
	}

	/**
	 * Searches depth first, so a match inside a nested group wins over the group's own title;
	 * returns null when nothing matches.
	 */
	static Preference byTitle(PreferenceGroup g, String title) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			final Preference p = g.getPreference(i), inner = p instanceof PreferenceGroup ? byTitle((PreferenceGroup) p, title) : null;
			if (inner != null) return inner;
			if (title.equals(String.valueOf(p.getTitle()))) return p;
		}
		return null;
	}

	static MaterialDialog dialog() {
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	static String content(MaterialDialog d) {
		return d.getContentView().getText().toString();
	}

	/** Waits for the dialog that follows the progress dialog. */
	static MaterialDialog awaitDialog() {
		// The dialog counts as ready once it is showing and has no progress bar.
		await(() -> dialog().isShowing() && dialog().getProgressBar() == null);
		return dialog();
	}

	static void await(BooleanSupplier condition) {
		// Polls for up to 10 seconds, pumping the main looper and sleeping 20 ms between checks so
		// background threads and main-thread callbacks both advance; past the deadline it fails
		// with "timed out".
		final long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void idle() {
		// Advances the main looper by 100 ms, running every posted or delayed task due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}
}
