/*
 * Draws a polyline with dots over a RecyclerView for each of six trends: the span of each row's
 * numbers, and the digit at each of five positions. Each row's value picks one child cell of a
 * LinearLayout inside that row, and that cell's center, shifted by this view's own window
 * position, becomes a point. Both setRecyclerView and setData must be called before anything
 * draws, and setData triggers the redraw. Nothing is drawn unless isCombinedMode is true. The two
 * shared paints are recolored before each line.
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
 * 排列3（P3）和排列5（P5）五位走势图
 * 跨度连线(紫#7B1FA2) + 5个位置连线
 */
class Pl35Style4LineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Source of the row views that are currently attached. Only these children give points, so
     * rows scrolled out of the list add nothing.
     */
    private var recyclerView: RecyclerView? = null
    private var data: List<PlData> = emptyList()
    /**
     * Window position of this view, refreshed on each draw. It is subtracted from every cell's
     * window position to turn it into local coordinates.
     */
    private val selfLoc = IntArray(2)
    /**
     * When false, onDraw measures its position and then draws nothing.
     */
    var isCombinedMode: Boolean = false

    /**
     * Line colors indexed by position 0 to 4, matching layoutPos1 to layoutPos5 in drawPosLine.
     */
    private val posColors = intArrayOf(
        Color.parseColor("#D32F2F"), Color.parseColor("#C62828"), Color.parseColor("#B71C1C"),
        Color.parseColor("#1976D2"), Color.parseColor("#1565C0")
    )
    private val spanLineColor = Color.parseColor("#7B1FA2")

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
        // Must run before the helpers, because they read selfLoc for every point.
        getLocationInWindow(selfLoc)

        if (isCombinedMode) {
            // 跨度连线
            drawSpanLine(canvas, rv)
            // 5个位置连线
            for (posIdx in 0 until 5) drawPosLine(canvas, rv, posIdx)
        }
    }

    /** 跨度连线：最大码-最小码 紫色线 */
    private fun drawSpanLine(canvas: Canvas, rv: RecyclerView) {
        // Alpha is set after the color because setting a color also replaces the alpha.
        linePaint.color = spanLineColor; linePaint.alpha = 200
        dotPaint.color = spanLineColor; dotPaint.alpha = 240
        val pts = mutableListOf<PointF>()
        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i) ?: continue
            val pos = rv.getChildAdapterPosition(child)
            if (pos < 0 || pos >= data.size) continue
            val item = data[pos]
            if (item.numbers.isEmpty()) continue
            // Example: numbers 2, 9, 4 give a span of 9 - 2 = 7, so cell index 7 of layoutDist is
            // the hit.
            val span = item.numbers.max() - item.numbers.min()
            val layout = child.findViewById<LinearLayout>(R.id.layoutDist) ?: continue
            if (span >= layout.childCount) continue
            val dot = layout.getChildAt(span) ?: continue
            val loc = IntArray(2); dot.getLocationInWindow(loc)
            // Example: a 20×20 cell at window (300, 500), with this view at (0, 400), has its
            // center at (310, 110).
            val cx = (loc[0] - selfLoc[0]).toFloat() + dot.width / 2f
            val cy = (loc[1] - selfLoc[1]).toFloat() + dot.height / 2f
            // Points above or below this view are dropped. The path then joins the remaining
            // neighbors directly.
            if (cy < 0 || cy > height) continue
            pts.add(PointF(cx, cy))
        }
        // No points make no line and no dots.
        if (pts.isEmpty()) return
        val path = Path(); path.moveTo(pts[0].x, pts[0].y)
        for (k in 1 until pts.size) path.lineTo(pts[k].x, pts[k].y)
        canvas.drawPath(path, linePaint)
        // 0.8 × 1.8 gives a dot radius of 1.44 px.
        val r = linePaint.strokeWidth * 1.8f
        for (p in pts) canvas.drawCircle(p.x, p.y, r, dotPaint)
    }

    private fun drawPosLine(canvas: Canvas, rv: RecyclerView, posIdx: Int) {
        // The color is set before the alpha here too, since a color also carries its own alpha.
        linePaint.color = posColors[posIdx]; linePaint.alpha = 200; dotPaint.color = posColors[posIdx]; dotPaint.alpha = 240
        val layoutId = when (posIdx) { 0 -> R.id.layoutPos1; 1 -> R.id.layoutPos2; 2 -> R.id.layoutPos3; 3 -> R.id.layoutPos4; else -> R.id.layoutPos5 }
        drawLineForPos(canvas, rv, layoutId, posIdx)
    }

    private fun drawLineForPos(canvas: Canvas, rv: RecyclerView, layoutId: Int, posIdx: Int) {
        val pts = mutableListOf<PointF>()
        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i) ?: continue
            val pos = rv.getChildAdapterPosition(child)
            if (pos < 0 || pos >= data.size) continue
            // The digit at posIdx is used directly as the cell index in that position's layout.
            val item = data[pos]; val v = item.numbers[posIdx]
            val layout = child.findViewById<LinearLayout>(layoutId) ?: continue
            if (v >= layout.childCount) continue
            val dot = layout.getChildAt(v) ?: continue
            val loc = IntArray(2); dot.getLocationInWindow(loc)
            val cx = (loc[0] - selfLoc[0]).toFloat() + dot.width / 2f
            val cy = (loc[1] - selfLoc[1]).toFloat() + dot.height / 2f
            if (cy < 0 || cy > height) continue
            pts.add(PointF(cx, cy))
        }
        if (pts.isEmpty()) return
        val path = Path(); path.moveTo(pts[0].x, pts[0].y)
        for (k in 1 until pts.size) path.lineTo(pts[k].x, pts[k].y)
        canvas.drawPath(path, linePaint)
        val r = linePaint.strokeWidth * 1.8f
        for (p in pts) canvas.drawCircle(p.x, p.y, r, dotPaint)
    }
}
