/*
 * Robolectric tests of the recordings list screen and the flows it starts. They cover listing and
 * sorting, playback controls, selection and its action mode, rename, delete, share, append, upload
 * queuing, and the rename popup shown after a recording stops. Each test writes real files into
 * the recording folder and opens the screen through a helper that waits for its duration thread.
 * It then acts through views, menus and dialogs. setUp binds the playback and record services and
 * feeds the shadow microphone, so recording runs through the real RecordService. Playback time
 * passes by idling the main looper, while recording waits use real sleeps and polling.
 */
package yuku.perekammp3.ac;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.exoplayer2.Player;
import com.hiqrecorder.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import yuku.perekammp3.S;
import yuku.perekammp3.TestSupport;
import yuku.perekammp3.U;
import yuku.perekammp3.br.RecordingOperationReceiver;
import yuku.perekammp3.config.Cloud;
import yuku.perekammp3.model.PlaybackEntry;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.storage.InternalDb;
import yuku.perekammp3.sv.PlaybackService;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.sv.UploadService;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yuku.perekammp3.TestSupport.app;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class PlaybackActivityTest {
	/**
	 * The recording folder. Every helper creates its files here, so the screen lists them.
	 */
	File dir;
	/**
	 * The bound RecordService, used to start and stop recordings and to read the path of the last
	 * recording.
	 */
	RecordService rs;

	@Before public void setUp() throws Exception {
		TestSupport.grantPermissions();
		dir = U.getRecordingDir();
		// Registers file system statistics for the folder so that free-space checks find room.
		ShadowStatFs.registerStats(dir, 100_000, 100_000, 100_000);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(6)); // FreeSpace keeps its answer for 5 s
		TestSupport.createBoundService(PlaybackService.class, PlaybackService.intent());
		rs = TestSupport.createBoundService(RecordService.class, RecordService.intent());
		// Gives the shadow microphone data to read, so recordings contain audio.
		TestSupport.feedMicrophone(44100, 440);
	}

	@After public void tearDown() throws Exception {
		// Removes the upload rows the tests added to the internal database.
		TestSupport.clearUploadTables();
	}

	@Test public void listShowsAudioFilesWithDateDurationAndSize() throws Exception {
		// A 3 s WAV is 44 header bytes plus 3 × 8000 × 2 data bytes, 48044 bytes in all, which the
		// row shows as 46 KB.
		wav("take.wav", 3, 1_600_000_000_000L);
		empty("song.OGG", 1_000_000);
		empty("notes.txt", 0);
		// Only the two audio files should be listed. The .txt file and the dot-underscore file are
		// left out, while the uppercase .OGG extension still counts.
		empty("._take.wav", 0);
		final PlaybackActivity a = open();
		assertEquals(asList("take.wav", "song.OGG"), names(a));
		final List<String> row = texts(row(a, 0));
		assertEquals("take", row.get(0));
		assertTrue(row.get(1).startsWith("September 13, 2020 at "));
		assertEquals(asList("00:03", "46 KB wav"), row.subList(2, 4)); // duration from DurationTask
		assertEquals("––", texts(row(a, 1)).get(2)); // an empty file has none
	}

	@Test public void emptyAndUnavailableFoldersSaySo() throws Exception {
		PlaybackActivity a = open();
		assertEquals(a.getString(R.string.no_recordings_yet_in_the_recordings_folder_in_the_external_storage_sd_card), text(a.lNoRecordings));
		assertEquals(View.GONE, a.lsRecordings.getVisibility());
		final File notAFolder = empty("x", 0);
		// Pointing the folder preference at a plain file makes the reopened screen report the
		// folder as unavailable.
		prefs().putString(a.getString(R.string.pref_storageDir_key), notAFolder.getPath()).commit();
		a = open();
		assertEquals("The chosen folder " + notAFolder + " is not available.", text(a.lNoRecordings));
	}

	@Test public void sortOrdersApplyAndAreRemembered() throws Exception {
		// Lengths and times are chosen so each sort key gives its own order. By creation time b is
		// newest, then c, then a; by size a is largest, then b, then c.
		wav("b.wav", 2, 3_000_000);
		wav("a.wav", 3, 1_000_000);
		wav("c.wav", 1, 2_000_000);
		PlaybackActivity a = open();
		assertEquals("bca", order(a));
		final int[] ids = {R.id.menuSortOptionCreatedAsc, R.id.menuSortOptionSizeAsc, R.id.menuSortOptionNameAsc, R.id.menuSortOptionCreatedDesc, R.id.menuSortOptionNameDesc, R.id.menuSortOptionSizeDesc};
		// CreatedAsc gives a(1000000) c b. SizeAsc gives c(1 s) b a. NameAsc gives abc. SizeDesc
		// also gives abc, because a is the longest file.
		final String[] orders = {"acb", "cba", "abc", "bca", "cba", "abc"};
		for (int i = 0; i < ids.length; i++) {
			option(a, ids[i]);
			assertEquals(orders[i], order(a));
		}
		// Reopening keeps the last chosen sort, size descending, and its menu item stays checked.
		a = open();
		assertEquals("abc", order(a));
		assertTrue(menu(a).findItem(R.id.menuSortOptionSizeDesc).isChecked());
	}

	@Test public void tapPlaysWithSingleClickPlayAndPausesResumes() throws Exception {
		// Single-click play is on, so the tap inside openAndPlay starts playback at once.
		final PlaybackActivity a = openAndPlay(5);
		idle(1000);
		assertTrue(a.player.isPlaying());
		assertEquals(1000, pos(a), 100);
		assertEquals("00:01", text(a.lPosition));
		// The row's play button pauses at about 1000 ms. The bottom bar's pause button then
		// resumes, and 1000 ms more reaches about 2000.
		row(a, 0).findViewById(R.id.bPlay).performClick();
		idle(1000);
		assertEquals(PlaybackEntry.STATE_PAUSED, a.playing.state);
		assertEquals(1000, pos(a), 100);
		a.bPause.performClick();
		idle(1000);
		assertEquals(2000, pos(a), 100);
	}

	@Test public void iconMenuPlaysBarSeeksAndLongPressSetsSteps() throws Exception {
		wav("a.wav", 30, 1_000_000);
		final PlaybackActivity a = open();
		tap(a, 0);
		pick("Play");
		idle(5000);
		assertEquals(5000, pos(a), 100);
		drag(a.seekbar, 0.5f);
		assertEquals(15000, pos(a), 300);
		// A long press on a step button asks for seconds. 0 is rejected and the dialog asks again,
		// so the second input sets a 3 s rewind step.
		a.bRewind.performLongClick();
		input("0"); // out of range: asked again
		input("3");
		assertEquals("–3s", text(a.bRewind));
		a.bForward.performLongClick();
		input("5");
		// With steps of 3 s back and 5 s forward, 10000 goes to 7000 and then 12000. From 2000 a
		// rewind is clamped at 0. From 27000 a forward step is clamped at the file's 30000 end.
		a.player.seekTo(10000);
		a.bRewind.performClick();
		assertEquals(7000, pos(a));
		a.bForward.performClick();
		assertEquals(12000, pos(a));
		a.player.seekTo(2000);
		a.bRewind.performClick();
		assertEquals(0, pos(a)); // held at the start
		a.player.seekTo(27000);
		a.bForward.performClick();
		assertEquals(30000, pos(a)); // held at the end
	}

	@Test public void abRepeatNeedsTwoSecondsThenLoops() throws Exception {
		final PlaybackActivity a = openAndPlay(10);
		idle(1000);
		// The first press sets A at about 1000 ms, and the label then shows that B is still
		// missing.
		a.bAB.performClick();
		assertEquals("•••B", text(a.bAB));
		idle(1000);
		// Only 1000 ms have passed since A, so B is refused with a dialog and A stays set.
		a.bAB.performClick();
		assertEquals(a.getString(R.string.playback_buttonbar_ab_time_too_short), dialogText());
		assertEquals("•••B", text(a.bAB));
		idle(2000);
		// At about 4000 ms, 3000 ms after A, B is accepted and the 1000 to 4000 loop starts at
		// once. 1500 ms later playback is at 2500.
		a.bAB.performClick();
		assertEquals("A•••B", text(a.bAB));
		idle(1500);
		assertEquals(2500, pos(a), 100); // B at 4000 went back to A at 1000
		// Another press drops B, so playback runs on from 2500 to about 5500.
		a.bAB.performClick();
		assertEquals("A•••", text(a.bAB));
		idle(3000);
		assertEquals(5500, pos(a), 100);
	}

	@Test public void speedPopupSetsTheSpeed() throws Exception {
		final PlaybackActivity a = openAndPlay(10);
		idle(1000);
		a.bSpeed.performClick();
		// The speed list is the second child of the popup's content, and its item is found by its
		// label.
		clickItem((ListView) ((ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView()).getChildAt(1), "2.0×");
		assertEquals(2f, a.player.getSpeed(), 0);
		idle(1000);
		// At double speed, 1000 ms of looper time moves the position from 1000 to 3000.
		assertEquals(3000, pos(a), 100);
	}

	@Test public void atTheEndTheNextSelectedOrTheSamePlays() throws Exception {
		// Three 2 s files are listed a, b, c. A long press selects a and the tap selects c. After
		// 2500 ms, past a's 2 s, c is playing.
		wavs(2, "a.wav", "b.wav", "c.wav");
		final PlaybackActivity a = open();
		longPress(a, 0);
		tap(a, 2);
		action(a, R.id.menuPlay);
		idle(2500);
		assertEquals("c.wav", a.playing.getFile().getName()); // b is not selected
		// With repeat on, c starts again when it ends. Pressing repeat once more turns that off,
		// so nothing plays after c ends.
		a.bRepeat.performClick();
		idle(2500);
		assertEquals("c.wav", a.playing.getFile().getName());
		assertTrue(a.player.isPlaying());
		a.bRepeat.performClick();
		idle(2500);
		assertNull(a.playing);
	}

	@Test public void optionsSetTheStreamAndOpenTheWifiServer() throws Exception {
		final PlaybackActivity a = openAndPlay(5);
		// Changing the output device stops playback and switches the volume stream. Choosing the
		// speaker goes back to the music stream.
		option(a, R.id.menuPlaybackDeviceEarpiece);
		assertNull(a.playing); // stopped: the stream applies from the next play
		assertEquals(AudioManager.STREAM_VOICE_CALL, a.getVolumeControlStream());
		assertTrue(menu(a).findItem(R.id.menuPlaybackDeviceEarpiece).isChecked());
		option(a, R.id.menuPlaybackDeviceSpeaker);
		assertEquals(AudioManager.STREAM_MUSIC, a.getVolumeControlStream());
		option(a, R.id.menuHttpd);
		assertEquals(WifiServerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test public void immediatelyPlayIntentPlaysItsFile() throws Exception {
		// Two 5 s files. The intent names the second one, and it plays without a tap.
		final File b = wavs(5, "a.wav", "b.wav")[1];
		final PlaybackActivity a = open(PlaybackActivity.createIntentImmediatelyPlay(b.getPath()));
		idle(1000);
		assertEquals(b, a.playing.getFile());
		assertTrue(a.player.isPlaying());
		// A path that is not in the list gives an error dialog instead of playback.
		open(PlaybackActivity.createIntentImmediatelyPlay(dir + "/gone.wav"));
		assertEquals(dir + "/gone.wav is not on the list.", dialogText());
	}

	@Test public void longPressSelectsAndTheTitleCounts() throws Exception {
		wavs(1, "a.wav", "b.wav", "c.wav");
		final PlaybackActivity a = open();
		// A long press starts action mode. With one item selected the title is empty and Rename is
		// offered.
		longPress(a, 1);
		assertTrue(a.adapter.getItem(1).selected);
		assertEquals("", a.actionMode.getTitle().toString());
		assertTrue(a.actionMode.getMenu().findItem(R.id.menuRename).isVisible());
		option(a, R.id.menuSelectAll);
		assertEquals("3 selected", a.actionMode.getTitle().toString());
		assertFalse(a.actionMode.getMenu().findItem(R.id.menuRename).isVisible()); // one at a time
		// In action mode a tap toggles selection, and clearing the last selected item ends action
		// mode.
		tap(a, 0);
		assertEquals("2 selected", a.actionMode.getTitle().toString());
		tap(a, 1);
		tap(a, 2);
		assertNull(a.actionMode);
	}

	@Test public void renameMovesRowLastRecordingAndUploads() throws Exception {
		// A stopped recording, so RecordService holds it as the last recording, plus a Dropbox
		// upload entry for it.
		final File f = record("take.wav", true);
		InternalDb.get().addForUpload(UploadService.makeFileIdentifierFromFile(f, dir), "dropbox");
		final PlaybackActivity a = open();
		tap(a, 0);
		pick("Rename");
		// The rename must move the list row, the service's last-recording path and the upload
		// entry over to the new file.
		rename(dialog(), "meeting");
		final File g = new File(dir, "meeting.wav");
		assertTrue(g.exists() && !f.exists());
		assertEquals("meeting", texts(row(a, 0)).get(0));
		assertEquals(g.getPath(), rs.getRecordDisplay(null).recordingFilename);
		assertNotNull(InternalDb.get().getUploadEntryByFileId(UploadService.findFileIdentifierFromFile(g, dir)._id, Cloud.Dropbox));
	}

	@Test public void deleteOneDropsRowUploadsAndLastRecording() throws Exception {
		final File f = record("take.wav", true);
		InternalDb.get().addForUpload(UploadService.makeFileIdentifierFromFile(f, dir), "dropbox");
		final PlaybackActivity a = open();
		tap(a, 0);
		// Deleting a single file needs a confirmation that names it. It then removes the row, the
		// file identifiers and the last-recording path.
		pick("Delete");
		assertEquals("Are you sure you want to delete take.wav?", dialogText());
		click(DialogAction.POSITIVE);
		assertFalse(f.exists());
		assertTrue(names(a).isEmpty());
		assertTrue(InternalDb.get().listFileIdentifiersByFilename("take.wav", f.getPath()).isEmpty());
		assertNull(rs.getRecordDisplay(null).recordingFilename);
	}

	@Test public void deleteManyAfterConfirming() throws Exception {
		final File[] f = wavs(1, "a.wav", "b.wav");
		final PlaybackActivity a = open();
		longPress(a, 0);
		option(a, R.id.menuSelectAll);
		action(a, R.id.menuDelete);
		// Cancelling the confirmation keeps both files. The second try confirms, deletes both and
		// ends action mode.
		click(DialogAction.NEGATIVE);
		assertTrue(f[0].exists() && f[1].exists());
		action(a, R.id.menuDelete);
		assertEquals("Are you sure you want to delete 2 recordings?", dialogText());
		click(DialogAction.POSITIVE);
		assertFalse(f[0].exists() || f[1].exists());
		assertTrue(names(a).isEmpty());
		assertNull(a.actionMode);
	}

	@Test public void shareGoesThroughChooserWithGrantAndEmailDefaults() throws Exception {
		final File f = wav("a.wav", 1, 1_000_000);
		// A fake mail app registered for ACTION_SEND with audio, so the chooser list below has an
		// entry to click.
		final ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(mail, new IntentFilter(Intent.ACTION_SEND, "audio/*"));
		final PlaybackActivity a = open();
		longPress(a, 0);
		action(a, R.id.menuShare);
		// Sharing starts a chooser for a result. The test builds ShareActivityWithDefaults from
		// that intent and drives it directly.
		final ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
		final Activity share = Robolectric.buildActivity(ShareActivityWithDefaults.class, chooser.intent).setup().get();
		// The default subject and recipient are set through the chooser's menu and input dialogs,
		// and they end up as extras on the sent intent.
		shadowOf(share).clickMenuItem(R.id.menuEmailDefaultSubject);
		input("Minutes");
		shadowOf(share).clickMenuItem(R.id.menuEmailDefaultTo);
		input("boss@example.org");
		((ListView) ((ViewGroup) share.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
		// The chooser's result is passed back by hand. The screen then starts the chosen app with
		// read permission on a content URI.
		shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, shadowOf(share).getResultIntent());
		final Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(mail, sent.getComponent());
		assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Querying that URI returns the file's display name and its size in the first two columns.
		try (Cursor c = a.getContentResolver().query((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM), null, null, null, null)) {
			assertTrue(c.moveToFirst()); // the provider serves the file by its content URI
			assertEquals("a.wav " + f.length(), c.getString(0) + " " + c.getLong(1));
		}
		assertEquals("Minutes", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("boss@example.org", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test public void shareManyAndOpenWith() throws Exception {
		wavs(1, "a.wav", "b.wav");
		final PlaybackActivity a = open();
		longPress(a, 0);
		option(a, R.id.menuSelectAll);
		action(a, R.id.menuShare);
		// With two files selected, the wrapped EXTRA_INTENT is ACTION_SEND_MULTIPLE and carries
		// both streams.
		Intent template = shadowOf(a).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, template.getAction());
		assertEquals(2, template.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		tap(a, 1);
		// Open with goes through ShareActivity with an ACTION_VIEW template. Its data is b's URI,
		// and it grants read access.
		pick("Open with");
		final Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ShareActivity.class.getName(), chooser.getComponent().getClassName());
		template = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, template.getAction());
		assertTrue(template.getData().toString().endsWith("/b.wav"));
		assertTrue((template.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test public void appendRecordsOntoAnMp3AtItsRates() throws Exception {
		// A mono 22050 Hz, 32 kbit/s MP3. Appending must reuse these rates, so the record service
		// reports a bitrate of 32.
		final File f = mp3("talk.mp3", 1_000_000, "-ac", "1", "-ar", "22050", "-b:a", "32k");
		final long size = f.length();
		final PlaybackActivity a = open();
		tap(a, 0);
		pick("Append recording");
		// Choosing append closes the screen and starts recording into the same file.
		assertTrue(a.isFinishing());
		assertEquals(f.getPath(), rs.getRecordStatus().filename);
		assertEquals(32, rs.getBitrate());
		// Gives the recorder real time to write frames before it is stopped.
		Thread.sleep(500);
		rs.stopRecord();
		assertTrue(f.length() > size);
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			// Reads the first header written after the old end of the file and compares it,
			// masked, with the value the comment describes.
			raf.seek(size);
			assertEquals(0xfff240c0, raf.readInt() & 0xfffefcc0); // MPEG 2 layer III, 32 kbit/s, 22050 Hz, mono
		}
	}

	@Test public void appendRefusesEmptyUnparsableOrBusy() throws Exception {
		// Each file fails a different check. The times, from 6000000 down to 2000000, list them
		// newest first in the same order as the messages below.
		empty("empty.mp3", 6_000_000);
		// A WAV saved under an .mp3 name fails the frame header check.
		wav("a.mp3", 1, 5_000_000);
		mp3("layer2.mp3", 4_000_000, "-c:a", "mp2", "-f", "mp2");
		mp3("stereo.mp3", 3_000_000, "-ac", "2", "-joint_stereo", "0");
		mp3("mono.mp3", 2_000_000, "-ac", "1");
		final PlaybackActivity a = open();
		final String[] messages = {
			"This file is empty, so nothing can be appended to it.",
			"This file cannot be appended to: Continue is not supported for non-mp3 files. (Header is not 0xfff)",
			"This file cannot be appended to: Unsupported layer: 2",
			"This file cannot be appended to: Only mono and joint-stereo are supported",
		};
		// busy.wav starts recording after the list was loaded, so it has no row. The fifth row,
		// mono.mp3, would pass the format checks but is refused because a recording is running.
		record("busy.wav", false);
		// The loop runs one step past the message table, and that last step expects the
		// currently-recording error.
		for (int i = 0; i <= messages.length; i++) {
			tap(a, i);
			pick("Append recording");
			assertEquals(i < messages.length ? messages[i] : a.getString(R.string.append_error_currently_recording), dialogText());
		}
		rs.stopRecord();
	}

	@Test public void uploadOpensSettingsUntilSetUpThenQueuesAndCancels() throws Exception {
		final File f = wav("a.wav", 1, 1_000_000);
		final PlaybackActivity a = open();
		tap(a, 0);
		// With no cloud set up, choosing an upload opens settings on the Google Drive page instead
		// of queuing the file.
		pick("Upload to Google Drive");
		final Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingsV11Activity.class.getName(), settings.getComponent().getClassName());
		assertEquals(SettingsV11Activity.GdriveFragment.class.getName(), settings.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
		// A stored Dropbox token plus enabled sync make Dropbox count as set up.
		prefs().putString("dropbox_access_token_secret", "token").putBoolean(a.getString(R.string.pref_dropbox_sync_enabled_key), true).commit();
		longPress(a, 0);
		// Cleared so that the next started service checked below is the one the upload starts.
		shadowOf(app()).clearStartedServices();
		action(a, R.id.menuUploadToDropbox);
		assertNull(a.actionMode);
		final long id = UploadService.findFileIdentifierFromFile(f, dir)._id;
		assertEquals("queued", InternalDb.get().getUploadEntryByFileId(id, Cloud.Dropbox).status.name());
		assertEquals(UploadService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		tap(a, 0);
		// Once the file is queued, the row's menu offers Cancel upload, which deletes the upload
		// entry.
		pick("Cancel upload");
		assertNull(InternalDb.get().getUploadEntryByFileId(id, Cloud.Dropbox));
	}

	@Test public void popupAfterStopRenamesThenUploadsAndScans() throws Exception {
		// With prompt-for-name on and Dropbox set up, a stopped recording opens the rename popup
		// and the renamed file gets queued.
		promptNameWithDropbox();
		record("take.wav", false);
		Thread.sleep(300);
		// Stops the running recording with a broadcast to RecordingOperationReceiver.
		app().sendBroadcast(new Intent("yuku.mp3recorder.action.STOP").setClass(app(), RecordingOperationReceiver.class));
		final RenamePopupActivity popup = popup();
		final MaterialDialog d = dialog();
		// A normal stop shows no stopped reason.
		assertEquals(View.GONE, d.getCustomView().findViewById(R.id.tStoppedReason).getVisibility());
		// An existing old.wav makes the first rename fail with an error while the dialog stays
		// open.
		empty("old.wav", 0);
		rename(d, "old");
		assertEquals("Failed to rename take.wav: old.wav already exists.", dialogText());
		rename(d, "interview"); // the dialog stayed for another name
		final File f = new File(dir, "interview.wav");
		assertTrue(f.exists() && popup.isFinishing());
		assertEquals(f.getPath(), rs.getRecordDisplay(null).recordingFilename);
		assertNotNull(InternalDb.get().getUploadEntryByFileId(UploadService.findFileIdentifierFromFile(f, dir)._id, Cloud.Dropbox));
		// The renamed file is also handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(f.getPath()));
	}

	@Test public void popupAfterMicErrorShowsWhyAndDeletes() throws Exception {
		promptNameWithDropbox();
		// Every microphone read returns a negative error code, so the recording ends by itself and
		// the popup shows the read-error reason.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				return -3;
			}
		});
		final File f = record("take.wav", false);
		final RenamePopupActivity popup = popup();
		assertEquals(popup.getString(R.string.recording_stopped_reason_audio_read_error), texts(dialog().getCustomView().findViewById(R.id.tStoppedReason)).get(0));
		// The neutral button, then the positive one, lead to deletion. The file, its identifiers
		// and the last-recording path are all removed.
		click(DialogAction.NEUTRAL);
		click(DialogAction.POSITIVE);
		assertFalse(f.exists());
		assertTrue(popup.isFinishing());
		assertNull(rs.getRecordDisplay(null).recordingFilename);
		assertTrue(InternalDb.get().listFileIdentifiersByFilename("take.wav", f.getPath()).isEmpty());
	}

	@Test public void theSystemDestroyingThePlaybackServiceReleasesItsPlayer() throws Exception {
		// A separately bound PlaybackService whose player state changes are collected.
		final PlaybackService s = TestSupport.createBoundService(PlaybackService.class, PlaybackService.intent());
		s.init();
		final List<Integer> states = new ArrayList<>();
		s.addListener(new Player.DefaultEventListener() {
			@Override public void onPlayerStateChanged(boolean playWhenReady, int state) {
				states.add(state);
			}
		});
		s.setDataSource(wav("a.wav", 1, 1_000_000));
		s.start();
		idle(100);
		s.onDestroy(); // unbound by its last client
		// 2000 ms is well past the end of the 1 s file, so a STATE_ENDED would show up here if the
		// player still ran.
		idle(2000);
		assertEquals(asList(Player.STATE_BUFFERING, Player.STATE_READY), states); // it never plays to the end
	}

	// helpers

	static SharedPreferences.Editor prefs() {
		// Editor for the default shared preferences. Callers commit before opening the screen so
		// it reads the new values.
		return PreferenceManager.getDefaultSharedPreferences(app()).edit();
	}

	/** A 16-bit mono 8 kHz sine WAV. */
	File wav(String name, int seconds, long mtime) throws Exception {
		final File f = new File(dir, name);
		// 8000 samples per second at two bytes each, so 3 s gives n = 24000 and 48000 data bytes.
		final int n = 8000 * seconds;
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
			out.writeBytes("RIFF");
			// DataOutputStream writes big-endian, so every value is byte-reversed into WAV's
			// little-endian order. The RIFF size is the 36 header bytes after this field plus the
			// data.
			out.writeInt(Integer.reverseBytes(36 + 2 * n));
			out.writeBytes("WAVEfmt ");
			for (int v : new int[]{16, 0x10001, 8000, 16000, 0x100002}) out.writeInt(Integer.reverseBytes(v));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(2 * n));
			// A sine with amplitude 8000, sampled every 1/3 radian.
			for (int i = 0; i < n; i++) out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(i / 3.0))));
		}
		// The modification time decides the file's place in the date sort and the date shown in
		// its row.
		f.setLastModified(mtime);
		return f;
	}

	/** A 2 s MP3 made by ffmpeg, starting with a frame header (no ID3 tag, no Xing frame). */
	File mp3(String name, long mtime, String... args) throws Exception {
		final File f = new File(dir, name);
		// Needs ffmpeg on the path. The caller's arguments come before the output options, so they
		// set the codec, channels and rates.
		final List<String> cmd = new ArrayList<>(asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=2", "-f", "mp3", "-write_xing", "0"));
		cmd.addAll(asList(args));
		cmd.addAll(asList("-id3v2_version", "0", f.getPath()));
		// Fails the test if ffmpeg exits with a nonzero status. Its output goes to the test
		// console.
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		f.setLastModified(mtime);
		return f;
	}

	/** WAVs of the given length, listed newest first in the given order. */
	File[] wavs(int seconds, String... names) throws Exception {
		final File[] res = new File[names.length];
		// Times go 9000000, 8000000 and so on, so the first name is newest and listed first.
		for (int i = 0; i < names.length; i++) res[i] = wav(names[i], seconds, 9_000_000 - i * 1_000_000L);
		return res;
	}

	File empty(String name, long mtime) throws Exception {
		final File f = new File(dir, name);
		f.createNewFile();
		f.setLastModified(mtime);
		return f;
	}

	/** Records a WAV through RecordService, as the main screen's Record (and Stop) buttons do. */
	File record(String name, boolean stop) throws Exception {
		// Settings come from preferences, with the type forced to WAV and the path given
		// explicitly, so the file gets exactly the requested name.
		final RecordSettings s = S.buildRecordSettingsFromPreferencesWithoutFilename();
		s.filetype = RecordSettings.FileType.wav;
		s.filename = new File(dir, name).getPath();
		assertEquals(RecordService.RECORD_SUCCESS, rs.startRecord(s));
		if (stop) {
			Thread.sleep(300);
			rs.stopRecord();
			// Polls for up to 5 s (500 × 10 ms) until the service publishes the finished file as
			// the last recording.
			for (int i = 0; i < 500 && rs.getRecordDisplay(null).recordingFilename == null; i++) Thread.sleep(10);
		}
		return new File(s.filename);
	}

	static void promptNameWithDropbox() {
		prefs().putBoolean(app().getString(R.string.pref_promptName_key), true).putString("dropbox_access_token_secret", "token").commit();
	}

	/** Opens the rename popup that the app asked for, once the recording has ended. */
	RenamePopupActivity popup() throws Exception {
		// Up to 1000 rounds of 10 ms looper time plus a 10 ms real sleep. It stops once the popup
		// start is queued and the service has published the file name.
		for (int i = 0; i < 1000 && (shadowOf(app()).peekNextStartedActivity() == null || rs.getRecordDisplay(null).recordingFilename == null); i++) {
			idle(10);
			Thread.sleep(10);
		}
		final Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(RenamePopupActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(RenamePopupActivity.class, intent).setup().get();
	}

	PlaybackActivity open() throws Exception {
		return open(PlaybackActivity.createIntent());
	}

	/** Opens the screen; the main looper runs while DurationTask waits on it, as it would on a device. */
	static PlaybackActivity open(Intent intent) throws Exception {
		final ActivityController<PlaybackActivity> c = Robolectric.buildActivity(PlaybackActivity.class, intent).create();
		// At most 1000 rounds, ending early once the task is gone or finished.
		for (int i = 0; i < 1000 && c.get().durationTask != null && c.get().durationTask.isAlive(); i++) {
			idle(10);
			Thread.sleep(2);
		}
		// The rest of the lifecycle runs only after durations are known, so rows show them when
		// first bound.
		c.start().postCreate(null).resume().visible();
		idle(100);
		return c.get();
	}

	PlaybackActivity openAndPlay(int seconds) throws Exception {
		// Single-click play makes the tap below start playback instead of opening the icon menu.
		prefs().putBoolean(app().getString(R.string.pref_singleClickPlay_key), true).commit();
		wav("a.wav", seconds, 1_000_000);
		final PlaybackActivity a = open();
		tap(a, 0);
		return a;
	}

	static void idle(long ms) {
		// Runs the main looper's queued and delayed tasks for that much virtual time, and the
		// player's position advances along with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static long pos(PlaybackActivity a) {
		return a.player.getCurrentPosition();
	}

	static String text(TextView v) {
		return v.getText().toString();
	}

	static List<String> names(PlaybackActivity a) {
		final List<String> res = new ArrayList<>();
		for (PlaybackEntry e : a.adapter.recordings) res.add(e.getFile().getName());
		return res;
	}

	static String order(PlaybackActivity a) {
		// Joins the names and strips .wav, so an order reads like "bca".
		return String.join("", names(a)).replace(".wav", "");
	}

	static View row(PlaybackActivity a, int i) {
		// Lets pending layout run so a view holder exists for position i.
		idle(20);
		return a.lsRecordings.findViewHolderForAdapterPosition(i).itemView;
	}

	static void tap(PlaybackActivity a, int i) {
		row(a, i).performClick();
		idle(20);
	}

	static void longPress(PlaybackActivity a, int i) {
		row(a, i).performLongClick();
		idle(20);
	}

	static Menu menu(PlaybackActivity a) {
		return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
	}

	static void option(PlaybackActivity a, int id) {
		idle(20);
		// Idles before and after so the menu is built and the chosen action takes effect.
		menu(a).performIdentifierAction(id, 0);
		idle(20);
	}

	static void action(PlaybackActivity a, int id) {
		a.actionMode.getMenu().performIdentifierAction(id, 0);
		idle(20);
	}

	static MaterialDialog dialog() {
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	static String dialogText() {
		return dialog().getContentView().getText().toString();
	}

	static void click(DialogAction which) {
		dialog().getActionButton(which).performClick();
		idle(20);
	}

	static void input(String text) {
		dialog().getInputEditText().setText(text);
		click(DialogAction.POSITIVE);
	}

	static void rename(MaterialDialog d, String name) {
		((TextView) d.getCustomView().findViewById(R.id.tNewName)).setText(name);
		d.getActionButton(DialogAction.POSITIVE).performClick();
		idle(20);
	}

	/** Picks an item of the icon menu that a tap opened. */
	static void pick(String title) {
		clickItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), title);
	}

	static void clickItem(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			final View v = list.getAdapter().getView(i, null, list);
			// Each row view is built fresh from the adapter and matched by any text inside it.
			if (texts(v).contains(text)) {
				list.performItemClick(v, i, i);
				idle(20);
				return;
			}
		}
		throw new AssertionError(text + " is not offered");
	}

	static void drag(SeekBar s, float fraction) {
		// x is the point at that fraction of the track between the paddings. 0.5 on a 30 s file
		// lands near 15000 ms.
		final float x = s.getPaddingLeft() + fraction * (s.getWidth() - s.getPaddingLeft() - s.getPaddingRight());
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			// Down, move and up events at one point, at half height, which the seek bar reads as a
			// seek there.
			s.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, s.getHeight() / 2f, 0));
		}
	}

	static List<String> texts(View v) {
		final List<String> res = new ArrayList<>();
		// Skips hidden views together with everything under them, so only visible texts are
		// returned, in depth-first order.
		if (v.getVisibility() != View.VISIBLE) return res;
		if (v instanceof TextView) res.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) res.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return res;
	}
}
