/*
 * Builds an authorized Drive client for one Android account. createGdriveService makes a
 * credential initializer limited to the drive.file OAuth scope, selects the account on it, and
 * passes it to the Drive builder, which uses it to set up every request the service sends.
 */
package yuku.perekammp3.cloud

import android.accounts.Account
import android.content.Context

import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive

import yuku.perekammp3.App

fun createGdriveService(context: Context, account: Account): Drive {
	val initializer = createInitializer(context)
	initializer.setSelectedAccount(account)
	return buildDriveService(initializer)
}

private fun createInitializer(context: Context): GoogleAccountCredentialInitializer {
	// The single scope becomes the credential scope string "oauth2:" plus the scope URL, through
	// usingOAuth2.
	return GoogleAccountCredentialInitializer.usingOAuth2(context, listOf("https://www.googleapis.com/auth/drive.file"))
}

/**
 * Builds the [Drive] service using [initializer] as its [com.google.api.client.http.HttpRequestInitializer].
 */
private fun buildDriveService(initializer: GoogleAccountCredentialInitializer): Drive {
	return Drive.Builder(NetHttpTransport(), GsonFactory(), initializer)
			.setApplicationName(App.userAgent())
			.build()
}
