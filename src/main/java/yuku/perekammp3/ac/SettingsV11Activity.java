/*
 * Builds the settings screen from four preference XML resources and wires each preference either
 * to a handler from SettingsCommonUtil or to summary binding. When started to show a single
 * fragment, it adds nothing itself, and the Dropbox or gdrive fragment loads its own XML. The
 * filename template is edited in FilenameTemplateEditorActivity: the click starts it for a result,
 * and onActivityResult stores the returned text and refreshes the summary.
 */
package yuku.perekammp3.ac;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.hiqrecorder.free.R;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.App;
import yuku.perekammp3.U;
import yuku.perekammp3.util.SettingsCommonUtil;
import yuku.perekammp3.widget.GainPreference;

public class SettingsV11Activity extends SettingsCommonActivity {
	/**
	 * Request code for the template editor. Results with any other code go on to the superclass,
	 * so this value must not clash with the superclass's codes, such as REQCODE_chooseFolder.
	 */
	static final int REQCODE_filenameTemplate = 2;

	/**
	 * Lists every preference XML shown through this activity: onCreate adds the first four, and
	 * DropboxFragment and GdriveFragment add the last two.
	 */
	public static final int[] validXmlResIds = {
		R.xml.settings_recording,
		R.xml.settings_display,
		R.xml.settings_notification,
		R.xml.settings_other,
		R.xml.settings_dropbox,
		R.xml.settings_gdrive,
	};

	Preference pref_filenameTemplate;

	public static Intent createIntent() {
		return new Intent(App.context, SettingsV11Activity.class);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Opened for a single fragment (cloud settings): the fragment shows its own preferences.
		if (getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT) != null) return;

		// These resources must be added before any findPreference call below; otherwise
		// findPreference returns null and the listener setup throws.
		addPreferencesFromResource(R.xml.settings_recording);
		addPreferencesFromResource(R.xml.settings_display);
		addPreferencesFromResource(R.xml.settings_notification);
		addPreferencesFromResource(R.xml.settings_other);

		pref_storageDir = findPreference(getString(R.string.pref_storageDir_key));
		pref_storageDir.setSummary(U.getRecordingDir().getAbsolutePath());
		pref_storageDir.setOnPreferenceClickListener(SettingsCommonUtil.getStorageDir_click(this, REQCODE_chooseFolder));

		pref_filenameTemplate = findPreference(getString(R.string.pref_filenameTemplate_key));
		displayFilenameTemplate();
		pref_filenameTemplate.setOnPreferenceClickListener(preference -> {
			startActivityForResult(FilenameTemplateEditorActivity.createIntent(Preferences.getString(R.string.pref_filenameTemplate_key)), REQCODE_filenameTemplate);
			return true;
		});

		pref_overrideSampleRate = findPreference(getString(R.string.pref_overrideSampleRate_key));
		pref_overrideSampleRate.setOnPreferenceClickListener(SettingsCommonUtil.getOverrideSampleRate_click(this));

		// This cast, and the ones for the gain, minSpace and freeSpaceUnit keys, need the XML to
		// declare those preference classes; otherwise onCreate throws ClassCastException.
		final CheckBoxPreference pref_stereo = (CheckBoxPreference) findPreference(getString(R.string.pref_stereo_key));
		pref_stereo.setOnPreferenceChangeListener(SettingsCommonUtil.getStereo_change(pref_stereo, this));

		SettingsCommonUtil.gainSummarySetup((GainPreference) findPreference(getString(R.string.pref_gain_key)));
		bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_audioSource_key)));
		bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_bufferSize_key)));
		bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_wakelockType_key)));
		SettingsCommonUtil.minSpaceSummarySetup((ListPreference) findPreference(getString(R.string.pref_minSpace_key)));
		findPreference(getString(R.string.pref_scanMediaEnabled_key)).setOnPreferenceChangeListener(SettingsCommonUtil.getScanMediaEnabled_change(this));

		findPreference(getString(R.string.pref_alwaysPortrait_key)).setOnPreferenceChangeListener(SettingsCommonUtil.getAlwaysPortrait_change(this));
		SettingsCommonUtil.freeSpaceUnitSetup((ListPreference) findPreference(getString(R.string.pref_freeSpaceUnit_key)));
		bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_displayFilenamesAs_key)));

		findPreference(getString(R.string.pref_notificationStarter_key)).setOnPreferenceChangeListener(SettingsCommonUtil.getNotificationStarter_change(this));

		findPreference(getString(R.string.pref_sendDeviceInfo_key)).setOnPreferenceClickListener(SettingsCommonUtil.getSendDeviceInfo_click(this));
	}

	void displayFilenameTemplate() {
		final String template = Preferences.getString(R.string.pref_filenameTemplate_key);
		// With no stored template, the summary from the XML stays in place.
		if (template != null) {
			pref_filenameTemplate.setSummary(template);
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled editor or a result without data leaves the stored template untouched.
		if (requestCode == REQCODE_filenameTemplate && resultCode == RESULT_OK && data != null) {
			Preferences.setString(getString(R.string.pref_filenameTemplate_key), data.getStringExtra("filenameTemplate"));
			displayFilenameTemplate();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * PreferenceActivity calls this before attaching a fragment named in the launch intent. Only
	 * the two cloud fragments pass, and any other name is refused.
	 */
	@Override protected boolean isValidFragment(String fragmentName) {
		return DropboxFragment.class.getName().equals(fragmentName) || GdriveFragment.class.getName().equals(fragmentName);
	}

	/**
	 * Loads the Dropbox settings XML and passes its upload connection preference to
	 * bindPreferenceSummaryToValue, as the activity does for its list preferences.
	 */
	public static class DropboxFragment extends PreferenceFragment {
		@Override public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.settings_dropbox);
			bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_dropbox_upload_connection_key)));
		}
	}

	/**
	 * Same as DropboxFragment, for the gdrive settings XML and its upload connection preference.
	 */
	public static class GdriveFragment extends PreferenceFragment {
		@Override public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.settings_gdrive);
			bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_gdrive_upload_connection_key)));
		}
	}
}
