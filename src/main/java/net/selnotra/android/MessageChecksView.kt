/*
 * Draws message status ticks as stroked paths scaled to the view's size. One tick shows while
 * status is "sending" and two otherwise, coloured bright only for "read".
 */
package net.selnotra.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class MessageChecksView(context: Context, private val status: String) : View(context) {
  private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    // Stroke width follows screen density, so 1.8 becomes 3.6 px at density 2.
    strokeWidth = 1.8f * resources.displayMetrics.density
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }

  override fun onDraw(c: Canvas) {
    p.color = if (status == "read") Color.rgb(169, 255, 35) else Color.rgb(145, 155, 150)
    check(c, width * .05f)
    if (status != "sending") check(c, width * .35f)
  }

  /**
   * The tick starts at x, dips to 72% of height, then rises to 25%, with every offset a fraction
   * of width.
   */
  private fun check(c: Canvas, x: Float) {
    c.drawPath(Path().apply {
      moveTo(x, height * .52f)
      lineTo(x + width * .17f, height * .72f)
      lineTo(x + width * .48f, height * .25f)
    }, p)
  }
}
