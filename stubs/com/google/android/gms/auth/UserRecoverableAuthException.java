// Stand-in for Google Play services' token client (play-services-auth, not served): a token error the user can resolve.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
	public UserRecoverableAuthException(String msg) {
		super(msg);
	}
}
