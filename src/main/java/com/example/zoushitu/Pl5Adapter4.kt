/*
 * Renders a lottery trend table: one row per PlData draw, then two summary rows built from the hot
 * and the cold constructor values. At construction it precomputes a miss count for every draw and
 * every sum column (0–45) and span column (0–9). An init block measures bold text to get a
 * horizontal text scale for the trend cells. onCreateViewHolder fixes the column widths and fills
 * each trend strip with one TextView per column, and the bind methods find those cells by child
 * index. onBindViewHolder picks the data-row or summary-row binder by position, and every binder
 * restores all cell state because holders are recycled between the two row kinds.
 */
package com.example.zoushitu

import android.annotation.SuppressLint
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
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.PlData

/**
 * All widths and the text size are in pixels. showMissCount decides whether non-hit trend cells
 * show miss counts or stay blank, and onDataChanged runs once after the adapter is attached.
 */
class Pl5Adapter4(
    private val data: List<PlData>,
    private val hotDigits: IntArray,
    private val coldDigits: IntArray,
    private val hotSumValue: Int,
    private val coldSumValue: Int,
    private val hotSpanValue: Int,
    private val coldSpanValue: Int,
    private val cellTextSizePx: Float,
    private val sumCellWidthPx: Float,
    private val spanCellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val lotteryNumTotalWidthPx: Int,
    private val sumSpanColumnWidthPx: Int,
    private val sumTrendWidthPx: Int,
    private val spanTrendWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<Pl5Adapter4.ViewHolder>() {

    companion object {
        private const val TAG = "Pl5Adapter4"
        /**
         * 46 columns cover sums 0..45, the range of five digits 0..9, and 10 columns cover spans
         * 0..9.
         */
        private const val SUM_COLUMNS = 46
        private const val SPAN_COLUMNS = 10
    }

    private val sumTrendBgColor = Color.parseColor("#FFFFFF")
    private val spanTrendBgColor = Color.parseColor("#FFF8E1")
    private val colorDigitDefault = Color.BLACK
    private val colorDigitDuplicate = Color.parseColor("#D32F2F")
    private val colorNumNormal = Color.BLACK
    private val colorNumDuplicate = Color.parseColor("#D32F2F")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorHotColdText = Color.WHITE
    private val colorGrid = Color.parseColor("#CCCCCC")
    private val colorGridDark = Color.parseColor("#333333")

    /**
     * Row r, column c holds 0 when that draw hits c, otherwise the number of rows since c was last
     * hit, or r+1 if c has not been hit yet. These initializers run before the init block below,
     * in declaration order.
     */
    private val sumMissMap: Array<IntArray> = computeSumMiss()
    private val spanMissMap: Array<IntArray> = computeSpanMiss()

    // Pre-compute safe uniform scaleX for sum/span cells.
    // Use "00" for sum (stable across 0-45) and "0" for span (widest single char).
    private val sumUniformScaleX: Float
    private val spanUniformScaleX: Float

    /**
     * Scale factor = (85% of cell width) / (measured width of the sample text), clamped. Example:
     * if "00" measures 20px and sumCellWidthPx is 15, the target is 12.75 and the scale is 0.6375.
     */
    init {
        val p = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val maxSumChar = "00"
        val maxSpanChar = "0"
        val sumW = p.measureText(maxSumChar)
        val spanW = p.measureText(maxSpanChar)
        val targetW = sumCellWidthPx * 0.85f
        sumUniformScaleX = (targetW / sumW).coerceIn(0.25f, 2.0f)
        val spanTargetW = spanCellWidthPx * 0.85f
        spanUniformScaleX = (spanTargetW / spanW).coerceIn(0.3f, 2.0f)
    }

    /**
     * Trace for sums 10, 12, 10: column 10 gives 0, 1, 0; column 12 gives 1, 0, 1; an untouched
     * column gives 1, 2, 3. A sum outside 0..45 hits no column, so every column keeps counting.
     */
    private fun computeSumMiss(): Array<IntArray> {
        if (data.isEmpty()) return Array(0) { IntArray(SUM_COLUMNS) }
        val miss = Array(data.size) { IntArray(SUM_COLUMNS) }
        val lastHit = IntArray(SUM_COLUMNS) { -1 }
        for (rowIdx in data.indices) {
            val s = data[rowIdx].numbers.sum()
            for (col in 0 until SUM_COLUMNS) {
                if (col == s) { miss[rowIdx][col] = 0; lastHit[col] = rowIdx }
                else { val l = lastHit[col]; miss[rowIdx][col] = if (l >= 0) rowIdx - l else rowIdx + 1 }
            }
        }
        return miss
    }

    /**
     * The same miss logic as computeSumMiss, keyed on span = max − min. An empty numbers array
     * gives a span of 0, which hits column 0.
     */
    private fun computeSpanMiss(): Array<IntArray> {
        if (data.isEmpty()) return Array(0) { IntArray(SPAN_COLUMNS) }
        val miss = Array(data.size) { IntArray(SPAN_COLUMNS) }
        val lastHit = IntArray(SPAN_COLUMNS) { -1 }
        for (rowIdx in data.indices) {
            val nums = data[rowIdx].numbers
            val s = (nums.maxOrNull() ?: 0) - (nums.minOrNull() ?: 0)
            for (col in 0 until SPAN_COLUMNS) {
                if (col == s) { miss[rowIdx][col] = 0; lastHit[col] = rowIdx }
                else { val l = lastHit[col]; miss[rowIdx][col] = if (l >= 0) rowIdx - l else rowIdx + 1 }
            }
        }
        return miss
    }

    /**
     * Tallies how often each digit occurs. Example: 3,3,5,0,1 gives m[3]=2. Digits must be 0..9,
     * or the index throws.
     */
    private fun digitCounts(nums: IntArray): IntArray { val m = IntArray(10); for (d in nums) m[d]++; return m }

    /**
     * Builds a new drawable on every call: a fill with a 1px grey stroke. With darkStart, the
     * filled layer is inset 1px from the left, so the dark layer beneath shows as a thicker left
     * divider.
     */
    private fun cellBg(color: Int, darkStart: Boolean = false): Drawable {
        val gd = GradientDrawable().apply { setColor(color); setStroke(1, colorGrid) }
        return if (darkStart) {
            val dark = GradientDrawable().apply { setColor(colorGridDark) }
            // Dark layer shows through as a 1px left border under the inset cell.
            val ld = LayerDrawable(arrayOf<Drawable>(dark, gd))
            ld.setLayerInset(0, 0, 0, 0, 0)
            ld.setLayerInset(1, 1, 0, 0, 0)
            ld
        } else gd
    }

    /**
     * Two extra positions for the hot and cold summary rows after the draws.
     */
    override fun getItemCount() = data.size + 2

    /**
     * Cells are configured once per holder here. Fixed widths use weight 0 so the LinearLayout
     * honours them. Each layout param cast assumes the layout's parent is a LinearLayout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pl5_row4, parent, false)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)
        val ctx = parent.context

        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = issueColumnWidthPx; lp.weight = 0f
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        view.findViewById<LinearLayout>(R.id.layoutLotteryNums).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = lotteryNumTotalWidthPx; lp.weight = 0f
        }

        view.findViewById<TextView>(R.id.tvSum).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = sumSpanColumnWidthPx; lp.weight = 0f
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        view.findViewById<TextView>(R.id.tvSpan).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = sumSpanColumnWidthPx; lp.weight = 0f
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        view.findViewById<LinearLayout>(R.id.layoutSumTrend).apply {
            val lp = layoutParams as LinearLayout.LayoutParams; lp.width = sumTrendWidthPx; lp.weight = 0f
            // Inflated children are cleared so that child index i is exactly trend column i, which
            // the bind methods rely on.
            removeAllViews()
            for (i in 0 until SUM_COLUMNS)
                addView(TextView(ctx).apply {
                    // Width 0 with weight 1 splits the strip evenly. Example: a 460px sum strip
                    // gives 10px per column.
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
                    includeFontPadding = false; setPadding(0, 0, 0, 0)
                })
        }

        view.findViewById<LinearLayout>(R.id.layoutSpanTrend).apply {
            val lp = layoutParams as LinearLayout.LayoutParams; lp.width = spanTrendWidthPx; lp.weight = 0f
            removeAllViews()
            for (i in 0 until SPAN_COLUMNS)
                addView(TextView(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
                    includeFontPadding = false; setPadding(0, 0, 0, 0)
                })
        }

        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Example with 3 draws: positions 0..2 are draws, 3 is the hot row and 4 is the cold row.
        if (position < data.size) bindDataRow(holder, position, data[position])
        else if (position == data.size) bindSpecialRow(holder, "热", colorHotLabel, hotDigits, hotSumValue, hotSpanValue, colorHotBg)
        else bindSpecialRow(holder, "冷", colorColdLabel, coldDigits, coldSumValue, coldSpanValue, colorColdBg)
    }

    @SuppressLint("SetTextI18n")
    private fun bindDataRow(holder: ViewHolder, position: Int, d: PlData) {
        val metrics = holder.itemView.context.resources.displayMetrics

        // Reduce 1dp from base size, with a 6px floor
        val smallDp = 1f
        // Despite the name, baseDp is in pixels: the text size minus one dp. Example: 30px at
        // density 2 gives 28px, and the result never drops below 6px.
        val baseDp = (cellTextSizePx - metrics.density * smallDp).coerceAtLeast(6f)

        val nums = d.numbers
        val counts = digitCounts(nums)
        val sumVal = nums.sum()
        val spanVal = (nums.maxOrNull() ?: 0) - (nums.minOrNull() ?: 0)

        // 期号列：统一与基准尺寸一致
        holder.tvIssueNo.apply {
            setTypeface(null, Typeface.NORMAL)
            // Shows the last two characters with leading zeros stripped: "…15" → "15", "…05" →
            // "5", "…00" → "0" through ifEmpty.
            fitText(this, d.issueNo.takeLast(2).trimStart('0').ifEmpty { "0" }, Color.parseColor("#333333"), baseDp, issueColumnWidthPx)
            setBackgroundColor(Color.WHITE)
            // The border is drawn as a foreground because bindSpecialRow clears it, so a recycled
            // holder must get it back here.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // 号码1~5：统一与基准尺寸一致 = cellTextSizePx*0.85
        val uniformNumSize = cellTextSizePx * 0.85f
        for (i in 0 until 5) {
            // A digit that appears more than once in the draw is shown red at every occurrence.
            val isDupNum = counts[nums[i]] > 1
            holder.tvNums[i].apply {
                text = nums[i].toString(); setTextColor(if (isDupNum) colorNumDuplicate else colorNumNormal)
                // Use exact pixel setter for consistent rendering with base row
                setTextSize(TypedValue.COMPLEX_UNIT_PX, uniformNumSize)
                setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER
                includeFontPadding = false
                // Clears the coloured cell background left by a summary row.
                background = null
                setSafeForeground(GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, colorGrid) })
            }
        }

        // 直和列：统一与号码尺寸一致 = cellTextSizePx*0.85
        holder.tvSum.apply {
            // Sum text is compressed by fitText only if it is wider than 85% of the column.
            fitText(this, sumVal.toString(), Color.parseColor("#FF6D00"), cellTextSizePx * 0.85f, sumSpanColumnWidthPx)
            setBackground(cellBg(Color.WHITE, darkStart = true))
        }

        holder.tvSpan.apply {
            // Span text is drawn at the full cell size, not the 0.85 size used for the sum.
            text = spanVal.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx); setTextColor(Color.parseColor("#FF9800"))
            setTypeface(null, Typeface.BOLD)
            setBackground(cellBg(Color.WHITE, darkStart = true))
        }

        // 直和走势
        bindTrendRow(holder.layoutSumTrend, sumVal, SUM_COLUMNS,
            sumTrendBgColor, "sum_hit", sumUniformScaleX,
            position, sumMissMap)

        // 跨度走势
        bindTrendRow(holder.layoutSpanTrend, spanVal, SPAN_COLUMNS,
            spanTrendBgColor, "span_hit", spanUniformScaleX,
            position, spanMissMap)
    }

    /**
     * For each column, the hit column shows its own number in bold at the precomputed scale. Other
     * columns show a grey miss count or nothing. Text, scale, typeface, tag and background are set
     * on every path so that no state leaks from a previous binding.
     */
    @SuppressLint("SetTextI18n")
    private fun bindTrendRow(
        layout: LinearLayout,
        hitValue: Int,
        totalCols: Int,
        bgColor: Int,
        hitTag: String,
        scaleX: Float,
        position: Int,
        missData: Array<IntArray>
    ) {
        for (i in 0 until totalCols) {
            // Any child that is not a TextView is skipped.
            val tv = layout.getChildAt(i) as? TextView ?: continue
            val bgDarkStart = (i == 0)
            if (i == hitValue) {
                // 中奖列：不显示遗漏值
                tv.apply {
                    setTextScaleX(1f)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    text = i.toString()
                    setTextColor(colorDigitDefault)
                    setTypeface(null, Typeface.BOLD)
                    textScaleX = scaleX
                    // The tag marks the hit cell with the given string, and non-hit cells are
                    // reset to null.
                    tag = hitTag
                    setBackground(cellBg(bgColor, bgDarkStart))
                }
            } else {
                // 非中奖列：根据数据位数动态缩放字号
                if (showMissCount && position < missData.size) {
                    val missVal = missData[position][i]
                    val ms = missVal.toString()
                    // Longer numbers get smaller text. With a 30px base, a miss of 7 → 20.4px, 23
                    // → 15px, 123 → 11.4px, and 4+ digits → 9px.
                    val sizeRatio = when (ms.length) {
                        1 -> 0.68f
                        2 -> 0.50f
                        3 -> 0.38f
                        else -> 0.30f
                    }
                    tv.apply {
                        text = ms
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * sizeRatio)
                        setTextColor(Color.parseColor("#CCCCCC"))
                        setTypeface(null, Typeface.NORMAL)
                        textScaleX = 1f
                    }
                } else {
                    tv.apply {
                        text = ""
                        textScaleX = 1f
                    }
                }
                tv.apply {
                    setTypeface(null, Typeface.NORMAL)
                    tag = null
                    setBackground(cellBg(bgColor, bgDarkStart))
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindSpecialRow(holder: ViewHolder, label: String, labelColor: Int, digits: IntArray, sumVal: Int, spanVal: Int, highlightBg: Int) {
        val cellBgColor = Color.parseColor("#FFF8E1")
        // Reduced base size for the row label
        val metrics = holder.itemView.context.resources.displayMetrics
        val smallDp = 1f
        val specialBaseDp = (cellTextSizePx - metrics.density * smallDp).coerceAtLeast(6f)
        holder.tvIssueNo.apply {
            textScaleX = 1f
            text = label; setTextSize(TypedValue.COMPLEX_UNIT_PX, specialBaseDp); setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD); setBackground(cellBg(cellBgColor))
            // Removes the border foregrounds that data rows attach.
            setSafeForeground(null)
        }
        for (i in 0 until 5) {
            holder.tvNums[i].apply {
                text = digits[i].toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
                setTextColor(colorHotColdText); setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER; includeFontPadding = false; setBackground(cellBg(highlightBg, darkStart = (i == 0)))
                setSafeForeground(null)
            }
        }
        holder.tvSum.apply {
            text = ""; setBackground(cellBg(cellBgColor, darkStart = true))
        }
        holder.tvSpan.apply {
            text = ""; setBackground(cellBg(cellBgColor, darkStart = true))
        }
        bindSpecialTrendRow(holder.layoutSumTrend, sumVal, SUM_COLUMNS, sumTrendBgColor, highlightBg, sumUniformScaleX)
        bindSpecialTrendRow(holder.layoutSpanTrend, spanVal, SPAN_COLUMNS, spanTrendBgColor, highlightBg, spanUniformScaleX)
    }

    @SuppressLint("SetTextI18n")
    private fun bindSpecialTrendRow(layout: LinearLayout, hitValue: Int, totalCols: Int, bgColor: Int, highlightBg: Int, scaleX: Float) {
        for (i in 0 until totalCols) {
            val tv = layout.getChildAt(i) as? TextView ?: continue
            val bgDarkStart = (i == 0)
            if (i == hitValue) {
                tv.apply {
                    setTextScaleX(1f)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    text = i.toString()
                    setTextColor(colorHotColdText)
                    setTypeface(null, Typeface.BOLD)
                    textScaleX = scaleX
                    tag = null
                    setBackground(cellBg(highlightBg, bgDarkStart))
                }
            } else {
                tv.apply {
                    text = ""
                    textScaleX = 1f
                    setTypeface(null, Typeface.NORMAL)
                    tag = null
                    setBackground(cellBg(bgColor, bgDarkStart))
                }
            }
        }
    }

    /**
     * Resets the scale, applies the text and size, then squeezes horizontally only on overflow.
     * Example: text measuring 40px in a 40px column targets 34px, so the scale is 0.85. The tw > 0
     * check avoids dividing by zero for empty text.
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.setTextScaleX(1f); tv.setText(text); tv.setTextColor(color); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val t = Paint().apply { textSize = sizePx }
        val tw = t.measureText(text); val target = columnWidthPx * 0.85f
        if (tw > target && tw > 0f) tv.setTextScaleX(target / tw)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Posting defers the callback until the RecyclerView's queued work runs, after attachment
        // returns. The logged count includes the two summary rows.
        recyclerView.post { onDataChanged(); Log.d(TAG, "✅ Adapter4 attached, items=${itemCount}") }
    }

    /**
     * Looks up each view once per holder. tvNums is ordered tvNum1..tvNum5 to match digit index i.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutLotteryNums: LinearLayout = view.findViewById(R.id.layoutLotteryNums)
        val tvNums = arrayOf(view.findViewById<TextView>(R.id.tvNum1), view.findViewById(R.id.tvNum2), view.findViewById(R.id.tvNum3), view.findViewById(R.id.tvNum4), view.findViewById(R.id.tvNum5))
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
        val layoutSumTrend: LinearLayout = view.findViewById(R.id.layoutSumTrend)
        val layoutSpanTrend: LinearLayout = view.findViewById(R.id.layoutSpanTrend)
    }
}
