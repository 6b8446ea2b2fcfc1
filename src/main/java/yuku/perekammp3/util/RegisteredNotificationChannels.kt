/*
 * Registers Android notification channels when they are first needed. Each public function
 * prepares its channel from the infos table and then returns that channel's id, so on Android O
 * and later the caller gets the id only once the channel exists. On earlier versions nothing is
 * registered, but the id is still returned.
 */
package yuku.perekammp3.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build

import com.hiqrecorder.free.R

object RegisteredNotificationChannels {
    /**
     * Keys are the channel ids, and they must match the literals passed by the functions below, or
     * prepare throws.
     */
    private val infos = mapOf(
        "notification_starter" to Info(
            nameResId = R.string.notification_channel_notification_starter_name,
            importance = NotificationManager.IMPORTANCE_LOW,
            disableSoundAndVibration = true,
        ),
        "wifi_server" to Info(
            nameResId = R.string.notification_channel_wifi_server_name,
            importance = NotificationManager.IMPORTANCE_DEFAULT,
        ),
        "recording" to Info(
            nameResId = R.string.notification_channel_recording_name,
            importance = NotificationManager.IMPORTANCE_LOW,
            disableSoundAndVibration = true,
            lightColor = Color.RED,
        ),
        "uploading" to Info(
            nameResId = R.string.notification_channel_uploading_name,
            importance = NotificationManager.IMPORTANCE_LOW,
            disableSoundAndVibration = true,
        ),
    )

    /**
     * A lightColor of 0 means no light; prepare checks for exactly that value.
     */
    private data class Info(
        val nameResId: Int,
        val importance: Int,
        val disableSoundAndVibration: Boolean = false,
        val lightColor: Int = 0,
    )

    private fun prepare(context: Context, channelId: String) {
        // Notification channels exist only from API 26 (Android O).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val info = infos[channelId] ?: throw UnsupportedOperationException("Wrong notification channel id $channelId")

        // Runs on every call; creating a channel whose id already exists does not reset settings
        // the user has changed, such as importance or sound.
        val channel = NotificationChannel(
            channelId,
            context.getText(info.nameResId),
            info.importance
        )

        if (info.disableSoundAndVibration) {
            // A null sound URI silences the channel, and the channel's current audio attributes
            // are kept.
            channel.setSound(null, channel.audioAttributes)
            channel.enableVibration(false)
        }

        if (info.lightColor != 0) {
            channel.enableLights(true)
            channel.lightColor = info.lightColor
        }

        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }

    /**
     * Returns the same literal it passed to prepare, so that id is registered before the caller
     * uses it.
     */
    fun notification_starter(context: Context): String {
        prepare(context, "notification_starter")
        return "notification_starter"
    }

    fun wifi_server(context: Context): String {
        prepare(context, "wifi_server")
        return "wifi_server"
    }

    fun recording(context: Context): String {
        prepare(context, "recording")
        return "recording"
    }

    fun uploading(context: Context): String {
        prepare(context, "uploading")
        return "uploading"
    }
}
