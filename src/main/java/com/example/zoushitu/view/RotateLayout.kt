/*
 * Draws its children rotated by 90° either way, or not at all, and rotates touches to match.
 * onMeasure swaps both the constraints and the result so the layout takes the rotated footprint.
 * dispatchDraw rotates the canvas, and dispatchTouchEvent applies the inverse mapping so children
 * receive events in their own unrotated coordinates.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewParent
import android.widget.FrameLayout

class RotateLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var rotationAngle = 90f

    fun setRotationMode(mode: String) {
        // Any mode other than the two names gives clockwise 90°; requestLayout is needed because
        // the mode changes whether measuring swaps axes.
        rotationAngle = when (mode) {
            "counterclockwise" -> -90f
            "none" -> 0f
            else -> 90f
        }
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Children are measured against swapped constraints, so they get the height as their
        // width, and the measured size is then swapped back.
        if (rotationAngle == 90f || rotationAngle == -90f) {
            super.onMeasure(heightMeasureSpec, widthMeasureSpec)
            setMeasuredDimension(measuredHeight, measuredWidth)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        canvas.save()
        // Rotating 90° sends a child point (cx, cy) to (width - cy, cx); the translation keeps it
        // on screen.
        if (rotationAngle == 90f) {
            canvas.rotate(90f)
            canvas.translate(0f, -width.toFloat())
        } else if (rotationAngle == -90f) {
            canvas.rotate(-90f)
            canvas.translate(-height.toFloat(), 0f)
        }
        super.dispatchDraw(canvas)
        canvas.restore()
    }

    /**
     * Redraws the whole layout, since a child's dirty rectangle is in unrotated coordinates and
     * would not match the rotated area.
     */
    override fun invalidateChildInParent(location: IntArray?, dirty: Rect?): ViewParent? {
        invalidate()
        return super.invalidateChildInParent(location, dirty)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (rotationAngle == 0f) return super.dispatchTouchEvent(ev)

        val x = ev.x
        val y = ev.y
        // Inverse of the drawing map: with width 100, a touch at (80, 10) reaches children as (10,
        // 20).
        val (newX, newY) = when (rotationAngle) {
            90f -> y to (width - x)
            -90f -> (height - y) to x
            else -> x to y
        }
        ev.setLocation(newX, newY)
        return super.dispatchTouchEvent(ev)
    }
}
