/*
 * Runs license checks for each activity and keeps the latest outcome as a process-wide Keputusan.
 * mulaiCek creates a LicenseChecker, starts checkAccess with a KolbekPengecekHak callback, and
 * stores the checker in a weak map keyed by the activity; udahanCek later looks it up there and
 * destroys it. The callback counts failures in Preferences, records a decision through
 * setKeputusanTerakhir, and may show a blocking dialog or send the user to Google Play.
 * keputusannyaApa returns that decision, which is masihNunggu until a result arrives in the
 * current process.
 */
package yuku.perekammp3.hakclient

import android.annotation.SuppressLint
import android.app.Activity
import android.provider.Settings
import android.support.annotation.Keep
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import com.afollestad.materialdialogs.MaterialDialog
import com.hiqrecorder.free.R

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

import yuku.afw.App
import yuku.afw.storage.Preferences
import yuku.perekammp3.S
import yuku.perekammp3.config.AppConfig
import yuku.perekammp3.hak.AESObfuscator
import yuku.perekammp3.hak.LicenseChecker
import yuku.perekammp3.hak.LicenseCheckerCallback
import yuku.perekammp3.hak.ServerManagedPolicy
import yuku.perekammp3.storage.Prefkey
import yuku.perekammp3.util.AppLog
import yuku.perekammp3.util.Toaster

interface HakManager {
	fun mulaiCek(activity: Activity) {
		AppLog.d(TAG, "@@mulaiCek from ${activity::class}")
		val lc = LicenseChecker(activity, ServerManagedPolicy(activity, obfuscator), "MIIBIjANBgkqhkiG9w0MLQTJIUSSFD5HTRASNbEVZYPTtVSg2LvYu0jpDZkgEDkTq2mWuhv1IY5mbeUVMP1lt+0afzYoRVwvf3wSv1Gxh9HCsmHbRGvZrE92/z9dOubbn138j42NsZrPQZXLGIFXeSFott99K9utjeQ40kK2FDIEerz1KikKud/tmo+9aaz+Vnn8UzN4jiWbQtM33+v/1EPhi47IqXilohBvS9tXhjuKC+s7ePf+tmn+GMhFPlN5ikVg/2cmarFF8bBolaF7MGaC/ieUZS0ZXOozIBhaX1aHrdPLYNIbUpSN9gpLE1PfWf8bDOq42ZK09+XCkhpnZj5HeHquetpyGuT1rtpowIJLabDYIVE+pHqpm4MECbcCQYOSIWIP")
		lc.checkAccess(KolbekPengecekHak(lc, WeakReference(activity)))
		// Keys are held weakly, so an entry goes away once its activity is collected. Calling
		// mulaiCek again for the same activity replaces the stored checker.
		licenseCheckers[activity] = lc
	}

	fun udahanCek(activity: Activity) {
		AppLog.d(TAG, "@@udahanCek from ${activity::class}")
		// Nothing happens if no checker was stored for this activity or its entry has already been
		// cleared.
		licenseCheckers[activity]?.onDestroy()
	}

	class KolbekPengecekHak(private val lc: LicenseChecker, private val activityRef: WeakReference<Activity>) : LicenseCheckerCallback {
		/**
		 * Progress dialog shown while a retry started from the failure dialog runs; syuhProgress
		 * dismisses it as soon as any result arrives.
		 */
		private var stillchecking: MaterialDialog? = null

		override fun applicationError(errorCode: Int) {
			syuhProgress()

			// Only error code 3 counts as a failure; every other code is only logged.
			if (errorCode == 3) {
				// Example: a stored 4 becomes 5, which reaches the threshold and records ga. After
				// allow has stored Int.MIN_VALUE, increments stay far below 5.
				val gagalX = Preferences.getInt(Prefkey.hak_gagal_x, 0) + 1
				Preferences.setInt(Prefkey.hak_gagal_x, gagalX)
				if (gagalX >= 5) {
					setKeputusanTerakhir(Keputusan.ga("gadimenejmarket"))
				}

				// The dialog needs the activity to still be reachable through the weak reference
				// and not finishing.
				if (barangBelianGupley()) activityRef.get()?.also { activity ->
					if (!activity.isFinishing) {
						iniBarangBelianGupleyDanKetauanBajakMakaHalangin(activity)
					}
				}
			}

			AppLog.d(TAG, "@@applicationError: $errorCode")
		}

		override fun allow(responseCode: Int) {
			syuhProgress()

			AppLog.d(TAG, "@@allow: $responseCode")

			Preferences.setInt(Prefkey.hak_gagal_x, Int.MIN_VALUE)
			setKeputusanTerakhir(Keputusan.boleh)
		}

		private fun iniBarangBelianGupleyDanKetauanBajakMakaHalangin(activity: Activity) {
			// The span and the positive button share this flag. Once the span has been clicked,
			// the retry button shows a toast instead of checking again.
			var baipas = false
			val builder = SpannableStringBuilder(activity.getText(R.string.hak_policy_fail_message))
			builder.append("\n\n")
			// The second paragraph shows the failure count, the number of ga decisions, the
			// Play-open count and the last ga reason, all read from Preferences.
			builder.append("${Preferences.getInt(Prefkey.hak_gagal_x, 0)} ${Preferences.getInt(Prefkey.hak_pernah_dapet_keputusan_ga, 0)} ${Preferences.getInt(Prefkey.hak_pernah_buka_ps, 0)} ${Preferences.getString(Prefkey.hak_alasan_takhir_keputusan_ga)}")
			builder.setSpan(object : ClickableSpan() {
				override fun onClick(view: View?) {
					AppLog.d(TAG, "Hore baipas")
					baipas = true
				}

				override fun updateDrawState(ds: TextPaint?) {
					// no op
				}
			}, 0, 17, 0) // clickable over the first 17 characters of the message

			MaterialDialog.Builder(activity)
					.content(builder)
					.cancelable(false)
					.positiveText(R.string.hak_policy_fail_retry_button)
					.onPositive { _, _ ->
						if (baipas) {
							Toaster.msg(activity, "baipas")
						} else {
							stillchecking = MaterialDialog.Builder(activity)
									.progress(true, 0)
									.cancelable(false)
									.show()
							// Reuses this same callback, so the new result returns through these
							// methods and can show this dialog again.
							lc.checkAccess(this)
						}
					}
					.negativeText(R.string.hak_policy_fail_close_button)
					.onNegative { _, _ ->
						S.openGooglePlay(activity, activity.packageName)
						activity.finish()
					}
					.show()
		}

		override fun dontAllow(responseCode: Int) {
			syuhProgress()

			AppLog.d(TAG, "@@dontAllow: $responseCode")

			val activity = activityRef.get()

			// Response code 197265 is counted like error code 3. Any other dontAllow code records
			// ga immediately.
			if (responseCode == 197265) {
				val gagalX = Preferences.getInt(Prefkey.hak_gagal_x, 0) + 1
				Preferences.setInt(Prefkey.hak_gagal_x, gagalX)
				if (gagalX >= 5) {
					setKeputusanTerakhir(Keputusan.ga("gbanyakretry"))
				}

				if (barangBelianGupley() && activity != null && !activity.isFinishing) {
					iniBarangBelianGupleyDanKetauanBajakMakaHalangin(activity)
				}

			} else {
				setKeputusanTerakhir(Keputusan.ga("btulangaboleh"))

				if (barangBelianGupley()) {
					// Counts how many times the licensing URL is opened; the failure dialog
					// displays this count.
					Preferences.setInt(Prefkey.hak_pernah_buka_ps, Preferences.getInt(Prefkey.hak_pernah_buka_ps, 0) + 1)

					if (activity != null && !activity.isFinishing) {
						lc.followLastLicensingUrl(activity)
						activity.finish()
					} else {
						AppLog.e(TAG, "Activity is already finished when going to follow licensing URL")
					}
				}
			}
		}

		private fun syuhProgress() {
			stillchecking?.dismiss()
			stillchecking = null
		}

		private fun barangBelianGupley(): Boolean {
			val limit_time = AppConfig.get().limit_time
			AppLog.e(TAG, "@@barangBelianGupley ngecek FLAVOR=market limit_time=$limit_time")
			// The flavor comparison is always true, so the result depends only on limit_time.
			return "market" == "market" && !limit_time
		}
	}

	@Keep
	sealed class Keputusan {
		@Keep
		object masihNunggu : Keputusan()

		@Keep
		object boleh : Keputusan()

		@Keep
		data class ga(val alasan: String) : Keputusan()
	}

	@SuppressLint("HardwareIds")
	companion object {
		private const val TAG = "HakManager"

		/**
		 * Held only in memory, so it starts again at masihNunggu in each process, while the
		 * counters above persist in Preferences.
		 */
		private var keputusanTerakhir: Keputusan = Keputusan.masihNunggu

		private val licenseCheckers = Collections.synchronizedMap(WeakHashMap<Activity, LicenseChecker>())

		/**
		 * Built on first use from the app package name and the device's ANDROID_ID, then shared by
		 * every check.
		 */
		private val obfuscator by lazy {
			val androidId = Settings.Secure.getString(App.context.contentResolver, Settings.Secure.ANDROID_ID)
			AESObfuscator(garem, App.context.packageName, androidId)
		}

		private fun setKeputusanTerakhir(keputusanTerakhir: Keputusan) {
			AppLog.d(TAG, "Keputusan baru: $keputusanTerakhir")
			// Each ga decision increments the stored ga count and saves its reason. boleh and
			// masihNunggu only replace the in-memory value.
			if (keputusanTerakhir is Keputusan.ga) {
				Preferences.setInt(Prefkey.hak_pernah_dapet_keputusan_ga, Preferences.getInt(Prefkey.hak_pernah_dapet_keputusan_ga, 0) + 1)
				Preferences.setString(Prefkey.hak_alasan_takhir_keputusan_ga, keputusanTerakhir.alasan)
			}
			this.keputusanTerakhir = keputusanTerakhir
		}

		@JvmStatic
		fun keputusannyaApa(): Keputusan = keputusanTerakhir
	}
}

// salt for the license obfuscator
private val garem = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
