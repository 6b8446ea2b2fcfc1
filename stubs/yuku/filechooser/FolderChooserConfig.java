// Stand-in for the maker's yuku.filechooser library: what the folder chooser shows and what it accepts.
package yuku.filechooser;

import java.io.Serializable;
import java.util.List;

public class FolderChooserConfig implements Serializable {
	public boolean showHidden;
	public String title;
	public String subtitle;
	public List<FolderChooserActivity.FolderChooserRoot> roots;
	public boolean mustBeWritable;
	public boolean expandSingularRoot;
	public String defaultDir;
}
