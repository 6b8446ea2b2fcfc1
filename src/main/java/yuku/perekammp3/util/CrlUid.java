/*
 * Returns a random UUID stored under Prefkey.crl_uid, creating and saving it on the first call.
 * The method is synchronized, so concurrent first calls store only one UUID.
 */
package yuku.perekammp3.util;

import java.util.UUID;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.storage.Prefkey;

public class CrlUid {
	public static synchronized String get() {
		String res = Preferences.getString(Prefkey.crl_uid);
		if (res == null) {
			res = UUID.randomUUID().toString();
			Preferences.setString(Prefkey.crl_uid, res);
		}
		return res;
	}
}
