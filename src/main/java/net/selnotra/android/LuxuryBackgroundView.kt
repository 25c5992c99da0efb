/*
 * Fills the whole view with a drawable resource, scaled to keep its aspect ratio and cropped
 * equally on the overflowing sides, then lays a translucent dark tint over it.
 */
package net.selnotra.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.max

class LuxuryBackgroundView(context: Context) : View(context) {
    /**
     * Decoded once at construction and reused on every draw.
     */
    private val bitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.luxury_background)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    override fun onDraw(canvas: Canvas) {
        // Center-crop the bitmap over the whole view, then darken it with a tint.
        val scale = max(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        val drawWidth = bitmap.width * scale
        val drawHeight = bitmap.height * scale
        canvas.drawBitmap(
            bitmap,
            null,
            RectF(
                (width - drawWidth) / 2f,
                (height - drawHeight) / 2f,
                (width + drawWidth) / 2f,
                (height + drawHeight) / 2f
            ),
            paint
        )
        // Alpha 76 of 255, about 30%, over everything drawn so far.
        canvas.drawColor(Color.argb(76, 0, 12, 7))
    }
}
