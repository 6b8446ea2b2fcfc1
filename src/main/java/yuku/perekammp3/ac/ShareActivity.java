/*
 * Offers its own chooser: it lists every activity that can handle a template Intent, sorted by
 * display label, and returns the user's pick instead of starting it. A caller builds the launch
 * Intent with createIntent, starts it for a result and unpacks the reply with obtainResult. A tap
 * copies the template, points the copy at the chosen activity, passes it through
 * processChosenIntent, and finishes with RESULT_OK.
 */
package yuku.perekammp3.ac;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import yuku.afw.App;
import yuku.afw.widget.EasyAdapter;
import yuku.perekammp3.ac.base.BaseActivity;

public class ShareActivity extends BaseActivity {
	public static final String TAG = ShareActivity.class.getSimpleName();

	public static class Result {
		public Intent chosenIntent;
	}

	public static Intent createIntent(Intent chooserTemplate, String chooserTitle) {
		Intent res = new Intent(App.context, ShareActivity.class);
		res.putExtra(Intent.EXTRA_INTENT, chooserTemplate);
		res.putExtra(Intent.EXTRA_TITLE, chooserTitle);
		return res;
	}

	/**
	 * Returns null when the chooser closed without a pick, because then no data or no chosenIntent
	 * extra comes back. Callers must check for null.
	 */
	public static Result obtainResult(Intent data) {
		if (data == null) return null;

		final Intent chosenIntent = data.getParcelableExtra("chosenIntent");
		if (chosenIntent == null) return null;

		final Result res = new Result();
		res.chosenIntent = chosenIntent;
		return res;
	}

	Intent template;
	/**
	 * Sorted once in onCreate. The adapter and the click handler both index it by list position,
	 * so they see the same order.
	 */
	List<ResolveInfo> resolveInfos;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		template = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));

		final PackageManager pm = getPackageManager();
		resolveInfos = new ArrayList<>(pm.queryIntentActivities(template, 0));
		Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(pm));

		final ListView lsActivities = new ListView(this);
		lsActivities.setAdapter(new EasyAdapter() {
			@Override public View newView(int position, ViewGroup parent) {
				return getLayoutInflater().inflate(android.R.layout.activity_list_item, parent, false);
			}

			@Override public void bindView(View view, int position, ViewGroup parent) {
				final ResolveInfo ri = resolveInfos.get(position);
				((ImageView) view.findViewById(android.R.id.icon)).setImageDrawable(ri.loadIcon(pm));
				((TextView) view.findViewById(android.R.id.text1)).setText(ri.loadLabel(pm));
			}

			@Override public int getCount() {
				return resolveInfos.size();
			}
		});
		lsActivities.setOnItemClickListener((parent, view, position, id) -> {
			final ActivityInfo ai = resolveInfos.get(position).activityInfo;
			// The copy keeps the template's action, data, type, flags and extras; setting the
			// component makes it explicit for that one activity.
			final Intent chosenIntent = new Intent(template);
			chosenIntent.setComponent(new ComponentName(ai.packageName, ai.name));

			setResult(RESULT_OK, new Intent().putExtra("chosenIntent", processChosenIntent(chosenIntent)));
			finish();
		});
		setContentView(lsActivities);
	}

	/**
	 * Hook for subclasses to change the picked Intent before it is returned; here it is returned
	 * as is.
	 */
	protected Intent processChosenIntent(Intent chosenIntent) {
		return chosenIntent;
	}
}
