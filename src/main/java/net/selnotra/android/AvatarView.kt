/*
 * Draws a circular avatar sized to the view's shorter side. After setPhoto supplies a bitmap,
 * onDraw center-crops it into a circle with a green ring. Before that, it layers gradients from
 * one of six palettes, chosen by hashing stableKey, under one or two initials. One Paint serves
 * every draw, so each branch resets what it changed.
 */
package net.selnotra.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View

import kotlin.text.Charsets
import kotlin.text.Regex

class AvatarView(context: Context, name: String, stableKey: String = name) : View(context) {
    /**
     * Splits on whitespace and hyphens and keeps the first letter of up to two words, so
     * "Mary-Jane Smith" gives "MJ"; a blank name falls back to "M".
     */
    private val initials = name.trim()
        .split(Regex("[\\s-]+"))
        .filter { it.isNotBlank() }
        .take(2)
        .mapNotNull { it.firstOrNull()?.toString()?.uppercase() }
        .joinToString("")
        .ifBlank { "M" }
    /**
     * Taken from stableKey, which defaults to name, so a caller can keep the colours fixed while
     * the shown name changes.
     */
    private val paletteIndex = stablePaletteIndex(stableKey, 6)
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Volatile, so a bitmap set from another thread is visible to the next onDraw.
     */
    @Volatile private var photo: Bitmap? = null

    fun setPhoto(bitmap: Bitmap) {
        photo = bitmap
        // postInvalidate, unlike invalidate, may be called off the UI thread to schedule the
        // redraw.
        postInvalidate()
    }

    override fun onDraw(c: Canvas) {
        val s = kotlin.math.min(width, height).toFloat()
        // Read once, so the whole branch uses one bitmap even if setPhoto runs during the draw.
        val localPhoto = photo
        if (localPhoto != null) {
            val shader = BitmapShader(localPhoto, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            // The larger ratio makes the bitmap cover the square, and the translate centers it,
            // cropping the overflow; a 200x100 photo in a 100-pixel view keeps scale 1 and shifts
            // left by 50.
            val scale = kotlin.math.max(s / localPhoto.width, s / localPhoto.height)
            val matrix = Matrix().apply {
                setScale(scale, scale)
                postTranslate((width - localPhoto.width * scale) / 2f, (height - localPhoto.height * scale) / 2f)
            }
            shader.setLocalMatrix(matrix)
            p.shader = shader
            c.drawCircle(width / 2f, height / 2f, s * .47f, p)
            // Cleared so the ring strokes in flat translucent green.
            p.shader = null
            p.style = Paint.Style.STROKE
            p.strokeWidth = s * .018f
            p.color = Color.argb(170, 169, 255, 35)
            c.drawCircle(width / 2f, height / 2f, s * .47f, p)
            // The Paint is reused, so restore FILL and full alpha for the next draw; the ring's
            // alpha would otherwise fade the photo.
            p.style = Paint.Style.FILL
            p.alpha = 255
            return
        }
        val palette = palettes[paletteIndex]
        val centerX = width / 2f
        val centerY = height / 2f
        val radius = s * .45f

        // Soft halo below center, fading from a faint palette tint to transparent.
        p.shader = RadialGradient(
            centerX,
            centerY + s * .055f,
            s * .52f,
            intArrayOf(
                Color.argb(82, Color.red(palette[1]), Color.green(palette[1]), Color.blue(palette[1])),
                Color.argb(28, 0, 0, 0),
                Color.TRANSPARENT,
            ),
            floatArrayOf(0f, .72f, 1f),
            Shader.TileMode.CLAMP,
        )
        c.drawCircle(centerX, centerY + s * .035f, s * .50f, p)

        // Main body: a radial gradient centered toward the upper left, running light, mid, then
        // dark palette colour.
        p.shader = RadialGradient(
            s * .27f,
            s * .20f,
            s * .72f,
            intArrayOf(palette[0], palette[1], palette[2]),
            floatArrayOf(0f, .52f, 1f),
            Shader.TileMode.CLAMP,
        )
        c.drawCircle(centerX, centerY, radius, p)

        p.shader = LinearGradient(
            s * .14f,
            s * .10f,
            s * .86f,
            s * .92f,
            intArrayOf(
                Color.TRANSPARENT,
                Color.argb(14, 0, 0, 0),
                Color.argb(108, 0, 0, 0),
            ),
            floatArrayOf(0f, .48f, 1f),
            Shader.TileMode.CLAMP,
        )
        c.drawCircle(centerX, centerY, radius, p)

        p.shader = RadialGradient(
            s * .26f,
            s * .20f,
            s * .30f,
            intArrayOf(
                Color.argb(195, 255, 255, 255),
                Color.argb(38, 255, 255, 255),
                Color.TRANSPARENT,
            ),
            floatArrayOf(0f, .45f, 1f),
            Shader.TileMode.CLAMP,
        )
        c.drawOval(RectF(s * .10f, s * .06f, s * .58f, s * .37f), p)

        p.shader = null
        p.style = Paint.Style.STROKE
        // Keeps the rim at least one pixel wide; a 40-pixel view gives 0.72, which is raised to 1.
        p.strokeWidth = maxOf(1f, s * .018f)
        p.shader = LinearGradient(
            s * .12f,
            s * .10f,
            s * .88f,
            s * .90f,
            intArrayOf(
                Color.argb(190, 255, 255, 255),
                Color.argb(160, Color.red(palette[0]), Color.green(palette[0]), Color.blue(palette[0])),
                Color.argb(120, 0, 0, 0),
            ),
            null,
            Shader.TileMode.CLAMP,
        )
        c.drawCircle(centerX, centerY, radius, p)

        p.shader = null
        p.style = Paint.Style.FILL
        // Contrast is judged against a 40/60 mix of the light and mid colours. Luminance above
        // 0.24 gives near-black initials with a light shadow instead of white ones with a dark
        // shadow.
        val representative = blend(palette[0], palette[1], .40f)
        val useDarkText = relativeLuminance(representative) > .24f
        p.color = if (useDarkText) Color.rgb(6, 18, 13) else Color.WHITE
        // Two initials get a smaller size than one so both fit the circle.
        p.textSize = s * if (initials.length > 1) .31f else .43f
        p.typeface = Typeface.DEFAULT_BOLD
        p.textAlign = Paint.Align.CENTER
        p.setShadowLayer(
            s * .018f,
            0f,
            s * .012f,
            if (useDarkText) Color.argb(105, 255, 255, 255) else Color.argb(135, 0, 0, 0)
        )
        // Shifts the baseline so the glyph box is vertically centered; an ascent of -30 and a
        // descent of 8 put it 11 pixels below center.
        val y = centerY - (p.descent() + p.ascent()) / 2f
        c.drawText(initials, centerX, y, p)
        // Removes the shadow so the next draw's shapes are not shadowed.
        p.clearShadowLayer()
    }

    /**
     * Weighted per-channel mix; toInt truncates fractional results.
     */
    private fun blend(first: Int, second: Int, firstWeight: Float): Int {
        val secondWeight = 1f - firstWeight
        return Color.rgb(
            (Color.red(first) * firstWeight + Color.red(second) * secondWeight).toInt(),
            (Color.green(first) * firstWeight + Color.green(second) * secondWeight).toInt(),
            (Color.blue(first) * firstWeight + Color.blue(second) * secondWeight).toInt(),
        )
    }

    /**
     * Linearizes each 0–255 channel with the sRGB curve, then weights green most and blue least,
     * so black gives 0 and white about 1.
     */
    private fun relativeLuminance(color: Int): Float {
        fun channel(value: Int): Float {
            val normalized = value / 255f
            return if (normalized <= .04045f) {
                normalized / 12.92f
            } else {
                Math.pow(((normalized + .055f) / 1.055f).toDouble(), 2.4).toFloat()
            }
        }
        return 0.2126f * channel(Color.red(color)) +
            0.7152f * channel(Color.green(color)) +
            0.0722f * channel(Color.blue(color))
    }

    // FNV-style hash so the same key always picks the same palette.
    private fun stablePaletteIndex(value: String, count: Int): Int {
        var hash = 1469598103934665603L
        for (byte in value.toByteArray(Charsets.UTF_8)) {
            hash = hash xor (byte.toLong() and 0xFF)
            hash *= 0x100000001b3L
        }
        // The unsigned remainder keeps the index between 0 and count-1 even when the multiplied
        // hash is negative as a signed Long.
        return java.lang.Long.remainderUnsigned(hash, count.toLong()).toInt()
    }

    private val palettes = arrayOf(
        intArrayOf(Color.rgb(199, 255, 77), Color.rgb(20, 87, 51), Color.rgb(3, 20, 15)),
        intArrayOf(Color.rgb(120, 219, 255), Color.rgb(20, 92, 163), Color.rgb(8, 20, 51)),
        intArrayOf(Color.rgb(255, 171, 199), Color.rgb(158, 43, 107), Color.rgb(41, 8, 33)),
        intArrayOf(Color.rgb(255, 201, 92), Color.rgb(176, 82, 20), Color.rgb(46, 18, 5)),
        intArrayOf(Color.rgb(189, 168, 255), Color.rgb(79, 51, 176), Color.rgb(20, 10, 51)),
        intArrayOf(Color.rgb(102, 255, 207), Color.rgb(13, 122, 110), Color.rgb(3, 33, 38)),
    )
}
