// Stand-in for the maker's yuku.androidcrypto library: digests of bytes and files, and hex output.
package yuku.androidcrypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class Digester {
	public static byte[] digest(DigestType type, byte[] data) {
		return type.getMessageDigest().digest(data);
	}

	public static byte[] digestFile(DigestType type, File file) {
		MessageDigest md = type.getMessageDigest();
		byte[] buf = new byte[64 * 1024];
		try (InputStream in = new FileInputStream(file)) {
			int read;
			while ((read = in.read(buf)) > 0) {
				md.update(buf, 0, read);
			}
		} catch (IOException e) {
			return null;
		}
		return md.digest();
	}

	public static String toHex(byte[] bytes) {
		if (bytes == null) return null;
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
