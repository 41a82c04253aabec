/*
 * Draws three trend polylines over a RecyclerView: the span of each row's first three numbers, the
 * span of all its numbers, and the last digit of their sum. onDraw hands drawTrendLine a function
 * that turns a row's data into a digit. drawTrendLine finds that digit's cell in the row's
 * LinearLayout, moves its center into this view's coordinates, and joins the centers in child
 * order. Both setRecyclerView and setData must be set before anything is drawn. The paints are
 * recolored for each line.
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
 * 排列三+排列五连线视图
 * 排列三跨度(海军蓝#1565C0)、排列五跨度(深紫#7B1FA2)、和值尾(深橙#E65100)
 */
class Pl35Style6LineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    private var data: List<PlData> = emptyList()
    /**
     * This view's window position. It is refreshed per draw and subtracted from each cell's window
     * position.
     */
    private val selfLoc = IntArray(2)

    private val colorPl3Span = Color.parseColor("#1565C0")
    private val colorPl5Span = Color.parseColor("#7B1FA2")
    private val colorSumTail = Color.parseColor("#E65100")

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 0.8f; style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    init {
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) { recyclerView = rv }
    fun setData(list: List<PlData>) { data = list; invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (data.isEmpty()) return
        // Must come before the three drawTrendLine calls, because they read selfLoc.
        getLocationInWindow(selfLoc)

        // 1. 排列三跨度总值
        drawTrendLine(canvas, rv, R.id.layoutPl3SpanDist, colorPl3Span) { item ->
            if (item.numbers.size >= 3) { val first3 = intArrayOf(item.numbers[0], item.numbers[1], item.numbers[2]); first3.max() - first3.min() } else 0
        }
        // 2. 排列五跨度总值
        drawTrendLine(canvas, rv, R.id.layoutPl5SpanDist, colorPl5Span) { item ->
            if (item.numbers.size >= 5) { item.numbers.max() - item.numbers.min() } else 0
        }
        // 3. 排列五和值尾
        drawTrendLine(canvas, rv, R.id.layoutSumTail, colorSumTail) { item ->
            item.numbers.sum() % 10
        }
    }

    private fun drawTrendLine(
        canvas: Canvas, rv: RecyclerView, layoutId: Int, color: Int,
        hitDigit: (PlData) -> Int
    ) {
        // Alpha follows the color because setting a color also replaces the alpha.
        linePaint.color = color; linePaint.alpha = 200
        dotPaint.color = color; dotPaint.alpha = 240

        val pts = mutableListOf<PointF>()
        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i) ?: continue
            val pos = rv.getChildAdapterPosition(child)
            if (pos < 0 || pos >= data.size) continue
            // Clamping maps any out-of-range value to cell 0 or 9 rather than skipping the row.
            val hit = hitDigit(data[pos]).coerceIn(0, 9)

            val layout = child.findViewById<LinearLayout>(layoutId) ?: continue
            if (hit >= layout.childCount) continue
            val tv = layout.getChildAt(hit) ?: continue
            val loc = IntArray(2); tv.getLocationInWindow(loc)
            // Example: a 20×20 cell at window (300, 500), with this view at (0, 400), has its
            // center at (310, 110).
            val cx = (loc[0] - selfLoc[0]).toFloat() + tv.width / 2f
            val cy = (loc[1] - selfLoc[1]).toFloat() + tv.height / 2f
            // Points outside this view's height are skipped, and the path joins their neighbors
            // directly.
            if (cy < 0 || cy > height) continue
            pts.add(PointF(cx, cy))
        }

        // No points draw neither a line nor a dot.
        if (pts.isEmpty()) return
        val path = Path(); path.moveTo(pts[0].x, pts[0].y)
        for (k in 1 until pts.size) path.lineTo(pts[k].x, pts[k].y)
        canvas.drawPath(path, linePaint)
        // 0.8 × 1.8 gives a dot radius of 1.44 px.
        val r = linePaint.strokeWidth * 1.8f
        for (p in pts) canvas.drawCircle(p.x, p.y, r, dotPaint)
    }
}
