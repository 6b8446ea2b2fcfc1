/*
 * Robolectric tests for the recorder's cloud upload path: queuing recordings for Dropbox or Google
 * Drive, computing file identifiers, running the upload thread, waiting on metered networks,
 * dropping gone files, showing status in the recordings list, cancelling, renaming, deleting and
 * resuming after boot. setUp makes every outgoing connection go to a loopback proxy thread that
 * records the first request line of each connection in proxied. It then either closes the socket
 * once the upload thread is WAITING or, when hold is set, keeps it open until the client
 * disconnects. The tests share UploadService's static upload thread, so tearDown joins it first,
 * then restores the proxy selector, closes the socket and clears the upload tables and jobs. The
 * helpers write recordings with predictable bytes, queue them in InternalDb, start the service,
 * and drive the recordings screen through its row menu and dialogs.
 */
package yuku.perekammp3.sv;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.android.job.JobManager;
import com.hiqrecorder.free.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.App;
import yuku.perekammp3.TestSupport;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.PlaybackActivity;
import yuku.perekammp3.ac.RenamePopupActivity;
import yuku.perekammp3.br.BootCompletedOrUpgradeOrDelayAlarmReceiver;
import yuku.perekammp3.br.ConnectivityChangeReceiver;
import yuku.perekammp3.config.Cloud;
import yuku.perekammp3.model.FileIdentifier;
import yuku.perekammp3.model.UploadEntry;
import yuku.perekammp3.storage.InternalDb;
import yuku.perekammp3.storage.Prefkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
	/**
	 * Application instance of the test run; preferences, system services and broadcasts in these
	 * tests all go through it.
	 */
	final Application app = TestSupport.app();
	/**
	 * Synchronized because the proxy thread appends while the test thread reads; it holds one
	 * request line per connection, plus "closed" whenever a held connection is dropped by the
	 * client.
	 */
	final List<String> proxied = Collections.synchronizedList(new ArrayList<>());
	/** When set, the loopback proxy leaves each request unanswered until the client hangs up. */
	volatile boolean hold;
	/**
	 * Bound in setUp; closing it in tearDown makes accept throw, which ends the proxy thread
	 * through its catch.
	 */
	ServerSocket proxy;
	/**
	 * Kept so tearDown can put the real selector back; otherwise later tests would still route to
	 * a closed port.
	 */
	ProxySelector systemProxySelector;

	@Before public void setUp() throws Exception {
		TestSupport.grantPermissions();
		// Every HTTP client of the app asks the default ProxySelector: this loopback proxy stands
		// for the missing network and sees what the SDK sends.
		final InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		// Port 0 takes any free port, read back through getLocalPort in the selector below; 50 is
		// the accept backlog.
		proxy = new ServerSocket(0, 50, loopback);
		new Thread(() -> {
			try {
				while (true) {
					// try-with-resources closes each connection once it is handled, so an unheld
					// client sees the stream end without any response.
					try (Socket s = proxy.accept()) {
						final InputStream in = s.getInputStream();
						// Only the first line is read; for an HTTPS URL through an HTTP proxy this
						// is the tunnel request, e.g. "CONNECT content.dropboxapi.com:443
						// HTTP/1.1".
						proxied.add(new BufferedReader(new InputStreamReader(in)).readLine());
						// Without hold, the wait below lasts at most 200 × 10 ms, about 2 s, and
						// ends early when there is no upload thread.
						if (hold) {
							// Drains until the client closes its side; the "closed" marker lets
							// the cancel test see that the upload was aborted.
							while (in.read() != -1) {}
							proxied.add("closed");
						} else {
							// refuse only once the uploader waits for the answer
							for (int i = 0; i < 200 && UploadService.uploadThread != null && UploadService.uploadThread.getState() != Thread.State.WAITING; i++) Thread.sleep(10);
						}
					}
				}
			} catch (IOException | InterruptedException ignored) {
			}
		}).start();
		// Saved before replacing, because setDefault is process-wide and tearDown must undo it.
		systemProxySelector = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override public List<Proxy> select(URI uri) {
				// Every URI, HTTP or HTTPS, gets the same loopback HTTP proxy, so no request can
				// reach a real host.
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(loopback, proxy.getLocalPort())));
			}

			// Failures are expected here, since the proxy closes connections without answering, so
			// nothing is recorded.
			@Override public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
	}

	@After public void tearDown() throws Exception {
		// Joined first so the upload thread has stopped before the proxy goes away and the tables
		// are cleared under it.
		joinUploadThread();
		ProxySelector.setDefault(systemProxySelector);
		proxy.close();
		TestSupport.clearUploadTables();
		// Cancelling the jobs makes uploadJobs() start from 0 in the next test.
		JobManager.instance().cancelAll();
	}

	/**
	 * A stored access token plus the sync-enabled preference are the Dropbox settings each Dropbox
	 * test sets before queuing.
	 */
	void signInDropbox() {
		Preferences.setString(Prefkey.dropbox_access_token_secret, "token");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_dropbox_sync_enabled_key), true).commit();
	}

	/**
	 * Byte i is (byte) (i * seed), so equal sizes with different seeds give different content:
	 * with seed 3 byte 1 is 3, with seed 5 it is 5. A size of 0 gives an empty file, and an
	 * existing file of that name is overwritten.
	 */
	static File recording(String name, int size, int seed) throws IOException {
		final File f = new File(U.getRecordingDir(), name);
		final byte[] b = new byte[size];
		for (int i = 0; i < size; i++) b[i] = (byte) (i * seed);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b);
		}
		return f;
	}

	/**
	 * Builds the identifier from the file's current content, then adds a queued entry under the
	 * cloud's provider name; the tests look entries up by the returned identifier's _id.
	 */
	static FileIdentifier queue(File f, Cloud.Base cloud) {
		final FileIdentifier fi = UploadService.makeFileIdentifierFromFile(f, U.getRecordingDir());
		InternalDb.get().addForUpload(fi, cloud.getConfig().providerName);
		return fi;
	}

	/**
	 * Parses the JSON stored in the entry's info column with the app's Gson.
	 */
	static UploadEntry.StartedInfo info(UploadEntry ue) {
		return App.getGson().fromJson(ue.info, UploadEntry.StartedInfo.class);
	}

	UploadService startService() {
		// Creates the service and delivers one start command, flags 0 and start id 1; the upload
		// pass it begins is awaited with joinUploadThread.
		return Robolectric.buildService(UploadService.class).create().startCommand(0, 1).get();
	}

	static void joinUploadThread() throws InterruptedException {
		// The static field is read once into a local, so the null check and the join use the same
		// thread.
		final Thread t = UploadService.uploadThread;
		// Waits at most 5 s; the assertion below then fails the test if the pass is still running.
		if (t != null) t.join(5000);
		assertFalse("upload thread still running", UploadService.isUploadThreadRunning());
	}

	boolean detectorEnabled() {
		// The connectivity receiver's component state; the tests expect it enabled exactly while
		// uploads are still pending.
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, ConnectivityChangeReceiver.class)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}

	static int uploadJobs() {
		// Counts job requests tagged "UploadJob"; the tests expect 2 while uploads are pending and
		// 0 once none are left.
		return JobManager.instance().getAllJobRequestsForTag("UploadJob").size();
	}

	/** Whether UploadService was among the services started since the last call. */
	boolean uploadServiceStarted() {
		boolean res = false;
		// Drains the whole queue of started-service intents, so the next call only sees services
		// started after this one.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			res |= UploadService.class.getName().equals(i.getComponent().getClassName());
		}
		return res;
	}

	void network(int type, String uploadConnection) {
		// Makes a connected network of the given type the active one, then sets Dropbox's
		// upload-connection preference, "wifi" or "any" in these tests.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_dropbox_upload_connection_key), uploadConnection).commit();
	}

	static PlaybackActivity openRecordings() {
		// The playback service is bound before the activity is built, and the main looper is idled
		// afterwards so the list is filled before the caller looks at it.
		TestSupport.createBoundService(PlaybackService.class, PlaybackService.intent());
		final PlaybackActivity a = Robolectric.buildActivity(PlaybackActivity.class, PlaybackActivity.createIntent()).setup().get();
		TestSupport.idleMain();
		return a;
	}

	static View row(PlaybackActivity a) {
		final RecyclerView list = a.findViewById(R.id.lsRecordings);
		// RecyclerView only creates its child rows during layout, so the list gets an explicit
		// 1000 × 2000 measure and layout before getChildAt(0) is read.
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 2000);
		return list.getChildAt(0);
	}

	/** Taps the first recording and chooses the item from its menu. */
	static void chooseFromRowMenu(PlaybackActivity a, String title) {
		row(a).performClick();
		// The row click shows an AlertDialog whose ListView holds the menu items.
		final ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			final View v = items.getAdapter().getView(i, null, items);
			// Items are matched by their shown text, which is why the tests pass the English
			// labels.
			if (title.contentEquals(((TextView) v).getText())) {
				items.performItemClick(v, i, i);
				// Idling the main looper lets the chosen action and any dialog it opens run before
				// the caller continues.
				TestSupport.idleMain();
				return;
			}
		}
		// Reached only when no item carries that title.
		fail(title + " is not in the menu");
	}

	static void confirm() {
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		// Idled so the work behind the positive button finishes before the assertions.
		TestSupport.idleMain();
	}

	@Test public void uploadFromTheRecordingsMenuQueuesTheFileAndStartsTheService() throws Exception {
		signInDropbox();
		final File f = recording("menu.mp3", 2000, 3);
		chooseFromRowMenu(openRecordings(), "Upload to Dropbox");

		// The lookup goes by file content, so a non-null result shows the menu action created the
		// identifier.
		final FileIdentifier fi = UploadService.findFileIdentifierFromFile(f, U.getRecordingDir());
		assertEquals("menu.mp3", fi.filename_rel);
		assertEquals(UploadEntry.Status.queued, InternalDb.get().getUploadEntryByFileId(fi._id, Cloud.Dropbox).status);
		// Google Drive was never set up in this test, so only the Dropbox entry may exist.
		assertNull(InternalDb.get().getUploadEntryByFileId(fi._id, Cloud.Gdrive));
		assertTrue(uploadServiceStarted());
	}

	@Test public void aFinishedRecordingIsQueuedForEachCloudThatUploadsNewRecordings() throws Exception {
		signInDropbox();
		Preferences.setString(Prefkey.gdrive_recordings_folder_id_secret, "folder");
		Preferences.setString(Prefkey.gdrive_account_email, "me@example.com");
		Preferences.setString(Prefkey.gdrive_account_type, "com.google");
		// Drive has an account and a folder but auto-upload of new recordings is switched off, so
		// only Dropbox should get an entry.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_gdrive_auto_upload_new_recordings_key), false).commit();
		final File f = recording("new.mp3", 1000, 5);

		// the name prompt that follows a recording, left with its name
		Robolectric.buildActivity(RenamePopupActivity.class, RenamePopupActivity.createIntent(f.getAbsolutePath(), null)).setup();
		// Confirming the prompt without editing the name is what triggers the queuing checked
		// below.
		confirm();

		final FileIdentifier fi = UploadService.findFileIdentifierFromFile(f, U.getRecordingDir());
		assertEquals(UploadEntry.Status.queued, InternalDb.get().getUploadEntryByFileId(fi._id, Cloud.Dropbox).status);
		assertNull(InternalDb.get().getUploadEntryByFileId(fi._id, Cloud.Gdrive));
		assertTrue(uploadServiceStarted());

		// an empty recording is never queued
		final File empty = recording("empty.mp3", 0, 1);
		UploadService.triggerUpload(empty);
		// No identifier exists for the 0-byte file, so nothing could have been queued for it.
		assertTrue(InternalDb.get().listFileIdentifiersByFilename("empty.mp3", empty.getAbsolutePath()).isEmpty());
	}

	@Test public void fileIdentifierUsesThePartialSha1() throws Exception {
		// At exactly 32 KiB the expected value is the plain SHA-1 of the whole file.
		final File small = recording("small.mp3", 32 * 1024, 7);
		assertEquals(hex(MessageDigest.getInstance("SHA-1").digest(FileUtils.readFileToByteArray(small))), UploadService.makeFileIdentifierFromFile(small, U.getRecordingDir()).sha1_partial);

		// larger files: the first and last 32 KiB, then the length in decimal
		final File big = recording("big.mp3", 100_000, 3);
		final byte[] b = FileUtils.readFileToByteArray(big);
		final MessageDigest md = MessageDigest.getInstance("SHA-1");
		// For 100000 bytes: bytes 0 to 32767, then bytes 67232 to 99999 (100000 − 32768), then the
		// ASCII text "100000".
		md.update(b, 0, 32768);
		md.update(b, b.length - 32768, 32768);
		md.update("100000".getBytes());
		final FileIdentifier fi = queue(big, Cloud.Dropbox);
		assertEquals(hex(md.digest()), fi.sha1_partial);
		// Finding the file again by content yields the identifier that queue stored.
		assertEquals(fi._id, UploadService.findFileIdentifierFromFile(big, U.getRecordingDir())._id);

		// the same name and size with other content is another file
		recording("big.mp3", 100_000, 5);
		assertNull(UploadService.findFileIdentifierFromFile(big, U.getRecordingDir()));
	}

	static String hex(byte[] digest) {
		final StringBuilder sb = new StringBuilder();
		// %02x prints a negative byte as its unsigned value, e.g. (byte) -1 gives "ff", so each
		// byte becomes exactly two digits.
		for (byte d : digest) sb.append(String.format("%02x", d));
		return sb.toString();
	}

	@Test public void uploadPassCallsDropboxAndKeepsTheFailure() throws Exception {
		signInDropbox();
		final FileIdentifier fi = queue(recording("up.mp3", 1000, 3), Cloud.Dropbox);

		// The proxy closes the tunnel without an answer, so the pass cannot complete.
		final UploadService service = startService();
		joinUploadThread();

		// The first proxied line shows that the Dropbox client tried to reach its content host.
		assertEquals("CONNECT content.dropboxapi.com:443 HTTP/1.1", proxied.get(0));
		final UploadEntry ue = InternalDb.get().getUploadEntryByFileId(fi._id, Cloud.Dropbox);
		// The entry stays started rather than being removed, and its info records the failure kind
		// and message.
		assertEquals(UploadEntry.Status.started, ue.status);
		assertEquals(UploadEntry.StartedInfo.ERROR_KIND_NOT_FINISHED, info(ue).errorKind);
		assertEquals("The upload did not finish.", info(ue).exceptionMessage);
		// The service ran in the foreground while uploading; this is the title of its last
		// notification.
		final Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals("Uploading to Dropbox", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// still pending: a network change or the job tries again
		assertTrue(detectorEnabled());
		// Both retry paths stay armed: the connectivity receiver is enabled and two upload jobs
		// are scheduled.
		assertEquals(2, uploadJobs());
	}

	@Test public void driveUploadEndsInItsIoErrorWithoutPlayServices() throws Exception {
		Preferences.setString(Prefkey.gdrive_recordings_folder_id_secret, "folder");
		Preferences.setString(Prefkey.gdrive_account_email, "me@example.com");
		Preferences.setString(Prefkey.gdrive_account_type, "com.google");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_gdrive_sync_enabled_key), true).commit();
		final FileIdentifier fi = queue(recording("drive.mp3", 1000, 3), Cloud.Gdrive);

		// Drive's failure is recorded as an IO error with the exception's name as its message, and
		// proxied stays empty, so no request was sent.
		startService();
		joinUploadThread();

		final UploadEntry ue = InternalDb.get().getUploadEntryByFileId(fi._id, Cloud.Gdrive);
		assertEquals(UploadEntry.Status.started, ue.status);
		assertEquals(UploadEntry.StartedInfo.ERROR_KIND_IO_EXC, info(ue).errorKind);
		assertEquals("GooglePlayServicesAvailabilityIOException", info(ue).exceptionMessage);
		assertTrue(proxied.isEmpty());
	}

	@Test public void wifiOnlyWaitsOnAMeteredNetworkWithAGrowingDelayAlarm() throws Exception {
		signInDropbox();
		// A mobile network with the Wi-Fi-only preference is the metered case in which the upload
		// must wait.
		network(ConnectivityManager.TYPE_MOBILE, "wifi");
		final FileIdentifier fi = queue(recording("wait.mp3", 1000, 3), Cloud.Dropbox);
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		final long before = System.currentTimeMillis();
		startService();
		joinUploadThread();
		// The first wait is 60 s; the 5 s tolerance covers the time the test takes to reach this
		// point.
		assertEquals(60_000, alarms.peekNextScheduledAlarm().triggerAtTime - before, 5_000);
		startService();
		joinUploadThread();
		// The second pass replaces the alarm instead of adding a new one, and doubles the delay to
		// 120 s.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(120_000, alarms.peekNextScheduledAlarm().triggerAtTime - before, 5_000);
		assertEquals(UploadEntry.Status.queued, InternalDb.get().getUploadEntryByFileId(fi._id, Cloud.Dropbox).status);
		assertTrue(proxied.isEmpty());

		// the alarm starts the service again
		alarms.peekNextScheduledAlarm().operation.send();
		TestSupport.idleMain();
		assertTrue(uploadServiceStarted());
		assertTrue(detectorEnabled());

		// the delay stops growing at 256 minutes
		Preferences.setInt(Prefkey.upload_retry_delay_counter, 12);
		UploadService.setDelayAlarm(app);
		assertEquals(256 * 60_000, alarms.peekNextScheduledAlarm().triggerAtTime - before, 5_000);
	}

	@Test public void connectionIsOkOnWifiOrWhenAnyNetworkIsAllowed() {
		final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		network(ConnectivityManager.TYPE_MOBILE, "any");
		// Any network is fine when "any" is chosen; with "wifi", Wi-Fi passes and mobile fails,
		// and a disconnected Wi-Fi fails too.
		assertTrue(ConnectivityChangeReceiver.isConnectionOk(cm, null, Cloud.Dropbox));
		network(ConnectivityManager.TYPE_WIFI, "wifi");
		assertTrue(ConnectivityChangeReceiver.isConnectionOk(cm, null, Cloud.Dropbox));
		network(ConnectivityManager.TYPE_MOBILE, "wifi");
		assertFalse(ConnectivityChangeReceiver.isConnectionOk(cm, null, Cloud.Dropbox));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(ConnectivityChangeReceiver.isConnectionOk(cm, null, Cloud.Dropbox));
	}

	@Test public void goneOrChangedFilesAreDroppedAndTheDetectorTurnsOff() throws Exception {
		signInDropbox();
		final File gone = recording("gone.mp3", 1000, 3);
		final File changed = recording("changed.mp3", 1000, 3);
		final FileIdentifier goneFi = queue(gone, Cloud.Dropbox);
		final FileIdentifier changedFi = queue(changed, Cloud.Dropbox);
		// An identifier carrying only id 9999 and no file data gets queued as well.
		final FileIdentifier stale = new FileIdentifier();
		stale._id = 9999;
		InternalDb.get().addForUpload(stale, Cloud.Dropbox.getConfig().providerName);
		assertTrue(gone.delete());
		// Seed 7 changes the content at the same size, so the stored partial SHA-1 no longer
		// matches.
		recording("changed.mp3", 1000, 7);

		startService();
		joinUploadThread();

		// Both the deleted file and the rewritten file lose their identifiers, and with nothing
		// pending the detector and the jobs are turned off.
		assertNull(InternalDb.get().getFileIdentifierById(goneFi._id));
		assertNull(InternalDb.get().getFileIdentifierById(changedFi._id));
		assertFalse(UploadService.hasAnyPendingUploadsThatRequiresUsToTryUploading());
		assertTrue(proxied.isEmpty());
		assertFalse(detectorEnabled());
		assertEquals(0, uploadJobs());
	}

	@Test public void recordingRowsShowTheUploadStatus() throws Exception {
		final FileIdentifier fi = queue(recording("status.mp3", 1000, 3), Cloud.Dropbox);
		final PlaybackActivity a = openRecordings();
		final ImageView icon = row(a).findViewById(R.id.imgDropboxStatus);
		final TextView text = row(a).findViewById(R.id.tUploadStatus);
		// A queued entry shows the queue icon and hides the status text.
		assertEquals(R.drawable.ic_dropbox_queue, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, text.getVisibility());

		final UploadEntry ue = InternalDb.get().getUploadEntryByFileId(fi._id, Cloud.Dropbox);
		ue.status = UploadEntry.Status.started;
		// 500 of 1000 bytes done, which the row shows as a suffix "(50%)".
		final UploadEntry.StartedInfo si = new UploadEntry.StartedInfo(500, 1000);
		ue.info = App.getGson().toJson(si);
		InternalDb.get().updateUploadEntry(ue);
		// Idling lets the list pick up the database change and rebind its row.
		TestSupport.idleMain();
		assertTrue(((TextView) row(a).findViewById(R.id.tUploadStatus)).getText().toString().endsWith("(50%)"));

		// Once an error kind is set the row shows "Error <kind>: <message>" and the error icon
		// instead of the progress.
		si.errorKind = 2;
		si.exceptionMessage = "Connection refused";
		ue.info = App.getGson().toJson(si);
		InternalDb.get().updateUploadEntry(ue);
		TestSupport.idleMain();
		assertEquals("Error 2: Connection refused", ((TextView) row(a).findViewById(R.id.tUploadStatus)).getText().toString());
		assertEquals(R.drawable.ic_dropbox_error, shadowOf(((ImageView) row(a).findViewById(R.id.imgDropboxStatus)).getDrawable()).getCreatedFromResId());

		ue.status = UploadEntry.Status.finished;
		// A finished entry has no info; the row hides the text and shows the done icon.
		ue.info = null;
		InternalDb.get().updateUploadEntry(ue);
		TestSupport.idleMain();
		assertEquals(View.GONE, row(a).findViewById(R.id.tUploadStatus).getVisibility());
		assertEquals(R.drawable.ic_dropbox_ok, shadowOf(((ImageView) row(a).findViewById(R.id.imgDropboxStatus)).getDrawable()).getCreatedFromResId());
	}

	@Test public void cancelFromTheListRemovesTheEntryAndAbortsTheUpload() throws Exception {
		// Keeps the tunnel open, so the upload thread stays waiting on the response until it is
		// cancelled.
		hold = true;
		signInDropbox();
		final FileIdentifier fi = queue(recording("cancel.mp3", 1000, 3), Cloud.Dropbox);
		final PlaybackActivity a = openRecordings();
		startService();
		// Polls for up to 500 × 10 ms, about 5 s, until the proxy has seen the request and the
		// upload thread is WAITING.
		for (int i = 0; i < 500 && (proxied.isEmpty() || UploadService.uploadThread.getState() != Thread.State.WAITING); i++) Thread.sleep(10);
		assertEquals(UploadEntry.Status.started, InternalDb.get().getUploadEntryByFileId(fi._id, Cloud.Dropbox).status);

		chooseFromRowMenu(a, "Cancel upload");

		joinUploadThread();
		assertNull(InternalDb.get().getUploadEntryByFileId(fi._id, Cloud.Dropbox));
		// Exactly one connection was made, and the client closed it because of the cancel.
		assertEquals(Arrays.asList("CONNECT content.dropboxapi.com:443 HTTP/1.1", "closed"), proxied);
		assertFalse(detectorEnabled());
	}

	@Test public void renameAndDeleteKeepTheTablesInStep() throws Exception {
		final File f = recording("before.mp3", 1000, 3);
		final FileIdentifier fi = queue(f, Cloud.Dropbox);
		final PlaybackActivity a = openRecordings();

		chooseFromRowMenu(a, "Rename");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.tNewName)).setText("after");
		confirm();
		final File renamed = new File(U.getRecordingDir(), "after.mp3");
		assertTrue(renamed.exists());
		// Renaming updates both the absolute and the relative name on the same identifier row.
		assertEquals(renamed.getAbsolutePath(), InternalDb.get().getFileIdentifierById(fi._id).filename_abs);
		assertEquals("after.mp3", InternalDb.get().getFileIdentifierById(fi._id).filename_rel);
		// Lookup by content still finds the same id under the new name.
		assertEquals(fi._id, UploadService.findFileIdentifierFromFile(renamed, U.getRecordingDir())._id);

		chooseFromRowMenu(a, "Delete");
		confirm();
		assertFalse(renamed.exists());
		// Deleting the recording removes its identifier and its Dropbox entry along with the file.
		assertNull(InternalDb.get().getFileIdentifierById(fi._id));
		assertNull(InternalDb.get().getUploadEntryByFileId(fi._id, Cloud.Dropbox));
	}

	@Test public void bootConnectivityAndAppStartResumeOnlyPendingUploads() throws Exception {
		// With nothing queued, boot starts no service and leaves the detector disabled.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestSupport.idleMain();
		assertFalse(uploadServiceStarted());
		assertFalse(detectorEnabled());

		queue(recording("pending.mp3", 1000, 3), Cloud.Dropbox);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestSupport.idleMain();
		assertTrue(uploadServiceStarted());
		assertTrue(detectorEnabled());
		assertEquals(2, uploadJobs());

		// The receiver is called directly; uploadServiceStarted then shows it started the service.
		new ConnectivityChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(uploadServiceStarted());

		app.onCreate();
		boolean started = false;
		// App start launches the service asynchronously, so this polls for up to 200 × 10 ms.
		for (int i = 0; i < 200 && !started; i++) {
			Thread.sleep(10);
			started = uploadServiceStarted();
		}
		assertTrue(started);

		// nothing left: a network change turns the detector and the job off
		InternalDb.get().deleteStartedOrQueuedUploadEntriesForProvider(Cloud.Dropbox.getConfig().providerName);
		new ConnectivityChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertFalse(uploadServiceStarted());
		assertFalse(detectorEnabled());
		assertEquals(0, uploadJobs());
	}

	@Test public void entriesWaitingForCompletionAreNotPending() throws Exception {
		final FileIdentifier fi = queue(recording("waiting.mp3", 1000, 3), Cloud.Gdrive);
		final UploadEntry ue = InternalDb.get().getUploadEntryByFileId(fi._id, Cloud.Gdrive);
		ue.status = UploadEntry.Status.started;
		// StartedInfo(true) marks the started entry as waiting for completion.
		ue.info = App.getGson().toJson(new UploadEntry.StartedInfo(true));
		InternalDb.get().updateUploadEntry(ue);

		assertFalse(UploadService.hasAnyPendingUploadsThatRequiresUsToTryUploading());
		// The entry still exists and is counted when true is passed as the second argument, yet it
		// does not make uploads pending.
		assertEquals(1, InternalDb.get().countStartedOrQueuedUploadEntriesForProvider("gdrive", true));
	}
}
