/*
 * Draws polylines over the visible rows of a RecyclerView: a span line through the cell of
 * R.id.layoutDist whose index is the maximum minus the minimum of the first three numbers, and, in
 * combined mode, one line per position through the cell each number picks. Each draw walks the
 * list's attached children, maps each child to its data entry by adapter position, and converts
 * cell window locations into this view's coordinates using selfLoc. Nothing is cached between
 * draws. The shared linePaint and dotPaint are recolored before each line.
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
import com.example.zoushitu.data.PlData

/**
 * 读取前三位数字，算出距差（最大-最小），在距差格子位置画折线；
 * 综合模式下另为每个位置画一条号码折线
 */
class Pl35Style3LineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var isCombinedMode = false
    private var recyclerView: RecyclerView? = null
    private var data: List<PlData> = emptyList()
    /**
     * Filled at the start of each onDraw; every point subtracts it to become local to this view.
     */
    private val selfLoc = IntArray(2)

    // 各位置折线颜色
    private val posColors = intArrayOf(
        Color.parseColor("#D32F2F"),  // 红
        Color.parseColor("#C62828"),  // 深红
        Color.parseColor("#B71C1C"),  // 更深红
        Color.parseColor("#1976D2"),  // 蓝
        Color.parseColor("#1565C0")   // 深蓝
    )
    // 综合距差折线颜色
    private val spanLineColor = Color.parseColor("#E65100")

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 0.8f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    init {
        // Without this, a View with no background may skip onDraw.
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    // ===== 对外 API =====

    fun isCombinedMode(): Boolean = isCombinedMode
    /**
     * Does not invalidate; the new mode shows at the next draw.
     */
    fun setCombinedMode(enabled: Boolean) { isCombinedMode = enabled }

    /**
     * No listeners are attached, so scrolling the list does not redraw this view by itself.
     */
    fun setRecyclerView(rv: RecyclerView) { recyclerView = rv }

    fun setData(list: List<PlData>) {
        data = list
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (data.isEmpty()) return
        getLocationInWindow(selfLoc)

        // The span line is drawn first, so the position lines paint over it.
        drawSpanLine(canvas, rv)
        // 综合模式另画各位置号码折线
        if (isCombinedMode) {
            for (posIdx in 0 until 5) drawPosLine(canvas, rv, posIdx)
        }
    }

    // ========================================================================
    //  综合距差折线：距差=最大-最小
    // ========================================================================
    private fun drawSpanLine(canvas: Canvas, rv: RecyclerView) {
        linePaint.color = spanLineColor; linePaint.alpha = 200
        dotPaint.color = spanLineColor; dotPaint.alpha = 240

        val pts = mutableListOf<PointF>()
        // Points are joined in child order, so the path follows the attached children as the list
        // holds them.
        for (vi in 0 until rv.childCount) {
            val child = rv.getChildAt(vi) ?: continue
            val pos = rv.getChildAdapterPosition(child)
            if (pos < 0 || pos >= data.size) continue
            val nums = data[pos].numbers
            if (nums.size < 3) continue
            // The numbers 3, 8, 5 give a span of 8 - 3 = 5, which picks the sixth cell of
            // layoutDist.
            val span = maxOf(nums[0], nums[1], nums[2]) - minOf(nums[0], nums[1], nums[2])

            val distLayout = child.findViewById<LinearLayout>(R.id.layoutDist) ?: continue
            // A span with no matching cell drops that row's point instead of reading past the
            // children.
            if (span >= distLayout.childCount) continue
            val distCell = distLayout.getChildAt(span) ?: continue

            val cLoc = IntArray(2)
            distCell.getLocationInWindow(cLoc)
            val x = (cLoc[0] - selfLoc[0]) + distCell.width / 2f
            val y = (cLoc[1] - selfLoc[1]) + distCell.height / 2f
            // Only the vertical position is checked; points above or below this view are dropped.
            if (y < 0 || y > height) continue
            pts.add(PointF(x, y))
        }

        // With no points, the path and the dots are skipped.
        if (pts.isNotEmpty()) {
            val path = Path()
            path.moveTo(pts[0].x, pts[0].y)
            for (j in 1 until pts.size) path.lineTo(pts[j].x, pts[j].y)
            canvas.drawPath(path, linePaint)
            // With the 0.8 stroke, the dot radius is 0.8 × 1.8 = 1.44 px.
            val r = linePaint.strokeWidth * 1.8f
            for (p in pts) {
                canvas.drawCircle(p.x, p.y, r, dotPaint)
            }
        }
    }

    // ========================================================================
    //  每个位置画一条号码折线（posIdx: 0~4）
    // ========================================================================
    private fun drawPosLine(canvas: Canvas, rv: RecyclerView, posIdx: Int) {
        val color = posColors[posIdx]

        linePaint.color = color; linePaint.alpha = 200
        dotPaint.color = color; dotPaint.alpha = 240

        // layoutId 根据 posIdx 选取
        val layoutId = when (posIdx) {
            0 -> R.id.layoutPos1
            1 -> R.id.layoutPos2
            2 -> R.id.layoutPos3
            3 -> R.id.layoutPos4
            else -> R.id.layoutPos5
        }

        drawLineForPos(canvas, rv, layoutId, posIdx)
    }

    private fun drawLineForPos(canvas: Canvas, rv: RecyclerView, layoutId: Int, posIdx: Int) {
        val pts = mutableListOf<PointF>()
        for (vi in 0 until rv.childCount) {
            val child = rv.getChildAt(vi) ?: continue
            val pos = rv.getChildAdapterPosition(child)
            if (pos < 0 || pos >= data.size) continue
            val d = data[pos]
            // The number's value is used as the child index inside this position's row.
            val idx = d.numbers[posIdx]

            val dl = child.findViewById<LinearLayout>(layoutId) ?: continue
            if (idx >= dl.childCount) continue
            val dc = dl.getChildAt(idx) ?: continue

            val cLoc = IntArray(2)
            dc.getLocationInWindow(cLoc)
            val x = (cLoc[0] - selfLoc[0]) + dc.width / 2f
            val y = (cLoc[1] - selfLoc[1]) + dc.height / 2f
            // The same vertical bound as the span line drops points outside this view.
            if (y < 0 || y > height) continue
            pts.add(PointF(x, y))
        }

        if (pts.isNotEmpty()) {
            val path = Path()
            path.moveTo(pts[0].x, pts[0].y)
            for (j in 1 until pts.size) path.lineTo(pts[j].x, pts[j].y)
            canvas.drawPath(path, linePaint)
            val r = linePaint.strokeWidth * 1.8f
            for (p in pts) canvas.drawCircle(p.x, p.y, r, dotPaint)
        }
    }
}
