/*
 * Overlay view that draws seven coloured polylines across the visible rows of a linked
 * RecyclerView, one for each number position. setRecyclerView and setData must both be called
 * before anything is drawn. On each draw pass, the view records its own window location, then
 * finds the chosen cell of every visible row, turns it into this view's coordinates, and joins the
 * results into a path with a dot on each cell.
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
import com.example.zoushitu.data.QxcData

/**
 * 七星彩遗漏走势图连线 - 覆盖层
 */
class QxcLineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * This field only holds the RecyclerView; setting it does not trigger a redraw.
     */
    private var recyclerView: RecyclerView? = null
    private var data: List<QxcData> = emptyList()

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 0.8f; style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    /**
     * Indexed by position 0..6, matching layoutIds; both arrays must keep seven entries for the
     * loop in onDraw.
     */
    private val posColors = arrayOf(
        Color.parseColor("#D32F2F"),
        Color.parseColor("#1976D2"),
        Color.parseColor("#388E3C"),
        Color.parseColor("#F57C00"),
        Color.parseColor("#7B1FA2"),
        Color.parseColor("#E91E63"),
        Color.parseColor("#FF6F00")
    )

    private val layoutIds = intArrayOf(
        R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4,
        R.id.layout5, R.id.layout6, R.id.layout7
    )

    /**
     * Reused buffer, filled in onDraw before any cell centre is computed; getCellCenterInLineView
     * reads it.
     */
    private val selfLocation = IntArray(2)

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // A View with a background draws anyway, but this flag makes sure onDraw runs.
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) {
        recyclerView = rv
    }

    fun setData(newData: List<QxcData>) {
        data = newData
        // A new list replaces the old one and is drawn on the next pass.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (data.isEmpty() || rv.childCount == 0) return

        // This must come before drawPositionLine, because every cell centre is taken relative to
        // this location.
        getLocationInWindow(selfLocation)

        for (pos in 0 until 7) {
            drawPositionLine(canvas, rv, pos)
        }
    }

    private fun drawPositionLine(canvas: Canvas, rv: RecyclerView, posIndex: Int) {
        val color = posColors[posIndex]
        // setColor replaces the alpha as well, so the alpha values are set after the colour.
        linePaint.color = color
        linePaint.alpha = 200
        dotPaint.color = color
        dotPaint.alpha = 230

        val points = mutableListOf<PointF>()

        // Points are collected in child order, and any row that is skipped is bridged by a direct
        // segment between its neighbours.
        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i) ?: continue
            if (child.visibility != View.VISIBLE) continue
            val adapterPos = rv.getChildAdapterPosition(child)
            if (adapterPos < 0 || adapterPos >= data.size) continue

            val layout = child.findViewById<LinearLayout>(layoutIds[posIndex]) ?: continue
            // The digit itself is used as the column index; getChildAt gives null for an index
            // outside the layout, and that row is skipped.
            val colIndex = data[adapterPos].numbers[posIndex].toInt()
            val tv = layout.getChildAt(colIndex) ?: continue
            // Window coordinates let the cell be placed even though it sits inside another view
            // tree.
            val point = getCellCenterInLineView(tv)
            if (point != null) points.add(point)
        }

        // With no usable cells neither the line nor the dots are drawn.
        if (points.isEmpty()) return

        // The path starts at the first point, so a single point gives a path with no visible
        // segment, though its dot is still drawn.
        val path = Path().apply {
            moveTo(points[0].x, points[0].y)
            for (i in 1 until points.size) {
                lineTo(points[i].x, points[i].y)
            }
        }
        canvas.drawPath(path, linePaint)

        for (point in points) {
            canvas.drawCircle(point.x, point.y, 1.5f, dotPaint)
        }
    }

    /**
     * Returns the cell centre in this view's coordinates, or null if the cell has not been laid
     * out or its centre falls outside this view.
     */
    private fun getCellCenterInLineView(cell: View): PointF? {
        if (cell.width <= 0 || cell.height <= 0) return null
        val cellLoction = IntArray(2)
        cell.getLocationInWindow(cellLoction)
        // For example, a cell at window x 300 and width 40, with this view at x 100, gives 300 -
        // 100 + 20 = 220.
        val x = (cellLoction[0] - selfLocation[0] + cell.width / 2).toFloat()
        val y = (cellLoction[1] - selfLocation[1] + cell.height / 2).toFloat()
        if (x < 0 || x > width || y < 0 || y > height) return null
        return PointF(x, y)
    }

    companion object{
        private const val TAG = "QxcLineView"
    }
}
