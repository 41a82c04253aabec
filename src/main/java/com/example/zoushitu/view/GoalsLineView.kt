/*
 * Draws seven goal-trend polylines over a RecyclerView of GoalsData rows, one per match, each in
 * its own color from matchColors. After setRecyclerView and setData, onDraw stores this view's
 * window position in selfLocWin and calls drawMatchLine for each match. drawMatchLine walks the
 * attached rows in child order and uses the row's goal value for the match directly as the cell
 * index in that match's layout. cellCenterInLineView then converts the cell's window position to
 * local coordinates. Cells outside the view are dropped, and the kept centers are joined by one
 * path with a dot on each.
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
import com.example.zoushitu.data.GoalsData

/**
 * 足彩进球走势图 - 折线叠加 View（RecyclerView 覆盖层）
 *
 * overlay 覆盖 RecyclerView，通过 getLocationInWindow() 动态获取
 * 各格的准确位置，用直线连接相邻期号的中心点，形成连续折线走势图。
 *
 * 7 条折线：
 *   - 场1：红色       (#D32F2F)
 *   - 场2：蓝色       (#1976D2)
 *   - 场3：绿色       (#388E3C)
 *   - 场4：橙色       (#F57C00)
 *   - 场5：紫色       (#7B1FA2)
 *   - 场6：粉红色     (#E91E63)
 *   - 场7：深橙色     (#FF6F00)
 */
class GoalsLineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    private var data: List<GoalsData> = emptyList()

    // 折线 Paint（每条场次用不同颜色）
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Shared by all seven lines; drawMatchLine resets its color and alpha before each one.
        strokeWidth = 0.9f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    // 节点圆点
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    // 7场次固定颜色
    private val matchColors = arrayOf(
        Color.parseColor("#D32F2F"),  // 场1 红
        Color.parseColor("#1976D2"),  // 场2 蓝
        Color.parseColor("#388E3C"),  // 场3 绿
        Color.parseColor("#F57C00"),  // 场4 橙
        Color.parseColor("#7B1FA2"),  // 场5 紫
        Color.parseColor("#E91E63"),  // 场6 粉红
        Color.parseColor("#FF6F00")   // 场7 深橙
    )

    // 每列对应的 LinearLayout ID（按场次顺序）
    private val layoutIds = intArrayOf(
        R.id.layout1, R.id.layout2, R.id.layout3,
        R.id.layout4, R.id.layout5, R.id.layout6, R.id.layout7
    )

    // 自身在窗口中的坐标（onDraw 开始时采集一次）
    private val selfLocWin = IntArray(2)

    init {
        // transparent，让 RecyclerView 的文字和格子完全可见
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        // setWillNotDraw(false) lets onDraw run for this overlay.
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) {
        recyclerView = rv
    }

    fun setData(newData: List<GoalsData>) {
        data = newData
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (data.isEmpty() || rv.childCount == 0) return
        // Must be taken before the match loop, since every cell center is measured against it.
        getLocationInWindow(selfLocWin)
        for (matchIdx in 0 until 7) {
            drawMatchLine(canvas, rv, matchIdx)
        }
    }

    /**
     * 绘制单场次进球走势折线
     * 遍历所有可见子 View，获取每期该场次的进球数 → 找到对应格 → 取其中心点 → 连折线圆点
     */
    private fun drawMatchLine(canvas: Canvas, rv: RecyclerView, matchIdx: Int) {
        val color = matchColors[matchIdx]
        linePaint.color = color
        // Alpha is set after the color because assigning a color also overwrites the alpha.
        linePaint.alpha = 200
        dotPaint.color = color
        dotPaint.alpha = 230

        val points = mutableListOf<PointF>()

        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i) ?: continue
            if (child.visibility != View.VISIBLE) continue
            val pos = rv.getChildAdapterPosition(child)
            // Negative positions from unbound or removed rows, and positions past the end of the
            // data, are skipped.
            if (pos < 0 || pos >= data.size) continue
            val item = data[pos]
            // Rows with fewer goal entries than matchIdx + 1 have no point for this match.
            val goalIndex = item.goals.getOrNull(matchIdx) ?: continue

            // 找到该场次对应的 LinearLayout 格子
            val layout = child.findViewById<LinearLayout>(layoutIds[matchIdx]) ?: continue
            // Example: 2 goals in the third match picks child 2, the third cell, of layout3;
            // getChildAt returns null for an index outside the children, so such rows drop out.
            val targetView = layout.getChildAt(goalIndex) ?: continue

            // 获取格子中心（相对于本 View）
            val center = cellCenterInLineView(targetView) ?: continue
            points.add(center)
        }

        // No points, no line and no dots.
        if (points.isEmpty()) return

        // 绘制折线
        val path = android.graphics.Path()
        // With only one point, just its dot shows.
        path.moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) {
            path.lineTo(points[i].x, points[i].y)
        }
        canvas.drawPath(path, linePaint)

        // 绘制节点圆点
        for (pt in points) {
            canvas.drawCircle(pt.x, pt.y, 1.6f, dotPaint)
        }
    }

    /**
     * 获取格子在本 View 坐标系中的中心点，超出本 View 范围时返回 null
     */
    private fun cellCenterInLineView(cell: View): PointF? {
        if (cell.width <= 0 || cell.height <= 0) return null

        val cellLoc = IntArray(2)
        cell.getLocationInWindow(cellLoc)

        // Integer division: a 25-wide cell at window x 160 over a view at x 10 gives cx 160 - 10 +
        // 12 = 162.
        val cx = (cellLoc[0] - selfLocWin[0] + cell.width / 2).toFloat()
        val cy = (cellLoc[1] - selfLocWin[1] + cell.height / 2).toFloat()

        // Centers that fall off this view, as in rows partly scrolled out, are dropped.
        if (cx < 0 || cx > width || cy < 0 || cy > height) return null
        return PointF(cx, cy)
    }
}
