/*
 * Draws a fixed mark sized to the shorter view side: a diagonal green gradient disc, then a dark
 * oval with a small triangle at its lower left. The gradient is rebuilt on every draw.
 */
package net.selnotra.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

class BrandMarkView(context: Context) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(c: Canvas) {
        val s = kotlin.math.min(width, height).toFloat()
        p.shader = LinearGradient(0f, 0f, s, s, Color.rgb(183, 255, 40), Color.rgb(43, 104, 35), Shader.TileMode.CLAMP)
        c.drawCircle(width / 2f, height / 2f, s * .46f, p)
        // Clearing the shader makes the oval and triangle use the flat dark colour; the triangle
        // overlaps the oval's lower edge, so the two read as one shape.
        p.shader = null
        p.color = Color.rgb(0, 22, 12)
        c.drawOval(RectF(s * .24f, s * .30f, s * .76f, s * .68f), p)
        c.drawPath(Path().apply {
            moveTo(s * .30f, s * .63f); lineTo(s * .25f, s * .76f); lineTo(s * .43f, s * .67f); close()
        }, p)
    }
}
