// Stand-in for ExoPlayer 2.x's DataSpec: the URI to open.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {
	public final Uri uri;

	public DataSpec(final Uri uri) {
		this.uri = uri;
	}
}
