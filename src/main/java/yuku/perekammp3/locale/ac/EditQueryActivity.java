/*
 * Edit screen for a query setting in which the user picks one of three statuses, stored as "yes",
 * "pause" or "no". onCreate scrubs the incoming Intent and its plug-in Bundle, then, only on a
 * first launch, preselects the status from a valid query Bundle. finish() turns the selected
 * position into a status string, wraps it with PluginBundleManager.generateQueryBundle and returns
 * it with a blurb, unless the activity was cancelled. Spinner positions, status strings and string
 * resources all follow one shared order in StatusAdapter.
 */
package yuku.perekammp3.locale.ac;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.hiqrecorder.free.R;

import yuku.afw.widget.EasyAdapter;
import yuku.perekammp3.locale.bundle.BundleScrubber;
import yuku.perekammp3.locale.bundle.PluginBundleManager;

public final class EditQueryActivity extends AbstractPluginActivity {

    private Spinner cbStatus;

    private StatusAdapter adapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_locale_edit_query);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        BundleScrubber.scrub(getIntent());
        // Holds the previously saved status when an existing entry is being edited. It is scrubbed
        // only after the Intent that carries it.
        final Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleScrubber.scrub(localeBundle);

        cbStatus = (Spinner) findViewById(R.id.cbStatus);

        adapter = new StatusAdapter();
        cbStatus.setAdapter(adapter);

        // if this is a first-launch, restore the previously saved status from the extra's Bundle
        if (savedInstanceState == null) {
            if (PluginBundleManager.isQueryStatusBundleValid(localeBundle)) {
                String status = localeBundle.getString(PluginBundleManager.BUNDLE_EXTRA_STRING_QUERY_STATUS);
                // An unrecognised status selects position 0, "yes".
                cbStatus.setSelection(adapter.getPositionFromStatus(status));
            }
        }
    }

    /**
     * The result must be set before super.finish() so the host receives it.
     */
    @Override public void finish() {
        if (!isCanceled()) {
            String newStatus = adapter.getStatusFromPosition(cbStatus.getSelectedItemPosition());

            final Intent resultIntent = new Intent();

            final Bundle resultBundle = PluginBundleManager.generateQueryBundle(newStatus);
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

            /*
             * The blurb is concise status text to be displayed in the host's UI.
             */
            final String blurb = adapter.getBlurbFromStatus(newStatus);
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);

            setResult(RESULT_OK, resultIntent);
        }

        super.finish();
    }

    private class StatusAdapter extends EasyAdapter {
        /**
         * Index is the spinner position: 0 yes, 1 pause, 2 no. The mapping methods below rely on
         * this order.
         */
        final int[] stringResIds = {
        R.string.locale_query_status_yes,
        R.string.locale_query_status_pause,
        R.string.locale_query_status_no,
        };

        @Override public View newView(final int position, final ViewGroup parent) {
            return getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false);
        }

        @Override public View newDropDownView(final int position, final ViewGroup parent) {
            return getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }

        /**
         * text1 exists in both platform spinner layouts inflated above.
         */
        @Override public void bindView(View view, final int position, final ViewGroup parent) {
            ((TextView) view.findViewById(android.R.id.text1)).setText(stringResIds[position]);
        }

        @Override public int getCount() {
            return stringResIds.length;
        }

        /**
         * Inverse of getStatusFromPosition, with 0 as the fallback for unknown strings.
         */
        public int getPositionFromStatus(final String status) {
            switch (status) {
                case "yes": return 0;
                case "pause": return 1;
                case "no": return 2;
            }

            return 0;
        }

        public String getBlurbFromStatus(final String status) {
            switch (status) {
                case "yes": return getString(R.string.locale_query_status_yes_desc);
                case "pause": return getString(R.string.locale_query_status_pause_desc);
                case "no": return getString(R.string.locale_query_status_no_desc);
            }

            // A status outside the three gives the literal "undefined" as its blurb.
            return "undefined";
        }

        public String getStatusFromPosition(final int position) {
            switch (position) {
                case 0: return "yes";
                case 1: return "pause";
                case 2: return "no";
            }
            // Positions outside 0–2, such as -1 with no selection, are saved as "yes".
            return "yes";
        }
    }
}
