/*
 * Lays out a lottery trend chart in a RecyclerView: one row per DltData entry, then a count row
 * and a longest-run row at the end. The constructor fills per-row, per-number tables in init
 * blocks: runs of three or more rows, rows since the last hit, and runs of consecutive numbers
 * within one draw. Binding only reads those tables and the supplied stat arrays. Each holder gets
 * 47 number cells built once. A holder can move between data rows and stat rows, so every bind
 * resets the text, size, scale, colours and typeface it relies on.
 */
package com.example.zoushitu

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.data.DltData

/**
 * 大乐透走势图适配器：数据行 + 热(出现次数)行 + 冷(最大连续期数)行
 */
class DltAdapter4(
    private val data: List<DltData>,
    private val frontFreqMap: IntArray,
    private val backFreqMap: IntArray,
    private val frontMaxStreakMap: IntArray,
    private val backMaxStreakMap: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false   // 遗漏统计
) : RecyclerView.Adapter<DltAdapter4.ViewHolder>() {

    /**
     * ViewHolder 复用：每行缓存前区和后区的全部格子
     */
    class ViewHolder(
        view: View,
        val frontCells: Array<TextView>,  // 35 个前区格子
        val backCells: Array<TextView>    // 12 个后区格子
    ) : RecyclerView.ViewHolder(view) {
        /**
         * Only the issue-number column is looked up by id; the number cells are built in
         * onCreateViewHolder and handed in, so the holder never searches for them.
         */
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
    }

    /**
     * A single horizontal text scale shared by every number cell. It measures the two-digit text
     * "00" in bold at cellTextSizePx and stretches or squeezes it to fill 85% of the cell width.
     * For example, a 40 px cell with "00" measuring 30 px gives 34 / 30 ≈ 1.13. A 100 px
     * measurement would give 0.34 and is raised to the 0.4 floor. It is computed once, so every
     * number gets the same width whatever its digits.
     */
    private val uniformScaleX = run {
        val paint = android.graphics.Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val refText = "00"
        val baseW = paint.measureText(refText)
        val target = cellWidthPx * 0.85f
        val scale = target / baseW
        scale.coerceIn(0.4f, 1.5f)
    }

    // 单个号码列连续3+期高亮标记
    private val frontColStreakHighlight = Array(data.size) { BooleanArray(FRONT_COUNT) }
    /**
     * Same layout as the front table, [row][number − 1] over BACK_COUNT numbers, set to true on
     * every row of a run of 3 or more consecutive rows that contain the number.
     */
    private val backColStreakHighlight  = Array(data.size) { BooleanArray(BACK_COUNT) }

    init {
        // Property initializers and init blocks run top to bottom, so this block must stay below
        // both streak tables. Above them, the call would write into arrays not yet assigned.
        computeColumnStreakHighlight()
    }

    // 任意3+期相同号码标记：[行(期), 号码0-based]，检测整个显示范围内每个号码是否在某位置有出现
    private val frontMultiPeriodHighlight = Array(data.size) { BooleanArray(FRONT_COUNT) }
    /**
     * Indexed [row][number − 1] like the streak tables and filled by computeMultiPeriodSameNumbers
     * below; bindDataRow checks it before every other highlight.
     */
    private val backMultiPeriodHighlight  = Array(data.size) { BooleanArray(BACK_COUNT) }

    init {
        // Must stay after both multi-period tables for the same initialization-order reason as the
        // block above.
        computeMultiPeriodSameNumbers()
    }

    /**
     * Copies each number's presence into a boolean vector first, then scans it for unbroken runs.
     * When a run reaches three rows, every row in it is flagged. Example: number 7 in rows 4, 5
     * and 6 but not 3 or 7 marks exactly rows 4–6 for column 6.
     */
    private fun computeMultiPeriodSameNumbers() {
        // 对每个前区号码1-35，检测整个显示范围内是否存在连续位置出现3+次（即中间不能有断层）
        for (number in 1..35) {
            // 收集该号码在每个位置是否出现
            val positions = BooleanArray(data.size)
            for (rowIdx in data.indices) {
                // The result depends on the order of data: rows are treated as neighbours only by
                // list position.
                positions[rowIdx] = data[rowIdx].frontNumbers.contains(number)
            }
            // 找所有连续出现段，长度>=3则标记整段
            var streak = 0
            var streakStart = -1
            for (rowIdx in data.indices) {
                if (positions[rowIdx]) {
                    // streakStart holds the first row of the current run until an absent row
                    // resets it.
                    if (streak == 0) streakStart = rowIdx
                    streak++
                    if (streak >= 3 && streakStart <= rowIdx) {
                        // Every row from the third onward marks the whole run again. A 5-row run
                        // is written three times, which gives the same result as marking it once,
                        // and a run that ends at the last row is still marked.
                        for (k in streakStart..rowIdx) {
                            frontMultiPeriodHighlight[k][number - 1] = true
                        }
                    }
                } else {
                    // One missing row breaks the run, so hits in rows 2, 3, 5 and 6 mark nothing.
                    streak = 0
                    streakStart = -1
                }
            }
        }
        // 对每个后区号码1-12
        for (number in 1..12) {
            // Same scan for back-area numbers 1–12, writing into backMultiPeriodHighlight.
            val positions = BooleanArray(data.size)
            for (rowIdx in data.indices) {
                positions[rowIdx] = data[rowIdx].backNumbers.contains(number)
            }
            var streak = 0
            var streakStart = -1
            for (rowIdx in data.indices) {
                if (positions[rowIdx]) {
                    if (streak == 0) streakStart = rowIdx
                    streak++
                    if (streak >= 3 && streakStart <= rowIdx) {
                        for (k in streakStart..rowIdx) {
                            backMultiPeriodHighlight[k][number - 1] = true
                        }
                    }
                } else {
                    streak = 0
                    streakStart = -1
                }
            }
        }
    }

    /**
     * Applies the same rule as computeMultiPeriodSameNumbers but checks data directly instead of
     * building a presence vector. For number 12 present in rows 0, 1 and 2, the pass at row 2 sets
     * column 11 of rows 0–2.
     */
    private fun computeColumnStreakHighlight() {
        // 对每个前区号码：逐期扫描，检测连续出现3+期
        for (number in 1..35) {
            var streak = 0
            var streakStart = -1
            for (rowIdx in data.indices) {
                if (data[rowIdx].frontNumbers.contains(number)) {
                    if (streak == 0) streakStart = rowIdx
                    streak++
                    if (streak >= 3 && streakStart <= rowIdx) {
                        for (k in streakStart..rowIdx) {
                            frontColStreakHighlight[k][number - 1] = true
                        }
                    }
                } else {
                    streak = 0
                    streakStart = -1
                }
            }
        }
        // 对每个后区号码
        for (number in 1..12) {
            var streak = 0
            var streakStart = -1
            for (rowIdx in data.indices) {
                // The back loop mirrors the front loop over numbers 1–12.
                if (data[rowIdx].backNumbers.contains(number)) {
                    if (streak == 0) streakStart = rowIdx
                    streak++
                    if (streak >= 3 && streakStart <= rowIdx) {
                        for (k in streakStart..rowIdx) {
                            backColStreakHighlight[k][number - 1] = true
                        }
                    }
                } else {
                    streak = 0
                    streakStart = -1
                }
            }
        }
    }

    /** 遗漏统计：逐号逐行预计算遗漏次数，O(35×N + 12×N) */
    private val frontMiss = Array(data.size) { IntArray(FRONT_COUNT) }
    /**
     * Like frontMiss, holds [row][number − 1] = how many rows in a row, up to and including this
     * one, lacked the number; 0 on a row where it is drawn.
     */
    private val backMiss  = Array(data.size) { IntArray(BACK_COUNT) }

    init {
        // Must follow frontMiss and backMiss, which it fills.
        computeMissCounts()
    }

    /**
     * One pass per number down the list, with a counter that resets on a hit and grows otherwise.
     * Example: absent, absent, present, absent stores 1, 2, 0, 1. Rows before a number's first
     * appearance count from the top of the list.
     */
    private fun computeMissCounts() {
        // 前区：每个号码独立扫描
        for (num in 0 until FRONT_COUNT) {
            var miss = 0
            for (r in data.indices) {
                // Numbers are 1-based while columns are 0-based, hence num + 1 for the lookup.
                if (data[r].frontNumbers.contains(num + 1)) miss = 0 else miss++
                frontMiss[r][num] = miss
            }
        }
        // 后区：每个号码独立扫描
        for (num in 0 until BACK_COUNT) {
            var miss = 0
            for (r in data.indices) {
                if (data[r].backNumbers.contains(num + 1)) miss = 0 else miss++
                backMiss[r][num] = miss
            }
        }
    }

    // 逐行命中号码中属于连续组（>=3个连号）的号码集合，按期号行缓存
    private val rowFrontConsec = Array(data.size) { BooleanArray(FRONT_COUNT) }
    /**
     * Flags numbers in a row's own draw that belong to a run of three or more consecutive values,
     * for example 3-4-5 in one draw.
     */
    private val rowBackConsec  = Array(data.size) { BooleanArray(BACK_COUNT) }

    init {
        // Must stay below rowFrontConsec and rowBackConsec.
        computeRowConsecutiveHighlight()
    }

    /**
     * Each row is handled on its own, unlike the column scans above, which compare rows with each
     * other.
     */
    private fun computeRowConsecutiveHighlight() {
        data.forEachIndexed { rowIdx, history ->
            // 从排序后的号码列表中找出连号组，标记组内每个号码
            fun markCon(sorted: List<Int>, fn: (Int) -> Unit) {
                // Fewer than three numbers cannot hold a run of three, so the row is skipped.
                if (sorted.size < 3) return
                var i = 0
                while (i < sorted.size) {
                    var j = i
                    // Extends j while the next value is exactly one more. A duplicate breaks the
                    // run: [3, 3, 4, 5] yields groups [3] and [3, 4, 5].
                    while (j + 1 < sorted.size && sorted[j + 1] == sorted[j] + 1) j++
                    if (j - i + 1 >= 3) {
                        for (k in i..j) fn(sorted[k])
                    }
                    // Jumps past the group just checked, so each value is tested in exactly one
                    // group.
                    i = j + 1
                }
            }
            // The range check keeps a number outside 1–35 from indexing past the table; such a
            // number can still link neighbours in a run but is not marked.
            markCon(history.frontNumbers.sorted()) { n -> if (n in 1..35) rowFrontConsec[rowIdx][n - 1] = true }
            markCon(history.backNumbers.sorted())  { n -> if (n in 1..12) rowBackConsec[rowIdx][n - 1]  = true }
        }
    }

    /**
     * Empty data still gives two rows, the count row and the longest-run row.
     */
    override fun getItemCount() = data.size + 2 // data rows + 热(count) + 冷(streak)

    /**
     * A single view type serves all three row kinds, so every holder gets the full set of 35 front
     * and 12 back cells.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_dlt_row, parent, false)
        // Replaces the inflated params so every row, data or stat, is exactly rowHeightPx tall.
        itemView.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )
        val tv = itemView.findViewById<TextView>(R.id.tvIssueNo)
        // Relies on inflate with a parent having given the view layout params; the width is fixed
        // so the issue column lines up across rows.
        tv.layoutParams.width = issueColumnWidthPx
        tv.includeFontPadding = false
        tv.setPadding(0, 0, 0, 0)
        tv.gravity = android.view.Gravity.CENTER
        
        // 创建并缓存所有单元格，复用 View 对象
        val context = parent.context
        val frontLayout = itemView.findViewById<LinearLayout>(R.id.layoutFront)
        val backLayout = itemView.findViewById<LinearLayout>(R.id.layoutBack)
        
        // 创建 35 个前区格子
        val frontCells = Array(FRONT_COUNT) {
            // Each cell has width 0 and weight 1, so the 35 cells split the front layout's width
            // evenly; the same holds for the 12 back cells.
            createCell(context).also { frontLayout.addView(it) }
        }
        // 创建 12 个后区格子
        val backCells = Array(BACK_COUNT) {
            createCell(context).also { backLayout.addView(it) }
        }
        
        // The holder keeps the cell arrays, so binding never searches the view tree.
        return ViewHolder(itemView, frontCells, backCells)
    }
    
    /**
     * 创建并配置单元格（仅在 onCreateViewHolder 中调用）
     */
    private fun createCell(ctx: android.content.Context) = TextView(ctx).apply {
        // Zero width with weight 1 means the cell's width comes only from its share of the row.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        gravity = android.view.Gravity.CENTER
        maxLines = 1
        isSingleLine = true
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
    }

    /**
     * With 30 data entries, positions 0–29 bind data, 30 the count row and 31 the longest-run row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, data[position], position)
            position == data.size -> bindCountRow(holder)
            else -> bindStreakRow(holder)
        }
    }

        @SuppressLint("ResourceAsColor")
        private fun bindDataRow(holder: ViewHolder, item: DltData, rowIdx: Int) {
        val density = holder.itemView.context.resources.displayMetrics.density
        // The issue label is 2 dp smaller than the number text. At cellTextSizePx 30 and density 3
        // that gives 30 − 6 = 24 px, with a floor of 6 px.
        val issueTextPx = (cellTextSizePx - (2f * density)).coerceAtLeast(6f)
        // 期号：取后三位并去掉前导0，如 "26020" → "20"，"25133" → "133"
        val issueNo = item.issueNo
        val tailRaw = issueNo.takeLast(3)
        // takeLast keeps shorter strings whole. A tail of all zeros trims to empty and shows "0",
        // so "25000" displays "0".
        val tail = tailRaw.trimStart('0').ifEmpty { "0" }
        holder.tvIssueNo.apply {
            setBackgroundColor(COLOR_WHITE)
            val issueColor = Color.parseColor("#333333")
            // Sets a fixed size and turns off the auto-sizing that a stat-row bind may have left
            // on the same view.
            fitIssueText(this, tail, issueColor, issueTextPx)
        }
            .also {
                // 前区 35 个格子（复用已缓存的 View）
                for (i in 0 until FRONT_COUNT) {
                    val num = i + 1
                    val cell = holder.frontCells[i]
                    // Only drawn numbers get a highlight. Priority is multi-period, then
                    // consecutive-in-draw, then column streak, then the plain colours.
                    if (num in item.frontNumbers) {
                        val multiPeriod = frontMultiPeriodHighlight[rowIdx][i]
                        val consec      = rowFrontConsec[rowIdx][i]
                        val streak      = frontColStreakHighlight[rowIdx][i]
                        val (bgColor, textColor) = when {
                            multiPeriod -> Pair(COLOR_MULTI_PERIOD_FRONT_BG, COLOR_MULTI_PERIOD_FRONT_TEXT)
                            consec      -> Pair(COLOR_CONSEC_BG, COLOR_CONSEC_FRONT_TEXT)
                            streak      -> Pair(COLOR_STREAK_BG, COLOR_STREAK_FRONT_TEXT)
                            else        -> Pair(COLOR_FRONT_BG, COLOR_FRONT_TEXT)
                        }
                        cell.setBackgroundColor(bgColor)
                        cell.applyNumberCell(num.toString(), textColor)
                    } else {
                        // Undrawn cells always get the plain front background, clearing any
                        // highlight left from an earlier bind.
                        cell.setBackgroundColor(COLOR_FRONT_BG)
                        if (showMissCount) {
                            val miss = frontMiss[rowIdx][i]
                            // In this branch the number is not in the row, so its miss count is at
                            // least 1 and the small grey count is shown.
                            if (miss > 0) cell.applyMissCell(miss.toString(), COLOR_MISS_FRONT)
                            else cell.clearCell()
                        } else {
                            cell.clearCell()
                        }
                    }
                }
                // 后区 12 个格子（复用已缓存的 View）
                for (i in 0 until BACK_COUNT) {
                    val num = i + 1
                    val cell = holder.backCells[i]
                    // Back-area cells follow the same priority, with back-area colours.
                    if (num in item.backNumbers) {
                        val multiPeriod = backMultiPeriodHighlight[rowIdx][i]
                        val consec      = rowBackConsec[rowIdx][i]
                        val streak      = backColStreakHighlight[rowIdx][i]
                        val (bgColor, textColor) = when {
                            multiPeriod -> Pair(COLOR_MULTI_PERIOD_BACK_BG, COLOR_MULTI_PERIOD_BACK_TEXT)
                            consec      -> Pair(COLOR_CONSEC_BG, COLOR_CONSEC_BACK_TEXT)
                            streak      -> Pair(COLOR_STREAK_BG, COLOR_STREAK_BACK_TEXT)
                            else        -> Pair(COLOR_BACK_BG, COLOR_BACK_TEXT)
                        }
                        cell.setBackgroundColor(bgColor)
                        cell.applyNumberCell(num.toString(), textColor)
                    } else {
                        cell.setBackgroundColor(COLOR_BACK_BG)
                        if (showMissCount) {
                            val miss = backMiss[rowIdx][i]
                            if (miss > 0) cell.applyMissCell(miss.toString(), COLOR_MISS_BACK)
                            else cell.clearCell()
                        } else {
                            cell.clearCell()
                        }
                    }
                }
            }
    }

    /** count row：各号码出现次数（前区 frontFreqMap[1..35]，后区 backFreqMap[1..12]） */
    @SuppressLint("ResourceAsColor")
    private fun bindCountRow(h: ViewHolder) {
        // The label is set every time because this holder may have shown an issue number before.
        h.tvIssueNo.apply {
            text = "热"
            maxLines = 2
            isSingleLine = false
            setTextColor(COLOR_COUNT_LABEL)
            setTypeface(null, android.graphics.Typeface.BOLD)
            setBackgroundColor(COLOR_STAT_ROW_BG)
            // Runs last, so its single-line, auto-sized settings are the ones that take effect.
            autoSizeLabelText(this)
        }
            // 前区 35 个格子
            for (i in 0 until FRONT_COUNT) {
                h.frontCells[i].setBackgroundColor(COLOR_FRONT_BG)
                // Stat arrays are indexed by the number itself, 1–35. getOrElse shows 0 when the
                // array is too short, so a 35-long array leaves number 35 at 0.
                h.frontCells[i].applyStatCell((frontFreqMap.getOrElse(i + 1) { 0 }).toString(), COLOR_FRONT_TEXT)
            }
            // 后区 12 个格子
            for (i in 0 until BACK_COUNT) {
                h.backCells[i].setBackgroundColor(COLOR_BACK_BG)
                // Back counts read indexes 1–12 of backFreqMap the same way.
                h.backCells[i].applyStatCell((backFreqMap.getOrElse(i + 1) { 0 }).toString(), COLOR_BACK_TEXT)
            }
    }

    /** streak row：各号码最大连续期数（前区 frontMaxStreakMap[1..35]，后区 backMaxStreakMap[1..12]），>=3 高亮 */
    @SuppressLint("ResourceAsColor")
    private fun bindStreakRow(h: ViewHolder) {
        h.tvIssueNo.apply {
            text = "冷"
            maxLines = 2
            isSingleLine = false
            setTextColor(COLOR_STREAK_LABEL)
            setTypeface(null, android.graphics.Typeface.BOLD)
            setBackgroundColor(COLOR_STAT_ROW_BG)
            autoSizeLabelText(this)
        }
            // 前区 35 个格子
            for (i in 0 until FRONT_COUNT) {
                // A missing index counts as 0.
                val streak = frontMaxStreakMap.getOrElse(i + 1) { 0 }
                val cell = h.frontCells[i]
                // Numbers whose longest run reaches 3 get the same yellow background used for
                // column streaks in data rows.
                if (streak >= 3) {
                    cell.setBackgroundColor(COLOR_STREAK_BG)
                    cell.applyStatCell(streak.toString(), COLOR_STREAK_FRONT_TEXT)
                } else {
                    cell.setBackgroundColor(COLOR_FRONT_BG)
                    // Zero or negative values both show "0".
                    cell.applyStatCell(if (streak > 0) streak.toString() else "0", COLOR_FRONT_TEXT)
                }
            }
            // 后区 12 个格子
            for (i in 0 until BACK_COUNT) {
                val streak = backMaxStreakMap.getOrElse(i + 1) { 0 }
                val cell = h.backCells[i]
                if (streak >= 3) {
                    cell.setBackgroundColor(COLOR_STREAK_BG)
                    cell.applyStatCell(streak.toString(), COLOR_STREAK_BACK_TEXT)
                } else {
                    cell.setBackgroundColor(COLOR_BACK_BG)
                    cell.applyStatCell(if (streak > 0) streak.toString() else "0", COLOR_BACK_TEXT)
                }
            }
    }

    /** 普通号码格：按统一缩放规则渲染（复用 View） */
    private fun TextView.applyNumberCell(text: String, color: Int) {
        // Resets the Y scale and the horizontal scale first, since a recycled cell may carry
        // scales from a miss cell or stat cell.
        scaleY = 1f
        textScaleX = 1f
        setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        setText(text)
        setTextColor(color)
        setTypeface(null, android.graphics.Typeface.BOLD)
        // Applied after the text so every number uses the one shared uniformScaleX.
        textScaleX = uniformScaleX
    }

    /** 遗漏统计格：小号字体显示遗漏数字，复用 View */
    private fun TextView.applyMissCell(text: String, color: Int) {
        scaleY = 1f
        textScaleX = 1f
        // 遗漏数字比普通号码小一号：取号码字号的52%，最小6px
        val missPx = (cellTextSizePx * 0.52f).coerceAtLeast(6f)
        setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, missPx)
        setText(text)
        setTextColor(color)
        setTypeface(null, android.graphics.Typeface.BOLD)
        // 按宽度自适应，只缩不拉
        val paint = android.graphics.Paint().apply {
            textSize = missPx
        }
        val textWidth = paint.measureText(text)
        val target = cellWidthPx * 0.78f
        // Only shrinks. A 20 px wide count in a 20 px cell has a 15.6 px target and gets a scale
        // of 0.78, while narrower text keeps 1.
        textScaleX = if (textWidth > target && textWidth > 0f) target / textWidth else 1f
    }
    private fun TextView.applyStatCell(text: String, color: Int) {
        scaleY = 1f
        textScaleX = 1f
        // 基准字号：统计行 cell 高度约 rowHeightPx，取 60% 作为目标字号
        val targetPx = (rowHeightPx * 0.60f).coerceAtLeast(8f)
        setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, targetPx)
        setText(text)
        setTextColor(color)
        setTypeface(null, android.graphics.Typeface.BOLD)
        // 按实际宽度自适应（只缩不拉）
        val paint = android.graphics.Paint().apply {
            textSize = targetPx
        }
        val textWidth = paint.measureText(text)
        val target = cellWidthPx * 0.82f
        // Shrinks to 82% of the cell width only when the measured text is wider than that, leaving
        // short counts unscaled.
        textScaleX = if (textWidth > target && textWidth > 0f) target / textWidth else 1f
    }

    private fun fitIssueText(tv: TextView, text: String, color: Int, targetPx: Float) {
        // Clears a scale left from an earlier bind so that short issue numbers are not drawn
        // squeezed.
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, android.graphics.Typeface.NORMAL)
        // A fixed size set while auto-sizing is on does not take effect, so auto-sizing must be
        // turned off before setTextSize.
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(
            tv,
            androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
        )
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, targetPx)
        val paint = android.graphics.Paint().apply {
            textSize = targetPx
        }
        val textWidth = paint.measureText(text)
        // Measured at targetPx and shrunk to 85% of the issue column width when wider. For
        // example, text 50 px wide in a 40 px column scales to 34 / 50 = 0.68.
        val target = issueColumnWidthPx * 0.85f
        if (textWidth > target && textWidth > 0f) {
            tv.textScaleX = target / textWidth
        }
    }

    private fun autoSizeLabelText(tv: TextView) {
        tv.includeFontPadding = false
        tv.setPadding(0, 0, 0, 0)
        tv.gravity = android.view.Gravity.CENTER
        tv.maxLines = 1
        tv.isSingleLine = true
        tv.textScaleX = 1f
        // Auto-sizing picks the largest pixel size from 8 to 200, in 1 px steps, that fits the
        // single-character label.
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tv,
            8,
            200,
            1,
            android.util.TypedValue.COMPLEX_UNIT_PX
        )
    }

    /** 复用格：基础状态（reset 所有非号码格共用） */
    private fun TextView.clearCell() {
        // Text size and colour are left alone because the cell shows nothing; the next
        // applyNumberCell, applyMissCell or applyStatCell call sets both.
        text = ""
        textScaleX = 1f
        scaleY = 1f
        setTypeface(null, android.graphics.Typeface.BOLD)
    }

    companion object {
        /**
         * The compute functions loop over the literal ranges 1..35 and 1..12 while the tables are
         * sized by these constants, so both must change together.
         */
        const val FRONT_COUNT = 35
        const val BACK_COUNT = 12
        private const val VERTICAL_FILL_RATIO = 0.88f
        private val COLOR_FRONT_BG = Color.parseColor("#EEF2FF")
        private val COLOR_BACK_BG = Color.parseColor("#e2ffe1")
        private val COLOR_FRONT_TEXT = Color.parseColor("#1A237E")
        private val COLOR_BACK_TEXT = Color.parseColor("#BF360C")
        private val COLOR_WHITE = Color.parseColor("#FFFFFF")
        /**
         * Shared by column-streak cells in data rows and by longest-run values of 3 or more in the
         * last row.
         */
        private val COLOR_STREAK_BG = Color.parseColor("#FFF176")
        private val COLOR_STREAK_FRONT_TEXT = Color.parseColor("#E65100")
        private val COLOR_STREAK_BACK_TEXT = Color.parseColor("#0D47A1")
        /**
         * One background serves consecutive-number cells in both areas; only the text colour
         * differs.
         */
        private val COLOR_CONSEC_BG = Color.parseColor("#F8BBD0")
        private val COLOR_CONSEC_FRONT_TEXT = Color.parseColor("#880E4F")
        private val COLOR_CONSEC_BACK_TEXT = Color.parseColor("#1A237E")
        private val COLOR_COUNT_LABEL = Color.parseColor("#2E7D32")    // 频次行标题
        private val COLOR_STREAK_LABEL = Color.parseColor("#6A1B9A")   // 连续期数行标题
        private val COLOR_STAT_ROW_BG = Color.parseColor("#F5F5F5")    // 统计行背景
        // 任意3+期相同号码（整体分布）
        private val COLOR_MULTI_PERIOD_FRONT_BG = Color.parseColor("#FFCDD2")   // 粉红
        private val COLOR_MULTI_PERIOD_FRONT_TEXT = Color.parseColor("#D32F2F") // 深红
        private val COLOR_MULTI_PERIOD_BACK_BG = Color.parseColor("#FFE0B2")    // 橙色
        private val COLOR_MULTI_PERIOD_BACK_TEXT = Color.parseColor("#E64A19")  // 深橙
        // 遗漏统计：小字颜色
        private val COLOR_MISS_FRONT = Color.parseColor("#C0C0C0")   // 前区遗漏色：浅灰
        private val COLOR_MISS_BACK  = Color.parseColor("#D4A574")   // 后区遗漏色：浅麦
    }
}
