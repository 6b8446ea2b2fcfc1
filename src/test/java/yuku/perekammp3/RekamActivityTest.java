/*
 * Exercises the main recording screen under Robolectric against a real RecordService, created in
 * setUp and bound through TestSupport. The tests cover permission prompts, the recording display
 * and meter, the notification and its actions, the stop timer, gain, filetype and quality, the
 * rename prompt, uploads and media scanning, and auto-start. Most tests open the screen with a
 * full setup and then drive the recording in real time with run and runUntil, because the
 * microphone feed sleeps like a real device and recording runs on its own thread. A few keep the
 * main looper still, so the screen is not yet finishing when they act.
 */
package yuku.perekammp3;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.deskclock.TimerSetupView;
import com.hiqrecorder.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.ac.PermissionActivity;
import yuku.perekammp3.ac.PlaybackActivity;
import yuku.perekammp3.ac.SettingsV11Activity;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.storage.InternalDb;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.sv.RecordService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7, the main screen: RekamActivity drives RecordService, its dialogs and its notification. */
@RunWith(RobolectricTestRunner.class)
public class RekamActivityTest {
	/**
	 * Shared between the test and the screen: the screen binds to this very instance, so the tests
	 * read its state directly.
	 */
	RecordService rs;
	/**
	 * Kept so that tests can recreate the screen or hand it new intents, as fire and the
	 * auto-start test do.
	 */
	ActivityController<RekamActivity> controller;
	/**
	 * The screen under test, set by open or openBeforeTheLicenceRefusal and used by click, text
	 * and fire.
	 */
	RekamActivity a;

	@Before public void setUp() {
		ShadowStatFs.registerStats(U.getRecordingDir(), 100000, 50000, 50000);
		TestSupport.feedMicrophone(44100, 440);
		// Created before any screen, so the screen's bindService receives this instance's binder.
		rs = TestSupport.createBoundService(RecordService.class, RecordService.intent());
	}

	@After public void tearDown() throws Exception {
		// Ends any recording a test left running, so its recording thread does not go on past the
		// test.
		rs.stopRecord();
		// The upload tables would otherwise still hold rows from earlier tests when
		// queuedForUpload looks up a file.
		TestSupport.clearUploadTables();
	}

	/**
	 * Opening twice shows that the refusal is not remembered: each open finishes the screen and
	 * starts a VIEW intent for the app's store page.
	 */
	@Test public void licenceCheckRefusesOnEveryOpenOpeningTheStorePageAndClosingTheScreen() {
		for (int i = 0; i < 2; i++) {
			final RekamActivity screen = open();
			assertTrue(screen.isFinishing());
			final Intent store = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=com.hiqrecorder.free", store.getDataString());
		}
	}

	@Test public void withoutPermissionsRecordRecordingsAndSettingsAskThemFirstAndThenGoOn() {
		open();
		final List<ShadowActivity.IntentForResult> asked = new ArrayList<>();
		// Each of the three buttons must ask through PermissionActivity for a result instead of
		// acting, so no recording has started by the check below.
		for (int id : new int[] {R.id.bRecord, R.id.bPlayback, R.id.bSettings}) {
			click(id);
			final ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(PermissionActivity.class.getName(), r.intent.getComponent().getClassName());
			asked.add(r);
		}
		assertEquals(RecordService.RECORDING_INITIAL, rs.getRecording());

		// Only the first request goes through the permission screen; its result stands for all
		// three below.
		final PermissionActivity pa = Robolectric.buildActivity(PermissionActivity.class, asked.get(0).intent).setup().get();
		pa.findViewById(R.id.bOpenDialog).performClick();
		final ShadowActivity.PermissionsRequest request = shadowOf(pa).getLastRequestedPermission();
		assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
		// Grants in the shadow before the result is delivered, as the system has already granted
		// the permissions by the time it calls onRequestPermissionsResult.
		TestSupport.grantPermissions();
		pa.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted(request.requestedPermissions.length, PackageManager.PERMISSION_GRANTED));
		assertTrue(pa.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pa).getResultCode());

		// Clears what was started while asking, so only the activities started by the resumed
		// actions are counted below.
		shadowOf(a).clearNextStartedActivities();
		// Hands each stored request code back with the permission screen's RESULT_OK, after which
		// each button's own action goes ahead.
		for (ShadowActivity.IntentForResult r : asked) a.onActivityResult(r.requestCode, shadowOf(pa).getResultCode(), null);
		assertEquals(RecordService.RECORDING_RECORDING, rs.getRecording());
		// Record acts in place; Settings and Recordings open activities, expected with Settings
		// first, the reverse of the order they were tapped.
		assertEquals(java.util.Arrays.asList(SettingsV11Activity.class.getName(), PlaybackActivity.class.getName()), startedActivities());
	}

	@Test public void afterAPermissionDenialTheAppSettingsLinkShows() {
		open();
		click(R.id.bRecord);
		final PermissionActivity pa = Robolectric.buildActivity(PermissionActivity.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
		// The app settings link stays hidden until a permission has been denied.
		assertEquals(View.GONE, pa.findViewById(R.id.tPermissionSettings).getVisibility());
		pa.findViewById(R.id.bOpenDialog).performClick();
		final ShadowActivity.PermissionsRequest request = shadowOf(pa).getLastRequestedPermission();
		// Every requested permission comes back denied.
		pa.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted(request.requestedPermissions.length, PackageManager.PERMISSION_DENIED));

		// After a denial the screen stays open and swaps its ask button for the app settings link.
		assertFalse(pa.isFinishing());
		assertEquals(View.VISIBLE, pa.findViewById(R.id.tPermissionSettings).getVisibility());
		assertEquals(View.GONE, pa.findViewById(R.id.bOpenDialog).getVisibility());
	}

	@Test public void recordShowsDurationSizeFreeSpaceAndMeterAndStopEndsIt() {
		TestSupport.grantPermissions();
		open();
		click(R.id.bRecord);
		// Record also starts RecordService as a started service, not only through the binding.
		assertTrue(startedServices().contains(RecordService.class.getName()));
		// Waits for one real second of audio, since the feed is paced like a microphone.
		runUntil(() -> text(R.id.lDuration).equals("00:01"));

		assertEquals("00:01", text(R.id.lDuration));
		// The size must be a positive whole number of KB with no leading zero, so the file has
		// grown; the text itself is the failure message.
		assertTrue(text(R.id.lSize), text(R.id.lSize).matches("Size: [1-9]\\d* KB"));
		// 50000 available blocks of Robolectric's 4096-byte StatFs blocks is 204800000 bytes, and
		// 204800000 / 1048576 = 195.3, shown as 195 MB.
		assertEquals("Free: 195 MB", text(R.id.lDiskSpace));
		for (int i = 0; i < 10; i++, run(50)) { // the meter holds the tone's level (8000) on every refresh
			// peak packs two 16-bit halves and is read straight from the meter's field: for mono
			// the high half is 0xffff and the low half holds the level.
			final int peak = ReflectionHelpers.getField(a.audioMeter, "peak");
			assertEquals(0xffff, peak >>> 16); // mono
			// A sampled sine seldom lands exactly on its crest, so the level is checked in a band
			// up to the tone's 8000 amplitude; the hex value is the failure message.
			assertTrue(Integer.toHexString(peak), (peak & 0xffff) > 7000 && (peak & 0xffff) <= 8000);
		}
		assertEquals(View.VISIBLE, a.findViewById(R.id.bPause).getVisibility());
		// The filename is read while still recording, so the finished file can be checked after
		// Stop.
		final String filename = rs.getRecordStatus().filename;

		click(R.id.bStop);
		assertEquals(RecordService.RECORDING_INITIAL, rs.getRecording());
		// Stop also stops the started service, besides ending the recording.
		assertEquals(RecordService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
		// The file already has content when Stop returns, and the screen then shows its name.
		assertTrue(new File(filename).length() > 0);
		assertEquals(new File(filename).getName(), text(R.id.lFilename));
		assertEquals(View.VISIBLE, a.findViewById(R.id.bRecord).getVisibility());
	}

	@Test public void recordTappedBeforeTheServiceIsBoundDoesNothingAndRecordsOnceItIs() {
		TestSupport.grantPermissions();
		// Built without setup and without running the looper, so the binding has not been
		// delivered yet.
		controller = Robolectric.buildActivity(RekamActivity.class).create().start().resume();
		a = controller.get();
		shadowOf(TestSupport.app()).clearStartedServices(); // the screen's binding
		a.bRecord.performClick();
		assertEquals(RecordService.RECORDING_INITIAL, rs.getRecording());
		// With no binding yet, the tap neither records nor starts RecordService.
		assertTrue(startedServices().isEmpty());

		// Once the binding arrives, the same tap records.
		TestSupport.deliverBinding(a, rs);
		a.bRecord.performClick();
		assertEquals(RecordService.RECORDING_RECORDING, rs.getRecording());
	}

	@Test public void notificationShowsWhileRecordingAndItsActionsReachTheService() throws Exception {
		TestSupport.grantPermissions();
		open();
		click(R.id.bRecord);
		// The duration appears in the text only once the service refreshes the notification, so
		// this waits for DURATION_SHOWN.
		runUntil(() -> notificationText().matches(DURATION_SHOWN));
		Notification n = notification();
		assertTrue(notificationText(), notificationText().matches(DURATION_SHOWN));
		assertEquals(Notification.VISIBILITY_PUBLIC, n.visibility);
		// The LED light is off unless its preference is set, as the next test shows.
		assertEquals(0, n.flags & Notification.FLAG_SHOW_LIGHTS);
		assertEquals(R.drawable.ic_stat_round_record, n.getSmallIcon().getResId());
		// Action 0 toggles between Pause and Resume, and action 1 stops.
		assertEquals("Pause", n.actions[0].title.toString());

		// fire goes through the broadcast and then the screen's new intent, as a tap on the action
		// would.
		fire(n.actions[0]);
		assertEquals(RecordService.RECORDING_PAUSED, rs.getRecording());
		// Read again, because the notification is posted anew with its first action now reading
		// Resume.
		n = notification();
		assertEquals("Resume", n.actions[0].title.toString());
		fire(n.actions[0]);
		assertEquals(RecordService.RECORDING_RECORDING, rs.getRecording());
		fire(notification().actions[1]);
		assertEquals(RecordService.RECORDING_INITIAL, rs.getRecording());
		// the recording thread hides the notification once it has ended, just after stopRecord returns
		runUntil(() -> shadowOf(notificationManager()).getAllNotifications().isEmpty());
		assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
	}

	@Test public void notificationPreferencesHideLedAlternateIconAndDurationTakeEffect() {
		TestSupport.grantPermissions();
		setPref(R.string.pref_hideNotification_key, true);
		setPref(R.string.pref_ledNotification_key, true);
		setPref(R.string.pref_alternateIcon_key, true);
		setPref(R.string.pref_showDurationNotif_key, false);
		open();
		click(R.id.bRecord);
		runUntil(() -> text(R.id.lDuration).equals("00:01"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // one more notification refresh

		final Notification n = notification();
		// The hide preference makes the notification secret on the lock screen and gives it
		// minimum priority.
		assertEquals(Notification.VISIBILITY_SECRET, n.visibility);
		assertEquals(Notification.PRIORITY_MIN, n.priority);
		assertTrue((n.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
		assertEquals(R.drawable.ic_stat_diamond_record, n.getSmallIcon().getResId());
		// With these preferences the notification has no actions.
		assertNull(n.actions);
		// With showDurationNotif off, the text carries no "(00:0" duration suffix.
		assertFalse(notificationText().contains("(00:0"));
	}

	@Test public void stopTimerStopsTheRecordingItselfAndSetAsDefaultCarriesItOverUntilDisabled() {
		TestSupport.grantPermissions();
		open();
		click(R.id.bStopTimer);
		final TimerSetupView timer = (TimerSetupView) dialog().getCustomView();
		// A one-second timer, so the recording ends on its own well within runUntil's 5 s limit.
		timer.setTime(1);
		// Set as default saves the timer for later screens, which is checked after reopening.
		timer.setSetAsDefault(true);
		press(DialogAction.POSITIVE);
		assertEquals("00:01", text(R.id.bStopTimer));

		click(R.id.bRecord);
		// The timer, not the test, ends the recording: the state returns to INITIAL without a Stop
		// tap.
		runUntil(() -> rs.getRecording() == RecordService.RECORDING_INITIAL);
		assertEquals(RecordService.RECORDING_INITIAL, rs.getRecording());
		run(100);
		// After another 100 ms the duration still reads 00:01, so the recording stopped at the
		// timer instead of running on.
		assertEquals("00:01", text(R.id.lDuration));

		// A fresh screen starts with the saved default timer.
		open();
		assertEquals("00:01", text(R.id.bStopTimer));
		click(R.id.bStopTimer);
		// The negative button turns the timer off and sets the saved default to 0.
		press(DialogAction.NEGATIVE);
		assertEquals("Timer off", text(R.id.bStopTimer));
		assertEquals(0, Preferences.getInt(Prefkey.default_stop_timer_seconds, -1));
	}

	@Test public void gainDialogSetsTheSavedGainBeforeAndTheLiveGainDuringRecordingAndCancelRestoresIt() {
		TestSupport.grantPermissions();
		open();
		click(R.id.bGain);
		// Two taps from 0 reach +1.0 dB (0 + 0.5 + 0.5), so each step is 0.5 dB, as the step to
		// 1.5 during recording also shows.
		dialog().getCustomView().findViewById(R.id.bIncrease).performClick();
		dialog().getCustomView().findViewById(R.id.bIncrease).performClick();
		press(DialogAction.POSITIVE);
		assertEquals(1.0f, Preferences.getFloat(R.string.pref_gain_key, 0), 0);
		assertEquals("+1.0 dB", text(R.id.bGain));

		click(R.id.bRecord);
		// The saved gain is applied, as a multiplier, when recording starts.
		assertEquals(U.dbToMult(1.0f), rs.getGainMult(), 1e-6);
		click(R.id.bGain);
		// While recording, the dialog changes the live gain of this recording only.
		assertEquals("Gain for this recording", ((TextView) dialog().findViewById(R.id.md_title)).getText().toString());
		dialog().getCustomView().findViewById(R.id.bIncrease).performClick();
		// Each tap applies at once: 1.0 + 0.5 = 1.5 dB reaches the service before the dialog
		// closes.
		assertEquals(U.dbToMult(1.5f), rs.getGainMult(), 1e-6);
		press(DialogAction.NEGATIVE);
		// Cancel restores the live gain the dialog opened with and leaves the saved 1.0 dB as it
		// was.
		assertEquals(U.dbToMult(1.0f), rs.getGainMult(), 1e-6);
		assertEquals(1.0f, Preferences.getFloat(R.string.pref_gain_key, 0), 0);
	}

	@Test public void filetypeAndQualityDialogsListEnabledChoicesStoreThemAndRefuseWhileRecording() {
		TestSupport.grantPermissions();
		open();
		click(R.id.bRecord);
		for (int id : new int[] {R.id.bFiletype, R.id.bQuality}) {
			click(id);
			// While recording, each dialog shows only this message, and the positive button
			// dismisses it.
			assertEquals("You can't change this setting while recording.", dialog().getContentView().getText().toString());
			press(DialogAction.POSITIVE);
		}
		click(R.id.bStop);

		// FLAC is turned off only while the dialog is built; finally restores the shared config,
		// which other tests also read.
		AppConfig.get().filetype_enabled_flac = false;
		try {
			click(R.id.bFiletype);
		} finally {
			AppConfig.get().filetype_enabled_flac = true;
		}
		// With FLAC off, four filetypes remain; row 3 of them is m4a, stored as "6".
		assertEquals(4, dialog().getItems().size());
		assertFalse(dialog().getItems().toString().contains("FLAC"));
		choose(3);
		assertEquals("6", Preferences.getString(R.string.pref_filetype_key));
		assertEquals("m4a", text(R.id.bFiletype));

		click(R.id.bQuality);
		// The quality list now follows the AAC bitrate labels, with m4a selected.
		assertEquals(a.getResources().getStringArray(R.array.pref_bitrate_aac_labels).length, dialog().getItems().size());
		// Row 4 stores "64", and the button shows 64 kbps.
		choose(4);
		assertEquals("64", Preferences.getString(R.string.pref_bitrate_aac_key));
		assertEquals("64 kbps", text(R.id.bQuality));
	}

	@Test public void afterStopThePromptedNameDeletesOrRenamesTheFileAndAKeptFileGoesToUploadAndScan() throws Exception {
		TestSupport.grantPermissions();
		setPref(R.string.pref_promptName_key, true);
		Preferences.setString(Prefkey.dropbox_access_token_secret, "token");
		// Numbered names: the looper holds the delete's notice, which must not meet a second recording of the same name
		Preferences.setString(TestSupport.app().getString(R.string.pref_filenameTemplate_key), "take <nnn>");
		// RenameDialog shows only on a screen that is not finishing, so both prompts come before the licence refusal is delivered
		openBeforeTheLicenceRefusal();
		// The first recording is deleted from the prompt, and the second is renamed.
		final File deleted = recordBeforeTheLicenceRefusal();
		a.bStop.performClick();
		awaitStopReported();
		// The prompt's neutral button deletes the file, after a confirmation.
		dialog().getActionButton(DialogAction.NEUTRAL).performClick();
		dialog().getActionButton(DialogAction.POSITIVE).performClick(); // "are you sure"
		assertFalse(deleted.exists());

		final File recorded = recordBeforeTheLicenceRefusal();
		a.bStop.performClick();
		awaitStopReported();
		((EditText) dialog().getCustomView().findViewById(R.id.tNewName)).setText("take 2");
		dialog().getActionButton(DialogAction.POSITIVE).performClick();
		final File renamed = new File(recorded.getParentFile(), "take 2.mp3");
		assertFalse(recorded.exists());
		assertTrue(renamed.exists());
		assertEquals("take 2.mp3", text(R.id.lFilename));

		// The looper has been still since the screen opened, so it runs for 100 ms here to let
		// upload queuing and scanning happen before they are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(queuedForUpload(renamed));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(renamed.getAbsolutePath()));
		// The deleted file was neither queued for upload nor scanned.
		assertFalse(queuedForUpload(deleted));
		assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(deleted.getAbsolutePath()));
		assertEquals("take 2.mp3", text(R.id.lFilename)); // the service's last recording was renamed too
	}

	@Test public void lastRecordingGoesToUploadAndScanItsNameOpensTheListToPlayItAndDeleteDeletesIt() {
		TestSupport.grantPermissions();
		Preferences.setString(Prefkey.dropbox_access_token_secret, "token");
		open();
		click(R.id.bRecord);
		// Records for 400 ms before stopping, so there is a file to queue.
		run(400);
		final File recorded = new File(rs.getRecordStatus().filename);
		click(R.id.bStop);
		// With an access token set, Stop queues the file for upload and has the media scanner scan
		// it.
		assertTrue(queuedForUpload(recorded));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(recorded.getAbsolutePath()));

		// Tapping the filename opens PlaybackActivity, which is told to play that file at once.
		click(R.id.lFilename);
		final Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(PlaybackActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(recorded.getAbsolutePath(), play.getStringExtra("immediatelyPlayFilename"));

		// Delete asks first; confirming removes the file, and after a refresh the name is cleared
		// and Delete is hidden.
		click(R.id.bDelete);
		press(DialogAction.POSITIVE);
		assertFalse(recorded.exists());
		run(200);
		assertEquals("", text(R.id.lFilename));
		assertEquals(View.GONE, a.findViewById(R.id.bDelete).getVisibility());
	}

	@Test public void startWhenAppOpenedStartsARecordingOnAFreshOpenOnly() {
		TestSupport.grantPermissions();
		setPref(R.string.pref_startWhenAppOpened_key, true);
		open();
		// Opening the screen alone starts a recording.
		assertEquals(RecordService.RECORDING_RECORDING, rs.getRecording());

		rs.stopRecord();
		// A recreated screen must not start another recording, as the INITIAL state below shows.
		controller.recreate(); // e.g. a rotation
		TestSupport.idleMain();
		assertEquals(RecordService.RECORDING_INITIAL, rs.getRecording());
	}

	/**
	 * commit writes synchronously, so the screen reads the value when it opens.
	 */
	static void setPref(int keyResId, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean(TestSupport.app().getString(keyResId), value).commit();
	}

	/**
	 * A full setup runs the looper, so the screen ends up finishing, as the licence test shows;
	 * tests use this where that does not matter.
	 */
	RekamActivity open() {
		controller = Robolectric.buildActivity(RekamActivity.class).setup();
		return a = controller.get();
	}

	/** Creates the screen without letting the main looper run, and delivers the service binding as the system would. */
	void openBeforeTheLicenceRefusal() {
		controller = Robolectric.buildActivity(RekamActivity.class).create().start().resume();
		a = controller.get();
		TestSupport.deliverBinding(a, rs);
		assertFalse(a.isFinishing());
	}

	/** Records 0.4 s; the screen's refresh runs in place, so the main looper stays still. */
	File recordBeforeTheLicenceRefusal() throws InterruptedException {
		// Nothing runs the looper here; the sleep lets the real-time feed record 400 ms.
		a.bRecord.performClick();
		Thread.sleep(400);
		final Handler refresh = a.updateDisplayHandler_;
		// The refresh message is handled directly, so the display updates without the looper
		// delivering anything else that is pending.
		refresh.handleMessage(Message.obtain(refresh, 1));
		assertFalse(a.isFinishing());
		return new File(rs.getRecordStatus().filename);
	}

	/** The encoder thread reports the stop just after Stop returns, long before a user answers the prompt. */
	void awaitStopReported() throws InterruptedException {
		// Polls every 10 ms, at most 500 times (5 s), until the service reports the finished
		// filename.
		for (int i = 0; i < 500 && rs.getRecordDisplay(null).recordingFilename == null; i++) Thread.sleep(10);
	}

	/** Taps a view and lets the screen's 100 ms refresh run once. */
	void click(int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static List<String> startedActivities() {
		final List<String> res = new ArrayList<>();
		// Drains the started-activity queue, so each call returns only what was started since the
		// last call.
		for (Intent i; (i = shadowOf(TestSupport.app()).getNextStartedActivity()) != null; ) res.add(i.getComponent().getClassName());
		return res;
	}

	static List<String> startedServices() {
		final List<String> res = new ArrayList<>();
		// Drains the started-service queue in the same way.
		for (Intent i; (i = shadowOf(TestSupport.app()).getNextStartedService()) != null; ) res.add(i.getComponent().getClassName());
		return res;
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Lets the recording run in real time, the main looper keeping pace, until the condition holds (at most 5 s). */
	static void runUntil(java.util.function.BooleanSupplier condition) {
		// Checks the condition every 50 ms; after 5 s it returns without failing, leaving the
		// caller's assert to report it.
		final long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) run(50);
	}

	/** Lets the recording run in real time while the main looper keeps pace with the clock. */
	static void run(long ms) {
		final long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// Each round moves the looper's clock 50 ms and then sleeps 50 ms, so scheduled
			// refreshes keep pace with the real-time audio.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Rethrown unchecked, so callers need not declare InterruptedException.
				throw new RuntimeException(e);
			}
		}
	}

	static MaterialDialog dialog() {
		// Assumes the latest dialog is a MaterialDialog; any other dialog fails the cast.
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	static void press(DialogAction action) {
		dialog().getActionButton(action).performClick();
		// Lets the dismissal and the refresh that follows run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Taps a row of the latest single-choice list dialog. */
	static void choose(int position) {
		final RecyclerView rows = dialog().getRecyclerView();
		// Scrolls first so that the row is laid out; findViewHolderForAdapterPosition gives null
		// for a row that is not bound.
		rows.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		rows.findViewHolderForAdapterPosition(position).itemView.performClick();
		TestSupport.idleMain();
	}

	/**
	 * Builds the results for onRequestPermissionsResult, one per requested permission, all with
	 * the same value.
	 */
	static int[] granted(int n, int result) {
		final int[] res = new int[n];
		java.util.Arrays.fill(res, result);
		return res;
	}

	static NotificationManager notificationManager() {
		return TestSupport.app().getSystemService(NotificationManager.class);
	}

	/**
	 * Matches texts such as "Recording. Tap to open. (00:03)", so only durations from 00:00 to
	 * 00:09, which covers these tests' few seconds.
	 */
	static final String DURATION_SHOWN = "Recording\\. Tap to open\\. \\(00:0\\d\\)";

	static String notificationText() {
		return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	static Notification notification() {
		// Looks up the notification with id 1 and no tag.
		return shadowOf(notificationManager()).getNotification(1);
	}

	/** Taps a notification action: its broadcast reaches RecordingOperationReceiver, which hands the action to the main screen. */
	void fire(Notification.Action action) throws Exception {
		action.actionIntent.send();
		TestSupport.idleMain();
		// The receiver starts RekamActivity instead of calling the service; the test hands that
		// intent to the open screen, as onNewIntent would receive it.
		final Intent toScreen = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals(RekamActivity.class.getName(), toScreen.getComponent().getClassName());
		controller.newIntent(toScreen);
		TestSupport.idleMain();
	}

	static boolean queuedForUpload(File f) {
		// A file counts as queued once file identifiers are listed under its absolute path.
		return !InternalDb.get().listFileIdentifiersByFilename(null, f.getAbsolutePath()).isEmpty();
	}
}
