/*
 * Launches the app the way a launcher does and checks the first screen. It must be a RekamActivity
 * whose first run stored filetype "1", shown as mp3 on the filetype button, with the Recordings,
 * Settings and 0:00 texts visible.
 */
package yuku.perekammp3;

import android.app.Activity;
import android.widget.Button;

import com.hiqrecorder.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import yuku.afw.storage.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test public void appStartsOnTheMainScreenWithTheFirstRunFiletype() throws Exception {
		final Activity activity = StartApp.launch();

		assertTrue(activity instanceof RekamActivity);
		// first run picked mp3, which the app config enables, and the button shows it
		assertEquals("1", Preferences.getString(R.string.pref_filetype_key));
		assertEquals("mp3", ((Button) activity.findViewById(R.id.bFiletype)).getText().toString());
		final List<String> texts = StartApp.visibleTexts(activity.getWindow().getDecorView());
		// The collected list is the failure message, so a missing text shows what was visible
		// instead.
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Recordings", "Settings", "0:00")));
	}
}
