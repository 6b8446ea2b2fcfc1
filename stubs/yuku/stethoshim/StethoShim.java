// Stand-in for the maker's yuku.stethoshim library: the debug inspector hook, which this build does not include.
package yuku.stethoshim;

import android.content.Context;

public class StethoShim {
	public static void initializeWithDefaults(Context context) {
	}
}
