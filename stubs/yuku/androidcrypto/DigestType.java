// Stand-in for the maker's yuku.androidcrypto library: the digest algorithms, each giving a fresh MessageDigest.
package yuku.androidcrypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public enum DigestType {
	MD5("MD5"),
	SHA1("SHA-1");

	final String algorithm;

	DigestType(String algorithm) {
		this.algorithm = algorithm;
	}

	public MessageDigest getMessageDigest() {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
