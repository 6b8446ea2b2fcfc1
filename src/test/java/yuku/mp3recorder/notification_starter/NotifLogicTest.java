/*
 * Checks the notification starter end to end under Robolectric. With the preference on, a
 * broadcast to EnabledChangeReceiver or a package-replaced broadcast enqueues
 * ShowCorrectNotificationStarterIcon work. That work posts an ongoing "Tap to start recording"
 * notification under tag notification_starter and id 1. Tapping it runs StartRecordService work,
 * which starts recording on the bound RecordService; the icon work then removes the notification,
 * and stopping brings it back. TestSupport routes the JobIntentService work through startService,
 * and each step runs it by hand with runJobWork before asserting.
 */
package yuku.mp3recorder.notification_starter;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.hiqrecorder.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import yuku.mp3recorder.notification_starter.br.EnabledChangeReceiver;
import yuku.mp3recorder.notification_starter.notif.NotifLogic.ShowCorrectNotificationStarterIcon;
import yuku.perekammp3.TestSupport;
import yuku.perekammp3.U;
import yuku.perekammp3.br.RecordingOperationReceiver.StartRecordService;
import yuku.perekammp3.sv.RecordService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yuku.perekammp3.TestSupport.app;
import static yuku.perekammp3.sv.RecordService.RECORDING_INITIAL;
import static yuku.perekammp3.sv.RecordService.RECORDING_RECORDING;

/** Issue 12: the notification starter, a persistent "tap to record" notification while the app is idle. */
@RunWith(RobolectricTestRunner.class)
public class NotifLogicTest {
	/**
	 * The service the app binds to, created in setUp and read directly by the tests; tearDown
	 * stops any recording it still holds.
	 */
	RecordService rs;

	@Before public void setUp() throws Exception {
		// Reports 50000 free and available blocks out of 100000 for the recording directory, so
		// the storage the app sees is not empty.
		ShadowStatFs.registerStats(U.getRecordingDir(), 100000, 50000, 50000);
		// The microphone returns a single-channel 440 Hz tone sampled at 44100 Hz, paced in real
		// time.
		TestSupport.feedMicrophone(44100, 440);
		TestSupport.grantPermissions();
		// Must come before any work is enqueued: without it the work of these two services would
		// not reach startService, where runJobWork looks for it.
		TestSupport.routeJobWork(ShowCorrectNotificationStarterIcon.class, StartRecordService.class);
		// Binding with RecordService.intent() hands back this instance's binder.
		rs = TestSupport.createBoundService(RecordService.class, RecordService.intent());
	}

	@After public void tearDown() {
		rs.stopRecord();
	}

	@Test public void whenOnTheIdleAppShowsTheNotificationWhoseTapRecordsAndItHidesWhileRecording() throws Exception {
		setEnabled(true);
		// Tells the app that the setting changed; exactly one piece of icon work is expected from
		// it.
		app().sendBroadcast(new Intent().setClass(app(), EnabledChangeReceiver.class));
		assertEquals(1, TestSupport.runJobWork(ShowCorrectNotificationStarterIcon.class));
		final Notification n = starter();
		assertNotNull(n);
		assertEquals("Tap to start recording", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The ongoing flag keeps the notification from being swiped away while the app is idle.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// The tap's PendingIntent leads to StartRecordService work rather than straight to
		// recording, so that work must run before the state is checked.
		n.contentIntent.send();
		assertEquals(1, TestSupport.runJobWork(StartRecordService.class));
		assertEquals(RECORDING_RECORDING, rs.getRecording());
		// Checked as > 0 rather than 1, since the state change may enqueue more than one icon
		// update by the time it runs.
		assertTrue(TestSupport.runJobWork(ShowCorrectNotificationStarterIcon.class) > 0);
		assertNull(starter());

		// The STOP action, sent only to this package, ends the recording; the icon work that
		// follows restores the starter.
		app().sendBroadcast(new Intent("yuku.mp3recorder.action.STOP").setPackage(app().getPackageName()));
		assertTrue(TestSupport.runJobWork(ShowCorrectNotificationStarterIcon.class) > 0);
		assertEquals(RECORDING_INITIAL, rs.getRecording());
		assertNotNull(starter());
	}

	/**
	 * With the setting off, a package-replaced broadcast must remove the posted starter without
	 * enqueuing icon work.
	 */
	@Test public void whenOffTheNotificationIsCancelledOnPackageReplaced() throws Exception {
		setEnabled(true);
		app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app().getPackageName()));
		assertEquals(1, TestSupport.runJobWork(ShowCorrectNotificationStarterIcon.class));
		assertNotNull(starter());

		setEnabled(false);
		app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app().getPackageName()));
		// Only the main looper is run here; any icon work started by the broadcast would stay in
		// the started-services record checked below.
		TestSupport.idleMain();
		assertNull(starter());
		// runJobWork cleared the earlier work's record above, so any intent naming
		// ShowCorrectNotificationStarterIcon here came from the off case.
		for (Intent started : shadowOf(app()).getAllStartedServices()) assertNotEquals(ShowCorrectNotificationStarterIcon.class.getName(), started.getComponent().getClassName());
	}

	/**
	 * commit writes synchronously, so the receivers read the new value at once.
	 */
	static void setEnabled(boolean on) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(app().getString(R.string.pref_notificationStarter_key), on).commit();
	}

	/**
	 * Looks up the starter by its tag and id 1; null when none is showing.
	 */
	static Notification starter() {
		return shadowOf(app().getSystemService(NotificationManager.class)).getNotification("notification_starter", 1);
	}
}
