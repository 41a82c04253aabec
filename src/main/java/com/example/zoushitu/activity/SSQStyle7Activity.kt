/*
 * Builds a lottery trend table with four zones: the drawn numbers, the sum, the red-sum range
 * buckets and the sum tails. setupDisplay first sizes rows from the free screen height and has
 * createHeader build the two header rows with those sizes. It then scans the newest draws for
 * runs, most and least frequent values and tied extremes, and hands all of it to SSQStyle7Adapter.
 * The overlay view, looked up in onCreate, gets the same rows and sizes, and the data frame,
 * RecyclerView and overlay are then given one shared height so they line up.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.example.zoushitu.R
import com.example.zoushitu.adapter.SSQStyle7Adapter
import com.example.zoushitu.data.SSQItem
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.Style7OverlayView

/**
 * 样式7：开奖号码、和值、红球和值区间分布、和尾分布四个分区，
 * 并在数据区上叠加 Style7OverlayView 轨迹层。
 */
class SSQStyle7Activity : SSQActivity() {

    companion object {
        private const val TAG = "SSQStyle7"
        /**
         * Seven positions: the six sorted reds followed by the blue, matching the `red.sorted() +
         * blue` lists built in setupDisplay.
         */
        private const val DRAWN_COLS = 7
        private val DRAWN_BG = Color.parseColor("#FFFFF0")
        private val DRAWN_HEADER_COLOR = Color.parseColor("#333333")
        private val SUM_BG = Color.parseColor("#FFF3E0")
        private val SUM_HEADER_COLOR = Color.parseColor("#E65100")
        private val RANGE_BG = Color.parseColor("#FFF8E1")
        private val RANGE_HEADER_COLOR = Color.parseColor("#D32F2F")
        private val TAIL_BG = Color.parseColor("#E8F5E9")
        private val TAIL_HEADER_COLOR = Color.parseColor("#1976D2")
    }

    override val layoutResId: Int = R.layout.activity_ssq_style7
    override val useConsecutiveBg: Boolean = false
    override val consecutiveHitColor: Int? = Color.parseColor("#D32F2F")
    override val styleLabel: String = "样式7"

    /**
     * Filled in onCreate, before setupDisplay can run; every later use goes through `?.`, so a
     * layout without this view simply skips the overlay.
     */
    private var style7Overlay: Style7OverlayView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        style7Overlay = findViewById(R.id.style7Overlay)
    }

    override fun setupDisplay(allData: List<SSQItem>) {
        val contentW = realContentWidth
        val contentH = realContentHeight
        val density = resources.displayMetrics.density

        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View>(R.id.fancyTitleBar)
        // A height of 0 means the bar has not been measured yet, so a dp fallback is used; at
        // density 2 that is 100 px for the title bar, or 112 px for the fancy bar.
        val titleH = if (titleBar.visibility != View.GONE) {
            if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
        } else if (fancyBar != null && fancyBar.visibility == View.VISIBLE) {
            if (fancyBar.height > 0) fancyBar.height else (56 * density).toInt()
        } else 0
        val footerH = findViewById<View>(R.id.footerBar).height.let {
            if (it > 0) it else (66 * density).toInt()
        }
        // In "half" mode, 35% of the content height is kept back; with 2000 px that is 700 px.
        val trendPanelH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        val availH = contentH - trendPanelH - titleH - footerH

        val minRowH = (MIN_ROW_HEIGHT_DP * density).toInt()
        val headerRows = 4
        val effDisplayRows = resolveMaxDataRows(displayConfig.displayRows, availH, minRowH, headerRows, MAX_DISPLAY_ROWS)
        // The row count is clamped to the data size and to at least 1; with empty data it stays 1,
        // but takeLast then returns an empty list.
        var displayRows = effDisplayRows.coerceAtMost(allData.size).coerceAtLeast(1)
        val displayData = allData.takeLast(displayRows)

        val totalRowsForHeight = displayRows + headerRows
        // Integer division drops leftover pixels, and drawableH keeps them for the header: availH
        // 1000 with 20 data rows plus 4 header rows gives rowH 41 and 16 px left over.
        val rowH = availH / totalRowsForHeight
        val drawableH = availH - rowH * totalRowsForHeight
        // The issue column takes 4% of the width, clamped to 20–60 dp, so it neither vanishes nor
        // dominates.
        val numColW = (contentW * 0.04f).toInt().coerceIn((20 * density).toInt(), (60 * density).toInt())

        // 列宽：总列数 W_TOTAL
        val totalCols = Style7OverlayView.W_TOTAL

        // 基础列宽
        val baseCellW = ((contentW - numColW) / totalCols).toFloat()

        val textSizePx = rowH * 0.62f
        val circleRadius = rowH * 0.92f

        createHeader(textSizePx, baseCellW, numColW, rowH, drawableH)

        // ── 计算各分析条目 ──

        // 1. 红球连号：每期排序后连续 >=3 个号码所在的位置
        val consecRuns = LinkedHashSet<Pair<Int, Int>>()
        // Marks (row, index in the sorted reds) for every run of three or more consecutive
        // numbers. For reds 3,4,5,9,10,20 it adds indices 0–2; the pair 9,10 is too short.
        for ((rowIdx, item) in displayData.withIndex()) {
            val reds = item.red.sorted()
            var i = 0
            while (i < reds.size) {
                var j = i
                while (j + 1 < reds.size && reds[j + 1] == reds[j] + 1) j++
                if (j - i + 1 >= 3) {
                    for (k in i..j) consecRuns.add(rowIdx to k)
                }
                // The next scan starts after the run, so each number is looked at once per row.
                i = j + 1
            }
        }

        // 2. 同位置同号码连续 >=3 期（7 位置）
        val posRuns = LinkedHashSet<Pair<Int, Int>>()
        for (pos in 0 until DRAWN_COLS) {
            // A missing position becomes -1, and the `values[i] >= 0` test stops such entries from
            // forming runs.
            val values = displayData.map { (it.red.sorted() + it.blue).getOrNull(pos) ?: -1 }
            var i = 0
            while (i < values.size) {
                var j = i
                while (j + 1 < values.size &&
                    values[j + 1] == values[i] &&
                    values[i] >= 0) j++
                if (j - i + 1 >= 3) {
                    for (k in i..j) posRuns.add(k to pos)
                }
                i = j + 1
            }
        }

        // 3. 每个位置出现最多/最少的号码
        val posMaxNum = IntArray(DRAWN_COLS)
        val posMinNum = IntArray(DRAWN_COLS)
        for (pos in 0 until DRAWN_COLS) {
            val numCounts = LinkedHashMap<Int, Int>()
            for (item in displayData) {
                // Rows too short for this position are skipped rather than counted.
                val num = (item.red.sorted() + item.blue).getOrNull(pos) ?: continue
                numCounts[num] = (numCounts[num] ?: 0) + 1
            }
            if (numCounts.isNotEmpty()) {
                // The counts keep first-seen order, so on a tie the number that appeared first
                // wins; positions with no data stay 0.
                posMaxNum[pos] = numCounts.maxByOrNull { it.value }?.key ?: 0
                posMinNum[pos] = numCounts.minByOrNull { it.value }?.key ?: 0
            }
        }

        // 4. 区间连续追踪（0-11 桶）
        val rangeRuns = LinkedHashSet<Pair<Int, Int>>()
        // For each bucket, this collects the rows whose red sum falls in it and marks each stretch
        // of three or more adjacent rows; with fewer than three rows in total, the scan is
        // skipped.
        for (bi in 0 until 12) {
            val rows = displayData.indices.filter {
                Style7OverlayView.sumToRangeIndex(displayData[it].red.sum()) == bi
            }
            if (rows.size >= 3) {
                var i = 0
                while (i < rows.size) {
                    var j = i
                    // "Adjacent" means consecutive row indices, that is, back-to-back draws, not
                    // equal values.
                    while (j + 1 < rows.size && rows[j + 1] == rows[j] + 1) j++
                    if (j - i + 1 >= 3) {
                        for (k in i..j) rangeRuns.add(rows[k] to bi)
                    }
                    i = j + 1
                }
            }
        }

        // 5. 和尾连续追踪（0-9）
        val sumTailRuns = LinkedHashSet<Pair<Int, Int>>()
        // Same run search as for the range buckets, over the ten sum tails.
        for (ti in 0 until 10) {
            val rows = displayData.indices.filter {
                Style7OverlayView.sumToTail(displayData[it].red.sum()) == ti
            }
            if (rows.size >= 3) {
                var i = 0
                while (i < rows.size) {
                    var j = i
                    while (j + 1 < rows.size && rows[j + 1] == rows[j] + 1) j++
                    if (j - i + 1 >= 3) {
                        for (k in i..j) sumTailRuns.add(rows[k] to ti)
                    }
                    i = j + 1
                }
            }
        }

        // 6. 区间/和尾出现最多/最少的列
        val rangeMax = LinkedHashSet<Int>()
        val rangeMin = LinkedHashSet<Int>()
        val tailMax = LinkedHashSet<Int>()
        val tailMin = LinkedHashSet<Int>()
        // 先收集各区间/尾部的计数
        val rangeCounts = IntArray(12)
        val tailCounts = IntArray(10)
        for (item in displayData) {
            val sum = item.red.sum()
            rangeCounts[Style7OverlayView.sumToRangeIndex(sum)]++
            tailCounts[Style7OverlayView.sumToTail(sum)]++
        }
        // 只在出现过的列中取最多/最少
        val rangeOrdered = rangeCounts.withIndex().filter { it.value > 0 }
        if (rangeOrdered.isNotEmpty()) {
            val mx = rangeOrdered.maxOf { it.value }
            val mn = rangeOrdered.minOf { it.value }
            for (item in rangeOrdered) {
                if (item.value == mx) rangeMax.add(item.index)
                if (item.value == mn) rangeMin.add(item.index)
            }
        }
        val tailOrdered = tailCounts.withIndex().filter { it.value > 0 }
        if (tailOrdered.isNotEmpty()) {
            val mx = tailOrdered.maxOf { it.value }
            val mn = tailOrdered.minOf { it.value }
            for (item in tailOrdered) {
                if (item.value == mx) tailMax.add(item.index)
                if (item.value == mn) tailMin.add(item.index)
            }
        }

        // 7. 出现最多/最少的和值
        val sumCounts = LinkedHashMap<Int, Int>()
        for (item in displayData) {
            val sum = item.red.sum()
            sumCounts[sum] = (sumCounts[sum] ?: 0) + 1
        }
        // Ties go to the sum seen first; with no data, both values default to 0.
        val mostSum = sumCounts.maxByOrNull { it.value }?.key ?: 0
        val leastSum = sumCounts.minByOrNull { it.value }?.key ?: 0

        // ── Adapter setup ──
        val adapter = SSQStyle7Adapter(
            displayData,
            consecRuns, posRuns, posMaxNum, posMinNum,
            rangeRuns, sumTailRuns, rangeMax, rangeMin, tailMax, tailMin,
            mostSum, leastSum,
            circleRadius, baseCellW, rowH,
            numColW, displayConfig.showMissCount, consecutiveHitColor
        )
        recyclerView.adapter = adapter

        // The overlay gets the same rows, row height and issue width as the adapter, so its tracks
        // fit the cells.
        style7Overlay?.setData(displayData, rowH, numColW)

        // The frame height covers two rows more than the data rows: 20 rows at rowH 41 gives 22 ×
        // 41 = 902 px.
        displayRows += 2
        val desiredH = rowH * displayRows
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        // 强制高度：LinearLayout 中需要同时设置 weight=0 和明确的 height 才能精确控制
        val dataFrameLp = dataFrame.layoutParams as LinearLayout.LayoutParams
        dataFrameLp.height = desiredH
        dataFrameLp.weight = 0f
        dataFrame.layoutParams = dataFrameLp

        // recyclerView 和 overlay 在 FrameLayout 中，高度 = dataFrame 高度
        val rvLp = recyclerView.layoutParams as FrameLayout.LayoutParams
        rvLp.height = desiredH
        recyclerView.layoutParams = rvLp
        style7Overlay?.let { it.layoutParams = (it.layoutParams as FrameLayout.LayoutParams).apply { height = desiredH } }

        // post defers the scroll until after the pending layout pass, then jumps to the newest
        // row; the overlay is redrawn 100 ms later so it reads the settled positions.
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            // 延迟重绘轨迹层，确保 RecyclerView 已完成布局
            style7Overlay?.postDelayed({ style7Overlay?.invalidate() }, 100)
        }
        hideLoading()
    }

    /**
     * 样式7的表头：期号单元格占两行高度，右侧为分区标题行和号码行。
     */
    override fun createHeader(textSizePx: Float, cellW: Float, issueW: Int,
                                rowH: Int, remainder: Int) {
        // w is used as a layout weight equal to the zone's column count, so the zone widths stay
        // proportional to their columns.
        data class ZoneSpec(val name: String, val w: Float, val bg: Int, val tc: Int)

        val borderColor = Color.parseColor("#CCCCCC")

        // ── 第一列（期号）：高度 = 2*rowH + remainder ──
        val issueHeader = findViewById<TextView>(R.id.headerIssue)
        val issueLp = issueHeader.layoutParams as LinearLayout.LayoutParams
        issueLp.width = issueW
        issueLp.height = rowH * 2 + remainder
        issueLp.weight = 0f
        issueHeader.setIncludeFontPadding(false)
        issueHeader.setPadding(0, 0, 0, 0)
        val issueBg = android.graphics.drawable.GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
        issueHeader.background = issueBg
        issueHeader.requestLayout()

        // ── 号码表头容器占满剩余宽度 ──
        val origNumbersHeader = findViewById<LinearLayout>(R.id.headerContainer).getChildAt(1) as LinearLayout
        (origNumbersHeader.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }
        origNumbersHeader.requestLayout()

        // ── 行0: 各分区标题，高度 rowH ──
        val li = findViewById<LinearLayout>(R.id.headerPositionRow); li.layoutParams.height = rowH; li.removeAllViews()
        val row0 = ArrayList<ZoneSpec>()
        row0.add(ZoneSpec("开奖号码", DRAWN_COLS.toFloat(), DRAWN_BG, DRAWN_HEADER_COLOR))
        row0.add(ZoneSpec("和值", 3f, SUM_BG, SUM_HEADER_COLOR))
        row0.add(ZoneSpec("红球和值区间分布", 12f, RANGE_BG, RANGE_HEADER_COLOR))
        row0.add(ZoneSpec("和尾分布", 10f, TAIL_BG, TAIL_HEADER_COLOR))
        for (spec in row0) {
            val tv = BorderTextView(this)
            tv.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, spec.w)
            tv.text = spec.name
            tv.gravity = Gravity.CENTER
            tv.setTextColor(spec.tc)
            tv.setTypeface(null, Typeface.BOLD)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            tv.setIncludeFontPadding(false)
            tv.maxLines = 1; tv.setSingleLine(true)
            tv.background = android.graphics.drawable.GradientDrawable().apply {
                setColor(spec.bg); setStroke(1, borderColor)
            }
            li.addView(tv)
        }
        li.requestLayout()

        // ── 行1: 开奖号码7 + 和值3 + 区间12 + 和尾10，高度 rowH + remainder ──
        val nl = findViewById<LinearLayout>(R.id.headerNumberRow); nl.layoutParams.height = rowH + remainder; nl.removeAllViews()
        // The horizontal scale makes "00" fill 86% of a cell: cellW 30 with a measured width of 40
        // gives 0.645, clamped to 0.25–1.5.
        val phPaint = android.graphics.Paint(); phPaint.textSize = textSizePx
        val padPh = 0.86f
        val scaleNeeded = cellW * padPh / phPaint.measureText("00")
        val scaleW = scaleNeeded.coerceIn(0.25f, 1.5f)

        // 开奖号码 7列
        val dlC = LinearLayout(this)
        dlC.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, DRAWN_COLS.toFloat())
        dlC.orientation = LinearLayout.HORIZONTAL
        for (i in 1..DRAWN_COLS) {
            // The seventh column, the blue ball, gets a blue header color; the first cell of each
            // group also gets a true flag.
            val cell = makeHeaderCell(i, textSizePx, scaleW, if (i == DRAWN_COLS) Color.parseColor("#1976D2") else DRAWN_HEADER_COLOR, DRAWN_BG, i == 1)
            dlC.addView(cell)
        }
        nl.addView(dlC)

        // 和值 3列（空白）
        val slSum = BorderTextView(this)
        slSum.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f)
        slSum.text = ""; slSum.gravity = Gravity.CENTER
        slSum.background = android.graphics.drawable.GradientDrawable().apply {
            setColor(SUM_BG); setStroke(1, borderColor)
        }
        nl.addView(slSum)

        // 区间 12列
        val rlc = LinearLayout(this)
        rlc.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 12f)
        rlc.orientation = LinearLayout.HORIZONTAL
        // Range labels use 72% text size and tighter line spacing, with no padding, to fit the
        // narrow bucket columns.
        val rangeTextSize = textSizePx * 0.72f
        for (ri in 0..11) {
            val tv = TextView(this)
            tv.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            tv.text = Style7OverlayView.rangeLabel(ri)
            tv.gravity = Gravity.CENTER
            tv.setTextColor(RANGE_HEADER_COLOR)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, rangeTextSize)
            tv.setTypeface(null, Typeface.BOLD)
            tv.setIncludeFontPadding(false)
            tv.setPadding(0, 0, 0, 0)
            tv.setLineSpacing(0f, 0.85f)
            tv.background = android.graphics.drawable.GradientDrawable().apply {
                setColor(RANGE_BG); setStroke(1, borderColor)
            }
            rlc.addView(tv)
        }
        nl.addView(rlc)

        // 和尾分布 10列（0-9）
        val tlc = LinearLayout(this)
        tlc.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 10f)
        tlc.orientation = LinearLayout.HORIZONTAL
        // Tail columns are labeled 0 through 9, one per sum tail.
        for (ti in 0..9) {
            val cell = makeHeaderCell(ti, textSizePx, scaleW, TAIL_HEADER_COLOR, TAIL_BG, ti == 0)
            tlc.addView(cell)
        }
        nl.addView(tlc)

        nl.requestLayout()
    }
}
