/*
 * Describes the two cloud upload providers, Dropbox and Gdrive, as single shared instances behind
 * the Base interface. Each one holds a Config of resource ids, preference keys and a settings
 * fragment class. Login state and the sync switch are read on demand from Preferences, not cached.
 * ALL lists both instances so that callers can loop over the providers.
 */
package yuku.perekammp3.config;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.hiqrecorder.free.R;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.App;
import yuku.perekammp3.Literals;
import yuku.perekammp3.ac.SettingsV11Activity;
import yuku.perekammp3.storage.Prefkey;

public class Cloud {
	/**
	 * Each field shares its class's name. In expressions, such as the ALL initializer, Java
	 * resolves the name to the field, because a variable hides a type of the same name.
	 */
	public static final Dropbox Dropbox = new Dropbox();
	public static final Gdrive Gdrive = new Gdrive();
	/**
	 * Declared after both instances, so static initialization has already created them when this
	 * array is built.
	 */
	public static final Base[] ALL = Literals.Array(Dropbox, Gdrive);

	public static class Dropbox implements Base {
		/**
		 * Fills the abstract Config through an anonymous subclass with an instance initializer.
		 */
		final Config config = new Config() {{
			providerName = "dropbox";
			preferenceXmlResId = R.xml.settings_dropbox;
			titleResId = R.string.pref_category_dropbox_title;
			syncEnabledPrefkeyResId = R.string.pref_dropbox_sync_enabled_key;
			logoutPromptResId = R.string.dropbox_logout_prompt;
			statusPrefkeyResId = R.string.pref_dropbox_status_key;
			autoUploadNewRecordingsPrefkeyResId = R.string.pref_dropbox_auto_upload_new_recordings_key;
			accountPrefkeyResId = R.string.pref_dropbox_account_key;
			uploadConnectionPrefkeyResId = R.string.pref_dropbox_upload_connection_key;
			accountEmailPrefkey = Prefkey.dropbox_account_email.name();
			settingsFragment = SettingsV11Activity.DropboxFragment.class;
			uploadNotifTitleResId = R.string.dropbox_notif_uploading;
		}};

		public DbxClientV2 client(final String accessToken) {
			// Builds a new client on every call, with an OkHttp-based requestor and the app's user
			// agent. Nothing is cached between calls.
			final DbxRequestConfig.Builder b = DbxRequestConfig.newBuilder(App.userAgent());
			b.withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()));
			final DbxRequestConfig config = b.build();
			return new DbxClientV2(config, accessToken);
		}

		@Override
		public synchronized Config getConfig() {
			return config;
		}

		@Override
		public boolean isLoggedIn() {
			// Logged in means only that an access token is stored. The token is not checked
			// against the service here.
			return Preferences.getString(Prefkey.dropbox_access_token_secret) != null;
		}

		@Override
		public boolean isSyncEnabled() {
			// Both providers fall back to the same default resource when the user has never set
			// the preference.
			return Preferences.getBoolean(R.string.pref_dropbox_sync_enabled_key, R.bool.pref_auto_upload_sync_enabled_default);
		}

		@Override
		public String toString() {
			return config.providerName;
		}
	}

	public static class Gdrive implements Base {
		final Config config = new Config() {{
			providerName = "gdrive";
			preferenceXmlResId = R.xml.settings_gdrive;
			titleResId = R.string.pref_category_gdrive_title;
			syncEnabledPrefkeyResId = R.string.pref_gdrive_sync_enabled_key;
			logoutPromptResId = R.string.gdrive_logout_prompt;
			statusPrefkeyResId = R.string.pref_gdrive_status_key;
			autoUploadNewRecordingsPrefkeyResId = R.string.pref_gdrive_auto_upload_new_recordings_key;
			accountPrefkeyResId = R.string.pref_gdrive_account_key;
			uploadConnectionPrefkeyResId = R.string.pref_gdrive_upload_connection_key;
			accountEmailPrefkey = Prefkey.gdrive_account_email.name();
			settingsFragment = SettingsV11Activity.GdriveFragment.class;
			uploadNotifTitleResId = R.string.gdrive_notif_uploading;
		}};

		@Override
		public synchronized Config getConfig() {
			return config;
		}

		@Override
		public boolean isLoggedIn() {
			// All three stored values must be present: the recordings folder id, the account email
			// and the account type. If any one is missing, Gdrive counts as logged out.
			return Preferences.getString(Prefkey.gdrive_recordings_folder_id_secret) != null
				&& Preferences.getString(Prefkey.gdrive_account_email) != null
				&& Preferences.getString(Prefkey.gdrive_account_type) != null;
		}

		@Override
		public boolean isSyncEnabled() {
			return Preferences.getBoolean(R.string.pref_gdrive_sync_enabled_key, R.bool.pref_auto_upload_sync_enabled_default);
		}

		@Override
		public String toString() {
			return config.providerName;
		}
	}

	public interface Base {
		Config getConfig();
		boolean isLoggedIn();
		boolean isSyncEnabled();
	}

	/**
	 * Abstract only so that it is never created directly. Each provider sets its fields in its own
	 * anonymous subclass.
	 */
	public static abstract class Config {
		public String providerName;

		public int preferenceXmlResId;
		/** used as pref category title */
		public int titleResId;
		public int syncEnabledPrefkeyResId;
		public int logoutPromptResId;
		public int statusPrefkeyResId;
		public int autoUploadNewRecordingsPrefkeyResId;
		public int accountPrefkeyResId;
		public int uploadConnectionPrefkeyResId;
		public String accountEmailPrefkey;
		public Class<?> settingsFragment;
		public int uploadNotifTitleResId;
	}
}
