/*
 * Wraps a SimpleExoPlayer behind the PlaybackActivity.PlayerStub interface and hands the service
 * to clients through a local binder. init must run first to create the player. Before that, most
 * stub methods throw IllegalStateException, while reset and setAudioStreamType quietly do nothing.
 * setDataSource prepares the player from a local file, start and pause toggle play-when-ready, and
 * onDestroy releases the player.
 */
package yuku.perekammp3.sv;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;

import java.io.File;
import java.io.IOException;

import yuku.afw.App;
import yuku.perekammp3.ac.PlaybackActivity;
import yuku.perekammp3.util.AppLog;

public class PlaybackService extends Service implements PlaybackActivity.PlayerStub {
	static final String TAG = PlaybackService.class.getSimpleName();

	SimpleExoPlayer player;

	/**
	 * Synchronized and idempotent, so later calls return without creating a second player. The
	 * other methods are not synchronized.
	 */
	public synchronized void init() {
		if (player != null) {
			return;
		}

		final DefaultTrackSelector trackSelector = new DefaultTrackSelector();
		player = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector);

	}

	@Override
	public void prepare() {
		// no op
	}

	@Override
	public void setDataSource(final File file) throws IOException {
		if (player == null) { throw new IllegalStateException("Not initted yet"); }
		final FileDataSourceFactory fdsf = new FileDataSourceFactory();
		DataSource fileDataSource = fdsf.createDataSource();
		DataSpec ds = new DataSpec(Uri.fromFile(file));
		// Opening the source first makes an unreadable file fail here with IOException, before the
		// player is prepared. Its URI then feeds the media source, and the source is closed.
		fileDataSource.open(ds);
		// The media source uses the same factory and reads the file again once the player prepares
		// it.
		ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(fdsf).createMediaSource(fileDataSource.getUri());
		fileDataSource.close();
		// Replaces any source prepared earlier.
		player.prepare(mediaSource);
	}

	public IBinder onBind(final Intent intent) {
		return new PlaybackBinder();
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}

	public static PlaybackService getService(final IBinder binderObject) {
		if (binderObject instanceof PlaybackBinder) {
			return ((PlaybackBinder) binderObject).getService();
		}
		return null;
	}

	class PlaybackBinder extends Binder {
		public PlaybackService getService() {
			return PlaybackService.this;
		}
	}

	public static Intent intent() {
		return new Intent(App.context, PlaybackService.class);
	}


	@Override
	public boolean isPlaying() {
		if (player == null) { throw new IllegalStateException("Not initted yet"); }
		// Returns false while buffering or ended, even when play-when-ready is set.
		return player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady();
	}

	@Override
	public long getCurrentPosition() {
		if (player == null) { throw new IllegalStateException("Not initted yet"); }
		return player.getCurrentPosition();
	}

	@Override
	public void seekTo(final long ms) {
		if (player == null) { throw new IllegalStateException("Not initted yet"); }
		player.seekTo(ms);
	}

	@Override
	public void pause() {
		if (player == null) { throw new IllegalStateException("Not initted yet"); }
		player.setPlayWhenReady(false);
	}

	@Override
	public void start() {
		if (player == null) { throw new IllegalStateException("Not initted yet"); }
		player.setPlayWhenReady(true);
	}

	@Override
	public long getDuration() {
		if (player == null) { throw new IllegalStateException("Not initted yet"); }
		// ExoPlayer returns C.TIME_UNSET while the duration is unknown.
		final long res = player.getDuration();
		AppLog.d(TAG, "Duration in ms: " + res);
		return res;
	}

	@Override
	public void reset() {
		if (null == player) {
			return;
		}
		// stop keeps the player instance for a later setDataSource; only onDestroy releases it.
		player.stop();
	}

	@Override
	public void setAudioStreamType(final int audioStreamType) {
		if (null == player) {
			return;
		}
		player.setAudioStreamType(audioStreamType);
	}

	@Override
	public void addListener(final Player.EventListener eventListener) {
		if (player == null) { throw new IllegalStateException("Not initted yet"); }
		player.addListener(eventListener);
	}

	@Override
	public void removeListener(final Player.EventListener eventListener) {
		if (player == null) { throw new IllegalStateException("Not initted yet"); }
		player.removeListener(eventListener);
	}

	@Override
	public float getSpeed() {
		if (player == null) { throw new IllegalStateException("Not initted yet"); }
		final PlaybackParameters playbackParams = player.getPlaybackParameters();
		// Falls back to normal speed, 1.
		if (playbackParams == null) return 1f;
		return playbackParams.speed;
	}

	@Override
	public void setSpeed(final float speed) {
		if (player == null) { throw new IllegalStateException("Not initted yet"); }
		// Pitch is fixed at 1, so 1.5 plays 50% faster without raising the pitch.
		player.setPlaybackParameters(new PlaybackParameters(speed, 1f));
	}
}
