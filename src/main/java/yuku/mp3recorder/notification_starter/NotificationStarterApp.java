/*
 * Keeps one process-wide on/off flag, shared by all callers through static getter and setter
 * methods.
 */
package yuku.mp3recorder.notification_starter;

public class NotificationStarterApp {
	public static final String TAG = NotificationStarterApp.class.getSimpleName();

	/**
	 * Starts false whenever the class is loaded.
	 */
	private static boolean enabled = false;

	public static boolean getEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		NotificationStarterApp.enabled = enabled;
	}
}
