/*
 * Reports free bytes on the file system holding a path, reusing the answer for five seconds per
 * path. One shared StatFs is restated while the path stays the same and rebuilt when it changes;
 * errors give -1, which is cached like any other value.
 */
package yuku.perekammp3.util;

import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;

import yuku.perekammp3.U;

public class FreeSpace {
	public static final String TAG = FreeSpace.class.getSimpleName();

	private static StatFs statfs;
	private static long cache_free;
	private static long cache_free_time;
	
	private static String lastPath;
	
	public static synchronized long getFreeSpace(String path) {
		if (cache_free_time != 0 && U.equals(lastPath, path)) {
			long now = SystemClock.elapsedRealtime();
			long interval = now - cache_free_time;
			// interval >= 0 stops a backwards-moving clock from extending the cache; results
			// younger than 5000 ms are reused.
			if (interval >= 0 && interval < 5000) return cache_free;
			
			// The timestamp is set before statting, so a failed stat also holds its -1 for five
			// seconds.
			cache_free_time = now;
		} else {
			cache_free_time = SystemClock.elapsedRealtime();
		}
		
		long result;
		try {
			if (statfs == null || !U.equals(lastPath, path)) {
				statfs = new StatFs(path);
			} else {
				statfs.restat(path);
			}
			
			long blocksize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statfs.getBlockSizeLong() : statfs.getBlockSize();
			long availableBlocks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statfs.getAvailableBlocksLong() : statfs.getAvailableBlocks();
			result = blocksize * availableBlocks;
		} catch (IllegalArgumentException e) {
			// Clearing statfs forces a fresh StatFs on the next call instead of a restat.
			statfs = null;
			result = -1;
		} catch (Exception e) {
			AppLog.e(TAG, "statfs eror ", e);
			result = -1;
		}
		// the cached answer, -1 included, belongs to this path
		lastPath = path;
		return cache_free = result;
	}
}
