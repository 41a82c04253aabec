/*
 * Renders a three-digit lottery trend chart as RecyclerView rows: one row per draw, then a
 * hot-statistics row and a cold-statistics row at the end. Miss streaks and digit frequencies are
 * computed once in the constructor into arrays indexed by row and digit, and every bind reads them
 * instead of rescanning the data. onCreateViewHolder fixes the column widths and builds ten cells
 * in each of the four grid zones. The bind methods then set the text, colour, size, scale and
 * background of every cell on each call, because holders are recycled between data rows and the
 * two footer rows. After attaching, the adapter posts onDataChanged to the RecyclerView.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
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
 * Every PlData must have at least three entries in pl3Numbers, since positions 0..2 are indexed
 * directly. hotCold.hotDigits and coldDigits also need three entries each. The row count is fixed
 * by data at construction, because the miss and frequency arrays are sized from it once.
 */
class Pl3Adapter(
    private val data: List<PlData>,
    private val hotCold: HotColdPl3,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val fixedColWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit,
) : RecyclerView.Adapter<Pl3Adapter.ViewHolder>() {

    companion object {
        /**
         * Indexed by number position 0..2, so each of the three drawn-number columns keeps its own
         * colour.
         */
        val NUM_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#7B1FA2"),
        )
        /**
         * Indexed by grid zone: 0 is the distribution zone, and 1..3 are the per-position zones in
         * the same order as ViewHolder.gridLayouts.
         */
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#333333"),
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#7B1FA2"),
        )
        /**
         * Same zone indexing as ZONE_COLORS; used both when cells are first created and on every
         * bind.
         */
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFF8E1"),
            Color.WHITE,
            Color.parseColor("#E3F2FD"),
            Color.parseColor("#F3E5F5"),
        )

        private const val COLOR_BORDER = "#CCCCCC"
    }

    private val colorGrid = Color.parseColor(COLOR_BORDER)
    private val colorGridDark = Color.parseColor("#333333")
    /**
     * Fill for a distribution cell whose digit occurs more than once in the same draw.
     */
    private val colorDuplicateBg = Color.parseColor("#D32F2F")
    private val colorDuplicateText = Color.WHITE
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    /**
     * Miss text is slightly lighter in the distribution zone than in the position zones.
     */
    private val colorMissDist = Color.parseColor("#CCCCCC")
    private val colorMissPos = Color.parseColor("#BBBBBB")

    /**
     * Computes one horizontal scale so every hit digit fills about 95% of a cell, measured against
     * a bold "0" at the cell text size. For example, a cellWidthPx of 20 with "0" measuring 10
     * gives 19 / 10 = 1.9. The result is clamped to 0.30..2.0, so it may stretch text as well as
     * shrink it.
     */
    private val uniformScaleX: Float = run {
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val refW = p.measureText("0")
        val maxW = cellWidthPx * 0.95f
        (maxW / refW).coerceIn(0.30f, 2.0f)
    }

    /**
     * The gridLayouts order must match the zone index used by bindData and bindHotCold. Their
     * children are the ten cells added in onCreateViewHolder.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
        val tvNums: Array<TextView> = arrayOf(
            view.findViewById(R.id.tvNum1),
            view.findViewById(R.id.tvNum2),
            view.findViewById(R.id.tvNum3),
        )
        val gridLayouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutDist),
            view.findViewById(R.id.layoutBai),
            view.findViewById(R.id.layoutShi),
            view.findViewById(R.id.layoutGe),
        )
        val tvSumTail: TextView = view.findViewById(R.id.tvSumTail)
    }

    // ---- 遗漏计算 ----
    private val distMiss: Array<IntArray> = Array(data.size) { IntArray(10) }
    /**
     * Indexed [position][row][digit]. Like distMiss above it, each entry counts consecutive rows,
     * up to and including that row, in which the digit did not hit.
     */
    private val posMiss: Array<Array<IntArray>> = Array(3) { Array(data.size) { IntArray(10) } }

    // ---- 冷热频次（供 bindHotCold 使用）----
    private val posFreq: Array<IntArray>
    /**
     * distFreq[d] counts the rows containing d at any position, once per row even if it is
     * repeated. posFreq[p][d] counts the rows with d exactly at position p.
     */
    private val distFreq: IntArray

    /**
     * The miss arrays are already allocated here, because their initializers run before this block
     * in declaration order. The frequency vals have no initializer and must be assigned in this
     * block.
     */
    init {
        computeMissCounts()
        posFreq = Array(3) { p -> IntArray(10) { d -> data.count { it.pl3Numbers[p] == d } } }
        distFreq = IntArray(10) { d -> data.count { d in it.pl3Numbers } }
    }

    /**
     * Walks the rows in index order with one running counter per digit. The counter resets to 0 on
     * a hit and grows by 1 on a miss. For a digit hit only in rows 0 and 3, the values are 0, 1,
     * 2, 0, 1. Rows before the first hit count from the start of the list. An empty list leaves
     * the arrays empty.
     */
    private fun computeMissCounts() {
        for (d in 0 until 10) {
            var m = 0
            for (i in data.indices) {
                // A distribution hit means the digit appears at any of the three positions.
                if (d in data[i].pl3Numbers) m = 0 else m++
                distMiss[i][d] = m
            }
        }
        for (p in 0 until 3) {
            for (d in 0 until 10) {
                var m = 0
                for (i in data.indices) {
                    // A position hit needs the digit at exactly position p, so 3,7,3 hits digit 3
                    // at positions 0 and 2 only.
                    if (data[i].pl3Numbers[p] == d) m = 0 else m++
                    posMiss[p][i][d] = m
                }
            }
        }
    }

    // ---- Adapter 基础方法 ----
    override fun getItemCount(): Int = data.size + 2

    /**
     * All positions use the same layout and the same setup, so any holder can later be bound as a
     * data row or as a footer row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl3_trend, parent, false)
        // Replaces the inflated height, so data rows and footer rows all share rowHeightPx.
        v.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )

        val ctx = parent.context

        // 期号：固定宽度，左右 0 内边距
        val tvIssue = v.findViewById<TextView>(R.id.tvIssueNo)
        // Assumes the row layout's parent is a LinearLayout; the cast throws otherwise.
        val issueLp = tvIssue.layoutParams as LinearLayout.LayoutParams
        issueLp.width = issueColumnWidthPx
        issueLp.weight = 0f
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = Gravity.CENTER

        val fixedIds = intArrayOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3)
        for (textId in fixedIds) {
            val tv = v.findViewById<TextView>(textId)
            val lp = tv.layoutParams as LinearLayout.LayoutParams
            lp.width = fixedColWidthPx
            lp.weight = 0f
            tv.gravity = Gravity.CENTER
            tv.maxLines = 1
            tv.includeFontPadding = false
            tv.setPadding(0, 0, 0, 0)
            tv.background = borderBg(Color.WHITE)
        }

        // 和值
        val tvSum = v.findViewById<TextView>(R.id.tvSum)
        val sumLp = tvSum.layoutParams as LinearLayout.LayoutParams
        sumLp.width = fixedColWidthPx
        sumLp.weight = 0f
        tvSum.gravity = Gravity.CENTER
        tvSum.maxLines = 1
        tvSum.includeFontPadding = false
        tvSum.setPadding(0, 0, 0, 0)
        tvSum.background = borderBg(Color.parseColor("#FFF3E0"))

        // 走势网格
        val gridIds = intArrayOf(R.id.layoutDist, R.id.layoutBai, R.id.layoutShi, R.id.layoutGe)
        for ((zoneIdx, gridId) in gridIds.withIndex()) {
            val grid = v.findViewById<LinearLayout>(gridId)
            val gridLp = grid.layoutParams as LinearLayout.LayoutParams
            // Zero width with weight 10 makes the four zones split the space left by the
            // fixed-width columns equally.
            gridLp.width = 0
            gridLp.weight = 10f
            // Clearing first guarantees exactly ten children, which the bind methods read back by
            // index with getChildAt(d).
            grid.removeAllViews()
            for (d in 0 until 10) {
                val cell = createCell(ctx, ZONE_BG_COLORS[zoneIdx])
                grid.addView(cell)
            }
        }

        val tvSumTail = v.findViewById<TextView>(R.id.tvSumTail)
        (tvSumTail.layoutParams as LinearLayout.LayoutParams).apply {
            width = fixedColWidthPx
            weight = 0f
        }
        tvSumTail.gravity = Gravity.CENTER
        tvSumTail.maxLines = 1
        tvSumTail.includeFontPadding = false
        tvSumTail.setPadding(0, 0, 0, 0)
        tvSumTail.background = borderBg(Color.parseColor("#E0F2F1"))

        val tvSpan = v.findViewById<TextView>(R.id.tvSpan)
        (tvSpan.layoutParams as LinearLayout.LayoutParams).apply {
            width = fixedColWidthPx
            weight = 0f
        }
        tvSpan.gravity = Gravity.CENTER
        tvSpan.maxLines = 1
        tvSpan.includeFontPadding = false
        tvSpan.setPadding(0, 0, 0, 0)
        tvSpan.background = borderBg(Color.parseColor("#E8F5E9"))

        return ViewHolder(v)
    }

    /**
     * For data.size of 50, positions 0..49 are draws, 50 is the hot row and 51 is the cold row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindData(holder, data[position], position)
            position == data.size -> bindHotCold(holder, true)
            else -> bindHotCold(holder, false)
        }
    }

    // ---- 数据行 ----
    private fun bindData(holder: ViewHolder, item: PlData, rowIdx: Int) {
        val sizeFactor = 1f
        // Issue text is one dp smaller than the cell text, with a floor of 6px. For example, 30px
        // at a density of 3 gives 27px.
        val footerTextSize = (holder.itemView.context.resources.displayMetrics.density * sizeFactor)
            .let { (cellTextSizePx - it).coerceAtLeast(6f) }
        val nums = item.pl3Numbers
        val sum = item.pl3Sum
        val sumTail = item.pl3SumTail
        val span = item.pl3Span

        // 期号：取末3位并去掉前导0
        holder.tvIssue.apply {
            // Shows the last three characters with leading zeros removed: "45007" becomes "7", and
            // "000" becomes "" and then falls back to "0".
            val issueText = item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }
            fitText(this, issueText, Color.parseColor("#333333"), footerTextSize, issueColumnWidthPx)
            setTypeface(null, Typeface.NORMAL)
        }
        holder.tvIssue.setBackgroundColor(Color.WHITE)
        // The fill colour and a 1px grey stroke are set separately, as background and foreground,
        // on this column.
        holder.tvIssue.setSafeForeground(android.graphics.drawable.GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(1, Color.parseColor("#AAAAAA"))
        })

        // 3个数字
        for (i in 0..2) {
            holder.tvNums[i].apply {
                text = nums[i].toString()
                setTextColor(NUM_COLORS[i])
                setTypeface(null, Typeface.BOLD)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                // Only the first number column gets the dark left divider. The other two get the
                // plain white border.
                background = if (i == 0) cellBg(Color.WHITE, darkLeft = true) else borderBg(Color.WHITE)
            }
        }

        // 和值
        holder.tvSum.apply {
            // The sum uses 85% of the cell text size and is shrunk horizontally if it would exceed
            // 85% of the column.
            fitText(this, sum.toString(), Color.parseColor("#FF6D00"), cellTextSizePx * 0.85f, fixedColWidthPx)
            setTypeface(null, Typeface.NORMAL)
            background = cellBg(Color.WHITE, darkLeft = true)
        }

        // Counts occurrences of each digit in this draw, skipping values outside 0..9. For 3,3,7,
        // uniqC[3] is 2, so the distribution cell for 3 gets the red duplicate fill with white
        // text, while 7 is drawn normally.
        val uniqC = IntArray(10)
        for (n in nums) if (n in 0..9) uniqC[n]++
        val uDigits = nums.filter { it in 0..9 }.toSet()

        for (zi in 0..3) {
            val grid = holder.gridLayouts[zi]
            val bgZ = ZONE_BG_COLORS[zi]
            val numC = ZONE_COLORS[zi]
            for (d in 0 until 10) {
                // A child that is not a TextView is skipped rather than failing the bind.
                val cell = grid.getChildAt(d) as? TextView ?: continue
                // Only the first cell of each zone gets the dark left line that separates it from
                // the previous zone.
                val isLeft = (d == 0)

                when (zi) {
                    0 -> { // 分布
                        if (d in uDigits) {
                            if (uniqC[d] > 1) {
                                applyGridText(cell, d.toString(), colorDuplicateText)
                                cell.tag = "hit"
                                cell.background = cellBg(colorDuplicateBg, isLeft)
                            } else {
                                applyGridText(cell, d.toString(), numC)
                                cell.tag = "hit"
                                cell.background = cellBg(bgZ, isLeft)
                            }
                        } else {
                            cell.background = cellBg(bgZ, isLeft)
                            // A non-hit cell always has a miss count of at least 1, so the cell is
                            // cleared only when showMissCount is off.
                            val m = if (showMissCount) distMiss[rowIdx][d] else 0
                            if (m > 0) {
                                applyMissText(cell, m.toString(), colorMissDist)
                            } else {
                                clearCell(cell)
                            }
                            cell.tag = null
                        }
                    }
                    1, 2, 3 -> { // 百位/十位/个位
                        // Zones 1, 2 and 3 map to number positions 0, 1 and 2.
                        val p = zi - 1
                        val targetD = nums[p]
                        if (d == targetD) {
                            applyGridText(cell, d.toString(), numC)
                            cell.tag = "hit"
                        } else {
                            val m = if (showMissCount) posMiss[p][rowIdx][d] else 0
                            if (m > 0) {
                                applyMissText(cell, m.toString(), colorMissPos)
                            } else {
                                clearCell(cell)
                            }
                            cell.tag = null
                        }
                        // Position hits keep the zone fill. Only the distribution zone marks
                        // repeated digits with a different background.
                        cell.background = cellBg(bgZ, isLeft)
                    }
                }
            }
        }

        // 和尾：左侧深色竖线
        holder.tvSumTail.apply {
            // The scale is reset because a recycled holder may carry a compressed scale from a
            // footer row.
            textScaleX = 1f
            text = sumTail.toString()
            setTextColor(Color.parseColor("#00796B"))
            setTypeface(null, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            background = cellBg(Color.WHITE, darkLeft = true)
        }

        // 跨度：左侧无粗边
        holder.tvSpan.apply {
            textScaleX = 1f
            text = span.toString()
            setTextColor(Color.parseColor("#388E3C"))
            setTypeface(null, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            background = borderBg(Color.parseColor("#E8F5E9"))
        }
    }

    // ---- 热/冷统计行 ----
    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        // Hot and cold rows share a layout and differ only in label, colours, and which statistics
        // fill the cells.
        val bg = Color.parseColor("#FFF8E1")
        val cellBgC = if (isHot) colorHotBg else colorColdBg
        val numC = Color.parseColor(if (isHot) "#D32F2F" else "#1976D2")

        holder.tvIssue.apply {
            textScaleX = 1f
            text = if (isHot) "热" else "冷"
            setTextColor(numC)
            setTypeface(null, Typeface.BOLD)
            setBackgroundColor(bg)
            setSafeForeground(android.graphics.drawable.GradientDrawable().apply {
                setColor(android.graphics.Color.TRANSPARENT)
                setStroke(1, android.graphics.Color.parseColor("#AAAAAA"))
            })
        }

        // Requires at least three entries, one per number column.
        val numbers = if (isHot) hotCold.hotDigits else hotCold.coldDigits
        for (i in 0..2) {
            holder.tvNums[i].apply {
                text = numbers[i].toString()
                setTextColor(Color.WHITE)
                setTypeface(null, Typeface.BOLD)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                background = borderBg(cellBgC)
            }
        }

        applyFooterStatText(
            holder.tvSum,
            if (isHot) hotCold.hotSum.toString() else hotCold.coldSum.toString(),
            Color.WHITE,
            borderBg(cellBgC)
        )
        applyFooterStatText(
            holder.tvSumTail,
            if (isHot) hotCold.hotSumTail.toString() else hotCold.coldSumTail.toString(),
            Color.WHITE,
            borderBg(cellBgC)
        )
        applyFooterStatText(
            holder.tvSpan,
            if (isHot) hotCold.hotSpan.toString() else hotCold.coldSpan.toString(),
            Color.WHITE,
            borderBg(cellBgC)
        )

        // The cold row shows each digit's current miss streak, read from the last row. With no
        // data latestIdx is -1 and every count is 0. The hot row instead shows frequencies over
        // all rows.
        val latestIdx = data.size - 1
        val countColor = Color.parseColor(if (isHot) "#FF6D00" else "#0288D1")
        for (gi in 0..3) {
            val grid = holder.gridLayouts[gi]
            val bgZ = ZONE_BG_COLORS[gi]
            for (d in 0 until 10) {
                val cell = grid.getChildAt(d) as? TextView ?: continue
                val isLeft = (d == 0)
                val c = if (isHot) {
                    when (gi) {
                        // distFreq always has ten entries, so the fallback never applies for d in
                        // 0..9.
                        0 -> distFreq.getOrElse(d) { 0 }
                        1 -> posFreq[0][d]
                        2 -> posFreq[1][d]
                        3 -> posFreq[2][d]
                        else -> 0
                    }
                } else {
                    if (latestIdx < 0) 0 else when (gi) {
                        0 -> distMiss[latestIdx][d]
                        1 -> posMiss[0][latestIdx][d]
                        2 -> posMiss[1][latestIdx][d]
                        3 -> posMiss[2][latestIdx][d]
                        else -> 0
                    }
                }
                cell.background = cellBg(bgZ, isLeft)
                applyCountText(cell, c, countColor)
                cell.tag = null
            }
        }
    }

    /**
     * Text size steps down with length. At cellTextSizePx 30 and the default factor, "123" becomes
     * 30 × 0.85 × 0.86 ≈ 21.9px, and every size is floored at 6px. If the bold text is then wider
     * than 84% of the column, it is compressed: a 40px column allows 33.6px, so a 42px text gets a
     * scale of 0.8.
     */
    private fun applyFooterStatText(
        tv: TextView,
        text: String,
        color: Int,
        background: Drawable,
        sizeFactor: Float = 0.85f
    ) {
        tv.textScaleX = 1f
        val footerTextSize = when {
            text.length >= 4 -> (cellTextSizePx * (sizeFactor * 0.78f)).coerceAtLeast(6f)
            text.length == 3 -> (cellTextSizePx * (sizeFactor * 0.86f)).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * sizeFactor).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, footerTextSize)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val textWidth = Paint().apply {
            textSize = footerTextSize
            typeface = Typeface.DEFAULT_BOLD
        }.measureText(text)
        val maxWidth = fixedColWidthPx * 0.84f
        // The positive-width check keeps the division away from zero.
        tv.textScaleX = if (textWidth > maxWidth && textWidth > 0f) maxWidth / textWidth else 1f
        tv.background = background
    }

    // ---- 辅助方法 ----
    private fun createCell(ctx: Context, bg: Int): TextView {
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
            )
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(bg)
        }
    }

    /**
     * Produces a solid fill with a 1px border in the shared grid colour.
     */
    private fun borderBg(bg: Int): android.graphics.drawable.GradientDrawable {
        return android.graphics.drawable.GradientDrawable().apply {
            setColor(bg)
            setStroke(1, Color.parseColor(COLOR_BORDER))
        }
    }

    /**
     * Size and scale are reapplied on every call because the cell may still hold smaller miss or
     * count text from an earlier bind.
     */
    private fun applyGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /**
     * At cellTextSizePx 30, a count of 7 uses 26.4px and a count of 12 uses 21.6px, each floored
     * at 6px. The measuring Paint carries only the size. The text is then compressed if it exceeds
     * 88% of the cell width.
     */
    private fun applyCountText(tv: TextView, count: Int, color: Int) {
        tv.textScaleX = 1f
        val s = count.toString()
        val sizePx = when {
            count >= 10 -> (cellTextSizePx * 0.72f).coerceAtLeast(6f)
            else -> (cellTextSizePx * 0.88f).coerceAtLeast(6f)
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = s
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val p = Paint().apply { textSize = sizePx }
        val textW = p.measureText(s)
        tv.textScaleX = if (textW > cellWidthPx * 0.88f && textW > 0f) (cellWidthPx * 0.88f) / textW else 1f
    }

    /** 遗漏值：字号为单元格字号的一半，超宽时横向压缩 */
    private fun applyMissText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        // At cellTextSizePx 30 this gives 15px, with a floor of 6px.
        val sizePx = (cellTextSizePx * 0.5f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.NORMAL)
        val p = Paint().apply { textSize = sizePx }
        val textW = p.measureText(text)
        val maxW = cellWidthPx * 0.78f
        tv.textScaleX = if (textW > maxW && textW > 0f) maxW / textW else 1f
    }

    /**
     * Only the text and style are reset; callers set the background themselves.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * With darkLeft, a dark layer fills the whole cell and the bordered fill is inset 1px from the
     * left, so a 1px dark strip shows along the left edge.
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): android.graphics.drawable.Drawable {
        val base = android.graphics.drawable.GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return base
        val side = android.graphics.drawable.GradientDrawable().apply {
            setColor(colorGridDark)
        }
        val ld = android.graphics.drawable.LayerDrawable(arrayOf(side, base))
        ld.setLayerInset(0, 0, 0, 0, 0)
        ld.setLayerInset(1, 1, 0, 0, 0)
        return ld
    }

    /**
     * Resets the scale to 1 first, then shrinks only when the text exceeds 85% of columnWidthPx.
     * Short text is never stretched.
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val textWidth = Paint().apply {
            textSize = sizePx
        }.measureText(text)
        val maxWidth = columnWidthPx * 0.85f
        if (textWidth > maxWidth && textWidth > 0f) {
            tv.textScaleX = maxWidth / textWidth
        }
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posting defers the callback to a later pass of the main thread's message queue instead
        // of running it during attach.
        rv.post { onDataChanged() }
    }

    // ---- 热冷数据类 ----
    data class HotColdPl3(
        val hotDigits: IntArray,
        val coldDigits: IntArray,
        val hotDist: Set<Int>,
        val coldDist: Set<Int>,
        val hotSum: Int,
        val coldSum: Int,
        val hotSumTail: Int,
        val coldSumTail: Int,
        val hotSpan: Int,
        val coldSpan: Int
    )
}
