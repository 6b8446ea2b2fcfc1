/*
 * Records through a bound RecordService under Robolectric with a synthetic microphone and checks
 * the files each format writes, the ways a recording ends (stop, stop timer, low free space, read
 * error, trial limit) and what the main screen refuses. setUp registers ample free space, moves
 * the clock past the free-space cache and sets a filename template so names are predictable.
 * record starts from the preferences and keeps the service's thread group, whose shortsRead_
 * counter the wait helpers poll and frames() turns into expected lengths. awaitEnd must come after
 * a stop or stop condition and before any file is read. Compressed files are checked with external
 * ffprobe and ffmpeg.
 */
package yuku.perekammp3.sv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.hiqrecorder.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.RekamActivity;
import yuku.perekammp3.S;
import yuku.perekammp3.TestSupport;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.RenamePopupActivity;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.util.FilenameTemplates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {
	/**
	 * Sample rate fed to the fake microphone and expected in the WAV and FLAC headers.
	 */
	static final int RATE = 44100;
	RecordService service;
	/**
	 * Thread group of the latest recording, kept so its counters can still be read after the
	 * service has finished.
	 */
	RecordThreadGroup group;

	@Before public void setUp() {
		ShadowStatFs.registerStats(U.getRecordingDir(), 100_000, 100_000, 100_000);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(6)); // FreeSpace keeps its answer for 5 s
		// With the template take-<nnn>, the first WAV in an empty folder is take-001.wav, as the
		// WAV test asserts.
		prefs().putString(key(R.string.pref_filenameTemplate_key), "take-<nnn>").commit();
		service = TestSupport.createBoundService(RecordService.class, RecordService.intent());
	}

	static SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit();
	}

	static String key(int resId) {
		return TestSupport.app().getString(resId);
	}

	/** Starts a recording from the preferences, as the main screen's Record button does. */
	File record() {
		final RecordSettings rs = S.buildRecordSettingsFromPreferencesWithoutFilename();
		// The filename is chosen separately, from the folder, template and file type, before
		// startRecord.
		rs.filename = FilenameTemplates.getNewRecordingFilename(U.getRecordingDir(), rs.filetype);
		assertEquals(RecordService.RECORD_SUCCESS, service.startRecord(rs));
		group = service.rekamThreadGroup_;
		return new File(rs.filename);
	}

	void awaitSeconds(double seconds) throws InterruptedException {
		final long deadline = System.currentTimeMillis() + 10_000;
		// Fails after 10 s without reaching the target, so a stalled recording can't hang the
		// test.
		while (group.shortsRead_ < seconds * group.recordSettings_.shortsPerSecond()) {
			assertTrue("recording stalled", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	/** Waits until the recording threads and the service's stop handling are done. */
	void awaitEnd() throws InterruptedException {
		// Joining the encoder thread for up to 20 s is what waits for the file to be complete; the
		// service must then be back in RECORDING_INITIAL.
		group.encodeThread_.join(20_000);
		assertFalse(group.encodeThread_.isAlive());
		assertEquals(RecordService.RECORDING_INITIAL, service.getRecording());
	}

	long frames() {
		// shortsRead_ counts the samples of every channel; for example, 88200 shorts in stereo are
		// 44100 frames, one second at RATE.
		return group.shortsRead_ / group.recordSettings_.numChannels();
	}

	/** Record, Pause, Resume, Stop as the main screen's buttons call the service; one sine per channel. */
	File recordPauseResumeStop(String filetype, double... hz) throws Exception {
		// Stereo is turned on exactly when two frequencies are given, so the preference matches
		// the channels the microphone feeds.
		prefs().putString(key(R.string.pref_filetype_key), filetype).putBoolean(key(R.string.pref_stereo_key), hz.length == 2).commit();
		TestSupport.feedMicrophone(RATE, hz);
		final File f = record();
		awaitSeconds(0.3);
		assertEquals(RecordService.RECORD_SUCCESS, service.setPauseState(true));
		assertEquals(RecordService.RECORDING_PAUSED, service.getRecording());
		final long atPause = group.shortsRead_;
		Thread.sleep(200);
		// During the 200 ms pause, at most one read block of shorts may still be counted.
		assertTrue("reads go on while paused", group.shortsRead_ - atPause <= group.slurpLenInShorts_);
		assertEquals(RecordService.RECORD_SUCCESS, service.setPauseState(false));
		awaitSeconds(0.6);
		// After resuming, the status must still name the same file.
		assertEquals(f.getPath(), service.getRecordStatus().filename);
		assertEquals(RecordService.RECORD_SUCCESS, service.stopRecord());
		awaitEnd();
		return f;
	}

	static short[] wavSamples(byte[] b) {
		// Skips the 44-byte WAV header and reads little-endian 16-bit samples.
		final short[] res = new short[(b.length - 44) / 2];
		ByteBuffer.wrap(b, 44, b.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(res);
		return res;
	}

	static int peak(short[] s, int from, int to) {
		int res = 0;
		for (int i = from; i < to; i++) res = Math.max(res, Math.abs(s[i]));
		return res;
	}

	/** Decodes the file with ffmpeg and checks its channels, its length in frames and that it carries the signal. */
	static void assertDecodes(File f, int channels, long minFrames, long maxFrames) throws Exception {
		final Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=channels", "-of", "csv=p=0", f.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// ffprobe prints only the stream's channel count, which must match.
		assertEquals(channels, Integer.parseInt(new String(readAll(probe.getInputStream())).trim()));
		// Decodes to raw signed 16-bit little-endian PCM on stdout; a non-zero exit fails the
		// test.
		final Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", f.getPath(), "-f", "s16le", "-acodec", "pcm_s16le", "-").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		final byte[] pcm = readAll(p.getInputStream());
		assertEquals(0, p.waitFor());
		final short[] s = new short[pcm.length / 2];
		ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		final long frames = s.length / channels;
		assertTrue(frames + " frames, expected " + minFrames + ".." + maxFrames, frames >= minFrames && frames <= maxFrames);
		// A peak above 6000 shows that the sine came through rather than silence.
		assertTrue(peak(s, 0, s.length) > 6000);
	}

	static byte[] readAll(InputStream in) throws Exception {
		final ByteArrayOutputStream res = new ByteArrayOutputStream();
		final byte[] buf = new byte[65536];
		// Stdout is read to the end before waitFor, so the process can't block on a full pipe.
		for (int n; (n = in.read(buf)) > 0; ) res.write(buf, 0, n);
		return res.toByteArray();
	}

	@Test public void wavIsNamedByTheTemplateAndItsHeaderHasTheRecordedSizes() throws Exception {
		// File type 2 must produce a .wav file, checked below along with its name.
		final File f = recordPauseResumeStop("2", 440);

		assertEquals(new File(U.getRecordingDir(), "take-001.wav"), f);
		final ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// Mono 16-bit data takes two bytes per frame; for example, 40000 frames give 80000 data
		// bytes, an 80044-byte file and a RIFF size of 80036 at offset 4.
		final int dataBytes = (int) frames() * 2;
		assertEquals(44 + dataBytes, b.capacity());
		assertEquals(dataBytes + 36, b.getInt(4));
		assertEquals(1, b.getShort(22));
		assertEquals(RATE, b.getInt(24));
		assertEquals(dataBytes, b.getInt(40));
	}

	@Test public void flacWritesStreamInfoWithTheTotalSamples() throws Exception {
		final File f = recordPauseResumeStop("4", 440, 660);

		// The long at 18 follows the fLaC marker, the block header and 10 bytes of block and frame
		// sizes, and holds the 20-bit rate, 3-bit channels minus one, the bits per sample and the
		// 36-bit total samples.
		final long info = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).getLong(18);
		assertEquals(RATE, info >>> 44);
		assertEquals(2, ((info >>> 41) & 7) + 1);
		assertEquals(frames(), info & 0xf_ffff_ffffL);
		// FLAC is lossless, so the decoded length must equal frames() exactly.
		assertDecodes(f, 2, frames(), frames());
	}

	@Test public void mp3MonoAndStereoDecodeToTheRecordedLength() throws Exception {
		for (double[] hz : new double[][] {{440}, {440, 660}}) {
			final File f = recordPauseResumeStop("1", hz);
			// the encoder delay and the padding of the last frame come on top
			assertDecodes(f, hz.length, frames(), frames() + 4 * 1152);
		}
	}

	@Test public void oggMonoAndStereoDecodeToTheRecordedLength() throws Exception {
		for (double[] hz : new double[][] {{440}, {440, 660}}) {
			final File f = recordPauseResumeStop("5", hz);
			final byte[] b = Files.readAllBytes(f.toPath());
			// The last OggS capture pattern starts the final page; its granule position at offset
			// 6 is the total number of frames.
			final int lastPage = new String(b, "ISO-8859-1").lastIndexOf("OggS");
			assertEquals(frames(), ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getLong(lastPage + 6));
			// ffmpeg leaves out the first half short block (128 frames)
			assertDecodes(f, hz.length, frames() - 128, frames());
		}
	}

	@Test public void m4aGoesThroughTheAacEncoderIntoTheMuxer() throws Exception {
		final long[] input = {0};
		// The fake AAC encoder copies its input unchanged and counts it, so both the input and the
		// file length must be two bytes per mono frame.
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
			input[0] += in.remaining();
			out.put(in);
		}));
		final File f = recordPauseResumeStop("6", 440);
		assertEquals(frames() * 2, input[0]);
		assertEquals(frames() * 2, f.length()); // the muxer wrote every encoded sample
	}

	@Test public void m4aStoppedBeforeTheMicrophoneGaveAnySampleStillEnds() throws Exception {
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
		prefs().putString(key(R.string.pref_filetype_key), "6").commit();
		// A microphone that returns no samples every 10 ms, so the stop happens with nothing
		// encoded.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return 0; // no samples yet
			}
		});
		final File f = record();
		Thread.sleep(100);
		assertEquals(RecordService.RECORD_SUCCESS, service.stopRecord());
		awaitEnd();
		assertTrue(service.getRecordDisplay(null).filenameClickable); // the main screen shows the finished recording
		assertEquals(f.getPath(), service.getRecordDisplay(null).recordingFilename);
	}

	@Test public void gainScalesTheSamplesAndALiveChangeTakesEffect() throws Exception {
		prefs().putString(key(R.string.pref_filetype_key), "2").putFloat(key(R.string.pref_gain_key), 6).commit();
		TestSupport.feedMicrophone(RATE, 440);
		final File f = record();
		awaitSeconds(0.5);
		// The gain goes from +6 dB to -6 dB while the recording runs.
		assertTrue(service.setGainMult(U.dbToMult(-6))); // as the gain dialog does during a recording
		awaitSeconds(0.8);
		service.stopRecord();
		awaitEnd();

		final short[] s = wavSamples(Files.readAllBytes(f.toPath()));
		// The first and last tenth of a second (4410 samples at RATE) are compared against 8000
		// scaled by the gain in force then, within 80 and 40.
		assertEquals(8000 * U.dbToMult(6), peak(s, 0, RATE / 10), 80);
		assertEquals(8000 * U.dbToMult(-6), peak(s, s.length - RATE / 10, s.length), 40);
	}

	/** Opens the main screen and taps Record before the licence server's refusal arrives. */
	MaterialDialog tapRecordOnTheMainScreen() {
		TestSupport.grantPermissions();
		// The activity is driven to resume and given the bound service directly; the screen's own
		// service starts are then cleared so that a start caused by the tap would show.
		final RekamActivity a = Robolectric.buildActivity(RekamActivity.class).create().start().resume().get();
		assertFalse(a.isFinishing());
		TestSupport.deliverBinding(a, service);
		shadowOf(TestSupport.app()).clearStartedServices(); // the screen's binding
		a.findViewById(R.id.bRecord).performClick();
		// A refusal must start no service and leave the service idle.
		assertNull(shadowOf(TestSupport.app()).getNextStartedService());
		assertEquals(RecordService.RECORDING_INITIAL, service.getRecording());
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	@Test public void recordRefusesWhenTheFolderCannotBeWritten() throws Exception {
		final File plainFile = new File(U.getRecordingDir(), "plain");
		Files.write(plainFile.toPath(), new byte[1]);
		// A folder path under a plain file can't be created, so the storage check must refuse and
		// name this path.
		final File dir = new File(plainFile, "recordings");
		prefs().putString(key(R.string.pref_storageDir_key), dir.getPath()).commit();

		final MaterialDialog d = tapRecordOnTheMainScreen();
		assertEquals(TestSupport.app().getString(R.string.location_cannot_be_written, dir.getPath()), d.getContentView().getText().toString());
	}

	@Test public void recordRefusesWhenFreeSpaceIsBelowTheMinimum() {
		// A minimum of 100 is set, which the registered free space below is under.
		prefs().putString(key(R.string.pref_minSpace_key), "100").commit();
		ShadowStatFs.registerStats(U.getRecordingDir(), 100_000, 20_000, 20_000); // 78 MB

		final MaterialDialog d = tapRecordOnTheMainScreen();
		assertEquals(TestSupport.app().getString(R.string.external_storage_has_number_mb_free_space_which_is_less_than_number_mb_specified, 78, 100), d.getContentView().getText().toString());
		// The refusal must come before any file is created in the folder.
		assertEquals(0, U.getRecordingDir().list().length);
	}

	@Test public void freeSpaceRunningLowStopsWithAQueuedMessageAndTheRenamePopup() throws Exception {
		prefs().putString(key(R.string.pref_filetype_key), "2").putBoolean(key(R.string.pref_promptName_key), true).commit();
		TestSupport.feedMicrophone(RATE * 10, 440); // a fast microphone: space is checked every 50 blocks
		final File f = record();
		// Free space drops after the start; moving the clock past the 5 s cache makes the next
		// check see it.
		ShadowStatFs.registerStats(U.getRecordingDir(), 100_000, 10, 10);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
		awaitEnd();

		// The stop message is kept in the record display rather than shown at once.
		assertEquals(TestSupport.app().getString(R.string.free_space_is_now_below_number_mb_recording_has_been_stopped, 50), service.getRecordDisplay(null).dialogMessage);
		final Intent popup = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals(RenamePopupActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals(f.getPath(), popup.getStringExtra("filename"));
		assertEquals(TestSupport.app().getString(R.string.recording_stopped_reason_free_space), popup.getStringExtra("stoppedReason"));
	}

	@Test public void stopTimerStopsAfterItsSecondsAndOpensTheRenamePopupWithoutAReason() throws Exception {
		prefs().putString(key(R.string.pref_filetype_key), "2").putBoolean(key(R.string.pref_promptName_key), true).commit();
		// A one-second stop timer with a microphone that delivers at real-time speed.
		Preferences.setInt(Prefkey.default_stop_timer_seconds, 1);
		TestSupport.feedMicrophone(RATE, 440);
		final File f = record();
		awaitEnd();

		// The stop falls on the first read that reaches RATE mono frames, so it overshoots by less
		// than one read block.
		assertTrue(frames() >= RATE && frames() < RATE + group.slurpLenInShorts_);
		// 44-byte header plus two bytes per mono frame.
		assertEquals(44 + 2 * frames(), f.length());
		assertNull(service.getRecordDisplay(null).dialogMessage);
		final Intent popup = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals(f.getPath(), popup.getStringExtra("filename"));
		assertFalse(popup.hasExtra("stoppedReason"));
	}

	@Test public void microphoneReadErrorStopsWithAQueuedMessageAndKeepsTheFile() throws Exception {
		prefs().putString(key(R.string.pref_filetype_key), "2").commit();
		final int[] reads = {0};
		final java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				try {
					started.await(); // the error comes once the test holds the recording
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// The first three reads return full blocks; every later read fails.
				return ++reads[0] <= 3 ? size : AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		final File f = record();
		started.countDown();
		awaitEnd();

		// The message carries, in hex, U.errorCode built from the read count 3 and the error
		// value.
		assertEquals("AudioRecord read error: 0x" + Long.toHexString(U.errorCode(3, AudioRecord.ERROR_INVALID_OPERATION)), service.getRecordDisplay(null).dialogMessage);
		// Only the three successful blocks, in mono 16-bit, reach the file.
		assertEquals(44 + 2 * 3 * group.slurpLenInShorts_, f.length());
		// with name prompting off, the kept file goes straight to upload and the media scan
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(f.getPath()));
	}

	@Test public void trialLimitWhenConfiguredStopsAtTenMinutesWithItsMessage() throws Exception {
		// 8000 Hz mono with a microphone that never waits, so ten minutes of samples are read
		// quickly.
		prefs().putString(key(R.string.pref_filetype_key), "2").putInt(key(R.string.pref_overrideSampleRate_key), 8000).commit();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				return size; // a microphone that never waits
			}
		});
		// The shared config flag is reset in finally, even if record throws; the test relies on
		// the limit being taken when recording starts.
		AppConfig.get().limit_time = true;
		try {
			record();
		} finally {
			AppConfig.get().limit_time = false;
		}
		awaitEnd();

		// 600 s at 8000 mono shorts per second is 4,800,000 shorts; the stop must come within one
		// read block after passing it.
		assertTrue(group.shortsRead_ > 600 * 8000 && group.shortsRead_ <= 600 * 8000 + group.slurpLenInShorts_);
		assertEquals(TestSupport.app().getString(R.string.recording_limit_is_reached_get_the_full_version_for_unlimited_recording), service.getRecordDisplay(null).dialogMessage);
	}
}
