/*
 * Renders a number-trend chart in a RecyclerView, one row per PlData record plus a hot row and a
 * cold row after them. onCreateViewHolder fixes every column width once and fills each
 * distribution strip with empty cells. onBindViewHolder picks a row by position and routes it to
 * bindDataRow or bindHotColdRow. Those two methods repaint every cell on each bind through the
 * shared helpers cellBg, applyHitCell, clearCell, fitText and applyFooterStatText. The hot and
 * cold lists from setHotCold are read only when a bind happens, so they show up after the next
 * submitList or other refresh.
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
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.PlData

/**
 * All size arguments are in pixels. cellWidthPx feeds only the digit squeeze, and
 * sumSpanColumnWidthPx is shared by all eight statistic columns.
 */
class Pl35Style6Adapter(
    private val context: Context,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val numContainerWidthPx: Int,
    private val sumSpanColumnWidthPx: Int,
    private val onDataChanged: () -> Unit = {},
) : RecyclerView.Adapter<Pl35Style6Adapter.ViewHolder>() {

    // The adapter owns this list. submitList copies entries into it, so later changes to the
    // caller's list are not seen.
    private val dataList = mutableListOf<PlData>()

    // Text colour for digits that occur more than once in the same row or group.
    private val pairColor = Color.parseColor("#D32F2F")
    private val normalColor = Color.parseColor("#333333")
    private val colorGrid = Color.parseColor("#E8E8E8")
    private val colorGridDark = Color.parseColor("#333333")
    // Background of distribution cells whose digit did not occur in a data row.
    private val distEmptyBg = Color.parseColor("#F5F5F5")

    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")

    private val colorPl3Span = Color.parseColor("#1565C0")
    private val colorPl3SpanBg = Color.TRANSPARENT
    private val colorPl5Span = Color.parseColor("#7B1FA2")
    // Transparent fill used as the hit background in the data-row span and sum-tail strips, so
    // those hits show black text over the grid stroke only.
    private val colorPl5SpanBg = Color.TRANSPARENT
    private val colorSumTail = Color.parseColor("#E65100")
    private val colorSumTailBg = Color.TRANSPARENT

    // Colours for the three pattern cells: all distinct, one pair, all equal.
    private val colorGroup6 = Color.parseColor("#388E3C")
    private val colorGroup3 = Color.parseColor("#E65100")
    private val colorBaoZi = Color.parseColor("#D32F2F")

    // Horizontal text scale, set once in init, that makes one bold digit fill about 95% of a cell.
    private val uniformScaleX: Float
    private val issueSizePx: Float

    // Only the first five entries of each list are read. Missing entries are drawn as "-".
    private var hotNumbers: List<Int> = emptyList()
    private var coldNumbers: List<Int> = emptyList()

    // Calls no notify method, so nothing on screen changes until rows are rebound.
    fun setHotCold(hot: List<Int>, cold: List<Int>) {
        hotNumbers = hot
        coldNumbers = cold
    }

    // Replaces the contents and rebinds everything, including the hot and cold rows after the
    // data.
    fun submitList(list: List<PlData>) {
        dataList.clear(); dataList.addAll(list); notifyDataSetChanged()
    }

    // Caches child views by id. The strip layouts already hold the cells made in
    // onCreateViewHolder.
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
        val tvPl3SmallBig: TextView = view.findViewById(R.id.tvPl3SmallBig)
        val tvPl3OddEven: TextView = view.findViewById(R.id.tvPl3OddEven)
        val layoutPl3Pattern: LinearLayout = view.findViewById(R.id.layoutPl3Pattern)
        val layoutPl3SpanDist: LinearLayout = view.findViewById(R.id.layoutPl3SpanDist)
        val layoutPl5Dist: LinearLayout = view.findViewById(R.id.layoutPl5Dist)
        val tvPl5Sum: TextView = view.findViewById(R.id.tvPl5Sum)
        val tvPl5Span: TextView = view.findViewById(R.id.tvPl5Span)
        val tvPl5SmallBig: TextView = view.findViewById(R.id.tvPl5SmallBig)
        val tvPl5OddEven: TextView = view.findViewById(R.id.tvPl5OddEven)
        val layoutPl5SpanDist: LinearLayout = view.findViewById(R.id.layoutPl5SpanDist)
        val layoutSumTail: LinearLayout = view.findViewById(R.id.layoutSumTail)
        /**
         * Index i matches item.numbers[i] and hot or cold entry i.
         */
        val numViews = arrayOf(tvNum1, tvNum2, tvNum3, tvNum4, tvNum5)
    }

    init {
        val measurePaint = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        // The width of "0" in bold at cellTextSizePx is the reference. Example: cellWidthPx 30 and
        // a glyph width of 20 give 30*0.95/20 = 1.425. Results are clamped to 0.25..1.5.
        uniformScaleX = (cellWidthPx * 0.95f / measurePaint.measureText("0")).coerceIn(0.25f, 1.5f)
        // The issue label is one dp smaller than cell text, with a 6px floor. Example: 14px at
        // density 3 gives 11px.
        issueSizePx = (cellTextSizePx - 1f * context.resources.displayMetrics.density).coerceAtLeast(6f)
    }

    // Data rows followed by one hot row and one cold row
    override fun getItemCount(): Int = dataList.size + 2

    // There is one view type for all rows, so data, hot and cold rows recycle into each other.
    // This is why every bind rewrites every cell.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pl35_style6_row, parent, false)
        // Replaces the inflated layout params so every row has exactly rowHeightPx.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)

        // Weight 0 keeps the issue column at its fixed width instead of sharing leftover space.
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = issueColumnWidthPx; weight = 0f }
            includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }
        (view.findViewById<LinearLayout>(R.id.layoutNums).layoutParams as LinearLayout.LayoutParams).apply { width = numContainerWidthPx; weight = 0f }
        // Sets up the five digit cells, whose container width was fixed just above.
        intArrayOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvNum4, R.id.tvNum5).forEach {
            view.findViewById<TextView>(it).apply { gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false; setPadding(0, 0, 0, 0) }
        }
        // All eight statistic columns get the same fixed width. fitText and applyFooterStatText
        // squeeze text against that width.
        intArrayOf(R.id.tvSum, R.id.tvSpan, R.id.tvPl3SmallBig, R.id.tvPl3OddEven, R.id.tvPl5Sum, R.id.tvPl5Span, R.id.tvPl5SmallBig, R.id.tvPl5OddEven).forEach {
            view.findViewById<TextView>(it).apply {
                (layoutParams as LinearLayout.LayoutParams).apply { width = sumSpanColumnWidthPx; weight = 0f }
                includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
            }
        }
        // These strips split the remaining row width equally. Each gets exactly ten cells, and
        // child n stands for digit n, which the bind loops rely on.
        intArrayOf(R.id.layoutDist, R.id.layoutPl3SpanDist, R.id.layoutPl5Dist, R.id.layoutPl5SpanDist, R.id.layoutSumTail).forEach {
            view.findViewById<LinearLayout>(it).apply {
                (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }
                removeAllViews(); repeat(10) { addView(makeCell(parent.context)) }
            }
        }
        // The pattern strip has three cells, in the order all-distinct, pair, triple.
        view.findViewById<LinearLayout>(R.id.layoutPl3Pattern).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }
            removeAllViews(); repeat(3) { addView(makeCell(parent.context)) }
        }
        return ViewHolder(view)
    }

    // Example: with 20 data rows, positions 0..19 are data, 20 is the hot row and 21 is the cold
    // row.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < dataList.size -> bindDataRow(holder, dataList[position], position)
            position == dataList.size -> bindHotColdRow(holder, isHot = true)
            else -> bindHotColdRow(holder, isHot = false)
        }
    }

    // The record's numbers must hold at least five values, each in 0..9. Counting arrays are
    // indexed by digit and numViews reads five entries.
    private fun bindDataRow(holder: ViewHolder, item: PlData, rowPos: Int) {
        val nums = intArrayOf(item.numbers[0], item.numbers[1], item.numbers[2])
        val plNums = item.numbers
        // Decides whether the first three displayed digits turn red.
        val pairInFront3 = hasPairInFront3(plNums)

        holder.tvIssueNo.apply {
            // Shows the last two characters with leading zeros removed. Example: "123405" becomes
            // "5", and "…00" becomes "0" through ifEmpty.
            fitText(this, item.issueNo.takeLast(2).trimStart('0').ifEmpty { "0" }, Color.parseColor("#333333"), issueSizePx, issueColumnWidthPx)
            setBackgroundColor(Color.WHITE)
            // Draws a grey border as a foreground. bindHotColdRow clears it with null because rows
            // are recycled.
            setSafeForeground(this, GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA")) })
        }

        // Example: numbers 3,3,7,1,2 draw 3,3,7 in red and 1,2 in the normal colour.
        holder.numViews.forEachIndexed { i, tv ->
            val color = if (i < 3 && pairInFront3) pairColor else normalColor
            // The scale is reset before sizing, then set to the shared digit squeeze.
            tv.textScaleX = 1f; tv.text = plNums[i].toString(); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(color); tv.setTypeface(null, Typeface.BOLD); tv.textScaleX = uniformScaleX
            tv.background = cellBg(Color.WHITE, isLeftEdge = i == 0)
        }

        // Counts each digit in the first three. For 3,3,7, counts[3]=2 and counts[7]=1, so cell 3
        // is red and cell 7 is normal.
        val distCounts3 = IntArray(10).also { for (n in nums) it[n]++ }
        val pairNums3 = (0..9).filter { distCounts3[it] > 1 }.toSet()
        for (n in 0..9) {
            // A missing or non-TextView child is skipped instead of failing.
            val tv = holder.layoutDist.getChildAt(n) as? TextView ?: continue
            val isLeftEdge = (n == 0)
            if (distCounts3[n] > 0) {
                val textColor = if (n in pairNums3) pairColor else normalColor
                applyHitCell(tv, n.toString(), textColor, Color.WHITE, isLeftEdge)
            } else {
                clearCell(tv, distEmptyBg, isLeftEdge)
            }
        }

        val sum = nums.sum()
        fitText(holder.tvSum, sum.toString(), Color.parseColor("#FF6D00"), cellTextSizePx * 0.85f, sumSpanColumnWidthPx)
        holder.tvSum.background = cellBg(Color.WHITE, isLeftEdge = true)

        // Example: 3,3,7 gives a span of 4.
        val span = nums.max() - nums.min()
        holder.tvSpan.apply { textScaleX = 1f; text = span.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f); setTextColor(Color.parseColor("#388E3C")); setTypeface(null, Typeface.BOLD); background = cellBg(Color.parseColor("#E8F5E9"), isLeftEdge = true) }

        // Digits 0..4 count as small. For 3,3,7 the label is "2:1".
        val small3 = nums.count { it in 0..4 }
        fitText(holder.tvPl3SmallBig, "$small3:${3 - small3}", Color.parseColor("#388E3C"), cellTextSizePx * 0.75f, sumSpanColumnWidthPx)
        holder.tvPl3SmallBig.background = cellBg(Color.WHITE, isLeftEdge = true)

        // Odd count before the colon, even count after it. For 3,3,7 the label is "2:1".
        val odd3 = nums.count { it % 2 == 1 }
        fitText(holder.tvPl3OddEven, "$odd3:${3 - odd3}", Color.parseColor("#1976D2"), cellTextSizePx * 0.75f, sumSpanColumnWidthPx)
        holder.tvPl3OddEven.background = cellBg(Color.WHITE, isLeftEdge = true)

        // Three distinct digits mark cell 0, exactly two distinct mark cell 1, and one digit marks
        // cell 2. Every other cell is cleared so a recycled mark does not persist.
        val uniq = nums.toSet().size
        for (i in 0..2) {
            val tv = holder.layoutPl3Pattern.getChildAt(i) as? TextView ?: continue
            val isLeftEdge = (i == 0)
            when {
                uniq == 3 && i == 0 -> applyHitCell(tv, "六", colorGroup6, Color.WHITE, isLeftEdge)
                uniq == 2 && i == 1 -> applyHitCell(tv, "三", colorGroup3, Color.WHITE, isLeftEdge)
                uniq == 1 && i == 2 -> applyHitCell(tv, "豹", colorBaoZi, Color.WHITE, isLeftEdge)
                else -> clearCell(tv, Color.WHITE, isLeftEdge)
            }
        }

        // Only the cell whose index equals the span is marked, since the span of 0..9 digits is
        // always 0..9.
        for (n in 0..9) {
            val tv = holder.layoutPl3SpanDist.getChildAt(n) as? TextView ?: continue
            val isLeftEdge = (n == 0)
            if (n == span) applyHitCell(tv, n.toString(), Color.BLACK, colorPl5SpanBg, isLeftEdge) else clearCell(tv, Color.WHITE, isLeftEdge)
        }

        // Same counting over all five digits. For 3,3,7,1,2 only digit 3 is red.
        val distCounts5 = IntArray(10).also { for (n in plNums) it[n]++ }
        val pairNums5 = (0..9).filter { distCounts5[it] > 1 }.toSet()
        for (n in 0..9) {
            val tv = holder.layoutPl5Dist.getChildAt(n) as? TextView ?: continue
            val isLeftEdge = (n == 0)
            if (distCounts5[n] > 0) {
                val textColor = if (n in pairNums5) pairColor else normalColor
                applyHitCell(tv, n.toString(), textColor, Color.WHITE, isLeftEdge)
            } else {
                clearCell(tv, distEmptyBg, isLeftEdge)
            }
        }

        val sum5 = plNums.sum()
        fitText(holder.tvPl5Sum, sum5.toString(), Color.parseColor("#FF6D00"), cellTextSizePx * 0.75f, sumSpanColumnWidthPx)
        holder.tvPl5Sum.background = cellBg(Color.WHITE, isLeftEdge = true)

        // Span across all five digits. For 3,3,7,1,2 it is 7-1 = 6.
        val span5 = plNums.max() - plNums.min()
        fitText(holder.tvPl5Span, span5.toString(), Color.parseColor("#388E3C"), cellTextSizePx * 0.85f, sumSpanColumnWidthPx)
        holder.tvPl5Span.background = cellBg(Color.parseColor("#E8F5E9"), isLeftEdge = true)

        val small5 = plNums.count { it in 0..4 }
        fitText(holder.tvPl5SmallBig, "$small5:${5 - small5}", Color.parseColor("#388E3C"), cellTextSizePx * 0.75f, sumSpanColumnWidthPx)
        holder.tvPl5SmallBig.background = cellBg(Color.WHITE, isLeftEdge = true)

        val odd5 = plNums.count { it % 2 == 1 }
        fitText(holder.tvPl5OddEven, "$odd5:${5 - odd5}", Color.parseColor("#1976D2"), cellTextSizePx * 0.75f, sumSpanColumnWidthPx)
        holder.tvPl5OddEven.background = cellBg(Color.WHITE, isLeftEdge = true)

        for (n in 0..9) {
            val tv = holder.layoutPl5SpanDist.getChildAt(n) as? TextView ?: continue
            val isLeftEdge = (n == 0)
            if (n == span5) applyHitCell(tv, n.toString(), Color.BLACK, colorPl5SpanBg, isLeftEdge) else clearCell(tv, Color.WHITE, isLeftEdge)
        }

        // Last digit of the five-digit sum. For 3,3,7,1,2 the sum is 16, so cell 6 is marked.
        val tail = sum5 % 10
        for (n in 0..9) {
            val tv = holder.layoutSumTail.getChildAt(n) as? TextView ?: continue
            val isLeftEdge = (n == 0)
            if (n == tail) applyHitCell(tv, n.toString(), Color.BLACK, colorPl5SpanBg, isLeftEdge) else clearCell(tv, Color.WHITE, isLeftEdge)
        }
    }

    // Draws the summary rows from hotNumbers or coldNumbers, using white text on orange or blue
    // fills.
    private fun bindHotColdRow(holder: ViewHolder, isHot: Boolean) {
        val label = if (isHot) "热" else "冷"
        val nums = if (isHot) hotNumbers else coldNumbers
        val bgColor = if (isHot) colorHotBg else colorColdBg
        val labelColor = if (isHot) Color.parseColor("#D32F2F") else Color.parseColor("#1976D2")
        val distBg = Color.parseColor("#FFF8E1")

        // Clearing the foreground removes the issue border a data row may have left on this
        // recycled view.
        holder.tvIssueNo.apply { textScaleX = 1f; text = label; setTextSize(TypedValue.COMPLEX_UNIT_PX, issueSizePx); setTextColor(labelColor); setTypeface(null, Typeface.BOLD); background = cellBg(distBg); setSafeForeground(this, null) }

        holder.numViews.forEachIndexed { i, tv ->
            tv.textScaleX = 1f
            // Fewer than five entries leave the remaining digit cells showing "-".
            tv.text = nums.getOrNull(i)?.toString() ?: "-"
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(Color.WHITE)
            tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = uniformScaleX
            tv.background = cellBg(bgColor, isLeftEdge = i == 0)
        }

        // Missing entries are dropped here, so they mark no distribution cell.
        val unique3 = (0..2).mapNotNull { nums.getOrNull(it) }.toSet()
        for (n in 0..9) {
            val tv = holder.layoutDist.getChildAt(n) as? TextView ?: continue
            val isLeftEdge = (n == 0)
            if (n in unique3) applyHitCell(tv, n.toString(), Color.WHITE, bgColor, isLeftEdge) else clearCell(tv, distBg, isLeftEdge)
        }

        // Missing entries count as 0. Example: hot list [5,8] gives sum3 13.
        val sum3 = (0..2).fold(0) { acc, i -> acc + (nums.getOrNull(i) ?: 0) }
        applyFooterStatText(holder.tvSum, sum3.toString(), cellBg(bgColor, isLeftEdge = true))

        // Missing entries also count as 0 here. [5,8] becomes 5,8,0, so the span is 8.
        val span3 = (0..2).map { nums.getOrNull(it) ?: 0 }.let { (it.maxOrNull() ?: 0) - (it.minOrNull() ?: 0) }
        applyFooterStatText(holder.tvSpan, span3.toString(), cellBg(bgColor, isLeftEdge = true))

        // A missing entry counts as 0, so it adds to the small count and the even count.
        val small3 = (0..2).map { nums.getOrNull(it) ?: 0 }.count { it in 0..4 }
        applyFooterStatText(holder.tvPl3SmallBig, "$small3:${3 - small3}", cellBg(bgColor, isLeftEdge = true), sizeFactor = 0.75f)

        val odd3 = (0..2).map { nums.getOrNull(it) ?: 0 }.count { it % 2 == 1 }
        applyFooterStatText(holder.tvPl3OddEven, "$odd3:${3 - odd3}", cellBg(bgColor, isLeftEdge = true), sizeFactor = 0.75f)

        // Pattern cells are always blank in the hot and cold rows.
        for (n in 0..2) {
            val tv = holder.layoutPl3Pattern.getChildAt(n) as? TextView ?: continue
            val isLeftEdge = (n == 0)
            clearCell(tv, distBg, isLeftEdge)
        }
        // If span3 falls outside 0..9, no cell is marked.
        for (n in 0..9) {
            val tv = holder.layoutPl3SpanDist.getChildAt(n) as? TextView ?: continue
            val isLeftEdge = (n == 0)
            if (n == span3) applyHitCell(tv, n.toString(), Color.WHITE, bgColor, isLeftEdge) else clearCell(tv, distBg, isLeftEdge)
        }

        // Five-digit distribution, where duplicates collapse into one mark.
        val unique5 = (0..4).mapNotNull { nums.getOrNull(it) }.toSet()
        for (n in 0..9) {
            val tv = holder.layoutPl5Dist.getChildAt(n) as? TextView ?: continue
            val isLeftEdge = (n == 0)
            if (n in unique5) applyHitCell(tv, n.toString(), Color.WHITE, bgColor, isLeftEdge) else clearCell(tv, distBg, isLeftEdge)
        }

        // Sum over the first five entries, with missing ones as 0. It also drives the tail strip
        // below.
        val sum5 = (0..4).fold(0) { acc, i -> acc + (nums.getOrNull(i) ?: 0) }
        applyFooterStatText(holder.tvPl5Sum, sum5.toString(), cellBg(bgColor, isLeftEdge = true), sizeFactor = 0.75f)

        val span5 = (0..4).map { nums.getOrNull(it) ?: 0 }.let { (it.maxOrNull() ?: 0) - (it.minOrNull() ?: 0) }
        applyFooterStatText(holder.tvPl5Span, span5.toString(), cellBg(bgColor, isLeftEdge = true))

        val small5 = (0..4).map { nums.getOrNull(it) ?: 0 }.count { it in 0..4 }
        applyFooterStatText(holder.tvPl5SmallBig, "$small5:${5 - small5}", cellBg(bgColor, isLeftEdge = true), sizeFactor = 0.75f)

        val odd5 = (0..4).map { nums.getOrNull(it) ?: 0 }.count { it % 2 == 1 }
        applyFooterStatText(holder.tvPl5OddEven, "$odd5:${5 - odd5}", cellBg(bgColor, isLeftEdge = true), sizeFactor = 0.75f)

        for (n in 0..9) {
            val tv = holder.layoutPl5SpanDist.getChildAt(n) as? TextView ?: continue
            val isLeftEdge = (n == 0)
            if (n == span5) applyHitCell(tv, n.toString(), Color.WHITE, bgColor, isLeftEdge) else clearCell(tv, distBg, isLeftEdge)
        }

        // Example: sum5 23 marks tail cell 3.
        val tailI = sum5 % 10
        for (n in 0..9) {
            val tv = holder.layoutSumTail.getChildAt(n) as? TextView ?: continue
            val isLeftEdge = (n == 0)
            if (n == tailI) applyHitCell(tv, n.toString(), Color.WHITE, bgColor, isLeftEdge) else clearCell(tv, distBg, isLeftEdge)
        }
    }

    // Returns false for arrays shorter than three. Otherwise it returns true if any two of the
    // first three values are equal.
    private fun hasPairInFront3(nums: IntArray): Boolean { if (nums.size < 3) return false; return nums[0] == nums[1] || nums[1] == nums[2] || nums[0] == nums[2] }
    // The font shrinks as the text grows. With cellTextSizePx 20 and factor 0.85: one character
    // keeps 20 regardless of factor, two give 17, three give about 14.6 and four or more about
    // 13.3. Each size has a 6px floor.
    private fun applyFooterStatText(tv: TextView, text: String, bg: Drawable, sizeFactor: Float = 0.85f) {
        tv.textScaleX = 1f
        val dynamicSize = when { text.length >= 4 -> (cellTextSizePx * (sizeFactor * 0.78f)).coerceAtLeast(6f); text.length == 3 -> (cellTextSizePx * (sizeFactor * 0.86f)).coerceAtLeast(6f); text.length == 2 -> (cellTextSizePx * sizeFactor).coerceAtLeast(6f); else -> cellTextSizePx }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, dynamicSize)
        tv.text = text; tv.setTextColor(Color.WHITE); tv.setTypeface(null, Typeface.BOLD)
        val measurePaint = Paint().apply { textSize = dynamicSize; typeface = Typeface.DEFAULT_BOLD }
        val textWidth = measurePaint.measureText(text)
        val maxWidth = sumSpanColumnWidthPx * 0.84f
        // Squeezes only when the text is wider than 84% of the column. Example: a 40px column
        // allows 33.6px, so 42px of text gets scale 0.8.
        tv.textScaleX = if (textWidth > maxWidth && textWidth > 0f) maxWidth / textWidth else 1f
        tv.background = bg
    }
    // Each cell takes an equal share of its strip and always keeps to one line.
    private fun makeCell(ctx: Context) = TextView(ctx).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f); gravity = Gravity.CENTER; includeFontPadding = false; maxLines = 1; isSingleLine = true; setPadding(0, 0, 0, 0) }
    // Tags the cell "hit". clearCell sets the tag back to null, so the tag always reflects the
    // last bind.
    private fun applyHitCell(tv: TextView, text: String, textColor: Int, bgColor: Int, isLeftEdge: Boolean) { tv.textScaleX = 1f; tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx); tv.text = text; tv.setTextColor(textColor); tv.setTypeface(null, Typeface.BOLD); tv.textScaleX = uniformScaleX; tv.tag = "hit"; tv.background = cellBg(bgColor, isLeftEdge = isLeftEdge) }
    // Leaves text size and colour as they were. Those values are invisible while the text is
    // empty, and applyHitCell rewrites them.
    private fun clearCell(tv: TextView, bgColor: Int, isLeftEdge: Boolean) { tv.text = ""; tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL); tv.tag = null; tv.background = cellBg(bgColor, isLeftEdge = isLeftEdge) }
    // Left-edge cells get a dark 1px line on the left by insetting the grid cell over a dark layer
    private fun cellBg(fill: Int, isLeftEdge: Boolean = false): android.graphics.drawable.Drawable {
        // Base cell: the fill colour with a 1px light grid stroke. New drawables are built on
        // every call, so no two views share state.
        val r = android.graphics.drawable.GradientDrawable().apply { setColor(fill); setStroke(1, colorGrid) }
        if (!isLeftEdge) return r
        val s = android.graphics.drawable.GradientDrawable().apply { setColor(colorGridDark) }
        val layer = android.graphics.drawable.LayerDrawable(arrayOf(s, r))
        // The top layer is inset 1px from the left only, which exposes one column of the dark
        // layer beneath it.
        layer.setLayerInset(0, 0, 0, 0, 0); layer.setLayerInset(1, 1, 0, 0, 0)
        return layer
    }
    // Only shrinks, never widens. Text wider than 85% of the column is squeezed to fit. Example:
    // 50px of text in a 40px column gets scale 34/50 = 0.68.
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) { tv.textScaleX = 1f; tv.text = text; tv.setTextColor(color); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx); tv.setTypeface(null, Typeface.BOLD); val paint = Paint().apply { textSize = sizePx; typeface = Typeface.DEFAULT_BOLD }; val textWidth = paint.measureText(text); val maxW = columnWidthPx * 0.85f; if (textWidth > maxW && textWidth > 0f) tv.textScaleX = maxW / textWidth }
    // Runs onDataChanged on a later main-thread pass after each attach. submitList does not call
    // it.
    override fun onAttachedToRecyclerView(rv: RecyclerView) { super.onAttachedToRecyclerView(rv); rv.post { onDataChanged() } }
}
