// Stand-in for ExoPlayer 2.x's FileDataSourceFactory: data sources over local files.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileDataSourceFactory implements DataSource.Factory {
	@Override
	public DataSource createDataSource() {
		return new DataSource() {
			Uri uri;

			@Override
			public long open(final DataSpec dataSpec) throws IOException {
				// Unlike ExoPlayer's source, this closes the file at once and keeps only its
				// length.
				try (RandomAccessFile file = new RandomAccessFile(dataSpec.uri.getPath(), "r")) {
					uri = dataSpec.uri;
					return file.length();
				}
			}

			@Override
			public Uri getUri() {
				return uri;
			}

			@Override
			public void close() {
				uri = null;
			}
		};
	}
}
