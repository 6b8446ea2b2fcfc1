/*
 * Records audio on two threads that hand work over through a bounded queue, and writes it to one
 * file as WAV, MP3, FLAC, Ogg Vorbis or AAC in MPEG-4. SlurpThread reads PCM blocks from
 * AudioRecord, computes a peak level, runs the free-space, length and timer checks and offers each
 * block to blockQueue_. An EncodeThread subclass takes the blocks, applies gain, encodes and
 * writes them, and stops when it takes a block with flag 2. Callers must run init, then start;
 * setPaused, requestStop and waitForFinish may follow. The two threads share the fields of
 * RecordThreadGroup: shortsRead_, peak_, outputSize_, error_ and the stop and pause flags.
 */
package yuku.perekammp3.sv;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import com.hiqrecorder.free.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

import net.sourceforge.javaflacencoder.FLACEncoder;
import net.sourceforge.javaflacencoder.FLACOutputStream;
import net.sourceforge.javaflacencoder.StreamConfiguration;

import kotlin.Pair;

import org.apache.commons.io.IOUtils;

import yuku.afw.App;
import yuku.afw.storage.Preferences;
import yuku.lamelib.LameLib;
import yuku.mp3recorder.mediafilehack.MediaFileHack;
import yuku.perekammp3.U;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.tracking.Tracker;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.Block;
import yuku.perekammp3.util.BlockArrayPool;
import yuku.perekammp3.util.FreeSpace;
import yuku.perekammp3.util.Toaster;
import yuku.vorbislib.VorbisEncoder;

/**
 * Holds the state that both worker threads share, so that one instance describes one recording
 * session. The inner thread classes read and write these fields directly and need no setters.
 */
public class RecordThreadGroup {
	static final String TAG = "RecordThreadGroup";

	/**
	 * SlurpThread.run calls onRecordingInterruptedShowMessage. The AudioRecord routing callback
	 * calls onRecordingRoutingChanged. EncodeThread.run calls onRecordingStop as its last action,
	 * which makes that call the end of the session.
	 */
	public static interface RecordEventListener {
		void onRecordingStart();
		void onRecordingStop(long durationInSeconds, long outputLength, RecordSettings recordSettings, StoppedSuddenlyReason stoppedSuddenlyReason);
		void onRecordingInterruptedShowMessage(Context context, String message, boolean recordResumable);
		void onRecordingRoutingChanged(String routedProductName, int routedType);
	}

	/**
	 * Tells why the session stopped without an explicit requestStop. Only encoder_io_error marks
	 * the file as no longer usable. stop_timer has no rename-dialog text.
	 */
	public static enum StoppedSuddenlyReason {
		audio_read_error(true, R.string.recording_stopped_reason_audio_read_error),
		free_space(true, R.string.recording_stopped_reason_free_space),
		trial_limit(true, R.string.recording_stopped_reason_trial_limit),
		stop_timer(true, 0),
		encoder_io_error(false, R.string.recording_stopped_reason_encoder_io_error);

		public final boolean fileIsStillUsable;
		public final int renameDialogReasonResId;

		StoppedSuddenlyReason(final boolean fileIsStillUsable, final int renameDialogReasonResId) {
			this.fileIsStillUsable = fileIsStillUsable;
			this.renameDialogReasonResId = renameDialogReasonResId;
		}

		/**
		 * A resource id of 0 means no reason text, so stop_timer yields null rather than a string
		 * lookup.
		 */
		public String getRenameDialogReason(final Context context) {
			if (renameDialogReasonResId == 0) return null;
			return context.getString(renameDialogReasonResId);
		}
	}

	final RecordSettings recordSettings_;
	final RecordEventListener listener_;
	/**
	 * The flag tells the slurp loop which branch to take. The semaphore below is what actually
	 * blocks the thread.
	 */
	boolean paused_ = false;
	boolean stopRequested_ = false;
	/**
	 * It has one permit. setPaused(true) takes it on the caller's thread, so the slurp thread
	 * blocks on it in its pause branch until setPaused(false) or requestStop gives it back.
	 */
	Semaphore pauseSema_ = new Semaphore(1);
	/**
	 * Holds an error code from U.errorCode, set by whichever setup or read step failed. The
	 * SlurpThread constructor resets it to 0.
	 */
	long error_ = 0;
	BlockArrayPool blockPool_ = null;
	/**
	 * Filled data blocks (flag 1) and the final stop block (flag 2) pass from the slurp thread to
	 * the encode thread through this queue. Its capacity is fixed in SlurpThread.init so that it
	 * holds about six seconds of audio.
	 */
	ArrayBlockingQueue<Block> blockQueue_ = null;
	int slurpLenInShorts_; // don't change after it has been decided (when SlurpThread inited and ready to run)
	Date startTime_; // start time of slurping. Provided so that afterwards we can get the file last modification date correct
	// those fields are set by slurp thread
	long shortsRead_;
	/**
	 * Milliseconds of recorded audio not yet added to the Prefkey.trc preference. It is written
	 * out on every 50th block.
	 */
	long trc_delta_ = 0;

	// those fields are set by both threads
	int peak_;
	/**
	 * Set by the encode thread from outputSize() after each write. getTotalOutputSize adds the
	 * size of an existing file when appending.
	 */
	long outputSize_;

	SlurpThread slurpThread_ = null;
	EncodeThread encodeThread_ = null;
	/**
	 * The slurp thread takes this at the start of run and the encode thread gives it back in its
	 * finally block, so a waiter here wakes once encoding has ended.
	 */
	Semaphore semaFree_ = new Semaphore(1);
	Toast checkStereoPairsToast;
	StoppedSuddenlyReason stoppedSuddenlyReason_ = null;
	/**
	 * Written by the encode thread on an IOException and polled by the slurp thread after each
	 * block, which then requests a stop with reason encoder_io_error.
	 */
	IOException encoderIoError_ = null;
	Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	public RecordThreadGroup(RecordSettings recordSettings, RecordEventListener listener) {
		recordSettings_ = recordSettings;
		listener_ = listener;
	}

	/**
	 * Builds the pipeline in order: output file, encoder, then AudioRecord. When a step fails, the
	 * steps already done are undone in reverse order and false is returned; error_ then holds the
	 * code set by the failing step.
	 */
	public boolean init(Context context) {
		encodeThread_ = makeEncodeThread(recordSettings_.filetype);

		// we will now create the new file (if possible) and an output stream for the encode thread
		boolean b = encodeThread_.file_init();
		if (!b) {
			return false;
		}

		b = encodeThread_.encoder_init();
		if (!b) {
			encodeThread_.file_cancel();
			return false;
		}

		slurpThread_ = new SlurpThread(context);
		b = slurpThread_.init();
		if (!b) {
			encodeThread_.encoder_cancel();
			encodeThread_.file_cancel();
			return false;
		}

		return true;
	}

	/**
	 * Picks the encoder thread class from the file type. Every value of the enum returns here, so
	 * the throw below is reached only if a new type is added without a case.
	 */
	private EncodeThread makeEncodeThread(RecordSettings.FileType filetype) {
		switch (filetype) {
			case wav: return new WavEncodeThread();
			case mp3: return new Mp3EncodeThread();
			case flac: return new JavaFlacEncodeThread();
			case ogg: return new OggEncodeThread();
			case m4a: return new MediaMuxerMpeg4AacEncodeThread();
		}
		throw new RuntimeException("Should not happen: already exhaustive");
	}

	/**
	 * The listener is told before either thread runs. The slurp thread starts first so that blocks
	 * are already flowing when the encoder begins to take them.
	 */
	public void start() {
		listener_.onRecordingStart();

		slurpThread_.start();
		encodeThread_.start();

		// A detached thread that waits a fixed time and then increments the Prefkey.trs counter
		// once per started recording.
		new Thread() {
			@Override
			public void run() {
				SystemClock.sleep(5456);
				int c = Preferences.getInt(Prefkey.trs, 0);
				Preferences.setInt(Prefkey.trs, c + 1);
			}
		}.start();
	}

	/**
	 * While paused, the slurp thread is blocked on pauseSema_. Releasing it wakes the thread,
	 * which then sees stopRequested_ and queues the stop block.
	 */
	public void requestStop() {
		stopRequested_ = true;
		if (paused_) pauseSema_.release(); // otherwise, the slurp thread waiting on pause might not get the stop request
	}

	/**
	 * @return true if the specified pausedState is different from the current state
	 */
	public boolean setPaused(final boolean pausedState) {
		// Returns false when the state is unchanged, so a repeated pause never takes the semaphore
		// a second time. Pausing takes the permit on the calling thread, and resuming gives it
		// back.
		if (paused_ != pausedState) {
			if (pausedState) { // pause
				paused_ = true;
				pauseSema_.acquireUninterruptibly();
			} else { // resume
				paused_ = false;
				pauseSema_.release();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Make this call to wait until the threadgroup resource is released by both
	 * the slurp thread and the encode thread. You can immediately get the
	 * statistics and start a new recording.
	 */
	public void waitForFinish() {
		// The permit is given back at once, so several callers may wait here and the next
		// session's slurp thread can take it again.
		semaFree_.acquireUninterruptibly();
		semaFree_.release();
	}

	// static performance critical voodoo {{

	/**
	 * args:
	 * @param buffer the buffer filled with audio samples
	 * @param len the length of audio samples. Only samples at the interval [0, len) are examined.
	 *
	 * returns: maximum **absolute** value of the examined samples. The returned value is an `int` because Java doesn't treat abs(-32768) to fit in a `short`.
	 */
	static int calculatePeakFastMono(short[] buffer, int len) {
		// Only a sparse subset of samples is examined: every 347th sample,
		// at most 370 of them (and at most len / 16), wrapping around the buffer.

		int i = 13; // arbitrary value

		// For example, len = 4410 gives firstLen = 275, so 275 samples are read at indices 13,
		// 360, 707 and so on. An index past 4410 is brought back by subtracting len.
		int firstLen = len >> 4; // len / 16
		int maxFirst = Math.min(370, firstLen);
		int maxSample = 0;

		int len2 = len << 1; // for wrapping, exceeding this means we are reaching the end
		int abs;
		for (int j = maxFirst; j > 0; --j) {
			// Subtracting once is enough while i < 2·len. The modulo covers a stride that
			// overshoots further, which happens when len is small compared with 347.
			if (i >= len) { // oh, we are going to exceed len... wrap
				if (i >= len2) {
					i = i % len; // modulo
				} else {
					i = i - len; // substraction is faster than modulo
				}
			}
			abs = buffer[i]; if (abs < 0) abs = -abs;
			if (abs > maxSample) maxSample = abs;
			i += 347;
		}

		return maxSample;
	}

	/**
	 * args:
	 * @param buffer the buffer filled with audio samples. This buffer is treated as interleaved LRLRLRLR samples.
	 * @param len the length of audio samples. Only samples at the interval [0, len) are examined.
	 *
	 * returns: maximum **absolute** value of the examined samples, right channel in the upper 16 bits, left channel in the lower 16 bits.
	 */
	static int calculatePeakFastStereo(short[] buffer, int len) {
		// Index 12 is even, so this pass reads left samples of the interleaved buffer. The even
		// stride of 346 keeps it on left samples while len is even.
		int i = 12;
		int leftPeak = 0;
		int rightPeak = 0;

		int firstLen = len >> 4;
		int len2 = len << 1;

		int maxFirst, maxSample;
		int samp, abs;

		for (maxFirst = Math.min(185, firstLen), maxSample = 0, samp = maxFirst; samp > 0; --samp) { // left
			if (i >= len) {
				if (i >= len2) {
					i = i % len;
				} else {
					i = i - len;
				}
			}
			abs = buffer[i]; if (abs < 0) abs = -abs;
			if (abs > maxSample) maxSample = abs;
			i += 346;
		}
		leftPeak = maxSample;

		// Index 13 is odd, so the second pass reads right-channel samples with the same stride.
		i = 13;

		for (maxFirst = Math.min(185, firstLen), maxSample = 0, samp = maxFirst; samp > 0; --samp) { // right
			if (i >= len) {
				if (i >= len2) {
					i = i % len;
				} else {
					i = i - len;
				}
			}
			abs = buffer[i]; if (abs < 0) abs = -abs;
			if (abs > maxSample) maxSample = abs;
			i += 346;
		}
		rightPeak = maxSample;

		// Each peak is at most 32768 and fits in 16 bits. The result is unpacked with & 0xffff and
		// >>> 16 in the slurp loop.
		return rightPeak << 16 | leftPeak;
	}

	/**
	 * @param buffer an array possibly containing LRLRLRLR samples
	 * @return number of sample pairs where L == R
	 */
	public static int checkStereoPairsEqual(short[] buffer, int len) {
		// Compares each even index with the one after it, so len is taken as a count of
		// interleaved shorts. For example, len = 8 compares 4 pairs.
		int count = 0;
		for (int i = 0; i < len; i += 2) {
			if (buffer[i] == buffer[i + 1]) count++;
		}
		return count;
	}

	/**
	 * Types 1, 2 and 3 map to partial, dim and bright wake locks. Any other value is logged with a
	 * stack trace and falls back to a partial wake lock.
	 */
	public static int wakelockTypeToFlags(int wakelockType) {
		if (wakelockType == 1) {
			return PowerManager.PARTIAL_WAKE_LOCK;
		} else if (wakelockType == 2) {
			return PowerManager.SCREEN_DIM_WAKE_LOCK;
		} else if (wakelockType == 3) {
			return PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
		} else {
			AppLog.e(TAG, "[TEMBAK] wakelockTypeToFlags returns weird value. wakelockType=" + wakelockType, new Throwable().fillInStackTrace());
			return PowerManager.PARTIAL_WAKE_LOCK;
		}
	}

	/**
	 * When raising the priority (a negative value) is refused, it tries the smaller raise of -1. A
	 * failure there is only logged, so the thread goes on at its current priority.
	 */
	public static void setThreadPriorityIgnoringException(int prio) {
		try {
			android.os.Process.setThreadPriority(prio);
		} catch (Exception e) {
			AppLog.w(TAG, "setThreadPriorityAbaikanException kena exception (1)", e);
			if (prio < 0) {
				try {
					android.os.Process.setThreadPriority(-1);
				} catch (Exception e2) {
					AppLog.w(TAG, "setThreadPriorityAbaikanException kena exception (2)", e);
				}
			}
		}
	}

	/**
	 * Only records the error. The slurp thread notices it after its next block and ends the
	 * session.
	 */
	public void notifyEncoderIoError(IOException e) {
		AppLog.e(TAG, "@@notifyEncoderIoError", e);
		encoderIoError_ = e;
	}

	public int getTotalDurationInSeconds() {
		if (recordSettings_.samplerate == 0) {
			return 0;
		}

		// Converts shorts to milliseconds first, adds the existing duration, then truncates to
		// seconds. For example, 882000 shorts at 88200 shorts per second is 10000 ms; with 5000 ms
		// existing, the result is 15 s.
		return (int) ((shortsRead_ * 1000L / recordSettings_.shortsPerSecond() + recordSettings_.existingDurationMs) / 1000L);
	}

	/**
	 * Adds the size of the file being appended to, so the figure covers the whole file and not
	 * just this session.
	 */
	public long getTotalOutputSize() {
		return outputSize_ + recordSettings_.existingFileSize;
	}

	/**
	 * Owns the AudioRecord. init sizes the blocks and the queue and opens the recorder, and run
	 * loops reading blocks until a stop is requested. The constructor resets the shared counters,
	 * so each session starts from zero.
	 */
	public class SlurpThread extends Thread {
		private final String TAG = SlurpThread.class.getSimpleName();
		private AudioRecord recorder;
		/**
		 * Kept after init so that resuming from a pause can build a new AudioRecord with the same
		 * parameters.
		 */
		NewAudioRecordParams newAudioRecordParams;
		private int blockId = 0;
		final Context context;

		class NewAudioRecordParams {
			final String TAG = NewAudioRecordParams.class.getSimpleName();
			int audioSource, samplerate, channelConfig, audioFormat, bufferSize;

			@Override
			public String toString() {
				final StringBuilder sb = new StringBuilder("NewAudioRecordParams{");
				sb.append("TAG='").append(TAG).append('\'');
				sb.append(", audioSource=").append(audioSource);
				sb.append(", samplerate=").append(samplerate);
				sb.append(", channelConfig=").append(channelConfig);
				sb.append(", audioFormat=").append(audioFormat);
				sb.append(", bufferSize=").append(bufferSize);
				sb.append('}');
				return sb.toString();
			}

			/**
			 * @return either Long (error) or AudioRecord
			 */
			public Object startAudioRecord() {
				// Returns an AudioRecord that is already recording, or a Long error code. Any
				// recorder created here that fails the state checks is released before returning.
				AppLog.d(TAG, "will call new AudioRecord from: " + recordSettings_);

				final AudioRecord recorder;
				try {
					recorder = new AudioRecord(audioSource, samplerate, channelConfig, audioFormat, bufferSize);
				} catch (IllegalArgumentException e) {
					AppLog.e(TAG, "IllegalArgumentException at new AudioRecord", e);
					return U.errorCode(13, 0);
				}

				// Routing callbacks exist from API 23. A failure to register is logged and the
				// recording goes on without routing updates.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						recorder.addOnRoutingChangedListener(new AudioRecord.OnRoutingChangedListener() {
							@Override public void onRoutingChanged(final AudioRecord audioRecord) {
								final AudioDeviceInfo routedDevice = audioRecord.getRoutedDevice();

								if (routedDevice != null) {
									String routedProductName = routedDevice.getProductName() + "";
									int routedType = routedDevice.getType();
									listener_.onRecordingRoutingChanged(routedProductName, routedType);

								} else {
									listener_.onRecordingRoutingChanged(null, 0);
								}
							}
						}, null);
					} catch (Exception e) {
						AppLog.e(TAG, "Exception on addOnRoutingChangedListener (harusnya tak terjadi)", e);
					}
				}

				// Stays false on every early return, so the finally block releases the recorder.
				// It becomes true only just before the working recorder is handed back.
				boolean ok = false;
				try {
					int state = recorder.getState();
					if (state != AudioRecord.STATE_INITIALIZED) {
						AppLog.e(TAG, "AudioRecord state not initialized. State = " + state);
						return U.errorCode(11, state);
					}

					recorder.startRecording();

					int recordState = recorder.getRecordingState();
					if (recordState != AudioRecord.RECORDSTATE_RECORDING) {
						AppLog.e(TAG, "AudioRecord recordState not recording. recordState = " + recordState);
						return U.errorCode(12, recordState);
					}

					// Creates each effect on the recorder's audio session only to read whether it
					// is enabled. The collected text is shown as a toast.
					if (Preferences.getBoolean(Prefkey.rahasia_showAudioEffectsInUse)) { // debug
						StringBuilder sb = new StringBuilder(300);
						int audioSessionId = recorder.getAudioSessionId();
						{
							final boolean isAvailable = AcousticEchoCanceler.isAvailable();
							sb.append("AcousticEchoCanceler is available: ").append(isAvailable).append('\n');
							if (isAvailable) {
								final AcousticEchoCanceler aec = AcousticEchoCanceler.create(audioSessionId);
								if (aec != null) {
									boolean isEnabled = aec.getEnabled();
									sb.append("AcousticEchoCanceler is enabled: ").append(isEnabled).append('\n');
								}
							}
						}
						{
							final boolean isAvailable = AutomaticGainControl.isAvailable();
							sb.append("AutomaticGainControl is available: ").append(isAvailable).append('\n');
							if (isAvailable) {
								final AutomaticGainControl agc = AutomaticGainControl.create(audioSessionId);
								if (agc != null) {
									final boolean isEnabled = agc.getEnabled();
									sb.append("AutomaticGainControl is enabled: ").append(isEnabled).append('\n');
								}
							}
						}
						{
							final boolean isAvailable = NoiseSuppressor.isAvailable();
							sb.append("NoiseSuppressor is available: ").append(isAvailable).append('\n');
							if (isAvailable) {
								final NoiseSuppressor ns = NoiseSuppressor.create(audioSessionId);
								if (ns != null) {
									boolean isEnabled = ns.getEnabled();
									sb.append("NoiseSuppressor is enabled: ").append(isEnabled).append('\n');
								}
							}
						}
						Toaster.msg(context, sb);
					}

					// The enable preference wins over the disable preference when both are set.
					if (Preferences.getBoolean(Prefkey.rahasia_enableAcousticEchoCanceler)) { // debug
						setAudioEffectEnabled(recorder, AcousticEchoCanceler.class, AcousticEchoCanceler.isAvailable(), true);
					} else if (Preferences.getBoolean(Prefkey.rahasia_disableAcousticEchoCanceler)) { // debug
						setAudioEffectEnabled(recorder, AcousticEchoCanceler.class, AcousticEchoCanceler.isAvailable(), false);
					}

					if (Preferences.getBoolean(Prefkey.rahasia_enableAutomaticGainControl)) { // debug
						setAudioEffectEnabled(recorder, AutomaticGainControl.class, AutomaticGainControl.isAvailable(), true);
					} else if (Preferences.getBoolean(Prefkey.rahasia_disableAutomaticGainControl)) { // debug
						setAudioEffectEnabled(recorder, AutomaticGainControl.class, AutomaticGainControl.isAvailable(), false);
					}

					if (Preferences.getBoolean(Prefkey.rahasia_enableNoiseSuppressor)) { // debug
						setAudioEffectEnabled(recorder, NoiseSuppressor.class, NoiseSuppressor.isAvailable(), true);
					} else if (Preferences.getBoolean(Prefkey.rahasia_disableNoiseSuppressor)) { // debug
						setAudioEffectEnabled(recorder, NoiseSuppressor.class, NoiseSuppressor.isAvailable(), false);
					}

					ok = true;
					return recorder;
				} finally {
					if (!ok) {
						recorder.release();
					}
				}
			}
		}

		/**
		 * Creates the requested effect on the recorder's audio session and sets its enabled state.
		 * It returns early when the effect is unavailable or create() gives null, and any other
		 * class throws.
		 */
		void setAudioEffectEnabled(AudioRecord recorder, Class<? extends AudioEffect> fxClass, boolean isAvailable, boolean setEnabled) {
			final String fxName = fxClass.getSimpleName();
			AppLog.d(TAG, "Want to set enabled of " + fxName + "" + setEnabled);

			if (!isAvailable) {
				AppLog.d(TAG, fxName + " is NOT available");
				return;
			}
			AppLog.d(TAG, fxName + " is available");

			final int auSe = recorder.getAudioSessionId();
			AppLog.d(TAG, "audioSessionId=" + auSe);

			final AudioEffect fx;
			if (fxClass == AutomaticGainControl.class) {
				fx = AutomaticGainControl.create(auSe);
			} else if (fxClass == AcousticEchoCanceler.class) {
				fx = AcousticEchoCanceler.create(auSe);
			} else if (fxClass == NoiseSuppressor.class) {
				fx = NoiseSuppressor.create(auSe);
			} else {
				throw new RuntimeException("Unknown fx class passed: " + fxName);
			}

			if (fx == null) {
				AppLog.d(TAG, fxName + ".create() returns null");
				return;
			}

			// These listeners only log control and enable changes for the effect.
			fx.setControlStatusListener((effect, controlGranted) -> {
				AppLog.d(TAG, fxName + " @@onControlStatusChange effect=" + effect
						+ " controlGranted=" + controlGranted);
			});

			fx.setEnableStatusListener((effect, enabled) -> {
				AppLog.d(TAG, fxName + " @@onEnableStatusChange effect=" + effect
						+ " enabled=" + enabled);
			});

			{
				final boolean currentEnabled = fx.getEnabled();
				AppLog.d(TAG, fxName + " before setEnabled, it was enabled=" + currentEnabled);
			}

			int setEnabledResult = fx.setEnabled(setEnabled);
			AppLog.d(TAG, fxName + " after setEnabled enabledState=" + setEnabledResult);
		}

		/**
		 * Resets the shared session counters. init() runs it before each session starts its
		 * threads, so values from a previous session are cleared.
		 */
		public SlurpThread(Context context) {
			this.context = context;
			error_ = 0;
			peak_ = 0;
			outputSize_ = 0;
			shortsRead_ = 0;
			encoderIoError_ = null;
		}

		/**
		 * Picks the AudioRecord buffer size, derives the block length and queue capacity from it,
		 * then opens the recorder. A negative getMinBufferSize result is stored as an error and
		 * init returns false.
		 */
		public boolean init() {
			AppLog.d(TAG, "### init ###");

			// get audiorecord's buffer size
			int minBufferSize = AudioRecord.getMinBufferSize(recordSettings_.samplerate, recordSettings_.channelConfig, AudioFormat.ENCODING_PCM_16BIT);
			AppLog.d(TAG, "minBufferSize = " + minBufferSize);

			if (minBufferSize < 0) {
				error_ = U.errorCode(14, minBufferSize);
				return false;
			}

			final int bufferSize;
			// With no multiplier set, the buffer holds half a second of audio but never less than
			// the platform minimum. For example, 44100 Hz with 4 bytes per frame gives 88200
			// bytes.
			if (recordSettings_.bufferSizeMult == 0) {
				final int nSecondsInHalf = 2;
				final int bytesInHalfSeconds = recordSettings_.samplerate * recordSettings_.bytesPerAllChannelsSample() / nSecondsInHalf;
				AppLog.d(TAG, "bytesInHalfSeconds = " + bytesInHalfSeconds);

				if (bytesInHalfSeconds < minBufferSize) {
					bufferSize = minBufferSize;
					AppLog.d(TAG, "bufferSize dijadikan sama dengan minBufferSize");
				} else {
					bufferSize = bytesInHalfSeconds;
				}
			} else {
				bufferSize = minBufferSize * recordSettings_.bufferSizeMult;
			}

			// These per-second rates turn the byte buffer size into seconds and seconds back into
			// a block length in shorts.
			final int bytesPerSecond = recordSettings_.samplerate * recordSettings_.bytesPerAllChannelsSample();
			final int shortsPerSecond = recordSettings_.samplerate * recordSettings_.shortsPerAllChannelsSample();
			final float current_slurp_duration = (float) bufferSize / bytesPerSecond;
			AppLog.d(TAG, "bufferSize: " + bufferSize + " (" + current_slurp_duration + "s) bytes per second: " + bytesPerSecond);

			final float desired_slurp_duration;
			// Blocks are capped at 0.1 s so that level updates and checks run about ten times a
			// second even with a large AudioRecord buffer.
			if (current_slurp_duration > 0.1f) { // if buffer is too large
				desired_slurp_duration = 0.1f;
			} else {
				desired_slurp_duration = current_slurp_duration;
			}

			// In the uncapped case the block is the whole buffer in shorts, rounded down to even
			// so that no stereo frame is split. In the capped case, 88200 shorts per second × 0.1
			// = 8820, rounded down to a multiple of 16, gives 8816.
			if (desired_slurp_duration == current_slurp_duration) {
				slurpLenInShorts_ = (bufferSize / 2) & ~1; // floor to 2 to avoid splitting individual channels
			} else {
				slurpLenInShorts_ = ((int) (shortsPerSecond * desired_slurp_duration)) & ~15; // floor to x16
			}
			AppLog.d(TAG, "slurpLenInShorts_ = " + slurpLenInShorts_ + " (" + (slurpLenInShorts_ * 2) + " bytes)");
			AppLog.d(TAG, "slurpDuration = " + desired_slurp_duration);
			// Every block from the pool has this length, which fixes the most shorts one read can
			// return.
			blockPool_ = new BlockArrayPool(slurpLenInShorts_);

			// Six seconds divided by the block duration. At 0.1 s per block this is about 60
			// blocks of queued audio before blocks are dropped.
			int desired_encoding_buffer_capacity = (int) (6 / desired_slurp_duration); // hold 6 seconds
			blockQueue_ = new ArrayBlockingQueue<Block>(desired_encoding_buffer_capacity);
			AppLog.d(TAG, "encoding buffer capacity: " + desired_encoding_buffer_capacity);

			// get audiorecord
			newAudioRecordParams = new NewAudioRecordParams();
			{
				// The format is always 16-bit PCM, matching the short[] blocks and the size query
				// above.
				newAudioRecordParams.audioSource = recordSettings_.audioSource;
				newAudioRecordParams.samplerate = recordSettings_.samplerate;
				newAudioRecordParams.channelConfig = recordSettings_.channelConfig;
				newAudioRecordParams.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
				newAudioRecordParams.bufferSize = bufferSize;
			}

			AppLog.d(TAG, "will call new AudioRecord with settings: " + recordSettings_);
			Object res;
			res = newAudioRecordParams.startAudioRecord();
			AppLog.d(TAG, "new AudioRecord has been called");

			// startAudioRecord returns a Long only on failure, so the type tells success from
			// error.
			if (res instanceof Long) {
				error_ = (Long) res;
				return false;

			} else {
				recorder = (AudioRecord) res;
				return true;
			}
		}

		@Override @SuppressLint("ShowToast")
		public void run() {
			AppLog.d(TAG, "### run ###");

			PowerManager pm;
			PowerManager.WakeLock wakeLock;

			// Taken before anything else, so waitForFinish blocks from this point until the encode
			// thread releases it.
			semaFree_.acquireUninterruptibly();
			setThreadPriorityIgnoringException(android.os.Process.THREAD_PRIORITY_AUDIO);
			startTime_ = new Date();

			pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			final int wakelockFlags = wakelockTypeToFlags(recordSettings_.wakelockType);
			// The wake lock is not reference-counted, so the single release in the finally block
			// frees it whatever happened.
			try {
				wakeLock = pm.newWakeLock(wakelockFlags, TAG);
				wakeLock.setReferenceCounted(false);
				wakeLock.acquire();
			} catch (Exception e) {
				throw new RuntimeException("exception in getting wakelock flags=" + wakelockFlags);
			}

			// A limit of 0 means no limit. Otherwise the limit is in shorts, so it counts both
			// channels in stereo.
			final long maxShortsToRead;
			if (recordSettings_.maxTrialRecordSeconds == 0) {
				maxShortsToRead = 0;
			} else {
				maxShortsToRead = (long) recordSettings_.maxTrialRecordSeconds * recordSettings_.shortsPerSecond();
			}

			// These debug preferences are read once per session, so changing them during a
			// recording has no effect.
			final boolean checkStereoPairs = Preferences.getBoolean("rahasia_checkStereoPairs", false);
			final boolean messRightChannel = Preferences.getBoolean("rahasia_messRightChannel", false);
			final int numChannels = recordSettings_.numChannels();

			try {
				mainLoop:
				while (true) {
					AppLog.d(TAG, "[Main loop of SlurpThread] <sr=" + shortsRead_ + ""
							+ (stopRequested_ ? " stopRequested_=true" : "")
							+ (paused_ ? " paused_=true" : "")
					);

					// Maps the two flags to 0 (record), 1 (paused), 2 (stop) or 3 (stop while
					// paused). Stop wins over pause, since 2 and 3 share a branch.
					switch ((stopRequested_ ? 2 : 0) + (paused_ ? 1 : 0)) {
						case 0: { // normal
							// The block comes from the pool and must go back to it on every path
							// that does not queue it, including a throwing read.
							Block block = blockPool_.acquire(++blockId);
							try {
								block.len = recorder.read(block.data, 0, block.data.length);
							} catch (Throwable e) {
								blockPool_.release(block);
								throw e;
							}

							// A negative read result is an AudioRecord error code. The session is
							// stopped with audio_read_error, and the block is returned unused.
							if (block.len < 0) {
								AppLog.d(TAG, "AudioRecord read error: " + block.len);
								error_ = U.errorCode(3, block.len);
								listener_.onRecordingInterruptedShowMessage(context, "AudioRecord read error: 0x" + Long.toHexString(error_), false);
								stopRequested_ = true;
								stoppedSuddenlyReason_ = StoppedSuddenlyReason.audio_read_error;
								blockPool_.release(block);
								break;
							}

							block.flag = 1; // data block
							// trc update
							trc_delta_ += (long) (block.len * 1000.0 / recordSettings_.shortsPerSecond());

							// Counts every short read, even when the block is later dropped for a
							// full queue. Duration and the limit checks therefore follow the
							// recorder rather than what was encoded.
							shortsRead_ += block.len;

							// calculating audio levels
							if (numChannels == 2) { // stereo
								// Gain is applied to the level here only for display; the samples
								// themselves are scaled by the encode thread. Each channel is
								// clamped to 32767 and then packed back with right in the upper
								// half.
								final int rv = calculatePeakFastStereo(block.data, block.len);
								int l = (int) ((rv & 0x0000ffff) * recordSettings_.gainMult);
								int r = (int) (((rv & 0xffff0000) >>> 16) * recordSettings_.gainMult);
								if (l > 32767) l = 32767;
								if (r > 32767) r = 32767;
								peak_ = (r << 16) | l;

							} else { // mono
								// The upper 16 bits are set to 0xffff and the lower 16 bits hold
								// the clamped level.
								final int rv = (int) (calculatePeakFastMono(block.data, block.len) * recordSettings_.gainMult);
								peak_ = 0xffff0000 | ((rv > 32767) ? 32767 : rv);
							}

							// offer does not wait. When the encoder falls six seconds behind, this
							// block is lost and goes back to the pool, and recording goes on.
							if (!blockQueue_.offer(block)) {
								AppLog.w(TAG, "Audio block " + blockId + " is discarded (not encoded)! Buffer overflow.");
								// daron... kita ga kepake. ga dibuang, buat dipake (lagi).
								blockPool_.release(block);
							} else {
								if (numChannels == 2) {
									if (messRightChannel) {
										// Changes only odd indices, which are the right-channel
										// samples, of a block that is already queued.
										for (int i = 1, len = block.len; i < len; i += 2) {
											block.data[i] ^= 0x3737;
										}
									}

									// The count is taken over len/2 pairs. The text is shown
									// through the main-thread handler because a Toast must be
									// touched on the main thread, and one Toast is reused.
									if (checkStereoPairs) {
										final String s;
										if (block.len > 1) {
											int count = checkStereoPairsEqual(block.data, block.len);
											s = "stereo equal pairs: " + count + "/" + (block.len / 2) + " (" + (count * 100 / (block.len / 2)) + "%)";

										} else {
											s = "block len is " + block.len;
										}

										mainThreadHandler.post(() -> {
											if (checkStereoPairsToast == null) checkStereoPairsToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
											checkStereoPairsToast.setText(s);
											checkStereoPairsToast.show();
										});
									}
								}
							}

							// -- post processing --

							// 1. free space
							if (blockId % 50 == 49) { // check every much less --- not for each brutal!
								// Runs on blocks 49, 99, 149 and so on, which is about every 5 s
								// with 0.1 s blocks. The free-space query and the preference write
								// happen only here.
								long actualFreeSpace = FreeSpace.getFreeSpace(U.getRecordingDir().getAbsolutePath());

								// Shifting right by 20 turns bytes into whole mebibytes. For
								// example, 52,428,800 bytes is 50 MB and stops the session when
								// minSpaceMb is 51.
								if ((actualFreeSpace >> 20) < recordSettings_.minSpaceMb) {
									String message = context.getString(R.string.free_space_is_now_below_number_mb_recording_has_been_stopped, recordSettings_.minSpaceMb);
									listener_.onRecordingInterruptedShowMessage(context, message, false);
									stopRequested_ = true;
									stoppedSuddenlyReason_ = StoppedSuddenlyReason.free_space;
									break;
								}

								// store the accumulated trc
								long trc = Preferences.getLong(Prefkey.trc, 0L) + trc_delta_;
								// Writes the accumulated milliseconds and clears the delta, so
								// each millisecond is added to the preference once.
								Preferences.setLong(Prefkey.trc, trc);
								trc_delta_ = 0;
							}

							// 2. check trial max limit
							if (maxShortsToRead != 0) {
								// The test is strictly greater, so a block that reaches exactly
								// the limit is still allowed.
								if (shortsRead_ > maxShortsToRead) {
									listener_.onRecordingInterruptedShowMessage(context, context.getString(R.string.recording_limit_is_reached_get_the_full_version_for_unlimited_recording), false);
									stopRequested_ = true;
									stoppedSuddenlyReason_ = StoppedSuddenlyReason.trial_limit;
									break;
								}
							}

							// 3. check stop timer
							if (recordSettings_.stopTimerSeconds != 0) {
								// Unlike the limit above, the timer stops as soon as the count
								// reaches its value.
								final long maxShorts = (long) recordSettings_.stopTimerSeconds * recordSettings_.shortsPerSecond();
								if (shortsRead_ >= maxShorts) {
									stopRequested_ = true;
									stoppedSuddenlyReason_ = StoppedSuddenlyReason.stop_timer;
									break;
								}
							}

							// Checked last, so the session stops on the block after the encode
							// thread stored its error.
							if (encoderIoError_ != null) {
								listener_.onRecordingInterruptedShowMessage(context, context.getString(R.string.recording_stopped_io_error) + "" + encoderIoError_.getMessage(), false);
								stopRequested_ = true;
								stoppedSuddenlyReason_ = StoppedSuddenlyReason.encoder_io_error;
							}

							break;
						}
						// Closes the recorder while paused, waits on pauseSema_, which resume or
						// requestStop releases, then opens a new recorder with the saved
						// parameters.
						case 1: { // try to pause
							AppLog.d(TAG, "waiting on pauseSema");
							if (recorder != null) {
								recorder.stop();
								recorder.release();
							}
							recorder = null;
							AppLog.d(TAG, "recorder is stopped because of pause");

							// The permit is given back at once, so the next pause by setPaused can
							// take it again.
							pauseSema_.acquireUninterruptibly();
							pauseSema_.release();

							Object res = newAudioRecordParams.startAudioRecord();
							if (res instanceof Long) {
								error_ = (Long) res;
								AppLog.d(TAG, "startAudioRecord after pause returns an error: 0x" + Long.toHexString(error_));

								listener_.onRecordingInterruptedShowMessage(context, context.getString(R.string.recording_resume_failed, error_), false);
								// When the recorder cannot restart, the session returns to the
								// paused state with recorder null. If it was already paused,
								// setPaused returns false and a pending stop goes on.
								setPaused(true);

							} else {
								recorder = (AudioRecord) res;
								AppLog.d(TAG, "passed through pauseSema");
							}

							break;
						}
						// The stop block carries no audio. put waits for space, so the block is
						// queued even when the queue is full, and the loop then ends.
						case 2: // requested to stop and not paused
						case 3: { // requested to stop and paused at the same time
							// insert sentinel
							Block block = blockPool_.acquire(++blockId);

							block.flag = 2; // stop block

							boolean added = false;
							while (!added) {
								try {
									blockQueue_.put(block); // this is blocking
									added = true;
								} catch (InterruptedException e) {
									AppLog.w(TAG, "InterruptedException when putting sentinel block. Trying again!");
								}
							}

							break mainLoop;
						}
					}
				}
			} finally {
				// recorder is null when a resume after pause could not start it again
				if (recorder != null) {
					// recorder can be null here after a failed resume.
					recorder.stop();
					recorder.release();
				}
				recorder = null;
				wakeLock.release();

				AppLog.d(TAG, "finally-nya beres deh.");
			}

			AppLog.d(TAG, "### run selesai ###");
		}

	}

	/**
	 * Vorbis output is written as a stream: the header from init in encode_first, then each
	 * encoded block, then the final flush in encode_last.
	 */
	class OggEncodeThread extends OutputHandlingEncodeThread {
		private final byte[] headerBuf = new byte[40000];
		private final byte[] encodedBuf = new byte[100000];
		private int headerSize;
		private long outputSize = 0;
		private VorbisEncoder vorbis;

		//------------lifetime

		@Override
		public boolean encoder_init() {
			// init fills headerBuf and returns its length. A negative result is an error code and
			// makes init return false.
			vorbis = new VorbisEncoder(App.context, yuku.perekammp3.App.relinkerAppLog());
			int result = vorbis.init(
					/* numChannels: */ recordSettings_.numChannels(),
					/* samplerate : */ recordSettings_.samplerate,
					/* quality    : */ recordSettings_.vorbis_quality / 10.f,
					/* header     : */ headerBuf
			);
			if (result >= 0) {
				headerSize = result;
			} else {
				error_ = U.errorCode(8, result);
				return false;
			}

			return true;
		}

		@Override
		public void encoder_cancel() {
			vorbis = null;
		}

		@Override
		public void encoder_encode_first() throws IOException {
			// The header is counted in outputSize, so outputSize_ is nonzero after encode_first.
			outputSize += headerSize;
			os_.write(headerBuf, 0, headerSize);
		}

		@Override
		public void encoder_encode_block(Block block) throws IOException {
			int written = vorbis.encode_block(block.data, 0, block.len, encodedBuf);
			outputSize += written;
			os_.write(encodedBuf, 0, written);
		}

		@Override
		public void encoder_encode_last() throws IOException {
			int written = vorbis.encode_last(encodedBuf);
			outputSize += written;
			os_.write(encodedBuf, 0, written);
		}

		@Override
		public long outputSize() {
			return outputSize;
		}
	}

	/**
	 * MP3 output through LameLib into a fixed 100000-byte buffer. No header is written, and the
	 * encoder is closed at the end of encode_last.
	 */
	class Mp3EncodeThread extends OutputHandlingEncodeThread {
		public final String TAG = Mp3EncodeThread.class.getSimpleName();

		private LameLib lame;
		private final byte[] encodedBuf = new byte[100000];
		private final int encodedBufLen = encodedBuf.length;
		private long outputSize = 0;

		//------------lifetime

		@Override
		public boolean encoder_init() {
			AppLog.d(TAG, "### encoder_init ###");

			// A negative or nonzero init_params result closes this instance, so a failed init
			// leaves lame null.
			LameLib check = new LameLib(App.context, yuku.perekammp3.App.relinkerAppLog());
			check.set_num_channels(recordSettings_.numChannels());
			check.set_in_samplerate(recordSettings_.samplerate);
			if (recordSettings_.outSamplerate != 0) check.set_out_samplerate(recordSettings_.outSamplerate);
			check.set_brate(recordSettings_.bitrate);
			int ret = check.init_params();
			AppLog.d("lame", "init_params ret=" + ret);
			if (ret != 0) {
				error_ = U.errorCode(2, ret);
				check.close();
				return false;
			} else {
				lame = check;
				return true;
			}
		}

		@Override
		public void encoder_cancel() {
			AppLog.d(TAG, "### encoder_cancel ###");

			lame.close();
			lame = null;
		}

		@Override
		public void encoder_encode_first() {
		}

		@Override
		public void encoder_encode_block(Block block) throws IOException {
			int written;

			if (recordSettings_.numChannels() == 1) {
				// For mono the same array is passed as both channels. For stereo the count is in
				// frames, so len >> 1 gives 4408 frames for an 8816-short block.
				written = lame.encode_buffer(block.data, block.data, block.len, encodedBuf, encodedBufLen);
			} else {
				written = lame.encode_buffer_interleaved(block.data, block.len >> 1, encodedBuf, encodedBufLen);
			}

			outputSize += written;
			os_.write(encodedBuf, 0, written);
		}

		@Override
		public void encoder_encode_last() throws IOException {
			// Writes what the encoder still buffers, then closes it. No encode call may follow.
			int written = lame.encode_flush(encodedBuf, encodedBufLen);
			outputSize += written;
			os_.write(encodedBuf, 0, written);
			lame.close();
		}

		@Override
		public long outputSize() {
			return outputSize;
		}
	}

	/**
	 * Raw 16-bit little-endian PCM after a 44-byte RIFF header whose two size fields are filled in
	 * by encode_last through the random access file.
	 */
	class WavEncodeThread extends RandomOutputHandlingEncodeThread {
		private final byte[] encodedBuf = new byte[100000];
		/**
		 * This little-endian view of encodedBuf holds 50000 shorts, so a block must not be longer
		 * than that.
		 */
		private final ShortBuffer shortBuffer = ByteBuffer.wrap(encodedBuf).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();

		private int subchunk2bytes = 0;
		private long outputSize = 0;

		@Override
		public boolean encoder_init() {
			return true;
		}

		@Override
		public void encoder_encode_first() throws IOException {
			// write wav header
			byte[] bb = new byte[44];
			ByteBuffer b = ByteBuffer.wrap(bb);
			b.order(ByteOrder.LITTLE_ENDIAN);

			// Byte rate, frame size and channel count come from recordSettings_. The two -1
			// placeholders sit at offsets 4 and 40.
			b.put(new byte[]{'R', 'I', 'F', 'F'}); b.putInt(-1); /*filled in at the end*/ b.put(new byte[]{'W', 'A', 'V', 'E'}); b.put(new byte[]{'f', 'm', 't', ' '}); b.putInt(16); b.putChar((char) 1/*pcm*/); b.putChar((char) recordSettings_.numChannels()); b.putInt(recordSettings_.samplerate); b.putInt((int) recordSettings_.getActualByterate()); b.putChar((char) recordSettings_.bytesPerAllChannelsSample()); b.putChar((char) 16); b.put(new byte[]{'d', 'a', 't', 'a'}); b.putInt(-1); /*filled in at the end*/

			outputSize += bb.length;
			os_.write(bb, 0, bb.length);
		}

		@Override
		public void encoder_encode_block(Block block) throws IOException {
			// Resets the view to the start, so each block overwrites the bytes of the previous one
			// before they are written out.
			shortBuffer.rewind();
			shortBuffer.put(block.data, 0, block.len);

			int written = block.len * 2;
			subchunk2bytes += written;

			outputSize += written;
			os_.write(encodedBuf, 0, written);
		}

		@Override
		public void encoder_encode_last() throws IOException {
			// The buffered stream is flushed before seeking, or its pending bytes would be written
			// after the seek at the header position.
			os_.flush();
			long oldPos = raf_.getFilePointer();

			// chunksize
			raf_.seek(4);
			// RandomAccessFile writes big-endian, so the value is byte-reversed to get WAV's
			// little-endian order. For example, 1,000,000 data bytes give a RIFF size of
			// 1,000,036.
			raf_.writeInt(Integer.reverseBytes(subchunk2bytes + 36));

			// subchunk2bytes
			raf_.seek(40);
			raf_.writeInt(Integer.reverseBytes(subchunk2bytes));

			raf_.seek(oldPos);
		}

		@Override
		public long outputSize() {
			return outputSize;
		}

		@Override
		public void encoder_cancel() {
		}
	}

	/**
	 * AAC in MPEG-4. MediaCodec encodes the PCM and MediaMuxer writes the file by path, so this
	 * class uses no output stream. The muxer track is added when the codec reports its output
	 * format.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	class MediaMuxerMpeg4AacEncodeThread extends EncodeThread {
		public final String TAG = MediaMuxerMpeg4AacEncodeThread.class.getSimpleName();

		private MediaCodec codec;
		private MediaMuxer muxer;
		private int muxerTrackIndex;
		private boolean muxerStarted;
		private ByteBuffer[] codecInputBuffers;
		private ByteBuffer[] codecOutputBuffers;
		private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		private int allChannelsSampleCount = 0;
		private long outputSize = 0;

		@Override
		public boolean encoder_init() {
			// -1 marks that no track has been added yet. The track is added on the first
			// INFO_OUTPUT_FORMAT_CHANGED.
			muxerTrackIndex = -1;

			final boolean useBuffersNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

			try {
				// An IllegalStateException returns without encoder_cancel. Any other exception
				// releases whatever was already stored in the codec and muxer fields.
				MediaCodec codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
				MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", recordSettings_.samplerate, recordSettings_.numChannels());
				format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectHE);
				format.setInteger(MediaFormat.KEY_BIT_RATE, recordSettings_.bitrate * 1000);
				AppLog.d(TAG, "MediaFormat: " + format);
				codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

				codec.start();
				this.codec = codec;

				MediaMuxer muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

				// From API 21 buffers are fetched one index at a time. Before that the arrays are
				// fetched once here and reused.
				if (useBuffersNewApi) {
					codecInputBuffers = null;
					codecOutputBuffers = null;

				} else {
					//noinspection deprecation
					codecInputBuffers = codec.getInputBuffers();
					//noinspection deprecation
					codecOutputBuffers = codec.getOutputBuffers();
				}

				this.muxer = muxer;
				muxerStarted = false;

				if (useBuffersNewApi) {
					AppLog.d(TAG, "@@encoder_init input buffers and output buffer counts not known because of api21");
				} else {
					AppLog.d(TAG, "@@encoder_init input buffers count: " + codecInputBuffers.length + ", output buffers count: " + codecOutputBuffers.length);
				}

				return true;

			} catch (IllegalStateException e) {
				AppLog.e(TAG, "@@encoder_init", e);
				error_ = U.errorCode(5, 0);
				return false;

			} catch (Exception e) {
				AppLog.e(TAG, "@@encoder_init", e);
				error_ = U.errorCode(6, 0);
				encoder_cancel();
				return false;
			}
		}

		@Override
		public void encoder_cancel() {
			if (muxer != null) {
				muxer.release();
			}

			if (codec != null) {
				codec.release();
			}
		}

		@Override
		public void encoder_encode_first() {
			// do nothing
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public void encoder_encode_block(Block block) {
			final boolean useBuffersNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

			final int TIMEOUT_USEC = 200000;
			final int BYTES_PER_SAMPLE = 2;

			int inputChunk = 0;
			int encodedOffset = 0;
			// Each pass submits as many shorts as fit in one codec input buffer, then tries to
			// drain one output buffer, so encoded data leaves while input goes on.
			while (inputChunk < block.len) {
				final int inputBufIndex = codec.dequeueInputBuffer(TIMEOUT_USEC);
				// inputChunk does not advance here, so the same samples are offered again on the
				// next pass.
				if (inputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
					AppLog.w(TAG, "@@encoder_encode_block Input buffer not yet available. Audio data will be discarded!!!");

				} else {
					ByteBuffer inputBuffer;
					if (useBuffersNewApi) {
						inputBuffer = codec.getInputBuffer(inputBufIndex);
					} else {
						inputBuffer = codecInputBuffers[inputBufIndex];
						inputBuffer.clear();
					}

					// The capacity is in bytes, so it is halved for shorts. Whatever does not fit
					// goes in the next pass.
					final int maxShortsToPut = inputBuffer.limit() / BYTES_PER_SAMPLE;
					final int shortsToSubmit = Math.min(maxShortsToPut, block.len - inputChunk);
					AppLog.d(TAG, "@@encoder_encode_block [input] buffer.limit=" + inputBuffer.limit()
							+ " maxShorts=" + maxShortsToPut
							+ " block.len=" + block.len
							+ " blockOffset=" + inputChunk
							+ " shortsToSubmit=" + shortsToSubmit
					);

					final ShortBuffer shortBuffer = inputBuffer.asShortBuffer();
					shortBuffer.put(block.data, inputChunk, shortsToSubmit);
					final int bytesToSubmit = shortsToSubmit * BYTES_PER_SAMPLE;
					// Time comes from the frames submitted so far. For example, 44100 frames at
					// 44100 Hz gives 1,000,000 µs.
					final long presentationTimeUs = allChannelsSampleCount * 1000000L / recordSettings_.samplerate;
					codec.queueInputBuffer(inputBufIndex, 0, bytesToSubmit, presentationTimeUs, 0);

					final int encodedChunk = shortsToSubmit / recordSettings_.numChannels();
					allChannelsSampleCount += encodedChunk;
					inputChunk += shortsToSubmit;
				}

				// we try to get at least one encoded block

				final int encodedBufIndex = codec.dequeueOutputBuffer(info, 20000);
				// Each pass drains at most one output buffer, so output can stay in the codec
				// until later blocks or encode_last take it.
				if (encodedBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
					AppLog.d(TAG, "@@encoder_encode_block Output not ready.");

				} else if (encodedBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					// The track can be added and the muxer started only once, so a second format
					// change throws.
					if (muxerStarted) {
						throw new RuntimeException("format changed twice");
					}

					MediaFormat newFormat = codec.getOutputFormat();
					AppLog.d(TAG, "encoder output format changed: " + newFormat);
					muxerTrackIndex = muxer.addTrack(newFormat);
					muxer.start();
					muxerStarted = true;

				} else if (encodedBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					AppLog.d(TAG, "@@encoder_encode_block INFO_OUTPUT_BUFFERS_CHANGED old output buffer count: " + codecOutputBuffers.length);
					codecOutputBuffers = codec.getOutputBuffers();
					AppLog.d(TAG, "@@encoder_encode_block INFO_OUTPUT_BUFFERS_CHANGED new output buffer count: " + codecOutputBuffers.length);
					// continue to get encoded output next time

				} else {
					ByteBuffer encodedBuffer;
					if (useBuffersNewApi) {
						encodedBuffer = codec.getOutputBuffer(encodedBufIndex);

					} else {
						encodedBuffer = codecOutputBuffers[encodedBufIndex];
					}

					AppLog.d(TAG, "@@encoder_encode_block [output] encodedOffset=" + encodedOffset + " size=" + info.size);

					// Codec-config buffers are not written as samples. Their size is set to 0 so
					// they skip the write but are still released.
					if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
						AppLog.d(TAG, "@@encoder_encode_block ignoring BUFFER_FLAG_CODEC_CONFIG");
						info.size = 0;
					}

					if (info.size != 0) {
						if (!muxerStarted) {
							throw new RuntimeException("muxer hasn't started");
						}

						// The older array API needs position and limit set from info before
						// writing.
						if (!useBuffersNewApi) {
							encodedBuffer.position(info.offset);
							encodedBuffer.limit(info.offset + info.size);
						}

						muxer.writeSampleData(muxerTrackIndex, encodedBuffer, info);
						encodedOffset += info.size;
						AppLog.d(TAG, "@@encoder_encode_block sent " + info.size + " bytes to muxer");
					}

					codec.releaseOutputBuffer(encodedBufIndex, false);

					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						AppLog.d(TAG, "@@encoder_encode_last dequeued output EOS.");
						break;

					} else {
						AppLog.d(TAG, "@@encoder_encode_last Still no output EOS, grabbing another output buffer.");
					}
				}
			}

			AppLog.d(TAG, "@@encoder_encode_block [summary] input shorts=" + block.len + " bytes=" + block.len * 2 + " output bytes=" + encodedOffset);

			outputSize += encodedOffset;
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public void encoder_encode_last() {
			final boolean useBuffersNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

			int encodedBufIndex;

			// Waits without a timeout for an input buffer so that the end-of-stream flag can be
			// queued with no data.
			encodedBufIndex = codec.dequeueInputBuffer(-1);
			if (encodedBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// how is this possible?
				AppLog.w(TAG, "@@encoder_encode_last This should not happen!!!");

			} else {
				codec.queueInputBuffer(encodedBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				AppLog.d(TAG, "@@encoder_encode_last queued input EOS.");
			}

			int encodedOffset = 0;
			while (true) {
				// Waits without a timeout until the codec hands back output, and loops until a
				// buffer carries BUFFER_FLAG_END_OF_STREAM.
				encodedBufIndex = codec.dequeueOutputBuffer(info, -1);
				if (encodedBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
					AppLog.d(TAG, "@@encoder_encode_last Should not happen INFO_TRY_AGAIN_LATER");
					continue;

				} else if (encodedBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					MediaFormat newFormat = codec.getOutputFormat();
					AppLog.d(TAG, "@@encoder_encode_last INFO_OUTPUT_FORMAT_CHANGED. New output format: " + newFormat);
					// a recording this short gets its format only now, so the muxer starts here
					if (!muxerStarted) {
						muxerTrackIndex = muxer.addTrack(newFormat);
						muxer.start();
						muxerStarted = true;
					}
					continue;

				} else if (encodedBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					AppLog.d(TAG, "@@encoder_encode_last Probably happen, trying with new buffers. old output buffer count: " + codecOutputBuffers.length);
					codecOutputBuffers = codec.getOutputBuffers();
					AppLog.d(TAG, "@@encoder_encode_last INFO_OUTPUT_BUFFERS_CHANGED new output buffer count: " + codecOutputBuffers.length);
					// continue to get encoded output next time

				} else {
					ByteBuffer encodedBuffer;
					if (useBuffersNewApi) {
						encodedBuffer = codec.getOutputBuffer(encodedBufIndex);
					} else {
						encodedBuffer = codecOutputBuffers[encodedBufIndex];
					}

					AppLog.d(TAG, "@@encoder_encode_last [output] encodedOffset=" + encodedOffset + " size=" + info.size);

					// Empty buffers, including the final end-of-stream buffer, are released
					// without being written.
					if (info.size != 0) {
						encodedBuffer.position(info.offset);
						encodedBuffer.limit(info.offset + info.size);

						muxer.writeSampleData(muxerTrackIndex, encodedBuffer, info);
						encodedOffset += info.size;
					}

					codec.releaseOutputBuffer(encodedBufIndex, false);

					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						AppLog.d(TAG, "@@encoder_encode_last dequeued output EOS.");
						break;

					} else {
						AppLog.d(TAG, "@@encoder_encode_last Still no output EOS, grabbing another output buffer.");
					}
				}

			}

			AppLog.d(TAG, "@@encoder_encode_last [summary] output bytes=" + encodedOffset);

			outputSize += encodedOffset;

			// The muxer is stopped before release so the MPEG-4 file is finished, and the codec is
			// stopped and released after it.
			muxer.stop();
			muxer.release();
			codec.stop();
			codec.release();
		}

		@Override
		public long outputSize() {
			// Adds 96 bytes for each encoded second to the bytes written so far.
			return outputSize + (long) (getEncodedDurationSeconds() * 12 * 8);
		}
	}

	/**
	 * FLAC through the javaflacencoder library. The library writes through FlacSeekableStream, and
	 * it can seek back in the file via raf_.
	 */
	class JavaFlacEncodeThread extends RandomOutputHandlingEncodeThread {
		final String TAG = JavaFlacEncodeThread.class.getSimpleName();

		/**
		 * Seeks and position queries flush the buffered os_ first, so the RandomAccessFile pointer
		 * matches the bytes already written.
		 */
		class FlacSeekableStream implements FLACOutputStream {
			long size = 0;

			@Override
			public long seek(long absFilePos) throws IOException {
				// Returns the real file position after the seek.
				os_.flush();
				raf_.seek(absFilePos);
				return raf_.getFilePointer();
			}

			@Override
			public int write(byte[] encodedBuffer, int offset, int bytesToWrite) throws IOException {
				os_.write(encodedBuffer, offset, bytesToWrite);
				size += bytesToWrite;
				return bytesToWrite;
			}

			public long size() {
				return size;
			}

			@Override
			public void write(byte singleByte) throws IOException {
				os_.write(singleByte);
				size++;
			}

			@Override
			public long getPos() {
				// FLACOutputStream.getPos throws no checked exception, so an IOException is
				// wrapped unchecked.
				try {
					os_.flush();
					return raf_.getFilePointer();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public boolean canSeek() {
				return true;
			}
		}

		private FlacSeekableStream stream;
		private FLACEncoder encoder;
		private int unencoded = 0;
		private int[] tempBuffer;

		@Override
		public boolean encoder_init() {
			// Create the streamConfiguration object to pass to FLACEncoder
			StreamConfiguration streamConfiguration = new StreamConfiguration();
			// Always 16 bits per sample, matching the short blocks.
			streamConfiguration.setChannelCount(recordSettings_.numChannels());
			streamConfiguration.setSampleRate(recordSettings_.samplerate);
			streamConfiguration.setBitsPerSample(16);

			stream = new FlacSeekableStream();

			encoder = new FLACEncoder();
			encoder.setStreamConfiguration(streamConfiguration);
			encoder.setOutputStream(stream);

			try {
				encoder.openFLACStream();
			} catch (IOException e) {
				AppLog.e(TAG, "@@encoder_init", e);
				error_ = U.errorCode(7, 0);
				return false;
			}

			return true;
		}

		@Override
		public void encoder_cancel() {
		}

		@Override
		public void encoder_encode_first() {
		}

		@Override
		public void encoder_encode_block(Block block) throws IOException {
			// convert the short samples to ints

			int[] sampleBuffer = this.tempBuffer;
			// The int buffer is reused and grown to twice the block length only when a block does
			// not fit.
			if (sampleBuffer == null || sampleBuffer.length < block.len) {
				this.tempBuffer = sampleBuffer = new int[block.len << 1];
			}

			final short[] blockData = block.data;
			for (int i = 0, len = block.len; i < len; i++) {
				// The values are signed 16bit sign extended within the int.
				sampleBuffer[i] = blockData[i];
			}

			// addSamples counts frames, so interleaved shorts are divided by the channel count.
			// For example, 8816 stereo shorts give 4408 frames.
			int samplesToWrite = block.len / recordSettings_.numChannels();
			encoder.addSamples(sampleBuffer, samplesToWrite);
			unencoded += samplesToWrite;
			// With false, the encoder encodes only full FLAC blocks. What it leaves stays counted
			// in unencoded for the next call.
			int encoded = encoder.encodeSamples(unencoded, false);
			unencoded -= encoded;

			AppLog.d(TAG, "@@encoder_encode_block input bytes=" + (samplesToWrite * recordSettings_.bytesPerAllChannelsSample()) + " output bytes=" + encoded);
		}

		@Override
		public void encoder_encode_last() throws IOException {
			// Passing true lets the final short block be encoded. Up to ten more calls run while
			// samples remain.
			unencoded -= encoder.encodeSamples(unencoded, true);
			for (int i = 0; i < 10 && unencoded > 0; i++) {
				// Tell the encoder to end the stream and encode all remaining samples even though it
				// is less than the blocksize.
				unencoded -= encoder.encodeSamples(unencoded, true);
			}

			AppLog.d(TAG, "@@encoder_encode_last unencoded: " + unencoded);
		}

		@Override
		public long outputSize() {
			// Reads the field once into a local. It gives 0 when encoder_init never created the
			// stream.
			final FlacSeekableStream stream_ = this.stream;
			return stream_ == null ? 0 : stream_.size();
		}
	}

	/**
	 * Closing the buffered stream also closes the RandomAccessFile behind its descriptor, so one
	 * close releases both.
	 */
	public static class RafHoldingBufferedOutputStream extends BufferedOutputStream {
		private final RandomAccessFile raf;

		public RafHoldingBufferedOutputStream(OutputStream os, int size, RandomAccessFile raf) {
			super(os, size);
			this.raf = raf;
		}

		@Override
		public void close() throws IOException {
			super.close();
			raf.close();
		}
	}

	/**
	 * Runs the encode loop on its own thread. Subclasses supply the encoder steps: encoder_init
	 * and encoder_cancel on the caller's thread, then encode_first, encode_block for each data
	 * block and encode_last on this thread.
	 */
	public abstract class EncodeThread extends Thread {
		private final String TAG = EncodeThread.class.getSimpleName();

		/**
		 * Frames encoded so far, meaning shorts divided by the channel count.
		 * getEncodedDurationSeconds uses it.
		 */
		private long allChannelsSamples;
		protected File file;

		//------------lifetime

		// return true if success
		public boolean file_init() {
			// Opens the file for writing, or positions at the end when appending, and passes the
			// streams to the subclass. Every IOException becomes error code 99 and a false return.
			AppLog.d(TAG, "### file_init ###");

			try {
				File f = new File(recordSettings_.filename);

				// A new recording must not replace an existing file. Only append mode may open one
				// that exists.
				if (f.exists() && !recordSettings_.append) {
					throw new IOException("Trying to overwrite an existing file without append (continue)"); // this exception will be caught by this function
				}

				// The fallback stream can't seek or append, so it is allowed only for new files of
				// types that need no seeking, and only from API 19.
				boolean canFallBackToSaf = !recordSettings_.append;
				if (recordSettings_.filetype.needSeek) canFallBackToSaf = false;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) canFallBackToSaf = false;

				OutputStream os = null;
				RandomAccessFile raf = null;

				try {
					raf = new RandomAccessFile(f, "rw");
					// Appending seeks to the end. A new file is cut to length 0.
					if (recordSettings_.append) {
						raf.seek(raf.length());
					} else {
						raf.setLength(0);
					}
					// The stream writes through the same descriptor as raf, so raf_.getFilePointer
					// follows what the stream has flushed.
					os = new RafHoldingBufferedOutputStream(new FileOutputStream(raf.getFD()), 8192, raf);

				} catch (IOException e) {
					// A stream from MediaFileHack has no RandomAccessFile, so raf is closed and
					// set to null.
					if (canFallBackToSaf) {
						OutputStream os2 = MediaFileHack.openOutputStream(App.context, f);
						if (os2 != null) {
							IOUtils.closeQuietly(raf);
							raf = null;
							os = new BufferedOutputStream(os2, 8192);

						} else {
							// user denied access to external storage; this is not fallback-able
							error_ = U.errorCode(4, 0);
							return false;
						}
					} else {
						throw e;
					}
				}

				file = f;

				// When the encoder writes the file itself, the streams are closed again, which
				// leaves the file created but not held open.
				if (recordSettings_.filetype.outputHandledByEncoder) {
					// the encoder writes the file by itself
					IOUtils.closeQuietly(os);
					IOUtils.closeQuietly(raf);

				} else {
					// The more specific subclass is tested first, since
					// RandomOutputHandlingEncodeThread is also an OutputHandlingEncodeThread.
					if (this instanceof RandomOutputHandlingEncodeThread) {
						((RandomOutputHandlingEncodeThread) this).setOutputStream(os, raf);

					} else if (this instanceof OutputHandlingEncodeThread) {
						((OutputHandlingEncodeThread) this).setOutputStream(os);
					}
				}

				// Stored only after the file opened successfully.
				Preferences.setString(Prefkey.lastRecordingFilename, recordSettings_.filename);
				return true;

			} catch (IOException e) {
				AppLog.e(TAG, "eror di init: IOException", e);
				error_ = U.errorCode(99, 0);
				return false;
			}
		}

		// closes the output and deletes the file if it is a new one
		public void file_cancel() {
			// Used by init when a later setup step fails. Closing first lets a new file be
			// deleted. An appended file is kept.
			if (this instanceof OutputHandlingEncodeThread) {
				((OutputHandlingEncodeThread) this).close();
			}

			if (!recordSettings_.append) {
				// this is a new file. If we cancel it, then delete it.
				file.delete();
			}

			file = null;
		}

		/**
		 * Uses frames rather than wall time, so paused time and dropped blocks are not counted.
		 */
		protected float getEncodedDurationSeconds() {
			return ((float) allChannelsSamples / recordSettings_.samplerate);
		}

		@Override
		public void run() {
			AppLog.d(TAG, "### run ###");

			// This thread gets priority -1, a lower priority than the slurp thread's audio
			// priority.
			setThreadPriorityIgnoringException(-1);

			Block block;
			try {
				// Any IOException from here on ends the loop, is reported to the slurp thread
				// through notifyEncoderIoError and closes the output.
				encoder_encode_first();
				outputSize_ = outputSize(); // update after writing first bytes

				// Output size at the last flush. The buffer is flushed once more than 64000 bytes
				// have built up since then.
				long lastFlushed = 0;

				while (true) {
					// this outputSize output is just for information and debugging
					AppLog.d(TAG, "[Main loop of EncodeThread] <os=" + outputSize_ + "> blockQueue_.size=" + blockQueue_.size());

					if (stopRequested_) {
						AppLog.d(TAG, "sudah stop requested, tapi masih enkod untuk ngabisin queue sebesar " + blockQueue_.size()); // maybe 0
					}

					block = null;
					// take waits until a block arrives, and an interrupt only retries, so this
					// thread exits the loop only on a stop block or an exception.
					while (block == null) {
						try {
							block = blockQueue_.take(); // this is blocking
						} catch (InterruptedException e) {
							AppLog.w(TAG, "queue take interrupted, coba lagi");
						}
					}

					// Flag 1 is audio, flag 2 is the stop block queued by the slurp thread, and
					// any other value throws.
					if (block.flag == 1) { // we need to encode data blocks
						// gain
						final float gainMult = recordSettings_.gainMult;
						if (gainMult != 1.0f) {
							// Gain in 8.8 fixed point. For example, 1.5 gives 384, so 10000
							// becomes 15000, and 30000 becomes 45000, which is clamped to 32767.
							final int gainFixed = (int) ((gainMult * 256) + 0.5f);

							final short[] blockData = block.data;
							for (int i = 0, len = block.len; i < len; i++) {
								int sampVal = blockData[i] * gainFixed;
								sampVal = sampVal >> 8;
								if (sampVal > 0x7fff) {
									sampVal = 0x7fff;
								} else if (sampVal < -0x8000) {
									sampVal = -0x8000;
								}
								blockData[i] = (short) sampVal;
							}
						}

						// Counted before encoding, so getEncodedDurationSeconds includes the block
						// being encoded.
						allChannelsSamples += block.len / recordSettings_.numChannels();

						encoder_encode_block(block);

						// update outputSize after writing this block
						outputSize_ = outputSize();

						// flush
						{
							// Flushing in steps of more than 64000 bytes limits how much is lost
							// if the process ends early. Encoders that write the file themselves
							// are skipped.
							final long unflushed = outputSize_ - lastFlushed;
							if (unflushed > 64000) {
								if (this instanceof OutputHandlingEncodeThread) {
									AppLog.d(TAG, "Flushing after writing a block: " + unflushed + " bytes");
									((OutputHandlingEncodeThread) this).flush();
								}
								lastFlushed = outputSize_;
							}
						}

					} else if (block.flag == 2) { // stop block
						AppLog.d(TAG, "Going out of EnkodThread main loop.");
						break;

					} else {
						throw new RuntimeException("Invalid block flag at block id " + block.id + ": " + block.flag);
					}

					// The encoded block goes back to the pool so the slurp thread can reuse its
					// array.
					blockPool_.release(block);
				}

				// we got the stop block

				peak_ = 0; // clear the peak indicator

				// peak_ was cleared just before this, so the level reads silent while the encoder
				// finishes.
				encoder_encode_last();

				// update output size after this
				outputSize_ = outputSize();

				// flush
				{
					final long unflushed = outputSize_ - lastFlushed;
					if (unflushed > 64000) {
						if (this instanceof OutputHandlingEncodeThread) {
							AppLog.d(TAG, "Flushing after the last block: " + unflushed + " bytes");
							((OutputHandlingEncodeThread) this).flush();
						}
						lastFlushed = outputSize_;
					}
				}

				// Closing also closes the RandomAccessFile for WAV and FLAC, so their header
				// rewrites must already be done in encode_last.
				if (!recordSettings_.filetype.outputHandledByEncoder) { // (recorder-specific)
					if (this instanceof OutputHandlingEncodeThread) {
						((OutputHandlingEncodeThread) this).close();
					}
				}

				// rec_end
				Tracker.trackEvent("rec_end"
						, new Pair<>("durationInSeconds", getTotalDurationInSeconds())
				);

				// set recording file's date to the beginning
				long recordingFileDate = startTime_.getTime();
				// The file's modification time is set to when recording started rather than when
				// it ended. A negative start time is not applied.
				if (recordingFileDate >= 0) file.setLastModified(recordingFileDate);

			} catch (IOException e) {
				AppLog.e(TAG, "@@run IO error when encoding", e);
				notifyEncoderIoError(e);
				if (this instanceof OutputHandlingEncodeThread) {
					((OutputHandlingEncodeThread) this).close();
				}
			} finally {
				// Given back in finally, so waitForFinish returns even after an IOException.
				semaFree_.release();
			}

			AppLog.d(TAG, "### run selesai ###");

			// common point of all thread ends

			if (stoppedSuddenlyReason_ != null) {
				// A sudden stop asks for a media scan of the file here.
				U.scanMediaIfEnabled(recordSettings_.filename);
			}

			// call master
			listener_.onRecordingStop(getTotalDurationInSeconds(), getTotalOutputSize(), recordSettings_, stoppedSuddenlyReason_); // do not put anything after this
		}

		public abstract boolean encoder_init();

		public abstract void encoder_cancel();

		public abstract void encoder_encode_first() throws IOException;

		public abstract void encoder_encode_block(Block block) throws IOException;

		public abstract void encoder_encode_last() throws IOException;

		public abstract long outputSize();
	}

	/**
	 * Adds a RandomAccessFile beside the stream for formats that rewrite earlier bytes. Both can
	 * be set only once.
	 */
	abstract class RandomOutputHandlingEncodeThread extends OutputHandlingEncodeThread {
		protected RandomAccessFile raf_;

		public void setOutputStream(OutputStream os, RandomAccessFile raf) {
			super.setOutputStream(os);

			// The stream is set before this check, so a second call throws only after the
			// superclass has already refused.
			if (raf_ != null) throw new RuntimeException("random access file can't be re-set");
			raf_ = raf;
		}

		@Override
		public void close() {
			// The stream closes first so its buffered bytes are written before the file handle is
			// closed.
			super.close();
			IOUtils.closeQuietly(raf_);
			raf_ = null;
		}
	}

	/**
	 * Base for encoders that write through an OutputStream that file_init supplies.
	 */
	abstract class OutputHandlingEncodeThread extends EncodeThread {
		protected OutputStream os_;

		public void setOutputStream(OutputStream os) {
			// Setting the stream twice throws, so each instance writes to one file only.
			if (os_ != null) throw new RuntimeException("output stream can't be re-set");
			os_ = os;
		}

		public void close() {
			IOUtils.closeQuietly(os_);
			os_ = null;
		}

		/**
		 * Throws NullPointerException after close, which sets os_ to null.
		 */
		public void flush() throws IOException {
			os_.flush();
		}
	}
}
