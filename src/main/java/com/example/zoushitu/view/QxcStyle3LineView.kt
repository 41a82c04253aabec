/*
 * Draws two trend polylines over a RecyclerView of QxcData rows, one for each trend layout inside
 * a row. On each draw the view records its own window position, then for each trend walks the
 * attached rows, finds the cell whose index is that row's hit digit, and converts the cell centre
 * into this view's coordinates. The centres are joined by a line with a dot on each. Both paints
 * are shared by the two trends and recoloured before each one. Nothing here listens to scrolling,
 * so the lines follow the list only when something invalidates this view.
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
 * 七星彩横向缩放 — 和值个位+回头趋势折线
 *  - 和值个位趋势 → 红色线（#E91E63）
 *  - 回头趋势 → 橙色线（#FF6F00）
 */
class QxcStyle3LineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    private var data: List<QxcData> = emptyList()

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 0.8f; style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    // 2 columns: 和值个位、回头
    private val trendColors = arrayOf(
        Color.parseColor("#E91E63"), Color.parseColor("#FF6F00")
    )

    /**
     * Indexed by trend like trendColors: entry 0 is the 和值个位 row layout, entry 1 the 回头 layout.
     */
    private val trendLayoutIds = intArrayOf(
        R.id.layoutHeweiTrend, R.id.layoutBackTrend
    )

    /**
     * Refreshed at the start of each onDraw, so every cell offset is measured against this view's
     * current window position.
     */
    private val selfLocationInWindow = IntArray(2)

    /**
     * A transparent, non-clickable, non-focusable overlay lets the rows beneath show through and
     * receive touches; setWillNotDraw(false) makes sure onDraw is called.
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
        // Alpha is set after the colour because setting a colour also replaces the alpha.
        linePaint.color = color; linePaint.alpha = 200
        dotPaint.color = color; dotPaint.alpha = 230

        val points = mutableListOf<PointF>()
        for (i in 0 until rv.childCount) {
            val childView = rv.getChildAt(i) ?: continue
            if (childView.visibility != View.VISIBLE) continue
            val position = rv.getChildAdapterPosition(childView)
            // Skips rows with no adapter position (-1) or beyond the current list, so a stale data
            // list never indexes out of range.
            if (position < 0 || position >= data.size) continue
            val item = data[position]
            val trendLayout = childView.findViewById<LinearLayout>(trendLayoutIds[trendIdx]) ?: continue
            val hitDigit = getHitDigit(item, trendIdx)
            // getChildAt gives null for an index outside the layout, so a hit digit with no
            // matching cell just drops this row.
            val targetCell = trendLayout.getChildAt(hitDigit) ?: continue
            val center = getCellCenterInLineView(targetCell) ?: continue
            points.add(center)
        }

        // No points draw nothing.
        if (points.isNotEmpty()) {
            val path = Path()
            path.moveTo(points[0].x, points[0].y)
            for (k in 1 until points.size) {
                path.lineTo(points[k].x, points[k].y)
            }
            canvas.drawPath(path, linePaint)
            for (pt in points) {
                canvas.drawCircle(pt.x, pt.y, 1.5f, dotPaint)
            }
        }
    }

    /**
     * Trend 0 takes the units digit of the sum of the first six numbers, e.g. 1,2,3,4,5,6 sum to
     * 21, giving cell 1; trend 1 uses the seventh number itself as the cell index.
     */
    private fun getHitDigit(item: QxcData, trendIdx: Int): Int {
        return when (trendIdx) {
            0 -> item.numbers.take(6).sum() % 10          // 和值个位
            1 -> item.numbers[6]                          // 回头号码
            else -> -1
        }
    }

    /**
     * Subtracts this view's window position from the cell's: a 40×20 cell at window (300, 500),
     * with this view at (100, 200), gives (220, 310). Centres outside this view give null, and the
     * line then joins the neighbouring rows directly.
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
        private const val TAG = "QxcStyle3LineView"
    }
}
