/*
 * Turns a fixed list of boolean preference keys into a multi-choice dialog. Each key is shown
 * under a readable name, and the keys that are currently true start out checked. When the dialog
 * reports the chosen indices, every key in the list is written back: true if its index was chosen,
 * false if not.
 */
package yuku.perekammp3.widget

import android.app.Activity

import com.afollestad.materialdialogs.MaterialDialog
import com.hiqrecorder.free.R

import yuku.afw.storage.Preferences
import yuku.perekammp3.storage.Prefkey

object DebugSwitches {
    /**
     * The order of this list ties everything together: a key's position is its item index in the
     * dialog, its index in the preselected set, and its index in the chosen set.
     */
    private val keys = listOf(
        Prefkey.rahasia_rootDirSelectable,
        Prefkey.rahasia_checkStereoPairs,
        Prefkey.rahasia_messRightChannel,
        Prefkey.rahasia_openActivityFromRecordingNotification,
        Prefkey.rahasia_shareWithAudioAnyMimeType,
        Prefkey.rahasia_notifyWhenScanMediaFile,
        Prefkey.rahasia_showRecordRouting,
        Prefkey.rahasia_useOldAudioMeterMapping,
        Prefkey.rahasia_enableAcousticEchoCanceler,
        Prefkey.rahasia_disableAcousticEchoCanceler,
        Prefkey.rahasia_enableAutomaticGainControl,
        Prefkey.rahasia_disableAutomaticGainControl,
        Prefkey.rahasia_enableNoiseSuppressor,
        Prefkey.rahasia_disableNoiseSuppressor,
        Prefkey.rahasia_showAudioEffectsInUse,
        Prefkey.rahasia_beepWhenStartRecording,
        Prefkey.rahasia_beepWhenStopRecording,
    )

    @JvmStatic
    fun showDialog(activity: Activity) {
        MaterialDialog.Builder(activity).apply {
            title("Debug switches")
            // Each label is built from the key's string form: the prefix is removed, underscores
            // become spaces, and each lowercase-uppercase pair is split. For example,
            // "rahasia_checkStereoPairs" becomes "check stereo pairs".
            items(keys.map {
                it.toString()
                    .replace("rahasia_", "")
                    .replace('_', ' ')
                    .replace(Regex("[a-z][A-Z]")) { m -> "${m.value[0]} ${m.value[1].lowercaseChar()}" }
            })
            // The preselected items are the indices of the keys whose stored value is true, with
            // false used when a key is not set.
            itemsCallbackMultiChoice(keys.withIndex().filter {
                Preferences.getBoolean(it.value, false)
            }.map {
                it.index
            }.toTypedArray(), { _, which, _ ->
                for ((i, key) in keys.withIndex()) {
                    Preferences.setBoolean(key, which.contains(i))
                }
                // Returning true accepts the selection the callback was given.
                true
            })
            positiveText(R.string.ok)
            show()
        }
    }
}
