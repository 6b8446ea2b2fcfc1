package yuku.perekammp3.model;

import android.media.AudioFormat;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * Recording parameters, passed between components as a Parcelable.
 */
public class RecordSettings implements Parcelable {
	public enum QualityKind {
		bitrate,
		bitrate_aac,
		vorbis_quality,
		none,
	}

	/**
	 * prefValue is the string stored in preferences ("3" is unused). Changing an existing value
	 * makes saved settings resolve to a different type.
	 */
	public enum FileType {
		mp3("mp3", "audio/mpeg", false, false, "1", QualityKind.bitrate),
		wav("wav", "audio/wav", true, false, "2", QualityKind.none),
		flac("flac", "audio/flac", true, false, "4", QualityKind.none),
		ogg("ogg", "audio/ogg", false, false, "5", QualityKind.vorbis_quality),
		m4a("m4a", "audio/mp4", false, true, "6", QualityKind.bitrate_aac);

		public final String extension;
		public final String mimetype;
		public boolean needSeek;
		public boolean outputHandledByEncoder;
		public String prefValue;
		public QualityKind qualityKind;

		FileType(final String extension, final String mimetype, final boolean needSeek, final boolean outputHandledByEncoder, final String prefValue, final QualityKind qualityKind) {
			this.extension = extension;
			this.mimetype = mimetype;
			this.needSeek = needSeek;
			this.outputHandledByEncoder = outputHandledByEncoder;
			this.prefValue = prefValue;
			this.qualityKind = qualityKind;
		}

		/**
		 * A null or unknown prefValue falls back to wav.
		 */
		public static FileType fromPrefValue(final String prefValue) {
			for (final FileType ft : values()) {
				if (ft.prefValue.equals(prefValue)) {
					return ft;
				}
			}
			return wav; // default
		}

		public static String mimetype(final FileType fileType) {
			return fileType == null ? "audio/*" : fileType.mimetype;
		}

		/**
		 * Given filename, return the type that is compatible with the
		 * given filename.
		 */
		public static FileType guess(final String filename) {
			// Types are tried in declaration order. Each is matched on the exact suffix and then
			// on the US-lowercased name, so "A.MP3" gives mp3. An unmatched name returns null.
			for (final FileType ft : values()) {
				if (filename.endsWith("." + ft.extension)) {
					return ft;
				}
				if (filename.toLowerCase(Locale.US).endsWith("." + ft.extension)) {
					return ft;
				}
			}
			return null;
		}

		private static String allExtensionsPattern = null;

		/**
		 * Built once, then cached: "mp3|wav|flac|ogg|m4a".
		 */
		public static String allExtensionsPattern() {
			if (allExtensionsPattern != null) {
				return allExtensionsPattern;
			}
			final StringBuilder sb = new StringBuilder();
			for (final FileType ft : values()) {
				if (sb.length() != 0) {
					sb.append('|');
				}
				sb.append(ft.extension);
			}
			allExtensionsPattern = sb.toString();
			return allExtensionsPattern;
		}
	}

	/**
	 * A null or unrecognized type gives 0.
	 */
	public static int wakelockType_toInt(final String wakelockType) {
		if ("partial".equals(wakelockType)) return 1;
		if ("screenDim".equals(wakelockType)) return 2;
		if ("screenBright".equals(wakelockType)) return 3;
		return 0;
	}

	/**
	 * Name of the file to save
	 */
	public String filename;
	/**
	 * Type of the file to be encoded e.g. mp3
	 */
	public FileType filetype;
	/**
	 * Bitrate in Kbps e.g. 64, 96, 128, etc.
	 */
	public int bitrate;
	/**
	 * VORBIS quality, an integral number between -1 to 10
	 */
	public int vorbis_quality;
	/**
	 * Input sample rate in Hz e.g. 22050, 44100, etc.
	 */
	public int samplerate;
	/**
	 * Minimum required disk space in MB after recording before all recording should be stopped.
	 */
	public int minSpaceMb;
	/**
	 * Maximum recording duration before the trial expires.
	 */
	public int maxTrialRecordSeconds;
	/**
	 * Wake lock type, as returned by {@link #wakelockType_toInt(String)}.
	 */
	public int wakelockType;
	/**
	 * Buffer size multiplier, ratio of current buffer with the minimum buffer recommended by
	 * the system.
	 */
	public int bufferSizeMult;
	/**
	 * Gain multiplication, 1.0 = 100%, 1.5 = 150%
	 */
	public float gainMult;
	/**
	 * Source of audio, one of {@link android.media.MediaRecorder.AudioSource}
	 */
	public int audioSource;
	/**
	 * Number of channels, either
	 * {@link AudioFormat#CHANNEL_IN_MONO} or
	 * {@link AudioFormat#CHANNEL_IN_STEREO}
	 */
	public int channelConfig;
	/**
	 * Append to the existing (specified) filename.
	 */
	public boolean append;
	/**
	 * Sample rate of the output file.
	 * Same as samplerate if not resampling.
	 */
	public int outSamplerate;
	/**
	 * Duration of the existing file in ms.
	 * Only valid if append is true.
	 */
	public long existingDurationMs;
	/**
	 * Size of the existing file in bytes.
	 * Only valid if append is true.
	 */
	public long existingFileSize;
	/**
	 * Auto-stop recording in seconds.
	 */
	public int stopTimerSeconds;

	public RecordSettings() {
	}

	/**
	 * Samples are 16-bit: 2 bytes per mono frame, 4 per stereo frame. Any channelConfig other than
	 * stereo counts as mono.
	 */
	public int bytesPerAllChannelsSample() {
		return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 4 : 2;
	}

	public int shortsPerAllChannelsSample() {
		return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
	}

	/**
	 * For example, stereo at 44100 Hz gives 88200 shorts per second.
	 */
	public int shortsPerSecond() {
		return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 * samplerate : samplerate;
	}

	public int numChannels() {
		return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
	}

	/**
	 * Approximate output bytes per second; filetype must be non-null. wav stereo at 44100 Hz gives
	 * 2 × 2 × 44100 = 176400, and flac is three quarters of that, 132300. Bitrate types use kbps ×
	 * 128, so 128 kbps gives 16384.
	 */
	public long getActualByterate() {
		switch (filetype) {
			case wav: { // wav
				return 2 * numChannels() * samplerate;
			}
			case mp3: { // mp3
				return 128L * bitrate;
			}
			case ogg: { // ogg
				return 128L * getApproxVorbisBitrate();
			}
			case flac: { // flac, approx 3/4 of wav
				return (long) (0.75 * 2 * numChannels() * samplerate);
			}
			case m4a: {
				return 128L * bitrate;
			}
		}
		return -1;
	}

	/**
	 * Return approximate bitrate in kbps.
	 */
	private long getApproxVorbisBitrate() {
		// A quality outside -1 to 10 gives 128 kbps.
		switch (vorbis_quality) {
			case -1: return 50;
			case 0: return 68;
			case 1: return 84;
			case 2: return 102;
			case 3: return 121;
			case 4: return 139;
			case 5: return 174;
			case 6: return 214;
			case 7: return 256;
			case 8: return 292;
			case 9: return 356;
			case 10: return 505;
		}
		return 128;
	}

	@Override public String toString() {
		return "RecordSettings{" +
				"filename='" + filename + '\'' +
				", filetype=" + filetype +
				", bitrate=" + bitrate +
				", vorbis_quality=" + vorbis_quality +
				", samplerate=" + samplerate +
				", minSpaceMb=" + minSpaceMb +
				", maxTrialRecordSeconds=" + maxTrialRecordSeconds +
				", wakelockType=" + wakelockType +
				", bufferSizeMult=" + bufferSizeMult +
				", gainMult=" + gainMult +
				", audioSource=" + audioSource +
				", channelConfig=" + channelConfig +
				", append=" + append +
				", outSamplerate=" + outSamplerate +
				", existingDurationMs=" + existingDurationMs +
				", existingFileSize=" + existingFileSize +
				", stopTimerSeconds=" + stopTimerSeconds +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fields must be read in exactly the order and types written by writeToParcel. filetype comes
	 * back by ordinal, so reordering the FileType constants changes what a parcel decodes to.
	 */
	public RecordSettings(final Parcel in) {
		filename = in.readString();
		filetype = FileType.values()[in.readInt()];
		bitrate = in.readInt();
		vorbis_quality = in.readInt();
		samplerate = in.readInt();
		minSpaceMb = in.readInt();
		maxTrialRecordSeconds = in.readInt();
		wakelockType = in.readInt();
		bufferSizeMult = in.readInt();
		gainMult = in.readFloat();
		audioSource = in.readInt();
		channelConfig = in.readInt();
		append = in.readByte() != 0;
		outSamplerate = in.readInt();
		existingDurationMs = in.readLong();
		existingFileSize = in.readLong();
		stopTimerSeconds = in.readInt();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(filename);
		// filetype must be non-null here; it is written as its ordinal.
		dest.writeInt(filetype.ordinal());
		dest.writeInt(bitrate);
		dest.writeInt(vorbis_quality);
		dest.writeInt(samplerate);
		dest.writeInt(minSpaceMb);
		dest.writeInt(maxTrialRecordSeconds);
		dest.writeInt(wakelockType);
		dest.writeInt(bufferSizeMult);
		dest.writeFloat(gainMult);
		dest.writeInt(audioSource);
		dest.writeInt(channelConfig);
		dest.writeByte((byte) (append ? 1 : 0));
		dest.writeInt(outSamplerate);
		dest.writeLong(existingDurationMs);
		dest.writeLong(existingFileSize);
		dest.writeInt(stopTimerSeconds);
	}

	public static final Creator<RecordSettings> CREATOR = new Creator<RecordSettings>() {
		@Override
		public RecordSettings createFromParcel(final Parcel in) {
			return new RecordSettings(in);
		}

		@Override
		public RecordSettings[] newArray(final int size) {
			return new RecordSettings[size];
		}
	};
}
