// Stand-in for the maker's yuku.filechooser library: the folder the user chose.
package yuku.filechooser;

public class FolderChooserResult {
	public String selectedFolder;
}
