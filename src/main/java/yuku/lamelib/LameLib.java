/*
 * Wraps a native MP3 encoder. The constructor loads the "lamelib" library through ReLinker, then
 * calls lame_init to get a native handle kept in gf. Each instance method forwards its arguments,
 * with that handle first, to a static native function and returns the native int result unchanged.
 * All native methods are static and take the handle explicitly, so the instance only supplies gf.
 */
package yuku.lamelib;

import android.content.Context;
import android.util.Log;

import com.getkeepsafe.relinker.ReLinker;

public class LameLib {
	private static final String TAG = "LameLib";

	public LameLib(Context context, ReLinker.Logger relinkerLogger) {
		// Loading must come before lame_init, because the native methods are bound from this
		// library; calling one first fails with UnsatisfiedLinkError.
		ReLinker.log(relinkerLogger).loadLibrary(context, "lamelib");

		gf = lame_init();
		// A zero handle means native init failed; throwing here means no instance can hold an
		// unusable handle.
		if (gf == 0) {
			throw new RuntimeException("gf == 0");
		}

		Log.i(TAG, "Init successful: 0x" + Long.toHexString(gf));
	}

	/**
	 * Native handle from lame_init, set once in the constructor and passed as the first argument
	 * of every native call.
	 */
	private long gf;

	public int init_params() {
		return lame_init_params(gf);
	}

	public int encode_buffer(short[] buffer_l, short[] buffer_r, int nsamples, byte[] mp3buf, int mp3buf_size) {
		return lame_encode_buffer(gf, buffer_l, buffer_r, nsamples, mp3buf, mp3buf_size);
	}

	public int encode_buffer_interleaved(short[] pcm, int nsamples, byte[] mp3buf, int mp3buf_size) {
		return lame_encode_buffer_interleaved(gf, pcm, nsamples, mp3buf, mp3buf_size);
	}

	public int encode_flush(byte[] mp3buf, int mp3buf_size) {
		return lame_encode_flush(gf, mp3buf, mp3buf_size);
	}

	public int close() {
		return lame_close(gf);
	}

	public int set_num_channels(int channels) {
		return lame_set_num_channels(gf, channels);
	}

	public int set_in_samplerate(int rate) {
		return lame_set_in_samplerate(gf, rate);
	}

	public int set_out_samplerate(int rate) {
		return lame_set_out_samplerate(gf, rate);
	}

	public int set_brate(int brate) {
		return lame_set_brate(gf, brate);
	}

	/* Initialize */
	public static native long lame_init();

	public static native int lame_set_num_channels(long gfp, int channels);

	public static native int lame_set_in_samplerate(long gfp, int sample);

	public static native int lame_set_out_samplerate(long gfp, int sample);

	public static native int lame_set_brate(long gfp, int brate);

	public static native int lame_init_params(long gfp);

	public static native int lame_encode_buffer(long gfp, short[] buffer_l, short[] buffer_r, int nsamples, byte[] mp3buf, int mp3buf_size);

	public static native int lame_encode_buffer_interleaved(long gfp, short[] pcm, int nsamples, byte[] mp3buf, int mp3buf_size);

	public static native int lame_encode_flush(long gfp, byte[] mp3buf, int mp3buf_size);

	/* Clean up */
	public static native int lame_close(long gfp);
}
