/*
 * Formats durations, byte sizes, free space and file names as short display strings. The numeric
 * formatters reuse one StringBuilder per thread from tmpstring, clearing it first and returning a
 * new String, so a result stays valid after later calls on the same thread. Unit labels come from
 * string resources through the given Context.
 */
package yuku.perekammp3.util;

import android.content.Context;

import com.hiqrecorder.free.R;

public class Formats {
	public static final ThreadLocal<StringBuilder> tmpstring = new ThreadLocal<StringBuilder>() {
		@Override protected StringBuilder initialValue() {
			return new StringBuilder();
		}
		
	};
	
	/**
	 * Examples: 5 gives 00:05, 65 gives 01:05, 3725 gives 1:02:05; hours are not zero-padded and
	 * have no upper limit.
	 */
	public static String formatDuration(long duration_in_seconds) {
		StringBuilder sb = tmpstring.get();
		sb.setLength(0);
		
		if (duration_in_seconds < 10) {
			sb.append("00:0").append(duration_in_seconds);
		} else if (duration_in_seconds < 60) {
			sb.append("00:").append(duration_in_seconds);
		} else if (duration_in_seconds < 3600) {
			long minutes = duration_in_seconds / 60;
			long seconds = duration_in_seconds - minutes * 60;
			
			if (minutes < 10) sb.append('0');
			sb.append(minutes).append(':');
			if (seconds < 10) sb.append('0');
			sb.append(seconds);
		} else {
			long hours = duration_in_seconds / 3600;
			long minutes = (duration_in_seconds - hours * 3600) / 60;
			long seconds = duration_in_seconds % 60;
			
			sb.append(hours).append(':');
			if (minutes < 10) sb.append('0');
			sb.append(minutes).append(':');
			if (seconds < 10) sb.append('0');
			sb.append(seconds);
		}
		
		return sb.toString();
	}
	
	public static String formatOutputSize(Context context, long size) {
		StringBuilder size_sb = tmpstring.get();
		size_sb.setLength(0);
		
		// Below 1,024,000 bytes the size is whole KB by integer division, so 1,500 bytes gives 1
		// KB; from there up to 1 MiB it prints 1.0 MB rather than 1000 or more KB.
		if (size < 1024000L) {
			size_sb.append(size / 1024).append(' ').append(context.getString(R.string.size_kb));
		} else if (size < 1048576L) {
			size_sb.append("1.0").append(' ').append(context.getString(R.string.size_mb));
		} else {
			// Truncates to one decimal: 1,572,864 bytes gives 15,728,640 / 1,048,576 = 15, then
			// 1.5 MB.
			float s = size * 10 / 1048576 / 10.f;
			size_sb.append(s).append(' ').append(context.getString(R.string.size_mb));
		}
		
		return size_sb.toString();
	}
	
	/** Formats the free bytes as megabytes or gigabytes. */
	public static String formatFreeSpaceBytesRemaining(Context context, long bytes_free) {
		// Shifting by 20 divides by 1,048,576 and drops partial megabytes; 1000 to 1023 MB print
		// as 1.0 GB, and 1536 MB gives 15360 / 1024 = 15, so 1.5 GB.
		long mega_free = (bytes_free >> 20);
		StringBuilder size_free = tmpstring.get();
		size_free.setLength(0);
		
		if (mega_free < 1000) {
			size_free.append(mega_free).append(' ').append(context.getString(R.string.size_mb));
		} else if (mega_free < 1024) {
			size_free.append("1.0 ").append(context.getString(R.string.size_gb));
		} else {
			float f = (mega_free * 10 / 1024) / 10.f;
			size_free.append(f).append(' ').append(context.getString(R.string.size_gb));
		}
		
		return size_free.toString();
	}
	
	/**
	 * Minutes are the floor of free bytes divided by the rate, then by 60;
	 * current_bytes_per_second must be non-zero, as long division by zero throws
	 * ArithmeticException. For example 125 minutes prints 2 with the hour unit and 5 with the
	 * minute unit, while 600 or more prints whole hours only.
	 */
	public static String formatFreeSpaceDurationRemaining(Context context, long free_space_bytes, long current_bytes_per_second) {
		int minutes = (int) (free_space_bytes / current_bytes_per_second / 60);
		if (minutes < 1) {
			return context.getString(R.string.duration_less_than_min);
		}
		
		StringBuilder free_duration = tmpstring.get();
		free_duration.setLength(0);
		
		if (minutes < 60) {
			free_duration.append(minutes).append(context.getString(R.string.duration_mins));
		} else if (minutes < 600) { // 60 <= minutes < (10 x 60)
			int hours = minutes / 60;
			free_duration.append(hours).append(context.getString(R.string.duration_h)).append(' ').append(minutes - hours * 60).append(context.getString(R.string.duration_m));
		} else {
			free_duration.append(minutes / 60).append(' ').append(context.getString(R.string.duration_hours));
		}
		
		return free_duration.toString();
	}
	
	/**
	 * Returns the part after the last slash, the whole string when there is none, and an empty
	 * string for null.
	 */
	public static String formatFilename(String name) {
		if (name == null) return "";
		int slash = name.lastIndexOf('/');
		if (slash == -1) return name;
		return name.substring(slash + 1);
	}
}
