/*
 * Plays one or more short 880 Hz tones on the notification stream from a single static AudioTrack
 * that is filled on first use. play schedules each beep on the main thread 300 ms apart, and each
 * beep rewinds and restarts that same track.
 */
package yuku.perekammp3.util

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper

object Beep {
    val track: AudioTrack by lazy {
        val audioTrack = AudioTrack(
            AudioManager.STREAM_NOTIFICATION,
            44100,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            8820 * 2,
            AudioTrack.MODE_STATIC
        )

        // 8820 samples at 44100 Hz is 0.2 s of tone, matching the 8820 * 2 byte buffer of 16-bit
        // mono samples.
        val beepMemory = ShortArray(8820)
        val beepFrequency = 880.0
        val amplitude = 32767.0

        for (i in beepMemory.indices) {
            val angle = i * 2.0 * Math.PI * beepFrequency / 44100.0
            beepMemory[i] = (Math.sin(angle) * amplitude).toInt().toShort()
        }

        audioTrack.write(beepMemory, 0, beepMemory.size)

        audioTrack
    }
    val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    @JvmStatic
    @JvmOverloads
    fun play(count: Int = 1) {
        // 13230 / 44100 * 1000 = 300 ms per slot, leaving 100 ms of silence after each 200 ms
        // tone; count 3 posts at 0, 300 and 600 ms, and count 0 posts nothing.
        val oneBeepDuration = 13230.0 / 44100 * 1000

        for (i in 0..<count) {
            handler.postDelayed({
                track.apply {
                    try {
                        stop()
                        setPlaybackHeadPosition(0)
                        play()
                    } catch (e: IllegalStateException) {
                        AppLog.e(this@Beep::class.java.simpleName, "While beeping", e)
                    }
                }
            }, (i * oneBeepDuration).toLong())
        }
    }
}
