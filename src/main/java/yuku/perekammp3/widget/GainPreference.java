/*
 * Settings entry for a gain in dB, persisted as a float with 0 as the default. A click opens
 * GainDialog at the current value. Only OK persists the new value, and only if the change listener
 * accepts it. The context must be an Activity.
 */
package yuku.perekammp3.widget;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import yuku.perekammp3.dialog.GainDialog;

public class GainPreference extends Preference {
	public GainPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public float getGain() {
		return getPersistedFloat(0f);
	}

	@Override protected void onClick() {
		GainDialog.show((Activity) getContext(), getGain(), true, new GainDialog.Listener() {
			@Override public void onOk(float db) {
				if (callChangeListener(db)) {
					persistFloat(db);
				}
			}

			@Override public void onCancel(float db, float db_prev) {}

			@Override public void onGainChanged(float db) {}
		});
	}
}
