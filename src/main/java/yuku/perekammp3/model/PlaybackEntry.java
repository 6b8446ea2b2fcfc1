/*
 * Holds one audio file shown in the playback list, along with its playback state, A-B repeat
 * state, selection flag and a link to the entry played next. Size and date are read from the file
 * on first request and then cached. A file identifier cache is kept beside the file and is cleared
 * whenever setFile replaces it.
 */
package yuku.perekammp3.model;

import java.io.File;
import java.util.Date;
import java.util.regex.Matcher;

import yuku.perekammp3.util.FilenameDisplay;

public class PlaybackEntry {
	public final RecordSettings.FileType guessedFileType;

	/**
	 * Normally you should not use this directly.
	 *
	 * If you need to access a file identifier of this file, you should
	 * retrieve it from {@link #getCachedFi()}.
	 */
	private File file;

	/**
	 * durationHasBeenCalculated is a separate flag from this sentinel value.
	 */
	public long durationInMs = Long.MIN_VALUE + 1; // means unknown
	public boolean durationHasBeenCalculated;
	/**
	 * -1 means the size has not been read yet; getSize fills it in.
	 */
	private long size = -1;
	private Date date;

	/** Android Listview adapter's id */
	public final long adapterId;
	public boolean selected;

	public static final int STATE_IDLE = 1;
	public static final int STATE_PLAYING = 2;
	public static final int STATE_PAUSED = 3;

	public static final int AB_STATE_A = 1;
	public static final int AB_STATE_B = 2;
	public static final int AB_STATE_AB = 3;

	public int state = STATE_IDLE;

	public int ab_state = AB_STATE_A;
	public long ab_offset_start_ms = 0;
	public long ab_offset_end_ms   = 0;

	/**
	 * Set by other code to chain entries for playing one after another.
	 */
	public PlaybackEntry nextToPlay;

	public File getFile() {
		return file;
	}

	public void setFile(final File file) {
		this.file = file;
		clearFileIdentifierCache();
	}

	/** forgets the cached file identifier */
	void clearFileIdentifierCache() {
		cachedFi = null;
		// Validity is tracked apart from the value, so setCachedFi(null) still counts as a cached
		// result.
		cachedFiIsValid = false;
	}

	private FileIdentifier cachedFi;

	private boolean cachedFiIsValid;


	public boolean hasCachedFi() {
		return cachedFiIsValid;
	}

	public FileIdentifier getCachedFi() {
		return cachedFi;
	}

	public void setCachedFi(final FileIdentifier fi) {
		cachedFi = fi;
		cachedFiIsValid = true;
	}

	/**
	 * The option matters only on the first call; later calls return the cached date whatever
	 * option is passed.
	 */
	public Date getDate(final FilenameDisplay.DisplayFilenamesAsOption displayFilenamesAsOption) {
		if (date == null) {
			date = retrieveDate(displayFilenamesAsOption);
		}
		return date;
	}

	private Date retrieveDate(final FilenameDisplay.DisplayFilenamesAsOption displayFilenamesAsOption) {
		// File.lastModified returns 0 for a missing file, so the fallback is then the epoch.
		Date res = new Date(file.lastModified());

		if (displayFilenamesAsOption != FilenameDisplay.DisplayFilenamesAsOption.guess) {
			return res;
		}

		final Matcher matcher = FilenameDisplay.originalTimestampMatcher.get();
		matcher.reset(file.getName());
		// Only in guess mode, and only when the whole file name matches; the modification date is
		// passed as the fallback.
		if (matcher.matches()) {
			return FilenameDisplay.guessDateFromFilename(matcher, res);
		}

		return res;
	}

	public PlaybackEntry(final File file, final long adapterId) {
		this.file = file;
		this.adapterId = adapterId;
		// guess returns null when no known extension matches, so guessedFileType can be null.
		this.guessedFileType = RecordSettings.FileType.guess(file.getName());
	}

	public long getSize() {
		// Read once; a missing file gives length 0, and that 0 is cached as the size.
		if (this.size == -1) {
			this.size = file.length();
		}
		return this.size;
	}
}
