/*
 * Builds the text of a diagnostics e-mail and a zipped log attachment for it. generateBody joins
 * localized introduction strings with sections for package and build details, application flags,
 * stored preferences, storage mounts and the native library folder, each filled by one helper that
 * appends to or returns text. The mount section records a failed: line and the application-info
 * section only logs, so neither aborts the body, while getBuildAndVersion rethrows a missing
 * package as a RuntimeException. generateAppLogAttachment stands apart: it writes the in-memory
 * log entries and recent log files into one zip in the external cache directory and returns that
 * file, or null on I/O failure.
 */
package yuku.perekammp3.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.hiqrecorder.free.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

import yuku.afw.storage.Preferences;
import yuku.androidcrypto.DigestType;
import yuku.androidcrypto.Digester;
import yuku.capjempol.HitungCapJempol;

public class DeviceInfoEmail {
	public static final String TAG = DeviceInfoEmail.class.getSimpleName();

	public static String generateBody(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append(context.getString(R.string.deviceinfo_email_body_main_1));
		sb.append(context.getString(R.string.deviceinfo_email_body_main_2));
		sb.append(context.getString(R.string.deviceinfo_email_body_main_3));
		sb.append(context.getString(R.string.deviceinfo_email_body_main_4));
		sb.append(context.getString(R.string.deviceinfo_email_body_main_5));
		sb.append(context.getString(R.string.deviceinfo_email_body_main_6));
		sb.append("=======================\n");
		sb.append(context.getString(R.string.deviceinfo_email_body_dump_1));
		sb.append("-----------------------\n");
		sb.append(getBuildAndVersion(context));
		sb.append("-----------------------\n");
		dumpApplicationInfo(context, sb);
		sb.append("-----------------------\n");
		sb.append(dumpSettingsExceptSensitive());
		sb.append("-----------------------\n");
		dumpMountAndEnvironment(sb);
		sb.append("-----------------------\n");
		dumpNativeLib(context, sb);
		sb.append("=======================\n");
		return sb.toString();
	}

	/**
	 * Appends storage paths from Environment, then the raw lines of /proc/mounts and of the df
	 * command, dropping lines that contain /asec/ in both. Each reading has its own try, so a
	 * failure in one adds a failed: line and the other still runs.
	 */
	private static void dumpMountAndEnvironment(StringBuilder sb) {
		sb.append("ext state = ").append(Environment.getExternalStorageState()).append('\n');
		sb.append("data dir = ").append(Environment.getDataDirectory()).append('\n');
		sb.append("ext dir = ").append(Environment.getExternalStorageDirectory()).append('\n');
		sb.append("root dir = ").append(Environment.getRootDirectory()).append('\n');

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/mounts"), "utf-8"));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains("/asec/")) continue;

				sb.append(line).append('\n');
			}

			br.close();
		} catch (Exception e) {
			sb.append("failed: ").append(e.getMessage()).append('\n');
		}

		try {
			// Stderr is merged into stdout so df error messages land in the dump, and the output
			// is read to the end before waitFor so the process cannot stall on a full pipe.
			Process proc = new ProcessBuilder("df").redirectErrorStream(true).start();
			BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains("/asec/")) continue;

				sb.append(line).append('\n');
			}
			br.close();
			proc.waitFor();
		} catch (Exception e) {
			sb.append("failed: ").append(e.getMessage()).append('\n');
		}
	}

	/**
	 * Lists the native library directory with each file's name, size in bytes and the first 8 hex
	 * digits of its MD5, printing null when no hash comes back; listFiles returns null when the
	 * path is not a readable directory, shown as contents: null.
	 */
	private static void dumpNativeLib(Context context, StringBuilder sb) {
		ApplicationInfo ai = context.getApplicationInfo();
		File libDir = new File(ai.nativeLibraryDir);

		sb.append("lib dir = ").append(libDir.getAbsolutePath()).append('\n');

		File[] children = libDir.listFiles();
		if (children == null) {
			sb.append("contents: ").append("null").append('\n');
		} else {
			sb.append("contents: ").append(children.length).append('\n');
			for (File child : children) {
				byte[] hash = Digester.digestFile(DigestType.MD5, child);
				sb.append("- ").append(child.getName()).append(' ').append(child.length()).append(' ').append(hash == null? "null": Digester.toHex(hash).substring(0, 8)).append('\n');
			}
		}
	}

	/**
	 * On NameNotFoundException the lookup fails before anything is appended, so the body gets no
	 * flags line, only the separators around it.
	 */
	private static void dumpApplicationInfo(Context context, StringBuilder sb) {
		final PackageManager pm = context.getPackageManager();

		try {
			final ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);

			sb.append("Application info flags: 0x");
			{
				int flag = ai.flags;
				sb.append(Integer.toHexString(flag));

				// names and values are parallel arrays: names[i] labels the bit values[i], so both
				// must be edited together and kept the same length and order.
				String[] names = {"FLAG_DEBUGGABLE", "FLAG_EXTERNAL_STORAGE", "FLAG_INSTALLED", "FLAG_IS_DATA_ONLY", "FLAG_STOPPED", "FLAG_SYSTEM", "FLAG_UPDATED_SYSTEM_APP", "FLAG_VM_SAFE_MODE", "FLAG_ALLOW_BACKUP"};
				int[] values = {ApplicationInfo.FLAG_DEBUGGABLE, ApplicationInfo.FLAG_EXTERNAL_STORAGE, ApplicationInfo.FLAG_INSTALLED, ApplicationInfo.FLAG_IS_DATA_ONLY, ApplicationInfo.FLAG_STOPPED, ApplicationInfo.FLAG_SYSTEM, ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, ApplicationInfo.FLAG_VM_SAFE_MODE, ApplicationInfo.FLAG_ALLOW_BACKUP};
				for (int i = 0; i < values.length; i++) {
					if ((values[i] & flag) != 0) {
						sb.append(' ');
						sb.append(names[i]);
					}
				}
			}
			sb.append('\n');
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.e(TAG, "NameNotFoundException exception", e);
		}
	}

	/**
	 * Writes applog.zip in the external cache directory. Its entry applog.txt holds every AppLog
	 * entry as timestamp, priority letter, tag and message, followed by a stack trace when one is
	 * attached; up to five files from the logs subfolder then become entries of their own. Any
	 * IOException is logged and null is returned.
	 */
	public static File generateAppLogAttachment(Context context) {
		List<AppLog.Entry> entries = AppLog.getEntries();

		File cacheDir = context.getExternalCacheDir();
		File targetFile = new File(cacheDir, "applog.zip");
		try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(targetFile))) {
			zo.putNextEntry(new ZipEntry("applog.txt"));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
			Date date = new Date();
			// Indexed by Android log priority, so 2 to 7 map to V, D, I, W, E and A; values
			// outside 0 to 8 print as ? instead.
			final char[] priority_to_char = new char[] {'0', '1', 'V', 'D', 'I', 'W', 'E', 'A', '8'};
			PrintWriter pw = new PrintWriter(new PrintStream(zo, false, "utf-8"));
			for (int i = 0, len = entries.size(); i < len; i++) {
				AppLog.Entry entry = entries.get(i);
				date.setTime(entry.timestamp);
				pw.print(sdf.format(date));
				pw.print(' ');
				pw.print(entry.priority >= 0 && entry.priority <= 8? priority_to_char[entry.priority]: '?');
				pw.print(' ');
				pw.print(entry.tag);
				pw.print(':');
				pw.print(' ');
				pw.println(entry.msg);
				if (entry.ex != null) {
					pw.print("ex ");
					entry.ex.printStackTrace(pw);
				}
			}
			// Pushes buffered log text into applog.txt before any further putNextEntry; without it
			// the text would land in a later entry.
			pw.flush();

			File loggingDir = context.getExternalCacheDir();
			if (loggingDir != null) {
				loggingDir = new File(loggingDir, "logs");
				if (loggingDir.exists()) {
					File[] files = loggingDir.listFiles();
					if (files != null && files.length > 0) {
						// Newest first; signum keeps the long difference of two timestamps within
						// -1..1, since a plain int cast of a large difference could flip its sign.
						Arrays.sort(files, (lhs, rhs) -> Long.signum(rhs.lastModified() - lhs.lastModified()));
						// Only the five newest files are considered, and a skipped oversized file
						// still counts toward the five, so fewer may be added.
						for (int i = 0, len = Math.min(files.length, 5); i < len; i++) {
							File file = files[i];

							// don't include files larger than 2,000,000 bytes
							if (file.length() <= 2_000_000L) {
								zo.putNextEntry(new ZipEntry(file.getName()));
								// Commons IO copies the file's bytes into the entry just opened,
								// leaving the zip stream open for the next one.
								FileUtils.copyFile(file, zo);
							}
						}
					}
				}
			}

			zo.closeEntry();
			zo.close();

			return targetFile;

		} catch (IOException e) {
			AppLog.e(TAG, "Error in creating applog.zip", e);
			return null;
		}
	}

	/**
	 * Returns key=value lines for the package, build and OS. The package is the app's own, so
	 * NameNotFoundException is rethrown unchecked. lastUpdateTime is passed as a long, which
	 * DateFormat.format accepts as milliseconds since the epoch.
	 */
	public static String getBuildAndVersion(Context context) {
		PackageInfo pi;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

		return "app.packageName=" + pi.packageName + "\n"
			+ "app.versionCode=" + pi.versionCode + "\n"
			+ "app.versionName=" + pi.versionName + "\n"
			+ "app.commitHash=" + context.getString(R.string.last_commit_hash) + "\n"
			+ "app.dist=" + context.getString(R.string.build_dist) + "\n"
			+ "app.firstInstallTime=" + sdf.format(new Date(pi.firstInstallTime)) + "\n"
			+ "app.lastUpdateTime=" + sdf.format(pi.lastUpdateTime) + "\n"
			+ getCapJempol(context)
			+ "app.debug=false\n"
			+ "build.board=" + Build.BOARD + "\n"
			+ "build.brand=" + Build.BRAND + "\n"
			+ "build.cpu_abi=" + Build.CPU_ABI + "\n"
			+ "build.cpu_abi2=" + Build.CPU_ABI2 + "\n"
			+ "build.device=" + Build.DEVICE + "\n"
			+ "build.display=" + Build.DISPLAY + "\n"
			+ "build.fingerprint=" + Build.FINGERPRINT + "\n"
			+ "build.host=" + Build.HOST + "\n"
			+ "build.id=" + Build.ID + "\n"
			+ "build.model=" + Build.MODEL + "\n"
			+ "build.product=" + Build.PRODUCT + "\n"
			+ getSupportedAbiLists()
			+ "build.tags=" + Build.TAGS + "\n"
			+ "build.type=" + Build.TYPE + "\n"
			+ "version.sdk_int=" + Build.VERSION.SDK_INT + "\n"
			+ "version.release=" + Build.VERSION.RELEASE + "\n"
			+ "version.incremental=" + Build.VERSION.INCREMENTAL + "\n"
		;
	}

	private static String getSupportedAbiLists() {
		// SUPPORTED_ABIS and its 32-bit and 64-bit lists exist only from API 21, so older devices
		// get an empty string and no lines.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return "";

		return "build.supported_abis=" + Arrays.toString(Build.SUPPORTED_ABIS) + "\n"
			+ "build.supported_32_bit_abis=" + Arrays.toString(Build.SUPPORTED_32_BIT_ABIS) + "\n"
			+ "build.supported_64_bit_abis=" + Arrays.toString(Build.SUPPORTED_64_BIT_ABIS) + "\n";
	}

	private static String getCapJempol(Context context) {
		return "app.capjempol=" + HitungCapJempol.hitung(context) + "\n";
	}

	/**
	 * Returns all preferences as key = (Type) value lines sorted by key. Keys containing uniqueId
	 * are omitted, values over 2000 characters are cut to 2000 plus a truncated marker, values
	 * under keys ending in _secret are masked, and a null value prints as (null).
	 */
	public static String dumpSettingsExceptSensitive() {
		StringBuilder sb = new StringBuilder();
		Map<String, ?> settings = Preferences.getAll();
		List<String> keys = new ArrayList<>(settings.keySet());
		Collections.sort(keys);
		for (String key : keys) {
			if (key.contains("uniqueId")) continue;

			Object value = settings.get(key);
			sb.append(key);
			sb.append(" = ");
			if (value == null) {
				sb.append("(null)");
			} else {
				String valueStr = value.toString();
				if (valueStr.length() > 2000) {
					valueStr = valueStr.substring(0, 2000) + " (truncated)";
				}
				if (key.endsWith("_secret")) {
					// Masking runs after truncation, so the marker is starred too; the dot matches
					// every character except line terminators, so abc becomes *** while newlines
					// stay.
					valueStr = valueStr.replaceAll(".", "*");
				}
				// The type comes from the stored object, giving lines such as key = (Boolean)
				// true.
				sb.append('(').append(value.getClass().getSimpleName()).append(") ");
				sb.append(valueStr);
			}
			sb.append('\n');
		}

		return sb.toString();
	}
}
