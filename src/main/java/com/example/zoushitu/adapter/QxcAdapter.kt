/*
 * Draws a digit trend grid in a RecyclerView: one row per QxcData entry, then two summary rows
 * drawn from hotMatrix and coldMatrix. Construction measures text to get horizontal scale factors,
 * then precomputes for each of seven positions, each row and each digit how many rows have passed
 * since that digit last appeared there. onCreateViewHolder builds one TextView cell per possible
 * digit in seven LinearLayouts, and binding restyles those cells by child index. A cell's child
 * index equals its digit. Cells are recycled between data rows and summary rows, so every styling
 * path first resets textScaleX before setting text.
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
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.QxcData

/**
 * hotMatrix and coldMatrix are read as [position][digit] counts; missing entries show as zero.
 * onDataChanged runs after the adapter is attached to a RecyclerView.
 */
class QxcAdapter(
    private val data: List<QxcData>,
    private val hotMatrix: Array<IntArray>,
    private val coldMatrix: Array<IntArray>,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<QxcAdapter.ViewHolder>() {

    companion object {
        private const val TAG = "QxcTrendAdapter"

        const val COLOR_BORDER = "#CCCCCC"
        const val COLOR_WHITE_BG = "#FFFFFF"
        const val COLOR_BLUE_BG = "#E3F2FD"
        const val COLOR_PURPLE_BG = "#F3E5F5"

        /**
         * Text color of the hit digit, indexed by position 0..6.
         */
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), // Pos 1
            Color.parseColor("#1976D2"), // Pos 2
            Color.parseColor("#388E3C"), // Pos 3
            Color.parseColor("#F57C00"), // Pos 4
            Color.parseColor("#7B1FA2"), // Pos 5
            Color.parseColor("#E91E63"), // Pos 6
            Color.parseColor("#FF6F00")  // Pos 7
        )

        /**
         * Background fill for each position's cells, alternating white and blue, with purple for
         * the seventh position.
         */
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor(COLOR_WHITE_BG), // 1 白
            Color.parseColor(COLOR_BLUE_BG), // 2 蓝
            Color.parseColor(COLOR_WHITE_BG), // 3 白
            Color.parseColor(COLOR_BLUE_BG), // 4 蓝
            Color.parseColor(COLOR_WHITE_BG), // 5 白
            Color.parseColor(COLOR_BLUE_BG), // 6 蓝
            Color.parseColor(COLOR_PURPLE_BG) // 7 紫
        )

        // 位号 → 最大数字
        val MAX_DIGITS = intArrayOf(9, 9, 9, 9, 9, 9, 14)
    }

    /**
     * Stroke color for every cell border drawn by cellBg.
     */
    private val colorGrid = Color.parseColor(COLOR_BORDER)
    /**
     * Fills the 1px left edge that cellBg draws on each position's digit-0 cell.
     */
    private val colorGridDark = Color.parseColor("#333333")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorHotColdText = Color.WHITE
    /**
     * Gray used both for miss counts and for zero counts in the summary rows.
     */
    private val colorMiss = Color.parseColor("#CCCCCC")

    /**
     * Horizontal scale that makes a single bold digit fill 95% of a cell, clamped to 0.3..2.0. For
     * example, if cellWidthPx is 20 and "0" measures 10px, fit is 19 and the scale is 1.9.
     */
    private val uniformScaleX: Float
    /**
     * Same idea measured on "14", the widest label position 7 can show. If "14" measures 20px in a
     * 20px cell, the scale is 19/20 = 0.95.
     */
    private val doubleDigitScaleX: Float
    /**
     * Indexed [position][row][digit]; the digit dimension is MAX_DIGITS[pos] + 1, so it is 10 or
     * 15 wide.
     */
    private val posMiss: Array<Array<IntArray>>

    init {
        val p = Paint()
        p.textSize = cellTextSizePx
        p.typeface = android.graphics.Typeface.DEFAULT_BOLD
        val oneDigit = p.measureText("0")
        val twoDigit = p.measureText("14")
        val fit = cellWidthPx * 0.95f
        uniformScaleX = (fit / oneDigit).coerceIn(0.3f, 2.0f)
        doubleDigitScaleX = (fit / twoDigit).coerceIn(0.3f, 2.0f)
        posMiss = Array(7) { pos ->
            Array(data.size) { IntArray(MAX_DIGITS[pos] + 1) }
        }
        // Must run after posMiss is allocated, because it writes into every slot.
        computeMissCounts()
    }

    /**
     * For each position and digit, walks the rows in list order, resetting the streak to 0 on a
     * hit row and adding 1 otherwise. Example: digit 3 at position 0 with numbers[0] = 3, 5, 7, 3
     * gives 0, 1, 2, 0. Rows before the first hit count up from 1. Each item's numbers needs at
     * least seven entries.
     */
    private fun computeMissCounts() {
        for (pos in 0 until 7) {
            val maxDigit = MAX_DIGITS[pos]
            for (digit in 0..maxDigit) {
                var miss = 0
                for (row in data.indices) {
                    if (data[row].numbers[pos] == digit) {
                        miss = 0
                    } else {
                        miss++
                    }
                    posMiss[pos][row][digit] = miss
                }
            }
        }
    }

    /**
     * Two extra rows follow the data: the hot row, then the cold row.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_qxc_row, parent, false)

        // Forces a fixed row height, replacing whatever the inflated layout declared.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )

        // The issue column gets a fixed pixel width and weight 0, so only the seven digit layouts
        // share the remaining width.
        val tvIssueNo = view.findViewById<TextView>(R.id.tvIssueNo).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = issueColumnWidthPx
            lp.weight = 0f
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        val context = parent.context
        val layouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layout1),
            view.findViewById<LinearLayout>(R.id.layout2),
            view.findViewById<LinearLayout>(R.id.layout3),
            view.findViewById<LinearLayout>(R.id.layout4),
            view.findViewById<LinearLayout>(R.id.layout5),
            view.findViewById<LinearLayout>(R.id.layout6),
            view.findViewById<LinearLayout>(R.id.layout7)
        )

        // globalIndex counts from 1. Giving each layout a weight equal to its cell count (15 or
        // 10), while each cell has weight 1, makes every cell the same width. That shared width is
        // why a single cellWidthPx serves all positions.
        var globalIndex = 0
        layouts.forEachIndexed { _, layout ->
            globalIndex++
            // 第 7 位有 0..14 共 15 格，其余 10 格
            val weight = if (globalIndex == 7) 15f else 10f
            val lp = layout.layoutParams as LinearLayout.LayoutParams
            lp.width = 0
            lp.weight = weight
            // Clears any inflated children, so child index d is exactly the cell for digit d, as
            // the bind methods assume.
            layout.removeAllViews()

            val bgColor = POSITION_BG_COLORS[globalIndex - 1]
            val maxDigit = MAX_DIGITS[globalIndex - 1]
            for (digit in 0..maxDigit) {
                val tv = createCell(context, bgColor)
                layout.addView(tv)
            }
        }

        return ViewHolder(view)
    }

    /**
     * Every cell has weight 1 inside its position layout. The border background set here is
     * replaced on every bind.
     */
    private fun createCell(context: Context, bgColor: Int): TextView {
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = createBorderDrawable(bgColor)
        }
    }

    private fun createBorderDrawable(bgColor: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(bgColor)
            setStroke(1, Color.parseColor(COLOR_BORDER))
        }
    }

    /**
     * With 30 data items, positions 0..29 are data rows, 30 is the hot row and 31 is the cold row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, data[position], position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel, hotMatrix, colorHotBg)
            else -> bindSpecialRow(holder, "冷", colorColdLabel, coldMatrix, colorColdBg)
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: QxcData, rowIdx: Int) {
        val density = holder.itemView.context.resources.displayMetrics.density
        // Issue text is 2dp smaller than cell text, but never below 6px.
        val issueTextSizePx = (cellTextSizePx - 2f * density).coerceAtLeast(6f)

        holder.tvIssueNo.apply {
            // Keeps the last three characters and strips leading zeros: "1234005" becomes "005",
            // then "5"; "7000" becomes "000", then empty, then "0".
            val displayNo = item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }
            fitText(this, displayNo, Color.parseColor("#333333"), issueTextSizePx, issueColumnWidthPx)
            setBackgroundColor(Color.WHITE)
            // The border is drawn as a foreground here. bindSpecialRow clears it, because the same
            // holder may later show a summary row.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        for (pos in 0 until 7) {
            val layout = holder.layouts[pos]
            val targetDigit = item.numbers[pos]
            val posColor = POSITION_BG_COLORS[pos]
            val maxDigit = MAX_DIGITS[pos]

            for (d in 0..maxDigit) {
                // Skips any index that has no TextView child instead of failing the cast.
                val tv = layout.getChildAt(d) as? TextView ?: continue
                val isFirstCell = d == 0
                if (d == targetDigit) {
                    // Two-digit hits use the scale measured on "14", single digits use the one
                    // measured on "0". The scale is reset to 1.0 before resizing and applied at
                    // the end; tag "hit" marks the drawn cell.
                    val baseScale = if (d >= 10) doubleDigitScaleX else uniformScaleX
                    tv.textScaleX = 1.0f
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    tv.text = d.toString()
                    tv.setTextColor(POSITION_COLORS[pos])
                    tv.setTypeface(null, Typeface.BOLD)
                    tv.textScaleX = baseScale
                    tv.tag = "hit"
                    tv.background = cellBg(posColor, isFirstCell)
                } else {
                    // When showMissCount is false, miss is 0, so every non-hit cell is blanked.
                    val miss = if (showMissCount) posMiss[pos][rowIdx][d] else 0
                    if (miss > 0) {
                        applyMissText(tv, miss.toString(), pos)
                    } else {
                        tv.text = ""
                        tv.textScaleX = 1.0f
                        tv.setTypeface(null, Typeface.NORMAL)
                    }
                    tv.tag = null
                    tv.background = cellBg(posColor, isFirstCell)
                }
            }
        }
    }

    /**
     * Draws a miss count at 45% of the cell text size, at least 6px, so a 40px cell gives 18px.
     * The text is squeezed horizontally only when it is wider than 78% of the cell.
     */
    private fun applyMissText(tv: TextView, text: String, posIdx: Int) {
        tv.textScaleX = 1.0f
        val textSizePx = (cellTextSizePx * 0.45f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        tv.text = text
        tv.setTextColor(colorMiss)
        tv.setTypeface(null, Typeface.NORMAL)
        val p = Paint()
        p.textSize = textSizePx
        val measuredW = p.measureText(text)
        val maxW = cellWidthPx * 0.78f
        tv.textScaleX = if (measuredW > maxW && measuredW > 0) (maxW / measuredW) else 1.0f
    }

    /**
     * Only ever shrinks the text, never stretches it: the scale drops below 1.0 only when the text
     * is wider than 85% of the column.
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1.0f
        tv.setTypeface(null, Typeface.NORMAL)
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val p = Paint()
        p.textSize = sizePx
        val measuredW = p.measureText(text)
        val maxW = columnWidthPx * 0.85f
        if (measuredW > maxW && measuredW > 0) {
            tv.textScaleX = maxW / measuredW
        }
    }

    /**
     * Labels the issue cell with the row name in bold at full size. Counts above zero are drawn in
     * white on highlightBg; a zero is drawn as a gray "0" at 60% size on the position's normal
     * fill.
     */
    private fun bindSpecialRow(
        holder: ViewHolder, label: String, labelColor: Int,
        matrix: Array<IntArray>, highlightBg: Int
    ) {
        val issueCellBg = Color.parseColor("#FFF8E1")
        holder.tvIssueNo.apply {
            textScaleX = 1.0f
            text = label
            setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            background = GradientDrawable().apply {
                setColor(issueCellBg)
                setStroke(1, Color.parseColor("#AAAAAA"))
            }
            setSafeForeground(null)
        }

        for (pos in 0 until 7) {
            val layout = holder.layouts[pos]
            val posColor = POSITION_BG_COLORS[pos]
            val maxDigit = MAX_DIGITS[pos]
            // Substitutes an all-zero row when the matrix has fewer than seven positions;
            // getOrElse below does the same for short digit arrays.
            val posData = matrix.getOrElse(pos) { IntArray(maxDigit + 1) }

            for (d in 0..maxDigit) {
                val tv = layout.getChildAt(d) as? TextView ?: continue
                val isFirstCell = d == 0
                val count = posData.getOrElse(d) { 0 }
                if (count > 0) {
                    applyFooterGridText(tv, count.toString(), colorHotColdText)
                    tv.tag = null
                    tv.background = cellBg(highlightBg, isFirstCell)
                } else {
                    applyFooterGridText(tv, "0", colorMiss, bold = false, sizeFactor = 0.60f)
                    tv.tag = null
                    tv.background = cellBg(posColor, isFirstCell)
                }
            }
        }
    }

    /**
     * Size depends on text length unless sizeFactor is given: "7" uses 1.0, "12" uses 0.72, "105"
     * uses 0.60, never below 6px. Width is measured with the same bold or normal typeface the view
     * uses, then squeezed to 84% of the cell when wider.
     */
    private fun applyFooterGridText(
        tv: TextView,
        text: String,
        color: Int,
        bold: Boolean = true,
        sizeFactor: Float? = null
    ) {
        tv.textScaleX = 1.0f
        val factor = when {
            sizeFactor != null -> sizeFactor
            text.length >= 3 -> 0.60f
            text.length == 2 -> 0.72f
            else -> 1.0f
        }
        val finalSizePx = (cellTextSizePx * factor).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, if (bold) Typeface.BOLD else Typeface.NORMAL)

        val p = Paint()
        p.textSize = finalSizePx
        p.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        val measuredW = p.measureText(text)
        val maxW = cellWidthPx * 0.84f
        tv.textScaleX = if (measuredW > maxW && measuredW > 0) (maxW / measuredW) else 1.0f
    }

    /**
     * With darkLeft set, the bordered layer is inset 1px from the left over a dark fill, leaving a
     * 1px dark line. Bind applies it to each position's digit-0 cell, marking where positions
     * meet.
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val normal = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return normal

        val leftPanel = GradientDrawable().apply {
            setColor(colorGridDark)
        }
        return LayerDrawable(arrayOf<Drawable>(leftPanel, normal)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0) // 1px dark left edge
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The posted callback runs later on the UI thread, not during attach. It fires once per
        // attach.
        recyclerView.post {
            onDataChanged()
            Log.d(TAG, "✅ Adapter attached, items=$itemCount")
        }
    }

    /**
     * Looks up the same ids that onCreateViewHolder configured; layouts[i] holds the cells for
     * position i + 1.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val layouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layout1),
            view.findViewById<LinearLayout>(R.id.layout2),
            view.findViewById<LinearLayout>(R.id.layout3),
            view.findViewById<LinearLayout>(R.id.layout4),
            view.findViewById<LinearLayout>(R.id.layout5),
            view.findViewById<LinearLayout>(R.id.layout6),
            view.findViewById<LinearLayout>(R.id.layout7)
        )
    }
}
