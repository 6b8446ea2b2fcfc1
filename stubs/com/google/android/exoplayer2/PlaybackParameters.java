// Stand-in for ExoPlayer 2.x's PlaybackParameters: the playback speed (pitch is not kept).
package com.google.android.exoplayer2;

public final class PlaybackParameters {
	public final float speed;

	public PlaybackParameters(final float speed, final float pitch) {
		this.speed = speed;
	}
}
