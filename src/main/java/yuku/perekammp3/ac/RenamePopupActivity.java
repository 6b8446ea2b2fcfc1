/*
 * Shows the rename dialog for a finished recording as a standalone popup, started through
 * createIntent with the recording's full path and an optional stop reason. Rename and delete
 * results are reported to RecordService. The rename, not-renamed and delete outcomes each close
 * the activity. onFinally hands a non-null file to the uploader and the media scanner.
 */
package yuku.perekammp3.ac;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;

import yuku.afw.App;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.base.BaseActivity;
import yuku.perekammp3.dialog.RenameDialog;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.sv.UploadService;
import yuku.perekammp3.util.AppLog;

public class RenamePopupActivity extends BaseActivity {
	public static final String TAG = RenamePopupActivity.class.getSimpleName();

	public static Intent createIntent(String fullFilename, String stoppedReason) {
		Intent res = new Intent(App.context, RenamePopupActivity.class);
		res.putExtra("filename", fullFilename);
		if (stoppedReason != null) {
			res.putExtra("stoppedReason", stoppedReason);
		}
		// App.context is not an activity, so NEW_TASK is needed to start from it; MULTIPLE_TASK
		// together with it lets each popup open in its own task, and EXCLUDE_FROM_RECENTS keeps
		// these popups out of the recents list.
		res.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		res.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		res.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		return res;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String fullFilename = getIntent().getStringExtra("filename");
		final String stoppedReason = getIntent().getStringExtra("stoppedReason");

		// Without a path there is nothing to rename, so the popup closes at once.
		if (fullFilename == null) {
			finish();
			return;
		}

		final File file = new File(fullFilename);

		RenameDialog.show(this, file.getName(), file, true, stoppedReason, new RenameDialog.OnRenameListener() {
			@Override public void onRename(File oldFile, File newFile) {
				RecordService.notifyRenameLastRecording(oldFile.getAbsolutePath(), newFile.getAbsolutePath());
				finish();
			}

			@Override public void onNotRenamed(File file, boolean madeWriteable) {
				finish();
			}

			@Override public void onDeleted(File file) {
				RecordService.notifyDeleteLastRecording(file.getAbsolutePath());
				finish();
			}

			@Override public void onFinally(File file) {
				// A null file skips both the upload trigger and the media scan.
				if (file != null) {
					UploadService.triggerUpload(file);
					U.scanMediaIfEnabled(file.getAbsolutePath());
				}
			}
		});
	}

	@Override protected void onDestroy() {
		super.onDestroy();

		AppLog.d(TAG, "@@onDestroy");
	}
}
