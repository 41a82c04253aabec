/*
 * Overlays two trend polylines, the sum's units digit and the sum itself, on the rows of a
 * RecyclerView of QxcData. For each trend, onDraw goes through the attached child rows in layout
 * order. It computes a column index from the row's first six numbers and takes the centre of that
 * column's cell. The centre is expressed relative to this overlay's window position, which is
 * captured once per draw. Rows that are unbound, lack the layout, or give a column outside it are
 * skipped, and the remaining centres are joined by one path with a dot on each.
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
import com.example.zoushitu.adapter.QxcStyle4Adapter
import com.example.zoushitu.data.QxcData

/**
 * 七星彩横向缩放(布局4)趋势折线
 * 和值列按 QxcStyle4Adapter.sumToColumnIndex 找到实际列中心。
 * 2条: 和值个位(红), 和值(青绿)
 */
class QxcStyle4LineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    private var data: List<QxcData> = emptyList()

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 0.8f; style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    // 和值个位(红), 和值(青绿)
    private val trendColors = arrayOf(
        Color.parseColor("#E91E63"),   // 和值个位 — 红
        Color.parseColor("#00796B")    // 和值 — 青绿
    )

    private val trendLayoutIds = intArrayOf(
        R.id.layoutHeweiTrend, R.id.layoutSumTrend
    )

    /**
     * Written by onDraw before any trend is drawn and read by getCellCenterInLineView for every
     * cell.
     */
    private val selfLocationInWindow = IntArray(2)

    /**
     * Transparent and not clickable or focusable, so the list underneath stays visible and gets
     * the touches; setWillNotDraw(false) makes sure onDraw runs.
     */
    init {
        setBackgroundColor(Color.TRANSPARENT)
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) { recyclerView = rv }

    fun setData(newData: List<QxcData>) {
        data = newData
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (data.isEmpty() || rv.childCount == 0) return
        getLocationInWindow(selfLocationInWindow)
        for (trend in 0 until 2) {
            drawTrendLine(canvas, rv, trend)
        }
    }

    private fun drawTrendLine(canvas: Canvas, rv: RecyclerView, trendIdx: Int) {
        val color = trendColors[trendIdx]
        // Setting the colour resets alpha, so both alphas are reapplied after each trend's colour.
        linePaint.color = color; linePaint.alpha = 200
        dotPaint.color = color; dotPaint.alpha = 230

        val points = mutableListOf<PointF>()
        for (i in 0 until rv.childCount) {
            val childView = rv.getChildAt(i) ?: continue
            if (childView.visibility != View.VISIBLE) continue
            val position = rv.getChildAdapterPosition(childView)
            // getChildAdapterPosition is -1 for a row that is not bound; such rows and rows past
            // the end of data are left out.
            if (position < 0 || position >= data.size) continue
            val item = data[position]
            val trendLayout = childView.findViewById<LinearLayout>(trendLayoutIds[trendIdx]) ?: continue

            val hitCol = getHitColumn(item, trendIdx)
            // Guards the column index explicitly, since the sum column comes from the adapter
            // mapping and may not fit this layout.
            if (hitCol < 0 || hitCol >= trendLayout.childCount) continue

            val targetCell = trendLayout.getChildAt(hitCol) ?: continue
            val center = getCellCenterInLineView(targetCell) ?: continue
            points.add(center)
        }

        // Points follow child order, so rows are joined top to bottom as laid out; no points draw
        // nothing.
        if (points.isNotEmpty()) {
            val path = Path()
            path.moveTo(points[0].x, points[0].y)
            for (i in 1 until points.size) {
                path.lineTo(points[i].x, points[i].y)
            }
            canvas.drawPath(path, linePaint)
            for (pt in points) {
                canvas.drawCircle(pt.x, pt.y, 1.5f, dotPaint)
            }
        }
    }

    /**
     * The sum is computed once for both trends. For example, 9,9,8,0,1,2 sum to 29, so trend 0
     * picks column 9. Trend 1 passes 29 to QxcStyle4Adapter.sumToColumnIndex, so the sum line uses
     * the same column mapping as the adapter. Other trends give -1, which the caller skips.
     */
    private fun getHitColumn(item: QxcData, trendIdx: Int): Int {
        val sum = item.numbers.take(6).sum()
        return when (trendIdx) {
            0 -> sum % 10
            1 -> QxcStyle4Adapter.sumToColumnIndex(sum)
            else -> -1
        }
    }

    /**
     * Returns null for unmeasured cells and for centres lying outside this overlay; otherwise it
     * gives the centre as the cell's window offset from the overlay plus half its size.
     */
    private fun getCellCenterInLineView(cell: View): PointF? {
        if (cell.width <= 0 || cell.height <= 0) return null
        val loc = IntArray(2)
        cell.getLocationInWindow(loc)
        val x = (loc[0] - selfLocationInWindow[0] + cell.width / 2).toFloat()
        val y = (loc[1] - selfLocationInWindow[1] + cell.height / 2).toFloat()
        if (x < 0 || x > width || y < 0 || y > height) return null
        return PointF(x, y)
    }

    companion object {
        @Suppress("unused")
        private const val TAG = "QxcStyle4LineView"
    }
}
