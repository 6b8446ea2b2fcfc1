/*
 * Varargs shortcuts: Array hands back the argument array itself, List wraps it in a fixed-size
 * Arrays.asList view, and ToStringArray converts each item with String.valueOf, so null becomes
 * "null".
 */
package yuku.perekammp3;

import java.util.Arrays;
import java.util.List;

public class Literals {
	@SafeVarargs public static <T> T[] Array(T... items) {
		return items;
	}

	@SafeVarargs public static <T> List<T> List(T... items) {
		return Arrays.asList(items);
	}

	public static String[] ToStringArray(Object... items) {
		final String[] res = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			res[i] = String.valueOf(items[i]);
		}
		return res;
	}
}
