/*
 * Adds two menu items to the share chooser that edit stored email defaults, and applies those
 * defaults to whichever intent the user picks. inputDialog writes the subject or recipient
 * preference. processChosenIntent later reads both back and adds them as extras, so saved values
 * affect every later share until cleared.
 */
package yuku.perekammp3.ac;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;
import com.hiqrecorder.free.R;

import yuku.afw.App;
import yuku.afw.storage.Preferences;
import yuku.perekammp3.storage.Prefkey;

/** Add additional menu items in {@link #onCreateOptionsMenu(Menu)} and {@link #processChosenIntent(android.content.Intent)} */
public class ShareActivityWithDefaults extends ShareActivity {

	public static Intent createIntent(Intent chooserTemplate, String chooserTitle) {
		Intent res = new Intent(App.context, ShareActivityWithDefaults.class);
		res.putExtra(Intent.EXTRA_INTENT, chooserTemplate);
		res.putExtra(Intent.EXTRA_TITLE, chooserTitle);
		return res;
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_share_with_defaults, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == R.id.menuEmailDefaultSubject) {
			inputDialog(Prefkey.email_default_subject, getString(R.string.menu_email_default_subject), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
			return true;
		} else if (itemId == R.id.menuEmailDefaultTo) {
			inputDialog(Prefkey.email_default_to, getString(R.string.menu_email_default_to), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			return true;
		}

		// Any other item falls through to ShareActivity's own handling.
		return super.onOptionsItemSelected(item);
	}

	void inputDialog(final Prefkey key, String title, int inputType) {
		MaterialDialog.Builder b = new MaterialDialog.Builder(this);
		b.title(title);
		b.positiveText(R.string.ok);
		b.inputType(inputType);
		// The field is prefilled with the current stored value. Confirming empty text removes the
		// key instead of saving an empty string, so processChosenIntent then adds no extra for it.
		b.input(null, Preferences.getString(key), (dialog, input) -> {
			String v = input.toString();

			if (TextUtils.isEmpty(v)) {
				Preferences.remove(key);
			} else {
				Preferences.setString(key, v);
			}
		});
		b.negativeText(R.string.cancel);
		b.show();
	}

	/**
	 * Modifies and returns the same intent; an empty or unset preference adds nothing.
	 */
	@Override protected Intent processChosenIntent(Intent chosenIntent) {
		String subject = Preferences.getString(Prefkey.email_default_subject);
		if (!TextUtils.isEmpty(subject)) {
			chosenIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}

		String to = Preferences.getString(Prefkey.email_default_to);
		if (!TextUtils.isEmpty(to)) {
			// EXTRA_EMAIL takes a String array, so the single stored recipient becomes a
			// one-element array.
			chosenIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		}
		return chosenIntent;
	}
}
