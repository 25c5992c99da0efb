/*
 * Draws a scrolling bar waveform: push clamps each level, keeps the newest 42 and requests a
 * redraw; onDraw draws them as centred vertical lines.
 */
package net.selnotra.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class RecordingWaveView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(169, 255, 35) // #A9FF23
        strokeWidth = 2f * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
    }
    private val levels = ArrayDeque<Float>()

    fun push(value: Float) {
        // The 0.08 floor keeps silence visible as a short bar.
        levels.addLast(value.coerceIn(0.08f, 1f))
        while (levels.size > 42) levels.removeFirst()
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val values = if (levels.isEmpty()) List(32) { 0.12f } else levels.toList()
        // Dividing by count plus one leaves equal margins; width 430 with 42 bars gives step 10.
        val step = width.toFloat() / (values.size + 1).toFloat()
        values.forEachIndexed { index, value ->
            val x = step * (index + 1).toFloat()
            val h = height * 0.42f * value
            c.drawLine(x, height / 2f - h, x, height / 2f + h, paint)
        }
    }
}
