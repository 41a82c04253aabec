/*
 * Turns a list of KL8 draws into one table row per draw: serial number, 20 drawn numbers, their
 * sum, odd/even, the sum's range column and the sum's tail digit. The init block computes all
 * per-row figures once into arrays indexed by adapter position. onCreateViewHolder builds the
 * fixed child cells. onBindViewHolder only reads those arrays, so the data list must not change
 * after construction. Each TrendSectionView also receives the neighbouring rows' indices, and
 * values are set before refresh().
 */
package com.example.zoushitu.adapter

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
import com.example.zoushitu.data.KL8Item
import com.example.zoushitu.view.TrendSectionView

/**
 * KL8 走势图 Adapter
 *
 * 使用布局 item_kl8_4.xml：流水号、开奖号码、和值、奇偶、和值区间分布、尾数分布。
 */
class KL8Adapter5(
    private val data: List<KL8Item>,
    private val cellTextSizePx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false
) : RecyclerView.Adapter<KL8Adapter5.ViewHolder>() {

    /**
     * RANGE_BOUNDS is shared with KL8Adapter4, and getRangeIndex searches it in order. DRAWN_COUNT
     * fixes the number of cells built in onCreateViewHolder and read in onBindViewHolder.
     */
    companion object {
        private const val TAG = "KL8Adapter5"
        const val DRAWN_COUNT = 20
        const val RANGE_COUNT = 12
        const val TAIL_COUNT = 10
        private const val H_CONSECUTIVE_MIN = 3
        private const val V_CONSECUTIVE_MIN = 3
        val RANGE_BOUNDS = KL8Adapter4.RANGE_BOUNDS
    }

    // ====== 颜色常量（表格风格） ======
    private val colorGrid = Color.parseColor("#CCCCCC")
    private val colorGridDark = Color.parseColor("#333333")
    private val colorDefaultText = Color.BLACK
    private val colorConsecText = Color.parseColor("#D32F2F")
    private val colorSumText = Color.parseColor("#333333")
    private val colorOddBg = Color.parseColor("#D32F2F")
    private val colorEvenBg = Color.parseColor("#1565C0")
    private val colorRangeHi = Color.parseColor("#D32F2F")
    private val colorTailHi = Color.parseColor("#1565C0")

    // ====== 预计算数据 ======
    private val sumValues: IntArray
    /**
     * Index into RANGE_BOUNDS for each row's sum. It is also the highlighted column of the range
     * distribution.
     */
    private val rangeIndices: IntArray
    /**
     * Per row and column, the number of rows since that column was last hit. It is empty when data
     * is empty.
     */
    private val rangeMiss: Array<IntArray>
    /**
     * The sum's last digit (sum % 10), which is also the highlighted column out of TAIL_COUNT.
     */
    private val tailValues: IntArray
    private val tailMiss: Array<IntArray>
    /**
     * Each draw sorted ascending and padded with 0 up to 20 entries; numbers beyond 20 are
     * dropped. Column j of this matrix is what cell j displays.
     */
    private val sortedDrawnMatrix: Array<IntArray>
    /**
     * Numbers in each row that belong to a run of at least H_CONSECUTIVE_MIN consecutive integers.
     */
    private val horizontalConsecSets: Array<Set<Int>>
    /**
     * Marks cells whose value repeats in the same sorted column across at least V_CONSECUTIVE_MIN
     * successive rows.
     */
    private val isVerticalConsec: Array<BooleanArray>
    private val issueScaleX: Float
    private val colorMissText = Color.parseColor("#CCCCCC")

    init {
        sumValues = IntArray(data.size) { data[it].nums.sum() }
        rangeIndices = IntArray(data.size) { getRangeIndex(sumValues[it]) }
        tailValues = IntArray(data.size) { sumValues[it] % 10 }
        // computeSectionMiss and computeVerticalConsecutive read arrays built above them, so this
        // order of assignments must be kept.
        rangeMiss = computeSectionMiss(rangeIndices, RANGE_COUNT)
        tailMiss = computeSectionMiss(tailValues, TAIL_COUNT)
        sortedDrawnMatrix = Array(data.size) { i ->
            val s = data[i].nums.sorted()
            IntArray(DRAWN_COUNT) { if (it < s.size) s[it] else 0 }
        }
        horizontalConsecSets = Array(data.size) { i ->
            val nums = data[i].nums
            if (nums.size < H_CONSECUTIVE_MIN) emptySet() else {
                val sorted = nums.sorted()
                val consecNums = mutableSetOf<Int>()
                // Walks the sorted numbers and extends the current run while each number is one
                // more than the previous one. A duplicate or a gap closes the run. Example:
                // 3,4,5,9,10 gives {3,4,5}, because 9,10 is only two long.
                var cur = mutableListOf(sorted[0])
                for (j in 1 until sorted.size) {
                    if (sorted[j] == sorted[j - 1] + 1) cur.add(sorted[j])
                    else { if (cur.size >= H_CONSECUTIVE_MIN) consecNums.addAll(cur); cur = mutableListOf(sorted[j]) }
                }
                // The last run never meets a break inside the loop, so it is flushed here.
                if (cur.size >= H_CONSECUTIVE_MIN) consecNums.addAll(cur)
                consecNums
            }
        }
        isVerticalConsec = computeVerticalConsecutive()

        // 按 3 位流水号的宽度计算期号列的横向缩放倍数
        val probe = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val fullText = "000"
        // Scales the issue column so that three bold digits fill 88% of its width, clamped to
        // 0.30..2.0. Example: a 60px column and "000" measuring 66px give 52.8 / 66 = 0.8.
        issueScaleX = (issueColumnWidthPx * 0.88f / probe.measureText(fullText)).coerceIn(0.30f, 2.0f)
        Log.d(TAG, "✅ issueScaleX=$issueScaleX")
    }

    /**
     * Scans each column top to bottom, counting equal values in successive rows. When the value
     * changes, a run of length 3 or more is marked. Example: column 0 holding 1,1,1,2 in rows 0–3
     * marks rows 0–2.
     */
    private fun computeVerticalConsecutive(): Array<BooleanArray> {
        val result = Array(data.size) { BooleanArray(DRAWN_COUNT) }
        for (col in 0 until DRAWN_COUNT) {
            var start = 0
            var prevVal = -1
            var len = 0
            // The loop goes one row past the end and uses a -9999 sentinel, so a run that reaches
            // the last row is still closed and marked.
            for (row in 0..data.size) {
                val curVal = if (row < data.size) sortedDrawnMatrix[row][col] else -9999
                // prevVal > 0 keeps the 0 padding from ever forming a run.
                if (curVal == prevVal && prevVal > 0) len++ else {
                    if (len >= V_CONSECUTIVE_MIN) { for (r in start until start + len) result[r][col] = true }
                    prevVal = curVal; start = row; len = 1
                }
            }
        }
        return result
    }

    private fun getRangeIndex(sum: Int): Int {
        for (i in RANGE_BOUNDS.indices) { if (sum in RANGE_BOUNDS[i].first..RANGE_BOUNDS[i].second) return i }
        // A sum outside every range goes to column 0 if it is below the first range's start, and
        // to the last column otherwise.
        return if (sum < RANGE_BOUNDS[0].first) 0 else RANGE_COUNT - 1
    }

    /**
     * A hit cell is 0. Any other cell counts rows since that column's last hit, or row + 1 if it
     * has never been hit. Example: values 2,5,2 give column 5 the misses 1,0,1 and column 0 the
     * misses 1,2,3.
     */
    private fun computeSectionMiss(values: IntArray, colCount: Int): Array<IntArray> {
        if (data.isEmpty()) return emptyArray()
        val result = Array(data.size) { IntArray(colCount) }
        val lastOcc = IntArray(colCount) { -1 }
        for (row in data.indices) {
            val hit = values[row]
            for (col in 0 until colCount) {
                if (col == hit) { result[row][col] = 0; lastOcc[col] = row }
                else result[row][col] = if (lastOcc[col] >= 0) row - lastOcc[col] else row + 1
            }
        }
        return result
    }

    /**
     * Draws a fill with a 1px light grid stroke. With showLeftBorder, the return leaves cellBg
     * itself and yields a layer stack: a dark layer under the fill, with the fill inset 1px from
     * the left, so a dark left edge shows.
     */
    private fun cellBg(fill: Int, showLeftBorder: Boolean = false): Drawable = GradientDrawable().apply {
        setColor(fill); setStroke(1, colorGrid)
        if (showLeftBorder) {
            return LayerDrawable(arrayOf(GradientDrawable().also { it.setColor(colorGridDark) }, this)).apply {
                setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
            }
        }
    }

    /**
     * Sets the text at scale 1, then waits until after layout to read the view's width. Before
     * layout the width is 0, and scaling is skipped. If the measured text is wider than 88% of the
     * width, it is squeezed horizontally. Example: width 50 gives 44 available; text measuring 55
     * gets scale 0.8.
     */
    private fun autoScaleText(tv: TextView, text: String, sizePx: Float) {
        tv.textScaleX = 1.0f; tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx); tv.text = text
        tv.post {
            val w = tv.width.toFloat(); if (w <= 0) return@post
            val p = Paint().apply { textSize = sizePx; typeface = tv.typeface }
            val tw = p.measureText(text); val avail = w * 0.88f
            if (tw > avail) tv.textScaleX = avail / tw
        }
    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_kl8_4, parent, false)
        // Forces each row to the fixed rowHeightPx regardless of the layout file's height.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)
        val ctx = parent.context

        // ====== 流水号 ======
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).also {
                // The issue column gets a fixed pixel width with no weight, matching the width
                // used to compute issueScaleX.
                it.width = issueColumnWidthPx; it.weight = 0f
            }
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        }

        // ====== 开奖号码 20 个 ======
        val layoutDrawn = view.findViewById<LinearLayout>(R.id.layoutDrawnNums)
        // Children are rebuilt here. onBindViewHolder relies on child index j matching sorted
        // position j.
        layoutDrawn.removeAllViews()
        for (i in 0 until DRAWN_COUNT) {
            layoutDrawn.addView(TextView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
                includeFontPadding = false; setPadding(0, 0, 0, 0)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                background = cellBg(Color.WHITE)
            })
        }

        // ====== 和值 ======
        view.findViewById<TextView>(R.id.tvSum).apply {
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            background = cellBg(Color.WHITE)
        }

        // ====== 奇偶 ======
        val layoutParity = view.findViewById<LinearLayout>(R.id.layoutParity)
        layoutParity.removeAllViews()
        // Child 0 is the odd cell and child 1 is the even cell, as onBindViewHolder expects.
        for (i in 0 until 2) {
            layoutParity.addView(TextView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
                includeFontPadding = false; setPadding(0, 0, 0, 0)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                background = cellBg(Color.WHITE)
            })
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position >= data.size) return
        val item = data[position]

        // ====== 1. 流水号 ======
        holder.tvIssue.apply {
            textScaleX = 1.0f
            // Shows the last three characters with leading zeros removed, and "0" if nothing is
            // left. Example: "12045" gives "045", then "45".
            text = item.issue.takeLast(3).trimStart('0').ifEmpty { "0" }
            setTextColor(colorSumText); setTypeface(null, Typeface.NORMAL)
            // issueScaleX is applied after the text, replacing the reset to 1.0 above.
            textScaleX = issueScaleX
            background = cellBg(Color.WHITE)
            setSafeForeground(GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA")) })
        }

        // ====== 2. 开奖号码 ======
        val drawnRow = sortedDrawnMatrix[position]
        val horizontalConsec = horizontalConsecSets[position]
        for (j in 0 until DRAWN_COUNT) {
            val tv = holder.layoutDrawnNums.getChildAt(j) as? TextView ?: continue
            val num = drawnRow[j]
            // A 0 is padding from sortedDrawnMatrix and is shown as an empty white cell.
            if (num <= 0) { tv.text = ""; tv.background = cellBg(Color.WHITE); continue }
            // A number is red if it is part of this row's consecutive run or of a vertical repeat
            // in its sorted column.
            val isCons = horizontalConsec.contains(num) || isVerticalConsec[position][j]
            tv.setTextColor(if (isCons) colorConsecText else colorDefaultText)
            tv.setTypeface(null, Typeface.BOLD)
            tv.background = cellBg(Color.WHITE)
            autoScaleText(tv, num.toString(), cellTextSizePx)
        }

        // ====== 3. 和值 ======
        val sum = sumValues[position]
        holder.tvSum.apply {
            setTextColor(colorSumText); setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE); autoScaleText(this, sum.toString(), cellTextSizePx)
        }

        // ====== 4. 奇偶 ======
        val isOdd = sum % 2 != 0
        for (ci in 0 until 2) {
            val tv = holder.layoutParity.getChildAt(ci) as? TextView ?: continue
            // Exactly one of the two cells is active. Example: sum 811 is odd, so cell 0 shows 奇
            // on red and cell 1 is cleared.
            val active = (ci == 0 && isOdd) || (ci == 1 && !isOdd)
            if (active) {
                tv.setTextColor(Color.WHITE); tv.setTypeface(null, Typeface.BOLD)
                tv.background = cellBg(if (ci == 0) colorOddBg else colorEvenBg)
                autoScaleText(tv, if (ci == 0) "奇" else "偶", cellTextSizePx)
            } else {
                tv.text = ""; tv.textScaleX = 1.0f; tv.background = cellBg(Color.WHITE)
            }
        }

        // ====== 5. 和值区间分布 ======
        holder.viewRangeDist.apply {
            columnCount = RANGE_COUNT
            highlightedIndex = rangeIndices[position]
            // Neighbouring rows' columns are passed to the view, with -1 at the first and last
            // rows.
            prevHighlightedIndex = if (position > 0) rangeIndices[position - 1] else -1
            nextHighlightedIndex = if (position < data.size - 1) rangeIndices[position + 1] else -1
            highlightColor = colorRangeHi; lineColor = colorRangeHi
            textSizePx = cellTextSizePx; isShowMiss = showMissCount
            // The hit column shows the sum itself. Other columns show miss counts when
            // showMissCount is set, and are blank otherwise. The size check covers the empty miss
            // array.
            displayTexts = Array(RANGE_COUNT) { idx ->
                when {
                    idx == rangeIndices[position] -> sum.toString()
                    showMissCount && position < rangeMiss.size -> rangeMiss[position][idx].toString()
                    else -> ""
                }
            }
            refresh()
        }

        // ====== 6. 尾数分布 ======
        holder.viewTailDist.apply {
            columnCount = TAIL_COUNT
            highlightedIndex = tailValues[position]
            prevHighlightedIndex = if (position > 0) tailValues[position - 1] else -1
            nextHighlightedIndex = if (position < data.size - 1) tailValues[position + 1] else -1
            highlightColor = colorTailHi; lineColor = colorTailHi
            // Tail cells use text 1.58 times the base size.
            textSizePx = cellTextSizePx * 1.58f; isShowMiss = showMissCount
            displayTexts = Array(TAIL_COUNT) { idx ->
                when {
                    // The hit column shows the tail digit, which equals tailValues[position].
                    idx == tailValues[position] -> (sum % 10).toString()
                    showMissCount && position < tailMiss.size -> tailMiss[position][idx].toString()
                    else -> ""
                }
            }
            refresh()
        }
    }

    /**
     * Holds the views from item_kl8_4. The two LinearLayouts contain the cells added in
     * onCreateViewHolder.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutDrawnNums: LinearLayout = view.findViewById(R.id.layoutDrawnNums)
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val layoutParity: LinearLayout = view.findViewById(R.id.layoutParity)
        val viewRangeDist: TrendSectionView = view.findViewById(R.id.viewRangeDist)
        val viewTailDist: TrendSectionView = view.findViewById(R.id.viewTailDist)
    }
}
