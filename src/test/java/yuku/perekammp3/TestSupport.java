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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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

	/** Delivers the screen's binding to the service as the system would, without running the main looper. */
	public static void deliverBinding(RekamActivity a, yuku.perekammp3.sv.RecordService rs) {
		a.serviceConnection.onServiceConnected(new ComponentName(app(), rs.getClass()), rs.onBind(yuku.perekammp3.sv.RecordService.intent()));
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

	/** Empties the upload tables: the app keeps one database helper per process, so they outlive a test here. */
	public static void clearUploadTables() throws Exception {
		final java.lang.reflect.Field helper = yuku.afw.storage.InternalDb.class.getDeclaredField("helper");
		helper.setAccessible(true);
		final android.database.sqlite.SQLiteDatabase db = ((android.database.sqlite.SQLiteOpenHelper) helper.get(yuku.perekammp3.storage.InternalDb.get())).getWritableDatabase();
		db.delete("UploadEntry", null, null);
		db.delete("FileIdentifier", null, null);
	}

	/**
	 * Forgets what the support library keeps per process from an earlier test's application: the
	 * JobIntentService work enqueuers and the FileProvider paths.
	 */
	public static void forgetSupportLibraryCaches() {
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(android.support.v4.app.JobIntentService.class, "sClassWorkEnqueuer").clear();
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(android.support.v4.content.FileProvider.class, "sCache").clear();
	}

	/**
	 * Sends each JobIntentService's enqueued work through startService, the support library's way
	 * before Android 8, where Robolectric records it: its JobScheduler keeps the job but drops the work.
	 */
	@SafeVarargs public static void routeJobWork(Class<? extends android.support.v4.app.JobIntentService>... services) throws Exception {
		final java.util.Map<ComponentName, Object> enqueuers = ReflectionHelpers.getStaticField(android.support.v4.app.JobIntentService.class, "sClassWorkEnqueuer");
		for (Class<?> c : services) {
			final ComponentName cn = new ComponentName(app(), c);
			enqueuers.put(cn, ReflectionHelpers.callConstructor(Class.forName("android.support.v4.app.JobIntentService$CompatWorkEnqueuer"), ClassParameter.from(android.content.Context.class, app()), ClassParameter.from(ComponentName.class, cn)));
		}
	}

	/**
	 * Runs the routed work of the service that has come so far on a worker thread, as
	 * JobIntentService does, waiting up to 5 s for some; returns how many ran. The main looper runs
	 * while the worker waits. The record of started services is cleared. As on Android, work for a
	 * service the manifest does not declare is refused and never runs, and once the work returns
	 * the service is destroyed and the bindings it still holds are dropped before they connect.
	 */
	public static int runJobWork(Class<? extends android.support.v4.app.JobIntentService> c) throws Exception {
		if (app().getPackageManager().resolveService(new Intent().setComponent(new ComponentName(app(), c)), 0) == null) throw new IllegalArgumentException("No such service " + c.getName());
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			idleMain();
			final java.util.List<Intent> works = new java.util.ArrayList<>();
			for (Intent i : shadowOf(app()).getAllStartedServices()) if (i.getComponent().getClassName().equals(c.getName())) works.add(i);
			if (works.isEmpty()) continue;
			shadowOf(app()).clearStartedServices();
			for (Intent work : works) {
				final Object service = Robolectric.buildService(c, work).create().get();
				final java.util.List<android.content.ServiceConnection> bound = new java.util.ArrayList<>(shadowOf(app()).getBoundServiceConnections());
				final Throwable[] thrown = {null};
				final Thread worker = new Thread(() -> {
					try {
						ReflectionHelpers.callInstanceMethod(service, "onHandleWork", ClassParameter.from(Intent.class, work));
					} catch (Throwable t) {
						thrown[0] = t;
					}
				});
				worker.start();
				while (worker.isAlive()) {
					if (worker.getState() == Thread.State.WAITING) idleMain();
					Thread.sleep(1);
				}
				if (thrown[0] != null) throw new RuntimeException(thrown[0]);
				final java.util.List<android.content.ServiceConnection> left = new java.util.ArrayList<>(shadowOf(app()).getBoundServiceConnections());
				left.removeAll(bound);
				idleMain();
				// each connection unbinds itself once connected; one that does so only now came too late
				left.retainAll(shadowOf(app()).getUnboundServiceConnections());
				if (!left.isEmpty()) throw new IllegalStateException(c.getName() + "'s binding connected after its work had returned");
			}
			return works.size();
		}
		return 0;
	}
}
