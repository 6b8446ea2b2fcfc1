/*
 * Shows one MaterialDialog as its own activity, so code without an activity can raise an alert by
 * starting an Intent from createOkIntent or createAskIntent. onCreate reads the extras back by the
 * same keys. The positive button starts the optional onYes Intent, and closing the dialog in any
 * way finishes the activity.
 */
package yuku.perekammp3.ac;

import android.content.Intent;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.hiqrecorder.free.R;

import yuku.afw.App;
import yuku.perekammp3.ac.base.BaseActivity;

public class AlertDialogActivity extends BaseActivity {
	public static final String TAG = AlertDialogActivity.class.getSimpleName();

	public static Intent createOkIntent(String title, String message) {
		return createAskIntent(title, message, null, null, null);
	}

	public static Intent createAskIntent(String title, String message, String negativeText, String positiveText, Intent onYes) {
		Intent res = new Intent(App.context, AlertDialogActivity.class);
		res.putExtra("title", title);
		res.putExtra("message", message);
		res.putExtra("negativeText", negativeText);
		res.putExtra("positiveText", positiveText);
		res.putExtra("onYes", onYes);
		// The Intent is built on the application context rather than an activity, and Android
		// requires a new task when starting an activity from a non-activity context.
		res.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return res;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		final String title = intent.getStringExtra("title");
		final String negativeText = intent.getStringExtra("negativeText");
		final String positiveText = intent.getStringExtra("positiveText");
		final Intent onYes = intent.getParcelableExtra("onYes");

		final MaterialDialog.Builder b = new MaterialDialog.Builder(this);
		if (title != null) {
			b.title(title);
		}
		b.content(intent.getStringExtra("message"));
		b.positiveText(positiveText != null ? positiveText : getString(R.string.ok));
		if (negativeText != null) {
			b.negativeText(negativeText);
		}
		b.onPositive((dialog, which) -> {
			if (onYes != null) {
				startActivity(onYes);
			}
		});
		b.dismissListener(dialog -> finish());
		b.show();
	}
}
