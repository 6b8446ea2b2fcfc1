// Stand-in for the store licensing client's AESObfuscator: the refusing stand-in server leaves nothing to obfuscate.
package yuku.perekammp3.hak;

public class AESObfuscator {
	public AESObfuscator(final byte[] salt, final String applicationId, final String deviceId) {
	}
}
