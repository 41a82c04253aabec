package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View

import com.example.zoushitu.data.SSQItem

/**
 * 双色球样式7 — 和值区间 + 和尾 两条轨迹线，画在数据区之上
 * 列布局与 item_ssq_trend_style7 一致：期号列 | 7 开奖 | 3 和值 | 12 区间 | 10 和尾
 */
class Style7OverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        private const val DRAWN_COLS = 7
        private const val SUM_COLS = 3
        private const val RANGE_COLS = 12
        private const val TAIL_COLS = 10

        /** 期号列以外的总列数：7 开奖 + 3 和值 + 12 区间 + 10 和尾 */
        const val W_TOTAL = DRAWN_COLS + SUM_COLS + RANGE_COLS + TAIL_COLS

        /**
         * Red sums run from 21 (1..6) to 183 (28..33). The first and last buckets are wide, the
         * ten in between are 10 wide: 21-49, 50-59, …, 140-149, 150-183.
         */
        private val RANGES = arrayOf(
            21 to 49, 50 to 59, 60 to 69, 70 to 79, 80 to 89, 90 to 99,
            100 to 109, 110 to 119, 120 to 129, 130 to 139, 140 to 149, 150 to 183
        )

        /** 红球和值 → 区间下标 0..11；越界的和值归入首尾区间 */
        fun sumToRangeIndex(sum: Int): Int {
            val idx = RANGES.indexOfFirst { sum in it.first..it.second }
            return if (idx >= 0) idx else if (sum < RANGES[0].first) 0 else RANGES.size - 1
        }

        /** 红球和值 → 和尾 0..9 */
        fun sumToTail(sum: Int): Int = Math.floorMod(sum, 10)

        /** 区间下标 → (下限, 上限) */
        fun rangeOf(index: Int): Pair<Int, Int> = RANGES[index]

        /** 表头文字：上下两行，例如 "50\n59" */
        fun rangeLabel(index: Int): String = RANGES[index].let { "${it.first}\n${it.second}" }
    }

    private var data: List<SSQItem> = emptyList()
    private var rowH = 0
    private var issueW = 0

    private val rangeColor = Color.parseColor("#D32F2F")   // 区间轨迹·红
    private val tailColor = Color.parseColor("#1976D2")    // 和尾轨迹·蓝

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 1.5f; style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    init {
        // Without setWillNotDraw(false) onDraw is skipped. Not clickable, so taps reach the rows.
        setWillNotDraw(false); isClickable = false; isFocusable = false
    }

    /**
     * Rows are laid out top-down at rowHeightPx each, in the same order as the adapter, and the
     * columns after the issue column share the rest of the width equally.
     */
    fun setData(newData: List<SSQItem>, rowHeightPx: Int, issueColumnWidthPx: Int) {
        data = newData; rowH = rowHeightPx; issueW = issueColumnWidthPx
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (data.isEmpty() || rowH <= 0 || width <= issueW) return
        val cellW = (width - issueW).toFloat() / W_TOTAL

        // 1. 和值区间轨迹
        drawTrack(canvas, cellW, DRAWN_COLS + SUM_COLS, rangeColor) { sumToRangeIndex(it.red.sum()) }
        // 2. 和尾轨迹
        drawTrack(canvas, cellW, DRAWN_COLS + SUM_COLS + RANGE_COLS, tailColor) { sumToTail(it.red.sum()) }
    }

    private fun drawTrack(canvas: Canvas, cellW: Float, firstCol: Int, color: Int, colOf: (SSQItem) -> Int) {
        linePaint.color = color; linePaint.alpha = 200
        dotPaint.color = color; dotPaint.alpha = 230

        val pts = data.mapIndexed { row, item ->
            PointF(issueW + (firstCol + colOf(item) + 0.5f) * cellW, row * rowH + rowH / 2f)
        }.filter { it.y <= height }
        if (pts.isEmpty()) return
        val path = Path(); path.moveTo(pts[0].x, pts[0].y)
        for (k in 1 until pts.size) path.lineTo(pts[k].x, pts[k].y)
        canvas.drawPath(path, linePaint)
        val r = linePaint.strokeWidth * 1.8f
        for (p in pts) canvas.drawCircle(p.x, p.y, r, dotPaint)
    }
}
