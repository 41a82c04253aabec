/*
 * Overlays two trend polylines on a RecyclerView: one through each row's sum cell and one through
 * its sum-tail cell. onDraw records this view's window position and then runs the sum line
 * followed by the tail line. Each routine gathers one cell centre per attached row, converted into
 * this view's coordinates, and drawPointsPath joins the points in child order. linePaint and
 * dotPaint are shared and recoloured before each line, so a routine must set both colours before
 * it draws.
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

import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.R
import com.example.zoushitu.data.PlData

/**
 * 排列三走势样式4 折线View：和值折线 + 和尾折线，
 * 按RecyclerView中可见行的格子位置绘制。
 */
class PlLine3Style4View @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Null until setRecyclerView is called; while it is null, onDraw returns before drawing
     * anything.
     */
    private var recyclerView: RecyclerView? = null
    private var data: List<PlData> = emptyList()

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 1.5f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    /**
     * 线色：和值、和尾各一色
     */
    private val lineColors = arrayOf(
        Color.parseColor("#FF6D00"), // 和值 橙
        Color.parseColor("#00796B")  // 和尾 青
    )

    /**
     * Written by getLocationInWindow in onDraw before either line routine runs;
     * getCellCenterInLineView subtracts it from each cell's window position.
     */
    private val selfLocationInWindow = IntArray(2)

    init {
        // 透明背景，不拦截点击与焦点
        setBackgroundColor(Color.TRANSPARENT)
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) {
        this.recyclerView = rv
    }

    fun setData(newData: List<PlData>) {
        // Replaces the list without copying it and requests a redraw, so the lines follow the new
        // rows on the next frame.
        this.data = newData
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (data.isEmpty() || rv.childCount == 0) return

        getLocationInWindow(selfLocationInWindow)

        drawSumTrendLine(canvas, rv)

        // The tail line is drawn second, so where the two lines cross it is painted over the sum
        // line.
        drawSumTailTrendLine(canvas, rv)
    }

    /**
     * 和值折线：每个可见行取和值（限制在0~27）对应的格子中心
     */
    private fun drawSumTrendLine(canvas: Canvas, rv: RecyclerView) {
        val sumColor = lineColors[0]
        linePaint.color = sumColor
        // Setting the colour resets alpha to the colour's own value, so the transparency must be
        // applied afterwards.
        linePaint.alpha = 200
        dotPaint.color = sumColor
        dotPaint.alpha = 230

        val points = mutableListOf<PointF>()
        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i) ?: continue
            if (child.visibility != View.VISIBLE) continue
            // -1 is returned for rows that are not bound to an adapter item. Those rows and rows
            // beyond data.size contribute no point.
            val dataIndex = rv.getChildAdapterPosition(child)
            if (dataIndex < 0 || dataIndex >= data.size) continue
            val sumLayout = child.findViewById<android.widget.LinearLayout>(R.id.layoutSumTrend) ?: continue
            // 和值限制在0~27，作为格子索引
            val sumValue = data[dataIndex].pl3Sum
            // Clamps the sum into the 28 cells of the sum layout. For example, 30 becomes 27 and
            // -2 becomes 0, so an out-of-range sum is marked on the edge cell instead of dropping
            // the row.
            val safeIndex = sumValue.coerceIn(0, 27)
            val sumCell = sumLayout.getChildAt(safeIndex) ?: continue
            val pt = getCellCenterInLineView(sumCell) ?: continue
            points.add(pt)
        }
        drawPointsPath(canvas, points)
    }

    /**
     * 和尾折线：每个可见行取和尾对应的格子中心
     */
    private fun drawSumTailTrendLine(canvas: Canvas, rv: RecyclerView) {
        val tailColor = lineColors[1]
        linePaint.color = tailColor
        linePaint.alpha = 200
        dotPaint.color = tailColor
        dotPaint.alpha = 230

        val points = mutableListOf<PointF>()
        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i) ?: continue
            if (child.visibility != View.VISIBLE) continue
            val dataIndex = rv.getChildAdapterPosition(child)
            if (dataIndex < 0 || dataIndex >= data.size) continue
            val tailLayout = child.findViewById<android.widget.LinearLayout>(R.id.layoutSumTailTrend) ?: continue
            // The tail value is not clamped. An index with no child makes getChildAt return null,
            // and the row is skipped.
            val tailCell = tailLayout.getChildAt(data[dataIndex].pl3SumTail) ?: continue
            val pt = getCellCenterInLineView(tailCell) ?: continue
            points.add(pt)
        }
        drawPointsPath(canvas, points)
    }

    /** 将点依次连成折线，并在每个点画小圆点 */
    private fun drawPointsPath(canvas: Canvas, points: List<PointF>) {
        // No points draw nothing.
        if (points.isEmpty()) return

        val path = Path()
        // The first point starts the path; every later point adds a straight segment, so a single
        // point yields only its dot.
        path.moveTo(points[0].x, points[0].y)

        for (i in 1 until points.size) {
            path.lineTo(points[i].x, points[i].y)
        }

        canvas.drawPath(path, linePaint)

        // 每个点画小圆点
        for (p in points) {
            canvas.drawCircle(p.x, p.y, 2.5f, dotPaint)
        }
    }

    /** 格子中心换算到本View坐标系，超出本View范围时返回null */
    private fun getCellCenterInLineView(cell: View): PointF? {
        if (cell.width <= 0 || cell.height <= 0) return null
        val cellLoc = IntArray(2)
        cell.getLocationInWindow(cellLoc)
        // Example with this view at window (0, 200) and a 20x30 cell at (40, 260): cx = 40 + 10 =
        // 50 and cy = 60 + 15 = 75.
        val cx = (cellLoc[0] - selfLocationInWindow[0] + cell.width / 2).toFloat()
        val cy = (cellLoc[1] - selfLocationInWindow[1] + cell.height / 2).toFloat()
        // A point exactly on the edge is kept; only centres outside 0..width or 0..height are
        // rejected.
        if (cx < 0f || cx > width || cy < 0f || cy > height) return null
        return PointF(cx, cy)
    }
}
