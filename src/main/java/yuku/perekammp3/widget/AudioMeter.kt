/*
 * Level meter that packs its state into one int peak. A value of -1 draws an empty bar, and 0xffff
 * in the upper 16 bits draws one bar from the lower 16. Any other value draws the lower half as
 * the top bar and the upper half as the bottom bar. update redraws only when the value changes.
 */
package yuku.perekammp3.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class AudioMeter(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var peak = 0

    private val trackPaint = Paint().apply { color = 0x33808080 }
    private val levelPaint = Paint().apply { color = 0xff4caf50.toInt() }
    private val clipPaint = Paint().apply { color = 0xfff44336.toInt() }

    fun update(peak: Int) {
        if (this.peak == peak) return
        this.peak = peak
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val h = height.toFloat()
        // -1 also has 0xffff in its upper half, so this test must come first; otherwise its lower
        // 0xffff would draw a full clipped bar.
        if (peak == -1) {
            drawBar(canvas, 0f, h, 0)
        } else if (peak ushr 16 == 0xffff) {
            drawBar(canvas, 0f, h, peak and 0xffff)
        } else {
            val gap = resources.displayMetrics.density
            drawBar(canvas, 0f, h / 2 - gap, peak and 0xffff)
            drawBar(canvas, h / 2 + gap, h, peak ushr 16)
        }
    }

    private fun drawBar(canvas: Canvas, top: Float, bottom: Float, level: Int) {
        canvas.drawRect(0f, top, width.toFloat(), bottom, trackPaint)
        if (level <= 0) return

        // Log scale over 60 dB: level 32767 fills the width, 3277 (about -20 dB) fills two thirds,
        // and below roughly 33 the bar is empty.
        val fraction = Math.max(0.0, 1.0 + 20.0 * Math.log10(level / 32767.0) / RANGE_DB).toFloat()
        canvas.drawRect(0f, top, width * fraction, bottom, if (level >= 32767) clipPaint else levelPaint)
    }

    companion object {
        private const val RANGE_DB = 60.0
    }
}
