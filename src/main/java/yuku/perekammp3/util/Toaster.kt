/*
 * Shows short toasts from any thread by posting each message to the main looper. The Toast is
 * created lazily inside the posted block, so it is built on the main thread. One Toaster reuses a
 * single Toast, while the static msg creates a new Toaster on every call.
 */
package yuku.perekammp3.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

class Toaster(private val context: Context) {
    companion object {
        @JvmStatic
        fun msg(context: Context, msg: CharSequence) {
            Toaster(context).msg(msg)
        }
    }

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val toast by lazy { Toast.makeText(context, "", Toast.LENGTH_SHORT) }

    fun msg(msg: CharSequence) {
        handler.post {
            toast.setText(msg)
            toast.show()
        }
    }
}
