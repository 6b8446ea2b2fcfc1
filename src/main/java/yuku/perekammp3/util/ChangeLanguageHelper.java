/*
 * getLocaleSerialCounter returns the fixed value 0 on every call.
 */
package yuku.perekammp3.util;

public class ChangeLanguageHelper {
	public static int getLocaleSerialCounter() {
		return 0;
	}
}
