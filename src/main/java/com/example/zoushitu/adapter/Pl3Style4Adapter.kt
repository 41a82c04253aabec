/*
 * Renders a trend table in a RecyclerView: one row per PlData entry, followed by two summary rows,
 * hot first and then cold. Construction precomputes, for every row, how many consecutive rows each
 * sum value (0–27) and each sum-tail value (0–9) has been absent, so binding only reads arrays.
 * onCreateViewHolder builds each row once, with fixed-width label columns plus 28 and 10
 * equal-width trend cells. onBindViewHolder sends data positions to bindData and the last two
 * positions to bindHotCold. Holders are recycled between row kinds, so both bind paths reset text,
 * scale, typeface, tag and background on every cell they touch.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.PlData


/**
 * 排三风格4：动态RecyclerView
 * 列：期号、1-3位、合值、合尾、跨度、合值走势(28)、合尾走势(10)
 */
class Pl3Style4Adapter(
    private val data: List<PlData>,
    private val hotCold: HotColdPl3S4,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val fixedColWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<Pl3Style4Adapter.ViewHolder>() {

    companion object {
        /**
         * One text color per digit position. bindData indexes it 0 to 2, so it must hold at least
         * three entries.
         */
        val NUM_COLORS = arrayOf(Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2"))
        private const val COLOR_BORDER = "#CCCCCC"
    }

    /**
     * Values for the two footer rows. The digit arrays are read at indices 0 to 2 for the position
     * columns, the sets choose which trend cells are filled, and the single ints fill the sum,
     * sum-tail and span columns.
     */
    data class HotColdPl3S4(
        val hotDigits: IntArray, val coldDigits: IntArray,
        val hotSumSet: Set<Int>, val coldSumSet: Set<Int>,
        val hotSumTailSet: Set<Int>, val coldSumTailSet: Set<Int>,
        val hotSum: Int, val coldSum: Int,
        val hotSumTail: Int, val coldSumTail: Int,
        val hotSpan: Int, val coldSpan: Int
    )

    /**
     * Stroke for every cell drawn by cellBg. colorGridDark below is the solid strip that cellBg
     * exposes on left-edge cells.
     */
    private val colorGrid: Int = Color.parseColor("#CCCCCC")
    private val colorGridDark: Int = Color.parseColor("#333333")

    /**
     * Fill for the hot or the cold footer row. bindHotCold applies it to the label cells, the stat
     * cells and the trend cells named in the chosen set.
     */
    private val colorHotBg: Int = Color.parseColor("#FF6D00")
    private val colorColdBg: Int = Color.parseColor("#0288D1")
    /**
     * Text color for the absence counts that applyMissText writes into non-hit trend cells.
     */
    private val colorMiss: Int = "#CCCCCC".toColorInt()
    /**
     * A hit in a data row uses the trend color for its text. The matching bg value fills every
     * trend cell in that block that is not a hit or a footer set member.
     */
    private val colorSumTrend: Int = "#FF6D00".toColorInt()
    private val bgSumTrend: Int = "#FFF3E0".toColorInt()
    private val colorSumTailTrend: Int = "#00796B".toColorInt()
    private val bgSumTailTrend: Int = "#E0F2F1".toColorInt()

    /**
     * Horizontal stretch that makes a bold "0" fill 95% of a trend cell. For example, a 20px cell
     * and a "0" measuring 10px give 19 / 10 = 1.9. The result is clamped to 0.3..2.0, the same
     * formula applyGridText uses.
     */
    private val uniformScaleX: Float = run {
        val p = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        (cellWidthPx * 0.95f / p.measureText("0")).coerceIn(0.3f, 2.0f)
    }

    // 进入页面时预先算好的每期遗漏值（合值 0-27、合尾 0-9）
    private val sumTrendMiss = Array(data.size) { IntArray(28) }
    private val sumTailTrendMiss = Array(data.size) { IntArray(10) }

    /**
     * Runs after the two miss arrays above are allocated, because Kotlin initializes properties
     * and init blocks in declaration order.
     */
    init {
        // 初始化时直接预计算所有期的遗漏值
        computeMissCounts()
    }

    /**
     * For each possible value, walks the rows in list order and keeps a running streak of rows
     * without that value. For example, sums 5, 7, 5, 9 give value 5 the entries 0, 1, 0, 1, and
     * value 9 the entries 1, 2, 3, 0. The result depends on list order, and bindData reads it by
     * the same row index.
     */
    private fun computeMissCounts() {
        // 计算合值遗漏
        for (v in 0..27) {
            var miss = 0
            for (i in data.indices) {
                val d = data[i]
                // A hit resets the streak to zero. A value not yet seen counts up from 1, so row i
                // holds i + 1. Sums outside 0..27 never match, so they only raise every streak.
                if (d.pl3Sum == v) miss = 0 else miss++
                sumTrendMiss[i][v] = miss
            }
        }
        // 计算合尾遗漏
        for (v in 0..9) {
            var miss = 0
            for (i in data.indices) {
                val d = data[i]
                if (d.pl3SumTail == v) miss = 0 else miss++
                sumTailTrendMiss[i][v] = miss
            }
        }
    }

    /**
     * Adds two positions after the data: data.size is the hot footer and data.size + 1 the cold
     * one. An empty list still shows both footers.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl3_style4_trend, parent, false)
        // Every row gets the same fixed height, whatever the inflated layout declares.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)

        val ctx = parent.context

        // 期号列 — 固定宽度
        val tvIssue = view.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssue.layoutParams as LinearLayout.LayoutParams).apply {
            // Weight 0 with an explicit width keeps this column out of the weight split, so only
            // the two trend containers share the leftover width.
            width = issueColumnWidthPx; weight = 0f
        }
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = Gravity.CENTER

        // 定位/行标签列 — 固定宽度
        for (id in arrayOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3)) {
            val tv = view.findViewById<TextView>(id)
            (tv.layoutParams as LinearLayout.LayoutParams).apply {
                width = fixedColWidthPx; weight = 0f
            }
            tv.gravity = Gravity.CENTER
            tv.maxLines = 1
            tv.includeFontPadding = false
            tv.setPadding(0, 0, 0, 0)
            // A placeholder background only. Both bind paths replace it on every bind.
            tv.background = borderBg(Color.WHITE)
        }

        // 合值/合尾/跨度列 — 固定宽度
        val sumTv = view.findViewById<TextView>(R.id.tvSum)
        (sumTv.layoutParams as LinearLayout.LayoutParams).apply {
            width = fixedColWidthPx; weight = 0f
        }
        sumTv.gravity = Gravity.CENTER
        sumTv.maxLines = 1
        sumTv.includeFontPadding = false
        sumTv.setPadding(0, 0, 0, 0)
        sumTv.background = borderBg("#FFF3E0".toColorInt())

        val sumTailTv = view.findViewById<TextView>(R.id.tvSumTail)
        (sumTailTv.layoutParams as LinearLayout.LayoutParams).apply {
            width = fixedColWidthPx; weight = 0f
        }
        sumTailTv.gravity = Gravity.CENTER
        sumTailTv.maxLines = 1
        sumTailTv.includeFontPadding = false
        sumTailTv.setPadding(0, 0, 0, 0)
        sumTailTv.background = borderBg("#E0F2F1".toColorInt())

        val spanTv = view.findViewById<TextView>(R.id.tvSpan)
        (spanTv.layoutParams as LinearLayout.LayoutParams).apply {
            width = fixedColWidthPx; weight = 0f
        }
        spanTv.gravity = Gravity.CENTER
        spanTv.maxLines = 1
        spanTv.includeFontPadding = false
        spanTv.setPadding(0, 0, 0, 0)
        spanTv.background = borderBg("#E8F5E9".toColorInt())

        // 合值走势容器
        val sumTrendLayout = view.findViewById<LinearLayout>(R.id.layoutSumTrend)
        (sumTrendLayout.layoutParams as LinearLayout.LayoutParams).apply {
            // Weights 28 and 10 match the cell counts, so each cell gets the same width in both
            // blocks. For example, 380px of leftover width gives 280px and 100px, which is 10px
            // per cell.
            width = 0; weight = 28f
        }
        // Clears any children from the layout file so that child index equals trend value, which
        // both bind paths rely on.
        sumTrendLayout.removeAllViews()
        for (i in 0 until 28) sumTrendLayout.addView(createCell(ctx, bgSumTrend))

        // 合尾走势容器
        val sumTailTrendLayout = view.findViewById<LinearLayout>(R.id.layoutSumTailTrend)
        (sumTailTrendLayout.layoutParams as LinearLayout.LayoutParams).apply {
            width = 0; weight = 10f
        }
        sumTailTrendLayout.removeAllViews()
        for (i in 0 until 10) sumTailTrendLayout.addView(createCell(ctx, bgSumTailTrend))

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions below data.size are data rows. data.size is the hot footer, and anything later
        // is the cold footer.
        if (position < data.size) bindData(holder, data[position], position)
        else if (position == data.size) bindHotCold(holder, true)
        else bindHotCold(holder, false)
    }

    private fun bindData(holder: ViewHolder, item: PlData, rowIdx: Int) {
        val density = holder.itemView.context.resources.displayMetrics.density
        val minPx = 1f
        // Issue text is one density-scaled pixel smaller than the cell text, with a 6px floor. For
        // example, 30px at density 3 gives 27px.
        val fontSize = (cellTextSizePx - minPx * density).coerceAtLeast(6f)

        val nums = item.pl3Numbers
        val sum = item.pl3Sum
        val sumTail = item.pl3SumTail
        val span = item.pl3Span

        // 期号（取后3位去前导零）
        val issueShort = item.issueNo.takeLast(3).trimStart('0')
        // ifEmpty covers a tail made only of zeros, such as "000", which trims to "" and is shown
        // as "0".
        fitText(holder.tvIssue, issueShort.ifEmpty { "0" }, Color.parseColor("#333333"), fontSize, issueColumnWidthPx)
        holder.tvIssue.setTypeface(null, Typeface.NORMAL)

        // 期号列白色背景 + 方框
        holder.tvIssue.setBackgroundColor(Color.WHITE)
        // The frame is set as a foreground so it draws over the solid background instead of
        // replacing it. bindHotCold repeats this with its own fill.
        val issueBorder = GradientDrawable()
        issueBorder.setColor(Color.TRANSPARENT)
        issueBorder.setStroke(1, Color.parseColor("#AAAAAA"))
        holder.tvIssue.setSafeForeground(issueBorder)

        // 1-3位号码（各位不同颜色）
        for (i in 0 until 3) {
            val tv = holder.tvNums[i]
            tv.text = nums[i].toString()
            // Only the first digit column gets the dark left line that starts the number group.
            if (i == 0) {
                tv.setTextColor(NUM_COLORS[i]); tv.setTypeface(null, Typeface.BOLD); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                tv.background = cellBg(Color.WHITE, isLeftEdge = true)
            } else {
                tv.setTextColor(NUM_COLORS[i]); tv.setTypeface(null, Typeface.BOLD); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                tv.background = cellBg(Color.WHITE)
            }
        }

        // 合值
        fitText(holder.tvSum, sum.toString(), Color.parseColor("#FF6D00"), cellTextSizePx * 0.85f, fixedColWidthPx)
        holder.tvSum.setTypeface(null, Typeface.NORMAL)
        holder.tvSum.background = cellBg(Color.WHITE, isLeftEdge = true)

        // 合值走势（0-27）
        for (idx in 0 until 28) {
            // A missing or non-TextView child is skipped, so a short container leaves later values
            // unbound instead of failing.
            val cell = holder.layoutSumTrend.getChildAt(idx) as? TextView ?: continue
            val isFirst = idx == 0
            when {
                // The tag marks the single hit cell of the row. Every other cell sets it to null,
                // so a recycled view never keeps a stale mark.
                idx == sum -> { applyGridText(cell, idx.toString(), colorSumTrend); cell.tag = "hit"; cell.background = cellBg(bgSumTrend, isLeftEdge = isFirst) }
                else -> {
                    // 直接读取预先算好的遗漏值
                    val miss = if (showMissCount) sumTrendMiss[rowIdx][idx] else 0
                    // The if/else decides only the text. The tag and background statements after
                    // the semicolons run for every non-hit cell.
                    if (miss > 0) applyMissText(cell, miss.toString(), colorMiss) else clearCell(cell); cell.tag = null; cell.background = cellBg(bgSumTrend, isLeftEdge = isFirst)
                }
            }
        }

        // 合尾走势（0-9）
        for (idx in 0 until 10) {
            val cell = holder.layoutSumTailTrend.getChildAt(idx) as? TextView ?: continue
            val isFirst = idx == 0
            when {
                idx == sumTail -> { applyGridText(cell, idx.toString(), colorSumTailTrend); cell.tag = "hit"; cell.background = cellBg(bgSumTailTrend, isLeftEdge = isFirst) }
                else -> {
                    val miss = if (showMissCount) sumTailTrendMiss[rowIdx][idx] else 0
                    if (miss > 0) applyMissText(cell, miss.toString(), colorMiss) else clearCell(cell); cell.tag = null; cell.background = cellBg(bgSumTailTrend, isLeftEdge = isFirst)
                }
            }
        }

        // 合尾数字
        holder.tvSumTail.textScaleX = 1f; holder.tvSumTail.text = sumTail.toString(); holder.tvSumTail.setTextColor("#00796B".toColorInt()); holder.tvSumTail.setTypeface(null, Typeface.BOLD); holder.tvSumTail.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f); holder.tvSumTail.background = cellBg(Color.WHITE, isLeftEdge = true)
        // 跨度数字
        holder.tvSpan.textScaleX = 1f; holder.tvSpan.text = span.toString(); holder.tvSpan.setTextColor("#388E3C".toColorInt()); holder.tvSpan.setTypeface(null, Typeface.BOLD); holder.tvSpan.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f); holder.tvSpan.background = cellBg(Color.WHITE, isLeftEdge = true)
    }

    /**
     * Every field bindData may have changed is reset here, including scale, color and background,
     * because the holder may have last shown a data row.
     */
    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        val bgIssue = "#FFF8E1".toColorInt()
        val bg = if (isHot) colorHotBg else colorColdBg
        val txtColor = if (isHot) Color.parseColor("#D32F2F") else Color.parseColor("#1976D2")

        // 热/冷列 — 淡化底色 + 深色文字 + 方框（与期号列同体系）
        holder.tvIssue.textScaleX = 1f
        holder.tvIssue.text = if (isHot) "热" else "冷"
        holder.tvIssue.setTextColor(txtColor); holder.tvIssue.setTypeface(null, Typeface.BOLD)
        // A fixed fill sits under the frame for both footers, while the label text color marks hot
        // or cold.
        holder.tvIssue.setBackgroundColor(bgIssue)
        val heatBorder = GradientDrawable()
        heatBorder.setColor(Color.TRANSPARENT)
        heatBorder.setStroke(1, "#AAAAAA".toColorInt())
        holder.tvIssue.setSafeForeground(heatBorder)

        // 定位/行标签列 — 纯色 + 白字
        val digits = if (isHot) hotCold.hotDigits else hotCold.coldDigits
        for (i in 0 until 3) {
            val tv = holder.tvNums[i]
            tv.text = digits[i].toString(); tv.setTextColor(Color.WHITE); tv.setTypeface(null, Typeface.BOLD); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.background = borderBg(bg)
        }

        // 合值/合尾/跨度统计
        applyFooterStatText(holder.tvSum, (if (isHot) hotCold.hotSum else hotCold.coldSum).toString(), Color.WHITE, borderBg(bg))
        applyFooterStatText(holder.tvSumTail, (if (isHot) hotCold.hotSumTail else hotCold.coldSumTail).toString(), Color.WHITE, borderBg(bg))
        applyFooterStatText(holder.tvSpan, (if (isHot) hotCold.hotSpan else hotCold.coldSpan).toString(), Color.WHITE, borderBg(bg))

        // 合值走势底色
        val sumSet = if (isHot) hotCold.hotSumSet else hotCold.coldSumSet
        for (idx in 0 until 28) {
            val cell = holder.layoutSumTrend.getChildAt(idx) as? TextView ?: continue
            val isFirst = idx == 0
            // Set members outside 0..27 or 0..9 have no cell and are ignored.
            if (idx in sumSet) {
                applyGridText(cell, idx.toString(), Color.WHITE)
                cell.background = cellBg(bg, isLeftEdge = isFirst)
            } else {
                clearCell(cell)
                cell.background = cellBg(bgSumTrend, isLeftEdge = isFirst)
            }
            // Footer cells never carry the hit tag, even when the view last showed a hit in a data
            // row.
            cell.tag = null
        }

        // 合尾走势底色
        val sumTailSet = if (isHot) hotCold.hotSumTailSet else hotCold.coldSumTailSet
        for (idx in 0 until 10) {
            val cell = holder.layoutSumTailTrend.getChildAt(idx) as? TextView ?: continue
            val isFirst = idx == 0
            if (idx in sumTailSet) {
                applyGridText(cell, idx.toString(), Color.WHITE)
                cell.background = cellBg(bg, isLeftEdge = isFirst)
            } else {
                clearCell(cell)
                cell.background = cellBg(bgSumTailTrend, isLeftEdge = isFirst)
            }
            cell.tag = null
        }
    }

    /**
     * Text size drops as the string grows. With cellTextSizePx 30, one character stays at 30px,
     * two give 25.5px, three about 21.9px, and four or more about 19.9px, all floored at 6px
     * except one character. The text is then squeezed horizontally if it is still wider than 84%
     * of the column.
     */
    private fun applyFooterStatText(
        tv: TextView,
        text: String,
        color: Int,
        background: Drawable,
        sizeFactor: Float = 0.85f
    ) {
        tv.textScaleX = 1f
        val targetSize = when {
            text.length >= 4 -> (cellTextSizePx * (sizeFactor * 0.78f)).coerceAtLeast(6f)
            text.length == 3 -> (cellTextSizePx * (sizeFactor * 0.86f)).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * sizeFactor).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSize)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val paint = Paint().apply {
            textSize = targetSize
            typeface = Typeface.DEFAULT_BOLD
        }
        val nominalWidth = fixedColWidthPx * 0.84f
        val textWidth = paint.measureText(text)
        // The positive-width check keeps the division away from zero for empty text.
        if (textWidth > nominalWidth && textWidth > 0f) {
            tv.textScaleX = nominalWidth / textWidth
        }
        tv.background = background
    }

    /**
     * Weight 1 with zero width gives every cell an equal share of its container.
     */
    private fun createCell(ctx: Context, bg: Int): TextView {
        val tv = TextView(ctx)
        tv.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        tv.gravity = Gravity.CENTER
        tv.maxLines = 1
        tv.setSingleLine(true)
        tv.includeFontPadding = false
        tv.setPadding(0, 0, 0, 0)
        tv.background = borderBg(bg)
        return tv
    }

    /**
     * A solid fill with a 1px stroke. It is used for placeholders, footer labels and footer stats.
     */
    private fun borderBg(bg: Int): GradientDrawable = GradientDrawable().apply { setColor(bg); setStroke(1, "#CCCCCC".toColorInt()) }

    /**
     * Text wider than 95% of the cell is compressed to fit exactly. Otherwise the scale is the
     * same clamped "0"-based stretch as uniformScaleX.
     */
    private fun applyGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f; tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx); tv.text = text; tv.setTextColor(color); tv.setTypeface(null, Typeface.BOLD)
        val paint = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val nominalWidth = cellWidthPx * 0.95f; val textWidth = paint.measureText(text)
        if (textWidth > nominalWidth && textWidth > 0f) tv.textScaleX = nominalWidth / textWidth
        else tv.textScaleX = (nominalWidth / paint.measureText("0")).coerceIn(0.3f, 2.0f)
    }

    /**
     * Counts use half the cell text size (at least 6px) in a normal weight. They are compressed
     * only past 78% of the cell width, and otherwise keep scale 1.
     */
    private fun applyMissText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f; val missSizePx = (cellTextSizePx * 0.5f).coerceAtLeast(6f); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, missSizePx); tv.text = text; tv.setTextColor(color); tv.setTypeface(null, Typeface.NORMAL)
        val paint = Paint().apply { textSize = missSizePx }
        val nominalWidth = cellWidthPx * 0.78f; val textWidth = paint.measureText(text); tv.textScaleX = if (textWidth > nominalWidth && textWidth > 0f) nominalWidth / textWidth else 1f
    }

    /**
     * Size and color are left as they are, because any later write through the apply helpers sets
     * both again.
     */
    private fun clearCell(tv: TextView) { tv.text = ""; tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL) }

    /**
     * A left-edge cell stacks two layers. The bottom layer is a dark solid fill over the full
     * bounds, and the top is the stroked cell inset 1px from the left. This leaves a 1px dark line
     * that marks the start of a column group.
     */
    private fun cellBg(fill: Int, isLeftEdge: Boolean = false): Drawable {
        val rectBg = GradientDrawable().apply { setColor(fill); setStroke(1, colorGrid) }
        if (!isLeftEdge) return rectBg
        // 底层深色、上层左移1px，露出左侧深色竖线
        val leftLine = GradientDrawable().apply { setColor(colorGridDark) }
        val layers = arrayOf(leftLine, rectBg)
        val layer = LayerDrawable(layers)
        // Layer 0 fills the whole bounds. Layer 1 starts 1px to the right.
        layer.setLayerInset(0, 0, 0, 0, 0); layer.setLayerInset(1, 1, 0, 0, 0)
        return layer
    }

    /**
     * Measured with the default typeface at the given size against 85% of the column. Scale is
     * reduced only when the text is wider, otherwise it stays 1.
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1f; tv.text = text; tv.setTextColor(color); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val paint = Paint().apply { textSize = sizePx }
        val nominalWidth = columnWidthPx * 0.85f; val textWidth = paint.measureText(text)
        if (textWidth > nominalWidth && textWidth > 0f) tv.textScaleX = nominalWidth / textWidth
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posting queues the callback on the view's message queue, so it runs after this attach
        // call returns instead of inside it.
        rv.post { onDataChanged() }
    }

    /**
     * Looks up the same ids that onCreateViewHolder configured, so these references are the styled
     * instances, and the trend containers already hold their 28 and 10 cells.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val tvNums: Array<TextView> = arrayOf(view.findViewById(R.id.tvNum1), view.findViewById(R.id.tvNum2), view.findViewById(R.id.tvNum3))
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSumTail: TextView = view.findViewById(R.id.tvSumTail)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
        val layoutSumTrend: LinearLayout = view.findViewById(R.id.layoutSumTrend)
        val layoutSumTailTrend: LinearLayout = view.findViewById(R.id.layoutSumTailTrend)
    }
}
