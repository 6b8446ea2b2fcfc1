package yuku.perekammp3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric as Android does. The Application is created, the
 * manifest's MAIN/LAUNCHER activity is launched and left to settle, then a PNG of its window is
 * saved and the visible texts are printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test public void start() throws Exception {
		final Activity activity = launch();
		final View root = activity.getWindow().getDecorView();
		final File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
		saveWindow(root, png);
		System.out.println("Window of " + activity.getClass().getName() + " saved to " + png);
		System.out.println("Visible texts:");
		for (String text : visibleTexts(root)) System.out.println("  " + text);
	}

	/** Launches the manifest's launcher activity and idles the main looper. */
	public static Activity launch() throws Exception {
		final Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		final Class<? extends Activity> c = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		final Activity activity = Robolectric.buildActivity(c, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static void saveWindow(View root, File png) throws Exception {
		png.getParentFile().mkdirs();
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public static List<String> visibleTexts(View root) {
		final List<String> res = new ArrayList<>();
		if (root.getVisibility() != View.VISIBLE) return res;
		if (root instanceof TextView && ((TextView) root).getText().length() > 0) res.add(((TextView) root).getText().toString());
		if (root instanceof ViewGroup) {
			final ViewGroup vg = (ViewGroup) root;
			for (int i = 0; i < vg.getChildCount(); i++) res.addAll(visibleTexts(vg.getChildAt(i)));
		}
		return res;
	}
}
