/*
 * Plain snapshot of what the recorder screen shows: button states, duration, file name, disk
 * space, byte rate, peak level and a pending dialog. It has no logic; other code fills the fields,
 * and toString prints all of them for logging.
 */
package yuku.perekammp3.model;

public class RecordDisplay {
	public boolean bRecord_ev;
	public boolean bPause_ev;
	public boolean bStop_enabled;
	public boolean bPause_on;

	public long durationInSeconds;
	public String recordingFilename;
	public boolean filenameClickable;

	public long diskSpaceRemaining;
	public long currentRecordingSize;
	public long actualByterate;
	public int peak;

	public int dialogNonce;
	public String dialogMessage;

	@Override
	public String toString() {
		// String fields are wrapped in quotes, so a null file name prints as 'null'.
		return "RecordDisplay{" +
				"bRecord_ev=" + bRecord_ev +
				", bPause_ev=" + bPause_ev +
				", bStop_enabled=" + bStop_enabled +
				", bPause_on=" + bPause_on +
				", durationInSeconds=" + durationInSeconds +
				", recordingFilename='" + recordingFilename + '\'' +
				", filenameClickable=" + filenameClickable +
				", diskSpaceRemaining=" + diskSpaceRemaining +
				", currentRecordingSize=" + currentRecordingSize +
				", actualByterate=" + actualByterate +
				", peak=" + peak +
				", dialogNonce=" + dialogNonce +
				", dialogMessage='" + dialogMessage + '\'' +
				'}';
	}
}
