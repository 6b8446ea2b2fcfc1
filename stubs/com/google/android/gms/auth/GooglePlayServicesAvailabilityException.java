// Stand-in for Google Play services' token client (play-services-auth, not served): Play services are missing.
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
	public GooglePlayServicesAvailabilityException(String msg) {
		super(msg);
	}
}
