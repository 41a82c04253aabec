/*
 * Overlay view that draws seven coloured polylines over a RecyclerView, one for each number
 * position of each visible row. It differs from a plain digit-to-column mapping in how columns are
 * picked: positions 0 to 5 use a two-cell odd/even layout, and position 6 uses the digit as its
 * column. setRecyclerView and setData must both be called before drawing. Each pass records this
 * view's window location first, and every cell centre is then measured relative to it.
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
 * 前6位格子索引 = 数字奇偶性（0=奇 1=偶），第7位格子索引 = 数字本身
 */
class QxcLineView2 @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    private var data: List<QxcData> = emptyList()

    /**
     * Both paints are shared by all seven positions and recoloured before each one is drawn.
     */
    private val linePaint: Paint
    private val dotPaint: Paint

    /**
     * Both arrays are indexed by position 0..6; onDraw loops over exactly seven positions, so each
     * needs seven entries.
     */
    private val positionColors: Array<Int>
    private val layoutIds: IntArray

    /**
     * Filled at the start of onDraw and read by getCellCenterInLineView; it is stale until the
     * first draw.
     */
    private val selfLocationInWindow: IntArray

    init {
        linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        linePaint.strokeWidth = 0.8f
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeCap = Paint.Cap.ROUND
        linePaint.strokeJoin = Paint.Join.ROUND

        dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        dotPaint.style = Paint.Style.FILL

        positionColors = arrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"),
            Color.parseColor("#F57C00"),
            Color.parseColor("#7B1FA2"),
            Color.parseColor("#E91E63"),
            Color.parseColor("#FF6F00")
        )

        layoutIds = intArrayOf(
            R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4,
            R.id.layout5, R.id.layout6, R.id.layout7
        )

        selfLocationInWindow = IntArray(2)

        setBackgroundColor(Color.TRANSPARENT)
        // This flag makes sure onDraw is called for this overlay.
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) {
        recyclerView = rv
    }

    fun setData(newData: List<QxcData>) {
        data = newData
        // Assigning a new list asks for a redraw; setRecyclerView does not.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        // No data or no attached rows means nothing is drawn.
        if (data.isEmpty() || rv.childCount == 0) return

        // This must run before the positions are drawn, or the points would use the previous
        // pass's offset.
        getLocationInWindow(selfLocationInWindow)

        for (pos in 0 until 7) {
            drawPositionLine(canvas, rv, pos)
        }
    }

    private fun drawPositionLine(canvas: Canvas, rv: RecyclerView, posIndex: Int) {
        val color = positionColors[posIndex]
        // setColor also sets alpha, so the translucency is applied afterwards.
        linePaint.color = color
        linePaint.alpha = 200
        dotPaint.color = color
        dotPaint.alpha = 230

        val points = ArrayList<PointF>()

        // Rows that are hidden, have no adapter position or lie past the data are skipped, and
        // their neighbours are then joined directly.
        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i) ?: continue
            if (child.visibility != View.VISIBLE) continue
            val adapterPos = rv.getChildAdapterPosition(child)
            if (adapterPos < 0 || adapterPos >= data.size) continue

            val layout = child.findViewById<LinearLayout>(layoutIds[posIndex]) ?: continue
            // The digit is read as an Int from the row's numbers at this position.
            val digit = data[adapterPos].numbers[posIndex].toInt()

            // 前6位用奇偶索引（奇=0，偶=1），第7位用实际数字索引
            val colIndex = if (posIndex < 6) (if (digit % 2 == 1) 0 else 1) else digit
            // For example, digit 7 at position 2 gives index 0, digit 4 gives index 1, and digit 9
            // at position 6 gives index 9. A missing child gives null and skips the row.
            val tv = layout.getChildAt(colIndex) ?: continue
            val point = getCellCenterInLineView(tv)
            if (point != null) points.add(point)
        }

        // With no points, no line and no dots are drawn.
        if (points.isEmpty()) return
        // Points are joined in the order the children were visited.
        val path = Path().apply {
            moveTo(points[0].x, points[0].y)
            for (i in 1 until points.size) lineTo(points[i].x, points[i].y)
        }
        canvas.drawPath(path, linePaint)
        // Dots are drawn after the path, so they sit on top of the line.
        for (point in points) {
            canvas.drawCircle(point.x, point.y, 1.5f, dotPaint)
        }
    }

    /**
     * Cells with no size yet, or whose centre lies outside this view's bounds, give null and are
     * left out of the line.
     */
    private fun getCellCenterInLineView(cell: View): PointF? {
        if (cell.width <= 0 || cell.height <= 0) return null
        val cellLoction = IntArray(2)
        cell.getLocationInWindow(cellLoction)
        // Subtracting this view's window position converts to local coordinates. For example, a
        // cell at window y 500 with height 30, and this view at y 200, gives 500 - 200 + 15 = 315.
        val x = (cellLoction[0] - selfLocationInWindow[0] + cell.width / 2).toFloat()
        val y = (cellLoction[1] - selfLocationInWindow[1] + cell.height / 2).toFloat()
        // The bounds check is inclusive, so a centre exactly on the edge is kept.
        if (x < 0 || x > width || y < 0 || y > height) return null
        return PointF(x, y)
    }
}
