/*
 * Immutable holder for one filename, set in the constructor.
 */
package yuku.perekammp3.model;

public class RecordStatus {
	public final String filename;

	public RecordStatus(String filename) {
		this.filename = filename;
	}
}
