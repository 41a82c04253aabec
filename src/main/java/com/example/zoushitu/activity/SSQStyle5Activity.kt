/*
 * Builds a trend-chart screen that sizes its rows to the content area and splits red numbers 1–33
 * into four zones (small odd, small even, large odd, large even) plus a 16-column blue zone.
 * setupDisplay measures the title, footer and optional split area and decides how many of the
 * latest items fit. It derives a row height and a column width from the zone weights, calls
 * createHeader, and then scans the items for two kinds of three-or-longer runs. Everything is
 * passed to SSQStyle5Adapter. The companion arrays are indexed in the same zone order, so they
 * must stay aligned.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.example.zoushitu.R
import com.example.zoushitu.adapter.SSQStyle5Adapter
import com.example.zoushitu.data.SSQItem
import com.example.zoushitu.view.BorderTextView

class SSQStyle5Activity : SSQActivity() {

    companion object {
        private const val TAG = "SSQStyle5"
        // 小奇: 1 3 5 7 9 11 13 15 (8个)
        val ZONE_SMALL_ODD = intArrayOf(1, 3, 5, 7, 9, 11, 13, 15)
        // 小偶: 2 4 6 8 10 12 14 16 (8个)
        val ZONE_SMALL_EVEN = intArrayOf(2, 4, 6, 8, 10, 12, 14, 16)
        // 大奇: 17 19 21 23 25 27 29 31 33 (9个)
        val ZONE_LARGE_ODD = intArrayOf(17, 19, 21, 23, 25, 27, 29, 31, 33)
        // 大偶: 18 20 22 24 26 28 30 32 (8个)
        val ZONE_LARGE_EVEN = intArrayOf(18, 20, 22, 24, 26, 28, 30, 32)

        /**
         * Order here fixes zone index 0–3 for ZONE_WEIGHTS, ZONE_NAMES, ZONE_BG and the colour
         * arrays; each red number 1–33 sits in exactly one zone.
         */
        val ALL_ZONES = arrayOf(ZONE_SMALL_ODD, ZONE_SMALL_EVEN, ZONE_LARGE_ODD, ZONE_LARGE_EVEN)

        // 分区权重:
        // 小奇8个, 大奇9个(最多), 小偶8个, 大偶8个, 蓝球16个
        // weights合计: 8+8+9+8+16=49, 每栏比例=分区球数/49
        val ZONE_WEIGHTS = floatArrayOf(8f, 8f, 9f, 8f, 16f)

        val ZONE_NAMES = arrayOf("小奇", "小偶", "大奇", "大偶", "蓝球(1-16)")
        // 5列背景色: 奇=浅红, 偶=浅蓝, 蓝球=浅紫
        val ZONE_BG = intArrayOf(
            Color.parseColor("#FFE5E5"), Color.parseColor("#E5F0FF"),
            Color.parseColor("#FFE5E5"), Color.parseColor("#E5F0FF"),
            Color.parseColor("#E5E5FF")
        )
        // 深红: 小奇、大奇
        // 深蓝: 小偶、大偶
        val ZONE_HEADER_COLOR = intArrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1565C0"),
            Color.parseColor("#D32F2F"), Color.parseColor("#1565C0"),
            Color.parseColor("#1976D2")
        )
        /**
         * Ball colour per zone handed to the adapter: one dark shade for all four red zones, blue
         * for the blue zone.
         */
        val ZONE_HIT_COLOR = intArrayOf(
            Color.parseColor("#1A1A1A"), Color.parseColor("#1A1A1A"),
            Color.parseColor("#1A1A1A"), Color.parseColor("#1A1A1A"),
            Color.parseColor("#1976D2")
        )
    }

    override val styleLabel = "样式5"

    override val layoutResId = R.layout.activity_ssq_style5
    /**
     * Passed to the adapter together with useConsecutiveBg = false.
     */
    override val consecutiveHitColor: Int? = Color.parseColor("#D32F2F")
    override val useConsecutiveBg = false

    override fun setupDisplay(allData: List<SSQItem>) {
        val realW = realContentWidth
        val realH = realContentHeight
        val density = resources.displayMetrics.density

        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        // A view that has not been laid out yet reports height 0, so dp estimates stand in; at
        // density 3 the title fallback is 150 px.
        val titleH = when {
            titleBar.visibility != View.GONE -> if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyTitleBar != null && fancyTitleBar.visibility == View.VISIBLE -> if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * density).toInt()
            else -> 0
        }
        val footerH = findViewById<View>(R.id.footerBar).let { if (it.height > 0) it.height else (66 * density).toInt() }
        // Half-screen mode reserves 35% of the content height, which is removed from the data
        // area.
        val splitH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        val dataAreaH = realH - splitH - titleH - footerH

        val minRowsInt = (MIN_ROW_HEIGHT_DP * density).toInt()
        val headerRows = 4
        // Four header rows are counted against the available height when the number of item rows
        // is chosen.
        val maxRows = resolveMaxDataRows(displayConfig.displayRows, dataAreaH, minRowsInt, headerRows, MAX_DISPLAY_ROWS)
        // At least 1, so totalRows below can never be 0 even with empty data.
        val showCount = minOf(allData.size, maxRows).coerceAtLeast(1)
        val displaySsq = allData.takeLast(showCount)

        val totalRows = showCount + headerRows
        // Integer division leaves spare pixels, e.g. 1000 px over 34 rows gives rowH 29 and 14
        // left over; that remainder goes to createHeader.
        val rowH = dataAreaH / totalRows
        // Issue column is 4% of the width, clamped to 20–60 dp.
        val issueW = (realW * 0.04f).toInt().coerceIn((20 * density).toInt(), (60 * density).toInt())
        val zoneAreaW = realW - issueW
        val totalZoneWeight = ZONE_WEIGHTS.sum()
        // Width per weight unit, which is one number column; weights sum to 49, so a 980 px zone
        // area gives 20 px columns.
        val zoneCellW = zoneAreaW / totalZoneWeight
        val ballSize = rowH * 0.92f

        // Header text is 62% of a row's height; the last argument is the leftover from the row
        // division.
        createHeader(rowH * 0.62f, zoneCellW, issueW, rowH, dataAreaH - rowH * totalRows)

        val hotCold = calculateHotCold(displaySsq)
        // 同一期内红球连续3个及以上的号码: (行, 号码)
        val consecutiveSet = mutableSetOf<Pair<Int, Int>>()
        // 同一号码连续3期及以上开出: (行, 号码), 蓝球号码加100区分
        val tripleConsecutiveSet = mutableSetOf<Pair<Int, Int>>()

        displaySsq.forEachIndexed { row, item ->
            val reds = item.red.sorted()
            // Finds runs in the sorted reds: 3,4,5,9 marks (row,3),(row,4),(row,5) and ignores 9.
            var start = 0
            while (start < reds.size) {
                var end = start
                while (end + 1 < reds.size && reds[end + 1] == reds[end] + 1) {
                    end++
                }
                if (end - start + 1 >= 3) {
                    for (s in start..end) {
                        consecutiveSet.add(row to reds[s])
                    }
                }
                start = end + 1
            }
        }

        // Row indices are collected in ascending order, so adjacent indices mean adjacent
        // displayed items; rows 2,3,4,7 mark 2, 3 and 4 only.
        for (n in 1..33) {
            val rows = mutableListOf<Int>()
            displaySsq.forEachIndexed { row, item ->
                if (item.red.contains(n)) rows.add(row)
            }
            if (rows.size >= 3) {
                var start = 0
                while (start < rows.size) {
                    var end = start
                    while (end + 1 < rows.size && rows[end + 1] == rows[end] + 1) {
                        end++
                    }
                    if (end - start + 1 >= 3) {
                        for (s in start..end) {
                            tripleConsecutiveSet.add(rows[s] to n)
                        }
                    }
                    start = end + 1
                }
            }
        }

        for (n in 1..16) {
            val rows = mutableListOf<Int>()
            displaySsq.forEachIndexed { row, item ->
                if (item.blue.contains(n)) rows.add(row)
            }
            if (rows.size >= 3) {
                var start = 0
                while (start < rows.size) {
                    var end = start
                    while (end + 1 < rows.size && rows[end + 1] == rows[end] + 1) {
                        end++
                    }
                    if (end - start + 1 >= 3) {
                        for (s in start..end) {
                            // `to` binds looser than `+`, so the key is (row, n+100); blue 5
                            // becomes 105 and cannot collide with a red number in the shared set.
                            tripleConsecutiveSet.add(rows[s] to n + 100)
                        }
                    }
                    start = end + 1
                }
            }
        }

        val dataAdapter = SSQStyle5Adapter(
            displaySsq, hotCold.hotRed, hotCold.coldRed,
            hotCold.hotBlue, hotCold.coldBlue,
            consecutiveSet, tripleConsecutiveSet, ballSize, zoneCellW, rowH, issueW,
            ZONE_BG, ZONE_HIT_COLOR, displayConfig.showMissCount, consecutiveHitColor, useConsecutiveBg
        )
        recyclerView.adapter = dataAdapter

        blueLineView?.setData(displaySsq)

        // Fixed pixel height with weight 0 so the parent LinearLayout uses this height instead of
        // sharing spare space; the list and overlay get the same height.
        val totalHeight = rowH * (showCount + 2)
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        val frameParams = dataFrame.layoutParams as LinearLayout.LayoutParams
        frameParams.height = totalHeight
        frameParams.weight = 0f
        dataFrame.layoutParams = frameParams

        val rvParams = recyclerView.layoutParams as FrameLayout.LayoutParams
        rvParams.height = totalHeight
        recyclerView.layoutParams = rvParams

        blueLineView?.let {
            val hp = it.layoutParams as FrameLayout.LayoutParams
            hp.height = totalHeight
            it.layoutParams = hp
        }

        // Posted so it runs after the new layout params apply; the last position is the newest
        // item because takeLast kept the tail, and the line overlay redraws 100 ms later.
        recyclerView.post {
            recyclerView.scrollToPosition(displaySsq.size - 1)
            blueLineView?.postDelayed({ blueLineView?.invalidate() }, 100)
        }
        hideLoading()
    }

    /**
     * Lays out the header. The issue cell spans two rows plus the remainder, and the zone-name row
     * gets rowH plus the remainder, so every leftover pixel lands in the header.
     */
    override fun createHeader(textSizePx: Float, cellW: Float, issueW: Int, rowH: Int, remainder: Int) {
        val gridLineColor = Color.parseColor("#CCCCCC")

        val issueCol = findViewById<TextView>(R.id.headerIssue)
        val issueParams = issueCol.layoutParams as LinearLayout.LayoutParams
        issueParams.width = issueW; issueParams.height = rowH * 2 + remainder; issueParams.weight = 0f
        issueCol.setIncludeFontPadding(false); issueCol.setPadding(0, 0, 0, 0)
        val issueBg = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, Color.parseColor("#AAAAAA")) }
        issueCol.background = issueBg; issueCol.requestLayout()

        // Expects the second child of headerContainer to be a LinearLayout; width 0 with weight 1
        // makes it fill what the issue column leaves.
        val rightContainer = (findViewById<LinearLayout>(R.id.headerContainer).getChildAt(1) as LinearLayout)
        (rightContainer.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }
        rightContainer.requestLayout()

        // Line1: 分区名 (5列)
        val zoneNameRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        // Views removed first so repeated calls do not stack labels.
        zoneNameRow.layoutParams.height = rowH + remainder
        zoneNameRow.removeAllViews()

        for (i in 0 until 5) {
            val zoneLabel = BorderTextView(this)
            // Same weights as the number groups below, so each name spans exactly its zone's
            // columns.
            zoneLabel.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, ZONE_WEIGHTS[i])
            zoneLabel.text = ZONE_NAMES[i]
            zoneLabel.gravity = Gravity.CENTER
            zoneLabel.setTextColor(ZONE_HEADER_COLOR[i])
            zoneLabel.setTypeface(null, Typeface.BOLD)
            zoneLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            zoneLabel.setIncludeFontPadding(false)
            zoneLabel.maxLines = 1
            val labelBg = GradientDrawable().apply { setColor(ZONE_BG[i]); setStroke(1, gridLineColor) }
            zoneLabel.background = labelBg
            zoneNameRow.addView(zoneLabel)
        }
        zoneNameRow.requestLayout()

        // Line2: 球号 (5列)
        val numberHeaderRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        numberHeaderRow.layoutParams.height = rowH
        numberHeaderRow.removeAllViews()

        val tp25 = Paint()
        tp25.textSize = textSizePx
        val twoDigitWidth = tp25.measureText("00")
        // Scales text so "00" fits 86% of a column; with cellW 20 and a measured 30 px this gives
        // about 0.57, clamped to 0.25–1.5.
        val numScale25 = (cellW * 0.86f / twoDigitWidth).coerceIn(0.25f, 1.5f)

        for (i in 0 until 4) {
            val group = LinearLayout(this)
            group.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, ZONE_WEIGHTS[i])
            group.orientation = LinearLayout.HORIZONTAL
            val nums = ALL_ZONES[i]
            for ((idx, n) in nums.withIndex()) {
                // idx == 0 flags the first cell of each zone group to makeHeaderCell.
                group.addView(makeHeaderCell(n, textSizePx, numScale25, ZONE_HEADER_COLOR[i], ZONE_BG[i], idx == 0))
            }
            numberHeaderRow.addView(group)
        }

        // 蓝球1-16
        val blueGroup = LinearLayout(this)
        // Weight 16 equals ZONE_WEIGHTS[4] and must change with it.
        blueGroup.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 16f)
        blueGroup.orientation = LinearLayout.HORIZONTAL
        for (n in 1..16) {
            blueGroup.addView(makeHeaderCell(n, textSizePx, numScale25, ZONE_HEADER_COLOR[4], ZONE_BG[4], n == 1))
        }
        numberHeaderRow.addView(blueGroup)
        numberHeaderRow.requestLayout()
    }
}
