/*
 * apply returns the context it is given, with no change.
 */
package yuku.perekammp3.util;

import android.content.Context;

public class LocaleManager {
	public static Context apply(Context context) {
		return context;
	}
}
