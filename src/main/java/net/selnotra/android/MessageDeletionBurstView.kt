/*
 * Plays a one-shot deletion effect over a source rectangle, then removes itself. A ValueAnimator
 * drives progress from 0 to 1 over 1080 ms and invalidates on each frame, and onDraw renders from
 * that progress alone. The first fifth fades and shrinks a dark rounded card. The rest scatters
 * 280 coloured particles from the card toward points across the whole view. When the animation
 * ends, the view calls finished and detaches from its parent.
 */
package net.selnotra.android

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

class MessageDeletionBurstView(
  context: Context,
  private val source: RectF,
  private val finished: () -> Unit
) : View(context) {
  private var progress = 0f
  private val palette = intArrayOf(
    Color.rgb(173, 255, 51),
    Color.rgb(46, 235, 184),
    Color.rgb(250, 189, 64),
    Color.rgb(174, 84, 255),
    Color.rgb(255, 69, 120),
    Color.WHITE
  )
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
  private val ribbonPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
  }
  private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
    duration = 1080
    interpolator = DecelerateInterpolator()
    addUpdateListener {
      progress = it.animatedValue as Float
      invalidate()
    }
    addListener(object : AnimatorListenerAdapter() {
      override fun onAnimationEnd(animation: Animator) {
        // The view is removed only when its parent is a ViewGroup; otherwise it stays attached
        // after finished runs.
        finished()
        (parent as? ViewGroup)?.removeView(this@MessageDeletionBurstView)
      }
    })
  }

  init {
    isClickable = false
    isFocusable = false
    // Starting through post defers the animation until the posted task runs, after construction.
    post { animator.start() }
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val t = progress
    // Card phase: p runs 0 to 1, alpha falls from 0.92 to 0.74 of 255, and inset grows to 4 px;
    // for example, t=0.1 gives p=0.5, alpha 211 and inset 2.
    if (t < .2f) {
      val p = t / .2f
      paint.color = Color.argb(((.92f - .18f * p) * 255).toInt(), 8, 31, 19)
      val inset = 4f * p
      canvas.drawRoundRect(
        RectF(
          source.left + inset,
          source.top + inset * .4f,
          source.right - inset,
          source.bottom - inset * .4f
        ),
        20f,
        20f,
        paint
      )
      return
    }
    // burst remaps t from 0.2..1 to 0..1, and eased is a quadratic ease-out, so burst 0.5 gives
    // 0.75.
    val burst = (t - .2f) / .8f
    val eased = 1f - (1f - burst).let { it * it }
    repeat(280) { index ->
      val sx = source.left + source.width() * pseudo(index, 17)
      val sy = source.top + source.height() * pseudo(index, 43)
      val tx = width * pseudo(index, 71)
      val ty = height * pseudo(index, 97)
      // Spread pushes targets 16–38% farther from the source centre horizontally and 12–32%
      // vertically.
      val spreadX = (tx - source.centerX()) * (.16f + pseudo(index, 151) * .22f)
      val spreadY = (ty - source.centerY()) * (.12f + pseudo(index, 173) * .2f)
      // The sideways wobble grows from 12 to 36 px in amplitude as burst goes from 0 to 1.
      val flutter = sin(index * 1.73 + burst * 12.0).toFloat() * (12f + 24f * burst)
      val x = sx + (tx + spreadX - sx) * eased + flutter
      // The sine term lifts particles up to 34 px mid-burst and is zero at both ends.
      val y = sy + (ty + spreadY - sy) * eased - sin(burst * Math.PI).toFloat() * 34f
      val size = (1.35f + pseudo(index, 121) * 3.1f) * (1f - burst * .34f)
      // Alpha falls from 255 to 0; at burst 0.5 it is about 199.
      val alpha = ((1f - burst.pow(2.2f)).coerceIn(0f, 1f) * 255)
        .toInt()
      val base = palette[index % palette.size]
      val color = Color.argb(alpha, Color.red(base), Color.green(base), Color.blue(base))
      // Every fourth particle (70 of 280) is a curved ribbon oriented by its target's side of the
      // source centre; the rest are filled circles.
      if (index % 4 == 0) {
        val side = if (tx < source.centerX()) -1f else 1f
        ribbonPaint.color = color
        ribbonPaint.strokeWidth = max(1f, size * .7f)
        canvas.drawPath(Path().apply {
          moveTo(x - side * size * 3.8f, y)
          quadTo(
            x,
            y - sin(burst * 8 + index) * 5f,
            x + side * size * 3.8f,
            y + flutter * .25f
          )
        }, ribbonPaint)
      } else {
        paint.color = color
        canvas.drawCircle(x, y, size, paint)
      }
    }
  }

  // Deterministic pseudo-random value in [0, 1) for a particle index and salt.
  private fun pseudo(index: Int, salt: Int): Float {
    // The same index and salt always give the same value, so particles keep their paths across
    // frames.
    val n = sin((index * 127 + salt * 311).toDouble()) * 43758.5453
    return (n - floor(n)).toFloat()
  }
}
