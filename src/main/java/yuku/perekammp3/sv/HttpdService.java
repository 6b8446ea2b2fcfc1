/*
 * Runs a NanoHTTPD server on port 7112 that shares the recording directory: the root path renders
 * an HTML list of recordings from a raw template, and other paths stream the named file as a
 * download. onStartCommand creates the server, posts an ongoing notification, starts the server
 * and then takes a partial wake lock and a high-performance Wi-Fi lock. onDestroy stops the
 * server, releases the locks and cancels the notification. Every status change is broadcast
 * locally, and bound clients reach the instance through getService(IBinder) to read getStatus or
 * getIpAddresses.
 */
package yuku.perekammp3.sv;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.hiqrecorder.free.R;

import fi.iki.elonen.NanoHTTPD;

import org.apache.http.conn.util.InetAddressUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import yuku.androidcrypto.Digester;
import yuku.perekammp3.App;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.WifiServerActivity;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.FilenameDisplay;
import yuku.perekammp3.util.Formats;
import yuku.perekammp3.util.RegisteredNotificationChannels;

public class HttpdService extends Service {
	static final String TAG = HttpdService.class.getSimpleName();

	/**
	 * The broadcast carries no extras, so receivers must call getStatus on a bound instance to
	 * learn the new state.
	 */
	public static final String ACTION_STATUS_CHANGED = HttpdService.class.getName() + ".action.STATUS_CHANGED";

	/**
	 * Both locks are non-null only between a successful start and onDestroy.
	 */
	PowerManager.WakeLock partialWakeLock;
	WifiManager.WifiLock wifiLock;
	Httpd httpd;

	HttpdStatus status = HttpdStatus.NOT_STARTED;

	public enum HttpdStatus {
		NOT_STARTED, RUNNING, STOPPED, ERROR,
	}

	/**
	 * Broadcasts on every call, even when the status has not changed.
	 */
	public void setStatus(final HttpdStatus status) {
		this.status = status;

		App.getLbm().sendBroadcast(new Intent(ACTION_STATUS_CHANGED));
	}

	/**
	 * Returns null for binders that did not come from this service.
	 */
	public static HttpdService getService(final IBinder binderObject) {
		if (binderObject instanceof HttpdBinder) {
			return ((HttpdBinder) binderObject).getService();
		}
		return null;
	}

	public HttpdStatus getStatus() {
		return status;
	}

	public IBinder onBind(final Intent intent) {
		return new HttpdBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setStatus(HttpdStatus.NOT_STARTED);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		super.onStartCommand(intent, flags, startId);
		// Repeated start commands reuse the existing server. After an ERROR httpd is null again, so
		// a later command tries anew.
		if (httpd != null) {
			return START_STICKY;
		}
		// The directory is read once here and serves for this server's whole lifetime.
		httpd = new Httpd(7112, U.getRecordingDir());
		try {
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, RegisteredNotificationChannels.INSTANCE.wifi_server(getApplication()));
			final PendingIntent goToActivity = PendingIntent.getActivity(this, 1, WifiServerActivity.createIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setSmallIcon(R.drawable.ic_stat_wifi_server);
			builder.setContentTitle(getString(R.string.wifi_server_notif_title));
			builder.setContentText(getString(R.string.wifi_server_notif_text));
			builder.setContentIntent(goToActivity);
			builder.setOngoing(true);
			final Notification notif = builder.build();
			final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// The tag "httpd" and id 1 must match the cancel calls in the failure branch and in
			// onDestroy.
			nm.notify("httpd", 1, notif);
		
			// Throws IOException if the socket cannot be bound, which skips lock acquisition and
			// RUNNING.
			httpd.start();
			// Locks are taken only after a successful start, so the failure branch has nothing to
			// release.
			acquireLocks();
			setStatus(HttpdStatus.RUNNING);
		} catch (IOException e) {
			AppLog.e(TAG, "@@onStartCommand", e);
			httpd = null;
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel("httpd", 1);
			setStatus(HttpdStatus.ERROR);
		}

		return START_STICKY;
	}

	/**
	 * Returns non-loopback IPv4 addresses ordered so that the interface most likely to be Wi-Fi
	 * comes first; an empty list is returned when nothing is found.
	 */
	public List<String> getIpAddresses() {
		final List<String> ipAddresses = new ArrayList<>();
		// May be null, in which case only the "wlan" name bonus affects ordering.
		final byte[] wifiManagerMacBytes = getWifiManagerMacBytes();

		AppLog.d(TAG, "Wifi manager mac address: " + Digester.toHex(wifiManagerMacBytes));

		try {
			final List<NetworkInterface> interfaces = enumToList(NetworkInterface.getNetworkInterfaces());
			if (interfaces != null) {
				// The value field starts at the int default 0 and lower values sort first. For
				// example, wlan0 with a hardware address equal to the Wi-Fi MAC scores -2-1 = -3,
				// an interface with no hardware address and another name scores 0, and eth0 with a
				// different address scores +1.
				class InterfaceComparer {
					NetworkInterface networkInterface;
					int value;

					int value(final NetworkInterface interf) {
						// if the network interface is wifi, then it is prioritized a lot
						{
							if (interf.getName() != null && interf.getName().startsWith("wlan")) {
								value -= 2;
							}
						}

						// if hw address is exactly wifimanager's mac addr byte, then it is prioritized
						if (wifiManagerMacBytes != null) {
							byte[] hwaddr = null;
							{
								try {
									hwaddr = interf.getHardwareAddress();
								} catch (SocketException e) {
									AppLog.e(TAG, "e", e);
								}
							}

							if (hwaddr != null) {
								if (Arrays.equals(hwaddr, wifiManagerMacBytes)) {
									value -= 1;
								} else {
									value += 1;
								}
							}
						}

						return value;
					}
				}

				final InterfaceComparer[] interfaceComparers = new InterfaceComparer[interfaces.size()];
				{
					for (int i = 0; i < interfaces.size(); i++) {
						final NetworkInterface interf = interfaces.get(i);
						interfaceComparers[i] = new InterfaceComparer();
						interfaceComparers[i].networkInterface = interf;
						// value() adds to the field rather than resetting it, so it must run
						// exactly once per instance.
						interfaceComparers[i].value = interfaceComparers[i].value(interf);
						// getHardwareAddress here is outside the inner try, so a SocketException
						// ends the whole listing in the outer catch with an empty result.
						AppLog.d(TAG, "- Interface: " + Digester.toHex(interf.getHardwareAddress()) + " " + interf.getName() + " value=" + interfaceComparers[i].value);

						for (final InetAddress addr : Collections.list(interf.getInetAddresses())) {
							AppLog.d(TAG, "  - Addr: " + addr.toString());
						}
					}
				}

				// sort using comparer
				Arrays.sort(interfaceComparers, (o1, o2) -> o1.value - o2.value);

				for (final InterfaceComparer pair : interfaceComparers) {
					for (final InetAddress addr : Collections.list(pair.networkInterface.getInetAddresses())) {
						if (addr.isLoopbackAddress()) {
							// skip
						} else {
							final String sAddr = addr.getHostAddress();
							// IPv6 addresses are dropped.
							final boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);

							if (isIPv4) {
								ipAddresses.add(sAddr);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			AppLog.d(TAG, "@@getIpAddresses", e);
		}
		return ipAddresses;
	}

	/**
	 * Looks up getMacAddress by reflection and returns null if the lookup or call throws or the
	 * result is not a String.
	 */
	private static String getMacAddress(final WifiInfo wifiInfo) {
		try {
			final Method method = WifiInfo.class.getMethod("getMacAddress");
			final Object result = method.invoke(wifiInfo);
			if (result instanceof String) {
				return (String) result;
			}
		} catch (Exception e) {
			AppLog.e(TAG, "reflection", e);
		}

		return null;
	}

	/**
	 * @return 6 bytes of mac address, or null if not found
	 */
	private byte[] getWifiManagerMacBytes() {
		final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		final String macAddress = wifiInfo != null ? getMacAddress(wifiInfo) : null;

		if (macAddress != null) {
			// XX:XX:XX:XX:XX:XX
			final String[] partsHex = macAddress.split(":");
			if (partsHex.length == 6) {
				byte[] res = new byte[6];
				for (int i = 0; i < res.length; i++) {
					res[i] = (byte) Integer.parseInt(partsHex[i], 16);
				}
				return res;
			}
		}

		return null;
	}

	/**
	 * A null enumeration maps to null, which the caller's null check turns into an empty result.
	 */
	static <T> List<T> enumToList(final Enumeration<T> enumeration) {
		return (enumeration == null) ? null : Collections.list(enumeration);
	}

	public void onDestroy() {
		super.onDestroy();
		AppLog.d(TAG, "@@onDestroy");
		// Only a created server needs teardown; STOPPED is broadcast either way.
		if (httpd != null) {
			httpd.stop();
			releaseLocks();
			httpd = null;

			final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.cancel("httpd", 1);
		}
		setStatus(HttpdStatus.STOPPED);
	}

	@SuppressLint("WakelockTimeout")
	void acquireLocks() {
		final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Wi-Fi Transfer (partial)");
		wakeLock.acquire();
		partialWakeLock = wakeLock;

		final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Wi-Fi Transfer (wifilock)");
		wifiLock.acquire();
		// Qualified to set the field rather than the local of the same name.
		HttpdService.this.wifiLock = wifiLock;
	}

	void releaseLocks() {
		// The null checks and resets make a second call harmless.
		if (partialWakeLock != null) {
			partialWakeLock.release();
			partialWakeLock = null;
		}

		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
	}

	class HttpdBinder extends Binder {
		public HttpdService getService() {
			return HttpdService.this;
		}
	}

	public static Intent createIntent() {
		return new Intent(yuku.afw.App.context, HttpdService.class);
	}

	class Httpd extends NanoHTTPD {
		private final File dir;

		public Httpd(final int port, final File dir) {
			super(port);
			this.dir = dir;
		}

		@Override
		@SuppressLint("ResourceType")
		public Response serve(final IHTTPSession session) {
			// get the file to be served
			String path = session.getUri();
			AppLog.d(TAG, "@@serve path=" + path);

			// An empty or bare slash path returns the listing page.
			if (U.equals(path, "") || U.equals(path, "/")) {
				final StringBuilder sb = new StringBuilder(8192);

				// Keeps only names with a recognised file type. listFiles returns null when the
				// directory is missing or unreadable, which shows the "no recordings" text.
				final File[] files = dir.listFiles((dir, name) -> RecordSettings.FileType.guess(name) != null);

				if (files == null || files.length <= 0) {
					sb.append(getString(R.string.wifi_server_no_recordings));
				} else {
					class Sorter {
						File file;
						long lastModified;
					}
					final Sorter[] sorters = new Sorter[files.length];
					for (int i = 0; i < files.length; i++) {
						sorters[i] = new Sorter();
						sorters[i].file = files[i];
						sorters[i].lastModified = files[i].lastModified();
					}

					// sort newest first
					Arrays.sort(sorters, (o1, o2) -> {
						if (o1.lastModified < o2.lastModified) return 1;
						if (o1.lastModified == o2.lastModified) return 0;
						return -1;
					});

					// One Date is reused for every row.
					final Date tempDate = new Date();

					for (final Sorter sorter : sorters) {
						tempDate.setTime(sorter.lastModified);
						final FilenameDisplay.FormatResult formatResult = FilenameDisplay.format(HttpdService.this, sorter.file.getName(), tempDate, false);

						// The href is the URL-encoded bare file name, relative to the root, so
						// following it requests "/name" and reaches the file branch below.
						sb.append(String.format("<div class='recording_item'><a href='%s'>%s %s</a> <span class='filesize'>%s %s</span></div><div class='line_thin'></div>%n",
							Uri.encode(sorter.file.getName()),
							formatResult.line1,
							formatResult.line2,
							Formats.formatOutputSize(HttpdService.this, sorter.file.length()),
							getExtension(sorter.file)
						));
					}
				}

				String res;
				{
					try {
						final InputStream template = getResources().openRawResource(R.raw.wifi_transfer_template);
						res = U.inputStreamUtf8ToString(template);
					} catch (final IOException e) {
						// On a read failure the message becomes the whole page, and the
						// placeholder replacements that follow find nothing to replace.
						res = "Should not happen: " + e.getMessage();
					}

					res = res.replace("{{page_title}}", getString(R.string.wifi_server_page_title, Build.MANUFACTURER + " " + Build.MODEL));
					res = res.replace("{{app_name}}", getString(R.string.app_name_branding));
					res = res.replace("{{brought_to_you}}",
						getString(
							R.string.wifi_server_page_brought_to_you_link,
							"<a href='https://play.google.com/store/apps/details?id=" + HttpdService.this.getPackageName() + "'>" + getString(R.string.app_name_branding) + "</a>"
						)
					);
					res = res.replace("{{recording_list_title}}", getString(R.string.wifi_server_page_recording_list_title));
					// The list HTML is substituted last, and replace accepts the StringBuilder as
					// a CharSequence.
					res = res.replace("{{recordings}}", sb);
				}

				return newFixedLengthResponse(Response.Status.OK, "text/html", res);
			} else if (path.equals("/favicon.ico")) {
				return newChunkedResponse(Response.Status.OK, "image/png", getResources().openRawResource(R.mipmap.ic_launcher));
			} else {
				// The request path is resolved against the recording directory.
				final File requestedFile = new File(dir, path);

				// refuse paths that leave the recording directory
				boolean insideDir;
				try {
					// The appended separator stops a sibling such as "Rec2" from matching the
					// prefix "Rec". A path that resolves to the directory itself also fails. For
					// example, with dir /sdcard/Rec, the request "/../x" resolves to /sdcard/x and
					// is refused.
					insideDir = requestedFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
				} catch (final IOException e) {
					insideDir = false;
				}
				if (!insideDir) {
					return newFixedLengthResponse(Response.Status.OK, "text/plain", requestedFile + " not found");
				}

				// Names with no known extension give a null type, which is passed on to mimetype
				// unchanged.
				final RecordSettings.FileType fileType = RecordSettings.FileType.guess(requestedFile.getName());

				try {
					FileInputStream fis = new FileInputStream(requestedFile);
					final Response response = newChunkedResponse(Response.Status.OK, RecordSettings.FileType.mimetype(fileType), fis);
					// The filename* form with the UTF-8'' prefix lets non-ASCII names reach the
					// browser percent-encoded.
					response.addHeader("Content-Disposition", "attachment; filename*=UTF-8''" + Uri.encode(requestedFile.getName()));
					return response;
				} catch (final FileNotFoundException e) {
					AppLog.e(TAG, "Cannot serve file because of file not found: " + requestedFile, e);
					return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", requestedFile + " not found");
				}
			}
		}
	}

	/**
	 * Returns the text after the last dot, for example "a.b.m4a" gives "m4a", "name." gives "",
	 * and a name without a dot gives "".
	 */
	String getExtension(final File file) {
		final int separator = file.getName().lastIndexOf('.');
		if (separator != -1) {
			return file.getName().substring(separator + 1);
		} else {
			return "";
		}
	}
}
