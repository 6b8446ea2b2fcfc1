/*
 * Lets the user pick one of four recorder actions in a spinner and hands the choice back to the
 * host as the plug-in's saved setting. onCreate scrubs the incoming Intent and its nested plug-in
 * Bundle. Then, only on a first launch, it preselects the action stored in a valid fire Bundle.
 * finish() maps the selected position to an action string, packs it into a fire Bundle and adds a
 * length-capped blurb. It sets no result when the activity was cancelled. The adapter's position,
 * action and string-resource mappings all share one order.
 */
package yuku.perekammp3.locale.ac;

import android.content.Context;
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

/**
 * This is the "edit" activity for the Locale Fire plug-in.
 */
public class EditFireActivity extends AbstractPluginActivity {
    private Spinner cbAction;

    private ActionAdapter adapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_locale_edit_fire);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // scrub the incoming intent and its plug-in bundle before reading from them
        BundleScrubber.scrub(getIntent());
        // This Bundle holds the setting saved earlier when the host reopens an existing entry. It
        // is read only after the Intent itself has been scrubbed.
        final Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleScrubber.scrub(localeBundle);

        cbAction = (Spinner) findViewById(R.id.cbAction);

        adapter = new ActionAdapter();
        cbAction.setAdapter(adapter);

        // if this is a first-launch, restore the previously saved action from the extra's Bundle
        if (savedInstanceState == null) {
            if (PluginBundleManager.isFireBundleValid(localeBundle)) {
                String action = localeBundle.getString(PluginBundleManager.BUNDLE_EXTRA_STRING_ACTION);
                // An action string the adapter does not know falls back to position 0, "record".
                cbAction.setSelection(adapter.getPositionFromAction(action));
            }
        }
    }

    /**
     * setResult has to happen before super.finish() for the host to receive the Intent.
     */
    @Override public void finish() {
        if (!isCanceled()) {
            // For example, position 2 gives "resume", which becomes both the stored action and the
            // key for the blurb text.
            String newAction = adapter.getActionFromPosition(cbAction.getSelectedItemPosition());

            final Intent resultIntent = new Intent();

            final Bundle resultBundle = PluginBundleManager.generateFireBundle(newAction);
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

            /*
             * The blurb is concise status text to be displayed in the host's UI.
             */
            final String blurb = generateBlurb(getApplicationContext(), adapter.getBlurbFromAction(newAction));
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);

            setResult(RESULT_OK, resultIntent);
        }

        super.finish();
    }

    /**
     * @param context Application context.
     * @param input The blurb text.
     * @return A blurb for the plug-in, cut to the maximum blurb length.
     */
    /* package */
    static String generateBlurb(final Context context, final String input) {
        // The limit comes from an integer resource rather than a constant, so it is whatever that
        // resource defines.
        final int maxBlurbLength = context.getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);
        
        // With a limit of 60, a 75-character input returns its first 60 characters, while a
        // 60-character input is returned unchanged. input must be non-null.
        if (input.length() > maxBlurbLength) {
            return input.substring(0, maxBlurbLength);
        }
        
        return input;
    }

    private class ActionAdapter extends EasyAdapter {
        /**
         * Array index is the spinner position: 0 record, 1 pause, 2 resume, 3 stop. The three
         * switch methods below assume this same order.
         */
        final int[] stringResIds = {
        R.string.locale_action_record,
        R.string.locale_action_pause,
        R.string.locale_action_resume,
        R.string.locale_action_stop,
        };

        @Override public View newView(final int position, final ViewGroup parent) {
            return getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false);
        }

        @Override public View newDropDownView(final int position, final ViewGroup parent) {
            return getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }

        /**
         * Both platform spinner layouts inflated above supply the text1 view.
         */
        @Override public void bindView(View view, final int position, final ViewGroup parent) {
            ((TextView) view.findViewById(android.R.id.text1)).setText(stringResIds[position]);
        }

        @Override public int getCount() {
            return stringResIds.length;
        }

        /**
         * Inverse of getActionFromPosition. Any other string maps to 0.
         */
        public int getPositionFromAction(final String action) {
            switch (action) {
                case "record": return 0;
                case "pause": return 1;
                case "resume": return 2;
                case "stop": return 3;
            }

            return 0;
        }

        public String getBlurbFromAction(final String action) {
            switch (action) {
                case "record": return getString(R.string.locale_action_record_desc);
                case "pause": return getString(R.string.locale_action_pause_desc);
                case "resume": return getString(R.string.locale_action_resume_desc);
                case "stop": return getString(R.string.locale_action_stop_desc);
            }

            // An action outside the four gives the literal "undefined" as its blurb.
            return "undefined";
        }

        public String getActionFromPosition(final int position) {
            switch (position) {
                case 0: return "record";
                case 1: return "pause";
                case 2: return "resume";
                case 3: return "stop";
            }
            // Any other position, such as -1 when the spinner has no selection, is saved as
            // "record".
            return "record";
        }
    }
}
