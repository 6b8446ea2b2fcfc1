// Stand-in for Google Play services' token client (play-services-auth, not served): its base exception.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	public GoogleAuthException(String msg) {
		super(msg);
	}
}
