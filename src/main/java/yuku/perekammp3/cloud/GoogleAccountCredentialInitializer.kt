/*
 * Extends the Google account credential so that each HTTP request it initializes also gets retry
 * handling. Unsuccessful responses and I/O exceptions are retried with exponential backoff.
 * usingOAuth2 builds the scope string that the base constructor takes.
 */
package yuku.perekammp3.cloud

import android.content.Context

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.HttpBackOffIOExceptionHandler
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler
import com.google.api.client.http.HttpRequest
import com.google.api.client.util.ExponentialBackOff
import com.google.api.client.util.Joiner

/**
 * Decorator of [GoogleAccountCredential] with additional setting:
 *
 * 1. Retry configuration
 */
class GoogleAccountCredentialInitializer(context: Context, scope: String) :
		GoogleAccountCredential(context, scope) {
	/**
	 * Each call returns a new backoff. The wait grows by a factor of 2.5 between attempts, and
	 * retries stop once 60,000 ms (one minute) have elapsed since the backoff started.
	 */
	private fun exponentialBackOff(): ExponentialBackOff {
		return ExponentialBackOff.Builder().run {
			setMultiplier(2.5)
			setMaxElapsedTimeMillis(60000)
			build()
		}
	}

	override fun initialize(request: HttpRequest) {
		super.initialize(request)

		// A backoff keeps its state and is never reset, so each request gets fresh ones.
		request.setUnsuccessfulResponseHandler(HttpBackOffUnsuccessfulResponseHandler(exponentialBackOff()))
		request.setIOExceptionHandler(HttpBackOffIOExceptionHandler(exponentialBackOff()))
	}

	companion object {
		fun usingOAuth2(context: Context, scopes: Collection<String>): GoogleAccountCredentialInitializer {
			// Scopes are joined with single spaces, so listOf("a", "b") gives "oauth2:a b".
			return GoogleAccountCredentialInitializer(context, "oauth2:" + Joiner.on(' ').join(scopes))
		}
	}
}
