/*
 * Shows a scrubbing label as a popup that takes no input, whose whole content is one TextView with
 * white text on a mostly opaque black box; setText replaces the shown text.
 */
package yuku.perekammp3.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.PopupWindow
import android.widget.TextView

import android.support.v4.graphics.ColorUtils

class ScrubberPopup @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : PopupWindow(context, attrs) {
    private val textView = TextView(context)

    init {
        textView.apply {
            textSize = 22f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(ColorUtils.setAlphaComponent(Color.BLACK, 0xcc))
            val d = resources.displayMetrics.density
            minWidth = (160 * d).toInt()
            val padding = (8 * d).toInt()
            setPadding(padding, padding, padding, padding)
        }

        // The popup takes neither touches nor focus, so touch input goes to the window underneath
        // it.
        isTouchable = false
        isFocusable = false
        isOutsideTouchable = false

        contentView = textView
    }

    fun setText(text: CharSequence) {
        textView.text = text
    }
}
