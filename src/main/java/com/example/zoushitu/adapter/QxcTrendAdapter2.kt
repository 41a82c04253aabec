/*
 * Binds a lottery trend grid in which each RecyclerView row shows one draw, followed by two
 * summary rows. The constructor precomputes everything that depends on the whole list: text scale
 * factors from measured glyph widths, a per-row miss matrix for the seventh position, parity
 * counts and current streaks for positions one to six, and the hottest and coldest
 * seventh-position numbers. Binding then only reads these arrays. onCreateViewHolder fixes column
 * widths and fills each position container with a set number of cell TextViews, which the bind
 * methods address by child index. Because holders are recycled, each bind path resets text scale,
 * typeface, tag and background on every cell it writes.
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
import com.example.zoushitu.data.QxcData

/**
 * 七星彩走势适配器（布局2）
 *
 * 第一位~第六位：
 *   原始走势：白色背景，按位颜色文字
 *   奇：红色背景+白字+"奇"；偶：蓝色背景+白字+"偶"
 *
 * 第七位：
 *   命中号码：按位颜色文字+放大
 *   未命中：showMissCount 为 true 时显示遗漏，否则清空
 *
 * 底部统计（奇偶）：奇偶次数/连出
 * 底部统计（七位）：次数行标最热号码，连出行标最冷号码，强调色背景白字
 */
class QxcTrendAdapter2(
    private val data: List<QxcData>,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val numsColumnWidthPx: Int,
    private val fixedColWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<QxcTrendAdapter2.ViewHolder>() {

    /**
     * Colour tables are indexed by position, 0 to 6; index 6 is the seventh position, the only
     * index of POSITION_BG_COLORS that the bind code reads.
     */
    companion object {
        private const val TAG = "QxcTrendAdapter2"

        private const val COLOR_BORDER = "#CCCCCC"
        // 各位颜色：红/蓝/绿/橙/紫/粉/深橙
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"), Color.parseColor("#F57C00"),
            Color.parseColor("#7B1FA2"), Color.parseColor("#E91E63"),
            Color.parseColor("#FF6F00")
        )
        // 各位背景色
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#F3E5F5")
        )

        /**
         * One pale fill per parity pair for positions one to six, indexed the same way in
         * onCreateViewHolder and bindDataRow, so a recycled pair keeps its colour.
         */
        val OE_BG_COLORS = arrayOf(
            Color.parseColor("#FFF8E1"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#E8F5E9"), Color.parseColor("#FFF3E0"),
            Color.parseColor("#F3E5F5"), Color.parseColor("#FCE4EC")
        )
    }
    // 预缓存常用颜色
    private val colorGrid = Color.parseColor(COLOR_BORDER)
    /**
     * Dark colour for the 1px left strip that cellBg draws on the first cell of a group.
     */
    private val colorGridDark = Color.parseColor("#333333")
    private val colorOddHitBg = Color.parseColor("#D32F2F")
    private val colorEvenHitBg = Color.parseColor("#1976D2")
    private val colorHitText = Color.WHITE
    private val colorCountBg = Color.parseColor("#FF6D00")
    private val colorConsecBg = Color.parseColor("#0288D1")
    private val colorMiss = Color.parseColor("#CCCCCC")

    // 奇偶次数缓存（按位）
    private val oddCount = IntArray(6)
    /**
     * Each of the first six positions falls into exactly one of these counts per draw, so
     * oddCount[i] + evenCount[i] equals data.size.
     */
    private val evenCount = IntArray(6)
    // 奇偶当前连出缓存（从最后一期往前数），在 init 中预算，bindStatRow 复用
    private val oddConsec = IntArray(6)
    /**
     * Streak of the current parity ending at the last draw; for a given position at most one of
     * oddConsec and evenConsec is non-zero, and both are zero when data is empty.
     */
    private val evenConsec = IntArray(6)
    // 第七位命中号码的横向缩放：单位数 / 两位数
    private val uniformScaleX: Float
    /**
     * Scale for two-digit seventh-position numbers (10 to 14), which measure wider than one digit.
     */
    private val doubleDigitScaleX: Float
    // 奇/偶文字的横向缩放
    private val oeScaleX: Float

    // 遗漏矩阵：pos7Miss[dataRow][number] = miss
    private val pos7Miss = Array(data.size) { IntArray(15) }
    // 第七位最热/最冷号码
    private val pos7Hot: Int
    /**
     * Both are fixed at construction and drive the highlighted cell of the count and streak rows
     * respectively.
     */
    private val pos7Cold: Int

    /**
     * All of this runs once; the adapter keeps the list it was given, so results go stale if that
     * list later changes.
     */
    init {
        val paint = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        // Widths are measured with the same bold paint the hit cells use, so the scales fit those
        // cells. For example, with a 40px cell and "0" measuring 20px, usable width is 38 and the
        // scale is 1.9; if "14" measures 40px, doubleDigitScaleX is 0.95. Both are clamped to
        // 0.3–2.0.
        val singleW = paint.measureText("0")
        val doubleW = paint.measureText("14")
        val usableW = cellWidthPx * 0.95f
        uniformScaleX = (usableW / singleW).coerceIn(0.3f, 2.0f)
        doubleDigitScaleX = (usableW / doubleW).coerceIn(0.3f, 2.0f)
        // Each parity pair has weight 5 split over two cells and the seventh column has weight 15
        // over 15 cells, so one parity cell is 2.5 times as wide as a seventh-position cell; 75%
        // of that width is the target for the single glyph.
        val oeUsableW = cellWidthPx * 2.5f * 0.75f
        oeScaleX = (oeUsableW / paint.measureText("奇")).coerceIn(0.3f, 2.0f)
        // 构建第七位遗漏矩阵
        for (num in 0 until 15) {
            // For each number 0–14, m counts draws since it last appeared. Draws of 3, 5, 3 give
            // rows 0, 1, 0 for number 3, and 1, 0, 1 for number 5. A number that has not yet
            // appeared counts up from 1 at row 0.
            var m = 0
            for (i in data.indices) {
                if (data[i].numbers[6] == num) m = 0 else m++
                pos7Miss[i][num] = m
            }
        }
        // 奇偶次数 + 连出预算
        for (i in 0..5) {
            // The parity test is numbers[i] % 2 == 1; any other remainder counts as even.
            for (item in data) {
                if (item.numbers[i] % 2 == 1) oddCount[i]++ else evenCount[i]++
            }
        }
        // Walks backwards from the last draw while the parity holds. For a position ending odd,
        // odd, even, odd, oddConsec is 1 and evenConsec is 0.
        for (i in 0..5) {
            var o = 0
            var k = data.size - 1
            while (k >= 0 && data[k].numbers[i] % 2 == 1) { o++; k-- }
            oddConsec[i] = o
            var e = 0
            k = data.size - 1
            while (k >= 0 && data[k].numbers[i] % 2 == 0) { e++; k-- }
            evenConsec[i] = e
        }
        // 第七位最热/最冷（单遍遍历 + 稳定排序保留 comparator tie-breaking）
        val hitCount = IntArray(15)
        // lastAppear stays -1 for numbers never drawn; seventh-position values outside 0–14 are
        // ignored here.
        val lastAppear = IntArray(15) { -1 }
        for ((idx, item) in data.withIndex()) {
            val v = item.numbers[6]
            if (v in 0..14) { hitCount[v]++; lastAppear[v] = idx }
        }
        // Hottest means highest count, with ties broken by the most recent appearance. sortedWith
        // is stable, so any remaining tie goes to the lowest number, and with empty data the
        // result is 0.
        pos7Hot = (0..14)
            .sortedWith(compareByDescending<Int> { hitCount[it] }.thenByDescending { lastAppear[it] })
            .first()
        // Coldest means lowest count, then earliest last appearance, so a never-drawn number (-1)
        // wins over one drawn at row 0. Remaining ties go to the lowest number.
        pos7Cold = (0..14)
            .sortedWith(compareBy<Int> { hitCount[it] }.thenBy { lastAppear[it] })
            .first()
    }

    // itemCount = 数据行 + 2行统计（次数、连出）
    override fun getItemCount(): Int = data.size + 2

    /**
     * The cell structure built here must match the child indexes used at bind time: two children
     * per parity container (0 odd, 1 even) and 15 in layout7 (index equals number).
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_qxc_row2, parent, false)
        // Forces every row, data or summary, to the same pixel height.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )
        val ctx = parent.context

        // 期号列
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = issueColumnWidthPx
            lp.weight = 0f
            includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }

        // 号码列
        view.findViewById<LinearLayout>(R.id.layoutNums).apply {
            // Weight is zeroed on fixed-width columns so that the weighted parity and
            // seventh-position containers share only the remaining space.
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = numsColumnWidthPx
            lp.weight = 0f
        }
        // 前六位号码格子
        val tvNumIds = arrayOf(R.id.tvN1, R.id.tvN2, R.id.tvN3, R.id.tvN4, R.id.tvN5, R.id.tvN6)
        for (id in tvNumIds) {
            view.findViewById<TextView>(id).apply {
                gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false
                setPadding(0, 0, 0, 0); background = borderBg(Color.WHITE)
            }
        }

        // 和值/跨度/奇偶比：强制固定宽度
        view.findViewById<TextView>(R.id.tvSum).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = fixedColWidthPx; lp.weight = 0f
            gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false
            setPadding(0, 0, 0, 0); background = borderBg(Color.parseColor("#FFF3E0"))
        }
        view.findViewById<TextView>(R.id.tvSpan).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = fixedColWidthPx; lp.weight = 0f
            gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false
            setPadding(0, 0, 0, 0); background = borderBg(Color.parseColor("#E8F5E9"))
        }
        view.findViewById<TextView>(R.id.tvRatio).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = fixedColWidthPx; lp.weight = 0f
            gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false
            setPadding(0, 0, 0, 0); background = borderBg(Color.parseColor("#E0F2F1"))
        }

        // OE cell 容器（第1~6位）：weight=5
        val oeLayoutIds = arrayOf(R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4, R.id.layout5, R.id.layout6)
        // Pairs each parity container with its OE_BG_COLORS entry by order, so oeLayoutIds and
        // that array must stay the same length.
        var oeColorIdx = 0
        for (id in oeLayoutIds) {
            view.findViewById<LinearLayout>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).also { it.width = 0; it.weight = 5f }
                // Any children inflated from the layout are removed so the child indexes refer
                // only to the cells added here.
                removeAllViews()
                val bgColor = OE_BG_COLORS[oeColorIdx]
                addView(createCell(ctx, bgColor)); addView(createCell(ctx, bgColor))
                oeColorIdx++
            }
        }

        // 第七位列：weight=15，15个格子
        view.findViewById<LinearLayout>(R.id.layout7).apply {
            (layoutParams as LinearLayout.LayoutParams).also { it.width = 0; it.weight = 15f }
            // repeat(15) makes the cell at index j stand for number j, which both bind methods
            // rely on.
            removeAllViews()
            repeat(15) { addView(createCell(ctx, POSITION_BG_COLORS[6])) }
        }
        return ViewHolder(view)
    }

    /**
     * Positions 0 to data.size-1 are draws, data.size is the count row, and data.size+1 is the
     * streak row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, data[position], position)
            position == data.size -> bindStatRow(holder, true)
            else -> bindStatRow(holder, false)
        }
    }

    // ─── 绑定数据行 ───
    private fun bindDataRow(holder: ViewHolder, item: QxcData, rowIdx: Int) {
        // The issue text is 2dp smaller than the cell text, with a floor of 6px so it never
        // collapses.
        val density = holder.itemView.context.resources.displayMetrics.density
        val issueTextSizePx = (cellTextSizePx - 2f * density).coerceAtLeast(6f)
        val numbers = item.numbers

        // 期号：取后三位并去掉前导 0，按列宽横向压缩
        holder.tvIssueNo.also { tv ->
            tv.setTypeface(null, Typeface.NORMAL)
            // Keeps the last three characters and strips leading zeros: an issue ending "005"
            // shows "5", and one ending "000" becomes empty and falls back to "0".
            fitText(tv, item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }, Color.parseColor("#333333"), issueTextSizePx, issueColumnWidthPx)
            tv.setBackgroundColor(Color.WHITE)
            // The border is set as a foreground so it draws over the white background; the summary
            // rows pass null at the same call.
            val border = android.graphics.drawable.GradientDrawable().apply {
                setColor(android.graphics.Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            }
            setSafeForeground(tv, border)
        }

        // 前六位：白色背景，按位颜色文字
        for (i in 0..5) {
            holder.tvNums[i].also { tv ->
                tv.text = numbers[i].toString()
                tv.setTextColor(POSITION_COLORS[i])
                tv.setTypeface(null, Typeface.BOLD)
                // Resizing on every bind undoes the smaller summary-row sizes a recycled holder
                // may carry.
                tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.75f)
                tv.background = cellBg(Color.WHITE, i == 0)
            }
        }

        // 和值
        val sum = (0..5).sumOf { numbers[it] }
        holder.tvSum.also { tv ->
            tv.text = sum.toString()
            tv.setTextColor(Color.parseColor("#FF6D00"))
            tv.setTypeface(null, Typeface.BOLD)
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.8f)
            tv.background = cellBg(Color.parseColor("#FFF3E0"), true)
        }

        // 跨度
        val span = (0..5).map { numbers[it] }.let { it.max() - it.min() }
        holder.tvSpan.also { tv ->
            tv.text = span.toString()
            tv.setTextColor(Color.parseColor("#388E3C"))
            tv.setTypeface(null, Typeface.BOLD)
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.8f)
            tv.background = cellBg(Color.parseColor("#E8F5E9"), true)
        }

        // OE cell：第1~6位，奇/偶文字使用预算的固定缩放
        var oddTotal = 0
        var evenTotal = 0
        // Only the cell of the drawn parity gets text and the "hit" tag. The other is cleared and
        // given the pale fill, so summary-row values do not linger on recycled holders.
        for (i in 0..5) {
            val layout = holder.layouts[i]
            val isOdd = numbers[i] % 2 == 1
            if (isOdd) oddTotal++ else evenTotal++
            val bg = OE_BG_COLORS[i]
            // A missing or non-text child skips that position rather than throwing.
            val tvOdd = layout.getChildAt(0) as? TextView ?: continue
            val tvEven = layout.getChildAt(1) as? TextView ?: continue
            if (isOdd) {
                // 奇（左）：红色背景白字；偶（右）：OE_BG背景
                applyOeText(tvOdd, "奇", colorHitText)
                tvOdd.background = cellBg(colorOddHitBg, true); tvOdd.tag = "hit"
                // The odd cell is always the group's first, so only it receives the dark left
                // strip.
                clearCell(tvEven); tvEven.background = cellBg(bg, false); tvEven.tag = null
            } else {
                // 奇（左）：OE_BG背景；偶（右）：蓝色背景白字
                clearCell(tvOdd); tvOdd.background = cellBg(bg, true); tvOdd.tag = null
                applyOeText(tvEven, "偶", colorHitText)
                tvEven.background = cellBg(colorEvenHitBg, false); tvEven.tag = "hit"
            }
        }

        // 奇偶比列
        holder.tvRatio.also { tv ->
            tv.text = "$oddTotal:$evenTotal"
            tv.setTextColor(Color.parseColor("#00796B"))
            tv.setTypeface(null, Typeface.BOLD)
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.7f)
            tv.background = cellBg(Color.parseColor("#E0F2F1"), true)
        }

        // 第七位：命中号码按位颜色文字，未命中按设置显示遗漏
        holder.layouts[6].also { layout ->
            val hitNum = numbers[6]
            // Every one of the 15 cells is rewritten, because a recycled holder may have a
            // highlight at a different index.
            for (j in 0..14) {
                val tv = layout.getChildAt(j) as? TextView ?: continue
                val isFirst = (j == 0)
                if (j == hitNum) {
                    // 命中：按位颜色文字
                    val lockedScaleX = if (j >= 10) doubleDigitScaleX else uniformScaleX
                    // textScaleX is reset before resizing so a previous bind's scale cannot carry
                    // over; the precomputed scale is applied last.
                    tv.textScaleX = 1f  // 显式重置，防 retained state
                    tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    tv.text = j.toString(); tv.setTextColor(POSITION_COLORS[6])
                    tv.setTypeface(null, Typeface.BOLD)
                    tv.textScaleX = lockedScaleX
                    tv.tag = "hit"
                    tv.background = cellBg(POSITION_BG_COLORS[6], isFirst)
                } else {
                    // 未命中：显示遗漏或清空
                    val miss = if (showMissCount) pos7Miss[rowIdx][j] else 0
                    // A non-hit cell's matrix entry is at least 1, so with showMissCount on every
                    // non-hit cell shows a number; with it off, miss is 0 and the cell is cleared.
                    if (miss > 0) applyMissText(tv, miss.toString()) else clearCell(tv)
                    tv.tag = null
                    tv.background = cellBg(POSITION_BG_COLORS[6], isFirst)
                }
            }
        }
    }

    /**
     * isCount selects between the whole-history counts and the trailing streaks, as well as the
     * label, colours and highlighted seventh-position number.
     */
    private fun bindStatRow(holder: ViewHolder, isCount: Boolean) {
        val label = if (isCount) "次数" else "连出"
        val dualBg = Color.parseColor("#FFF8E1")
        val accentColor = if (isCount) colorCountBg else colorConsecBg
        val labelColor = Color.parseColor(if (isCount) "#D32F2F" else "#1976D2")

        // 期号列：淡黄色背景
        holder.tvIssueNo.also { tv ->
            tv.text = label; tv.setTextColor(labelColor); tv.setTypeface(null, Typeface.BOLD)
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.65f)
            tv.textScaleX = 1f
            val bg = GradientDrawable().apply { setColor(dualBg); setStroke(1, Color.parseColor("#AAAAAA")) }
            // Data rows set a border foreground here; summary rows pass null instead.
            tv.background = bg; setSafeForeground(tv, null)
        }

        // 号码列：白色空背景
        for (i in 0..5) {
            holder.tvNums[i].also { tv -> tv.text = ""; tv.background = borderBg(Color.WHITE) }
        }

        // 和值/跨度/奇偶比：统计行只显示 "-"
        holder.tvSum.also { tv -> tv.text = "-"; tv.setTextColor(Color.GRAY); tv.setTypeface(null, Typeface.NORMAL); tv.background = borderBg(Color.parseColor("#FFF3E0")) }
        holder.tvSpan.also { tv -> tv.text = "-"; tv.setTextColor(Color.GRAY); tv.setTypeface(null, Typeface.NORMAL); tv.background = borderBg(Color.parseColor("#E8F5E9")) }
        holder.tvRatio.also { tv -> tv.text = "-"; tv.setTextColor(Color.GRAY); tv.setTypeface(null, Typeface.NORMAL); tv.background = borderBg(Color.parseColor("#E0F2F1")) }

        // OE cell：第1~6位，奇偶各半，红蓝背景白字，文字居中显示
        val statTextSizePx = cellTextSizePx * 0.65f
        for (i in 0..5) {
            val layout = holder.layouts[i]
            val tvOdd = layout.getChildAt(0) as? TextView ?: continue
            val tvEven = layout.getChildAt(1) as? TextView ?: continue
            // Both halves of each pair show a value here, unlike data rows, where only the drawn
            // parity has text.
            val v1 = if (isCount) oddCount[i] else oddConsec[i]
            val v2 = if (isCount) evenCount[i] else evenConsec[i]
            tvOdd.textScaleX = 1f; tvOdd.text = v1.toString(); tvOdd.setTextColor(Color.WHITE)
            tvOdd.setTypeface(null, Typeface.BOLD)
            tvOdd.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, statTextSizePx)
            tvOdd.background = cellBg(colorOddHitBg, true); tvOdd.tag = null
            tvEven.textScaleX = 1f; tvEven.text = v2.toString(); tvEven.setTextColor(Color.WHITE)
            tvEven.setTypeface(null, Typeface.BOLD)
            tvEven.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, statTextSizePx)
            tvEven.background = cellBg(colorEvenHitBg, false); tvEven.tag = null
        }

        // 第七位：次数行标最热号码、连出行标最冷号码（强调色背景白字），其余清空
        holder.layouts[6].also { layout ->
            val finalHit = if (isCount) pos7Hot else pos7Cold
            for (j in 0..14) {
                val tv = layout.getChildAt(j) as? TextView ?: continue
                val isFirst = (j == 0)
                if (j == finalHit) {
                    val lockedScaleX = if (j >= 10) doubleDigitScaleX else uniformScaleX
                    tv.textScaleX = 1f  // 显式重置，防 retained state
                    tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    tv.text = j.toString(); tv.setTextColor(Color.WHITE)
                    tv.setTypeface(null, Typeface.BOLD)
                    tv.textScaleX = lockedScaleX
                    tv.tag = null  // 统计行不标记 hit
                    tv.background = cellBg(accentColor, isFirst)
                } else {
                    clearCell(tv)
                    tv.tag = null
                    tv.background = cellBg(POSITION_BG_COLORS[6], isFirst)
                }
            }
        }
    }

    // 工具：创建通用 cell TextView，weight=1，margin=0
    private fun createCell(ctx: Context, bgColor: Int): TextView {
        // Zero width plus weight 1 splits the parent's width equally among its cells.
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(bgColor)
        }
    }

    // 工具：细边框 Drawable
    private fun borderBg(bg: Int) = GradientDrawable().apply {
        setColor(bg); setStroke(1, Color.parseColor(COLOR_BORDER))
    }

    // 工具：直角网格 Drawable（leftDark=true 时左侧加 1px 深色边线，用于每组第一个cell区分组）
    private fun cellBg(fillColor: Int, leftDark: Boolean = false): Drawable {
        // Every cell gets a 1px grey border; leftDark adds the darker group separator.
        val base = GradientDrawable().apply { setColor(fillColor); setStroke(1, colorGrid) }
        // The bottom layer is a solid dark fill, and the bordered top layer is inset 1px from the
        // left, so only a 1px dark strip shows on that edge.
        return if (!leftDark) base else LayerDrawable(arrayOf(
            GradientDrawable().apply { setColor(colorGridDark) },
            base
        )).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
    }

    /**
     * Sets the size before text, then applies oeScaleX last, so the precomputed scale always wins
     * over any earlier value.
     */
    private fun applyOeText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
        tv.text = text; tv.setTextColor(color); tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = oeScaleX
    }

    /**
     * Miss text is half the cell size (at least 6px), light grey and normal weight, and is only
     * ever compressed, never stretched.
     */
    private fun applyMissText(tv: TextView, text: String) {
        tv.textScaleX = 1f
        val sizePx = (cellTextSizePx * 0.5f).coerceAtLeast(6f)
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text; tv.setTextColor(colorMiss); tv.setTypeface(null, Typeface.NORMAL)
        val tmpPaint = Paint().apply { textSize = sizePx }
        val tw = tmpPaint.measureText(text)
        // Targets 78% of the cell width; a 30px measure against a 40px cell (target 31.2) leaves
        // the scale at 1, while 40px would give 0.78.
        val target = cellWidthPx * 0.78f
        if (tw > target && tw > 0f) tv.textScaleX = target / tw
    }

    /**
     * Only text, scale and typeface are reset; callers set the background right after.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""; tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL)
        // 不改动 background
    }

    /**
     * 根据可用列宽自适应文字宽度，期号不切尾。
     * 先用 setTextSize 设定基准字号，再通过 textScaleX 把宽度压到列宽内。
     */
    private fun fitText(tv: TextView, text: String, color: Int, baseSizePx: Float, columnWidthPx: Int) {
        // The scale is reset first so the measured width reflects the unscaled text.
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, baseSizePx)
        val paint = Paint().apply { textSize = baseSizePx }
        val tw = paint.measureText(text)
        // Text is compressed to 85% of the column width. For example, a 68px text in a 60px column
        // (target 51) gets a scale of 0.75, and narrower text stays at 1.
        val target = columnWidthPx * 0.85f
        if (tw > target && tw > 0f) tv.textScaleX = target / tw
    }

    /**
     * Invokes onDataChanged once attached, on the RecyclerView's next posted message rather than
     * synchronously.
     */
    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        rv.post { onDataChanged() }
    }

    /**
     * Holds the views by fixed IDs; array order matches position order in the bind loops.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val tvNums = arrayOf<TextView>(
            view.findViewById(R.id.tvN1), view.findViewById(R.id.tvN2),
            view.findViewById(R.id.tvN3), view.findViewById(R.id.tvN4),
            view.findViewById(R.id.tvN5), view.findViewById(R.id.tvN6)
        )
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
        val tvRatio: TextView = view.findViewById(R.id.tvRatio)
        /**
         * layouts[0..5] are the parity pairs and layouts[6] is the 15-cell seventh-position
         * column.
         */
        val layouts = arrayOf<LinearLayout>(
            view.findViewById(R.id.layout1), view.findViewById(R.id.layout2),
            view.findViewById(R.id.layout3), view.findViewById(R.id.layout4),
            view.findViewById(R.id.layout5), view.findViewById(R.id.layout6),
            view.findViewById(R.id.layout7)
        )
    }
}
