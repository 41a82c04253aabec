/*
 * Renders a lottery trend table in a RecyclerView. Each QxcData draw gets one row, and a hot row
 * and a cold row follow at the end. Every row is split into fixed cell groups: issue, seven drawn
 * numbers, a 0–9 distribution, sum, sum's last digit, a 10-column last-digit trend and a 19-column
 * sum trend. The constructor precomputes each draw's sum, last digit and running miss counts, plus
 * horizontal text scales derived from the cell width. onCreateViewHolder builds the cells once,
 * and onBindViewHolder routes by position to bindDataRow or bindSpecialRow. Those rewrite each
 * cell's text, scale, colour and background, so recycled holders carry nothing visible over.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.QxcData

/**
 * Qxc 样式4 走势表适配器：每期一行，末尾追加“热”“冷”两行。
 *
 * 备注：
 * - 对开奖号码/分布/和值/和尾/走势图的 TextView 统一先调用 setTextScaleX(1.0f) 复位，
 *   避免 RecyclerView 复用时上一次的缩放残留导致新内容错位/挤压。
 * - 展示内容按列宽做自适应横向缩放；和值/和尾按两列宽度缩放，避免溢出。
 */
class QxcStyle4Adapter(
    private val data: List<QxcData>,
    private val hotCold: Style4HotCold,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<QxcStyle4Adapter.ViewHolder>() {

    /**
     * Shared colours and the sum-to-column mapping, used both when precomputing misses and when
     * binding.
     */
    companion object {
        private const val TAG = "QxcStyle4Adapter"

        const val COLOR_BLUE_BG = "#E3F2FD"
        const val COLOR_TEAL_BG = "#E0F2F1"
        const val COLOR_WHITE_BG = "#FFFFFF"

        const val COLOR_BORDER = "#CCCCCC"

        /**
         * Last-digit group: pink hit text, and BG_HEWEI is the fill of every cell in that group.
         */
        val COLOR_HEWEI = Color.parseColor("#E91E63")
        val BG_HEWEI    = Color.parseColor("#E3F2FD")

        /**
         * Sum-trend group: teal hit text, and BG_SUMTREND is the fill of every cell in that group.
         */
        val COLOR_SUMTREND = Color.parseColor("#00796B")
        val BG_SUMTREND    = Color.parseColor("#E0F2F1")

        // 开奖号码：前 6 位与第 7 位颜色区分
        val COLOR_LOTTERY_FRONT = Color.parseColor("#333333")
        val COLOR_LOTTERY_BACK = Color.parseColor("#1976D2")

        // 分布区：重复出现的数字用红底白字
        val COLOR_DIST_NORMAL = Color.parseColor("#333333")
        val COLOR_DIST_REPEAT_BG = Color.parseColor("#D32F2F")
        val COLOR_DIST_REPEAT_TEXT = Color.WHITE
        val COLOR_SUM_SPAN = Color.parseColor("#333333")

        // 和值走势列标题：首尾两列为区间
        val SUM_TREND_HEADERS = arrayOf("0-21","22","23","24","25","26","27","28","29","30","31","32","33","34","35","36","37","38","39-54")

        /**
         * Matches the 19 entries of SUM_TREND_HEADERS; it sizes the sum-trend cell row and the
         * miss arrays, and a hot/cold row shows the header at its column index.
         */
        const val SUM_TREND_COLS = 19

        // 和值映射到走势列：≤21 归首列，≥39 归末列
        fun sumToColumnIndex(sum: Int): Int {
            // Worked values: sum 15 gives 0 ("0-21"), 30 gives 9 ("30"), 38 gives 17, 45 gives 18
            // ("39-54"), so any Int lands in 0..18.
            return when {
                sum <= 21 -> 0
                sum >= 39 -> 18
                else -> sum - 21
            }
        }
    }

    /**
     * Thin grid stroke drawn around every cell by cellBg.
     */
    private val colorGrid = Color.parseColor("#CCCCCC")       // 普通网格线
    private val colorGridDark = Color.parseColor("#333333")   // 左框深色线
    /**
     * Fills and label colours of the hot and cold rows; hot uses the orange/red pair, cold the
     * blue pair.
     */
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorHotColdText = Color.WHITE
    /**
     * Grey used only for miss counts, so they read weaker than hit values.
     */
    private val colorMiss = Color.parseColor("#CCCCCC")

    // ✅ 每种内容单独维护 scaleX（避免不同宽度文本来回覆盖导致“没填满/挤压”不一致）
    private val uniformScaleX: Float
    /**
     * Used for drawn numbers of 10 or more, where two glyphs must fit one cell.
     */
    private val doubleDigitScaleX: Float
    private val tripleDigitScaleX: Float

    /**
     * Per-draw sum of the first six numbers and its last digit, indexed like data and filled once
     * in init.
     */
    private val heweiValues = IntArray(data.size)
    private val sumValues   = IntArray(data.size)
    /**
     * heweiMiss[i][j] counts rows since digit j was last a row's last digit, including row i; it
     * is 0 exactly on the rows where it hits.
     */
    private val heweiMiss = Array(data.size) { IntArray(10) }
    /**
     * Same running count per sum-trend column, so every sum up to 21 shares the column-0 counter.
     */
    private val sumTrendMiss = Array(data.size) { IntArray(SUM_TREND_COLS) }

    init {
        // Measured with the same bold face and size the cells use, so the ratios match the
        // rendered glyphs.
        val paint = Paint().apply {
            textSize  = cellTextSizePx
            typeface  = Typeface.DEFAULT_BOLD
        }
        // ✅ 固定列宽：用整列宽度来自适应字符宽度
        // 让不同长度文本都能在同一个格子里自适应填充
        val fillRatio = 0.95f
        val minScale = 0.30f
        val maxScale = 2.0f

        // Ratio of 95% of the cell width to one digit's width. Worked: a 30 px cell and a 12 px
        // "0" give 30*0.95/12 = 2.375, clamped to 2.0.
        uniformScaleX   = (cellWidthPx * fillRatio / paint.measureText("0")).coerceIn(minScale, maxScale)
        // "14" stands in as a typical two-digit width, so two-digit numbers get a smaller stretch
        // than single digits.
        doubleDigitScaleX = (cellWidthPx * fillRatio / paint.measureText("14")).coerceIn(minScale, maxScale)
        tripleDigitScaleX = (cellWidthPx * fillRatio / paint.measureText("0-21")).coerceIn(0.20f, maxScale)

        // 预计算和值与和尾
        for (i in data.indices) {
            // Only the first six numbers form the sum; the seventh is excluded. Example:
            // 1,3,3,5,7,9 sum to 28, last digit 8, trend column 7.
            val sum = data[i].numbers.take(6).sum()

            sumValues[i] = sum
            heweiValues[i] = sum % 10
        }

        // 预计算遗漏
        for (j in 0..9) {
            var miss = 0
            for (i in data.indices) {
                miss = if (heweiValues[i] == j) 0 else miss + 1
                heweiMiss[i][j] = miss
            }
        }
        // Same walk for each of the 19 columns, comparing the column from sumToColumnIndex rather
        // than the raw sum.
        for (k in 0 until SUM_TREND_COLS) {
            var miss = 0
            for (i in data.indices) {
                miss = if (sumToColumnIndex(sumValues[i]) == k) 0 else miss + 1
                sumTrendMiss[i][k] = miss
            }
        }
    }

    /**
     * Keeps the seven row containers; the cells inside are reached by child index, in the order
     * onCreateViewHolder adds them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView           = view.findViewById(R.id.tvIssueNo)
        val layoutLotteryNums: LinearLayout = view.findViewById(R.id.layoutLotteryNums)
        val layoutDistribution: LinearLayout = view.findViewById(R.id.layoutDistribution)
        val tvSum: TextView               = view.findViewById(R.id.tvSum)
        val tvHewei: TextView             = view.findViewById(R.id.tvHewei)
        val layoutHeweiTrend: LinearLayout   = view.findViewById(R.id.layoutHeweiTrend)
        val layoutSumTrend: LinearLayout = view.findViewById(R.id.layoutSumTrend)
    }

    /**
     * Two extra positions: data.size is the hot row and data.size + 1 is the cold row.
     */
    override fun getItemCount(): Int = data.size + 2

    // ✅ 格子背景：底色 + 1px 灰色边框
    private fun createBorderDrawable(@ColorInt bg: Int): GradientDrawable {
        // Plain fill with a 1 px border, used for the sum and last-digit cells; grid cells use
        // cellBg instead.
        return GradientDrawable().apply {
            setColor(bg)
            setStroke(1, Color.parseColor(COLOR_BORDER))  // 1px
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val ctx = parent.context
        val view = LayoutInflater.from(ctx).inflate(
            R.layout.item_qxc_style4_row, parent, false
        )

        // Fixes each row at rowHeightPx, whatever height the inflated layout declares.
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )

        // The issue column gets a fixed width and weight 0, so it never shares leftover width with
        // the weighted cells; padding is dropped so the text centres in the whole cell.
        view.findViewById<TextView>(R.id.tvIssueNo)
            .let { tv ->
                (tv.layoutParams as LinearLayout.LayoutParams).apply {
                    width = issueColumnWidthPx
                    weight = 0f
                }
                tv.includeFontPadding = false
                tv.setPadding(0, 0, 0, 0)
                tv.gravity = Gravity.CENTER
            }

        val lotteryRow = view.findViewById<LinearLayout>(R.id.layoutLotteryNums)
        // Clearing first keeps the child counts equal to the indices binding expects: 7 lottery,
        // 10 distribution, 10 last-digit, 19 sum-trend.
        lotteryRow.removeAllViews()
        repeat(7) { lotteryRow.addView(createCell(ctx, Color.WHITE)) }

        val distRow = view.findViewById<LinearLayout>(R.id.layoutDistribution)
        distRow.removeAllViews()
        repeat(10) { distRow.addView(createCell(ctx, Color.WHITE)) }

        view.findViewById<TextView>(R.id.tvSum).background = createBorderDrawable(Color.WHITE)
        view.findViewById<TextView>(R.id.tvHewei).background = createBorderDrawable(Color.WHITE)

        val heweiRow = view.findViewById<LinearLayout>(R.id.layoutHeweiTrend)
        heweiRow.removeAllViews()
        // Trend cells start with their group fill; binding replaces every background anyway.
        repeat(10) { heweiRow.addView(createCell(ctx, BG_HEWEI)) }

        val sumRow = view.findViewById<LinearLayout>(R.id.layoutSumTrend)
        sumRow.removeAllViews()
        repeat(SUM_TREND_COLS) { sumRow.addView(createCell(ctx, BG_SUMTREND)) }

        return ViewHolder(view)
    }

    /**
     * 子格式TextView构建器
     */
    private fun createCell(ctx: Context, bgColor: Int): TextView = TextView(ctx).apply {
// 背景给生成无间距效果（注意：背景画在 padding 盒）
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)

        // ✅ 关键：不要 paddingStart/Top/Bottom，避免挤占背景线条导致“只剩中间线”
        gravity = Gravity.CENTER
        // Single line, so a wide value is narrowed through scaleX instead of wrapping.
        maxLines = 1
        isSingleLine = true
        includeFontPadding = false
        setPadding(0, 0, 0, 0)

        // The 0-width, weight-1 params above split the container evenly, so cells in one group are
        // equal in width.
        background = createBorderDrawable(bgColor)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions past the data go to the special rows: the first of them is hot, the second
        // cold.
        when {
            position < data.size -> bindDataRow(holder, data[position], position)
            position == data.size     -> bindSpecialRow(holder, true)
            else                      -> bindSpecialRow(holder, false)
        }
    }

    /**
     * 普通行绑定
     */
    private fun bindDataRow(h: ViewHolder, item: QxcData, rowIdx: Int) {
        val ctx = h.itemView.context
        val d = ctx.resources.displayMetrics.density
        // Issue text is 2 dp smaller than the cell text, floored at 6 px. At density 2 a 14 px
        // cell gives 10 px; at density 3 an 8 px cell gives 2, raised to 6.
        val baseTextSize = (cellTextSizePx - 2f * d).coerceAtLeast(6f)

        // 期号
        h.tvIssueNo.apply {
            // Keeps the last three characters minus leading zeros: "2024001" → "001" → "1", "100"
            // stays "100", and "000" → "" → "0".
            val shortIssue = item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }
            fitText(
                tv = this,
                text = shortIssue,
                color = Color.parseColor("#333333"),
                sizePx = baseTextSize,
                columnWidthPx = issueColumnWidthPx
            )
            setBackgroundColor(Color.WHITE)
            // A transparent fill with a grey stroke goes to the compat foreground helper;
            // bindSpecialRow passes null here for the same view.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // 开奖号码区
        for (i in 0 until 7) {
            val cell = h.layoutLotteryNums.getChildAt(i) as? TextView ?: continue
            // Reads indices 0..6, so each item needs at least seven numbers.
            val num = item.numbers[i]
            val textColor = if (i < 6) COLOR_LOTTERY_FRONT else COLOR_LOTTERY_BACK
            val scaleX = if (num >= 10) doubleDigitScaleX else uniformScaleX

            cell.apply {
                // Scale is reset before the size and text change, and the final scale is applied
                // last.
                setTextScaleX(1.0f)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                setText(num.toString())
                setTextColor(textColor)
                setTypeface(null, Typeface.BOLD)
                setTextScaleX(scaleX)
                // Only the first cell of the group gets the dark left edge, which marks the group
                // boundary.
                setBackground(cellBg(Color.WHITE, darkLeft = (i == 0)))
            }
        }

        // 分布区：统计前 6 位中 0-9 各出现的次数
        val front = item.numbers.take(6)
        val distCount = IntArray(10)
        for (n in front) {
            if (n in 0..9) {
                distCount[n]++
            }
        }
        for (num in 0..9) {
            val cell = h.layoutDistribution.getChildAt(num) as? TextView ?: continue
            // Digit 0 is the group's first cell; the flag only adds the dark left edge and does
            // not change colour.
            val isNoHighlight = (num == 0)
            val count = distCount[num]

            if (count > 0) {
                cell.apply {
                    setTextScaleX(1.0f)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)

                    setText(num.toString())
                    setTypeface(null, Typeface.BOLD)
                    setTextScaleX(uniformScaleX)

                    if (count >= 2) {
                        setTextColor(COLOR_DIST_REPEAT_TEXT)
                        setBackground(cellBg(COLOR_DIST_REPEAT_BG, darkLeft = isNoHighlight))
                    } else {
                        setTextColor(COLOR_DIST_NORMAL)
                        setBackground(cellBg(Color.WHITE, darkLeft = isNoHighlight))
                    }
                }
            } else {
                // Empty cells clear text, scale and typeface; text colour is left as it was, which
                // does not show without text.
                cell.apply {
                    text = ""
                    setTextScaleX(1.0f)
                    setTypeface(null, Typeface.NORMAL)
                    setBackground(cellBg(Color.WHITE, darkLeft = isNoHighlight))
                }
            }
        }

// 和值
        h.tvSum.apply {
            // Taken from the arrays precomputed in init, indexed by the adapter position.
            val sumText = sumValues[rowIdx].toString()

            setTextScaleX(1.0f)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            setText(sumText)
            setTextColor(COLOR_SUM_SPAN)
            setTypeface(null, Typeface.BOLD)

            // 按两列宽度自适应
            val tv = Paint().apply {
                textSize = cellTextSizePx
                typeface = Typeface.DEFAULT_BOLD
            }
            val tw = tv.measureText(sumText)
            val maxWidth = cellWidthPx * 2f * 0.85f  // 两列宽度
            // Only shrinks, never stretches. With a 20 px cell the budget is 20*2*0.85 = 34 px, so
            // a 40 px text gets 0.85. The tw > 0 check keeps empty text from dividing by zero.
            val scale = if (tw > maxWidth && tw > 0f) maxWidth / tw else 1.0f
            setTextScaleX(scale)

            setBackground(createBorderDrawable(Color.WHITE))
        }

// ✅ 和尾（按两列宽度自适应）
        h.tvHewei.apply {
            // Always one digit, but it gets the same two-cell budget as the sum.
            val heweiText = heweiValues[rowIdx].toString()

            setTextScaleX(1.0f)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            setText(heweiText)
            setTextColor(COLOR_SUM_SPAN)
            setTypeface(null, Typeface.BOLD)

            val tv = Paint().apply {
                textSize = cellTextSizePx
                typeface = Typeface.DEFAULT_BOLD
            }
            val tw = tv.measureText(heweiText)
            val maxWidth = cellWidthPx * 2f * 0.85f
            val scale = if (tw > maxWidth && tw > 0f) maxWidth / tw else 1.0f
            setTextScaleX(scale)

            setBackground(createBorderDrawable(Color.WHITE))
        }

        // 和尾走势
        val heweiHit = heweiValues[rowIdx]
        for (i in 0 until 10) {
            val cell = h.layoutHeweiTrend.getChildAt(i) as? TextView ?: continue
            val isSpecial = (i == 0)
            if (i == heweiHit) {
                cell.apply {
                    setTextScaleX(1.0f)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    setText(i.toString())
                    setTextColor(COLOR_HEWEI)
                    setTypeface(null, Typeface.BOLD)
                    setTextScaleX(uniformScaleX)
                    // Hit cells are tagged "hit"; every other path in both bind methods sets the
                    // tag to null, so a recycled cell drops it.
                    tag = "hit"
                    setBackground(cellBg(BG_HEWEI, darkLeft = isSpecial))
                }
            } else {
                val miss = heweiMiss[rowIdx][i]
                cell.apply {
                    // Non-hit cells show their miss count only when showMissCount is on; otherwise
                    // they are blanked.
                    if (showMissCount && miss > 0) {
                        applyMissText(cell, miss.toString())
                    } else {
                        text = ""
                        setTextScaleX(1.0f)
                        setTypeface(null, Typeface.NORMAL)
                    }
                    tag = null
                    setBackground(cellBg(BG_HEWEI, darkLeft = isSpecial))
                }
            }
        }

        // 和值走势
        val sumColIdx = sumToColumnIndex(sumValues[rowIdx])
        for (i in 0 until SUM_TREND_COLS) {
            val cell = h.layoutSumTrend.getChildAt(i) as? TextView ?: continue
            val isSpecial = (i == 0)
            if (i == sumColIdx) {
                // The hit cell shows the actual sum, not the column label: a sum of 15 shows "15"
                // in the "0-21" column.
                val sumText = sumValues[rowIdx].toString()
                // Single-column budget, unlike the two-column budget of the sum cell.
                val scaleX = calcScaleX(sumText, cellTextSizePx, cellWidthPx)
                cell.apply {
                    setTextScaleX(1.0f)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    setText(sumText)
                    setTextColor(COLOR_SUMTREND)
                    setTypeface(null, Typeface.BOLD)
                    setTextScaleX(scaleX)
                    tag = "hit"
                    setBackground(cellBg(BG_SUMTREND, darkLeft = isSpecial))
                }
            } else {
                val miss = sumTrendMiss[rowIdx][i]
                cell.apply {
                    // ✅ 未命中列显示遗漏计数
                    if (showMissCount && miss > 0) {
                        applyMissText(cell, miss.toString())
                    } else {
                        text = ""
                        setTextScaleX(1.0f)
                        setTypeface(null, Typeface.NORMAL)
                    }
                    tag = null
                    setBackground(cellBg(BG_SUMTREND, darkLeft = isSpecial))
                }
            }
        }
    }

    /**
     * 特殊行（热/冷）绑定
     * 每次先复位 scaleX，避免叠加导致的“越刷越窄”问题
     */
    private fun bindSpecialRow(h: ViewHolder, isHot: Boolean) {
        val title = if (isHot) "热" else "冷"
        val bgColor = if (isHot) colorHotBg else colorColdBg

        // 热/冷期号颜色与背景独立
        val issueLabelColor = if (isHot) colorHotLabel else colorColdLabel
        // This light yellow fills both the label cell and the unhit distribution cells of the
        // special rows.
        val issueLabelBg = Color.parseColor("#FFF8E1") // 浅黄背景

        // 期号栏：标签（热/冷）
        h.tvIssueNo.apply {
            text = title
            setTextColor(issueLabelColor)
            setTypeface(null, Typeface.BOLD)
            setTextScaleX(1f)
            // Special-row labels use the full cell text size, unlike the smaller issue text in
            // data rows.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            background = GradientDrawable().apply {
                setColor(issueLabelBg)
                setStroke(1, Color.parseColor("#AAAAAA"))
            }
            setSafeForeground(null)
        }

        // 开奖号码区：统一用白字
        val lotteryMissing = if (isHot) hotCold.hotLottery else hotCold.coldLottery
        for (i in 0 until 7) {
            val cell = h.layoutLotteryNums.getChildAt(i) as? TextView ?: continue
            val number = lotteryMissing[i]
            val scaleX = if (number >= 10) doubleDigitScaleX else uniformScaleX
            cell.apply {
                setTextScaleX(1f) // ✅ 每次必重置
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                setText(number.toString())
                setTextColor(colorHotColdText)
                setTypeface(null, Typeface.BOLD)
                setTextScaleX(scaleX)
                background = cellBg(bgColor, darkLeft = (i == 0))
            }
        }

        // 分布区：统一用白字
        val distMissing = if (isHot) hotCold.hotDist else hotCold.coldDist
        for (num in 0..9) {
            val cell = h.layoutDistribution.getChildAt(num) as? TextView ?: continue
            val isSpecial = (num == 0)
            // distMissing is one digit, so at most one distribution cell is filled; if it lies
            // outside 0..9, all stay empty.
            if (num == distMissing) {
                cell.apply {
                    setTextScaleX(1f) // ✅ 每次必重置
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    setText(num.toString())
                    setTextColor(colorHotColdText)
                    setTypeface(null, Typeface.BOLD)
                    setTextScaleX(uniformScaleX)
                    background = cellBg(bgColor, darkLeft = isSpecial)
                }
            } else {
                cell.apply {
                    text = ""
                    setTextScaleX(1f) // ✅ 每次必重置
                    setTypeface(null, Typeface.NORMAL)
                    background = cellBg(issueLabelBg, darkLeft = isSpecial)
                }
            }
        }

        val sumMissing = if (isHot) hotCold.hotSum else hotCold.coldSum
        val heweiMissing = if (isHot) hotCold.hotHewei else hotCold.coldHewei

        // ✅ 每次刷新和值/和尾都先重置，防止 scaleX 累乘越来越窄
// ✅ 和值
        h.tvSum.apply {
            setTextScaleX(1.0f)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            setText(sumMissing.toString())  // ← 显示 sumMissing（和值）
            setTextColor(colorHotColdText)  // ← 白字
            setTypeface(null, Typeface.BOLD)

            // 按两列宽度自适应
            val tv = Paint().apply {
                textSize = cellTextSizePx
                typeface = Typeface.DEFAULT_BOLD
            }
            // Same two-cell shrink rule as in the data rows.
            val tw = tv.measureText(sumMissing.toString())
            val maxWidth = cellWidthPx * 2f * 0.85f  // 两列宽度
            val scale = if (tw > maxWidth && tw > 0f) maxWidth / tw else 1.0f
            setTextScaleX(scale)

            setBackground(createBorderDrawable(bgColor))  // ← 背景
        }

// ✅ 和尾
        h.tvHewei.apply {
            setTextScaleX(1.0f)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            setText(heweiMissing.toString())  // ← 显示 heweiMissing（和尾）
            setTextColor(colorHotColdText)    // ← 白字
            setTypeface(null, Typeface.BOLD)

            // 按两列宽度自适应
            val tv = Paint().apply {
                textSize = cellTextSizePx
                typeface = Typeface.DEFAULT_BOLD
            }
            val tw = tv.measureText(heweiMissing.toString())
            val maxWidth = cellWidthPx * 2f * 0.85f  // 两列宽度
            val scale = if (tw > maxWidth && tw > 0f) maxWidth / tw else 1.0f
            setTextScaleX(scale)

            setBackground(createBorderDrawable(bgColor))  // ← 背景
        }

        // 和尾走势：命中列白字/热冷底色，其余列浅蓝底
        val trendHit = if (isHot) hotCold.hotHewei else hotCold.coldHewei
        for (i in 0 until 10) {
            val cell = h.layoutHeweiTrend.getChildAt(i) as? TextView ?: continue
            val isSpecial = (i == 0)
            if (i == trendHit) {
                cell.apply {
                    setTextScaleX(1f) // ✅ 每次必重置
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    setText(i.toString())
                    setTextColor(colorHotColdText) // 亮底白字
                    setTypeface(null, Typeface.BOLD)
                    setTextScaleX(uniformScaleX)
                    tag = null
                    setBackground(cellBg(bgColor, darkLeft = isSpecial))
                }
            } else {
                cell.apply {
                    text = ""
                    setTextScaleX(1f) // ✅ 每次必重置
                    setTypeface(null, Typeface.NORMAL)
                    tag = null
                    setBackground(cellBg(BG_HEWEI, darkLeft = isSpecial))
                }
            }
        }

        // 和值走势：命中列显示区间标题
        val trendSum = if (isHot) hotCold.hotSumTrend else hotCold.coldSumTrend
        for (i in 0 until SUM_TREND_COLS) {
            val cell = h.layoutSumTrend.getChildAt(i) as? TextView ?: continue
            val isSpecial = (i == 0)
            if (i == trendSum) {
                val sumText = SUM_TREND_HEADERS[i]
                // Labels like "0-21" are the widest, and calcScaleX narrows them to 85% of one
                // cell.
                val scaleX = calcScaleX(sumText, cellTextSizePx, cellWidthPx)
                cell.apply {
                    setTextScaleX(1f) // ✅ 每次必重置
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    setText(sumText)
                    setTextColor(colorHotColdText)
                    setTypeface(null, Typeface.BOLD)
                    setTextScaleX(scaleX)
                    tag = null
                    setBackground(cellBg(bgColor, darkLeft = isSpecial))
                }
            } else {
                cell.apply {
                    text = ""
                    setTextScaleX(1f) // ✅ 每次必重置
                    setTypeface(null, Typeface.NORMAL)
                    tag = null
                    setBackground(cellBg(BG_SUMTREND, darkLeft = isSpecial))
                }
            }
        }
    }

    /**
     * 表格单元格背景（结构化边框：可选左侧深色边线）
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        // ✅ 基础层：底色 + 灰色边框
        val base = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)  // 1px
        }

        // Without the dark edge the cell is just the fill and the grey border.
        if (!darkLeft) return base

        // ✅ 左侧更深的"隔开线"
        val left = GradientDrawable().apply {
            setColor(colorGridDark)
        }

        // ✅ 图层堆叠：left（深色底层） + base（整个格子）
        val layers = LayerDrawable(arrayOf(left, base)).apply {
            setLayerInset(0, 0, 0, 0, 0)  // 深色层铺满
            setLayerInset(1, 1, 0, 0, 0) // 基础层左侧让出 1px，露出深色边线
        }

        return layers
    }

    // ↓↓↓ 计算 scaleX 的小工具 ↓↓↓
    private fun calcScaleX(text: String, sizePx: Float, colW: Float): Float {
        val p = Paint().apply { textSize = sizePx; typeface = Typeface.DEFAULT_BOLD }
        val w = p.measureText(text)
        // Budget is 85% of one column. Text that already fits keeps scale 1.
        val maxWidth = colW * 0.85f        // 整列宽度（无跨列，不需要×2）
        return if (w > maxWidth && w > 0f) (maxWidth / w) else 1f
    }

    private fun applyMissText(tv: TextView, text: String) {
        tv.setTextScaleX(1.0f)
        // Miss text is 45% of the cell text size, floored at 6 px: 20 px gives 9 px, 10 px gives
        // 4.5 raised to 6.
        val missSize = (cellTextSizePx * 0.45f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, missSize)
        tv.text = text
        tv.setTextColor(colorMiss)
        tv.setTypeface(null, Typeface.NORMAL)

        // The measuring paint has no bold face, matching the NORMAL typeface set above.
        val paint = Paint().apply {
            textSize = missSize
        }
        val measured = paint.measureText(text)
        // Miss counts may fill up to 78% of one cell before they are narrowed.
        val maxWidth = cellWidthPx * 0.78f
        tv.setTextScaleX(if (measured > maxWidth && measured > 0f) maxWidth / measured else 1.0f)
    }

    private fun fitText(
        tv: TextView,
        text: String,
        color: Int,
        sizePx: Float,
        columnWidthPx: Int
    ) {
        // Resets the scale, applies text and size, then narrows only if the text is wider than 85%
        // of the column; it is used for data-row issue numbers.
        tv.setTextScaleX(1.0f)
        tv.setTypeface(null, Typeface.NORMAL)
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)

        val paint = Paint().apply { textSize = sizePx }
        val measured = paint.measureText(text)
        val safe = columnWidthPx * 0.85f
        if (measured > safe && measured > 0f) {
            tv.setTextScaleX(safe / measured)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // post defers the callback until after the attach call returns, so onDataChanged runs once
        // per attach, followed by a log of the item count.
        recyclerView.post {
            onDataChanged()
            Log.d(TAG, "✅ Adapter attached, items=$itemCount")
        }
    }

}
