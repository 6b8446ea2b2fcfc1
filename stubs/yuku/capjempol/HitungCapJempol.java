// Stand-in for the maker's yuku.capjempol library: the SHA-1 digest of the app's signing certificates, in hex.
package yuku.capjempol;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import yuku.androidcrypto.DigestType;
import yuku.androidcrypto.Digester;

public class HitungCapJempol {
	public static String hitung(Context context) {
		Signature[] signatures;
		try {
			signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		if (signatures != null) {
			for (Signature signature : signatures) {
				if (sb.length() > 0) sb.append(',');
				sb.append(Digester.toHex(Digester.digest(DigestType.SHA1, signature.toByteArray())));
			}
		}
		return sb.toString();
	}
}
