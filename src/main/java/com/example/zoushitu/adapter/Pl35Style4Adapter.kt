/*
 * Builds a RecyclerView trend chart for five-digit draws. Each draw's digits appear as numbers and
 * as marked cells in ten-cell strips: one strip per position plus one for the span. submitList
 * copies the draws and precomputes miss counts (only when showMissCount is set) and runs-of-three
 * highlights, then rebinds everything. setHotCold only stores the two lists, which are drawn in
 * the two rows after the data rows on the next bind. Every bind rewrites text, size, scale, tag
 * and background of every cell, because recycled views keep whatever the previous row set.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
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

import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.PlData

/**
 * Trend chart adapter: one row per draw, followed by a hot row and a cold row.
 */
class Pl35Style4Adapter(
    private val context: Context,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val numContainerWidthPx: Int,
    private val sumSpanColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit = {}
) : RecyclerView.Adapter<Pl35Style4Adapter.ViewHolder>() {

    // The adapter's own copy of the rows. submitList clears and refills it, so later changes to
    // the caller's list do not reach the chart.
    private var dataList: MutableList<PlData> = mutableListOf()

    private val colorGrid = Color.parseColor("#E8E8E8")
    private val colorGridDark = Color.parseColor("#333333")
    private val colorRed = Color.parseColor("#D32F2F")
    private val colorBlue = Color.parseColor("#1976D2")
    // Text colour for the hit cell in each position strip, indexed by column 0..4.
    private val posColors = intArrayOf(
        Color.parseColor("#D32F2F"), Color.parseColor("#D32F2F"),
        Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"),
        Color.parseColor("#1976D2")
    )
    private val spanHitTextColor = Color.parseColor("#7B1FA2")
    private val spanHitBgColor = Color.WHITE
    private val distEmptyBg = Color.parseColor("#F5F5F5")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorMiss = Color.parseColor("#CCCCCC")
    private val highlightBgColor = Color.parseColor("#FFEB3B")

    // Horizontal text scale shared by all big digits, chosen so a bold "0" fills 95% of a cell.
    // For example, a cell 30px wide and a "0" 20px wide give 28.5 / 20 = 1.425. The clamp keeps
    // the result within 0.25..1.5.
    private val uniformScaleX: Float = run {
        val paint = android.graphics.Paint()
        paint.textSize = cellTextSizePx
        paint.typeface = Typeface.DEFAULT_BOLD
        val numWidth = paint.measureText("0")
        val available = cellWidthPx * 0.95f
        (available / numWidth).coerceIn(0.25f, 1.5f)
    }

    // Hot and cold digits in position order, read only by the two footer rows; either list may be
    // shorter than five.
    private var hotNumbers: List<Int> = emptyList()
    private var coldNumbers: List<Int> = emptyList()

    // Indexed [column][row][digit]. Empty whenever miss counts are off or there is no data, and
    // bind code checks that before reading.
    private var posMiss: Array<Array<IntArray>> = emptyArray()
    // posHighlight is [column][row] and spanHighlight is [row]; true marks a cell inside a run of
    // three or more equal values.
    private var posHighlight: Array<BooleanArray> = emptyArray()
    private var spanHighlight: BooleanArray = BooleanArray(0)

    // Issue text is one density unit (1dp in pixels) smaller than the cell text, but never below
    // 6px.
    private val issueSizePx = (cellTextSizePx - context.resources.displayMetrics.density).coerceAtLeast(6f)

    // Only stores the lists and does not notify, so the footer rows change on the next bind, such
    // as the one submitList triggers.
    fun setHotCold(hot: List<Int>, cold: List<Int>) {
        hotNumbers = hot
        coldNumbers = cold
    }

    // Both arrays are rebuilt before notifyDataSetChanged, so every bind that follows reads
    // indices that match the new list.
    fun submitList(list: List<PlData>) {
        dataList.clear()
        dataList.addAll(list)
        computeMissCounts()
        computeHighlights()
        notifyDataSetChanged()
    }

    // For each position and digit: number of consecutive rows since that digit last appeared there.
    private fun computeMissCounts() {
        // With counts off, posMiss is left empty, and bindDataRow then blanks every cell that is
        // not a hit.
        if (!showMissCount || dataList.isEmpty()) {
            posMiss = emptyArray()
            return
        }
        val n = dataList.size
        // The count runs from the top of the list, so a digit not yet seen counts rows since the
        // start. For column 0 with values 3,5,3, digit 3 gives 0,1,0 and digit 5 gives 1,0,1.
        posMiss = Array(5) { Array(n) { IntArray(10) } }
        for (col in 0 until 5) {
            for (digit in 0..9) {
                var miss = 0
                for (i in 0 until n) {
                    val result = dataList[i]
                    // A row with fewer digits than col counts as a miss for every digit in that
                    // column.
                    if (result.numbers.size > col && result.numbers[col] == digit) {
                        miss = 0
                    } else {
                        miss++
                    }
                    posMiss[col][i][digit] = miss
                }
            }
        }
    }

    // Marks runs of 3 or more equal values, per position and for the span column.
    private fun computeHighlights() {
        if (dataList.isEmpty()) {
            posHighlight = emptyArray(); spanHighlight = BooleanArray(0); return
        }
        val n = dataList.size
        // Expects every row to hold at least five numbers; unlike computeMissCounts, numbers[col]
        // is read without a size check.
        posHighlight = Array(5) { BooleanArray(n) }
        for (col in 0 until 5) {
            var i = 0
            // Scans maximal runs of equal digits; i jumps to the end of each run. Values 7,7,7,2
            // mark rows 0..2 and leave row 3 unmarked; a run of two marks nothing.
            while (i < n) {
                val d = dataList[i].numbers[col]
                var j = i + 1
                while (j < n && dataList[j].numbers[col] == d) j++
                if (j - i >= 3) { for (k in i until j) posHighlight[col][k] = true }
                i = j
            }
        }
        spanHighlight = BooleanArray(n)
        // Same run scan, applied to the span of all five digits rather than to the stored pl3Span.
        val spans = dataList.map { calcPl5Span(it.numbers) }
        var i = 0
        while (i < n) {
            val sp = spans[i]
            var j = i + 1
            while (j < n && spans[j] == sp) j++
            if (j - i >= 3) { for (k in i until j) spanHighlight[k] = true }
            i = j
        }
    }

    // Largest digit minus smallest, so digits 1,8,3,0,5 give 8; an empty array gives 0.
    private fun calcPl5Span(nums: IntArray): Int =
        if (nums.isEmpty()) 0 else (nums.max() - nums.min())

    // Two extra positions after the data rows: the hot row at dataList.size and the cold row at
    // dataList.size + 1.
    override fun getItemCount(): Int = dataList.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl35_row, parent, false)
        // -1 is MATCH_PARENT; each row gets the same fixed height.
        v.layoutParams = RecyclerView.LayoutParams(
            -1, rowHeightPx
        )

        // The issue, number, sum and span columns get fixed pixel widths with weight 0, so only
        // the six strips share the remaining width.
        v.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = issueColumnWidthPx; weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        v.findViewById<LinearLayout>(R.id.layoutNums).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = numContainerWidthPx; weight = 0f
            }
            val nums = arrayOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvNum4, R.id.tvNum5)
            for (ni in 0 until 5) {
                v.findViewById<TextView>(nums[ni]).apply {
                    gravity = Gravity.CENTER
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                }
            }
        }

        v.findViewById<TextView>(R.id.tvSum).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = sumSpanColumnWidthPx; weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }
        v.findViewById<TextView>(R.id.tvSpan).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = sumSpanColumnWidthPx; weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        val layouts = intArrayOf(
            R.id.layoutDist, R.id.layoutPos1, R.id.layoutPos2,
            R.id.layoutPos3, R.id.layoutPos4, R.id.layoutPos5
        )
        // Zero width with weight 1 makes the six strips split the leftover width equally.
        // removeAllViews drops anything inflated from XML, so each strip holds exactly ten cells,
        // which the bind loops address by child index 0..9.
        for (id in layouts) {
            v.findViewById<LinearLayout>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    width = 0; weight = 1f
                }
                removeAllViews()
                for (d in 0..9) {
                    addView(makeCell(parent.context))
                }
            }
        }

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            // Data rows come first; the row right after the last one is hot, and the final row is
            // cold.
            position < dataList.size -> bindDataRow(holder, dataList[position], position)
            position == dataList.size -> bindHotColdRow(holder, isHot = true)
            else -> bindHotColdRow(holder, isHot = false)
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: PlData, rowIdx: Int) {
        val nums = item.numbers

        holder.tvIssueNo.apply {
            // Keeps the last two characters and drops leading zeros, so "…05" shows "5" and "…00"
            // becomes empty, which is then shown as "0".
            val issue = item.issueNo.takeLast(2).trimStart('0')
            fitText(this, issue.ifEmpty { "0" }, Color.parseColor("#333333"), issueSizePx, issueColumnWidthPx)
            setTypeface(null, Typeface.NORMAL)
            setBackgroundColor(Color.WHITE)
            // Data rows draw a border as a foreground; bindHotColdRow clears it with null so a
            // recycled view does not keep it.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        holder.numViews.forEachIndexed { i, tv ->
                        val color = if (i < 3) colorRed else colorBlue
            // Scale is reset before changing size and reapplied afterwards, so every digit ends
            // with the same uniformScaleX whatever the view showed before.
            tv.textScaleX = 1f
            tv.text = nums[i].toString(); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(color)
            tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = uniformScaleX
            tv.background = cellBg(Color.WHITE, darkLeft = i == 0)
        }

        val span = calcPl5Span(nums)
        // The length checks keep a stale or empty array from throwing while the list is being
        // replaced.
        val spanHit = rowIdx < spanHighlight.size && spanHighlight[rowIdx]
        for (i in 0 until 10) {
            val cell = holder.layoutDist.getChildAt(i) as? TextView ?: continue
            val darkLeft = (i == 0)
            // Only the cell whose index equals the span is filled. Spans above 9 mark no cell, and
            // every other cell is cleared.
            if (i == span) {
                val bg = if (spanHit) highlightBgColor else spanHitBgColor
                applyHitCell(cell, i.toString(), spanHitTextColor, bg, darkLeft)
            } else {
                clearCell(cell, distEmptyBg, darkLeft)
            }
        }

        holder.tvSum.apply {
            fitText(this, item.pl3Sum.toString(), Color.parseColor("#FF6D00"), cellTextSizePx * 0.85f, sumSpanColumnWidthPx)
            setTypeface(null, Typeface.NORMAL)
            background = cellBg(Color.WHITE, darkLeft = true)
        }
        holder.tvSpan.apply {
            text = item.pl3Span.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(Color.parseColor("#388E3C"))
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.parseColor("#E8F5E9"), darkLeft = true)
        }

        holder.posLayouts.forEachIndexed { col, layout ->
            val digit = nums[col]
            // The hit cell of a position strip gets the highlight background when this row is part
            // of a run of three.
            val hit = col < posHighlight.size && rowIdx < posHighlight[col].size
                    && posHighlight[col][rowIdx]
            for (i in 0 until 10) {
                val cell = layout.getChildAt(i) as? TextView ?: continue
                val darkLeft = (i == 0)
                if (i == digit) {
                    val bg = if (hit) highlightBgColor else Color.WHITE
                    applyHitCell(cell, i.toString(), posColors[col], bg, darkLeft)
                } else if (showMissCount && posMiss.isNotEmpty()
                    && rowIdx < posMiss[col].size) {
                    val miss = posMiss[col][rowIdx][i]
                    if (miss > 0) {
                        applyMissText(cell, miss.toString(), darkLeft)
                    } else {
                        clearCell(cell, Color.WHITE, darkLeft)
                    }
                } else {
                    clearCell(cell, Color.WHITE, darkLeft)
                }
            }
        }
    }

    private fun bindHotColdRow(holder: ViewHolder, isHot: Boolean) {
        // Text label for the first column of the footer row, one per kind.
        val label = if (isHot) "\u70ed" else "\u51b7"
        val nums = if (isHot) hotNumbers else coldNumbers
        val bgColor = if (isHot) colorHotBg else colorColdBg
        val tagColor = Color.parseColor(if (isHot) "#D32F2F" else "#1976D2")
        val emptyBg = Color.parseColor("#FFF8E1")

        holder.tvIssueNo.apply {
            textScaleX = 1f
            text = label; setTextSize(TypedValue.COMPLEX_UNIT_PX, issueSizePx)
            setTextColor(tagColor); setTypeface(null, Typeface.BOLD)
            background = cellBg(emptyBg); setSafeForeground(null)
        }

        holder.numViews.forEachIndexed { i, tv ->
                        tv.textScaleX = 1f
            // A missing hot or cold digit shows "-" in its number cell and marks no cell in that
            // position strip.
            tv.text = nums.getOrNull(i)?.toString() ?: "-"
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(Color.WHITE); tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = uniformScaleX
            tv.background = cellBg(bgColor, darkLeft = i == 0)
        }

        // Footer rows leave the span strip empty.
        for (i in 0 until 10) {
            val cell = holder.layoutDist.getChildAt(i) as? TextView ?: continue
            clearCell(cell, emptyBg, darkLeft = i == 0)
        }

        // Sum and span use only the first three digits, with any missing one taken as 0. For
        // example, hot digits 4,9,2 give sum 15 and span 9 − 2 = 7.
        val sumVal = (0..2).sumOf { nums.getOrElse(it) { 0 } }
        holder.tvSum.apply {
            textScaleX = 1f
            text = sumVal.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
            background = cellBg(bgColor, darkLeft = true)
        }
        val spanVal = (0..2).map { nums.getOrElse(it) { 0 } }
            .let { it.max() - it.min() }
        holder.tvSpan.apply {
            text = spanVal.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
            background = cellBg(bgColor, darkLeft = true)
        }

        holder.posLayouts.forEachIndexed { col, layout ->
            val digit = nums.getOrNull(col)
            for (i in 0 until 10) {
                val cell = layout.getChildAt(i) as? TextView ?: continue
                val darkLeft = (i == 0)
                if (digit != null && i == digit) {
                    applyHitCell(cell, i.toString(), Color.WHITE, bgColor, darkLeft)
                } else {
                    clearCell(cell, emptyBg, darkLeft)
                }
            }
        }
    }

    /** Shrinks longer footer texts so they fit the sum/span column width. */
    private fun applyFooterStatText(
        tv: TextView,
        text: String,
        bg: Drawable?,
        textSizeFactor: Float = 0.85f
    ) {
        tv.textScaleX = 1f
        // Font size steps down with text length. With cellTextSizePx 40 and the default factor,
        // four or more characters give 40 × 0.663 = 26.52px, three give 29.24px, two give 34px,
        // and one keeps 40px; each is floored at 6px.
        val baseSize = when {
            text.length >= 4 -> (cellTextSizePx * (textSizeFactor * 0.78f)).coerceAtLeast(6f)
            text.length == 3 -> (cellTextSizePx * (textSizeFactor * 0.86f)).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * textSizeFactor).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize)
        tv.text = text
        tv.setTextColor(Color.WHITE)
        tv.setTypeface(null, Typeface.BOLD)

        // Measured with a bold paint to match the bold typeface set above, then squeezed to 84% of
        // the sum/span column width if it is wider.
        val paint = android.graphics.Paint().apply {
            textSize = baseSize
            typeface = Typeface.DEFAULT_BOLD
        }
        val measured = paint.measureText(text)
        val maxWidth = sumSpanColumnWidthPx * 0.84f
        tv.textScaleX = if (measured > maxWidth && measured > 0f) {
            maxWidth / measured
        } else {
            1f
        }
        tv.background = bg
    }

    // Zero width with weight 1 divides the strip into ten equal cells that fill its height.
    private fun makeCell(ctx: Context) = TextView(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER
        includeFontPadding = false; maxLines = 1; isSingleLine = true
        setPadding(0, 0, 0, 0)
    }

    // Marks the cell with tag "hit"; clearCell and applyMissText reset the tag to null, so the tag
    // always reflects the latest bind.
    private fun applyHitCell(tv: TextView, text: String, color: Int, bg: Int, darkLeft: Boolean) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text; tv.setTextColor(color); tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
        tv.tag = "hit"; tv.background = cellBg(bg, darkLeft)
    }

    private fun clearCell(tv: TextView, bg: Int, darkLeft: Boolean) {
        // Text is emptied but size and colour are left as they were; applyHitCell and
        // applyMissText set both again before showing text.
        tv.text = ""; tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL)
        tv.tag = null; tv.background = cellBg(bg, darkLeft)
    }

    private fun applyMissText(tv: TextView, text: String, darkLeft: Boolean) {
        tv.textScaleX = 1f
        // Miss counts use 45% of the cell text size, at least 6px. They are squeezed to 78% of the
        // cell width, so a long count such as "125" stays on one line.
        val missTextSizePx = (cellTextSizePx * 0.45f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, missTextSizePx)
        tv.text = text; tv.setTextColor(colorMiss); tv.setTypeface(null, Typeface.NORMAL)
        tv.tag = null
        val paint = android.graphics.Paint().apply {
            textSize = missTextSizePx
        }
        val measured = paint.measureText(text)
        val maxWidth = cellWidthPx * 0.78f
        tv.textScaleX = if (measured > maxWidth && measured > 0f) {
            maxWidth / measured
        } else {
            1f
        }
        tv.background = cellBg(Color.WHITE, darkLeft)
    }

    // Cell background with a grid stroke; darkLeft adds a 1px dark bar on the left edge.
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        // The 1px grid stroke is drawn on all four sides of every cell.
        val cell = GradientDrawable().apply {
            setColor(fill); setStroke(1, colorGrid)
        }
        if (!darkLeft) return cell
        val leftBar = GradientDrawable().apply { setColor(colorGridDark) }
        // Layer 0 is solid dark over the whole cell. Layer 1, the normal cell, is inset 1px from
        // the left, leaving a 1px dark bar visible on that edge.
        return LayerDrawable(arrayOf(leftBar, cell)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posted rather than called directly, so the callback runs after the current attach pass;
        // it fires again on each attach.
        rv.post { onDataChanged() }
    }

    // Sets text and size, then squeezes horizontally to 85% of widthPx if the text is wider. For
    // example, widthPx 40 allows 34px, so a 50px-wide text gets a scale of 34 / 50 = 0.68.
    private fun fitText(
        tv: TextView, text: String, color: Int,
        textSizePx: Float, widthPx: Int
    ) {
        tv.textScaleX = 1f
        tv.text = text; tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        val paint = android.graphics.Paint().apply {
            textSize = textSizePx
        }
        val measured = paint.measureText(text)
        tv.textScaleX = if (measured > widthPx * 0.85f && measured > 0f)
            (widthPx * 0.85f / measured) else 1f
    }

    // Looks up every view once per holder. numViews and posLayouts order the number cells and
    // position strips by column 0..4 for the bind loops.
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val tvNum1: TextView = view.findViewById(R.id.tvNum1)
        val tvNum2: TextView = view.findViewById(R.id.tvNum2)
        val tvNum3: TextView = view.findViewById(R.id.tvNum3)
        val tvNum4: TextView = view.findViewById(R.id.tvNum4)
        val tvNum5: TextView = view.findViewById(R.id.tvNum5)
        val layoutDist: LinearLayout = view.findViewById(R.id.layoutDist)
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
        val layoutPos1: LinearLayout = view.findViewById(R.id.layoutPos1)
        val layoutPos2: LinearLayout = view.findViewById(R.id.layoutPos2)
        val layoutPos3: LinearLayout = view.findViewById(R.id.layoutPos3)
        val layoutPos4: LinearLayout = view.findViewById(R.id.layoutPos4)
        val layoutPos5: LinearLayout = view.findViewById(R.id.layoutPos5)

        val numViews: Array<TextView> = arrayOf(tvNum1, tvNum2, tvNum3, tvNum4, tvNum5)
        val posLayouts: Array<LinearLayout> = arrayOf(
            layoutPos1, layoutPos2, layoutPos3, layoutPos4, layoutPos5
        )
    }
}
