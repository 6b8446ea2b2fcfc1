// Stand-in for ExoPlayer 2.x's ExtractorMediaSource and its Factory: the URI of the file to play.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource {
	public final Uri uri;

	ExtractorMediaSource(final Uri uri) {
		this.uri = uri;
	}

	public static final class Factory {
		public Factory(final DataSource.Factory dataSourceFactory) {
		}

		public ExtractorMediaSource createMediaSource(final Uri uri) {
			return new ExtractorMediaSource(uri);
		}
	}
}
