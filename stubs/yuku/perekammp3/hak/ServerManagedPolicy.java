// Stand-in for the store licensing client's ServerManagedPolicy: the refusing stand-in server leaves nothing to cache.
package yuku.perekammp3.hak;

import android.content.Context;

public class ServerManagedPolicy {
	public ServerManagedPolicy(final Context context, final AESObfuscator obfuscator) {
	}
}
