/*
 * Drives the recorder's action and condition plug-ins the way a host app would under Robolectric:
 * an editor is opened with a saved bundle, a spinner choice and a toolbar button finish it, and
 * the resulting bundle is sent to the fire or query receiver. setUp fakes storage and a 440 Hz
 * microphone, holds job work for the two background services until a test runs it with runJobWork,
 * and binds a RecordService whose state the assertions read. tearDown stops any recording. The
 * helpers are chained as open, then choose, then saved.
 */
package yuku.perekammp3.locale;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.Spinner;

import com.hiqrecorder.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import yuku.perekammp3.TestSupport;
import yuku.perekammp3.U;
import yuku.perekammp3.br.RecordingOperationReceiver.StartRecordService;
import yuku.perekammp3.locale.ac.EditFireActivity;
import yuku.perekammp3.locale.ac.EditQueryActivity;
import yuku.perekammp3.locale.br.FireReceiver;
import yuku.perekammp3.locale.br.QueryReceiver;
import yuku.perekammp3.locale.br.QueryReceiver.RecordQuerierService;
import yuku.perekammp3.sv.RecordService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yuku.perekammp3.TestSupport.app;
import static yuku.perekammp3.sv.RecordService.RECORDING_INITIAL;
import static yuku.perekammp3.sv.RecordService.RECORDING_RECORDING;

/** Issue 12: the Tasker/Locale action and condition plug-ins. */
@RunWith(RobolectricTestRunner.class)
public class LocalePluginTest {
	/**
	 * Prefix shared by the host's intent actions and extra names; building every key from it keeps
	 * the test's keys in step with one another.
	 */
	static final String L = "com.twofortyfouram.locale.intent.";
	/**
	 * Result codes expected from the query receiver; query starts the ordered broadcast with 18,
	 * so a different code shows the receiver answered.
	 */
	static final int SATISFIED = 16, UNSATISFIED = 17;
	RecordService rs;

	@Before public void setUp() throws Exception {
		// Registers free blocks for the recording folder so that starting a recording is not
		// refused for lack of space.
		ShadowStatFs.registerStats(U.getRecordingDir(), 100000, 50000, 50000);
		TestSupport.feedMicrophone(44100, 440);
		TestSupport.grantPermissions();
		// Keeps work queued for these two services until runJobWork, so each test can count and
		// run it synchronously.
		TestSupport.routeJobWork(StartRecordService.class, RecordQuerierService.class);
		rs = TestSupport.createBoundService(RecordService.class, RecordService.intent());
	}

	@After public void tearDown() {
		// Stops any recording a test left running, so the next test starts from the initial state.
		rs.stopRecord();
	}

	@Test public void editFireReturnsTheChosenActionWithBlurbAndFireCarriesItOut() throws Exception {
		// Position 0 of the action spinner is Record; saving must finish the editor with
		// RESULT_OK, the blurb and the bundle that fire replays later.
		final Activity record = choose(open(EditFireActivity.class, null), R.id.cbAction, 0, R.string.locale_plugin_save);
		assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
		assertEquals("Record", shadowOf(record).getResultIntent().getStringExtra(L + "extra.BLURB"));
		// Firing only queues StartRecordService work; running exactly that one item is what moves
		// the service to RECORDING_RECORDING.
		fire(saved(record));
		assertEquals(1, TestSupport.runJobWork(StartRecordService.class));
		assertEquals(RECORDING_RECORDING, rs.getRecording());

		// Position 3 is Stop; its saved bundle is passed back to a new editor to check that the
		// earlier choice is restored.
		final Activity stop = choose(open(EditFireActivity.class, null), R.id.cbAction, 3, R.string.locale_plugin_save);
		assertEquals("Stop", shadowOf(stop).getResultIntent().getStringExtra(L + "extra.BLURB"));
		final Activity reopened = open(EditFireActivity.class, saved(stop));
		assertEquals(3, ((Spinner) reopened.findViewById(R.id.cbAction)).getSelectedItemPosition());
		// Cancelling after changing the spinner must discard the change, leaving no result intent.
		choose(reopened, R.id.cbAction, 0, R.string.cancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(reopened).getResultCode());
		assertNull(shadowOf(reopened).getResultIntent());

		// No job work is run here, so Stop must take effect while the fire broadcast itself is
		// handled.
		fire(saved(stop));
		assertEquals(RECORDING_INITIAL, rs.getRecording());
	}

	@Test public void fireReceiverIgnoresBadBundles() {
		final Bundle extraKey = bundle("record");
		extraKey.putString("other", "x");
		final Bundle stringVersion = bundle("record");
		stringVersion.putString("yuku.perekammp3.locale.extra.INT_VERSION_CODE", "1");
		// Each bundle is malformed in one way: missing, empty, a blank or unknown action, an extra
		// key, or a version stored as a string rather than an int.
		for (Bundle b : new Bundle[] {null, new Bundle(), bundle(""), bundle("jump"), extraKey, stringVersion}) fire(b);

		// Only the test's own host-protocol broadcasts may appear; anything the receiver started
		// would break this.
		for (Intent sent : shadowOf(app()).getBroadcastIntents()) assertTrue(sent.toString(), sent.getAction().startsWith(L));
	}

	@Test public void queryAnswersByRecordingStateAndReturnsTheLastFilenameToHostsThatTakeVariables() throws Exception {
		// Spinner positions 0, 1 and 2 of the status editor give the recording, paused and
		// not-recording conditions used below.
		final Bundle yes = queryBundle(0), paused = queryBundle(1), no = queryBundle(2);
		// With nothing recording, only the not-recording condition is satisfied.
		assertEquals(UNSATISFIED, query(yes, false).code);
		assertEquals(SATISFIED, query(no, false).code);

		record();
		final Answer plain = query(yes, false);
		assertEquals(SATISFIED, plain.code);
		// Without the host capability extra, no variable bundle comes back.
		assertNull(plain.extras.getBundle(TaskerPlugin.VARIABLE_REPLACE_KEYS));
		final Bundle variables = query(yes, true).extras.getBundle(TaskerPlugin.VARIABLE_REPLACE_KEYS);
		assertEquals(rs.getRecordStatus().filename, variables.getString("%last_recording_filename"));
		// A running, unpaused recording does not meet the paused condition.
		assertEquals(UNSATISFIED, query(paused, false).code);

		rs.setPauseState(true);
		assertEquals(SATISFIED, query(paused, false).code);
	}

	@Test public void queryIsAnsweredWithTheHostsCodeWhenRecordServiceCannotBeBound() throws Exception {
		shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), RecordService.class));
		// When the service cannot be bound, the initial code 18 is left as it was.
		assertEquals(18, query(queryBundle(0), false).code);
	}

	@Test public void afterAQueryRecordServiceAsksTheHostToRequeryOnEachStateChange() throws Exception {
		record();
		rs.stopRecord();
		// The stop broadcast comes from the encoder thread, so it is awaited before asserting that
		// no requery was asked for before any query.
		await("yuku.mp3recorder.action.RECORDING_STOPPED", 1);
		assertEquals(0, sent(L + "action.REQUEST_QUERY"));

		// After one query, record, pause, resume and stop are four state changes, each expected to
		// produce one REQUEST_QUERY.
		query(queryBundle(2), false);
		record();
		rs.setPauseState(true);
		rs.setPauseState(false);
		rs.stopRecord();
		await(L + "action.REQUEST_QUERY", 4);
		assertEquals(4, sent(L + "action.REQUEST_QUERY"));
		for (Intent i : shadowOf(app()).getBroadcastIntents()) if (i.hasExtra(L + "extra.ACTIVITY")) assertEquals(EditQueryActivity.class.getName(), i.getStringExtra(L + "extra.ACTIVITY"));
	}

	/** Opens the plug-in's editor as the host does, with the bundle saved before. */
	static Activity open(Class<? extends Activity> c, Bundle previous) {
		// The previous bundle, possibly null, goes under the host's bundle extra; setup runs the
		// lifecycle so the views and the toolbar menu exist.
		return Robolectric.buildActivity(c, new Intent().putExtra(L + "extra.BUNDLE", previous)).setup().get();
	}

	/**
	 * Performs every toolbar item whose title equals the button's string and asserts that the
	 * editor finished; returns the same activity so its result can be read.
	 */
	static Activity choose(Activity a, int spinnerId, int position, int button) {
		((Spinner) a.findViewById(spinnerId)).setSelection(position);
		final Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(a.getString(button))) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
		}
		assertTrue(a.isFinishing());
		return a;
	}

	static Bundle saved(Activity editor) {
		return shadowOf(editor).getResultIntent().getBundleExtra(L + "extra.BUNDLE");
	}

	static Bundle queryBundle(int position) {
		return saved(choose(open(EditQueryActivity.class, null), R.id.cbStatus, position, R.string.locale_plugin_save));
	}

	/**
	 * Builds a fire bundle by hand with an int version and any action string, including ones the
	 * editor could never produce.
	 */
	static Bundle bundle(String action) {
		final Bundle res = new Bundle();
		res.putInt("yuku.perekammp3.locale.extra.INT_VERSION_CODE", 1);
		res.putString("yuku.perekammp3.locale.extra.ACTION", action);
		return res;
	}

	static void fire(Bundle bundle) {
		// Targets FireReceiver explicitly, then idles the main looper so its onReceive has run
		// before the caller asserts.
		app().sendBroadcast(new Intent(L + "action.FIRE_SETTING").setClass(app(), FireReceiver.class).putExtra(L + "extra.BUNDLE", bundle));
		TestSupport.idleMain();
	}

	/**
	 * Final receiver of the ordered query broadcast; code stays -1 until it runs, which query
	 * checks.
	 */
	static class Answer extends BroadcastReceiver {
		int code = -1;
		Bundle extras;
		@Override public void onReceive(Context context, Intent intent) {
			code = getResultCode();
			// Passing true gives a non-null extras bundle even when the receiver set none.
			extras = getResultExtras(true);
		}
	}

	/** Asks the condition as the host does, with an ordered broadcast whose result comes back to the host. */
	static Answer query(Bundle bundle, boolean hostTakesVariables) throws Exception {
		final Intent intent = new Intent(L + "action.QUERY_CONDITION").setClass(app(), QueryReceiver.class).putExtra(L + "extra.BUNDLE", bundle);
		if (hostTakesVariables) intent.putExtra(TaskerPlugin.HOST_CAPABILITIES, TaskerPlugin.HOST_SUPPORTS_VARIABLE_RETURN);
		final Answer answer = new Answer();
		// Answer is the final receiver and 18 the initial code; the receiver's work runs in
		// RecordQuerierService, so exactly one job must be run before the answer is read.
		app().sendOrderedBroadcast(intent, null, answer, null, 18, null, null);
		assertEquals(1, TestSupport.runJobWork(RecordQuerierService.class));
		assertTrue(answer.code != -1);
		return answer;
	}

	void record() throws Exception {
		// Starts a recording through the package's broadcast, then runs the single
		// StartRecordService job it queues.
		app().sendBroadcast(new Intent("yuku.mp3recorder.action.RECORD").setPackage(app().getPackageName()));
		assertEquals(1, TestSupport.runJobWork(StartRecordService.class));
	}

	static int sent(String action) {
		try {
			int n = 0;
			for (Intent i : shadowOf(app()).getBroadcastIntents()) if (action.equals(i.getAction())) n++;
			return n;
		} catch (java.util.ConcurrentModificationException e) {
			// The scan restarts from scratch, so the count stays consistent.
			return sent(action); // a recording thread broadcast meanwhile
		}
	}

	/** Waits up to 5 s for n broadcasts of the action: a stopped recording reports from its encoder thread after stopRecord returns. */
	static void await(String action, int n) throws InterruptedException {
		// Polls every 10 ms and returns silently after 5 s, leaving the count assertion to the
		// caller.
		for (long end = System.currentTimeMillis() + 5000; sent(action) < n && System.currentTimeMillis() < end; ) Thread.sleep(10);
	}
}
