/*
 * Draws a ruler of thin white vertical lines, spaced 8dp apart, with one line at the centre and
 * ten more on each side that fade out toward the edges.
 */
package yuku.perekammp3.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class ScrubberDecoration(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val p = Paint().apply {
        isAntiAlias = true
        color = Color.WHITE
        strokeWidth = 2f * context.resources.displayMetrics.density
        style = Paint.Style.STROKE
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val cx = (width / 2).toFloat()
        val bottom = height.toFloat()

        val d = context.resources.displayMetrics.density

        p.apply {
            for (dpi in 0..10) {
                // Alpha drops by 8% of 255 at each step, so step 0 is fully opaque (255) and step
                // 10 gives 255 - 204 = 51.
                alpha = (255f - dpi * 0.08f * 255f).toInt()

                val x1 = cx + 8 * dpi * d
                canvas.drawLine(x1, 0f, x1, bottom, p)

                val x2 = cx - 8 * dpi * d
                // Step 0 falls on the centre line already drawn just above, so the left side
                // starts from step 1.
                if (dpi != 0) {
                    canvas.drawLine(x2, 0f, x2, bottom, p)
                }
            }
        }
    }
}
