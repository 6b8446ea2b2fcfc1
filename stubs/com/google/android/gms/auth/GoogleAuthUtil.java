// Stand-in for Google Play services' token client (play-services-auth, not served): this device has no Play services, so no token is issued.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		throw new GooglePlayServicesAvailabilityException("GooglePlayServicesNotAvailable");
	}
}
