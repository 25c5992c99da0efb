/*
 * Draws one of a set of line-art glyphs, picked by an IconType, in a single tint color. Every
 * coordinate is a fraction of the view's width or height, so the glyph grows with the view, and
 * the whole drawing is then shrunk around the center by glyphScale. One shared Paint defaults to a
 * round-capped stroke. Cases that fill switch it to FILL and set it back to STROKE before leaving,
 * so the next draw starts in stroke mode. The two setters ignore unchanged values and otherwise
 * ask for a redraw.
 */
package net.selnotra.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * With the default glyphScale of 0.72 on a 100 px view, a glyph point at x = 0 lands at x = 14 and
 * one at x = 100 lands at x = 86, leaving a margin.
 */
class LuxuryIconView(
    context: Context,
    private var icon: IconType,
    private var tint: Int,
    private val glyphScale: Float = 0.72f
) : View(context) {
    /**
     * Width is in dp, converted through the display density: 2.2 dp is 6.6 px at density 3. Style
     * and width are changed inside onDraw, so each case must leave them as set here.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2.2f * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Returns early when unchanged so no redraw is scheduled; otherwise invalidate() leads to a
     * fresh onDraw with the new glyph.
     */
    fun setIconType(value: IconType) {
        if (icon == value) return
        icon = value
        invalidate()
    }

    /**
     * Same pattern as setIconType: an equal color schedules no redraw.
     */
    fun setTintColor(color: Int) {
        if (tint == color) return
        tint = color
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        // Color is applied on every draw, so a tint set through setTintColor shows on the next
        // redraw.
        p.color = tint
        val w = width.toFloat()
        val h = height.toFloat()
        // A new Path per draw, so segments from an earlier glyph never carry over.
        val path = Path()
        // Paired with restore() at the end so the scale applies only to this view's glyph.
        c.save()
        // Glyphs are drawn in fractions of the view size, shrunk around the center.
        c.scale(glyphScale, glyphScale, w / 2f, h / 2f)
        when (icon) {
            // Filled speech bubble: a rounded body plus a closed triangular tail at the lower
            // left.
            IconType.CHAT -> {
                p.style = Paint.Style.FILL
                c.drawRoundRect(RectF(w * 0.14f, h * 0.18f, w * 0.86f, h * 0.70f), w * 0.22f, w * 0.22f, p)
                path.moveTo(w * 0.28f, h * 0.62f); path.lineTo(w * 0.18f, h * 0.84f); path.lineTo(w * 0.48f, h * 0.69f); path.close(); c.drawPath(path, p)
                // Back to stroke so stroked icons drawn later are not filled.
                p.style = Paint.Style.STROKE
            }
            // Same-colored overlapping shapes merge into one silhouette: the center body spans
            // 0.31 to 0.69 and overlaps both side bodies.
            IconType.GROUPS -> {
                p.style = Paint.Style.FILL
                c.drawCircle(w * 0.50f, h * 0.29f, w * 0.13f, p)
                c.drawCircle(w * 0.23f, h * 0.37f, w * 0.10f, p)
                c.drawCircle(w * 0.77f, h * 0.37f, w * 0.10f, p)
                c.drawRoundRect(RectF(w * 0.31f, h * 0.48f, w * 0.69f, h * 0.84f), w * 0.17f, w * 0.17f, p)
                c.drawRoundRect(RectF(w * 0.05f, h * 0.55f, w * 0.36f, h * 0.84f), w * 0.14f, w * 0.14f, p)
                c.drawRoundRect(RectF(w * 0.64f, h * 0.55f, w * 0.95f, h * 0.84f), w * 0.14f, w * 0.14f, p)
                p.style = Paint.Style.STROKE
            }
            IconType.CONTACTS -> {
                p.style = Paint.Style.FILL
                c.drawCircle(w * 0.38f, h * 0.31f, w * 0.14f, p)
                c.drawCircle(w * 0.68f, h * 0.37f, w * 0.11f, p)
                c.drawRoundRect(RectF(w * 0.12f, h * 0.51f, w * 0.64f, h * 0.86f), w * 0.18f, w * 0.18f, p)
                c.drawRoundRect(RectF(w * 0.55f, h * 0.56f, w * 0.91f, h * 0.86f), w * 0.15f, w * 0.15f, p)
                p.style = Paint.Style.STROKE
            }
            IconType.PROFILE -> {
                // Stroke width here is 2.4 dp, not the 2.2 dp set at construction, which is restored
                // for the icons drawn later.
                p.style = Paint.Style.STROKE; p.strokeWidth = 2.4f * resources.displayMetrics.density
                c.drawCircle(w * 0.5f, h * 0.5f, w * 0.37f, p)
                p.style = Paint.Style.FILL; c.drawCircle(w * 0.5f, h * 0.37f, w * 0.13f, p)
                c.drawRoundRect(RectF(w * 0.27f, h * 0.56f, w * 0.73f, h * 0.80f), w * 0.14f, w * 0.14f, p); p.style = Paint.Style.STROKE
                p.strokeWidth = 2.2f * resources.displayMetrics.density
            }
            // In a square view the circle's lower-right edge is near 0.43 + 0.23 × 0.707 ≈ 0.59,
            // so the handle starting at 0.61 leaves a small gap.
            IconType.SEARCH -> { c.drawCircle(w * 0.43f, h * 0.43f, w * 0.23f, p); c.drawLine(w * 0.61f, h * 0.61f, w * 0.82f, h * 0.82f, p) }
            IconType.ADD -> { c.drawLine(w * 0.5f, h * 0.22f, w * 0.5f, h * 0.78f, p); c.drawLine(w * 0.22f, h * 0.5f, w * 0.78f, h * 0.5f, p) }
            IconType.ADD_PERSON -> {
                c.drawCircle(w * 0.38f, h * 0.32f, w * 0.14f, p)
                // Android angles run clockwise from 3 o'clock, so 190° with a 160° sweep traces
                // the top of the oval from left to right as shoulders. useCenter false keeps it an
                // open curve.
                c.drawArc(RectF(w * 0.10f, h * 0.51f, w * 0.65f, h * 0.89f), 190f, 160f, false, p)
                c.drawLine(w * 0.77f, h * 0.46f, w * 0.77f, h * 0.78f, p); c.drawLine(w * 0.61f, h * 0.62f, w * 0.93f, h * 0.62f, p)
            }
            // The chevron path is not closed, so only two strokes are drawn.
            IconType.BACK -> { path.moveTo(w * 0.66f, h * 0.17f); path.lineTo(w * 0.33f, h * 0.5f); path.lineTo(w * 0.66f, h * 0.83f); c.drawPath(path, p) }
            IconType.CALL -> {
                path.moveTo(w * 0.29f, h * 0.18f); path.cubicTo(w * 0.18f, h * 0.20f, w * 0.17f, h * 0.34f, w * 0.23f, h * 0.48f)
                path.cubicTo(w * 0.35f, h * 0.72f, w * 0.56f, h * 0.84f, w * 0.72f, h * 0.80f); path.lineTo(w * 0.81f, h * 0.65f)
                path.lineTo(w * 0.61f, h * 0.53f); path.lineTo(w * 0.51f, h * 0.62f); path.cubicTo(w * 0.41f, h * 0.57f, w * 0.35f, h * 0.51f, w * 0.30f, h * 0.41f)
                path.lineTo(w * 0.38f, h * 0.31f); path.close(); c.drawPath(path, p)
            }
            // The closed lens trapezoid starts at x = 0.65, the camera body's right edge, so the
            // two shapes touch.
            IconType.VIDEO -> { c.drawRoundRect(RectF(w * 0.13f, h * 0.28f, w * 0.65f, h * 0.72f), w * 0.08f, w * 0.08f, p); path.moveTo(w * 0.65f, h * 0.42f); path.lineTo(w * 0.87f, h * 0.30f); path.lineTo(w * 0.87f, h * 0.70f); path.lineTo(w * 0.65f, h * 0.58f); path.close(); c.drawPath(path, p) }
            // One control point sits at -0.08 h, above the unscaled view. After the 0.72 scale
            // around the center it maps to 0.5 - 0.72 × 0.58 ≈ 0.08 h, inside the view.
            IconType.ATTACH -> { path.moveTo(w * 0.70f, h * 0.30f); path.lineTo(w * 0.38f, h * 0.67f); path.cubicTo(w * 0.20f, h * 0.86f, w * 0.02f, h * 0.64f, w * 0.16f, h * 0.48f); path.lineTo(w * 0.53f, h * 0.09f); path.cubicTo(w * 0.78f, h * -0.08f, w * 0.96f, h * 0.20f, w * 0.79f, h * 0.39f); path.lineTo(w * 0.42f, h * 0.77f); c.drawPath(path, p) }
            // The closed arrowhead returns through a notch at x = 0.31, and the extra line runs
            // from that notch toward the tip.
            IconType.SEND -> { path.moveTo(w * 0.18f, h * 0.18f); path.lineTo(w * 0.86f, h * 0.50f); path.lineTo(w * 0.18f, h * 0.82f); path.lineTo(w * 0.31f, h * 0.53f); path.close(); c.drawPath(path, p); c.drawLine(w * 0.31f, h * 0.50f, w * 0.63f, h * 0.50f, p) }
            // Both cases share the body and two 96° arcs centered on the right, at -48° to +48°.
            // Only SPEAKER_OFF adds the diagonal slash.
            IconType.SPEAKER, IconType.SPEAKER_OFF -> {
                path.moveTo(w * 0.17f, h * 0.42f); path.lineTo(w * 0.34f, h * 0.42f); path.lineTo(w * 0.55f, h * 0.24f); path.lineTo(w * 0.55f, h * 0.76f); path.lineTo(w * 0.34f, h * 0.58f); path.lineTo(w * 0.17f, h * 0.58f); path.close(); c.drawPath(path, p)
                c.drawArc(RectF(w * 0.48f, h * 0.32f, w * 0.76f, h * 0.68f), -48f, 96f, false, p)
                c.drawArc(RectF(w * 0.44f, h * 0.21f, w * 0.90f, h * 0.79f), -48f, 96f, false, p)
                if (icon == IconType.SPEAKER_OFF) c.drawLine(w * 0.16f, h * 0.18f, w * 0.84f, h * 0.82f, p)
            }
            // The 0° to 180° arc sweeps clockwise through the bottom, forming the U-shaped holder
            // under the capsule.
            IconType.MIC -> { c.drawRoundRect(RectF(w * 0.38f, h * 0.15f, w * 0.62f, h * 0.60f), w * 0.12f, w * 0.12f, p); c.drawArc(RectF(w * 0.25f, h * 0.35f, w * 0.75f, h * 0.76f), 0f, 180f, false, p); c.drawLine(w * 0.50f, h * 0.76f, w * 0.50f, h * 0.88f, p); c.drawLine(w * 0.36f, h * 0.88f, w * 0.64f, h * 0.88f, p) }
            // Filled square, then stroke mode is restored.
            IconType.STOP -> { p.style = Paint.Style.FILL; c.drawRoundRect(RectF(w * 0.30f, h * 0.30f, w * 0.70f, h * 0.70f), w * 0.05f, w * 0.05f, p); p.style = Paint.Style.STROKE }
            IconType.CLOSE -> { c.drawLine(w * 0.24f, h * 0.24f, w * 0.76f, h * 0.76f, p); c.drawLine(w * 0.76f, h * 0.24f, w * 0.24f, h * 0.76f, p) }
            // Squares go in three corners; the bottom-right corner gets short crossing lines.
            IconType.QR -> {
                listOf(RectF(w * 0.12f, h * 0.12f, w * 0.38f, h * 0.38f), RectF(w * 0.62f, h * 0.12f, w * 0.88f, h * 0.38f), RectF(w * 0.12f, h * 0.62f, w * 0.38f, h * 0.88f)).forEach { c.drawRect(it, p) }
                c.drawLine(w * 0.59f, h * 0.59f, w * 0.88f, h * 0.59f, p); c.drawLine(w * 0.59f, h * 0.59f, w * 0.59f, h * 0.88f, p); c.drawLine(w * 0.74f, h * 0.72f, w * 0.88f, h * 0.72f, p); c.drawLine(w * 0.74f, h * 0.72f, w * 0.74f, h * 0.88f, p)
            }
            // Both rectangles are stroked, so the offset outlines cross each other.
            IconType.COPY -> { c.drawRoundRect(RectF(w * 0.28f, h * 0.18f, w * 0.78f, h * 0.72f), w * 0.08f, w * 0.08f, p); c.drawRoundRect(RectF(w * 0.16f, h * 0.31f, w * 0.66f, h * 0.85f), w * 0.08f, w * 0.08f, p) }
            // The second moveTo starts a separate subpath, so shaft and arrowhead are drawn
            // unjoined. The shaft ends at 0.63, inside the tray, whose top is at 0.48.
            IconType.SHARE -> { path.moveTo(w * 0.50f, h * 0.63f); path.lineTo(w * 0.50f, h * 0.16f); path.moveTo(w * 0.32f, h * 0.34f); path.lineTo(w * 0.50f, h * 0.16f); path.lineTo(w * 0.68f, h * 0.34f); c.drawPath(path, p); c.drawRoundRect(RectF(w * 0.18f, h * 0.48f, w * 0.82f, h * 0.87f), w * 0.08f, w * 0.08f, p) }
            IconType.SHIELD -> { path.moveTo(w * 0.50f, h * 0.10f); path.lineTo(w * 0.82f, h * 0.23f); path.lineTo(w * 0.76f, h * 0.64f); path.cubicTo(w * 0.70f, h * 0.79f, w * 0.58f, h * 0.87f, w * 0.50f, h * 0.91f); path.cubicTo(w * 0.35f, h * 0.83f, w * 0.25f, h * 0.74f, w * 0.22f, h * 0.57f); path.lineTo(w * 0.18f, h * 0.23f); path.close(); c.drawPath(path, p) }
            IconType.KEY -> { c.drawCircle(w * 0.34f, h * 0.42f, w * 0.17f, p); c.drawLine(w * 0.48f, h * 0.54f, w * 0.82f, h * 0.82f, p); c.drawLine(w * 0.67f, h * 0.69f, w * 0.75f, h * 0.61f, p); c.drawLine(w * 0.74f, h * 0.76f, w * 0.82f, h * 0.68f, p) }
            IconType.BELL -> { path.moveTo(w * 0.25f, h * 0.65f); path.cubicTo(w * 0.34f, h * 0.56f, w * 0.29f, h * 0.30f, w * 0.5f, h * 0.24f); path.cubicTo(w * 0.71f, h * 0.30f, w * 0.66f, h * 0.56f, w * 0.75f, h * 0.65f); path.close(); c.drawPath(path, p); c.drawArc(RectF(w * 0.41f, h * 0.65f, w * 0.59f, h * 0.83f), 0f, 180f, false, p) }
            // useCenter true closes the 90° to 270° sweep with two radii, giving a left half-disc
            // inside the circle.
            IconType.THEME -> { c.drawCircle(w * 0.5f, h * 0.5f, w * 0.31f, p); c.drawArc(RectF(w * 0.28f, h * 0.18f, w * 0.78f, h * 0.82f), 90f, 180f, true, p) }
            // Globe: outline, one meridian oval and the equator line.
            IconType.LANGUAGE -> { c.drawCircle(w * 0.5f, h * 0.5f, w * 0.34f, p); c.drawOval(RectF(w * 0.36f, h * 0.16f, w * 0.64f, h * 0.84f), p); c.drawLine(w * 0.17f, h * 0.5f, w * 0.83f, h * 0.5f, p) }
        }
        // Undoes the scale from save().
        c.restore()
    }
}
