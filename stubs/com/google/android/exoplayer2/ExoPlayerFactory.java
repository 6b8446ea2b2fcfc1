// Stand-in for ExoPlayer 2.x's ExoPlayerFactory: makes the stand-in SimpleExoPlayer.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {
	public static SimpleExoPlayer newSimpleInstance(final Context context, final DefaultTrackSelector trackSelector) {
		return new SimpleExoPlayer();
	}
}
