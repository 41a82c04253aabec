/*
 * Draws three colored digit-trend lines over a RecyclerView in the Style3 chart, one per position.
 * For each attached row it locates the cell whose index equals that row's digit. onDraw needs both
 * the list from setRecyclerView and the items from setData; it stores this view's window location
 * first. drawPositionLine then collects cell centers in child order and strokes a path, plus dots,
 * through them. getCellCenter returns centers relative to this overlay and rejects cells that are
 * not laid out or fall out of bounds.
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
 * 福彩3D走势图 Style3 专用连线视图
 */
class FC3DStyle3LineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Read only during onDraw; while it is null nothing is drawn.
     */
    private var recyclerView: RecyclerView? = null
    private var data: List<FC3DItem> = emptyList()

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 1f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    // Style3 配色
    private val lineColors = intArrayOf(
        Color.parseColor("#D32F2F"),
        Color.parseColor("#1976D2"),
        Color.parseColor("#7B1FA2")
    )

    private val lineLayoutIds = intArrayOf(R.id.layout1, R.id.layout2, R.id.layout3)
    /**
     * Window location of this view, refreshed in each onDraw before any getCellCenter call.
     */
    private val selfLoc = IntArray(2)

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // Required so that onDraw runs on a View with no other content.
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) { recyclerView = rv }
    /**
     * Replaces the item list and requests a redraw. Items are matched to rows by adapter position.
     */
    fun setData(newData: List<FC3DItem>) { data = newData; invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (data.isEmpty() || rv.childCount == 0) return
        getLocationInWindow(selfLoc)
        for (posIdx in 0..2) drawPositionLine(canvas, rv, posIdx)
    }

    private fun drawPositionLine(canvas: Canvas, rv: RecyclerView, posIdx: Int) {
        val color = lineColors[posIdx]
        // Both paints are shared by all three positions, so they are reset on each call. Color is
        // set first, then alpha, because setting the color overwrites the alpha.
        linePaint.color = color; linePaint.alpha = 200
        dotPaint.color = color; dotPaint.alpha = 230

        val points = mutableListOf<PointF>()
        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i) ?: continue
            if (child.visibility != VISIBLE) continue
            val ap = rv.getChildAdapterPosition(child)
            // Rows with no bound position (-1) or a position beyond data are skipped.
            if (ap < 0 || ap >= data.size) continue
            val layout = child.findViewById<LinearLayout>(lineLayoutIds[posIdx]) ?: continue
            val nv = data[ap].nums.getOrNull(posIdx) ?: continue
            // Limits the lookup to the ten digit cells; for example, digit 3 selects the fourth
            // child.
            if (nv !in 0..9) continue
            val cv = layout.getChildAt(nv) ?: continue
            val pt = getCellCenter(cv) ?: continue
            points.add(pt)
        }
        // No points give neither path nor dots.
        if (points.isEmpty()) return
        // Points are joined in child order; a lone point yields only a dot.
        val path = Path(); path.moveTo(points[0].x, points[0].y)
        for (j in 1 until points.size) path.lineTo(points[j].x, points[j].y)
        canvas.drawPath(path, linePaint)
        for (p in points) canvas.drawCircle(p.x, p.y, 1.5f, dotPaint)
    }

    private fun getCellCenter(cell: View): PointF? {
        // Zero-sized cells are not laid out yet and give no point.
        if (cell.width <= 0 || cell.height <= 0) return null
        val cl = IntArray(2); cell.getLocationInWindow(cl)
        val x = (cl[0] - selfLoc[0] + cell.width / 2).toFloat()
        val y = (cl[1] - selfLoc[1] + cell.height / 2).toFloat()
        // Both coordinates must fall within 0..width and 0..height of this view.
        if (x < 0 || x > width || y < 0 || y > height) return null
        return PointF(x, y)
    }
}
