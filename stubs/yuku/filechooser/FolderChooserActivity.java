// Stand-in for the maker's yuku.filechooser library: an activity that browses the folders below the given roots and returns the chosen one.
package yuku.filechooser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hiqrecorder.free.R;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FolderChooserActivity extends AppCompatActivity {
	static final String EXTRA_config = "config";
	static final String EXTRA_selectedFolder = "selectedFolder";

	public static class FolderChooserRoot implements Serializable {
		public final File file;
		public final String name;
		public final int type;

		public FolderChooserRoot(File file, String name, int type) {
			this.file = file;
			this.name = name;
			this.type = type;
		}
	}

	FolderChooserConfig config;
	File dir;
	final List<File> folders = new ArrayList<>();
	final List<String> names = new ArrayList<>();
	ArrayAdapter<String> adapter;
	TextView lPath;
	Button bOk;

	public static Intent createIntent(Context context, FolderChooserConfig config) {
		return new Intent(context, FolderChooserActivity.class).putExtra(EXTRA_config, config);
	}

	public static FolderChooserResult obtainResult(Intent data) {
		String selectedFolder = data.getStringExtra(EXTRA_selectedFolder);
		if (selectedFolder == null) return null;
		FolderChooserResult res = new FolderChooserResult();
		res.selectedFolder = selectedFolder;
		return res;
	}

	public static int canReallyWrite(Context context, File dir) {
		try {
			return File.createTempFile("write", ".tmp", dir).delete() ? 1 : 0;
		} catch (IOException e) {
			return 0;
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		config = (FolderChooserConfig) getIntent().getSerializableExtra(EXTRA_config);
		setContentView(R.layout.filechooser_activity);
		setTitle(config.title);
		((TextView) findViewById(R.id.filechooser_lSubtitle)).setText(config.subtitle);
		lPath = findViewById(R.id.filechooser_lPath);
		bOk = findViewById(R.id.filechooser_bOk);
		ListView lsFolders = findViewById(R.id.filechooser_lsFolders);
		View lEmpty = findViewById(R.id.filechooser_lEmpty);

		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
		lsFolders.setAdapter(adapter);
		lsFolders.setEmptyView(lEmpty);
		lsFolders.setOnItemClickListener((parent, view, position, id) -> show(folders.get(position)));
		lsFolders.setOnItemLongClickListener((parent, view, position, id) -> {
			newFolder(dir != null ? dir : folders.get(position));
			return true;
		});
		lEmpty.setOnLongClickListener(v -> {
			if (dir == null) return false;
			newFolder(dir);
			return true;
		});
		bOk.setOnClickListener(v -> {
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_selectedFolder, dir.getAbsolutePath()));
			finish();
		});

		File defaultDir = config.defaultDir == null ? null : new File(config.defaultDir);
		if (defaultDir != null && defaultDir.isDirectory() && isBelowRoot(defaultDir)) {
			show(defaultDir);
		} else if (config.expandSingularRoot && config.roots.size() == 1) {
			show(config.roots.get(0).file);
		} else {
			show(null);
		}
	}

	boolean isRoot(File f) {
		for (FolderChooserRoot root : config.roots) {
			if (root.file.equals(f)) return true;
		}
		return false;
	}

	boolean isBelowRoot(File f) {
		for (FolderChooserRoot root : config.roots) {
			String r = root.file.getAbsolutePath();
			if (f.getAbsolutePath().equals(r) || f.getAbsolutePath().startsWith(r.endsWith("/") ? r : r + "/")) return true;
		}
		return false;
	}

	void show(File d) {
		dir = d;
		folders.clear();
		names.clear();
		if (d == null) {
			for (FolderChooserRoot root : config.roots) {
				folders.add(root.file);
				names.add(root.name);
			}
		} else {
			File[] children = d.listFiles();
			if (children != null) {
				Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
				for (File child : children) {
					if (child.isDirectory() && (config.showHidden || !child.getName().startsWith("."))) {
						folders.add(child);
						names.add(child.getName());
					}
				}
			}
		}
		adapter.notifyDataSetChanged();
		lPath.setText(d == null ? "" : d.getAbsolutePath());
		bOk.setEnabled(d != null && (!config.mustBeWritable || canReallyWrite(this, d) > 0));
	}

	void newFolder(final File parent) {
		final EditText tName = new EditText(this);
		tName.setHint(R.string.filechooser_folder_name);
		new AlertDialog.Builder(this)
			.setTitle(R.string.filechooser_new_folder)
			.setView(tName)
			.setPositiveButton(android.R.string.ok, (dialog, which) -> {
				File folder = new File(parent, tName.getText().toString().trim());
				if (folder.mkdir()) {
					show(folder);
				} else {
					Toast.makeText(this, R.string.filechooser_cannot_create, Toast.LENGTH_SHORT).show();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	@Override public void onBackPressed() {
		if (dir == null) {
			super.onBackPressed();
		} else if (isRoot(dir) || dir.getParentFile() == null) {
			show(null);
		} else {
			show(dir.getParentFile());
		}
	}
}
