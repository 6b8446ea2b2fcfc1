// Stand-in for the maker's yuku.afw library: a static facade over the default SharedPreferences.
package yuku.afw.storage;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

import yuku.afw.App;

public class Preferences {
	static int held;
	static SharedPreferences.Editor heldEditor;

	static SharedPreferences pref() {
		return PreferenceManager.getDefaultSharedPreferences(App.context);
	}

	static String key(int keyResId) {
		return App.context.getString(keyResId);
	}

	static SharedPreferences.Editor editor() {
		return held > 0 ? heldEditor : pref().edit();
	}

	static void done(SharedPreferences.Editor editor) {
		if (held == 0) editor.apply();
	}

	public static synchronized void hold() {
		if (held++ == 0) heldEditor = pref().edit();
	}

	public static synchronized void unhold() {
		if (--held == 0) {
			heldEditor.apply();
			heldEditor = null;
		}
	}

	public static void invalidate() {
	}

	public static boolean contains(String key) {
		return pref().contains(key);
	}

	public static Map<String, ?> getAll() {
		return pref().getAll();
	}

	public static void registerObserver(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		pref().registerOnSharedPreferenceChangeListener(listener);
	}

	public static void unregisterObserver(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		pref().unregisterOnSharedPreferenceChangeListener(listener);
	}

	public static String getString(String key) {
		return pref().getString(key, null);
	}

	public static String getString(String key, String def) {
		return pref().getString(key, def);
	}

	public static String getString(int keyResId) {
		return getString(key(keyResId));
	}

	public static String getString(int keyResId, String def) {
		return getString(key(keyResId), def);
	}

	public static String getString(int keyResId, int defResId) {
		return getString(key(keyResId), App.context.getString(defResId));
	}

	public static String getString(Enum<?> key) {
		return getString(key.name());
	}

	public static String getString(Enum<?> key, String def) {
		return getString(key.name(), def);
	}

	public static boolean getBoolean(String key, boolean def) {
		return pref().getBoolean(key, def);
	}

	public static boolean getBoolean(int keyResId) {
		return getBoolean(key(keyResId), false);
	}

	public static boolean getBoolean(int keyResId, boolean def) {
		return getBoolean(key(keyResId), def);
	}

	public static boolean getBoolean(int keyResId, int defResId) {
		return getBoolean(key(keyResId), App.context.getResources().getBoolean(defResId));
	}

	public static boolean getBoolean(Enum<?> key) {
		return getBoolean(key.name(), false);
	}

	public static boolean getBoolean(Enum<?> key, boolean def) {
		return getBoolean(key.name(), def);
	}

	public static int getInt(String key, int def) {
		return pref().getInt(key, def);
	}

	public static int getInt(int keyResId, int def) {
		return getInt(key(keyResId), def);
	}

	public static int getInt(Enum<?> key, int def) {
		return getInt(key.name(), def);
	}

	public static long getLong(Enum<?> key, long def) {
		return pref().getLong(key.name(), def);
	}

	public static float getFloat(String key, float def) {
		return pref().getFloat(key, def);
	}

	public static float getFloat(int keyResId, float def) {
		return getFloat(key(keyResId), def);
	}

	public static synchronized void setString(String key, String value) {
		SharedPreferences.Editor editor = editor();
		editor.putString(key, value);
		done(editor);
	}

	public static void setString(Enum<?> key, String value) {
		setString(key.name(), value);
	}

	public static synchronized void setBoolean(Enum<?> key, boolean value) {
		SharedPreferences.Editor editor = editor();
		editor.putBoolean(key.name(), value);
		done(editor);
	}

	public static synchronized void setInt(String key, int value) {
		SharedPreferences.Editor editor = editor();
		editor.putInt(key, value);
		done(editor);
	}

	public static void setInt(Enum<?> key, int value) {
		setInt(key.name(), value);
	}

	public static synchronized void setLong(Enum<?> key, long value) {
		SharedPreferences.Editor editor = editor();
		editor.putLong(key.name(), value);
		done(editor);
	}

	public static synchronized void setFloat(String key, float value) {
		SharedPreferences.Editor editor = editor();
		editor.putFloat(key, value);
		done(editor);
	}

	public static synchronized void remove(String key) {
		SharedPreferences.Editor editor = editor();
		editor.remove(key);
		done(editor);
	}

	public static void remove(Enum<?> key) {
		remove(key.name());
	}
}
