/*
 * Renders a string as a QR code inside a rounded bright frame, with a dark disc holding a letter
 * at the centre. onSizeChanged encodes the string into a bitmap on every size change. onDraw
 * scales that bitmap into the frame and draws nothing before the first layout.
 */
package net.selnotra.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

class ContactQrView(context: Context, private val value: String) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var bitmap: Bitmap? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The shorter side sets a square code; it is at least 1 because Bitmap.createBitmap
        // rejects zero sizes.
        val size = minOf(w, h).coerceAtLeast(1)
        // Level H carries the most redundancy, which helps scanning survive the centre disc drawn
        // over the code.
        val matrix = QRCodeWriter().encode(
            value,
            BarcodeFormat.QR_CODE,
            size,
            size,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
                EncodeHintType.MARGIN to 1
            )
        )
        // The bitmap is filled pixel by pixel, so a 600px view means 360,000 setPixel calls on
        // each resize.
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { code ->
            for (x in 0 until size) {
                for (y in 0 until size) {
                    code.setPixel(
                        x,
                        y,
                        if (matrix[x, y]) Color.rgb(4, 25, 14) else Color.rgb(248, 255, 238)
                    )
                }
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        val code = bitmap ?: return
        // For width 400: inset 14, corner radius 40, disc radius 36, text size 44.
        val inset = width * 0.035f
        paint.color = Color.rgb(169, 255, 35)
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), width * 0.10f, width * 0.10f, paint)
        canvas.drawBitmap(code, null, RectF(inset, inset, width - inset, height - inset), paint)

        paint.color = Color.rgb(5, 28, 16)
        val circle = width * 0.09f
        canvas.drawCircle(width / 2f, height / 2f, circle, paint)
        paint.color = Color.rgb(169, 255, 35)
        paint.textSize = width * 0.11f
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textAlign = Paint.Align.CENTER
        // Centres the text vertically; ascent is negative, so ascent -40 and descent 10 give a
        // baseline of height/2 + 15.
        val baseline = height / 2f - (paint.ascent() + paint.descent()) / 2f
        canvas.drawText("M", width / 2f, baseline, paint)
    }
}
