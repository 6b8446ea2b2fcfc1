/*
 * Seek bar that draws optional A and B markers over the track, each a thin vertical line labelled
 * with its letter. Marker positions are fractions of the track. NaN means no marker, which is what
 * the clear methods set.
 */
package yuku.perekammp3.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v7.widget.AppCompatSeekBar
import android.util.AttributeSet
import android.util.TypedValue

class PlaybackSeekBar(context: Context, attrs: AttributeSet?) : AppCompatSeekBar(context, attrs) {
    private var fractionA = Float.NaN
    private var fractionB = Float.NaN

    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xffff9800.toInt()
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, resources.displayMetrics)
    }

    fun setMarkA(fraction: Float) {
        fractionA = fraction
        invalidate()
    }

    fun setMarkB(fraction: Float) {
        fractionB = fraction
        invalidate()
    }

    fun clearMarkA() = setMarkA(Float.NaN)

    fun clearMarkB() = setMarkB(Float.NaN)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        drawMark(canvas, fractionA, "A")
        drawMark(canvas, fractionB, "B")
    }

    private fun drawMark(canvas: Canvas, fraction: Float, label: String) {
        if (fraction.isNaN()) return

        // The track runs between the paddings. For example, with width 300 and 16 px padding on
        // each side, fraction 0.5 gives x = 16 + 0.5 × 268 = 150.
        val x = paddingLeft + fraction * (width - paddingLeft - paddingRight)
        val halfWidth = resources.displayMetrics.density
        canvas.drawRect(x - halfWidth, 0f, x + halfWidth, height.toFloat(), markPaint)
        // Using textSize as the baseline puts the top of the label near the view's top edge.
        canvas.drawText(label, x, markPaint.textSize, markPaint)
    }
}
