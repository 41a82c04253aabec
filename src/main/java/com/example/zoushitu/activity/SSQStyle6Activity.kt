/*
 * Lays out a trend chart screen for draw records. setupDisplay measures the free height and keeps
 * as many of the newest records as fit. From them it derives four highlight sets and per-column
 * frequency picks, then hands everything to SSQStyle6Adapter for the rows. createHeader is called
 * from setupDisplay with the same row height and cell width, and rebuilds the two header rows
 * using the ZONE_WEIGHTS that sized the data cells. The companion arrays share one index order: 0
 * is the seven drawn-order columns, and 1 to 4 are the four zones in ALL_ZONES order.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.example.zoushitu.R
import com.example.zoushitu.adapter.SSQStyle6Adapter
import com.example.zoushitu.data.SSQItem
import com.example.zoushitu.view.BorderTextView

import kotlin.math.min

/**
 * 样式6：双色球走势图，按小奇/小偶/大奇/大偶分区显示，并标记连号与连三。
 */
class SSQStyle6Activity : SSQActivity() {

    override val styleLabel = "样式6"
    override val layoutResId = R.layout.activity_ssq_style6
    /**
     * This flag and consecutiveHitColor are only forwarded to the adapter at the end of
     * setupDisplay.
     */
    override val useConsecutiveBg: Boolean = false
    override val consecutiveHitColor: Int? = Color.parseColor("#D32F2F")

    override fun setupDisplay(allData: List<SSQItem>) {
        val fw = realContentWidth
        val fh = realContentHeight
        val density = resources.displayMetrics.density

        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        // A measured height is used once the bar has been laid out; before that it reads 0, so a
        // dp fallback is used. fancyTitleBar is only consulted when titleBar is GONE.
        val headerH = when {
            titleBar.visibility != View.GONE -> if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyTitleBar != null && fancyTitleBar.visibility == View.VISIBLE -> if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * density).toInt()
            else -> 0
        }
        val footerView = findViewById<View>(R.id.footerBar)
        // Falls back to 66 dp while the footer still reports a height of 0.
        val fBarH = if (footerView.height > 0) footerView.height else (66 * density).toInt()
        // 半屏模式下预留 35% 高度
        val halfH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        // totalH is shared by the two header rows and the data frame, and every row height below
        // is cut from it.
        val totalH = fh - halfH - headerH - fBarH

        val minRowPx = (MIN_ROW_HEIGHT_DP * density).toInt()
        val headerRowCount = 4
        val maxRows = resolveMaxDataRows(displayConfig.displayRows, totalH, minRowPx, headerRowCount, MAX_DISPLAY_ROWS)

        // takeLast keeps the newest records at the end of the list. For example, 120 records and
        // maxRows 30 show records 91 to 120.
        val visibleRows = min(allData.size, maxRows).coerceAtLeast(1)
        val displayData = allData.takeLast(visibleRows)
        // The four extra rows are the two header rows plus two more rows of height given to the
        // data frame (see displayHeight), so header and frame together fill totalH.
        val totalRows = visibleRows + 2 + 2
        // Integer division drops a remainder, which createHeader adds to the zone row. For
        // example, totalH 1000 and totalRows 34 give rowH 29 and topBottomPadding 14.
        val rowH = totalH / totalRows

        // 4% of the width, clamped to 20..60 dp. For example, fw 1080 at density 3 gives 43, which
        // is raised to 60.
        val numberW = (fw * 0.04f).toInt()
            .coerceIn((20 * density).toInt(), (60 * density).toInt())
        val zoneWeightTotal = ZONE_WEIGHTS.sum()
        val remaining = fw - numberW
        // ZONE_WEIGHTS sums to 40, one unit per cell (7 drawn columns plus 8 + 8 + 9 + 8 zone
        // numbers), so cellW is one cell's width. For example, fw 1080 at density 1 gives numberW
        // 43, remaining 1037 and cellW about 25.9.
        val cellW = remaining / zoneWeightTotal

        val topBottomPadding = totalH - totalRows * rowH
        val rowHF = rowH.toFloat()
        // Data text uses 92% of the row height, while the header below uses 62%.
        val textSizePx = rowHF * 0.92f
        createHeader(0.62f * rowHF, cellW, numberW, rowH, topBottomPadding)

        val hotCold = calculateHotCold(displayData)

        // 横向连三：同一期红球中的连续号码（行, 号码）
        val redConsecutiveCells = mutableSetOf<Pair<Int, Int>>()
        // 竖向连三：同一号码连续三期以上出现（行, 号码）
        val redConsecutiveNumColumns = mutableSetOf<Pair<Int, Int>>()

        // Walks each sorted red list in maximal runs of consecutive numbers and marks only runs of
        // three or more. For example, 3,4,5,9,10,20 marks 3, 4 and 5; the pair 9,10 and the lone
        // 20 are skipped.
        for ((rowIdx, item) in displayData.withIndex()) {
            val reds = item.red.sorted()
            var i = 0
            while (i < reds.size) {
                var j = i
                while (j + 1 < reds.size && reds[j + 1] == reds[j] + 1) j++
                val groupLen = j - i + 1
                if (groupLen >= 3) {
                    for (k in i..j) {
                        redConsecutiveCells.add(rowIdx to reds[k])
                    }
                }
                i = j + 1
            }
        }
        // For each red number, collects the displayed rows that contain it and marks every run of
        // three or more adjacent rows. For example, rows 2,3,4,7 mark rows 2 to 4 but not 7.
        for (num in 1..33) {
            val rowIndices = mutableListOf<Int>()
            for ((rowIdx, item) in displayData.withIndex()) {
                if (num in item.red) rowIndices.add(rowIdx)
            }
            // Fewer than three appearances can never form a run, so the scan is skipped.
            if (rowIndices.size < 3) continue
            var i = 0
            while (i < rowIndices.size) {
                var j = i
                while (j + 1 < rowIndices.size && rowIndices[j + 1] == rowIndices[j] + 1) j++
                val groupLen = j - i + 1
                if (groupLen >= 3) {
                    for (k in i..j) {
                        redConsecutiveNumColumns.add(rowIndices[k] to num)
                    }
                }
                i = j + 1
            }
        }

        // 横向连三在排序后红球中的位置（行, 列）
        val redConsecutivePositions = mutableSetOf<Pair<Int, Int>>()
        // 同一列号码连续三期以上相同（行, 列）
        val zoneConsecutiveCells = mutableSetOf<Pair<Int, Int>>()
        // Same run scan as the first loop, but it stores each ball's index in the sorted list
        // instead of its value, so the adapter can address cells by column.
        for ((rowIdx, item) in displayData.withIndex()) {
            val reds = item.red.sorted()
            var i = 0
            while (i < reds.size) {
                var j = i
                while (j + 1 < reds.size && reds[j + 1] == reds[j] + 1) j++
                val groupLen = j - i + 1
                if (groupLen >= 3) {
                    for (k in i..j) {
                        redConsecutivePositions.add(rowIdx to k)
                    }
                }
                i = j + 1
            }
        }
        // Each column is the ball at that index in the sorted reds followed by the blue value(s).
        // A cell is marked when the same value fills that column in three or more adjacent rows.
        for (colIdx in 0 until DRAWN_COLS) {
            val rowNums = displayData.mapIndexed { ri, item ->
                val allBalls = item.red.sorted() + item.blue
                // -1 stands for a record with no ball at this index.
                ri to allBalls.getOrElse(colIdx) { -1 }
            }
            var i = 0
            while (i < rowNums.size) {
                var j = i
                // The first test always holds because mapIndexed numbers the rows consecutively.
                // The >= 0 test stops rows without a ball from forming a run.
                while (j + 1 < rowNums.size &&
                    rowNums[j + 1].first == rowNums[j].first + 1 &&
                    rowNums[j + 1].second == rowNums[i].second &&
                    rowNums[i].second >= 0) j++
                val groupLen = j - i + 1
                if (groupLen >= 3) {
                    for (k in i..j) {
                        zoneConsecutiveCells.add(rowNums[k].first to colIdx)
                    }
                }
                i = j + 1
            }
        }

        // For each column, the most and least frequent value among the displayed rows. A column
        // with no values keeps 0.
        val mostFreq = IntArray(DRAWN_COLS)
        val lowestFreq = IntArray(DRAWN_COLS)
        for (colIdx in 0 until DRAWN_COLS) {
            val freq = mutableMapOf<Int, Int>()
            for (item in displayData) {
                val allBalls = item.red.sorted() + item.blue
                val num = allBalls.getOrNull(colIdx)
                if (num != null) {
                    freq[num] = (freq[num] ?: 0) + 1
                }
            }
            if (freq.isNotEmpty()) {
                // Ties go to the value seen first, because mutableMapOf keeps insertion order and
                // maxByOrNull/minByOrNull return the first extreme.
                mostFreq[colIdx] = freq.maxByOrNull { it.value }?.key ?: 0
                lowestFreq[colIdx] = freq.minByOrNull { it.value }?.key ?: 0
            }
        }

        val adapter = SSQStyle6Adapter(
            displayData, hotCold.hotRed, hotCold.coldRed,
            redConsecutiveCells, redConsecutiveNumColumns, redConsecutivePositions,
            zoneConsecutiveCells,
            mostFreq, lowestFreq, textSizePx, cellW, rowH, numberW, ZONE_BG, ZONE_HIT_COLOR,
            displayConfig.showMissCount, consecutiveHitColor, useConsecutiveBg
        )
        recyclerView.adapter = adapter

        // visibleRows plus two rows. Added to the header's rowH * 2 + remainder, this totals
        // totalH.
        val displayHeight = rowH * (visibleRows + 2)
        val dataFrame = findViewById<android.widget.FrameLayout>(R.id.dataFrame)
        // The casts require dataFrame's parent to be a LinearLayout and recyclerView's parent to
        // be a FrameLayout. A weight of 0 makes the fixed height take effect.
        dataFrame.layoutParams = (dataFrame.layoutParams as LinearLayout.LayoutParams).apply {
            height = displayHeight
            weight = 0f
        }
        recyclerView.layoutParams = (recyclerView.layoutParams as FrameLayout.LayoutParams).apply {
            height = displayHeight
        }
        // Posted so the scroll runs after the new adapter and heights have been laid out, leaving
        // the newest record in view.
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
        }
        hideLoading()
    }

    /**
     * Rebuilds both header rows from scratch. The issue cell spans both rows, and the number
     * header takes all width left after issueW.
     */
    override fun createHeader(textSizePx: Float, cellW: Float, issueW: Int, rowH: Int, remainder: Int) {
        val borderColor = Color.parseColor("#CCCCCC")

        // 开奖号码 TextView — 填满区域行与号码行的总高度
        val headerIssueTv = findViewById<TextView>(R.id.headerIssue)
        (headerIssueTv.layoutParams as LinearLayout.LayoutParams).apply {
            width = issueW
            height = rowH * 2 + remainder  // 区域行(rowH + remainder) + 号码行(rowH)
            weight = 0f
        }
        headerIssueTv.setIncludeFontPadding(false)
        headerIssueTv.setPadding(0, 0, 0, 0)
        val line1Bg = android.graphics.drawable.GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
        headerIssueTv.background = line1Bg
        headerIssueTv.requestLayout()

        // headerContainer 第二个子元素 — 占满剩余宽度
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        // Relies on the second child of headerContainer being a LinearLayout.
        val numberHeader = headerContainer.getChildAt(1) as LinearLayout
        (numberHeader.layoutParams as LinearLayout.LayoutParams).apply {
            width = 0
            weight = 1f
        }
        numberHeader.requestLayout()

        // Line 2: 区域行
        val headerPositionRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        // The zone row also absorbs the leftover pixels from the row-height division.
        headerPositionRow.layoutParams.height = rowH + remainder
        // Clearing first keeps repeated calls from stacking duplicate cells.
        headerPositionRow.removeAllViews()
        for (i in 0 until 5) {
            val zone = BorderTextView(this).apply {
                // Uses the same weights that produced cellW, so the zone headings span the same
                // share of width as the column groups below.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, ZONE_WEIGHTS[i])
                text = ZONE_NAMES[i]
                gravity = android.view.Gravity.CENTER
                setTextColor(ZONE_HEADER_COLOR[i])
                setTypeface(null, Typeface.BOLD)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setIncludeFontPadding(false)
                maxLines = 1
                background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(ZONE_BG[i])
                    setStroke(1, borderColor)
                }
            }
            headerPositionRow.addView(zone)
        }
        headerPositionRow.requestLayout()

        // Line 3: 号码行
        val headerNumberRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        headerNumberRow.layoutParams.height = rowH
        headerNumberRow.removeAllViews()

        val headerPaint = android.graphics.Paint()
        headerPaint.textSize = textSizePx
        val headerTextTargetW = cellW * 0.86f
        // Scale that makes "00" fill 86% of a cell. For example, if "00" measures 20 px and cellW
        // is 25.9, the target is 22.3 and the scale is about 1.11, within the 0.25..1.5 clamp.
        val headerTextSx = (headerTextTargetW / headerPaint.measureText("00")).coerceIn(0.25f, 1.5f)

        // 开奖顺序
        val drawnGroup = LinearLayout(this).apply {
            // A weight of 7 equals ZONE_WEIGHTS[0], one unit per drawn column.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, DRAWN_COLS.toFloat())
            orientation = LinearLayout.HORIZONTAL
            for (i in 1..7) {
                // The seventh column gets its own color; only the first cell of each group is
                // flagged as first.
                addView(makeHeaderCell(i, textSizePx, headerTextSx,
                    if (i == 7) Color.parseColor("#1976D2") else DRAWN_HEADER_COLOR,
                    DRAWN_BG, i == 1))
            }
        }
        headerNumberRow.addView(drawnGroup)

        // 区群
        for (zi in ALL_ZONES.indices) {
            val zoneGroup = LinearLayout(this).apply {
                // Each zone's weight equals its count of numbers (8, 8, 9, 8), so every number
                // gets one unit-wide cell.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, ZONE_WEIGHTS[zi + 1])
                orientation = LinearLayout.HORIZONTAL
                var isFirst = true
                for (num in ALL_ZONES[zi]) {
                    addView(makeHeaderCell(num, textSizePx, headerTextSx, ZONE_HEADER_COLOR[zi + 1], ZONE_BG[zi + 1], isFirst))
                    isFirst = false
                }
            }
            headerNumberRow.addView(zoneGroup)
        }
        headerNumberRow.requestLayout()
    }

    companion object {
        private const val TAG = "SSQStyle6"
        private const val DRAWN_COLS = 7

        /**
         * The four zones together hold 1..33 exactly once. ZONE_LARGE_ODD holds the odd numbers
         * 17..33, and ZONE_LARGE_EVEN holds the even numbers 18..32.
         */
        val ZONE_SMALL_ODD = intArrayOf(1, 3, 5, 7, 9, 11, 13, 15)
        val ZONE_SMALL_EVEN = intArrayOf(2, 4, 6, 8, 10, 12, 14, 16)
        val ZONE_LARGE_ODD = intArrayOf(17, 19, 21, 23, 25, 27, 29, 31, 33)
        val ZONE_LARGE_EVEN = intArrayOf(18, 20, 22, 24, 26, 28, 30, 32)
        val ALL_ZONES = arrayOf(ZONE_SMALL_ODD, ZONE_SMALL_EVEN, ZONE_LARGE_ODD, ZONE_LARGE_EVEN)

        /**
         * Index 0 is the drawn-order group and 1 to 4 follow ALL_ZONES; their sum of 40 is the
         * divisor for cellW.
         */
        val ZONE_WEIGHTS = floatArrayOf(7f, 8f, 8f, 9f, 8f)

        /**
         * ZONE_NAMES, ZONE_BG, ZONE_HEADER_COLOR and ZONE_HIT_COLOR are all indexed like
         * ZONE_WEIGHTS.
         */
        val ZONE_NAMES = arrayOf("开奖号码", "小奇", "小偶", "大奇", "大偶")
        val ZONE_BG = intArrayOf(
            Color.parseColor("#FFFFF0"),
            Color.parseColor("#FFE5E5"),
            Color.parseColor("#E5F0FF"),
            Color.parseColor("#FFE5E5"),
            Color.parseColor("#E5F0FF"),
        )
        val ZONE_HEADER_COLOR = intArrayOf(
            Color.parseColor("#333333"),
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1565C0"),
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1565C0"),
        )
        // 命中字色（所有区域统一）
        val ZONE_HIT_COLOR = intArrayOf(
            Color.parseColor("#1A1A1A"),  // 开奖号码
            Color.parseColor("#1A1A1A"),  // 小奇
            Color.parseColor("#1A1A1A"),  // 小偶
            Color.parseColor("#1A1A1A"),  // 大奇
            Color.parseColor("#1A1A1A"),  // 大偶
        )

        /**
         * Same color as ZONE_BG[0], used for the drawn-order header cells.
         */
        private val DRAWN_BG = Color.parseColor("#FFFFF0")
        private val DRAWN_HEADER_BG = Color.parseColor("#FFF8E1")
        private val DRAWN_HEADER_COLOR = Color.parseColor("#333333")
    }
}
