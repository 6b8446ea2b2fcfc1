package yuku.perekammp3;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import static org.robolectric.Shadows.shadowOf;

/** Shared test setup: what the system and the user would do around the app. */
public final class TestSupport {
	private TestSupport() {}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Stands for the user's tap on "Allow" in the system's permission dialog. */
	public static void grantPermissions() {
		shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Creates the service as the system would, and hands its binder to whoever binds with this intent. */
	public static <T extends Service> T createBoundService(Class<T> c, Intent intent) {
		final T service = Robolectric.buildService(c, intent).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), c), service.onBind(intent));
		return service;
	}

	/**
	 * Feeds the microphone with a sine wave of the given frequency per channel (16-bit,
	 * interleaved), paced like a real microphone at the given sample rate.
	 */
	public static void feedMicrophone(final int rate, final double... hzPerChannel) {
		final long[] index = {0};
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				for (int i = 0; i < size; i++, index[0]++) {
					final int ch = (int) (index[0] % hzPerChannel.length);
					final long frame = index[0] / hzPerChannel.length;
					data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * hzPerChannel[ch] * frame / rate));
				}
				try {
					Thread.sleep(1000L * size / hzPerChannel.length / rate);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	public static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
