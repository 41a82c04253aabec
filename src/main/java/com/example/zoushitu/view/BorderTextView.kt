/*
 * Draws a four-sided line border over a TextView after its normal text drawing.
 * setBorderAndBackground sets a solid background and can change the border color and width, then
 * triggers a redraw.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * 统一的带细线边框 + 背景色的 TextView。
 */
class BorderTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val borderPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#CCCCCC")
        strokeWidth = 1f
        isAntiAlias = false
    }

    private var enableBorder = true

    /**
     * Replaces any existing background with a plain color drawable and updates the shared border
     * paint. invalidate() makes onDraw run again so the new border appears.
     */
    fun setBorderAndBackground(
        bgColor: Int,
        borderColor: Int = Color.parseColor("#CCCCCC"),
        borderWidth: Int = 1
    ) {
        background = ColorDrawable(bgColor)
        enableBorder = true
        borderPaint.color = borderColor
        borderPaint.strokeWidth = borderWidth.toFloat()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (enableBorder) {
            // Pulling the right and bottom lines in by half the stroke keeps them inside the view.
            // With width 100 and stroke 2, the right line is centred at 99 and covers 98 to 100.
            val half = borderPaint.strokeWidth / 2f
            val w = width.toFloat() - half
            val h = height.toFloat() - half
            canvas.drawLine(0f, 0f, w, 0f, borderPaint)         // top
            canvas.drawLine(0f, h, w, h, borderPaint)           // bottom
            canvas.drawLine(0f, 0f, 0f, h, borderPaint)         // left
            canvas.drawLine(w, 0f, w, h, borderPaint)           // right
        }
    }
}
