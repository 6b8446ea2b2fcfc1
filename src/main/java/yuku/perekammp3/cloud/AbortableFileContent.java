/*
 * Wraps a local file as upload content for the Google HTTP client so that the upload can be
 * stopped partway. Each call to getInputStream opens a fresh stream on the file, and every read on
 * that stream first checks the shared aborted flag. Once abort() has set the flag, the next read
 * throws AbortedException instead of returning data.
 */
package yuku.perekammp3.cloud;

import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.util.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An extended {@link AbstractInputStreamContent} that can be aborted at any point even in the middle of reading file.
 */
public final class AbortableFileContent extends AbstractInputStreamContent {
	/**
	 * File being represented.
	 */
	private final File file;

	/**
	 * Volatile so that a write from abort() on one thread is seen by a thread that is reading.
	 * Nothing resets it, so after an abort every stream from this content fails on its next read.
	 */
	volatile boolean aborted = false;

	/**
	 * @param type mime type
	 */
	public AbortableFileContent(final String type, File file) {
		super(type);
		this.file = Preconditions.checkNotNull(file);
	}

	@Override
	public long getLength() {
		return file.length();
	}

	@Override
	public InputStream getInputStream() throws FileNotFoundException {
		// Each call starts a new stream at the beginning of the file, which is what lets
		// retrySupported report true.
		return new AbortableFileInputStream(file);
	}

	@Override
	public AbortableFileContent setType(String type) {
		return (AbortableFileContent)super.setType(type);
	}

	public void abort() {
		aborted = true;
	}

	@Override
	public boolean retrySupported() {
		return true;
	}

	static class AbortedException extends IOException {}

	class AbortableFileInputStream extends FileInputStream {
		public AbortableFileInputStream(final File file) throws FileNotFoundException {
			super(file);
		}

		@Override
		public int read() throws IOException {
			// The check runs only before a read starts, so a read already in progress finishes and
			// the abort takes effect on the following call.
			if (aborted) {
				throw new AbortedException();
			}
			return super.read();
		}

		@Override
		public int read(byte[] b) throws IOException {
			if (aborted) {
				throw new AbortedException();
			}
			return super.read(b);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (aborted) {
				throw new AbortedException();
			}
			return super.read(b, off, len);
		}
	}
}
