/*
 * Draws three trend polylines over a RecyclerView: a value read from each row's pl3Span, the span
 * of all the row's numbers, and the last digit of their sum. Each row's value indexes a cell of a
 * LinearLayout in that row. The cell's center, moved into this view's coordinates, becomes a
 * point, and points are joined in child order. Both setRecyclerView and setData must be set before
 * anything is drawn. The two shared paints are recolored per line.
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
 * 排列三跨度 + 排列五跨度 + 排列五和值尾 三趋势连线图 Overlay View
 */
class Pl35Style7LineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    private var data: List<PlData> = emptyList()
    /**
     * This view's window position. It is refreshed each draw and subtracted from every cell's
     * window position.
     */
    private val selfLoc = IntArray(2)

    private val pl3SpanColor = Color.parseColor("#1565C0")       // 排列三跨度·深蓝
    private val pl5SpanColor = Color.parseColor("#388E3C")       // 排列五跨度·深绿
    private val pl5SumTailColor = Color.parseColor("#E65100")    // 排列五和值尾·深橙

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 0.8f; style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    init {
        setWillNotDraw(false); isClickable = false; isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) { recyclerView = rv }
    fun setData(list: List<PlData>) { data = list; invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (data.isEmpty()) return
        // Must come before the drawTrendLine calls, which read selfLoc for every point.
        getLocationInWindow(selfLoc)

        // 1. 排列三·跨度
        drawTrendLine(canvas, rv, R.id.layoutPl3SpanTrend, pl3SpanColor) { item -> item.pl3Span }
        // 2. 排列五·跨度总值
        drawTrendLine(canvas, rv, R.id.layoutPl5SpanTrend, pl5SpanColor) { item ->
            val mx = item.numbers.maxOrNull() ?: 0
            // An empty numbers list gives 0 - 0 = 0, which selects cell 0.
            val mi = item.numbers.minOrNull() ?: 0
            mx - mi
        }
        // 3. 排列五·和值尾
        drawTrendLine(canvas, rv, R.id.layoutPl5SumTail, pl5SumTailColor) { item -> item.numbers.sum() % 10 }
    }

    private fun drawTrendLine(
        canvas: Canvas, rv: RecyclerView, layoutId: Int, color: Int,
        valueExtractor: (PlData) -> Int
    ) {
        // Alpha is set after the color because setting a color also replaces the alpha.
        linePaint.color = color; linePaint.alpha = 200
        dotPaint.color = color; dotPaint.alpha = 240

        val pts = mutableListOf<PointF>()
        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i) ?: continue
            val pos = rv.getChildAdapterPosition(child)
            if (pos < 0 || pos >= data.size) continue
            val hit = valueExtractor(data[pos])
            // Values outside 0 to 9 drop the row instead of being clamped. The line then runs
            // straight from the previous point to the next one.
            if (hit < 0 || hit > 9) continue

            val layout = child.findViewById<LinearLayout>(layoutId) ?: continue
            if (hit >= layout.childCount) continue
            val tv = layout.getChildAt(hit) ?: continue
            val loc = IntArray(2); tv.getLocationInWindow(loc)
            // Example: a 20×20 cell at window (300, 500), with this view at (0, 400), has its
            // center at (310, 110).
            val cx = (loc[0] - selfLoc[0]).toFloat() + tv.width / 2f
            val cy = (loc[1] - selfLoc[1]).toFloat() + tv.height / 2f
            // Points above or below this view are left out of both the line and the dots.
            if (cy < 0 || cy > height) continue
            pts.add(PointF(cx, cy))
        }

        // No points draws nothing, including the dots.
        if (pts.isEmpty()) return
        val path = Path(); path.moveTo(pts[0].x, pts[0].y)
        for (k in 1 until pts.size) path.lineTo(pts[k].x, pts[k].y)
        canvas.drawPath(path, linePaint)
        // dot 半径 = 线宽 × 1.8
        val r = linePaint.strokeWidth * 1.8f
        for (p in pts) canvas.drawCircle(p.x, p.y, r, dotPaint)
    }
}
