/*
 * Reads a media file's duration by preparing a shared ExoPlayer on it and waiting until the player
 * is ready or fails. getDuration blocks on a latch that the listener releases, for at most 3
 * seconds; one player serves every call until release is called.
 */
package yuku.perekammp3.util

import android.app.Application
import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.FileDataSourceFactory
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class DurationGetter(application: Application) {
	private val player: SimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(application, DefaultTrackSelector())

	/**
	 * Get duration of the media file, blocking current thread until done, or 3 seconds max.
	 */
	@Throws(IOException::class, InterruptedException::class)
	fun getDuration(file: File): Long {
		val dataSourceFactory = FileDataSourceFactory()
		val fileDataSource = dataSourceFactory.createDataSource()
		// Opening first makes an unreadable file throw IOException before the player is touched;
		// this source supplies only the URI and is closed at the end.
		fileDataSource.open(DataSpec(Uri.fromFile(file)))
		val source: ExtractorMediaSource = ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(fileDataSource.uri)

		val latch = CountDownLatch(1)
		// Stays C.TIME_UNSET if neither callback fires within 3 seconds.
		var result = C.TIME_UNSET

		// Wait until the player is ready or has failed
		val listener = object : Player.DefaultEventListener() {
			override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
				if (playbackState == Player.STATE_READY) {
					result = player.duration
					latch.countDown()
				}
			}

			override fun onPlayerError(error: ExoPlaybackException) {
				super.onPlayerError(error)
				// On error the result is whatever duration the player reports at that moment.
				result = player.duration
				latch.countDown()
			}
		}

		player.addListener(listener)
		player.prepare(source)
		latch.await(3L, TimeUnit.SECONDS)
		// Removed so a later call's prepare does not fire this call's listener.
		player.removeListener(listener)

		fileDataSource.close()

		return result
	}

	/**
	 * Call this when done getting durations.
	 */
	fun release() {
		player.release()
	}
}
