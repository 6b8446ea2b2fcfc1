package yuku.perekammp3.ac.base

import android.app.Activity
import android.content.pm.ActivityInfo
import android.support.v4.app.NavUtils
import android.support.v4.app.TaskStackBuilder

import com.hiqrecorder.free.R

import yuku.afw.storage.Preferences

object ActivityUtils {
    /**
     * Applies always portrait setting to the given activity.
     */
    @JvmStatic
    fun applyAlwaysPortraitOrientationSettingFromPreferences(activity: Activity) {
        val alwaysPortrait = Preferences.getBoolean(R.string.pref_alwaysPortrait_key, R.bool.pref_alwaysPortrait_default)
        applyAlwaysPortraitOrientationSetting(activity, alwaysPortrait)
    }

    /**
     * Applies always portrait setting to the given activity.
     */
    @JvmStatic
    fun applyAlwaysPortraitOrientationSetting(activity: Activity, alwaysPortrait: Boolean) {
        // UNSPECIFIED lets the system pick orientation, which undoes any earlier portrait lock.
        activity.requestedOrientation = if (alwaysPortrait) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * Navigates up to the parent activity, or finishes if there is none.
     *
     * @param activity The activity that presents the UP button.
     */
    @JvmStatic
    fun navigateUp(activity: Activity) {
        val parentIntent = NavUtils.getParentActivityIntent(activity)

        // With no parent declared, up acts like back.
        if (parentIntent == null) {
            activity.finish()
        } else {
            // As the task root, or when the parent belongs to another task, there is nothing below
            // to go up to, so the parent's back stack is built and started.
            if (NavUtils.shouldUpRecreateTask(activity, parentIntent) || activity.isTaskRoot) {
                // This activity is a top-level activity. We need to rebuild the task.
                TaskStackBuilder.create(activity).apply {
                    addNextIntentWithParentStack(parentIntent)
                    startActivities()
                }
            } else {
                NavUtils.navigateUpTo(activity, parentIntent)
            }
        }
    }
}
