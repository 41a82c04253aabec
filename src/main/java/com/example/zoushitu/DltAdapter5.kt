/*
 * Draws a trend grid with one row per DltData entry and two summary rows after them: a per-number
 * frequency row and a per-number maximum-streak row. The init block computes highlight flags, miss
 * counts, sums and spans for the whole list once, so each bind only looks values up by row index.
 * onCreateViewHolder builds a fixed set of cells for every holder: 35 front cells, 12 back cells,
 * a sum cell and a span cell. Holders are recycled across all three row kinds, so every bind path
 * resets text size, scale, typeface, colour and autosize mode before it writes. Text is fitted to
 * a cell by measuring it with a Paint and shrinking textScaleX when it is too wide.
 */
package com.example.zoushitu

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.data.DltData

/**
 * The four IntArray maps are indexed by the number itself, so index 0 is unused. They are read
 * with getOrElse, so an array that is too short shows 0 for the missing numbers. The size and
 * width values are in pixels.
 */
class DltAdapter5(
    private val data: List<DltData>,
    private val frontFreqMap: IntArray,
    private val backFreqMap: IntArray,
    private val frontMaxStreakMap: IntArray,
    private val backMaxStreakMap: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val extraColWidthPx: Int,
    private val showMissCount: Boolean = false,
) : RecyclerView.Adapter<DltAdapter5.ViewHolder>() {

    companion object {
        /**
         * These counts fix how many cells a row has. A number in the data outside 1..count never
         * gets a cell and is skipped by the highlight passes.
         */
        const val FRONT_COUNT = 35
        const val BACK_COUNT = 12
        /**
         * Front columns are striped in blocks of this size: columns 0–11 take the first colour,
         * 12–23 the second, and 24–34 the first again.
         */
        private const val FRONT_GROUP = 12
        private const val VERTICAL_FILL_RATIO = 0.88f

        // ---- Colors ----
        private val COLOR_FRONT_STRIPE_ODD = Color.parseColor("#E3F2FD")
        private val COLOR_FRONT_STRIPE_EVEN = Color.parseColor("#FFFFFF")
        private val COLOR_BACK_BG = Color.parseColor("#FFF3E0")
        private val COLOR_FRONT_TEXT = Color.parseColor("#1A237E")
        private val COLOR_BACK_TEXT = Color.parseColor("#BF360C")
        // Vertical streak (>=3 same column) — 纵向
        private val COLOR_STREAK_BG = Color.parseColor("#FFF176")
        private val COLOR_STREAK_FRONT_TEXT = Color.parseColor("#E65100")
        private val COLOR_STREAK_BACK_TEXT = Color.parseColor("#0D47A1")
        // Horizontal consecutive (>=3 adjacent in same row) — 横向
        private val COLOR_CONSEC_BG = Color.parseColor("#F8BBD0")
        private val COLOR_CONSEC_FRONT_TEXT = Color.parseColor("#880E4F")
        private val COLOR_CONSEC_BACK_TEXT = Color.parseColor("#1A237E")
        private val COLOR_COUNT_LABEL = Color.parseColor("#2E7D32")
        private val COLOR_STREAK_LABEL = Color.parseColor("#6A1B9A")
        private val COLOR_STAT_ROW_BG = Color.parseColor("#F5F5F5")
        private val COLOR_SUM_TEXT = Color.parseColor("#1B5E20")
        private val COLOR_SPAN_TEXT = Color.parseColor("#4A148C")
        private val COLOR_SUM_BG = Color.parseColor("#E8F5E9")
        private val COLOR_SPAN_BG = Color.parseColor("#F3E5F5")
        private val COLOR_MISS_FRONT = Color.parseColor("#BBBBBB")
        private val COLOR_MISS_BACK = Color.parseColor("#D4A574")
    }

    /**
     * These are per-column flags, not per-row ones. Once a number appears in three consecutive
     * rows anywhere in the list, every hit in that column uses the streak colours, even hits
     * outside the run.
     */
    private val frontColStreak = BooleanArray(FRONT_COUNT)
    private val backColStreak = BooleanArray(BACK_COUNT)
    /**
     * This is one horizontal scale shared by all number cells, so one- and two-digit numbers
     * render at the same width.
     */
    private val uniformScaleX: Float

    /**
     * rowFrontConsec[row][col] is true when that row's number col+1 is part of a run of three or
     * more consecutive values within the same row.
     */
    private val rowFrontConsec: Array<BooleanArray>
    private val rowBackConsec: Array<BooleanArray>
    /**
     * frontMiss[row][col] holds how many rows in a row, ending at this one, number col+1 has been
     * absent; it is 0 in a row that contains it.
     */
    private val frontMiss: Array<IntArray>
    private val backMiss: Array<IntArray>
    /**
     * These hold the front-number sum and span for each data row, indexed like data.
     */
    private val rowSumList: IntArray
    private val rowSpanList: IntArray

    init {
        val uniformPaint = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        // The scale is the width of the bold string "00" fitted into 85% of a cell. For example, a
        // 40px cell and a 50px measurement give 34/50 = 0.68. The clamp keeps the scale between
        // 0.4 and 1.5.
        uniformScaleX = (cellWidthPx * 0.85f / uniformPaint.measureText("00")).coerceIn(0.4f, 1.5f)

        // Order matters here. The column streak pass writes only to arrays initialised with their
        // declarations, but the row-consecutive and miss passes write into arrays that must be
        // allocated on the lines just before them.
        computeColumnStreakHighlight()
        rowFrontConsec = Array(data.size) { BooleanArray(FRONT_COUNT) }
        rowBackConsec = Array(data.size) { BooleanArray(BACK_COUNT) }
        computeRowConsecutiveHighlight()
        frontMiss = Array(data.size) { IntArray(FRONT_COUNT) }
        backMiss = Array(data.size) { IntArray(BACK_COUNT) }
        computeMissCounts()
        rowSumList = IntArray(data.size) { idx -> data[idx].frontNumbers.sum() }
        rowSpanList = IntArray(data.size) { idx ->
            val nums = data[idx].frontNumbers.sorted()
            if (nums.size >= 2) nums.last() - nums.first() else 0
        }
    }

    /** 遗漏数：真正的"多少期没出现"
     *  出现时归零，未出现时累加 +1 */
    private fun computeMissCounts() {
        // Counting starts at the first row, so a number absent from the start counts up from 1.
        // For example, a number drawn only in rows 0 and 3 gives 0, 1, 2, 0.
        for (col in 0 until FRONT_COUNT) {
            var miss = 0
            for (row in data.indices) {
                val num = col + 1
                if (num in data[row].frontNumbers) miss = 0 else miss++
                frontMiss[row][col] = miss
            }
        }
        for (col in 0 until BACK_COUNT) {
            var miss = 0
            for (row in data.indices) {
                val num = col + 1
                if (num in data[row].backNumbers) miss = 0 else miss++
                backMiss[row][col] = miss
            }
        }
    }

    /** 纵向连出：同一号码在连续 >=3 期中出现时标记该列 */
    private fun computeColumnStreakHighlight() {
        // The arrays have one extra slot so they can be indexed directly by number; slot 0 is
        // never touched.
        val frontStreak = IntArray(FRONT_COUNT + 1)
        val backStreak = IntArray(BACK_COUNT + 1)
        for (row in data) {
            for (num in 1..FRONT_COUNT) {
                if (num in row.frontNumbers) {
                    // The counter grows while the number keeps appearing in successive rows and
                    // resets on the first row without it. The column flag is set the moment the
                    // count reaches 3 and is never cleared.
                    frontStreak[num]++
                    if (frontStreak[num] >= 3) frontColStreak[num - 1] = true
                } else frontStreak[num] = 0
            }
            for (num in 1..BACK_COUNT) {
                if (num in row.backNumbers) {
                    backStreak[num]++
                    if (backStreak[num] >= 3) backColStreak[num - 1] = true
                } else backStreak[num] = 0
            }
        }
    }

    /**
     * Each row is sorted first, because markCon finds runs only in ascending order. Run values
     * outside the cell range are dropped by the range checks.
     */
    private fun computeRowConsecutiveHighlight() {
        data.forEachIndexed { rowIdx, row ->
            row.frontNumbers.sorted().markCon { num -> if (num in 1..FRONT_COUNT) rowFrontConsec[rowIdx][num - 1] = true }
            row.backNumbers.sorted().markCon { num -> if (num in 1..BACK_COUNT) rowBackConsec[rowIdx][num - 1] = true }
        }
    }

    /** 标记排序数字列表中长度>=3的连续号码 */
    private fun List<Int>.markCon(fn: (Int) -> Unit) {
        // Lists shorter than three cannot hold a run, so they return early.
        if (size < 3) return
        var i = 0
        while (i < size) {
            var j = i
            // This extends j while each next value is exactly one more than the previous. For
            // [3,4,5,9,10], the run 3–5 is marked, while 9–10 is only two long and is not. A
            // repeated value breaks the run.
            while (j + 1 < size && this[j + 1] == this[j] + 1) j++
            if (j - i + 1 >= 3) for (k in i..j) fn(this[k])
            // Jumping past the run visits each element once, so the scan is linear in the list
            // size.
            i = j + 1
        }
    }

    /**
     * The default background alternates by block of FRONT_GROUP columns: ci 11 gives block 0 and
     * ci 12 gives block 1.
     */
    private fun frontDefaultBg(ci: Int): Int {
        val ge = ci / FRONT_GROUP
        return if (ge % 2 == 0) COLOR_FRONT_STRIPE_ODD else COLOR_FRONT_STRIPE_EVEN
    }

    /**
     * The two extra positions are the frequency row and the streak row. An empty data list still
     * shows those two rows.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        val v = inf.inflate(R.layout.item_dlt_row5, parent, false)
        // This replaces the inflated layout params, so every row has exactly rowHeightPx height
        // regardless of the layout file.
        v.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx)
        val tvIssue = v.findViewById<TextView>(R.id.tvIssueNo)
        tvIssue.layoutParams.width = issueColumnWidthPx
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = Gravity.CENTER
        val ctx = parent.context
        val lf = v.findViewById<LinearLayout>(R.id.layoutFront)
        val lb = v.findViewById<LinearLayout>(R.id.layoutBack)
        // Cells are added in order, so array index ci always corresponds to number ci+1 for both
        // binding and the precomputed arrays.
        val fc = Array(FRONT_COUNT) { createCell(ctx).also { lf.addView(it) } }
        val bc = Array(BACK_COUNT) { createCell(ctx).also { lb.addView(it) } }
        val tvS = createExtraCell(ctx, extraColWidthPx, COLOR_SUM_BG)
        val tvP = createExtraCell(ctx, extraColWidthPx, COLOR_SPAN_BG)
        v.findViewById<LinearLayout>(R.id.layoutSum).addView(tvS)
        v.findViewById<LinearLayout>(R.id.layoutSpan).addView(tvP)
        return ViewHolder(v, fc, bc, tvS, tvP)
    }

    private fun createCell(ctx: Context) = TextView(ctx).apply {
        // A zero width with weight 1 splits the front and back containers equally among their
        // cells.
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
        includeFontPadding = false; setPadding(0, 0, 0, 0)
    }

    private fun createExtraCell(ctx: Context, w: Int, bg: Int) = TextView(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT)
        gravity = Gravity.CENTER; maxLines = 2; isSingleLine = false
        includeFontPadding = false; setPadding(0, 0, 0, 0); setBackgroundColor(bg)
    }

    /**
     * Positions below data.size are draws. data.size is the frequency row, and the last position
     * is the streak row.
     */
    override fun onBindViewHolder(h: ViewHolder, p: Int) {
        when {
            p < data.size -> bindDataRow(h, data[p], p)
            p == data.size -> bindCountRow(h)
            else -> bindStreakRow(h)
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: DltData, rowIdx: Int) {
        val dm = holder.itemView.context.resources.displayMetrics
        // The issue number uses a font 4dp smaller than the cells, but never below 6px.
        val issueSize = (cellTextSizePx - 4f * dm.density).coerceAtLeast(6f)
        holder.tvIssueNo.also { tv ->
            val issueText = item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }
            tv.setBackgroundColor(Color.WHITE)
            fitIssueText(tv, issueText, Color.parseColor("#333333"), issueSize)
        }
        for (ci in 0 until FRONT_COUNT) {
            val num = ci + 1; val cell = holder.frontCells[ci]; val defaultBg = frontDefaultBg(ci)
            // The colour choice has a set priority: a within-row consecutive run wins over the
            // column streak flag, and both win over the default stripe.
            if (num in item.frontNumbers) {
                val (bg, fc) = when {
                    rowFrontConsec[rowIdx][ci] -> Pair(COLOR_CONSEC_BG, COLOR_CONSEC_FRONT_TEXT)
                    frontColStreak[ci] -> Pair(COLOR_STREAK_BG, COLOR_STREAK_FRONT_TEXT)
                    else -> Pair(defaultBg, COLOR_FRONT_TEXT)
                }
                cell.setBackgroundColor(bg); cell.applyNumberCell(num.toString(), fc)
            } else {
                // The background is always reset for a miss cell, because a recycled holder may
                // still carry a highlight colour.
                cell.setBackgroundColor(defaultBg)
                if (showMissCount && frontMiss[rowIdx][ci] > 0) {
                    cell.applyMissCell(frontMiss[rowIdx][ci].toString(), COLOR_MISS_FRONT)
                } else cell.clearCell()
            }
        }
        for (ci in 0 until BACK_COUNT) {
            val num = ci + 1; val cell = holder.backCells[ci]
            if (num in item.backNumbers) {
                val (bg, fc) = when {
                    rowBackConsec[rowIdx][ci] -> Pair(COLOR_CONSEC_BG, COLOR_CONSEC_BACK_TEXT)
                    backColStreak[ci] -> Pair(COLOR_STREAK_BG, COLOR_STREAK_BACK_TEXT)
                    else -> Pair(COLOR_BACK_BG, COLOR_BACK_TEXT)
                }
                cell.setBackgroundColor(bg); cell.applyNumberCell(num.toString(), fc)
            } else {
                cell.setBackgroundColor(COLOR_BACK_BG)
                if (showMissCount && backMiss[rowIdx][ci] > 0) {
                    cell.applyMissCell(backMiss[rowIdx][ci].toString(), COLOR_MISS_BACK)
                } else cell.clearCell()
            }
        }
        // Both extra cells also reset their background, since the summary rows write labels into
        // them.
        holder.tvSum.applyExtraCell(rowSumList[rowIdx].toString(), COLOR_SUM_TEXT, COLOR_SUM_BG)
        holder.tvSpan.applyExtraCell(rowSpanList[rowIdx].toString(), COLOR_SPAN_TEXT, COLOR_SPAN_BG)
    }

    /**
     * The label cell switches to uniform autosizing here. fitIssueText turns that autosizing off
     * again when the holder is reused for a data row.
     */
    private fun bindCountRow(holder: ViewHolder) {
        holder.tvIssueNo.also { tv ->
            tv.text = "热"; tv.maxLines = 1; tv.isSingleLine = false
            tv.setTextColor(COLOR_COUNT_LABEL); tv.setTypeface(null, Typeface.BOLD)
            tv.setBackgroundColor(COLOR_STAT_ROW_BG); autoSizeLabelText(tv)
        }
        for (ci in 0 until FRONT_COUNT) {
            holder.frontCells[ci].setBackgroundColor(frontDefaultBg(ci))
            // The frequency map is indexed by number, hence ci + 1. A missing entry shows 0.
            holder.frontCells[ci].applyStatCell((frontFreqMap.getOrElse(ci + 1) { 0 }).toString(), COLOR_FRONT_TEXT)
        }
        for (ci in 0 until BACK_COUNT) {
            holder.backCells[ci].setBackgroundColor(COLOR_BACK_BG)
            holder.backCells[ci].applyStatCell((backFreqMap.getOrElse(ci + 1) { 0 }).toString(), COLOR_BACK_TEXT)
        }
        holder.tvSum.also { tv ->
            tv.textScaleX = 1f
            tv.text = "和\n值"; tv.setTextColor(COLOR_SUM_TEXT); tv.setTypeface(null, Typeface.BOLD)
            // A smaller size of 45% of the row height lets the two-line label fit within maxLines
            // = 2.
            tv.setBackgroundColor(COLOR_SUM_BG); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (rowHeightPx * 0.45f).coerceAtLeast(8f))
        }
        holder.tvSpan.also { tv ->
            tv.textScaleX = 1f
            tv.text = "跨\n度"; tv.setTextColor(COLOR_SPAN_TEXT); tv.setTypeface(null, Typeface.BOLD)
            tv.setBackgroundColor(COLOR_SPAN_BG); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (rowHeightPx * 0.45f).coerceAtLeast(8f))
        }
    }

    private fun bindStreakRow(holder: ViewHolder) {
        holder.tvIssueNo.also { tv ->
            tv.text = "冷"; tv.maxLines = 1; tv.isSingleLine = false
            tv.setTextColor(COLOR_STREAK_LABEL); tv.setTypeface(null, Typeface.BOLD)
            tv.setBackgroundColor(COLOR_STAT_ROW_BG); autoSizeLabelText(tv)
        }
        for (ci in 0 until FRONT_COUNT) {
            val cell = holder.frontCells[ci]
            // Values of 3 or more use the same streak colours as highlighted data cells. Lower
            // values, including negative ones, fall back to plain colours, and negatives show as
            // "0".
            val streak = frontMaxStreakMap.getOrElse(ci + 1) { 0 }
            if (streak >= 3) {
                cell.setBackgroundColor(COLOR_STREAK_BG)
                cell.applyStatCell(streak.toString(), COLOR_STREAK_FRONT_TEXT)
            } else {
                cell.setBackgroundColor(frontDefaultBg(ci))
                cell.applyStatCell(if (streak > 0) streak.toString() else "0", COLOR_FRONT_TEXT)
            }
        }
        for (ci in 0 until BACK_COUNT) {
            val cell = holder.backCells[ci]
            val streak = backMaxStreakMap.getOrElse(ci + 1) { 0 }
            if (streak >= 3) {
                cell.setBackgroundColor(COLOR_STREAK_BG)
                cell.applyStatCell(streak.toString(), COLOR_STREAK_BACK_TEXT)
            } else {
                cell.setBackgroundColor(COLOR_BACK_BG)
                cell.applyStatCell(if (streak > 0) streak.toString() else "0", COLOR_BACK_TEXT)
            }
        }
        holder.tvSum.also { tv ->
            tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL)
            tv.text = "0"; tv.setTextColor(COLOR_SUM_TEXT); tv.setBackgroundColor(COLOR_SUM_BG)
            // The single digit here uses 85% of the row height, which is larger than the two-line
            // label size in the frequency row.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (rowHeightPx * 0.85f).coerceAtLeast(8f))
        }
        holder.tvSpan.also { tv ->
            tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL)
            tv.text = "0"; tv.setTextColor(COLOR_SPAN_TEXT); tv.setBackgroundColor(COLOR_SPAN_BG)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (rowHeightPx * 0.85f).coerceAtLeast(8f))
        }
    }

    private fun TextView.applyNumberCell(text: String, color: Int) {
        // textScaleX is reset to 1 before the text is set, then replaced by the shared uniform
        // scale at the end.
        scaleY = 1f; textScaleX = 1f; setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        setText(text); setTextColor(color); setTypeface(null, Typeface.BOLD); textScaleX = uniformScaleX
    }

    /** 渲染遗漏数（小字号、常规字重） */
    private fun TextView.applyMissCell(text: String, color: Int) {
        scaleY = 1f; textScaleX = 1f
        // Miss counts use 52% of the number font size, with a floor of 6px.
        val targetH = (cellTextSizePx * 0.52f).coerceAtLeast(6f)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, targetH)
        setText(text); setTextColor(color); setTypeface(null, Typeface.NORMAL)
        // 宽度缩放防溢出
        val paint = Paint().apply { textSize = targetH }
        val textW = paint.measureText(text)
        val maxW = cellWidthPx * 0.78f
        // For example, a 30px measurement in a 32px cell exceeds 0.78 × 32 = 24.96, so the scale
        // becomes 24.96/30 ≈ 0.83. The textW > 0 guard avoids dividing by zero on empty text.
        textScaleX = if (textW > maxW && textW > 0f) maxW / textW else 1f
    }

    private fun TextView.applyStatCell(text: String, color: Int) {
        scaleY = 1f; textScaleX = 1f
        // Summary cells use 60% of the row height, with an 8px floor, and are narrowed when wider
        // than 82% of the cell.
        val h = (rowHeightPx * 0.6f).coerceAtLeast(8f)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, h)
        setText(text); setTextColor(color); setTypeface(null, Typeface.BOLD)
        val paint = Paint().apply { textSize = h }
        val textW = paint.measureText(text)
        textScaleX = if (textW > cellWidthPx * 0.82f && textW > 0f) cellWidthPx * 0.82f / textW else 1f
    }

    private fun TextView.applyExtraCell(text: String, color: Int, bgColor: Int) {
        scaleY = 1f; textScaleX = 1f
        // Sum and span values use 65% of the row height and are fitted to 80% of the extra column
        // width.
        val h = (rowHeightPx * 0.65f).coerceAtLeast(8f)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, h)
        setText(text); setTextColor(color); setTypeface(null, Typeface.BOLD); setBackgroundColor(bgColor)
        val paint = Paint().apply { textSize = h }
        val textW = paint.measureText(text)
        textScaleX = if (textW > extraColWidthPx * 0.80f && textW > 0f) extraColWidthPx * 0.80f / textW else 1f
    }

    private fun fitIssueText(tv: TextView, text: String, color: Int, sizePx: Float) {
        // Autosizing has to be turned off first. Otherwise a holder last bound as a summary row
        // would ignore the fixed size set below.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        tv.setTypeface(null, Typeface.NORMAL)
        tv.textScaleX = 1f; tv.text = text; tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val paint = Paint().apply { textSize = sizePx }
        // The text is narrowed only when it is wider than 85% of the issue column; otherwise the
        // scale stays at the 1 set above.
        val subW = issueColumnWidthPx * 0.85f; val textW = paint.measureText(text)
        if (textW > subW && textW > 0f) tv.textScaleX = subW / textW
    }

    private fun autoSizeLabelText(tv: TextView) {
        tv.includeFontPadding = false; tv.setPadding(0, 0, 0, 0)
        tv.gravity = Gravity.CENTER
        tv.maxLines = 1; tv.isSingleLine = true
        tv.textScaleX = 1f
        // The label text scales between 8 and 200 px in 1px steps to fill the label cell.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tv, 8, 200, 1, TypedValue.COMPLEX_UNIT_PX
        )
    }

    private fun TextView.clearCell() {
        // Clearing also resets the scale and weight, so a later bind of the same cell does not
        // inherit them.
        text = ""; textScaleX = 1f; scaleY = 1f; setTypeface(null, Typeface.NORMAL)
    }

    class ViewHolder(
        v: View,
        val frontCells: Array<TextView>,
        val backCells: Array<TextView>,
        val tvSum: TextView,
        val tvSpan: TextView
    ) : RecyclerView.ViewHolder(v) {
        /**
         * The issue view is looked up from the inflated view here rather than passed in like the
         * other cells.
         */
        val tvIssueNo: TextView = v.findViewById<TextView>(R.id.tvIssueNo)
    }
}
