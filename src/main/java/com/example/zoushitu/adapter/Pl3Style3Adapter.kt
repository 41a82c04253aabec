/*
 * Builds the rows of a RecyclerView trend chart for three-digit draws. Each item in data becomes
 * one row, and two extra rows for hot and cold statistics come after them. The constructor
 * precomputes, for each position and for the sum tail, per-row miss counts and whole-list
 * frequencies. onBindViewHolder then only reads these caches and styles the reused cells.
 * onCreateViewHolder fixes every column width once and adds ten cells to each of the four trend
 * zones. The bind methods must reset every text property they touch, because one holder can be
 * reused for a data row and then for a footer row.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.PlData

/**
 * PL3 走势图样式3（点阵）
 *
 *  - 数据行 + 末尾热、冷两行
 *  - 位置遗漏：3 位 × 10 格
 *  - 和尾走势：10 格
 */
class Pl3Style3Adapter(
    private val data: List<PlData>,
    private val hotCold: HotColdPl3S3,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val fixedColWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<Pl3Style3Adapter.ViewHolder>() {

    /**
     * Zone arrays are indexed like ViewHolder.gridLayouts: 0 to 2 are the three digit positions
     * and 3 is the sum-tail zone.
     */
    companion object {
        private const val COLOR_BORDER = "#CCCCCC"
        /**
         * Text colours per zone. Within this adapter only index 3 is read, as the hit colour in
         * the sum-tail zone.
         */
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#333333"), // 百位
            Color.parseColor("#333333"), // 十位
            Color.parseColor("#333333"), // 个位
            Color.parseColor("#00796B")  // 和尾
        )
        /**
         * Background colour per zone. It is used both when cells are created and on every bind, so
         * a recycled cell always gets its zone colour back.
         */
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"), // 百位背景白色
            Color.parseColor("#E3F2FD"), // 十位背景浅蓝
            Color.parseColor("#FFFFFF"), // 个位背景白色
            Color.parseColor("#E0F2F1")  // 和尾背景
        )
    }

    /**
     * Footer values supplied by the caller. bindHotCold reads the digits arrays (indexed 0..2),
     * sum, sum tail and span for the hot or the cold row.
     */
    data class HotColdPl3S3(
        val hotDigits: IntArray,
        val coldDigits: IntArray,
        val hotSumTailSet: Set<Int>,
        val coldSumTailSet: Set<Int>,
        val hotSum: Int,
        val coldSum: Int,
        val hotSumTail: Int,
        val coldSumTail: Int,
        val hotSpan: Int,
        val coldSpan: Int
    )

    private val colorGrid = Color.parseColor(COLOR_BORDER)
    private val colorGridDark = Color.parseColor("#333333")
    private val colorBaoZiBg = Color.parseColor("#D32F2F")
    private val colorDuiZiBg = Color.parseColor("#FF6D00")
    // 暖色 = 热门（#FF6D00 亮橙），冷色 = 冷门（#0288D1 亮蓝）
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorMiss = Color.parseColor("#CCCCCC")

    // 全行统一水平缩放：用 "0" 作为基准字符宽度
    private val uniformScaleX: Float = run {
        /**
         * Sets one horizontal scale for hit digits so every hit cell looks the same width. For
         * example, cellWidthPx 20 and a measured "0" width of 16 give 19/16 = 1.1875. The result
         * is clamped to 0.30..2.0, so it can stretch text as well as shrink it.
         */
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val baseW = p.measureText("0")
        (cellWidthPx * 0.95f / baseW).coerceIn(0.30f, 2.0f)
    }

    // 缓存每位每期遗漏值
    private val posMiss: Array<Array<IntArray>> = Array(3) { Array(data.size) { IntArray(10) } }
    /**
     * posMiss is indexed [position][row][digit] and sumTailTrendMiss [row][tail value]. Both are
     * sized from data.size, so data must not change size after construction.
     */
    private val sumTailTrendMiss: Array<IntArray> = Array(data.size) { IntArray(10) }

    /**
     * Kotlin runs initializers and init blocks in source order. This call must stay below both
     * miss arrays, or it would write into arrays that are not yet assigned.
     */
    init { computeMissCounts() }

    // 缓存每位每个数字的总频数（用于热门行）
    private val posFreq: Array<IntArray> = Array(3) { IntArray(10) }
    /**
     * Frequencies count every row in data. They feed the hot footer row, indexed [position][digit]
     * and [tail value].
     */
    private val sumTailFreq: IntArray = IntArray(10)

    // 初始化频数
    init { for (p in 0..2) for (c in 0..9) posFreq[p][c] = data.count { it.pl3Numbers[p] == c } }
    /**
     * Scans the whole list once for each of the ten tail values, so the cost is 10 × data.size
     * comparisons.
     */
    init { for (v in 0..9) sumTailFreq[v] = data.count { it.pl3SumTail == v } }

    /**
     * Walks each digit and tail value forward through the rows. Each counter resets to 0 on a hit
     * and otherwise grows by one, so a value is the number of rows since that digit last appeared,
     * counting the current row.
     */
    private fun computeMissCounts() {
        for (pos in 0..2) {
            for (c in 0..9) {
                var miss = 0
                for (i in data.indices) {
                    // Example for position 0 and digit 5 over rows 5,3,5,2: the stored misses are
                    // 0,1,0,1. A digit absent from the first row starts at 1, not 0.
                    if (data[i].pl3Numbers[pos] == c) miss = 0 else miss++
                    posMiss[pos][i][c] = miss
                }
            }
        }
        // Uses the same reset-or-increment rule for the sum-tail zone, filling one column per tail
        // value.
        for (v in 0..9) {
            var miss = 0
            for (i in data.indices) {
                if (data[i].pl3SumTail == v) miss = 0 else miss++
                sumTailTrendMiss[i][v] = miss
            }
        }
    }

    /**
     * The two extra positions are footers. With 30 data rows, position 30 is the hot row and 31
     * the cold row.
     */
    override fun getItemCount(): Int = data.size + 2

    /**
     * All layout work that does not depend on the row is done here once per holder. The bind
     * methods then change only text, colour, scale and backgrounds.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl3_style3_trend, parent, false)

        // Every row gets the same fixed height. This replaces any height from the inflated layout.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )

        // 期号列：固定宽度 issueColumnWidthPx
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = issueColumnWidthPx; weight = 0f }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        // 百位/十位/个位：固定宽度 fixedColWidthPx
        intArrayOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3).forEach { id ->
            view.findViewById<TextView>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply { width = fixedColWidthPx; weight = 0f }
                gravity = Gravity.CENTER
                maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                background = borderBg(Color.WHITE)
            }
        }
        view.findViewById<TextView>(R.id.tvSum).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = fixedColWidthPx; weight = 0f }
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(Color.parseColor("#FFF3E0"))
        }

        // 和尾数字：固定宽度 fixedColWidthPx
        view.findViewById<TextView>(R.id.tvSumTail).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = fixedColWidthPx; weight = 0f }
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(Color.parseColor("#E0F2F1"))
        }

        view.findViewById<TextView>(R.id.tvSpan).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = fixedColWidthPx; weight = 0f }
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(Color.parseColor("#E8F5E9"))
        }

        // 动态创建 4 个走势区 × 10 格
        val ctx = parent.context
        // Each zone gets width 0 and weight 10, so the four zones split whatever width is left
        // after the fixed columns, and each zone's ten weight-1 cells share it equally.
        intArrayOf(R.id.layoutBai, R.id.layoutShi, R.id.layoutGe, R.id.layoutSumTailTrend).forEachIndexed { zi, id ->
            (view.findViewById<LinearLayout>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 10f }
            }).removeAllViews()
            // removeAllViews just above ensures each zone holds exactly ten cells. The bind loops
            // look cells up by child index 0..9, which equals the digit value.
            repeat(10) { view.findViewById<LinearLayout>(id).addView(createCell(ctx, ZONE_BG_COLORS[zi])) }
        }

        return ViewHolder(view)
    }

    /**
     * Index ranges pick the binder: below data.size is a data row, data.size is hot, and anything
     * larger is cold.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindData(holder, data[position], position)
            position == data.size -> bindHotCold(holder, true)
            else -> bindHotCold(holder, false)
        }
    }

    /**
     * Fills one data row from the cached arrays, using rowIdx to read that row's miss counts. The
     * colour choice gives a triple priority over a pair, and a pair priority over a plain digit.
     * That choice is applied both to the digit columns and to the hit cells in the position zones.
     */
    private fun bindData(holder: ViewHolder, item: PlData, rowIdx: Int) {
        val density = holder.itemView.context.resources.displayMetrics.density
        // The issue label is one pixel-density unit smaller than the digits, but never below 6 px.
        val digitTextSize = (cellTextSizePx - density * 1f).coerceAtLeast(6f)
        val digits = item.pl3Numbers
        val sum = item.pl3Sum
        val sumTail = item.pl3SumTail
        val span = item.pl3Span

        // 判断豹子（全部相同）和对子（有两位相同但不是豹子）
        val isBaoZi = digits[0] == digits[1] && digits[1] == digits[2]
        // Collects the positions that equal another position. For digits 3,3,7 the set is {0,1}.
        // For 4,4,4 all three positions go in, but isDuiZi below is then false.
        val pairPositions = mutableSetOf<Int>()
        if (digits[0] == digits[1]) { pairPositions.add(0); pairPositions.add(1) }
        if (digits[1] == digits[2]) { pairPositions.add(1); pairPositions.add(2) }
        if (digits[0] == digits[2]) { pairPositions.add(0); pairPositions.add(2) }
        // A pair needs at least one match but not all three. For 3,3,7 this is true, so positions
        // 0 and 1 get the pair colour and position 2 stays white.
        val isDuiZi = pairPositions.isNotEmpty() && !isBaoZi

        // 期号
        fitText(holder.tvIssue, item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" },
            Color.parseColor("#333333"), digitTextSize, issueColumnWidthPx)
        // These resets matter because footer rows give the same view a different background and
        // label.
        holder.tvIssue.setBackgroundColor(Color.WHITE)
        holder.tvIssue.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(1, Color.parseColor("#AAAAAA"))
        })

        // 百/十/个位（豹子→深红，对子位→深橙，普通→白）
        for (p in 0..2) {
            holder.tvNums[p].text = digits[p].toString()
            holder.tvNums[p].setTypeface(null, android.graphics.Typeface.BOLD)
            holder.tvNums[p].setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            if (isBaoZi) {
                holder.tvNums[p].setTextColor(Color.WHITE)
                holder.tvNums[p].background = cellBg(colorBaoZiBg, p == 0)
            } else if (isDuiZi && p in pairPositions) {
                holder.tvNums[p].setTextColor(Color.WHITE)
                holder.tvNums[p].background = cellBg(colorDuiZiBg, p == 0)
            } else {
                holder.tvNums[p].setTextColor(Color.BLACK)
                holder.tvNums[p].background = cellBg(Color.WHITE, p == 0)
            }
        }

        // 和值
        fitText(holder.tvSum, sum.toString(), Color.parseColor("#FF6D00"),
            cellTextSizePx * 0.85f, fixedColWidthPx)
        // darkLeft is true, so the sum column gets a 1 px dark line on its left edge that
        // separates it from the trend zones.
        holder.tvSum.background = cellBg(Color.WHITE, true)

        // 3 个位置区格子
        for (zi in 0..2) {
            val container = holder.gridLayouts[zi]
            val bgColor = ZONE_BG_COLORS[zi]
            for (i in 0..9) {
                // A child that is not a TextView is skipped instead of crashing the cast.
                val tv = container.getChildAt(i) as? TextView ?: continue
                // Clears the mark left by an earlier row or footer before deciding again whether
                // this cell is a hit.
                tv.tag = null
                val isFirst = i == 0
                // Child index i equals the digit value, so only the cell matching this row's digit
                // at position zi is a hit. isFirst gives cell 0 of each zone the dark left
                // divider.
                if (i == digits[zi]) {
                    if (isBaoZi) {
                        // 中心格：豹子白字+深红（所有数字相同 → 三位全部中心格深红）
                        applyGridText(tv, i.toString(), Color.WHITE)
                        tv.background = cellBg(colorBaoZiBg, isFirst)
                    } else if (isDuiZi && zi in pairPositions) {
                        // 中心格：白字+深橙（仅对子位置，每位独立判断）
                        applyGridText(tv, i.toString(), Color.WHITE)
                        tv.background = cellBg(colorDuiZiBg, isFirst)
                    } else {
                        // 中心格：黑字 + 区格底色
                        applyGridText(tv, i.toString(), Color.BLACK)
                        tv.background = cellBg(bgColor, isFirst)
                    }
                    tv.tag = "hit"
                } else {
                    // Reads this row's cached miss for the digit. It is 0 only on the hit cell,
                    // which the branch above already handles.
                    val miss = posMiss[zi][rowIdx][i]
                    // When miss counts are turned off, or the value is 0, the cell is blanked so a
                    // recycled cell shows no old text.
                    if (showMissCount && miss > 0) {
                        applyMissText(tv, miss.toString(), colorMiss)
                    } else {
                        clearCell(tv)
                    }
                    // The background is set on both branches, which undoes a pair or triple colour
                    // that a recycled cell may still carry.
                    tv.background = cellBg(bgColor, isFirst)
                }
            }
        }

        // 和尾区格子
        run {
            val container = holder.gridLayouts[3]
            val bgColor = ZONE_BG_COLORS[3]
            val hitColor = ZONE_COLORS[3]
            for (i in 0..9) {
                val tv = container.getChildAt(i) as? TextView ?: continue
                tv.tag = null
                val isFirst = i == 0
                // The sum-tail zone has no pair or triple colouring. Its hit cell keeps the zone
                // background and is shown only by the text colour.
                if (i == sumTail) {
                    applyGridText(tv, i.toString(), hitColor)
                    tv.tag = "hit"
                    tv.background = cellBg(bgColor, isFirst)
                } else {
                    val miss = sumTailTrendMiss[rowIdx][i]
                    if (showMissCount && miss > 0) {
                        applyMissText(tv, miss.toString(), colorMiss)
                    } else {
                        clearCell(tv)
                    }
                    tv.background = cellBg(bgColor, isFirst)
                }
            }
        }

        // 和尾 / 跨度单格（白底、粗体）
        holder.tvSumTail.apply {
            // textScaleX is reset because applyFooterStatText may have compressed this view while
            // it served a footer row.
            textScaleX = 1f
            text = sumTail.toString()
            setTextColor(Color.parseColor("#00796B"))
            setTypeface(null, Typeface.BOLD)
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            background = cellBg(Color.WHITE, true)
        }
        holder.tvSpan.apply {
            textScaleX = 1f
            text = span.toString()
            setTextColor(Color.parseColor("#388E3C"))
            setTypeface(null, Typeface.BOLD)
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            background = cellBg(Color.WHITE, true)
        }
    }

    /**
     * Fills a footer row. The digit, sum, tail and span columns come from hotCold. The zone cells
     * come from this adapter's caches: the hot row shows whole-list frequencies, and the cold row
     * shows each value's miss at the last data row.
     */
    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        val footerBg = Color.parseColor("#FFF8E1")
        val bgColor = if (isHot) colorHotBg else colorColdBg
        val labelColor = Color.parseColor(if (isHot) "#D32F2F" else "#1976D2")

        // 行标记
        holder.tvIssue.textScaleX = 1f
        holder.tvIssue.text = if (isHot) "热" else "冷"
        holder.tvIssue.setTextColor(labelColor)
        holder.tvIssue.setTypeface(null, Typeface.BOLD)
        holder.tvIssue.setBackgroundColor(footerBg)
        holder.tvIssue.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(1, Color.parseColor("#AAAAAA"))
        })

        // 百/十/个位
        val digits = if (isHot) hotCold.hotDigits else hotCold.coldDigits
        for (p in 0..2) {
            holder.tvNums[p].apply {
                text = digits[p].toString()
                setTextColor(Color.WHITE)
                setTypeface(null, Typeface.BOLD)
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                background = borderBg(bgColor)
            }
        }

        // 和值
        applyFooterStatText(holder.tvSum, (if (isHot) hotCold.hotSum else hotCold.coldSum).toString(), Color.WHITE, borderBg(bgColor))

        // 和尾数字
        applyFooterStatText(holder.tvSumTail, (if (isHot) hotCold.hotSumTail else hotCold.coldSumTail).toString(), Color.WHITE, borderBg(bgColor))

        // 跨度
        applyFooterStatText(holder.tvSpan, (if (isHot) hotCold.hotSpan else hotCold.coldSpan).toString(), Color.WHITE, borderBg(bgColor))

        // 各区格子（文字颜色按热冷：热门=亮橙 #FF6D00，冷门=亮蓝 #0288D1）
        // 最后一期的行号，用于冷门遗漏
        val lastPosIdx = data.size - 1
        // One text colour is used for every zone cell in the row, chosen by the hot or cold flag.
        val compColor = Color.parseColor(if (isHot) "#FF6D00" else "#0288D1")
        for (zi in 0..3) {
            val container = holder.gridLayouts[zi]
            val bg = ZONE_BG_COLORS[zi]
            for (i in 0..9) {
                val tv = container.getChildAt(i) as? TextView ?: continue
                tv.tag = null
                val isFirst = i == 0
                // Example: if hundreds digit 4 appears in 7 of the rows, the hot cell shows 7. If
                // it has not appeared in the last 6 rows, the cold cell shows 6, read from the
                // last row's miss.
                val count = if (isHot) {
                    // 热门：总频数
                    if (zi == 3) { if (sumTailFreq.isNotEmpty()) sumTailFreq[i] else 0 }
                    else { posFreq[zi][i] }
                } else {
                    // 冷门：最后一期的当前遗漏值
                    if (lastPosIdx >= 0) {
                        // lastPosIdx is -1 when data is empty. The guard above then yields 0
                        // instead of reading index -1.
                        if (zi == 3) sumTailTrendMiss[lastPosIdx][i] else posMiss[zi][lastPosIdx][i]
                    } else 0
                }
                tv.background = cellBg(bg, isFirst)
                applyCountText(tv, count, compColor)
            }
        }
    }

    // ========== 底部3单格：底色 + 自适应缩放 + 加粗 + 对齐 ==========
    private fun applyFooterStatText(tv: TextView, text: String, color: Int, background: Drawable, sizeFactor: Float = 0.85f) {
        // Picks the font size by text length, then compresses horizontally if the bold text is
        // still wider than 84% of the column.
        tv.textScaleX = 1.0f
        // With sizeFactor 0.85, four or more characters use 0.663 × cellTextSizePx, three use
        // 0.731 ×, and two use 0.85 ×, each at least 6 px. A single character uses the full size.
        val size = when {
            text.length >= 4 -> (cellTextSizePx * (sizeFactor * 0.78f)).coerceAtLeast(6f)
            text.length == 3 -> (cellTextSizePx * (sizeFactor * 0.86f)).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * sizeFactor).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val paint = Paint().apply { textSize = size; typeface = Typeface.DEFAULT_BOLD }
        val textWidth = paint.measureText(text)
        val maxWidth = fixedColWidthPx * 0.84f
        // Example: a column of 40 px allows 33.6 px. Text measuring 42 px gets scale 0.8, and
        // anything that already fits keeps 1.
        tv.textScaleX = if (textWidth > maxWidth && textWidth > 0f) maxWidth / textWidth else 1f
        tv.background = background
    }

    // ========== 工具方法 ==========

    private fun createCell(ctx: Context, bg: Int): TextView {
        // Each cell has width 0 and weight 1, so it takes one tenth of its zone. isSingleLine and
        // maxLines 1 keep miss and count numbers on one line.
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(bg)
        }
    }

    /** 指定底色 + 边框（用于数值单格） */
    private fun borderBg(bg: Int): GradientDrawable {
        // Returns a new drawable on each call, so no two views share a background instance.
        return GradientDrawable().apply { setColor(bg); setStroke(1, colorGrid) }
    }

    /** 应用中奖数字文字（全行统一水平缩放） */
    private fun applyGridText(tv: TextView, text: String, color: Int) {
        // Resets the scale, sets size and text, then applies uniformScaleX. Every hit digit
        // therefore gets the same scale whatever a recycled cell had before.
        tv.textScaleX = 1f  // 先重置
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /** 应用热冷统计计数（缩小字号、加粗，超宽时水平压缩） */
    private fun applyCountText(tv: TextView, count: Int, color: Int) {
        tv.textScaleX = 1f
        val text = count.toString()
        // Counts of 10 or more get 0.72 × the cell size and smaller counts 0.88 ×, both at least 6
        // px.
        val fontSize = if (count >= 10) (cellTextSizePx * 0.72f).coerceAtLeast(6f)
                       else (cellTextSizePx * 0.88f).coerceAtLeast(6f)
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, fontSize)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        // Width is measured at the chosen size. The scale below only shrinks text wider than 88%
        // of a cell.
        val paint = Paint().apply { textSize = fontSize }
        val textWidth = paint.measureText(text)
        val maxWidth = cellWidthPx * 0.88f
        tv.textScaleX = if (textWidth > maxWidth && textWidth > 0f) maxWidth / textWidth else 1f
    }

    /** 应用遗漏计数（小号常规字，超宽时水平压缩） */
    private fun applyMissText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        // Miss numbers use half the cell text size, at least 6 px. They are shrunk horizontally
        // past 78% of the cell width.
        val fontSize = (cellTextSizePx * 0.5f).coerceAtLeast(6f)
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, fontSize)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.NORMAL)
        val paint = Paint().apply { textSize = fontSize }
        val textWidth = paint.measureText(text)
        val maxWidth = cellWidthPx * 0.78f
        tv.textScaleX = if (textWidth > maxWidth && textWidth > 0f) maxWidth / textWidth else 1f
    }

    /**
     * Also resets scale and typeface, so a later hit or count in this cell does not start from a
     * compressed or bold state.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * 创建数值格底色：fill 填充 + 1px 描边。
     * darkLeft=false：纯 GradientDrawable。
     * darkLeft=true：LayerDrawable = GradientDrawable(深灰) inset(0,0,0,0)
     *               + GradientDrawable(fill) inset(1,0,0,0)，左侧露出 1px 深灰竖线。
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        // The plain version draws the fill with a 1 px border. Callers pass darkLeft for the first
        // cell of a zone or a standalone column to add the divider line.
        val bg = GradientDrawable().apply { setColor(fill); setStroke(1, colorGrid) }
        if (!darkLeft) return bg
        val stroke = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(stroke, bg)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * 固定列宽文本缩放：文本超出可用宽度时按比例水平压缩，保证数字在同列内居中对齐。
     * 用 textScaleX 调整字符水平缩放比例，保持 textSize 不变。
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        // Shrinks only. Example: a 3-character issue label measuring 30 px in a 30 px column
        // (limit 25.5 px) gets scale 0.85, while shorter text keeps 1 after the reset.
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.NORMAL)
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sizePx)
        val paint = Paint().apply { textSize = sizePx }
        val textWidth = paint.measureText(text)
        val maxWidth = columnWidthPx * 0.85f
        if (textWidth > maxWidth && textWidth > 0f) {
            tv.textScaleX = maxWidth / textWidth
        }
    }

    /**
     * post queues the callback on the RecyclerView's message queue, so onDataChanged runs after
     * attachment finishes, not during the call.
     */
    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        rv.post { onDataChanged() }
    }

    /**
     * Looks up every view once per holder so binding does no findViewById calls.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val tvNums: Array<TextView> = arrayOf(
            view.findViewById(R.id.tvNum1),
            view.findViewById(R.id.tvNum2),
            view.findViewById(R.id.tvNum3)
        )
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSumTail: TextView = view.findViewById(R.id.tvSumTail)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
        /**
         * The order must match the zone indexes used by ZONE_BG_COLORS, posMiss and the bind
         * loops: three positions first, then the sum-tail zone.
         */
        val gridLayouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutBai),
            view.findViewById(R.id.layoutShi),
            view.findViewById(R.id.layoutGe),
            view.findViewById(R.id.layoutSumTailTrend)
        )
    }
}
