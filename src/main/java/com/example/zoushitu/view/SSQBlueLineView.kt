/*
 * Draws the blue-ball trend of a RecyclerView of SSQItem rows as a blue line with dots, placed
 * over the blue zone of each row. Each draw starts from the currently attached rows. Each visible
 * row's first blue number picks a cell in its layoutBlueZone, and that cell's centre is converted
 * into this view's coordinates using the view's window position from the same draw. The collected
 * centres are joined in layout order and marked with dots. setRecyclerView and setData must both
 * have been called before anything appears; setData also requests the redraw.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.R
import com.example.zoushitu.data.SSQItem

/**
 * 双色球 — 蓝球蓝点 + 折线，画在蓝球区之上
 * 每期蓝球画一个点
 */
class SSQBlueLineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    private var data: List<SSQItem> = emptyList()

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1976D2"); strokeWidth = 0.8f; style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1976D2"); style = Paint.Style.FILL
    }

    // 本View自身在窗口中的位置
    private val selfLoc = IntArray(2)

    /**
     * The overlay only draws; being transparent, non-clickable and non-focusable lets the list
     * beneath show and handle touches.
     */
    init {
        setBackgroundColor(Color.TRANSPARENT)
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) { recyclerView = rv }

    fun setData(newData: List<SSQItem>) {
        data = newData
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (data.isEmpty() || rv.childCount == 0) return
        getLocationInWindow(selfLoc)

        val points = mutableListOf<PointF>()
        for (i in 0 until rv.childCount) {
            val childView = rv.getChildAt(i) ?: continue
            if (childView.visibility != View.VISIBLE) continue
            val position = rv.getChildAdapterPosition(childView)
            // Unbound rows (position -1) and positions past the data list are skipped.
            if (position < 0 || position >= data.size) continue
            val item = data[position]
            val blueZone = childView.findViewById<LinearLayout>(R.id.layoutBlueZone) ?: continue
            // Only the first blue number is plotted, and a row with an empty blue list adds no
            // point.
            val blueNum = item.blue.firstOrNull() ?: continue
            // Blue numbers 1 to 16 map to cells 0 to 15, e.g. 7 goes to cell 6; anything else is
            // skipped.
            if (blueNum < 1 || blueNum >= 17) continue
            val targetCell = blueZone.getChildAt(blueNum - 1) ?: continue
            val center = getCellCenter(targetCell) ?: continue
            points.add(center)
        }

        // No points gives neither a line nor dots.
        if (points.isEmpty()) return
        // Alpha is applied on every draw before the path is stroked, giving a slightly translucent
        // line and near-opaque dots.
        linePaint.alpha = 200
        val path = Path()
        path.moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) path.lineTo(points[i].x, points[i].y)
        canvas.drawPath(path, linePaint)

        dotPaint.alpha = 230
        for (pt in points) canvas.drawCircle(pt.x, pt.y, 2f, dotPaint)
    }
    /**
     * Offsets the cell's window position by this view's, adds half the cell size, and rejects
     * unmeasured cells or centres outside this view.
     */
    private fun getCellCenter(cell: View): PointF? {
        if (cell.width <= 0 || cell.height <= 0) return null
        val loc = IntArray(2); cell.getLocationInWindow(loc)
        val x = (loc[0] - selfLoc[0] + cell.width / 2).toFloat()
        val y = (loc[1] - selfLoc[1] + cell.height / 2).toFloat()
        if (x < 0 || x > width || y < 0 || y > height) return null
        return PointF(x, y)
    }
}
