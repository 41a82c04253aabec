/*
 * Builds the rows of a five-position digit trend chart: one row per PlData entry, followed by a
 * hot row and a cold row. At construction it precomputes three things from the same data list: a
 * per-row omission table (missMap), a per-position digit frequency table (posFreq), and one
 * horizontal text scale shared by all hit cells. onCreateViewHolder fixes the column widths and
 * fills each of the five position layouts with ten digit cells. onBindViewHolder routes by
 * position to bindDataRow or bindSpecialRow, which both rewrite every cell property because one
 * holder can be reused for either kind of row. Text that may overflow its column is narrowed
 * through textScaleX in fitText and applyCountText.
 */
package com.example.zoushitu

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.PlData

/**
 * 排列5走势适配器：每行显示期号末2位、5个开奖号、各位0-9分布格、和值与跨度；
 * 数据行之后追加热、冷两行。
 */
class Pl5Adapter2(
    private val data: List<PlData>,
    private val hotDigits: IntArray,
    private val coldDigits: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val lotteryNumTotalWidthPx: Int,
    private val sumSpanColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<Pl5Adapter2.ViewHolder>() {

    /**
     * Row number color: colorNumDuplicate replaces colorNumNormal for all five numbers when any
     * digit repeats within the draw.
     */
    private val colorNumNormal = Color.BLACK
    private val colorNumDuplicate = Color.parseColor("#D32F2F")

    /**
     * Built once during construction and indexed as [row][position][digit]; computeMissMap reads
     * only data, so it does not depend on the fields declared after it.
     */
    private val missMap: Array<Array<IntArray>> = computeMissMap()

    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorHotColdText = Color.WHITE
    private val colorGrid = Color.parseColor("#CCCCCC")
    private val colorGridDark = Color.parseColor("#333333")

    /**
     * One horizontal scale for every hit cell: 95% of the cell width divided by the bold width of
     * "0" at the cell text size, clamped to 0.3–2. For example, a 20px cell where "0" measures
     * 10px gives 19 / 10 = 1.9.
     */
    private val uniformScaleX = run {
        val paint = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val targetWidth = cellWidthPx * 0.95f
        (targetWidth / paint.measureText("0")).coerceIn(0.3f, 2f)
    }

    // 遗漏值：距该位该数字上次出现的期数，此前未出现过则为 期序+1
    private fun computeMissMap(): Array<Array<IntArray>> {
        if (data.isEmpty()) return emptyArray()
        val n = data.size
        val miss = Array(n) { Array(5) { IntArray(10) } }
        // Row index where each position/digit pair was last drawn, or -1 until it is seen; rows
        // are walked from index 0 upward in list order.
        val lastOccur = Array(5) { IntArray(10) { -1 } }
        for (i in 0 until n) {
            val numbers = data[i].numbers
            for (pos in 0 until 5) {
                val v = numbers[pos]
                for (d in 0 until 10) {
                    if (d == v) {
                        miss[i][pos][d] = 0
                        lastOccur[pos][d] = i
                    } else {
                        val last = lastOccur[pos][d]
                        // Example: digit 3 at position 0, last seen at row 2, gives 3 at row 5; if
                        // it has not appeared yet, row 1 gets 2.
                        miss[i][pos][d] = if (last >= 0) i - last else i + 1
                    }
                }
            }
        }
        return miss
    }

    /**
     * Total occurrences of each digit at each position across all rows, shown in the hot row. It
     * scans data once per position/digit pair, 50 passes in all. Each numbers array needs at least
     * five entries, both here and in computeMissMap.
     */
    private val posFreq = Array(5) { pos ->
        IntArray(10) { d -> data.count { it.numbers[pos] == d } }
    }

    /**
     * Cell background with a 1px grid border. When isFirstCol is true, a dark stripe sits under
     * the fill, and insetting the fill by 1px on the left leaves that stripe visible as a darker
     * left edge.
     */
    private fun cellBg(color: Int, isFirstCol: Boolean = false): android.graphics.drawable.Drawable {
        val fill = android.graphics.drawable.GradientDrawable().apply {
            setColor(color); setStroke(1, colorGrid)
        }
        if (!isFirstCol) return fill
        val stripe = android.graphics.drawable.GradientDrawable().apply { setColor(colorGridDark) }
        return android.graphics.drawable.LayerDrawable(arrayOf(stripe, fill)).apply {
            setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
        }
    }

    companion object {
        private const val TAG = "Pl5Adapter2"
        const val COLOR_BLUE_BG = "#E3F2FD"
        const val COLOR_WHITE_BG = "#FFFFFF"
        /**
         * Text colors for hit cells, indexed by position 0–4 in the same order as
         * ViewHolder.layouts.
         */
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"), Color.parseColor("#F57C00"), Color.parseColor("#7B1FA2")
        )
        /**
         * Background per position, alternating COLOR_WHITE_BG (positions 0, 2, 4) and
         * COLOR_BLUE_BG (positions 1, 3) so that adjacent positions differ.
         */
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor(COLOR_WHITE_BG), Color.parseColor(COLOR_BLUE_BG),
            Color.parseColor(COLOR_WHITE_BG), Color.parseColor(COLOR_BLUE_BG), Color.parseColor(COLOR_WHITE_BG)
        )
    }

    /**
     * Two rows beyond the data: index data.size is the hot row and data.size + 1 is the cold row,
     * so an empty list still shows both.
     */
    override fun getItemCount() = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pl5_row2, parent, false)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)//确保每行都是rowHeightPx，不是wrapcontent
        // Fixed columns get explicit pixel widths with weight 0 so they do not grow; the five
        // digit layouts below share the remaining width with weight 1 each.
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = issueColumnWidthPx; weight = 0f }
            includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }
        view.findViewById<LinearLayout>(R.id.layoutLotteryNums).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = lotteryNumTotalWidthPx; weight = 0f }
        }
        view.findViewById<TextView>(R.id.tvSum).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = sumSpanColumnWidthPx; weight = 0f }
            includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }
        view.findViewById<TextView>(R.id.tvSpan).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = sumSpanColumnWidthPx; weight = 0f }
            includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }
        val ctx = parent.context
        listOf(
            R.id.layoutWan,   // 万位：10列（0-9）
            R.id.layoutQian,  // 千位：10列（0-9）
            R.id.layoutBai,   // 百位：10列
            R.id.layoutShi,   // 十位：10列
            R.id.layoutGe     // 个位：10列
        ).forEach { id ->
            view.findViewById<LinearLayout>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }
                // Children from the layout file are dropped so that child index d is exactly the
                // cell for digit d, which both bind methods rely on through getChildAt(d).
                removeAllViews()
                repeat(10) { addView(createCell(ctx)) }
            }
        }
        return ViewHolder(view)
    }

    /**
     * Ten of these per position split the layout width equally through weight 1; padding and font
     * padding are removed so a digit fits the fixed row height.
     */
    private fun createCell(context: Context): TextView {
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0, 0, 0, 0)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, position, data[position])
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel, hotDigits, colorHotBg, true)
            else -> bindSpecialRow(holder, "冷", colorColdLabel, coldDigits, colorColdBg, false)
        }
    }

    private fun bindDataRow(holder: ViewHolder, adapterPos: Int, item: PlData) {
        val density = holder.itemView.context.resources.displayMetrics.density
        // Issue font is the cell text size minus 1dp, never below 6px; for example, 14px at
        // density 2 gives 12px.
        val dataFontSize = (cellTextSizePx - 1f * density).coerceAtLeast(6f)

        holder.tvIssueNo.apply {
            // Shows the last two characters without leading zeros: an issue ending in "07" shows
            // "7", and one ending in "00" shows "0" through ifEmpty.
            val issueDisplay = item.issueNo.takeLast(2).trimStart('0').ifEmpty { "0" }
            fitText(this, issueDisplay, Color.parseColor("#333333"), dataFontSize, issueColumnWidthPx)
            typeface = Typeface.DEFAULT
            setBackgroundColor(Color.WHITE)
            setSafeForeground(android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        val nums = item.numbers
        val textSize = cellTextSizePx * 0.85f
        // A draw like 1,2,2,3,4 has four distinct digits against five entries, so all five numbers
        // take the duplicate color.
        val numColor = if (hasDuplicateDigit(nums)) colorNumDuplicate else colorNumNormal
        for (i in 0 until 5) {
            val tv = holder.tvNums[i]
            tv.text = nums[i].toString(); tv.setTextColor(numColor); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            tv.typeface = Typeface.DEFAULT_BOLD; tv.gravity = Gravity.CENTER; tv.includeFontPadding = false
            // Background is cleared and the border is drawn as a foreground, because
            // bindSpecialRow may have left a cell background on this recycled view.
            tv.background = null
            tv.setSafeForeground(android.graphics.drawable.GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, colorGrid) })
        }

        for (pos in 0 until 5) {
            val layout = holder.layouts[pos]
            val centerNum = nums[pos]
            val posColor = POSITION_BG_COLORS[pos]
            // Every cell resets its text, size, scale, typeface, tag and background, since the
            // holder may previously have shown a hit, a miss count or a special row.
            for (d in 0 until 10) {
                val tv = layout.getChildAt(d) as? TextView ?: continue
                val isFirstCol = (d == 0)
                if (d == centerNum) {
                    // Hit cell: the digit itself in the position color at full cell size, then
                    // narrowed by uniformScaleX. The "hit" tag marks it and is cleared on all
                    // other cells.
                    tv.textScaleX = 1f; tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx); tv.text = d.toString()
                    tv.setTextColor(POSITION_COLORS[pos]); tv.typeface = Typeface.DEFAULT_BOLD
                    tv.textScaleX = uniformScaleX; tv.tag = "hit"; tv.background = cellBg(posColor, isFirstCol)
                } else {
                    // Miss counts show only when enabled and when the row has an entry in missMap.
                    // More digits get a smaller font: a miss of 12 uses 50% of the cell text size,
                    // and 150 uses 38%.
                    if (showMissCount && adapterPos < missMap.size) {
                        val missNum = missMap[adapterPos][pos][d]
                        val digits = missNum.toString().length
                        val scaleFactor = when (digits) {
                            1 -> 0.68f
                            2 -> 0.50f
                            3 -> 0.38f
                            else -> 0.30f
                        }
                        tv.text = missNum.toString()
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * scaleFactor)
                        tv.setTextColor(Color.parseColor("#CCCCCC"))
                        tv.typeface = Typeface.DEFAULT
                        tv.textScaleX = 1f
                    } else {
                        tv.text = ""
                        tv.textScaleX = 1f
                    }
                    tv.typeface = Typeface.DEFAULT; tv.tag = null; tv.background = cellBg(posColor, isFirstCol)
                }
            }
        }

        val sum = nums.sum()
        // Span is max minus min; for example, 1,5,9,2,0 gives sum 17 and span 9. The ?: 0
        // fallbacks give 0 for an empty array.
        val span = (nums.maxOrNull() ?: 0) - (nums.minOrNull() ?: 0)
        holder.tvSum.apply {
            fitText(this, sum.toString(), Color.parseColor("#FF6D00"), cellTextSizePx * 0.85f, sumSpanColumnWidthPx)
            // isFirstCol = true reuses the dark left stripe to separate the sum and span columns.
            setBackground(cellBg(Color.WHITE, isFirstCol = true))
        }
        holder.tvSpan.apply {
            text = span.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            setTextColor(Color.parseColor("#FF9800")); typeface = Typeface.DEFAULT_BOLD
            setBackground(cellBg(Color.WHITE, isFirstCol = true))
        }
    }

    private fun bindSpecialRow(
        holder: ViewHolder,
        label: String,
        labelColor: Int,
        digits: IntArray,
        posColor: Int,
        isHot: Boolean
    ) {
        val bluePosBg = Color.parseColor("#FFF8E1")
        val density = holder.itemView.context.resources.displayMetrics.density
        val dataFontSize = (cellTextSizePx - 1f * density).coerceAtLeast(6f)
        val missBadgeColor = Color.parseColor(if (isHot) "#FF6D00" else "#0288D1")
        val lastDataRow = data.size - 1

        holder.tvIssueNo.apply {
            textScaleX = 1f
            text = label; setTextSize(TypedValue.COMPLEX_UNIT_PX, dataFontSize); setTextColor(labelColor); typeface = Typeface.DEFAULT_BOLD
            background = cellBg(bluePosBg, isFirstCol = false)
            // Removes the border foreground that a data row may have set on this recycled issue
            // cell.
            setSafeForeground(null)
        }

        // hotDigits and coldDigits are read at indices 0–4, so each needs at least five entries.
        for (i in 0 until 5) {
            val tv = holder.tvNums[i]
            tv.text = digits[i].toString(); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f); tv.setTextColor(labelColor)
            tv.typeface = Typeface.DEFAULT_BOLD; tv.gravity = Gravity.CENTER; tv.background = cellBg(bluePosBg, isFirstCol = (i == 0))
            tv.setSafeForeground(android.graphics.drawable.GradientDrawable().apply { setColor(Color.TRANSPARENT); setCornerRadius(4f) })
        }

        for (pos in 0 until 5) {
            val layout = holder.layouts[pos]
            val bgColor = POSITION_BG_COLORS[pos]
            for (d in 0 until 10) {
                val tv = layout.getChildAt(d) as? TextView ?: continue
                val isFirstCol = (d == 0)
                // The hot row shows how often digit d came at this position overall; the cold row
                // shows its current miss count, or 0 when there is no data.
                val count = if (isHot) posFreq[pos][d] else if (lastDataRow >= 0) missMap[lastDataRow][pos][d] else 0
                tv.background = cellBg(bgColor, isFirstCol)
                applyCountText(tv, count, missBadgeColor)
                tv.tag = null
            }
        }

        // Sum and span are blanked for the summary rows.
        holder.tvSum.apply { text = ""; background = cellBg(bluePosBg, isFirstCol = true) }
        holder.tvSpan.apply { text = ""; background = cellBg(bluePosBg, isFirstCol = true) }
    }

    /**
     * Picks a font size by magnitude: 72% of the cell text size for counts of 10 and above, 88%
     * below, never under 6px. It then narrows the text if its measured width exceeds 88% of the
     * cell width; for example, a 20px cell allows 17.6px, so text measuring 22px gets scale 0.8.
     */
    private fun applyCountText(tv: TextView, count: Int, color: Int) {
        tv.textScaleX = 1f
        val text = count.toString()
        val displaySizePx = if (count >= 10)
            (cellTextSizePx * 0.72f).coerceAtLeast(6f)
        else
            (cellTextSizePx * 0.88f).coerceAtLeast(6f)

        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, displaySizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.typeface = Typeface.DEFAULT_BOLD

        val measuredWidth = Paint().apply { textSize = displaySizePx }.measureText(text)
        val maxAllowedWidth = cellWidthPx * 0.88f
        tv.textScaleX = if (measuredWidth > maxAllowedWidth && measuredWidth > 0f)
            maxAllowedWidth / measuredWidth else 1f
    }

    /**
     * True when some digit repeats: the set drops duplicates, so five entries with four distinct
     * values give different sizes.
     */
    private fun hasDuplicateDigit(nums: IntArray) = nums.size != nums.toSet().size

    /**
     * Resets the scale first so a narrowed value from an earlier binding does not persist, then
     * compresses only when the measured width exceeds 85% of colW. For example, colW 40 allows
     * 34px, so text measuring 40px gets 0.85.
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, colW: Int) {
        tv.textScaleX = 1f; tv.text = text; tv.setTextColor(color); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val textWidth = Paint().apply { textSize = sizePx }.measureText(text)
        val maxWidth = colW * 0.85f
        if (textWidth > maxWidth && textWidth > 0f) tv.textScaleX = maxWidth / textWidth
    }

    /**
     * The callback is posted to the RecyclerView's message queue instead of being called directly,
     * so it runs after the current pass; it fires again on every attach.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.post {
            onDataChanged()
            Log.d(TAG, "✅ Adapter2 attached, items=$itemCount")
        }
    }

    /**
     * Caches the row's views once; tvNums and layouts are indexed 0–4 in the same position order
     * that the bind methods and POSITION_COLORS use.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutLotteryNums: LinearLayout = view.findViewById(R.id.layoutLotteryNums)
        val tvNums = arrayOf(
            view.findViewById<TextView>(R.id.tvNum1), view.findViewById<TextView>(R.id.tvNum2),
            view.findViewById<TextView>(R.id.tvNum3), view.findViewById<TextView>(R.id.tvNum4), view.findViewById<TextView>(R.id.tvNum5)
        )
        val layouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutWan),
            view.findViewById<LinearLayout>(R.id.layoutQian),
            view.findViewById<LinearLayout>(R.id.layoutBai),
            view.findViewById<LinearLayout>(R.id.layoutShi),
            view.findViewById<LinearLayout>(R.id.layoutGe)
        )
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
    }
}
