/*
 * Renders a lottery trend chart in a RecyclerView: one row per PlData record, followed by a hot
 * row and a cold row. Data rows show the last part of the issue number, the five drawn digits
 * (repeated digits in red), their sum and sum tail, and two grids of cells. In those grids, the
 * column equal to the sum (0..45) or the tail (0..9) is marked. Miss counts and the hit-cell text
 * scale factors are computed once at construction. onCreateViewHolder sizes the columns and adds
 * the grid cells once, then the bind methods restyle each cell on every bind so recycled rows do
 * not keep another row's look. onDataChanged runs once, after the adapter is attached.
 */
package com.example.zoushitu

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
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.PlData

/**
 * 排列五 走势图 Adapter
 *
 * ═══════════════════════════════════════════════════
 *  布局结构
 * ═══════════════════════════════════════════════════
 *  bin 0: 期号
 *  bin 1-5: 五位开奖号码，重复数字标红
 *  bin 7: 和值
 *  bin 8: 和值尾
 *  bin 9: 和值走势 46格(0-45)，背景白色
 *  bin 10: 和值尾走势 10格(0-9)，背景浅橙
 *  数据行之后追加 热 / 冷 两行
 * ═══════════════════════════════════════════════════
 */
class Pl5Adapter5(
    private val data: List<PlData>,
    private val hotDigits: IntArray,
    private val coldDigits: IntArray,
    private val hotSumValue: Int, private val coldSumValue: Int,
    private val hotSumTailValue: Int, private val coldSumTailValue: Int,
    // ──── 尺寸参数 ────
    private val cellTextSizePx: Float,
    private val sumCellWidthPx: Float,
    private val sumTailCellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val lotteryNumTotalWidthPx: Int,
    private val sumSumTailColumnWidthPx: Int,
    private val sumTrendWidthPx: Int,
    private val sumTailTrendWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<Pl5Adapter5.ViewHolder>() {

    /**
     * SUM_COLUMNS is 46 because five digits of 0..9 sum to at most 45, giving sums 0..45.
     * SUMTAIL_COLUMNS covers the last digit of that sum.
     */
    companion object { private const val TAG = "Pl5Adapter5"; private const val SUM_COLUMNS = 46; private const val SUMTAIL_COLUMNS = 10 }

    // ──── 颜色常量 ────
    private val sumTrendBgColor = Color.parseColor("#FFFFFF")       // 和值走势：白色
    private val sumTailTrendBgColor = Color.parseColor("#FFF8E1")   // 和值尾走势：浅橙
    private val colorDigitDefault = Color.BLACK
    private val colorDigitDuplicate = Color.parseColor("#D32F2F")
    private val colorNumNormal = Color.BLACK
    /**
     * Used for any drawn digit that appears more than once in the same record; digitCounts
     * supplies the counts.
     */
    private val colorNumDuplicate = Color.parseColor("#D32F2F")
    /**
     * Hot and cold backgrounds fill the five digit cells and the hit grid cell of their special
     * row, with white text on top.
     */
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorHotColdText = Color.WHITE
    /**
     * colorGrid is the 1px stroke on every cellBg cell; colorGridDark is the 1px left edge drawn
     * when darkLeft is true.
     */
    private val colorGrid = Color.parseColor("#CCCCCC")
    private val colorGridDark = Color.parseColor("#333333")

    // 遗漏数据
    private val sumMissMap: Array<IntArray> = computeSumMiss()
    /**
     * Both miss tables are built in declaration order from the constructor's data, indexed as
     * [row][value], and are never rebuilt, so a new list needs a new adapter.
     */
    private val sumTailMissMap: Array<IntArray> = computeSumTailMiss()

    /**
     * Assigned once in init from measured text widths and then applied to every hit cell of the
     * matching grid.
     */
    private val sumUniformScaleX: Float
    private val sumTailUniformScaleX: Float

    /**
     * Sets the scales so bold hit text fills about 85% of one cell. For example, a 20px sum cell
     * with "00" measuring 30px gives 20*0.85/30 ≈ 0.57. A 5px cell would give 0.14, which is
     * clamped up to 0.25.
     */
    init {
        val tp = Paint()
        tp.textSize = cellTextSizePx; tp.typeface = Typeface.DEFAULT_BOLD
        // The width of "0" stands for one digit, and "00" stands for the widest two-digit sum.
        val digitMaxWidth = tp.measureText("0")
        val sumMaxWidth = tp.measureText("00")
        sumUniformScaleX = (sumCellWidthPx * 0.85f / sumMaxWidth).coerceIn(0.25f, 2.0f)
        sumTailUniformScaleX = (sumTailCellWidthPx * 0.85f / digitMaxWidth).coerceIn(0.3f, 2.0f)
    }

    /**
     * For each row and each sum value 0..45, counts the rows since that value was last the row's
     * sum, looking back from the current index. A value not seen yet gets i + 1. Example with sums
     * 10, 12, 10: row 0 gives column 10 = 0 and all others 1. Row 1 gives column 12 = 0, column 10
     * = 1, and others 2. Row 2 gives column 10 = 0 and column 12 = 1.
     */
    private fun computeSumMiss(): Array<IntArray> {
        // With no data, the table is empty, so bindTrendRow's position < missData.size check fails
        // and miss text stays blank.
        if (data.isEmpty()) return emptyArray()
        val result = Array<IntArray>(data.size) { IntArray(0) }
        for (i in data.indices) result[i] = IntArray(SUM_COLUMNS)
        val lastAppearIdx = IntArray(SUM_COLUMNS) { -1 }
        for (i in data.indices) {
            val sv = data[i].numbers.sum()
            for (v in 0 until SUM_COLUMNS) {
                // A hit resets the count to zero and moves that value's last index forward, so
                // later rows measure from here.
                if (v == sv) { result[i][v] = 0; lastAppearIdx[v] = i }
                else result[i][v] = if (lastAppearIdx[v] >= 0) i - lastAppearIdx[v] else i + 1
            }
        }
        return result
    }

    /**
     * Uses the same miss counting as computeSumMiss, but on sum % 10. Sums 23 and 13 both hit
     * column 3.
     */
    private fun computeSumTailMiss(): Array<IntArray> {
        if (data.isEmpty()) return emptyArray()
        val result = Array<IntArray>(data.size) { IntArray(0) }
        for (i in data.indices) result[i] = IntArray(10)
        val lastAppearIdx = IntArray(10) { -1 }
        for (i in data.indices) {
            val stV = data[i].numbers.sum() % 10
            for (v in 0 until 10) {
                if (v == stV) { result[i][v] = 0; lastAppearIdx[v] = i }
                else result[i][v] = if (lastAppearIdx[v] >= 0) i - lastAppearIdx[v] else i + 1
            }
        }
        return result
    }

    private fun digitCounts(numbers: IntArray): IntArray {
        // Counts how often each digit appears. For [1,2,2,5,9], counts[2] = 2, so both 2s turn
        // red. A value outside 0..9 would index past the 10-slot array and throw.
        val counts = IntArray(10); for (n in numbers) counts[n]++; return counts
    }

    // ========== 创建统一样式的单元格背景（可选深色左边框）==========
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        // Each call builds new drawables, so cells never share a drawable instance.
        val bg = GradientDrawable(); bg.setColor(fill); bg.setStroke(1, colorGrid)
        // For darkLeft, a solid dark layer sits under the normal cell, and the cell is inset 1px
        // from the left. Only a 1px dark strip shows on the left edge.
        if (darkLeft) {
            val layers = LayerDrawable(arrayOf<Drawable>(GradientDrawable().apply { setColor(colorGridDark) }, bg))
            layers.setLayerInset(0, 0, 0, 0, 0)
            layers.setLayerInset(1, 1, 0, 0, 0)
            return layers as Drawable
        }
        return bg
    }

    /**
     * Two extra positions after the data: position data.size is the hot row and data.size + 1 is
     * the cold row. Empty data still yields these two rows.
     */
    override fun getItemCount() = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl5_row5, parent, false)
        // All rows share one layout and one view type, with fixed height rowHeightPx.
        itemView.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )

        // ============ bin 0: 期号 ============
        val tvIssueNo = itemView.findViewById<TextView>(R.id.tvIssueNo)
        // Fixed pixel widths with weight 0 stop the parent LinearLayout from sharing out extra
        // space, which keeps columns aligned with the header widths passed in. The cast requires
        // the parent to be a LinearLayout.
        val lp0 = tvIssueNo.layoutParams as LinearLayout.LayoutParams
        lp0.width = issueColumnWidthPx; lp0.weight = 0f
        tvIssueNo.setIncludeFontPadding(false)
        tvIssueNo.setPadding(0, 0, 0, 0); tvIssueNo.gravity = Gravity.CENTER

        // ============ bin 1-5: 开奖号码 ============
        val layoutNums = itemView.findViewById<LinearLayout>(R.id.layoutLotteryNums)
        val lpNums = layoutNums.layoutParams as LinearLayout.LayoutParams
        lpNums.width = lotteryNumTotalWidthPx; lpNums.weight = 0f

        // ============ bin 7: 和值 ============
        val tvSum = itemView.findViewById<TextView>(R.id.tvSum)
        val lpSum = tvSum.layoutParams as LinearLayout.LayoutParams
        lpSum.width = sumSumTailColumnWidthPx; lpSum.weight = 0f
        tvSum.setIncludeFontPadding(false); tvSum.setPadding(0, 0, 0, 0)
        tvSum.gravity = Gravity.CENTER

        // ============ bin 8: 和值尾 ============
        val tvSumTail = itemView.findViewById<TextView>(R.id.tvSumTail)
        val lpST = tvSumTail.layoutParams as LinearLayout.LayoutParams
        lpST.width = sumSumTailColumnWidthPx; lpST.weight = 0f
        tvSumTail.setIncludeFontPadding(false); tvSumTail.setPadding(0, 0, 0, 0)
        tvSumTail.gravity = Gravity.CENTER

        // ============ bin 9: 和值走势（46格 — 0~45）============
        val layoutSumTrend = itemView.findViewById<LinearLayout>(R.id.layoutSumTrend)
        val lpST2 = layoutSumTrend.layoutParams as LinearLayout.LayoutParams
        lpST2.width = sumTrendWidthPx; lpST2.weight = 0f
        // Clears any children from the layout so the trend container holds exactly SUM_COLUMNS
        // cells. bindTrendRow addresses cells by child index equal to the value.
        layoutSumTrend.removeAllViews()
        repeat(SUM_COLUMNS) { layoutSumTrend.addView(createCell(parent.context)) }

        // ============ bin 10: 和值尾走势（10格 — 0~9）============
        val layoutSumTailTrend = itemView.findViewById<LinearLayout>(R.id.layoutSumTailTrend)
        val lpSTT2 = layoutSumTailTrend.layoutParams as LinearLayout.LayoutParams
        lpSTT2.width = sumTailTrendWidthPx; lpSTT2.weight = 0f
        // Same as the sum grid: exactly SUMTAIL_COLUMNS children, so child index equals tail
        // value.
        layoutSumTailTrend.removeAllViews()
        repeat(SUMTAIL_COLUMNS) { layoutSumTailTrend.addView(createCell(parent.context)) }

        return ViewHolder(itemView)
    }

    /**
     * Width 0 with weight 1 splits the trend layout width evenly. For example, 460px across 46
     * cells gives 10px per cell.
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
            // Positions below data.size are records. The next two positions are the hot and cold
            // rows, matching getItemCount.
            position < data.size -> bindDataRow(holder, position, data[position])
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel, hotDigits, hotSumValue, hotSumTailValue, colorHotBg)
            else -> bindSpecialRow(holder, "冷", colorColdLabel, coldDigits, coldSumValue, coldSumTailValue, colorColdBg)
        }
    }

    // ═══════════════════════════════════════════════════
    //  数据行绑定（开奖数据行）
    // ═══════════════════════════════════════════════════
    private fun bindDataRow(holder: ViewHolder, position: Int, record: PlData) {
        val density = holder.itemView.context.resources.displayMetrics.density
        // Issue text is one dp smaller than the cell text, with a floor of 6px. At density 2 and
        // 14px, this gives 12px.
        val adjSize = (cellTextSizePx - 1f * density).coerceAtLeast(6f)
        val numbers = record.numbers
        val counts = digitCounts(numbers)

        // 和值 & 和值尾
        val numberSum = numbers.sum()
        val sumTail = numberSum % 10

        // bin 0: 期号
        val tvIssueNo = holder.tvIssueNo
        // Keeps the last two characters and strips leading zeros. "…05" shows "5", and "…00" trims
        // to empty and falls back to "0".
        val tail = record.issueNo.takeLast(2).trimStart('0').ifEmpty { "0" }
        fitText(tvIssueNo, tail, Color.parseColor("#333333"), adjSize, issueColumnWidthPx)
        tvIssueNo.setTypeface(null, Typeface.NORMAL)
        tvIssueNo.setBackgroundColor(Color.WHITE)
        // The special rows pass null here, so a data row must set its border again on every bind.
        tvIssueNo.setSafeForeground(GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA")) })

        // bin 1-5: 开奖号（重复数字标红）
        val fontSize = cellTextSizePx * 0.85f
        // Reads numbers[0..4]; a record with fewer than five numbers would throw here.
        for (idx in 0 until 5) {
            val value = numbers[idx]
            val color = if (counts[value] > 1) colorNumDuplicate else colorNumNormal
            val tv = holder.tvNums[idx]
            tv.text = value.toString()
            tv.setTextColor(color)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
            tv.setTypeface(null, Typeface.BOLD)
            tv.gravity = Gravity.CENTER
            tv.includeFontPadding = false
            // Special rows give these cells a coloured background, so data rows clear it and draw
            // the border through the foreground instead.
            tv.background = null
            tv.setSafeForeground(GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, colorGrid) })
        }

        // bin 7: 和值
        val tvSum = holder.tvSum
        // Sums have up to two digits, so fitText may shrink them horizontally to fit the column.
        fitText(tvSum, numberSum.toString(), Color.parseColor("#FF6D00"), cellTextSizePx * 0.85f, sumSumTailColumnWidthPx)
        tvSum.background = cellBg(Color.WHITE, darkLeft = true)

        // bin 8: 和值尾
        val tvSumTail = holder.tvSumTail
        // The tail is always one digit, so it is set directly without fitText scaling.
        tvSumTail.text = sumTail.toString()
        tvSumTail.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tvSumTail.setTextColor(Color.parseColor("#FF9800"))
        tvSumTail.setTypeface(null, Typeface.BOLD)
        tvSumTail.background = cellBg(Color.WHITE, darkLeft = true)

        // bin 9: 和值走势 (46格，0~45)
        bindTrendRow(
            holder.layoutSumTrend, numberSum, SUM_COLUMNS,
            sumTrendBgColor, "sum_hit", sumUniformScaleX, position, sumMissMap
        )

        // bin 10: 和值尾走势 (10格，0~9)
        bindTrendRow(
            holder.layoutSumTailTrend, sumTail, SUMTAIL_COLUMNS,
            sumTailTrendBgColor, "sumtail_hit", sumTailUniformScaleX, position, sumTailMissMap
        )
    }

    // ═══════════════════════════════════════════════════
    //  走势行通用绑定（和值走势 / 和值尾走势）
    //  命中列显示数值
    //  其他列按需显示遗漏数字（位数越多字号越小）
    // ═══════════════════════════════════════════════════
    private fun bindTrendRow(
        layout: LinearLayout, hitValue: Int, totalCols: Int, bgColor: Int,
        hitTag: String, scaleX: Float, position: Int, missData: Array<IntArray>
    ) {
        // Walks the columns by child index. Any child that is not a TextView is skipped.
        for (col in 0 until totalCols) {
            val cell = layout.getChildAt(col) as? TextView ?: continue
            val isFirstCol = (col == 0)
            // The hit column is the one whose index equals the value. A value outside
            // 0..totalCols-1 marks no column.
            if (col == hitValue) {
                cell.setTextScaleX(1.0f)
                cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                cell.text = col.toString()
                cell.setTextColor(colorDigitDefault)
                cell.setTypeface(null, Typeface.BOLD)
                // Scale is reset to 1 and then set to the precomputed value, so a scale from the
                // cell's previous use does not carry over.
                cell.setTextScaleX(scaleX)
                // Only hit cells carry this tag. Every other branch sets it to null, so the tag
                // reflects the current bind.
                cell.tag = hitTag
                cell.background = cellBg(bgColor, darkLeft = isFirstCol)
            } else if (showMissCount && position < missData.size) {
                // 显示遗漏数，位数越多字号越小
                val missVal = missData[position][col]
                // Longer miss numbers get smaller text. A miss of 12 has length 2, giving 0.50, so
                // 14px becomes 7px.
                val missText = missVal.toString()
                val scaleFactor = when (missText.length) {
                    1 -> 0.68f
                    2 -> 0.50f
                    3 -> 0.38f
                    else -> 0.30f
                }
                cell.text = missText
                cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * scaleFactor)
                cell.setTextColor(Color.parseColor("#CCCCCC"))
                cell.setTypeface(null, Typeface.NORMAL)
                // A recycled cell may have been a scaled hit cell, so scale and tag are reset
                // here.
                cell.setTextScaleX(1.0f)
                cell.tag = null
                cell.background = cellBg(bgColor, darkLeft = isFirstCol)
            } else {
                // Reached when miss counts are off or no miss row exists for this position. The
                // cell shows only its background.
                cell.text = ""
                cell.setTextScaleX(1.0f)
                cell.setTypeface(null, Typeface.NORMAL)
                cell.tag = null
                cell.background = cellBg(bgColor, darkLeft = isFirstCol)
            }
        }
    }

    // ═══════════════════════════════════════════════════
    //  特殊行通用绑定（热/冷）
    // ═══════════════════════════════════════════════════
    private fun bindSpecialRow(holder: ViewHolder, label: String, labelColor: Int,
                                digits: IntArray, sumVal: Int, sumTailVal: Int, highlightBg: Int) {
        // Same colour value as sumTailTrendBgColor. It fills the label cell and the blank sum
        // cells of the hot and cold rows.
        val specialBg = Color.parseColor("#FFF8E1")
        val density = holder.itemView.context.resources.displayMetrics.density
        val adjSize = (cellTextSizePx - 1f * density).coerceAtLeast(6f)

        // bin 0: 标签
        val tvIssueNo = holder.tvIssueNo
        // A data row may have shrunk this cell via fitText, so the scale is reset before the label
        // is shown.
        tvIssueNo.textScaleX = 1f
        tvIssueNo.text = label
        tvIssueNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, adjSize)
        tvIssueNo.setTextColor(labelColor)
        tvIssueNo.setTypeface(null, Typeface.BOLD)
        tvIssueNo.background = cellBg(specialBg)
        // Clears the border foreground set by data rows; the special row's border comes from
        // cellBg instead.
        tvIssueNo.setSafeForeground(null)

        // bin 1-5: 热冷号码（高亮背景白字）
        for (i in 0 until 5) {
            val tv = holder.tvNums[i]
            // Reads digits[0..4], so hotDigits and coldDigits need at least five entries.
            tv.text = digits[i].toString()
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            tv.setTextColor(colorHotColdText)
            tv.setTypeface(null, Typeface.BOLD)
            tv.gravity = Gravity.CENTER
            tv.includeFontPadding = false
            // Only the first digit cell gets the dark left edge, starting the digit block.
            tv.background = cellBg(highlightBg, darkLeft = (i == 0))
            tv.setSafeForeground(null)
        }

        // bin 7: 热冷和值
        val tvSum = holder.tvSum
        // Sum and tail text are blanked. The special row's sum values appear only as the
        // highlighted grid cells.
        tvSum.text = ""
        tvSum.background = cellBg(specialBg, darkLeft = true)

        // bin 8: 热冷和值尾
        val tvSumTail = holder.tvSumTail
        tvSumTail.text = ""
        tvSumTail.background = cellBg(specialBg, darkLeft = true)

        // bin 9: 热冷和值走势
        bindSpecialTrendRow(holder.layoutSumTrend, sumVal, SUM_COLUMNS, sumTrendBgColor, highlightBg, sumUniformScaleX)

        // bin 10: 热冷和值尾走势
        bindSpecialTrendRow(holder.layoutSumTailTrend, sumTailVal, SUMTAIL_COLUMNS, sumTailTrendBgColor, highlightBg, sumTailUniformScaleX)
    }

    /**
     * Like bindTrendRow, but with no miss counts and no tag. The hit cell uses the hot or cold
     * colour with white text, and all other cells show only the grid background.
     */
    private fun bindSpecialTrendRow(
        layout: LinearLayout, hitValue: Int, totalCols: Int, bgColor: Int,
        highlightBg: Int, scaleX: Float
    ) {
        for (col in 0 until totalCols) {
            val cell = layout.getChildAt(col) as? TextView ?: continue
            val isFirstCol = (col == 0)
            if (col == hitValue) {
                cell.setTextScaleX(1.0f)
                cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                cell.text = col.toString()
                cell.setTextColor(colorHotColdText)
                cell.setTypeface(null, Typeface.BOLD)
                cell.setTextScaleX(scaleX)
                cell.tag = null
                cell.background = cellBg(highlightBg, darkLeft = isFirstCol)
            } else {
                cell.text = ""
                cell.setTextScaleX(1.0f)
                cell.setTypeface(null, Typeface.NORMAL)
                cell.tag = null
                cell.background = cellBg(bgColor, darkLeft = isFirstCol)
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // post runs the callback later on the UI thread, after the current attach pass has
        // finished.
        recyclerView.post {
            onDataChanged.invoke()
            Log.d(TAG, "✅ Adapter5 attached, items=$itemCount")
        }
    }

    // ========== 文字缩放工具 ==========
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        // Scale is reset first so a shrink from the view's previous text does not carry over.
        tv.setTextScaleX(1f); tv.text = text; tv.setTextColor(color); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        // Measures with the default typeface at sizePx, not the TextView's own Paint.
        val tp = Paint(); tp.textSize = sizePx
        val textWidth = tp.measureText(text)
        val maxTextWidth = columnWidthPx * 0.85f
        // For a 40px column, text may take 34px. A 50px text gets scale 34/50 = 0.68, while
        // shorter text keeps scale 1. The textWidth > 0 check prevents division by zero.
        if (textWidth > maxTextWidth && textWidth > 0) tv.setTextScaleX(maxTextWidth / textWidth)
    }

    /**
     * Caches view lookups once per row view, so binds do not call findViewById.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvIssueNo: TextView = itemView.findViewById(R.id.tvIssueNo)
        val layoutLotteryNums: LinearLayout = itemView.findViewById(R.id.layoutLotteryNums)
        /**
         * tvNum1..tvNum5 map in order to numbers[0..4] in data rows and digits[0..4] in the
         * special rows.
         */
        val tvNums: Array<TextView> = arrayOf(
            itemView.findViewById(R.id.tvNum1),
            itemView.findViewById(R.id.tvNum2),
            itemView.findViewById(R.id.tvNum3),
            itemView.findViewById(R.id.tvNum4),
            itemView.findViewById(R.id.tvNum5)
        )
        val tvSum: TextView = itemView.findViewById(R.id.tvSum)
        val tvSumTail: TextView = itemView.findViewById(R.id.tvSumTail)
        /**
         * Each grid's children were added in onCreateViewHolder, so child index is the value shown
         * in that column.
         */
        val layoutSumTrend: LinearLayout = itemView.findViewById(R.id.layoutSumTrend)
        val layoutSumTailTrend: LinearLayout = itemView.findViewById(R.id.layoutSumTailTrend)
    }
}
