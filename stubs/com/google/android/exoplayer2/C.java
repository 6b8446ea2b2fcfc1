// Stand-in for ExoPlayer 2.x's constants class C (only the unset-time marker).
package com.google.android.exoplayer2;

public final class C {
	public static final long TIME_UNSET = Long.MIN_VALUE + 1;
}
