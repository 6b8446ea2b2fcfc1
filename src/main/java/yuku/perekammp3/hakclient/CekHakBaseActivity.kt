/*
 * Base activity that starts a HakManager license check in onCreate and releases its checker in
 * onDestroy.
 */
package yuku.perekammp3.hakclient

import android.os.Bundle

import yuku.perekammp3.ac.base.BaseActivity

abstract class CekHakBaseActivity : BaseActivity(), HakManager {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		mulaiCek(this)
	}

	override fun onDestroy() {
		super.onDestroy()

		udahanCek(this)
	}
}
