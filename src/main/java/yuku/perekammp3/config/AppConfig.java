/*
 * Reads app-wide feature flags from the app_config XML resource and caches the result in a static
 * field. get() returns the cached instance or parses the resource on first use, wrapping any parse
 * failure in a RuntimeException. Parsing starts from the constructor defaults, and each recognised
 * tag overwrites only the flags that tag's attributes cover. Unrecognised tags are ignored.
 */
package yuku.perekammp3.config;

import android.content.res.XmlResourceParser;

import com.hiqrecorder.free.R;

import yuku.afw.App;

public class AppConfig {
	public boolean filetype_enabled_mp3;
	public boolean filetype_enabled_flac;
	public boolean filetype_enabled_m4a;
	public boolean limit_time;
	public boolean experimental_access;
	public boolean privacy_policy_smartpass;
	public boolean about_remove_links;
	public boolean stereo_warning_nolinks;
	public boolean help_faq_show;
	public boolean bridge_page_enabled;
	public boolean autoupload_enabled;

	private static AppConfig lastConfig;

	/**
	 * These defaults match the fallback values passed to getAttributeBooleanValue in loadConfig. A
	 * tag that is absent and a tag that lacks its attribute therefore give the same value.
	 */
	private AppConfig() { // use get()
		filetype_enabled_mp3 = true;
		filetype_enabled_flac = true;
		filetype_enabled_m4a = true;
		limit_time = false;
		experimental_access = true;
		privacy_policy_smartpass = false;
		about_remove_links = false;
		stereo_warning_nolinks = false;
		help_faq_show = true;
		bridge_page_enabled = false;
		autoupload_enabled = true;
	}

	public static AppConfig get() {
		if (lastConfig != null) {
			return lastConfig;
		}

		try {
			// If loading throws, lastConfig stays null, so the next call to get() tries again
			// instead of returning a half-built config.
			lastConfig = loadConfig(App.context.getResources().getXml(R.xml.app_config));
		} catch (final Exception e) {
			throw new RuntimeException("error in loading build config", e);
		}

		return lastConfig;
	}
	
	private static AppConfig loadConfig(final XmlResourceParser xml) throws Exception {
		final AppConfig res = new AppConfig();
		
		// Reads parser events until END_DOCUMENT and acts only on START_TAG. If a tag appears
		// twice, the later one's values win.
		while (true) {
			final int eventType = xml.next();
			
			if (eventType == XmlResourceParser.START_TAG) {
				switch (xml.getName()) {
				case "filetype_enabled": {
					// Each attribute is read independently. For example, a filetype_enabled tag
					// with only flac="false" sets flac to false and leaves mp3 and m4a true.
					res.filetype_enabled_mp3 = xml.getAttributeBooleanValue(null, "mp3", true);
					res.filetype_enabled_flac = xml.getAttributeBooleanValue(null, "flac", true);
					res.filetype_enabled_m4a = xml.getAttributeBooleanValue(null, "m4a", true);
					break;
				}
				case "limit": {
					res.limit_time = xml.getAttributeBooleanValue(null, "time", false);
					break;
				}
				case "experimental": {
					res.experimental_access = xml.getAttributeBooleanValue(null, "access", true);
					break;
				}
				case "privacy_policy": {
					res.privacy_policy_smartpass = xml.getAttributeBooleanValue(null, "smartpass", false);
					break;
				}
				case "about": {
					res.about_remove_links = xml.getAttributeBooleanValue(null, "remove_links", false);
					break;
				}
				case "stereo_warning": {
					res.stereo_warning_nolinks = xml.getAttributeBooleanValue(null, "nolinks", false);
					break;
				}
				case "help_faq": {
					res.help_faq_show = xml.getAttributeBooleanValue(null, "show", true);
					break;
				}
				case "bridge_page": {
					res.bridge_page_enabled = xml.getAttributeBooleanValue(null, "enabled", false);
					break;
				}
				case "autoupload": {
					res.autoupload_enabled = xml.getAttributeBooleanValue(null, "enabled", true);
					break;
				}
				}
			} else if (eventType == XmlResourceParser.END_DOCUMENT) {
				break;
			}
		}
		
		return res;
	}
}
