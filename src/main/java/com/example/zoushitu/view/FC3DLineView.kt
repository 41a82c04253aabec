/*
 * Overlays a RecyclerView and, for each of three digit positions, joins the ball cells that match
 * each visible row's digit with a colored polyline and small dots. setRecyclerView and setData
 * must both be called first. onDraw then records this view's window position, and drawPositionLine
 * walks the attached rows in child order. For each row it finds the FC3DItem by adapter position,
 * picks the cell at index nums[posIdx] in that position's LinearLayout, and converts the cell's
 * center into this view's coordinates. The lines only change when this view is invalidated, which
 * setData does.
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
import com.example.zoushitu.data.FC3DItem

/**
 * 福彩3D号码连线视图
 * 覆盖在RecyclerView上，根据每行的开奖号码在对应位的球上画连线
 */
class FC3DLineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    /**
     * Indexed by adapter position. nums index 0, 1 and 2 selects the digit for layout1, layout2
     * and layout3.
     */
    private var data: List<FC3DItem> = emptyList()

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 1f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    // 百位/十位/个位颜色
    private val lineColors = intArrayOf(
        Color.parseColor("#D32F2F"), // 百位 红
        Color.parseColor("#1976D2"), // 十位 蓝
        Color.parseColor("#7B1FA2")  // 个位 紫
    )

    // 各位数字行的LinearLayout ID
    private val lineLayoutIds = intArrayOf(R.id.layout1, R.id.layout2, R.id.layout3)

    /**
     * Refreshed at the start of every onDraw. getCellCenter subtracts it, so it must be set before
     * any center is computed.
     */
    private val selfLoc = IntArray(2)

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // A plain View skips onDraw unless this flag is cleared.
        setWillNotDraw(false)
        // Not clickable, so the overlay does not consume taps meant for the list underneath.
        isClickable = false
        isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) { recyclerView = rv }

    fun setData(newData: List<FC3DItem>) {
        data = newData
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (data.isEmpty() || rv.childCount == 0) return

        getLocationInWindow(selfLoc)

        for (posIdx in 0..2) {
            drawPositionLine(canvas, rv, posIdx)
        }
    }

    private fun drawPositionLine(canvas: Canvas, rv: RecyclerView, posIdx: Int) {
        val color = lineColors[posIdx]
        linePaint.color = color
        // Alpha is set after color because setting the color also replaces the alpha.
        linePaint.alpha = 200
        dotPaint.color = color
        dotPaint.alpha = 230

        val points = mutableListOf<PointF>()
        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i) ?: continue
            if (child.visibility != VISIBLE) continue
            val adapterPos = rv.getChildAdapterPosition(child)
            // Skips rows with no matching item, such as views past the end of data.
            if (adapterPos < 0 || adapterPos >= data.size) continue

            val layout = child.findViewById<LinearLayout>(lineLayoutIds[posIdx]) ?: continue
            val numVal = data[adapterPos].nums.getOrNull(posIdx) ?: continue
            if (numVal !in 0..9) continue

            // For example, nums[1] = 7 picks the eighth child of layout2.
            val circleView = layout.getChildAt(numVal) ?: continue
            val center = getCellCenter(circleView) ?: continue
            points.add(center)
        }

        // With no points nothing is drawn.
        if (points.isEmpty()) return

        val path = Path()
        path.moveTo(points[0].x, points[0].y)
        // With a single point the path has only a moveTo and draws no line; the dot drawn below
        // still marks that point.
        for (j in 1 until points.size) path.lineTo(points[j].x, points[j].y)
        canvas.drawPath(path, linePaint)
        for (p in points) canvas.drawCircle(p.x, p.y, 1.5f, dotPaint)
    }

    private fun getCellCenter(cell: View): PointF? {
        if (cell.width <= 0 || cell.height <= 0) return null
        val cellLoc = IntArray(2)
        cell.getLocationInWindow(cellLoc)
        // Example: a 40×40 cell at window (300, 500), with this view at (0, 200), gives (320,
        // 320). For odd sizes, integer division drops the half pixel.
        val x = (cellLoc[0] - selfLoc[0] + cell.width / 2).toFloat()
        val y = (cellLoc[1] - selfLoc[1] + cell.height / 2).toFloat()
        // Centers outside this view's bounds are dropped, so the line runs directly between the
        // remaining points.
        if (x < 0 || x > width || y < 0 || y > height) return null
        return PointF(x, y)
    }
}
