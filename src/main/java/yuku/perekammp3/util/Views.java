/*
 * Visibility helpers: hidden views are set to GONE and take no layout space. isVisible is true
 * only for VISIBLE, so INVISIBLE also counts as hidden.
 */
package yuku.perekammp3.util;

import android.view.View;

public class Views {
	public static boolean isVisible(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	public static void makeVisible(boolean visible, View... views) {
		for (final View view : views) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public static void gonify(View... views) {
		makeVisible(false, views);
	}
}
