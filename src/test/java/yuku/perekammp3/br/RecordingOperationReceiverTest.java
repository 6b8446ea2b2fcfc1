/*
 * These tests check that the action broadcasts, the home-screen shortcut and the widget all
 * control one bound RecordService. setUp registers free space for the recording folder, feeds a
 * 440 Hz tone, routes StartRecordService job work so tests run it by hand, and binds the service.
 * A start does not record at once: it queues job work that runJobWork executes, so each start is
 * followed by a check that exactly one item ran. Other actions reach the service after the main
 * looper idles, unless openActivity hands them to the main screen. tearDown stops any recording
 * and clears the upload tables.
 */
package yuku.perekammp3.br;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.hiqrecorder.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.br.RecordingOperationReceiver.StartRecordService;
import yuku.perekammp3.RekamActivity;
import yuku.perekammp3.TestSupport;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.PermissionActivity;
import yuku.perekammp3.ac.RenamePopupActivity;
import yuku.perekammp3.ac.ShortcutToggleClickActivity;
import yuku.perekammp3.ac.ShortcutToggleCreateActivity;
import yuku.perekammp3.storage.InternalDb;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.sv.RecordService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yuku.perekammp3.TestSupport.app;
import static yuku.perekammp3.sv.RecordService.RECORDING_INITIAL;
import static yuku.perekammp3.sv.RecordService.RECORDING_PAUSED;
import static yuku.perekammp3.sv.RecordService.RECORDING_RECORDING;

/** Issue 12: operation broadcasts, the home-screen shortcut and the widget drive RecordService. */
@RunWith(RobolectricTestRunner.class)
public class RecordingOperationReceiverTest {
	/**
	 * Prefix for action names; send appends RECORD, PAUSE, RESUME or STOP.
	 */
	static final String A = "yuku.mp3recorder.action.";
	RecordService rs;

	@Before public void setUp() throws Exception {
		// Total, free and available block counts of 100000, 50000 and 50000 for the recording
		// folder, so free-space checks find room.
		ShadowStatFs.registerStats(U.getRecordingDir(), 100000, 50000, 50000);
		TestSupport.feedMicrophone(44100, 440);
		TestSupport.routeJobWork(StartRecordService.class);
		rs = TestSupport.createBoundService(RecordService.class, RecordService.intent());
	}

	@After public void tearDown() throws Exception {
		rs.stopRecord();
		TestSupport.clearUploadTables();
	}

	@Test public void broadcastsRecordPauseResumeAndStopAndTheRecordingIsScannedAndUploaded() throws Exception {
		TestSupport.grantPermissions();
		// A stored token gives the upload step an account; the test expects the finished file
		// listed in InternalDb below.
		Preferences.setString(Prefkey.dropbox_access_token_secret, "token");
		send(A + "RECORD", false);
		assertEquals(1, TestSupport.runJobWork(StartRecordService.class));
		assertEquals(RECORDING_RECORDING, rs.getRecording());
		final File f = new File(rs.getRecordStatus().filename);
		// Lets audio reach the file before pausing, so the file ends up non-empty.
		Thread.sleep(300);
		send(A + "PAUSE", false);
		assertEquals(RECORDING_PAUSED, rs.getRecording());
		send(A + "RESUME", false);
		assertEquals(RECORDING_RECORDING, rs.getRecording());
		send(A + "STOP", false);

		assertEquals(RECORDING_INITIAL, rs.getRecording());
		assertTrue(f.length() > 0);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(f.getAbsolutePath()));
		assertFalse(InternalDb.get().listFileIdentifiersByFilename(null, f.getAbsolutePath()).isEmpty());
		// No screen opens when openActivity is false and the name prompt is off.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test public void stopWithPromptNameOnOpensTheRenamePromptInstead() throws Exception {
		TestSupport.grantPermissions();
		// Turns on the name prompt directly in the default shared preferences, where the settings
		// screen keeps it.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(app().getString(R.string.pref_promptName_key), true).commit();
		record();
		final String filename = rs.getRecordStatus().filename;
		send(A + "STOP", false);

		final Intent prompt = shadowOf(app()).getNextStartedActivity();
		assertEquals(RenamePopupActivity.class.getName(), prompt.getComponent().getClassName());
		assertEquals(filename, prompt.getStringExtra("filename"));
		// While the rename prompt is open, the file is not scanned.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
	}

	@Test public void withOpenActivityTheMainScreenCarriesTheActionOut() throws Exception {
		TestSupport.grantPermissions();
		record();
		// With openActivity true the receiver leaves the state as it is and starts RekamActivity;
		// the pause happens only once that screen is built and the looper idles.
		send(A + "PAUSE", true);
		assertEquals(RECORDING_RECORDING, rs.getRecording());

		final Intent toScreen = shadowOf(app()).getNextStartedActivity();
		assertEquals(RekamActivity.class.getName(), toScreen.getComponent().getClassName());
		Robolectric.buildActivity(RekamActivity.class, toScreen).setup();
		TestSupport.idleMain();
		assertEquals(RECORDING_PAUSED, rs.getRecording());
	}

	@Test public void recordWithoutPermissionsOpensThePermissionScreenWhichThenStartsRecording() throws Exception {
		send(A + "RECORD", false);
		// Without permissions no StartRecordService start is requested; the permission screen
		// opens instead.
		assertTrue(shadowOf(app()).getAllStartedServices().stream().noneMatch(i -> i.getComponent().getClassName().equals(StartRecordService.class.getName())));
		final Intent ask = shadowOf(app()).getNextStartedActivity();
		assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());

		final PermissionActivity pa = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
		pa.findViewById(R.id.bOpenDialog).performClick();
		final ShadowActivity.PermissionsRequest request = shadowOf(pa).getLastRequestedPermission();
		TestSupport.grantPermissions();
		// A new int array is all zeros, which is PERMISSION_GRANTED for every requested
		// permission.
		final int[] granted = new int[request.requestedPermissions.length];
		pa.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		assertTrue(pa.isFinishing());
		// Granting finishes the permission screen and queues the start it deferred.
		assertEquals(1, TestSupport.runJobWork(StartRecordService.class));
		assertEquals(RECORDING_RECORDING, rs.getRecording());
	}

	@Test public void shortcutIsCreatedWithIntentNameAndIconAndItsTapTogglesRecording() throws Exception {
		TestSupport.grantPermissions();
		final ShortcutToggleCreateActivity create = Robolectric.buildActivity(ShortcutToggleCreateActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		final Intent answer = shadowOf(create).getResultIntent();
		assertEquals(app().getString(R.string.shortcut_toggle_home_screen_title), answer.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertNotNull((Bitmap) answer.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
		final Intent shortcut = answer.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(ShortcutToggleClickActivity.class.getName(), shortcut.getComponent().getClassName());
		// The launcher is another app: it can start only an exported activity that the manifest declares.
		assertTrue(app().getPackageManager().resolveActivity(shortcut, 0).activityInfo.exported);

		// The first tap starts recording through job work; the second stops it with no job work to
		// run.
		Robolectric.buildActivity(ShortcutToggleClickActivity.class, shortcut).setup();
		TestSupport.idleMain();
		assertEquals(1, TestSupport.runJobWork(StartRecordService.class));
		assertEquals(RECORDING_RECORDING, rs.getRecording());

		Robolectric.buildActivity(ShortcutToggleClickActivity.class, shortcut).setup();
		TestSupport.idleMain();
		assertEquals(RECORDING_INITIAL, rs.getRecording());
	}

	@Test public void widgetShowsTheStateAfterEveryChangeAndItsButtonsToggleByState() throws Exception {
		TestSupport.grantPermissions();
		final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		// Creates a widget instance with its layout and takes the view the tests click and read.
		final View widget = widgets.getViewFor(widgets.createWidget(CommonRecordingWidget.class, R.layout.widget_recording));
		// Arguments are the state text, the record-button text, the pause-button text and whether
		// pause is enabled; when idle, pause is disabled.
		assertWidget(widget, R.string.widget_recording_state_idle, R.string.widget_recording_record, R.string.widget_recording_pause, false);

		click(widget, R.id.bWidgetRecordingRecord);
		assertEquals(1, TestSupport.runJobWork(StartRecordService.class));
		assertWidget(widget, R.string.widget_recording_state_recording, R.string.widget_recording_stop, R.string.widget_recording_pause, true);
		// The pause button alternates between pausing and resuming, and its text shows which one
		// is next.
		click(widget, R.id.bWidgetRecordingPause);
		assertWidget(widget, R.string.widget_recording_state_paused, R.string.widget_recording_stop, R.string.widget_recording_resume, true);
		click(widget, R.id.bWidgetRecordingPause);
		assertEquals(RECORDING_RECORDING, rs.getRecording());
		// Pauses again so the record button stops from the paused state, leaving the widget idle.
		click(widget, R.id.bWidgetRecordingPause);
		click(widget, R.id.bWidgetRecordingRecord);
		assertEquals(RECORDING_INITIAL, rs.getRecording());
		assertWidget(widget, R.string.widget_recording_state_idle, R.string.widget_recording_record, R.string.widget_recording_pause, false);
	}

	static void click(View widget, int id) {
		widget.findViewById(id).performClick();
		// Idles so the broadcast and the widget update run before the next assertion.
		TestSupport.idleMain();
	}

	void record() throws Exception {
		send(A + "RECORD", false);
		assertEquals(1, TestSupport.runJobWork(StartRecordService.class));
	}

	static void send(String action, boolean openActivity) {
		// setPackage keeps the broadcast inside the app; the receiver reads openActivity as the
		// tests show.
		app().sendBroadcast(new Intent(action).setPackage(app().getPackageName()).putExtra("openActivity", openActivity));
		TestSupport.idleMain();
	}

	static void assertWidget(View widget, int state, int record, int pause, boolean pauseEnabled) {
		assertEquals(app().getString(state), ((TextView) widget.findViewById(R.id.lWidgetRecordingState)).getText().toString());
		assertEquals(app().getString(record), ((TextView) widget.findViewById(R.id.bWidgetRecordingRecord)).getText().toString());
		assertEquals(app().getString(pause), ((TextView) widget.findViewById(R.id.bWidgetRecordingPause)).getText().toString());
		assertEquals(pauseEnabled, widget.findViewById(R.id.bWidgetRecordingPause).isEnabled());
	}
}
