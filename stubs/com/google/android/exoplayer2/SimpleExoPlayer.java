// Stand-in for ExoPlayer 2.x's SimpleExoPlayer: a clock-driven player whose duration comes from jaudiotagger.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;

import java.io.File;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements Player {
	final Handler handler;
	final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
	int state = STATE_IDLE;
	boolean playWhenReady;
	long durationMs = C.TIME_UNSET;
	long basePositionMs;
	long baseTimeMs;
	PlaybackParameters playbackParameters = new PlaybackParameters(1f, 1f);
	int audioStreamType;
	final Runnable ender = () -> {
		rebase();
		if (basePositionMs >= durationMs) {
			changeState(STATE_ENDED, durationMs);
		} else {
			scheduleEnd();
		}
	};

	SimpleExoPlayer() {
		final Looper looper = Looper.myLooper();
		handler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	public void addListener(final EventListener listener) {
		listeners.add(listener);
	}

	public void removeListener(final EventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The duration is read synchronously on the calling thread from the audio header with
	 * jaudiotagger; ExoPlayer instead loads and decodes the media on its own loading thread, and
	 * this stub plays no sound.
	 */
	public void prepare(final ExtractorMediaSource source) {
		stop();
		handler.post(() -> changeState(STATE_BUFFERING, C.TIME_UNSET));
		try {
			final AudioHeader header = AudioFileIO.read(new File(source.uri.getPath())).getAudioHeader();
			final double seconds = header.getPreciseTrackLength();
			final long duration = Math.round((seconds > 0 ? seconds : header.getTrackLength()) * 1000);
			handler.post(() -> changeState(STATE_READY, duration));
		} catch (Exception e) {
			final ExoPlaybackException error = new ExoPlaybackException(e);
			handler.post(() -> {
				changeState(STATE_IDLE, C.TIME_UNSET);
				for (final EventListener listener : listeners) {
					listener.onPlayerError(error);
				}
			});
		}
	}

	public void stop() {
		handler.removeCallbacksAndMessages(null);
		state = STATE_IDLE;
		durationMs = C.TIME_UNSET;
		basePositionMs = 0;
	}

	public void release() {
		stop();
		listeners.clear();
	}

	public int getPlaybackState() {
		return state;
	}

	public boolean getPlayWhenReady() {
		return playWhenReady;
	}

	public void setPlayWhenReady(final boolean playWhenReady) {
		rebase();
		this.playWhenReady = playWhenReady;
		scheduleEnd();
	}

	public long getDuration() {
		return durationMs;
	}

	public long getCurrentPosition() {
		if (state != STATE_READY || !playWhenReady) {
			return basePositionMs;
		}
		// No audio is decoded here: the position is only projected from the uptime clock times the
		// playback speed.
		final long position = basePositionMs + (long) ((SystemClock.uptimeMillis() - baseTimeMs) * playbackParameters.speed);
		return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
	}

	public void seekTo(final long positionMs) {
		rebase();
		basePositionMs = Math.max(0, durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
		scheduleEnd();
	}

	public PlaybackParameters getPlaybackParameters() {
		return playbackParameters;
	}

	public void setPlaybackParameters(final PlaybackParameters playbackParameters) {
		rebase();
		this.playbackParameters = playbackParameters;
		scheduleEnd();
	}

	/**
	 * Only stored here; ExoPlayer applies the stream type to its audio output.
	 */
	public void setAudioStreamType(final int audioStreamType) {
		this.audioStreamType = audioStreamType;
	}

	void rebase() {
		basePositionMs = getCurrentPosition();
		baseTimeMs = SystemClock.uptimeMillis();
	}

	void scheduleEnd() {
		handler.removeCallbacks(ender);
		if (state == STATE_READY && playWhenReady && durationMs != C.TIME_UNSET) {
			handler.postDelayed(ender, (long) Math.ceil((durationMs - basePositionMs) / playbackParameters.speed));
		}
	}

	void changeState(final int newState, final long duration) {
		rebase();
		state = newState;
		durationMs = duration;
		scheduleEnd();
		for (final EventListener listener : listeners) {
			listener.onPlayerStateChanged(playWhenReady, newState);
		}
	}
}
