/*
 * Feeds a RecyclerView with a trend chart. Each draw item gets one row, and two summary rows
 * follow: hot first, then cold. The constructor fills per-row lookup tables once: positional and
 * distinct miss counts (only when showMissCount is set) and three-in-a-row flags. Binding then
 * reads those tables by row index. onCreateViewHolder builds a fixed grid of four ten-cell zones
 * plus stat columns. The bind paths only restyle existing cells, so each path must reset the text,
 * tag, typeface and background it relies on, because recycled holders carry over the previous
 * row's styling.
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
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.FC3DStyle4Activity
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.FC3DItem

/**
 * 福彩3D 风格4 走势图适配器：开奖数据行之后附加热行与冷行
 */
class FC3DStyle4Adapter(
    private val data: List<FC3DItem>,
    private val hotCold: FC3DStyle4Activity.HotColdNumbers,  // 热冷行数据
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<FC3DStyle4Adapter.ViewHolder>() {

    companion object {
        private const val TAG = "FC3DStyle4Adapter"
        private const val COLOR_BORDER = "#CCCCCC"
        /**
         * Indexes 0-2 are used for the three position zones, 3 for the group zone, 4 for sum and 5
         * for span, so both arrays need at least six entries.
         */
        val ZONE_COLORS = FC3DStyle4Activity.ZONE_COLORS
        val ZONE_BG_COLORS = FC3DStyle4Activity.ZONE_BG_COLORS
    }

    private val colorGrid = Color.parseColor(COLOR_BORDER)
    private val colorGridDark = Color.parseColor("#333333")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLbl = Color.parseColor("#D32F2F")
    private val colorColdLbl = Color.parseColor("#1976D2")
    private val colorSpecial = Color.WHITE
    private val colorDuplicateBg = Color.parseColor("#D32F2F")
    private val colorDuplicateText = Color.WHITE
    private val colorMissPos = Color.parseColor("#BBBBBB")
    private val colorMissDist = Color.parseColor("#CCCCCC")
    /**
     * Scales bold digits to fill 95% of the cell width, clamped to 0.3..2.0. For example, a 20px
     * cell with a "0" measuring 10px gives 1.9, and a "0" measuring 40px gives 0.475.
     */
    private val uniformScaleX: Float = run {
        val paint = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val width = paint.measureText("0")
        (cellWidthPx * 0.95f / width).coerceIn(0.3f, 2.0f)
    }

    // 遗漏统计
    private val posMiss = Array(3) { Array(data.size) { IntArray(10) } }

    /**
     * Stores, for each row and digit, the number of rows since that digit last appeared in any
     * position. posMiss holds the same per position. Both tables stay all zero when showMissCount
     * is false.
     */
    private val distMiss = Array(data.size) { IntArray(10) }

    // 三连红
    private val consecutiveRed = Array(3) { BooleanArray(data.size) }

    /**
     * The tables are sized from data.size here and indexed by row during binding, so the list must
     * keep this size for the adapter's lifetime.
     */
    init {
        if (showMissCount) computeMissCounts()
        computeConsecutiveRed()
    }

    /**
     * For each position and digit, walks the rows in list order. The counter resets on a hit and
     * otherwise grows, and it is stored after the update, so a hit row stores 0. For example,
     * position values 3,5,1,2 give digit 5 the misses 1,0,1,2.
     */
    private fun computeMissCounts() {
        for (p in 0 until 3) {
            for (v in 0..9) {
                var miss = 0
                for (r in data.indices) {
                    // A missing position becomes -1, which matches no digit, so it counts as a
                    // miss.
                    if ((data[r].nums.getOrNull(p) ?: -1) == v) miss = 0 else miss++
                    posMiss[p][r][v] = miss
                }
            }
        }
        for (v in 0..9) {
            var miss = 0
            for (r in data.indices) {
                // In the distinct zone, a digit is a hit if it appears at any of the three
                // positions.
                if (data[r].nums.contains(v)) miss = 0 else miss++
                distMiss[r][v] = miss
            }
        }
    }

    /**
     * Flags every row that belongs to a run of three or more consecutive rows with the same digit
     * at one position. For example, values 4,4,4,7 flag rows 0-2, while 4,4,7 flags nothing.
     */
    private fun computeConsecutiveRed() {
        for (p in 0 until 3) {
            // Skipped on empty data because data[0] would otherwise throw.
            if (data.isEmpty()) continue
            var runValue = data[0].nums.getOrNull(p) ?: -1
            var runStart = 0
            // The loop runs one past the last row so that the sentinel closes a run ending at the
            // final row.
            for (r in 1..data.size) {
                // 末尾用 -2 作哨兵，使最后一段连号也能结算
                val v = if (r < data.size) data[r].nums.getOrNull(p) ?: -1 else -2
                if (v != runValue) {
                    // Runs of missing values (-1) are never flagged, because only digits 0..9
                    // qualify.
                    if (r - runStart >= 3 && runValue in 0..9) {
                        for (k in runStart until r) consecutiveRed[p][k] = true
                    }
                    runStart = r
                    runValue = v
                }
            }
        }
    }

    /**
     * True only for exactly three numbers with at least one repeat, such as 1,1,5 or 3,3,3. Any
     * other size is false.
     */
    private fun isSpecialPattern(nums: List<Int>): Boolean {
        if (nums.size != 3) return false
        val distinct = nums.distinct()
        return distinct.size <= 2
    }

    /**
     * Every row uses one view type. Position data.size is the hot row and data.size+1 is the cold
     * row.
     */
    override fun getItemCount(): Int = data.size + 2  // +热行 +冷行

    /**
     * Widths and weights are set once per holder here, and binding never changes them. The issue
     * column has a fixed pixel width, each zone has weight 10 and each stat column has weight 2.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_fc3d_style4, parent, false)

        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx
        )

        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = issueColumnWidthPx; weight = 0f }
            includeFontPadding = false; setPadding(0,0,0,0); gravity = Gravity.CENTER
        }

        val ctx = parent.context
        listOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3).forEach { id ->
            view.findViewById<TextView>(id).apply {
                gravity = Gravity.CENTER
                maxLines = 1; isSingleLine = true
                includeFontPadding = false; setPadding(0,0,0,0)
                background = borderBg(Color.WHITE)
            }
        }

        // The order of this list must match ViewHolder.gridLayouts, because index i selects
        // ZONE_BG_COLORS[i] here and z in binding. removeAllViews discards any inflated children
        // so that each zone holds exactly ten cells.
        listOf(R.id.layout1, R.id.layout2, R.id.layout3, R.id.layoutZuXuan).forEachIndexed { i, id ->
            view.findViewById<LinearLayout>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 10f }
                removeAllViews()
                val bg = FC3DStyle4Activity.ZONE_BG_COLORS[i]
                repeat(10) { addView(createCell(ctx, bg)) }
            }
        }

        view.findViewById<TextView>(R.id.tvSum).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 2f }
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0,0,0,0)
            background = borderBg(FC3DStyle4Activity.ZONE_BG_COLORS[4])
            // Auto-sizes from 6px up to 72% of the row height, but never below 8px, in 1px steps.
            // For example, a 30px row allows up to 21px.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1, TypedValue.COMPLEX_UNIT_PX)
        }
        view.findViewById<TextView>(R.id.tvSpan).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 2f }
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0,0,0,0)
            background = borderBg(FC3DStyle4Activity.ZONE_BG_COLORS[5])
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1, TypedValue.COMPLEX_UNIT_PX)
        }
        view.findViewById<TextView>(R.id.tvBigSmall).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 2f }
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0,0,0,0)
            background = borderBg(Color.WHITE)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1, TypedValue.COMPLEX_UNIT_PX)
        }
        view.findViewById<TextView>(R.id.tvOddEven).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 2f }
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0,0,0,0)
            background = borderBg(Color.WHITE)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1, TypedValue.COMPLEX_UNIT_PX)
        }

        return ViewHolder(view)
    }

    /**
     * Width 0, height MATCH_PARENT (-1) and weight 1 make the ten cells split the zone equally.
     */
    private fun createCell(ctx: Context, bg: Int): TextView {
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, -1, 1f)
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0,0,0,0)
            background = borderBg(bg)
        }
    }

    private fun borderBg(bg: Int): GradientDrawable {
        return GradientDrawable().apply { setColor(bg); setStroke(1, Color.parseColor(COLOR_BORDER)) }
    }

    /**
     * Red filled oval, used in the group zone for a digit drawn more than once.
     */
    private fun duplicateCircleBg(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(colorDuplicateBg)
        }
    }

    // ==================== 绑定 ====================

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions past the data select the summary rows, with the hot row first.
        when {
            position < data.size -> bindData(holder, data[position], position)
            position == data.size -> bindHotCold(holder, true)   // 热行
            else -> bindHotCold(holder, false)                    // 冷行
        }
    }

    private fun bindData(holder: ViewHolder, item: FC3DItem, rowIdx: Int) {
        val density = holder.itemView.context.resources.displayMetrics.density
        // Issue text is 1dp smaller than the cell text, but never below 6px.
        val dataNumFontPx = (cellTextSizePx - density * 1f).coerceAtLeast(6f)

        holder.tvIssue.apply {
            // Shows the last two characters with leading zeros removed. For example, "105" gives
            // "5", and "100" gives "00", then "", then "0".
            text = item.issue.takeLast(2).trimStart('0').ifEmpty { "0" }
            setTextColor(Color.parseColor("#333333"))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dataNumFontPx)
            setTypeface(null, Typeface.NORMAL)
            setBackgroundColor(Color.WHITE)
            // The grey 1px outline is passed as a foreground drawable, so it sits over the white
            // background.
            setSafeForeground(GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA")) })
        }

        val isSpecial = isSpecialPattern(item.nums)
        listOf(holder.tvNum1, holder.tvNum2, holder.tvNum3).forEachIndexed { i, tv ->
            val num = item.nums.getOrNull(i) ?: 0
            // Red when the whole draw is a repeat pattern or this position is in a three-row run.
            val red = isSpecial || consecutiveRed[i][rowIdx]
            tv.apply {
                text = "$num"
                setTextColor(if (red) Color.parseColor("#D32F2F") else Color.parseColor("#333333"))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                setTypeface(null, Typeface.BOLD)
                background = borderBg(Color.WHITE)
            }
        }

        // 大小判定：5-9为大，0-4为小，显示为 大:小
        val bigCount = item.nums.count { it in 5..9 }
        // Small is whatever is not 5..9. For example, nums 3,8,5 give big:small "2:1" and odd:even
        // "2:1".
        val smallCount = item.nums.size - bigCount
        val oddCount = item.nums.count { it % 2 == 1 }
        val evenCount = item.nums.size - oddCount

        holder.tvBigSmall.apply {
            text = "$bigCount:$smallCount"; setTextColor(Color.parseColor("#6D4C41"))
            setTypeface(null, Typeface.BOLD); background = borderBg(Color.WHITE)
        }
        holder.tvOddEven.apply {
            text = "$oddCount:$evenCount"; setTextColor(Color.parseColor("#1565C0"))
            setTypeface(null, Typeface.BOLD); background = borderBg(Color.WHITE)
        }

        // Values outside 0..9 are left out of both counts and uniqueSet.
        val counts = IntArray(10)
        item.nums.forEach { if (it in 0..9) counts[it]++ }
        val uniqueSet = item.nums.filter { it in 0..9 }.toSet()

        for (z in 0 until 4) {
            val layout = holder.gridLayouts[z]; val zoneBg = FC3DStyle4Activity.ZONE_BG_COLORS[z]; val hitC = FC3DStyle4Activity.ZONE_COLORS[z]
            for (d in 0..9) {
                // Children that are not TextViews are skipped rather than failing.
                val cell = layout.getChildAt(d) as? TextView ?: continue
                val isFirst = d == 0
                when (z) {
                    0, 1, 2 -> {
                        // A position hit shows the digit in the zone colour and is tagged "hit". A
                        // non-hit cell clears the tag and shows its miss count, or is emptied when
                        // the count is 0 or misses are off.
                        val isHit = item.nums.getOrNull(z) == d
                        if (isHit) { applyGridText(cell, "$d", hitC); cell.tag = "hit" }
                        else { val miss = if (showMissCount) posMiss[z][rowIdx][d] else 0; if (showMissCount && miss > 0) applyMissText(cell, "$miss", colorMissPos) else clearCell(cell); cell.tag = null }
                        // The d == 0 cell gets a dark left edge that marks the zone boundary.
                        cell.background = cellBg(zoneBg, isFirst)
                    }
                    3 -> {
                        when {
                            // A repeated digit gets white text on the red circle instead of the
                            // zone background. For example, 3,3,7 circles 3 and shows 7 normally.
                            d in uniqueSet && counts[d] > 1 -> { applyGridText(cell, "$d", colorDuplicateText); cell.tag = "hit"; cell.background = duplicateCircleBg() }
                            d in uniqueSet -> { applyGridText(cell, "$d", hitC); cell.tag = "hit"; cell.background = cellBg(zoneBg, isFirst) }
                            else -> { val miss = if (showMissCount) distMiss[rowIdx][d] else 0; if (showMissCount && miss > 0) applyMissText(cell, "$miss", colorMissDist) else clearCell(cell); cell.tag = null; cell.background = cellBg(zoneBg, isFirst) }
                        }
                    }
                }
            }
        }

        // For example, nums 3,8,5 give a sum of 16 and a span of 8-3 = 5. Empty nums give a sum of
        // 0 and a span of 0.
        val sum = item.nums.sum()
        holder.tvSum.apply { text = "$sum"; setTextColor(FC3DStyle4Activity.ZONE_COLORS[4]); setTypeface(null, Typeface.BOLD); background = cellBg(Color.WHITE, true) }
        val span = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)
        holder.tvSpan.apply { text = "$span"; setTextColor(FC3DStyle4Activity.ZONE_COLORS[5]); setTypeface(null, Typeface.BOLD); background = cellBg(Color.WHITE, true) }
    }

    // ==================== 热冷行 ====================

    private fun bindHotCold(holder: ViewHolder, isHotRow: Boolean) {
        val rowBgColor = if (isHotRow) Color.parseColor("#FFF8E1") else Color.parseColor("#FFF8E1")  // 热行和冷行背景一致
        val accentColor = if (isHotRow) colorHotBg else colorColdBg
        val textColor = if (isHotRow) colorHotLbl else colorColdLbl
        val labelText = if (isHotRow) "热" else "冷"

        // 期号列：热/冷标签 + 边框
        holder.tvIssue.apply {
            text = labelText
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            setTextColor(textColor)
            setTypeface(null, Typeface.BOLD)
            setBackgroundColor(rowBgColor)
            setSafeForeground(GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA")) })
        }

        // Clears text left over from a recycled data row. Backgrounds and colours of these views
        // keep their previous values.
        listOf(holder.tvNum1, holder.tvNum2, holder.tvNum3, holder.tvBigSmall, holder.tvOddEven).forEach { it.text = "" }

        // 4个区域：有内容时高亮，无内容时也要显示数字(0)
        for (z in 0 until 4) {
            val layout = holder.gridLayouts[z]; val zoneBg = FC3DStyle4Activity.ZONE_BG_COLORS[z]
            for (d in 0..9) {
                val cell = layout.getChildAt(d) as? TextView ?: continue
                val isFirst = d == 0

                // hotCold supplies counts per position and digit for zones 0-2 and per digit for
                // the group zone.
                val count = when (z) {
                    0, 1, 2 -> if (isHotRow) hotCold.hotPos[z][d] else hotCold.coldPos[z][d]
                    3 -> if (isHotRow) hotCold.hotZuXuan[d] else hotCold.coldZuXuan[d]
                    else -> 0
                }

                // A positive count shows white on the row's accent colour. A zero shows "0" in
                // cold blue on the zone background, and this happens in the hot row as well.
                if (count > 0) {
                    applyHotColdGridText(cell, "$count", colorSpecial)
                    // The tag is cleared so that summary cells are never marked as hits.
                    cell.tag = null
                    cell.background = cellBg(accentColor, isFirst)
                } else {
                    // 无数据也要显示0
                    applyHotColdGridText(cell, "0", colorColdBg)
                    cell.tag = null
                    cell.background = cellBg(zoneBg, isFirst)
                }
            }
        }

        // 和值列
        val hcSum = if (isHotRow) hotCold.hotSum else hotCold.coldSum
        holder.tvSum.apply {
            text = "$hcSum"
            setTextColor(colorSpecial)
            setTypeface(null, Typeface.BOLD)
            background = borderBg(accentColor)
        }

        // 跨度列
        val hcSpan = if (isHotRow) hotCold.hotSpan else hotCold.coldSpan
        holder.tvSpan.apply {
            text = "$hcSpan"
            setTextColor(colorSpecial)
            setTypeface(null, Typeface.BOLD)
            background = borderBg(accentColor)
        }
    }

    // ==================== 文字应用 ====================

    private fun applyGridText(tv: TextView, text: String, color: Int) {
        // Resets the scale before resizing so that uniformScaleX applies from a known state. Every
        // grid hit digit therefore gets the same horizontal scale.
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text; tv.setTextColor(color); tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    private fun applyHotColdGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        val len = text.length
        // Counts of two or more characters drop to 72% of the cell text size, but never below 6px.
        val fontPx = if (len >= 2) (cellTextSizePx * 0.72f).coerceAtLeast(6f) else cellTextSizePx
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPx)
        tv.text = text; tv.setTextColor(color); tv.setTypeface(null, Typeface.BOLD)
        val paint = Paint().apply { textSize = fontPx; typeface = Typeface.DEFAULT_BOLD }
        val tw = paint.measureText(text)
        val availW = cellWidthPx * 0.86f
        // Compresses only when the text is wider than 86% of the cell. For example, with a 20px
        // cell the limit is 17.2px, so a 20px-wide text gets a scale of 0.86. The tw > 0 check
        // avoids dividing by zero.
        tv.textScaleX = if (tw > availW && tw > 0) availW / tw else 1f
    }

    private fun applyMissText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        val len = text.length
        // 遗漏值缩小字号，避免遮挡数字，按长度渐进缩小
        val fontRatio = when (len) { 1 -> 0.55f; 2 -> 0.45f; 3 -> 0.36f; else -> 0.3f }
        val fontPx = (cellTextSizePx * fontRatio).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPx)
        tv.text = text; tv.setTextColor(color)
        tv.setTypeface(null, Typeface.NORMAL)
        val paint = Paint().apply { textSize = fontPx }
        val tw = paint.measureText(text)
        val availW = cellWidthPx * 0.85f
        tv.textScaleX = if (tw > availW && tw > 0) availW / tw else 1f
    }

    /**
     * Text colour is not reset. Callers set it again whenever they apply new text.
     */
    private fun clearCell(tv: TextView) { tv.text = ""; tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL) }

    /**
     * When darkLeft is set, the normal cell is layered over a dark fill and inset 1px on the left,
     * which leaves a 1px dark stripe on the left edge.
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val bg = GradientDrawable().apply { setColor(fill); setStroke(1, colorGrid) }
        if (darkLeft) {
            val dl = GradientDrawable().apply { setColor(colorGridDark) }
            return LayerDrawable(arrayOf<Drawable>(dl, bg)).apply {
                setLayerInset(0, 0, 0, 0, 0)
                setLayerInset(1, 1, 0, 0, 0)
            }
        }
        return bg
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        // The callback is posted so that it runs on a later main-loop pass, after attachment
        // completes rather than during it.
        super.onAttachedToRecyclerView(rv); rv.post { onDataChanged(); Log.d(TAG, "✅ attached, items=${itemCount}") }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val tvNum1: TextView = view.findViewById(R.id.tvNum1)
        val tvNum2: TextView = view.findViewById(R.id.tvNum2)
        val tvNum3: TextView = view.findViewById(R.id.tvNum3)
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
        val tvBigSmall: TextView = view.findViewById(R.id.tvBigSmall)
        val tvOddEven: TextView = view.findViewById(R.id.tvOddEven)
        /**
         * Holds zones in order: positions 1-3, then the group zone. Binding uses the array index
         * as the zone index z.
         */
        val gridLayouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layout1), view.findViewById(R.id.layout2),
            view.findViewById(R.id.layout3), view.findViewById(R.id.layoutZuXuan)
        )
    }
}
