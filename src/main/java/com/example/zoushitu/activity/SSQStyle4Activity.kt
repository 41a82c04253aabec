/*
 * Builds the style-4 double-color-ball trend screen: setupDisplay sizes a grid from the space left
 * after the title, footer and optional half-screen overlay, then keeps only the newest draws that
 * fit. It calls createHeader first, which rebuilds the two header rows in code on a shared
 * 56-column grid (7 drawn + 33 red + 16 blue) beside a fixed-width issue column. It then
 * precomputes highlight sets and per-column hot and cold numbers for the seven drawn-number
 * columns and passes them, with the sizes, to SSQStyle4Adapter. Last, it fixes the list and
 * overlay heights and scrolls to the final row.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.example.zoushitu.R
import com.example.zoushitu.adapter.SSQStyle4Adapter
import com.example.zoushitu.data.SSQItem
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.SSQBlueLineView

import kotlin.math.min

/**
 * 双色球样式4
 *
 * 样式特征：
 * - 红球33个背景 #F5F5F5
 * - 蓝球16个背景 #E5E5FF
 * - 表头标题行：开奖号码/红球号码走势/篮球号码走势
 * - 表头号码行：开奖1~7、红球1~33、蓝球1~16
 */
class SSQStyle4Activity : SSQActivity() {

    companion object {
        private const val TAG = "SSQStyle4"
        /**
         * Drives the weight of the drawn-number block, the loop bounds of both drawn-column passes
         * and drawnColumnWidthPx, so it must match the six sorted reds plus one blue.
         */
        private const val DRAWN_COLS = 7  // 中间开奖号码区总列数（6红球+1蓝球）

        // ── 颜色常量 ────────────────────────────────────────
        private val DRAWN_BG = Color.parseColor("#FFFFF0")
        /**
         * Shared by the merged "开奖号码" title and all seven drawn-number header cells.
         */
        private val DRAWN_HEADER_BG = Color.parseColor("#FFF8E1")
        private val DRAWN_HEADER_COLOR = Color.parseColor("#333333")
    }

    // ① 样式名称
    override val styleLabel = "样式4"

    // ② 布局资源
    override val layoutResId = R.layout.activity_ssq_style4

    // ③ 合并红球表头开关：需要跟蓝球一样合并表头
    override val mergeRedZoneHeader = true

    // ④ 走势表头文字
    override val mergedRedHeaderText = "红球号码走势"
    override val blueHeaderText = "篮球号码走势"

    // 不使用连号背景色
    override val useConsecutiveBg = false

    // 连号命中文字颜色
    override val consecutiveHitColor: Int? = Color.parseColor("#D32F2F")

    // ⑤ 四区背景色（红球三区 + 蓝球区）
    override val zoneBackgrounds = intArrayOf(
        Color.parseColor("#F5F5F5"),   // 1~11
        Color.parseColor("#F5F5F5"),   // 12~22
        Color.parseColor("#F5F5F5"),   // 23~33
        Color.parseColor("#E5E5FF")    // 蓝球
    )

    // ⑥ 命中号码文字颜色（红球区深色，蓝球区蓝色）
    override val hitTextColors = intArrayOf(
        Color.parseColor("#1A1A1A"),   // 红球区命中数字
        Color.parseColor("#1A1A1A"),
        Color.parseColor("#1A1A1A"),
        Color.parseColor("#1976D2")    // 蓝球区命中数字
    )

    // ⑦ 表头文字颜色
    override val headerTextColors = intArrayOf(
        Color.parseColor("#1A1A1A"),   // 红球1区表头
        Color.parseColor("#1A1A1A"),
        Color.parseColor("#1A1A1A"),
        Color.parseColor("#1976D2")    // 蓝球区表头
    )

    /**
     * Receives the full history but displays only the trailing rows that fit; row index 0 in every
     * highlight set refers to the oldest kept draw.
     */
    override fun setupDisplay(
        allData: List<SSQItem>
    ) {
        val screenW = realContentWidth
        val screenH = realContentHeight
        val density = resources.displayMetrics.density

        // ── 1. 数据分配 ──────────────────────────────────────
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar: View? = findViewById(R.id.fancyTitleBar)
        // Before the first layout pass, heights read as 0, so fixed dp fallbacks are used: 50dp
        // for the plain title bar, 56dp for the fancy one, and 0 when neither is visible. At
        // density 2, the plain fallback gives 100px.
        val titleH = if (titleBar.visibility != View.GONE) {
            if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
        } else if (fancyTitleBar == null || fancyTitleBar.visibility != View.VISIBLE) {
            0
        } else if (fancyTitleBar.height > 0) {
            fancyTitleBar.height
        } else {
            (56 * density).toInt()
        }
        // Same idea for the footer: an unmeasured footer counts as 66dp.
        var footerH = findViewById<View>(R.id.footerBar).height
        if (footerH <= 0) footerH = (66 * density).toInt()

        // Half-screen mode reserves 35% of the height, so a 2000px screen loses 700px before the
        // title and footer are subtracted.
        val nightOverlayH = if (displayConfig.screenMode == "half") (screenH * 0.35f).toInt() else 0
        val dataAreaH = screenH - nightOverlayH - titleH - footerH

        val minRowPx  = (MIN_ROW_HEIGHT_DP * density).toInt()
        val headerRows = 4
        // Four header-row heights are reserved from dataAreaH when the row budget is resolved.
        val maxRows = resolveMaxDataRows(displayConfig.displayRows, dataAreaH, minRowPx, headerRows, MAX_DISPLAY_ROWS)
        // Never drops below 1. With empty data, takeLast still returns an empty list, while the
        // grid is still divided as if one row existed.
        val rows = min(allData.size, maxRows).coerceAtLeast(1)

        // takeLast keeps the original order, so the newest kept draw ends up last and is the
        // scroll target below.
        val sortedData = allData.takeLast(rows)

        // ── 3. 计算网格尺寸（rowH 直接算）────────
        val rowH = dataAreaH / (rows + headerRows)
        // Uses 4% of the width, clamped to 20..60dp. At density 3 and width 2400, that is 96px,
        // which lies inside 60..180 and stays unchanged.
        val issueW = (screenW * 0.04f).toInt().coerceIn((20*density).toInt(), (60*density).toInt()) // 期号列宽
        // 期号列以外横向均分 56 格（7 开奖 + 33 红走势 + 16 蓝走势）
        val cellW = (screenW - issueW).toFloat() / 56f  // 横向均分
        // textSizePx is used only for the header rows in createHeader, and headerSizePx is the
        // value passed to the adapter as cellTextSizePx.
        val textSizePx = rowH * 0.62f   // 表头字号：根据高度估算合适大小
        val headerSizePx = rowH * 0.92f  // 数据格字号
        val remainder = dataAreaH - (rows + headerRows) * rowH

        // Built before the highlight work because it depends only on the sizes computed above.
        createHeader(textSizePx, cellW, issueW, rowH, remainder)
        // ── 4. 冷热号 ────────────────────────────────────────
        val stats = calculateHotCold(sortedData)
        val consecutive = calculateConsecutive(sortedData)

        // ── 8. 预计算走势图数据 ──────────────────────────────
        val trendMap = LinkedHashSet<Pair<Int, Int>>()
        val blueTrendMap = LinkedHashSet<Pair<Int, Int>>()

        // 红球连续
        for ((rowIdx, item) in sortedData.withIndex()) {
            // Sorting puts each red number at its drawn column position, so a run of consecutive
            // values maps onto adjacent drawn cells.
            val redSorted = item.red.sorted()
            var i = 0
            while (i < redSorted.size) {
                var j = i
                // Extends j while each next value is one more than the previous. For reds
                // 3,4,5,9,10,20, the run 3..5 (length 3) marks columns 0..2, while 9,10 (length 2)
                // is skipped.
                while (j + 1 < redSorted.size && redSorted[j + 1] == redSorted[j] + 1) j++
                if (j - i + 1 >= 3) {
                    for (k in i..j) {
                        // Looks up the value's position in the sorted list, which is the drawn
                        // column 0..5 for that row.
                        val colIdx = redSorted.indexOf(redSorted[k])
                        trendMap.add(rowIdx to colIdx)
                    }
                }
                // Resumes after the run just checked, so each number is examined once.
                i = j + 1
            }
        }

        // 每列同号连续出现
        for (colIdx in 0 until DRAWN_COLS) {
            // Column 6 is the first blue number; a row with no value at this index gets -1.
            val rollNums = sortedData.mapIndexed { rowIdx, item ->
                val allNums = (item.red.sorted() + item.blue)
                rowIdx to (allNums.getOrNull(colIdx) ?: -1)
            }
            var i = 0
            while (i < rollNums.size) {
                var j = i
                // The row-index check always holds because mapIndexed produces consecutive
                // indices. Values are compared with the run's first value, and a -1 start never
                // extends. For example, column 0 values 2,2,2,5 mark rows 0..2.
                while (j + 1 < rollNums.size && rollNums[j + 1].first == rollNums[j].first + 1 && rollNums[j + 1].second == rollNums[i].second && rollNums[i].second >= 0) j++
                if (j - i + 1 >= 3) {
                    for (k in i..j) blueTrendMap.add(rollNums[k].first to colIdx)
                }
                i = j + 1
            }
        }

        // ── 8b. 预计算每列热号/冷号（基于显示数据） ──────────────
        val columnHotNums = IntArray(DRAWN_COLS)
        val columnColdNums = IntArray(DRAWN_COLS)
        for (colIdx in 0 until DRAWN_COLS) {
            val counter = mutableMapOf<Int, Int>()
            sortedData.forEach { item ->
                val allNums = (item.red.sorted() + item.blue)
                // Rows without a value at this column are not counted.
                allNums.getOrNull(colIdx)?.let { counter[it] = (counter[it] ?: 0) + 1 }
            }
            if (counter.isNotEmpty()) {
                // counter keeps insertion order, and maxByOrNull and minByOrNull return the first
                // extreme they meet, so ties go to the value seen earliest among the kept draws.
                columnHotNums[colIdx] = counter.maxByOrNull { it.value }?.key ?: 0
                columnColdNums[colIdx] = counter.minByOrNull { it.value }?.key ?: 0
            }
        }

        // ── 9. Adapter ───────────────────────────────────────
        val adapter = SSQStyle4Adapter(
            data               = sortedData,
            hotRed             = stats.hotRed,
            coldRed            = stats.coldRed,
            hotBlue            = stats.hotBlue,
            coldBlue           = stats.coldBlue,
            rowHighlights      = consecutive.rowHighlights,
            colHighlights      = consecutive.colHighlights,
            drawnRowHighlights = trendMap,
            drawnColHighlights = blueTrendMap,
            drawnHot           = columnHotNums,
            drawnCold          = columnColdNums,
            cellTextSizePx     = headerSizePx,
            cellWidthPx        = cellW,
            rowHeightPx        = rowH,
            issueColumnWidthPx = issueW,
            drawnColumnWidthPx = (cellW * DRAWN_COLS).toInt(),
            zoneBgColors       = zoneBackgrounds,
            zoneHitColors      = hitTextColors,
            showMissCount      = displayConfig.showMissCount,
            consecutiveHitColor = consecutiveHitColor,
            useConsecutiveBg   = useConsecutiveBg
        )
        recyclerView.adapter = adapter
        // The overlay receives exactly the rows the adapter shows, so its lines line up with the
        // list cells.
        blueLineView?.setData(sortedData)

        // ── 10. 固定 dataFrame/RecyclerView 高度 ─────────────
        val actualH = rowH * (rows + 2)
        val dataFrame = findViewById<android.widget.FrameLayout>(R.id.dataFrame)
        (dataFrame.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
            height = actualH; weight = 0f
        }.also { dataFrame.layoutParams = it }

        // ── 11. 尺寸写入 ──────────────────────────────────────
        (recyclerView.layoutParams as android.widget.FrameLayout.LayoutParams).apply {
            height = actualH
        }.also { recyclerView.layoutParams = it }

        blueLineView?.let { lineView ->
            (lineView.layoutParams as FrameLayout.LayoutParams).apply {
                height = actualH
            }.also { lineView.layoutParams = it }
        }

        // ── 12. 滚动到底部 ───────────────────────────────────
        recyclerView.post {
            recyclerView.scrollToPosition(sortedData.size - 1)
            blueLineView?.postDelayed({ blueLineView?.invalidate() }, 100L)
        }

        // ── 13. 收尾 ─────────────────────────────────────────
        hideLoading()
    }

    /**
     * Rebuilds the header from scratch. The issue cell spans both header rows plus the integer
     * leftover, the top row is rowH + remainder and the number row is rowH, so the header and data
     * rows together fill dataAreaH.
     */
    override fun createHeader(textSizePx:Float, cellW: Float, issueW: Int, rowH: Int, remainder: Int){
        val blackColor = Color.parseColor("#CCCCCC")
        val tvIssueHeader = findViewById<TextView>(R.id.headerIssue).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = issueW
                height = rowH*2+remainder
                weight = 0f
            }
            // 取消字体自身留白
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            val shape = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.WHITE)         // 白色背景
                setStroke(1, Color.parseColor("#AAAAAA"))  // 1px 灰色边框
            }
            background = shape
            requestLayout()
        } 

        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)

        // 开奖号码大标题所在列，宽度由 weight 决定
        var labelHeader = headerContainer.getChildAt(1) as LinearLayout
        var drawnParams = labelHeader.layoutParams as LinearLayout.LayoutParams
        drawnParams.width = 0
        drawnParams.weight = 1f
        labelHeader.requestLayout()

        val headerTopRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        headerTopRow.layoutParams.height = rowH + remainder
        // Clearing first keeps repeated calls from stacking duplicate titles.
        headerTopRow.removeAllViews()
        // 开奖号码大标题
        val drawnHeader = BorderTextView(this).apply {
            // The weights 7, 33 and 16 across the three titles reproduce the 56-cell split, so
            // each title spans exactly its column block.
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, DRAWN_COLS.toFloat()
            )
            text = "开奖号码"
            gravity = Gravity.CENTER
            setTextColor(DRAWN_HEADER_COLOR)
            setTypeface(null, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            includeFontPadding = false
            maxLines = 1  // ← 关键：确保永远单行
            
            val shape = android.graphics.drawable.GradientDrawable().apply {
                setColor(DRAWN_HEADER_BG)         // 背景色
                setStroke(1, blackColor)  // 1px 灰色边框
            }
            background = shape
        }
        headerTopRow.addView(drawnHeader)

        // 红球号码走势
        val redTrendTitle = BorderTextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 33f
            )
            text = "红球号码走势"
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#1A1A1A"))
            setTypeface(null, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            includeFontPadding = false
            maxLines = 1  // ← 关键：确保永远单行
            val shape = android.graphics.drawable.GradientDrawable().apply {
                setColor(zoneBackgrounds[0])         // 背景色
                setStroke(1, blackColor)  // 1px 灰色边框
            }
            background = shape
        }
        headerTopRow.addView(redTrendTitle)

        // 蓝球号码走势
        val blueTrendTitle = BorderTextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 16f
            )
            text = "篮球号码走势"
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#1976D2"))
            setTypeface(null, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            includeFontPadding = false
            maxLines = 1  // ← 关键：确保永远单行
            val shape = android.graphics.drawable.GradientDrawable().apply {
                setColor(zoneBackgrounds[3])         // 背景色
                setStroke(1, blackColor)  // 1px 灰色边框
            }
            background = shape
        }
        headerTopRow.addView(blueTrendTitle)
        headerTopRow.requestLayout()

        val headerNumberRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        headerNumberRow.layoutParams.height = rowH  // 设置表头数字行高度

        // 清除之前添加的所有视图
        headerNumberRow.removeAllViews()

        val measurePaint = Paint()
        measurePaint.textSize = textSizePx
        // Horizontal scale fits a two-digit label to 86% of a cell, clamped to 0.25..1.5. If "00"
        // measures 50px and cellW is 40, the target is 34.4 and scaleX is about 0.69.
        val baseWidth = measurePaint.measureText("00")  // 用双位数字测宽度
        val targetWidth = cellW * 0.86f
        val scaleX = (targetWidth / baseWidth).coerceIn(0.25f, 1.5f)

        // 开奖号码标签（左侧）
        val drawnContainer = LinearLayout(this)
        drawnContainer.layoutParams = LinearLayout.LayoutParams(
            0,  // 宽度由weight决定
            ViewGroup.LayoutParams.MATCH_PARENT
        ).apply {
            weight = DRAWN_COLS.toFloat()
        }
        drawnContainer.orientation = LinearLayout.HORIZONTAL
        // 开奖号码标签视图（左侧7个数字号码）
        for (i in 1..7) {
            // The seventh drawn column is the blue number, so it gets the blue text color. The
            // last flag is true only for the first cell of the block.
            val tv = makeHeaderCell(i, textSizePx, scaleX, if(i == 7) Color.parseColor("#1976D2") else DRAWN_HEADER_COLOR, DRAWN_HEADER_BG, i == 1)
            drawnContainer.addView(tv)
        }
        headerNumberRow.addView(drawnContainer)

        // 红球三区（1-11、12-22、23-33区）
        val redRollPositions = listOf(1..11, 12..22, 23..33)
        for((idx, posRoll) in redRollPositions.withIndex()){
            // 创建 LinearLayout（每个"1-11"等位置）
            val posRolling = LinearLayout(this)
            posRolling.layoutParams = LinearLayout.LayoutParams(
                0,  // 宽度由weight决定
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                weight = 11f
            }
            posRolling.orientation = LinearLayout.HORIZONTAL

            for(i in posRoll){
                // idx selects the zone's own text color and background from the four-entry arrays,
                // and the flag marks each zone's first number.
                val tv = makeHeaderCell(i, textSizePx, scaleX, headerTextColors[idx], zoneBackgrounds[idx], i == posRoll.first)
                posRolling.addView(tv)
            }
            headerNumberRow.addView(posRolling)
        }
        
        // The 16 blue cells use the fourth array entries, matching the blue trend title above
        // them.
        val blueLeft = LinearLayout(this)
        blueLeft.layoutParams = LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.MATCH_PARENT
        ).apply { weight = 16f }
        blueLeft.orientation = LinearLayout.HORIZONTAL
        (1..16).forEach { i ->
            val tvBlueleft = makeHeaderCell(i, textSizePx, scaleX, headerTextColors[3], zoneBackgrounds[3], i == 1)
            blueLeft.addView(tvBlueleft)
        }
        headerNumberRow.addView(blueLeft)

        // Relayout is needed because the cells were replaced after the row height was set.
        headerNumberRow.requestLayout()
    }
}
