/*
 * Shows a screen that asks for the recording and storage permissions and closes itself with
 * RESULT_OK once all of them are granted. onCreate fills in the texts and wires the button to a
 * runtime request for just the missing permissions. onStart and onRequestPermissionsResult both
 * recheck the grants. If a denial can no longer be re-asked, the button is swapped for a link to
 * the system app settings screen. Callers use needToBeOpened to skip the screen when nothing is
 * missing.
 */
package yuku.perekammp3.ac

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.TextView

import com.hiqrecorder.free.R

import yuku.afw.App
import yuku.perekammp3.ac.base.BaseActivity
import yuku.perekammp3.br.RecordingOperationReceiver
import yuku.perekammp3.tracking.Tracker
import yuku.perekammp3.util.expand
import yuku.perekammp3.util.Views
import yuku.perekammp3.widget.linkify

class PermissionActivity : BaseActivity(), ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Visibility of both views is changed only through display, which takes the wanted state of
     * each.
     */
    private lateinit var bOpenDialog: Button
    private lateinit var tPermissionSettings: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val appName = getString(R.string.app_name_branding)

        findViewById<TextView>(R.id.tIntro).apply {
            text = expand(this@PermissionActivity, R.string.permission_intro, appName)
        }
        findViewById<TextView>(R.id.tRecordDesc).apply {
            text = expand(this@PermissionActivity, R.string.permission_record_description, appName)
        }
        findViewById<TextView>(R.id.tMediaDesc).apply {
            text = expand(this@PermissionActivity, R.string.permission_media_description, appName)
        }

        bOpenDialog = findViewById<Button>(R.id.bOpenDialog).apply {
            setOnClickListener {
                Tracker.trackEvent("perm_open_dialog_click")
                if (everythingIsGranted()) {
                    finishWithOk()
                } else {
                    openPermissionsDialog()
                }
            }
        }

        tPermissionSettings = findViewById<TextView>(R.id.tPermissionSettings).apply {
            text = expand(this@PermissionActivity, R.string.permission_settings_link, appName)

            // The second lambda logs the click and opens the system app details screen for this
            // package.
            linkify({ "app-settings:///" }, {
                Tracker.trackEvent("perm_app_settings_click")
                openAppSettings()
            })
        }

        // The settings link starts hidden because it is only offered after a denial that the
        // dialog can no longer re-ask.
        display(bOpenDialog = true, tPermissionSettings = false)

        Tracker.trackEvent("perm_screen_open")
    }

    override fun onStart() {
        super.onStart()

        // This runs on the first start and on every return, for example from the settings screen,
        // so the screen closes without another tap once the user has granted everything there.
        if (everythingIsGranted()) {
            finishWithOk()
        }
    }

    private fun everythingIsGranted(): Boolean {
        val anyNotGranted = REQUIRED_PERMISSIONS.any {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_DENIED
        }
        return !anyNotGranted
    }

    private fun finishWithOk() {
        // A missing extra counts as false, so by default only the result is set before finishing.
        if (intent.getBooleanExtra(KEY_startStartRecordServiceWhenFinishOk, false)) {
            RecordingOperationReceiver.startStartRecordService(this)
        }

        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun openPermissionsDialog() {
        // Only the still-denied permissions are requested, so already granted ones are not asked
        // again; request code 1 is the one handled in onRequestPermissionsResult.
        val permissionsToRequest = buildList {
            REQUIRED_PERMISSIONS.forEach {
                if (ContextCompat.checkSelfPermission(this@PermissionActivity, it) == PackageManager.PERMISSION_DENIED) add(it)
            }
        }
        ActivityCompat.requestPermissions(this, permissionsToRequest.toTypedArray(), 1)
    }

    private fun openAppSettings() {
        val intent = Intent()
            .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .setData(Uri.parse("package:$packageName"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        startActivity(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            1 -> {
                // Empty arrays mean the request was interrupted before the user answered, so the
                // screen goes back to offering the button.
                if (permissions.isEmpty()) {
                    display(bOpenDialog = true, tPermissionSettings = false)
                } else if (grantResults.contains(PackageManager.PERMISSION_DENIED)) {
                    // Is there any that denied without showing rationale? If so, then we just direct to app settings.
                    val doNotshowRationaleList = mutableListOf<String>()
                    permissions.forEachIndexed { i, permission ->
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            doNotshowRationaleList += permission
                        }
                    }
                    // After a denial, a false rationale flag means the system dialog will not show
                    // again for that permission. For example, RECORD_AUDIO denied with "don't ask
                    // again" leaves only the settings link visible.
                    val neverShowRationale = doNotshowRationaleList.any { !ActivityCompat.shouldShowRequestPermissionRationale(this, it) }

                    if (neverShowRationale) {
                        display(bOpenDialog = false, tPermissionSettings = true)
                    } else {
                        display(bOpenDialog = true, tPermissionSettings = false)
                    }
                } else {
                    // All requested permissions were granted, but the full required list is
                    // rechecked before closing. If something is still missing, both the button and
                    // the link are shown.
                    if (everythingIsGranted()) {
                        finishWithOk()
                    } else {
                        display(bOpenDialog = true, tPermissionSettings = true)
                    }
                }
            }
        }
    }

    private fun display(bOpenDialog: Boolean, tPermissionSettings: Boolean) {
        // The parameters shadow the fields, so the this prefix selects the views.
        Views.makeVisible(bOpenDialog, this.bOpenDialog)
        Views.makeVisible(tPermissionSettings, this.tPermissionSettings)
    }

    companion object {
        private const val KEY_startStartRecordServiceWhenFinishOk = "startStartRecordServiceWhenFinishOk"

        @JvmStatic
        fun createIntent(): Intent {
            // App.context is used so callers need no context of their own, and no extra is set, so
            // finishing will not start the record service.
            return Intent(App.context, PermissionActivity::class.java)
        }

        @JvmStatic
        fun needToBeOpened(context: Context): Boolean {
            // This is the same check as everythingIsGranted, inverted, and it works with any
            // context so the screen can be skipped before launching it.
            return REQUIRED_PERMISSIONS.any {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_DENIED
            }
        }

        private val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        )
    }
}
