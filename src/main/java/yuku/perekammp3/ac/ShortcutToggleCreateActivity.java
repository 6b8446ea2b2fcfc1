/*
 * Answers the launcher's create-shortcut request by returning RESULT_OK with the shortcut's target
 * intent, label and icon bitmap as extras, then finishes without showing anything. The target is
 * ShortcutToggleClickActivity, which does the actual toggling.
 */
package yuku.perekammp3.ac;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.hiqrecorder.free.R;

/**
 * Use {@link ShortcutToggleClickActivity} for UI for actually click the shortcut.
 */
public class ShortcutToggleCreateActivity extends Activity {
	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, getShortcutIntent());
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.shortcut_toggle_home_screen_title));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.ic_shortcut_toggle));

		setResult(RESULT_OK, intent);

		finish();
	}

	Intent getShortcutIntent() {
		Intent res = new Intent(this, ShortcutToggleClickActivity.class);
		// NEW_TASK starts the toggle activity in a new task when the shortcut is tapped.
		res.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return res;
	}
}
