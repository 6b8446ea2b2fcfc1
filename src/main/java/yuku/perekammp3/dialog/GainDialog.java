package yuku.perekammp3.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.hiqrecorder.free.R;

import yuku.perekammp3.util.GainUiUtil;

public class GainDialog {
	public interface Listener {
		/**
		 * When "OK" is pressed.
		 *
		 * @param db new gain to use
		 */
		void onOk(float db);

		/**
		 * When "Cancel" is pressed.
		 *
		 * @param db gain at the moment this dialog is canceled
		 * @param db_prev gain when this dialog is created
		 */
		void onCancel(float db, float db_prev);

		/**
		 * When the gain is changed.
		 *
		 * @param db new gain
		 */
		void onGainChanged(float db);
	}

	/**
	 * Current gain, updated on every committed seekbar change and read by both OK and Cancel.
	 */
	float db;

	/**
	 * Show the dialog on the {@code activity}.
	 *
	 * @param initialGain initially this gain
	 * @param isPreferenceSettings if this is intended for changing the global setting instead of the gain for the current recording
	 * @param listener callback
	 */
	public static void show(final Activity activity, float initialGain, boolean isPreferenceSettings, final Listener listener) {
		final GainDialog that = new GainDialog();
		// Starts at initialGain, so pressing OK without touching the controls reports the initial
		// value.
		that.db = initialGain;

		final MaterialDialog.Builder b = new MaterialDialog.Builder(activity)
			.title(isPreferenceSettings ? R.string.gain_dialog_title_for_settings : R.string.gain_dialog_title_for_current_recording)
			.customView(R.layout.dialog_gain_preference, false)
			.positiveText(R.string.ok)
			.negativeText(R.string.cancel)
			.onPositive((dialog, which) -> listener.onOk(that.db))
			.onNegative((dialog, which) -> listener.onCancel(that.db, initialGain));

		final MaterialDialog dialog = b.build();

		final SeekBar seekbar = dialog.getCustomView().findViewById(R.id.seekbar);
		final TextView lGain = dialog.getCustomView().findViewById(R.id.lGain);
		View bDecrease = dialog.getCustomView().findViewById(R.id.bDecrease);
		View bIncrease = dialog.getCustomView().findViewById(R.id.bIncrease);

		// Set before the change listener is attached, so showing the dialog never calls
		// onGainChanged.
		seekbar.setProgress(GainUiUtil.gainToProgress(initialGain));
		lGain.setText(GainUiUtil.formatGain(initialGain));

		class GainChangeHandler {
			void commitChangesFromSeekbar() {
				int progress = seekbar.getProgress();
				// The gain comes from the seekbar step, so after any change it may differ from an
				// initialGain that lay between steps.
				that.db = GainUiUtil.progressToGain(progress);
				lGain.setText(GainUiUtil.formatGain(that.db));
				listener.onGainChanged(that.db);
			}
		}

		GainChangeHandler handler = new GainChangeHandler();

		bDecrease.setOnClickListener(v -> {
			// The seekbar keeps progress inside its range. At a limit the gain stays the same, but
			// onGainChanged still fires.
			seekbar.incrementProgressBy(-1);
			handler.commitChangesFromSeekbar();
		});
		bIncrease.setOnClickListener(v -> {
			seekbar.incrementProgressBy(+1);
			handler.commitChangesFromSeekbar();
		});

		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Skips programmatic changes because the buttons commit on their own. Without
				// this, each button press would notify twice.
				if (!fromUser) return;

				handler.commitChangesFromSeekbar();
			}
		});

		dialog.show();
	}
}
