package yuku.perekammp3.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

import android.support.v4.graphics.ColorUtils

/**
 * Scrubber exposes a [ScrubListener] to listen to scrubbing action. It also provides a non-linear factor to be applied
 * to the user-dragged x scrub offset.
 */
class Scrubber(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Float.MIN_VALUE in startX or startY marks that no scrub gesture is in progress.
     */
    private var startX = Float.MIN_VALUE
    private var startY = Float.MIN_VALUE

    var scrubListener: ScrubListener = object : ScrubListener {}

    private fun setStartX(startX: Float) {
        this.startX = startX
        // The view is tinted translucent white (alpha 0x1f) only while a scrub is active, and
        // cleared when it ends.
        setBackgroundColor(if (startX != Float.MIN_VALUE) ColorUtils.setAlphaComponent(0xffffffff.toInt(), 0x1f) else 0)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        // onScrubCancel fires on every disable, even if no scrub was active.
        if (!enabled) {
            setStartX(Float.MIN_VALUE)
            scrubListener.onScrubCancel()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Returning false while disabled lets the touch go to other views.
        if (!isEnabled) return false

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                setStartX(ev.x)
                startY = ev.y
                scrubListener.onScrubStart()
                return true
            }
            // Vertical drift past 160dp cancels the scrub. Later moves and the up then return
            // false, because startX is cleared.
            MotionEvent.ACTION_MOVE -> {
                // is too far in vertical dir?
                if (startY != Float.MIN_VALUE && Math.abs(ev.y - startY) > 160 * resources.displayMetrics.density) {
                    setStartX(Float.MIN_VALUE)
                    startY = Float.MIN_VALUE
                    scrubListener.onScrubCancel()
                    return true
                }

                if (startX != Float.MIN_VALUE) {
                    val displayOffsetX = ev.x - startX
                    val dpOffsetX = displayOffsetX / resources.displayMetrics.density
                    scrubListener.onScrubDrag(dpOffsetX, dpToSeconds(dpOffsetX))
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                if (startX != Float.MIN_VALUE) {
                    val dispOffsetX = ev.x - startX
                    val dpOffsetX = dispOffsetX / resources.displayMetrics.density

                    setStartX(Float.MIN_VALUE)
                    startY = Float.MIN_VALUE
                    scrubListener.onScrubEnd(dpOffsetX, dpToSeconds(dpOffsetX))
                    return true
                }
            }
            else -> {
                // Any other action, such as ACTION_CANCEL or a second pointer, ends the scrub as a
                // cancel.
                setStartX(Float.MIN_VALUE)
                startY = Float.MIN_VALUE
                scrubListener.onScrubCancel()
            }
        }
        return false
    }

    private fun dpToSeconds(dpValue: Float): Float {
        // 0.009 x^2 - 0.3 x + 4.5, non-negative
        val abs = Math.abs(dpValue)
        // The magnitude is 4.5 near zero and dips to 2.0 at about 16.7dp, so it is not monotonic.
        // 10dp gives 0.9 - 3 + 4.5 = 2.4 and 50dp gives 12.0.
        val pos = 0.009F * abs * abs - abs * 0.3F + 4.5F
        // signum(0) is 0, so a zero offset maps to 0 seconds, not 4.5.
        val sign = Math.signum(dpValue)

        return sign * pos
    }

    interface ScrubListener {
        /** scrubbing starts, touch-down */
        fun onScrubStart() {}

        /** scrubbing cancelled */
        fun onScrubCancel() {}

        /**
         * user is moving the finger (drag)
         *
         * @param x_dp the view-pixels-delta x value normalized on current resolution density
         * @param sec_dp equivalent which has been mapped to seconds
         */
        fun onScrubDrag(x_dp: Float, sec_dp: Float) {}

        /**
         * user is releasing the scrub, touch-up
         *
         * @param x_dp the view-pixels-delta x value normalized on current resolution density
         * @param sec_dp equivalent which has been mapped to seconds
         */
        fun onScrubEnd(x_dp: Float, sec_dp: Float) {}
    }
}
