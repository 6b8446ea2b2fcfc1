/*
 * Plain mutable holder of _id, filename_rel, filename_abs, size and sha1_partial.
 */
package yuku.perekammp3.model;

public class FileIdentifier {
	public long _id;
	public String filename_rel;
	public String filename_abs;
	public long size;
	public String sha1_partial;
}
