/*
 * Lays out a trend table with an issue column, seven drawn-number columns, four zones that split
 * 1–33 by parity and by 1–16 versus 17–33, and a 1–16 blue column. setupDisplay measures the free
 * height and picks how many trailing rows of the data fit. It derives one row height and one cell
 * width, builds the two-row header through createHeader, then precomputes hit sets and
 * per-position frequency stats and hands them, with the sizes, to SSQStyle8Adapter. The companion
 * arrays are parallel by zone index: 0 is the drawn area, 1–4 are the zones and 5 is blue.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.example.zoushitu.R
import com.example.zoushitu.adapter.SSQStyle8Adapter
import com.example.zoushitu.data.SSQItem
import com.example.zoushitu.view.BorderTextView

/**
 * SSQ 样式8 Activity - 期号列 + 开奖号码区 + 小奇/小偶/大奇/大偶四个分区 + 蓝球(1-16)
 */
class SSQStyle8Activity : SSQActivity() {

    companion object {
        private const val TAG = "SSQStyle8"

        /**
         * Positions 0–6 index the sorted red values followed by the blue values in steps 8.5 and
         * 9; this count equals ZONE_WEIGHTS[0], so the drawn area's header weight matches its cell
         * count.
         */
        private const val DRAWN_COLS = 7

        // 区域号码范围定义
        val ZONE_SMALL_ODD = intArrayOf(1, 3, 5, 7, 9, 11, 13, 15)     // 小奇 8个
        val ZONE_SMALL_EVEN = intArrayOf(2, 4, 6, 8, 10, 12, 14, 16)   // 小偶 8个
        /**
         * Together, the four lists hold each of 1–33 exactly once. Their sizes (8, 8, 9, 8) must
         * match ZONE_WEIGHTS entries 1–4.
         */
        val ZONE_LARGE_ODD = intArrayOf(17, 19, 21, 23, 25, 27, 29, 31, 33) // 大奇 9个
        val ZONE_LARGE_EVEN = intArrayOf(18, 20, 22, 24, 26, 28, 30, 32) // 大偶 8个

        // 所有数据区
        val ALL_ZONES = arrayOf(ZONE_SMALL_ODD, ZONE_SMALL_EVEN, ZONE_LARGE_ODD, ZONE_LARGE_EVEN)

        // 所有区域权重（用于按格子数分配宽度）
        val ZONE_WEIGHTS = floatArrayOf(7f, 8f, 8f, 9f, 8f, 16f)

        // 区域名称（表头第一行）
        val ZONE_NAMES = arrayOf("开奖号码", "小奇", "小偶", "大奇", "大偶", "蓝球(1-16)")

        // 区域背景色
        val ZONE_BG = intArrayOf(
            Color.parseColor("#FFFFF0"),  // 开奖号码（黄白）
            Color.parseColor("#FFE5E5"),  // 小奇（红）
            Color.parseColor("#E5F0FF"),  // 小偶（蓝）
            Color.parseColor("#FFE5E5"),  // 大奇（红）
            Color.parseColor("#E5F0FF"),  // 大偶（蓝）
            Color.parseColor("#E5E5FF")   // 蓝球（淡蓝）
        )

        // 区域标题文字颜色
        val ZONE_HEADER_COLOR = intArrayOf(
            Color.parseColor("#333333"),  // 开奖号码（黑色）
            Color.parseColor("#D32F2F"),  // 小奇（深红）
            Color.parseColor("#1565C0"),  // 小偶（深蓝）
            Color.parseColor("#D32F2F"),  // 大奇（深红）
            Color.parseColor("#1565C0"),  // 大偶（深蓝）
            Color.parseColor("#1976D2")   // 蓝球（蓝）
        )

        // 区域命中文字颜色
        val ZONE_HIT_COLOR = intArrayOf(
            Color.parseColor("#1A1A1A"),  // 开奖号码（深灰黑色）—— 命中时字体黑色
            Color.parseColor("#1A1A1A"),  // 小奇（深灰黑色）
            Color.parseColor("#1A1A1A"),  // 小偶（深灰黑色）
            Color.parseColor("#1A1A1A"),  // 大奇（深灰黑色）
            Color.parseColor("#1A1A1A"),  // 大偶（深灰黑色）
            Color.parseColor("#1976D2")   // 蓝球（蓝色）
        )

        /**
         * Same values as ZONE_BG[0] and ZONE_HEADER_COLOR[0], used for the seven position cells of
         * the header number row.
         */
        private val DRAWN_BG = Color.parseColor("#FFFFF0")
        private val DRAWN_HEADER_COLOR = Color.parseColor("#333333")
    }

    /**
     * Both this flag and consecutiveHitColor are only read when the adapter is constructed in
     * setupDisplay.
     */
    override val useConsecutiveBg = false
    override val styleLabel = "样式8"
    override val layoutResId = R.layout.activity_ssq_style8
    override val consecutiveHitColor: Int = Color.parseColor("#D32F2F")

    /**
     * Sizes everything from one row height, so header, rows and the blue line overlay share a
     * grid; row indices in every hit set are positions in the displayed slice, not in allData.
     */
    override fun setupDisplay(allData: List<SSQItem>) {
        val sw = realContentWidth
        val sh = realContentHeight
        val density = resources.displayMetrics.density

        // 1. 计算标题栏高度
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        // The plain title bar wins whenever it is not GONE; the fancy bar is consulted only after
        // that and may be absent. A zero height means layout has not run yet, so fixed dp
        // fallbacks are used.
        val headerH = when {
            titleBar.visibility != View.GONE && titleBar.height > 0 -> titleBar.height
            titleBar.visibility != View.GONE -> (50 * density).toInt()
            fancyTitleBar != null && fancyTitleBar.visibility == View.VISIBLE && fancyTitleBar.height > 0 -> fancyTitleBar.height
            fancyTitleBar != null && fancyTitleBar.visibility == View.VISIBLE -> (56 * density).toInt()
            else -> 0
        }

        // 2. 计算底栏高度
        val footerH = findViewById<View>(R.id.footerBar).height.let {
            // Same zero-height fallback for the footer, 66dp.
            if (it <= 0) (66 * density).toInt() else it
        }

        // 3. 分屏模式计算（半屏时扣除35%的内容高度）
        val splitW = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0f.toInt()
        // avW is the vertical space left for the table; in "half" mode 35% of realContentHeight is
        // removed, e.g. 2000px gives 700px.
        val avW = sh - splitW - headerH - footerH

        // 4. 行高计算（数据行之外另留4行给表头等）
        val minRowH = (MIN_ROW_HEIGHT_DP * density).toInt()
        // The 4 reserves header rows beyond the data rows when deciding how many rows fit at
        // minRowH.
        val maxDataRows = resolveMaxDataRows(displayConfig.displayRows, avW, minRowH, 4, MAX_DISPLAY_ROWS)
        // At least one row is requested even when allData is empty, so the later division never
        // uses zero.
        val showCount = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        val displayItems = allData.takeLast(showCount)
        // Integer division, e.g. avW 1000 with 30 rows gives 1000 / 34 = 29px per row.
        val dynamicRowH = (avW / (showCount + 4))

        // 5. 左侧期号宽度（所有行统一）
        val leftDrawnW = (sw * 0.04f).toInt().coerceIn((20 * density).toInt(), (60 * density).toInt())
        // Width shared by the six zones after the issue column, which is 4% of sw clamped to
        // 20–60dp.
        val texts = sw - leftDrawnW

        // 计算字体大小
        val headerTextSize = (dynamicRowH * 0.62f)
        // Both font sizes scale with the row height, e.g. 29px rows give 17.98px header text and
        // 26.68px cell text.
        val cellTextSize = (dynamicRowH * 0.92f)

        // 6. 创建头部
        val weightSum = ZONE_WEIGHTS.sum()
        // The weights sum to 56, one unit per column cell, so with 1020px left each cell is about
        // 18.2px.
        val cellW = texts.toFloat() / weightSum
        // The pixels lost to integer division, between 0 and showCount + 3; e.g. 1000 - 34 × 29 =
        // 14, which createHeader adds to the header so the table fills avW.
        createHeader(headerTextSize, cellW, leftDrawnW, dynamicRowH, avW - (showCount + 4) * dynamicRowH)

        // === 7. 预计算冷热号 ===
        val sorted = displayItems
        // sorted is displayItems itself with no reordering; the hot and cold sets computed from it
        // go straight to the adapter.
        val hotCold = calculateHotCold(sorted)

        // === 8. 预计算特殊走势命中状态 ===
        val hitZigzagCells = mutableSetOf<Pair<Int, Int>>()  // (行, 号码)
        val hitCottaCells = mutableSetOf<Pair<Int, Int>>()   // (行, 号码)

        // 8.1 同一期内红球至少3个连号
        sorted.forEachIndexed { rowIndex, item ->
            val nums = item.red.sorted()
            // Scans maximal runs of +1 steps in the sorted reds, e.g. 3,4,5,9,10,20 marks 3, 4 and
            // 5 but not 9 and 10, since the run needs at least three numbers.
            var i = 0
            while (i < nums.size) {
                var j = i
                while (j + 1 < nums.size && nums[j + 1] == nums[j] + 1) j++
                if (j - i + 1 >= 3) {  // 至少3个连续
                    for (k in i..j) hitZigzagCells.add(rowIndex to nums[k])
                }
                i = j + 1
            }
        }

        // 8.2 同一红球号码连续至少3期出现
        for (num in 1..33) {
            // Collects every row where this red number appears, then marks only runs of at least
            // three adjacent rows, e.g. rows 2,3,4,7 mark rows 2–4.
            val appearRows = mutableListOf<Int>()
            sorted.forEachIndexed { rowIndex, item ->
                if (item.red.contains(num)) appearRows.add(rowIndex)
            }
            // Fewer than three appearances can never form a run, so the scan is skipped.
            if (appearRows.size >= 3) {
                var i = 0
                while (i < appearRows.size) {
                    var j = i
                    while (j + 1 < appearRows.size && appearRows[j + 1] == appearRows[j] + 1) j++
                    if (j - i + 1 >= 3) {
                        for (k in i..j) hitCottaCells.add(appearRows[k] to num)
                    }
                    i = j + 1
                }
            }
        }

        // 8.3 同一蓝球号码连续至少3期出现
        val hitBlueRepeatCells = mutableSetOf<Pair<Int, Int>>()  // (行, 号码)
        // Same adjacent-row run test as step 8.2, applied to the blue values 1–16.
        for (num in 1..16) {
            val appearRows = mutableListOf<Int>()
            sorted.forEachIndexed { rowIndex, item ->
                if (item.blue.contains(num)) appearRows.add(rowIndex)
            }
            if (appearRows.size >= 3) {
                var i = 0
                while (i < appearRows.size) {
                    var j = i
                    while (j + 1 < appearRows.size && appearRows[j + 1] == appearRows[j] + 1) j++
                    if (j - i + 1 >= 3) {
                        for (k in i..j) hitBlueRepeatCells.add(appearRows[k] to num)
                    }
                    i = j + 1
                }
            }
        }

        // 8.4 同一期内红球至少3个连号（记录排序后的位置）
        val hitConsecutivePosCells = mutableSetOf<Pair<Int, Int>>()  // (行, 位置)
        val hitSamePositionCells = mutableSetOf<Pair<Int, Int>>()    // (行, 位置)
        // Same run detection as step 8.1, but records the index within the sorted reds, so the
        // drawn-area columns can highlight by position.
        sorted.forEachIndexed { rowIndex, item ->
            val nums = item.red.sorted()
            var i = 0
            while (i < nums.size) {
                var j = i
                while (j + 1 < nums.size && nums[j + 1] == nums[j] + 1) j++
                if (j - i + 1 >= 3) {
                    for (k in i..j) hitConsecutivePosCells.add(rowIndex to k)
                }
                i = j + 1
            }
        }

        // 8.5 开奖号码同一位置连续至少3期为同一号码
        for (pos in 0 until DRAWN_COLS) {
            // A row too short for this position gets -1, which the run test below never extends.
            val posBalls = sorted.mapIndexed { rowIndex, item ->
                val nums = item.red.sorted() + item.blue
                rowIndex to (nums.getOrNull(pos) ?: -1)
            }
            var i = 0
            while (i < posBalls.size) {
                var j = i
                // Row indices from mapIndexed are always adjacent, so a run continues while the
                // value equals the run's first value; e.g. 7,7,7,12 at one position marks the
                // first three rows.
                while (j + 1 < posBalls.size &&
                    posBalls[j + 1].first == posBalls[j].first + 1 &&
                    posBalls[j + 1].second == posBalls[i].second &&
                    posBalls[i].second >= 0
                ) j++
                if (j - i + 1 >= 3) {
                    for (k in i..j) hitSamePositionCells.add(posBalls[k].first to pos)
                }
                i = j + 1
            }
        }

        // === 9. 预计算开奖号码各位置的最多/最少出现号码 ===
        val positionMostFrequent = IntArray(DRAWN_COLS)
        val positionLeastFrequent = IntArray(DRAWN_COLS)
        // Counts each number per position; ties go to the number that entered the map first,
        // because the map keeps insertion order and maxByOrNull and minByOrNull return the first
        // extreme.
        for (pos in 0 until DRAWN_COLS) {
            val countMap = mutableMapOf<Int, Int>()
            sorted.forEach { item ->
                val nums = item.red.sorted() + item.blue
                val num = nums.getOrNull(pos)
                if (num != null) countMap[num] = (countMap[num] ?: 0) + 1
            }
            // With no rows, both arrays keep their default 0 for this position.
            if (countMap.isNotEmpty()) {
                positionMostFrequent[pos] = countMap.maxByOrNull { it.value }?.key ?: 0
                positionLeastFrequent[pos] = countMap.minByOrNull { it.value }?.key ?: 0
            }
        }

        // === 10. 创建适配器 ===
        val adapter = SSQStyle8Adapter(
            sorted,
            hotCold.hotRed, hotCold.coldRed, hotCold.hotBlue, hotCold.coldBlue,
            hitZigzagCells,
            hitCottaCells,
            hitBlueRepeatCells,
            hitConsecutivePosCells,
            hitSamePositionCells,
            positionMostFrequent,
            positionLeastFrequent,
            cellTextSize, cellW,
            dynamicRowH, leftDrawnW,
            ZONE_BG, ZONE_HIT_COLOR,
            displayConfig.showMissCount,
            consecutiveHitColor,
            useConsecutiveBg
        )
        // The adapter gets the same cellW and row height the header was built with, so its cells
        // line up under the header columns.
        recyclerView.adapter = adapter

        // 蓝线设置数据
        blueLineView?.setData(sorted)

        // 11. 设置布局高度
        val contentH = dynamicRowH * (showCount + 2)
        // contentH covers the data rows plus two further rows of height.
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        (dataFrame.layoutParams as LinearLayout.LayoutParams).apply {
            // Weight must be 0 or the LinearLayout parent would stretch the frame past the fixed
            // height.
            height = contentH; weight = 0f; dataFrame.layoutParams = this
        }
        (recyclerView.layoutParams as FrameLayout.LayoutParams).also { it.height = contentH; recyclerView.layoutParams = it }
        // The RecyclerView and the blue line overlay get the same height so the drawn line stays
        // over the rows.
        blueLineView?.let { blueLineView ->
            (blueLineView.layoutParams as FrameLayout.LayoutParams).also { it.height = contentH; blueLineView.layoutParams = it }
        }

        // 12. 滚动到最后一个item
        recyclerView.post {
            // Posted so the scroll runs after the new adapter and heights have been laid out.
            recyclerView.scrollToPosition(sorted.size - 1)
            // 滚动完成后刷新蓝线位置
            blueLineView?.postDelayed({
                // Redrawn after a short delay so the line follows the rows at their scrolled
                // positions.
                blueLineView?.invalidate()
            }, 100)
        }

        // Called last, after the adapter and heights have been set.
        hideLoading()
    }

    /** 表头：期号(占两行) + 区域标题行 + 号码行（开奖号码 + 4个分区 + 蓝球1-16） */
    override fun createHeader(textSizePx: Float, cellW: Float, issueW: Int, rowH: Int, remainder: Int) {
        // Builds the issue cell spanning both header rows and two weighted rows whose column
        // weights equal cell counts, so every header cell ends up about cellW wide.
        val borderColor = Color.parseColor("#CCCCCC")

        val tHeaderIssue = findViewById<TextView>(R.id.headerIssue)
        tHeaderIssue.apply {
            (layoutParams as LinearLayout.LayoutParams).also {
                // Spans both header rows plus the remainder, matching the combined height of the
                // two rows beside it.
                it.width = issueW; it.height = rowH * 2 + remainder; it.weight = 0f
            }
            // 确保期号文字显示完整
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, Color.parseColor("#AAAAAA")) }
            requestLayout()
        }
        (findViewById<LinearLayout>(R.id.headerContainer).getChildAt(1) as LinearLayout).apply {
            (layoutParams as LinearLayout.LayoutParams).also { it.width = 0; it.weight = 1f }
            // The second child of headerContainer takes all width left after the fixed issue
            // column.
            requestLayout()
        }

        // 第一行：6个区域标题
        (findViewById<LinearLayout>(R.id.headerPositionRow)).apply {
            // The title row absorbs the remainder, so the number row keeps exactly rowH and lines
            // up with data rows of the same height.
            layoutParams.height = rowH + remainder
            removeAllViews()

            // Each title uses the zone's weight, so its width matches the group of number cells
            // under it.
            for (zi in ZONE_WEIGHTS.indices) {
                addView(BorderTextView(this@SSQStyle8Activity).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, ZONE_WEIGHTS[zi])
                    text = ZONE_NAMES[zi]; gravity = Gravity.CENTER
                    setTextColor(ZONE_HEADER_COLOR[zi]); setTypeface(null, Typeface.BOLD); setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                    includeFontPadding = false; maxLines = 1
                    background = GradientDrawable().apply { setColor(ZONE_BG[zi]); setStroke(1, borderColor) }
                })
            }
            requestLayout()
        }

        // 第二行：开奖号码位置1-7 + 4个分区的号码 + 蓝球1-16
        (findViewById<LinearLayout>(R.id.headerNumberRow)).apply {
            layoutParams.height = rowH; removeAllViews()

            // 按两位数宽度计算统一的横向缩放比例
            val measurePaint = Paint().apply { this.textSize = textSizePx }
            // One horizontal scale for all cells, sized so "00" fills 86% of a cell; e.g. an
            // 18.2px cell and a 20px measure give about 0.78, clamped to 0.25–1.5.
            val globalFitScaleX = (cellW * 0.86f / measurePaint.measureText("00")).coerceIn(0.25f, 1.5f)

            // 开奖号码区域：7个位置
            LinearLayout(this@SSQStyle8Activity).apply {
                // Weight 7 with seven children gives each position cell the same width as a zone
                // cell.
                this.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, DRAWN_COLS.toFloat())
                this.orientation = LinearLayout.HORIZONTAL
                // 首列带左边框，最后一列为蓝球位置
                for (c in 1..DRAWN_COLS) {
                    addView(makeHeaderCell(c, textSizePx, globalFitScaleX,
                        if (c == DRAWN_COLS) Color.parseColor("#1976D2") else DRAWN_HEADER_COLOR, DRAWN_BG, c == 1))
                }
            }.let { addView(it) }

            // 4个分区号码列
            for (zi in 0 until 4) {
                LinearLayout(this@SSQStyle8Activity).apply {
                    // Index zi + 1 skips entry 0, the drawn area, so ALL_ZONES[zi] pairs with its
                    // own weight, color and background.
                    this.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, ZONE_WEIGHTS[zi + 1])
                    this.orientation = LinearLayout.HORIZONTAL
                    val zone = ALL_ZONES[zi]
                    zone.forEachIndexed { idx, num ->
                        addView(makeHeaderCell(num, textSizePx, globalFitScaleX, ZONE_HEADER_COLOR[zi+1], ZONE_BG[zi+1], idx == 0))
                    }
                }.let { addView(it) }
            }

            // 蓝球 1-16 列
            LinearLayout(this@SSQStyle8Activity).apply {
                // Weight 16 for 16 cells, matching ZONE_WEIGHTS[5].
                this.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 16f)
                this.orientation = LinearLayout.HORIZONTAL
                for (b in 1..16) {
                    addView(makeHeaderCell(b, textSizePx, globalFitScaleX, ZONE_HEADER_COLOR[5], ZONE_BG[5], b == 1))
                }
            }.let { addView(it) }
            requestLayout()
        }
    }

}
