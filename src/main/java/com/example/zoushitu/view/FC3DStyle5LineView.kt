/*
 * Draws two trend polylines over a RecyclerView of FC3DItem rows: one passes through the cell for
 * each row's digit sum, the other through the cell for that sum's last digit. The host must pass
 * in the list with setRecyclerView and the items with setData, and only setData calls invalidate.
 * Each onDraw first stores this view's window position in selfLoc. drawTrendLine then walks the
 * attached rows in child order and picks one cell per row, and getCellCenter turns that cell's
 * window position into local coordinates against selfLoc. Cells outside this view are dropped, so
 * each line joins only the visible hits.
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
 * 风彩3D走势图 - 和值/和尾折线叠加 View（RecyclerView 覆盖层）
 *
 * overlay 覆盖 RecyclerView，通过 getLocationInWindow()
 * 动态获取各格位置，用直线连接相邻期号的中心点。
 *
 * 线4：和值折线（橙色）—— layoutSumTrend，连接 sum(0~27) 格位置
 * 线5：和尾折线（青色）—— layoutTailTrend，连接 (sum % 10) 格位置
 */
class FC3DStyle5LineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    private var data: List<FC3DItem> = emptyList()

    /**
     * Shared by both lines; drawTrendLine overwrites its color and alpha before drawing each one.
     */
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 1.0f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val lineColors = intArrayOf(
        Color.parseColor("#FF6D00"),   // 线4：和值（橙色）
        Color.parseColor("#00796B")    // 线5：和尾（青色）
    )

    // 自身在窗口中的坐标（onDraw 开始时采集一次，避免逐格重复采集）
    private val selfLoc = IntArray(2)

    // 每条线对应 layoutSumTrend / layoutTailTrend 的 LinearLayout ID
    private val lineLayoutIds = intArrayOf(R.id.layoutSumTrend, R.id.layoutTailTrend)

    init {
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) {
        recyclerView = rv
    }

    fun setData(newData: List<FC3DItem>) {
        data = newData
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        // Nothing is drawn until both the list and the data are set and the list has attached
        // rows.
        if (data.isEmpty() || rv.childCount == 0) return
        // Must run before drawTrendLine, because getCellCenter subtracts selfLoc from every cell
        // position.
        getLocationInWindow(selfLoc)
        drawTrendLine(canvas, rv, 0) // 和值
        drawTrendLine(canvas, rv, 1) // 和尾
    }

    private fun drawTrendLine(canvas: Canvas, rv: RecyclerView, trendIdx: Int) {
        val color = lineColors[trendIdx]
        linePaint.color = color
        // Set after the color, because assigning a color also replaces the alpha with the color's
        // own.
        linePaint.alpha = 200
        dotPaint.color = color
        dotPaint.alpha = 230

        val points = mutableListOf<PointF>()
        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i) ?: continue
            if (child.visibility != android.view.View.VISIBLE) continue
            // Rows being removed or not yet bound report a negative position and are skipped, as
            // are positions past the end of the data.
            val pos = rv.getChildAdapterPosition(child)
            if (pos < 0 || pos >= data.size) continue
            val item = data[pos]

            val trendLayout = child.findViewById<LinearLayout>(lineLayoutIds[trendIdx]) ?: continue
            val cellIdx = when (trendIdx) {
                0 -> item.nums.sum().coerceIn(0, 27)         // 和值 0~27
                1 -> (item.nums.sum() % 10)             // 和尾
                else -> continue
            }
            // Skips negative tails and layouts that have fewer cells than the index.
            if (cellIdx < 0 || cellIdx >= trendLayout.childCount) continue
            val targetView = trendLayout.getChildAt(cellIdx) ?: continue

            val center = getCellCenter(targetView) ?: continue
            points.add(center)
        }

        // With no points neither the line nor the dots are drawn.
        if (points.isEmpty()) return

        // 绘制连续折线（直线连接）
        val path = Path()
        // A single point gives no segment, only its dot.
        path.moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) {
            path.lineTo(points[i].x, points[i].y)
        }
        canvas.drawPath(path, linePaint)

        // 绘制节点小圆点
        for (pt in points) {
            canvas.drawCircle(pt.x, pt.y, 1.5f, dotPaint)
        }
    }

    /** 获取目标格子在本 View 坐标系中的中心点，超出本 View 范围时返回 null */
    private fun getCellCenter(cell: android.view.View): PointF? {
        if (cell.width <= 0 || cell.height <= 0) return null
        val cellLoc = IntArray(2)
        cell.getLocationInWindow(cellLoc)
        // Integer math: a cell at window x 240 with width 21, over a view at x 40, gives cx 240 -
        // 40 + 10 = 210.
        val cx = (cellLoc[0] - selfLoc[0] + cell.width / 2).toFloat()
        val cy = (cellLoc[1] - selfLoc[1] + cell.height / 2).toFloat()
        // Cells outside this view's bounds, such as those in rows partly scrolled away, are left
        // out of the line.
        if (cx < 0 || cx > width || cy < 0 || cy > height) return null
        return PointF(cx, cy)
    }
}
