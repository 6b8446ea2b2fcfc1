package yuku.perekammp3.dialog;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hiqrecorder.free.R;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import yuku.perekammp3.U;
import yuku.perekammp3.model.FileIdentifier;
import yuku.perekammp3.sv.UploadService;
import yuku.perekammp3.util.TemplateKt;

public class RenameDialog {
	public interface OnRenameListener {
		/**
		 * Called when the file is successfully renamed.
		 * @param oldf old object
		 * @param newf new object with the new file name
         */
		void onRename(final File oldf, final File newf);

		/**
		 * Called when the file is not renamed.
		 * @param f old object
		 * @param needsAppRestart <code>true</code> if renaming the file was attempted and failed.
         */
		void onNotRenamed(final File f, boolean needsAppRestart);

		/**
		 * <p>Called when the dialog is dismissed, whatever the outcome.
		 *
		 * <p>Parameter is the object of the final file (if it is renamed, it will be the newf; if it is deleted, it will be null;
		 * otherwise it will be f param)
         */
		void onFinally(final File result);

		/**
		 * Called when the file is deleted from the dialog.
		 */
		void onDeleted(File f);
	}

	/**
	 * Shows a rename dialog. The listener gets onRename, onNotRenamed or onDeleted, and onFinally when the dialog is dismissed.
	 *
	 * @param startPath object to be renamed
	 * @param canDelete if <code>true</code>, then a delete button will also be presented in the dialog. If <code>false</code>, the button will not be presented.
	 * @param listener the callback.
	 */
	public static void show(final Activity activity, final String displayName, final File startPath, boolean canDelete, String stoppedReason, final OnRenameListener listener) {
		MaterialDialog.Builder b = new MaterialDialog.Builder(activity);

		final View view = LayoutInflater.from(b.getContext()).inflate(R.layout.dialog_rename, null, false);
		final TextView lOldName = view.findViewById(R.id.lOldName);
		final EditText tNewName = view.findViewById(R.id.tNewName);
		final TextView lExtension = view.findViewById(R.id.lExtension);
		final TextView tStoppedReason = view.findViewById(R.id.tStoppedReason);
		if (stoppedReason == null) {
			tStoppedReason.setVisibility(View.GONE);
		} else {
			tStoppedReason.setText(stoppedReason);
		}

		final String before;
		final String extension;
		{
			String nameExt = startPath.getName();
			// Only the last extension is split off. "a.b.mp3" gives "a.b" and ".mp3", and "take"
			// gives "take" with an empty extension.
			int dot = nameExt.lastIndexOf('.');

			if (dot != -1) {
				before = nameExt.substring(0, dot);
				extension = nameExt.substring(dot);
			} else {
				before = nameExt;
				extension = "";
			}
		}

		lOldName.setText(TemplateKt.formatText(activity, R.string.rename_filename_to, displayName));
		tNewName.setText(before);
		tNewName.selectAll();
		lExtension.setText(extension);

		if (canDelete) {
			b.neutralText(R.string.dialog_delete_delete_recording);
		}

		// to decide if onNotRenamed should be called on dismiss
		final AtomicBoolean done = new AtomicBoolean();
		// Value passed to onFinally: the new file, the original file, or null after a delete.
		final AtomicReference<File> resultFile = new AtomicReference<>();

		// Buttons do not close the dialog by themselves, so OK can keep it open after an error.
		// Every path that should close it calls dismiss().
		b
		.autoDismiss(false)
		.customView(view, /*wrapInScrollView=*/false)
		.positiveText(R.string.ok)
		.onPositive((dialog, which) -> {
			final boolean shouldDismissDialog;
			// Only the base name is editable. It is trimmed and the original extension is added
			// back: " take 2 " with ".mp3" gives "take 2.mp3".
			final String newName = tNewName.getText().toString().trim() + lExtension.getText().toString();
			// Always in the same directory as the original file.
			final File newPath = new File(startPath.getParent(), newName);

			// first: check if path is same
			//   - if it is, notify and quit
			// second: check if newPath file name already exists
			//   - if it is, notify and quit
			// third: check if rename succeeds
			//   - if it does, notify and quit

			if (startPath.equals(newPath)) {
				// Keeping the same name counts as not renamed, with no restart needed.
				listener.onNotRenamed(startPath, /* needsAppRestart= */ false);
				resultFile.set(startPath);
				done.set(true);
				shouldDismissDialog = true;
			} else {
				// The dialog stays open so the user can choose another name.
				if (newPath.exists()) {
					MaterialDialog.Builder errorBuilder = new MaterialDialog.Builder(activity);
					errorBuilder.content(TemplateKt.formatText(activity, R.string.failed_to_rename_filename_already_exists, startPath.getName(), newName));
					errorBuilder.positiveText(R.string.ok);
					errorBuilder.show();

					shouldDismissDialog = false;
				} else {
					// look up fileidentifier first before it is renamed
					FileIdentifier fileIdentifier = UploadService.findFileIdentifierFromFile(startPath, U.getRecordingDir());

					// renameTo reports failure by returning false, not by throwing.
					boolean renameBool = startPath.renameTo(newPath);
					if (!renameBool) {
						MaterialDialog.Builder errorBuilder = new MaterialDialog.Builder(activity);
						errorBuilder.content(TemplateKt.formatText(activity, R.string.failed_to_rename_filename_please_rename_it_manually, startPath.getName()));
						errorBuilder.positiveText(R.string.ok);
						// done is set here so that when the rename dialog is later dismissed,
						// onNotRenamed is not called again with needsAppRestart false.
						errorBuilder.dismissListener(dialog1 -> {
							listener.onNotRenamed(startPath, /* needsAppRestart= */ true);
							resultFile.set(startPath);
							done.set(true);
						});
						errorBuilder.show();

						shouldDismissDialog = false;
					} else {
						Toast.makeText(activity, R.string.recording_has_been_renamed, Toast.LENGTH_SHORT).show();
						if (fileIdentifier != null) {
							// Uses the identifier found before the rename, since the old path no
							// longer exists.
							UploadService.notifyRename(fileIdentifier, newPath);
						}
						listener.onRename(startPath, newPath);
						resultFile.set(newPath);
						done.set(true);
						shouldDismissDialog = true;
					}
				}
			}

			if (shouldDismissDialog) {
				dialog.dismiss();
			}
		})
		.onNegative((dialog, which) -> {
			// done stays false, so the dismiss listener reports onNotRenamed.
			resultFile.set(startPath);
			dialog.dismiss();
		})
		.onNeutral((dialog, which) -> {
			MaterialDialog.Builder confirmBuilder = new MaterialDialog.Builder(activity);
			confirmBuilder
			.content(TemplateKt.formatText(activity, R.string.are_you_sure_you_want_to_delete_filename, displayName))
			.negativeText(R.string.cancel)
			.positiveText(R.string.ok)
			.onPositive((dialog1, which1) -> {
				// If the delete fails, the outer dialog stays open.
				if (startPath.delete()) {
					Toast.makeText(activity, R.string.recording_has_been_deleted, Toast.LENGTH_SHORT).show();
					UploadService.notifyDeleteFile(startPath);

					// do not call onNotRenamed because this file no longer exists.
					listener.onDeleted(startPath);
					resultFile.set(null);
					done.set(true);

					dialog.dismiss();
				} else {
					MaterialDialog.Builder errorBuilder = new MaterialDialog.Builder(activity);
					errorBuilder.content(TemplateKt.formatText(activity, R.string.failed_to_delete_filename_please_delete_it_manually, displayName));
					errorBuilder.positiveText(R.string.ok);
					errorBuilder.show();
				}
			})
			.show();
		})
		.negativeText(R.string.cancel)
		.dismissListener(dialog -> {
			// Covers Cancel, back and tapping outside the dialog. done keeps onNotRenamed from
			// being called twice.
			if (!done.get()) {
				listener.onNotRenamed(startPath, /* needsAppRestart= */ false);
				done.set(true);
				resultFile.set(startPath);
			}
			// Called once per dismissal, whatever the outcome.
			listener.onFinally(resultFile.get());
		});


		MaterialDialog alog = b.build();

		// If the activity is finishing, the dialog is never shown and the listener gets no
		// callbacks at all.
		if (!activity.isFinishing()) {
			alog.show();

			final View bOk = alog.getActionButton(DialogAction.POSITIVE);
			tNewName.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(final Editable s) {
					// OK is disabled while the field is empty or blank. This is checked only when
					// the text changes.
					bOk.setEnabled(s.toString().trim().length() > 0);
				}

				@Override
				public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				}

				@Override
				public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				}
			});


			Window window = alog.getWindow();
			if (window != null) {
				// show the keyboard for the file name input
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}
	}
}
