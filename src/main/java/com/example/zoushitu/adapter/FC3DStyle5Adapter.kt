/*
 * Displays lottery draws as a RecyclerView chart: one row per FC3DItem, followed by a hot summary
 * row and then a cold summary row, all built from the same item layout. The constructor works out
 * text scale factors from the cell size, optional miss counts per chart column, and run lengths
 * per digit position; bindData reads these by row index. bindHotCold fills the same views from the
 * Style5HotCold values instead. onCreateViewHolder replaces the cell containers with 3 prize
 * cells, 28 sum-trend cells and 10 tail-trend cells, and both bind paths look those cells up by
 * child index. Any holder can be rebound as either kind of row, so every bind reassigns the text
 * and background of every view.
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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.R
import com.example.zoushitu.activity.FC3DStyle5Activity
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.FC3DItem

/**
 * Sizes are in pixels. cellWidthPx is only used to size text, and rowHeightPx fixes each row's
 * height. onDataChanged runs once, after the adapter is attached.
 */
class FC3DStyle5Adapter(
    private val data: List<FC3DItem>,
    private val hotCold: FC3DStyle5Activity.Style5HotCold,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<FC3DStyle5Adapter.ViewHolder>() {

    companion object {
        private const val TAG = "FC3DStyle5Adapter"
        /**
         * Shared by colorGrid and borderBg, so both border styles draw the same grey stroke.
         */
        private const val COLOR_BORDER = "#CCCCCC"
    }

    private val colorGrid      = Color.parseColor(COLOR_BORDER)
    private val colorGridDark  = Color.parseColor("#333333")
    private val colorHotBg     = Color.parseColor("#FF6D00")
    private val colorColdBg    = Color.parseColor("#0288D1")
    private val colorHotLbl    = Color.parseColor("#D32F2F")
    private val colorColdLbl   = Color.parseColor("#1976D2")
    private val colorSpecial   = Color.WHITE
    private val colorSumTrend  = Color.parseColor("#FF6D00")
    private val colorSumTrendBg = Color.parseColor("#FFF3E0")
    private val colorTailTrend  = Color.parseColor("#00796B")
    private val colorTailTrendBg = Color.parseColor("#E0F2F1")
    private val colorSum       = Color.parseColor("#FF6D00")
    private val colorSpan      = Color.parseColor("#00796B")
    private val colorBigSmall  = Color.parseColor("#6A1B9A")
    private val colorOddEven   = Color.parseColor("#2E7D32")
    private val colorSumTail   = Color.parseColor("#C62828")

    private val colorMiss = Color.parseColor("#CCCCCC")

    // ── 动态 scaleX ─────────────────────────────────────────────────
    // 乘 0.88 留 12% 安全边距，避免文字溢出 cellWidthPx
    private val prizeScaleX: Float = run {
        // Scale factor = (cellWidthPx × 1.5 × 0.88) ÷ width of "0". Example: a cell 20 px wide and
        // a "0" 10 px wide give 26.4 ÷ 10 = 2.64, which is clamped to 2.0.
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT }
        val s = ((cellWidthPx * 1.5f * 0.88f) / p.measureText("0")).coerceIn(0.3f, 2.0f)
        s
    }
    /**
     * Measured on "00" in bold, so the widest two-digit sum fits. Example: 20 px × 0.88 = 17.6 ÷
     * 20 px = 0.88.
     */
    private val sumTrendScaleX:  Float = run {
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        ((cellWidthPx * 0.88f) / p.measureText("00")).coerceIn(0.3f, 2.0f)  // "10"/"21"/"28" 最宽
    }
    /**
     * Tail values are single digits, so only one bold "0" is measured.
     */
    private val tailTrendScaleX: Float = run {
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        ((cellWidthPx * 0.88f) / p.measureText("0")).coerceIn(0.3f, 2.0f)
    }

    /**
     * Kotlin runs initializers in declaration order, so the three scale values already exist when
     * this line logs them.
     */
    init {
        Log.d(TAG, "scaleX → prize=$prizeScaleX  sumTrend=$sumTrendScaleX  tailTrend=$tailTrendScaleX")
    }

    // ── 预计算遗漏值 ─────────────────────────────────────────────────────────
    // sumTrendMiss[issueIdx][sumValue 0-27]: 最近未出现的期数
    private val sumTrendMiss  = Array(data.size) { IntArray(28) }
    // tailTrendMiss[issueIdx][tailValue 0-9]: 合尾未出现的期数
    private val tailTrendMiss = Array(data.size) { IntArray(10) }

    // 号码横连：digitStreaks[pos][idx] = 在位置pos上以data[idx]数字为中心的连续期数
    // pos 0=百位 1=十位 2=个位；连续>=3 才标红
    private val digitStreaks = Array(3) { IntArray(data.size) }

    /**
     * This block must stay below the three arrays. If it ran earlier, the compute methods would
     * write into arrays that are not yet initialized.
     */
    init {
        if (showMissCount) computeMissCounts()
        computeStreaks()
    }

    /**
     * For each column value, walks the rows in data order. The counter resets to 0 on a row whose
     * sum (or sum mod 10) matches and grows by 1 on every other row. Example for sum 5 with row
     * sums 5, 7, 9: the counts are 0, 1, 2. When showMissCount is false this never runs, and the
     * arrays stay all zero.
     */
    private fun computeMissCounts() {
        for (s in 0..27) {
            var miss = 0
            for (i in data.indices) {
                miss = if (data[i].nums.sum() == s) 0 else miss + 1
                sumTrendMiss[i][s] = miss
            }
        }
        for (t in 0..9) {
            var miss = 0
            for (i in data.indices) {
                miss = if (data[i].nums.sum() % 10 == t) 0 else miss + 1
                tailTrendMiss[i][t] = miss
            }
        }
    }

    /**
     * For each position and row, extends left and right while the neighbouring rows hold the same
     * digit, then stores the length of the whole run. Every row in a run gets the same value.
     * Example: digits 4, 4, 4, 2 give 3, 3, 3, 1. This is O(n²) in the worst case, when a long run
     * covers the whole list.
     */
    private fun computeStreaks() {
        for (pos in 0..2) {
            for (idx in data.indices) {
                val centerVal = data.getOrNull(idx)?.nums?.getOrNull(pos) ?: -1
                // 向左收敛到连续起点
                var start = idx
                while (start > 0 && data.getOrNull(start - 1)?.nums?.getOrNull(pos) == centerVal) start--
                // 向右收敛到连续终点
                var end = idx
                while (end < data.size - 1 && data.getOrNull(end + 1)?.nums?.getOrNull(pos) == centerVal) end++
                digitStreaks[pos][idx] = end - start + 1
            }
        }
    }

    /**
     * True when any two of the three digits are equal, which includes the all-equal case. Example:
     * [3,3,7] is true and [1,2,3] is false. Any size other than 3 gives false.
     */
    private fun isSpecialPattern(nums: List<Int>): Boolean {
        if (nums.size != 3) return false
        return (nums[0] == nums[1] && nums[1] == nums[2]) ||
               (nums[0] == nums[1] || nums[1] == nums[2] || nums[0] == nums[2])
    }

    /**
     * The two extra positions are the hot row at data.size and the cold row at data.size + 1.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_fc3d_style5, parent, false)
        // Sets the row height explicitly, overriding whatever the inflated layout declares.
        v.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx
        )
        // 期号列（tvIssueNo）— 宽度由 issueColumnWidthPx 锁定
        (v.findViewById<TextView>(R.id.tvIssueNo)).apply {
            (layoutParams as android.widget.LinearLayout.LayoutParams).also {
                // A weight of 0 makes the issue column keep exactly issueColumnWidthPx instead of
                // sharing leftover space.
                it.width = issueColumnWidthPx; it.weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            setGravity(android.view.Gravity.CENTER)
        }
        // 中奖号码格子（白底）
        val ctx = parent.context
        // removeAllViews runs before the cells are added, so any children from the XML are
        // replaced. The bind code relies on child index 0–2 being these cells.
        val layoutPrization = v.findViewById<android.widget.LinearLayout>(R.id.layoutPrizeNums)
        layoutPrization.removeAllViews()
        repeat(3) { layoutPrization.addView(createCell(ctx, Color.WHITE)) }

        // 和值
        with(v.findViewById<TextView>(R.id.tvSum)) {
            gravity = android.view.Gravity.CENTER
            maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(Color.WHITE)
            // Auto-size runs from 6 px up to 72% of the row height (at least 8 px), in 1 px steps.
            // Example: a 30 px row allows up to 21 px.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1,
                TypedValue.COMPLEX_UNIT_PX
            )
        }
        // 跨度
        with(v.findViewById<TextView>(R.id.tvSpan)) {
            gravity = android.view.Gravity.CENTER
            maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(Color.WHITE)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1,
                TypedValue.COMPLEX_UNIT_PX
            )
        }
        // 大小
        with(v.findViewById<TextView>(R.id.tvBigSmall)) {
            gravity = android.view.Gravity.CENTER
            maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(Color.WHITE)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1,
                TypedValue.COMPLEX_UNIT_PX
            )
        }
        // 奇偶
        with(v.findViewById<TextView>(R.id.tvOddEven)) {
            gravity = android.view.Gravity.CENTER
            maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(Color.WHITE)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1,
                TypedValue.COMPLEX_UNIT_PX
            )
        }
        // 合尾
        with(v.findViewById<TextView>(R.id.tvSumTail)) {
            gravity = android.view.Gravity.CENTER
            maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(Color.WHITE)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1,
                TypedValue.COMPLEX_UNIT_PX
            )
        }
        // 和值走势图（0-27）
        val layoutSumTrend = v.findViewById<android.widget.LinearLayout>(R.id.layoutSumTrend)
        layoutSumTrend.removeAllViews()
        // 28 cells, one for each possible sum 0–27. Child i stands for sum i.
        repeat(28) { layoutSumTrend.addView(createCell(ctx, colorSumTrendBg)) }
        // 合尾走势图（0-9）
        val layoutTailTrend = v.findViewById<android.widget.LinearLayout>(R.id.layoutTailTrend)
        layoutTailTrend.removeAllViews()
        // 10 cells, one for each tail digit 0–9. Child t stands for tail t.
        repeat(10) { layoutTailTrend.addView(createCell(ctx, colorTailTrendBg)) }
        return ViewHolder(v)
    }

    /**
     * Every cell has width 0 and weight 1, so the cells in a container split its width equally.
     */
    private fun createCell(ctx: Context, bg: Int) = TextView(ctx).apply {
        val lp = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        layoutParams    = lp
        gravity         = android.view.Gravity.CENTER
        maxLines        = 1
        isSingleLine    = true
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
        background      = borderBg(bg)
    }

    private fun borderBg(bg: Int) = GradientDrawable().apply {
        setColor(bg)
        setStroke(1, Color.parseColor(COLOR_BORDER))
    }

    /**
     * 纯色背景 + CCCCCC 边框。
     * darkIndicator=true 时左边加 1px 暗线（#333333）。
     */
    private fun cellBg(fill: Int, darkIndicator: Boolean = false): Drawable {
        // With no indicator, the result is just the bordered box.
        val box = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!darkIndicator) return box
        val left = GradientDrawable().apply { setColor(colorGridDark) }
        // Layer 0 fills the whole bounds with dark grey. Layer 1, the bordered box, is inset 1 px
        // from the left, so a 1 px dark strip shows on the left edge.
        return LayerDrawable(arrayOf(left, box)).apply {
            // 左侧暗线 = 1px
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        when {
            // Row index is passed on so bindData can read sumTrendMiss, tailTrendMiss and
            // digitStreaks for that row.
            pos < data.size  -> bindData      (holder, data[pos], pos)
            pos == data.size -> bindHotCold   (holder, isHot = true)
            else             -> bindHotCold   (holder, isHot = false)
        }
    }

    // ── 数据行 ────────────────────────────────────────────────────────────────

    private fun bindData(holder: ViewHolder, item: FC3DItem, idx: Int) {
        // 期号列字号比走势图小 1dp
        val density = holder.itemView.resources.displayMetrics.density
        // Example: at density 3 with 36 px cell text, the issue text is 33 px. The result never
        // drops below 6 px.
        val issueTextSize = (cellTextSizePx - 1f * density).coerceAtLeast(6f)

        // 期号：去年份前缀（issue.takeLast(2) 取期号号段，形如 "26030" → "30"）
        // 去 leading 0：trimStart('0')
        val rawTail = item.issue.takeLast(2)
        // Examples: "26030" → "30"; "26005" → "05" → "5"; "26100" → "00" → "" → "0". An issue
        // shorter than two characters is kept whole.
        val displayTail = rawTail.trimStart('0').ifEmpty { "0" }
        with(holder.tvIssue) {
            text = displayTail
            setTextColor(Color.parseColor("#333333"))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, issueTextSize)
            setTypeface(null, Typeface.NORMAL)
            setBackgroundColor(Color.WHITE)
            // The border is set as a foreground, so the plain white background set just above
            // stays separate from it.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // 中奖号码（白色底黑字）
        val special = isSpecialPattern(item.nums)
        // Child index col matches digit position col, which is also the first index into
        // digitStreaks.
        for (col in 0..2) {
            val cell = holder.layoutPrizeNums.getChildAt(col) as? TextView ?: continue
            // If nums has fewer than three entries, the missing positions show as 0.
            val n = item.nums.getOrElse(col) { 0 }
            // A digit in a run of 3 or more consecutive rows at the same position turns red, even
            // when the draw itself is not special.
            val isHotStreak = digitStreaks[col][idx] >= 3
            val txtColor = if (special || isHotStreak) Color.RED else Color.BLACK
            with(cell) {
                text      = n.toString()
                setTextColor(txtColor)
                setTypeface(null, Typeface.NORMAL)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                textScaleX = prizeScaleX  // ← 强制缩放避免被裁
                // Reassigned on every bind because bindHotCold gives these cells a neutral
                // background.
                background = borderBg(Color.WHITE)
            }
        }

        // 和值
        val sum  = item.nums.sum()
        // An empty nums list gives 0 for sum, max, min, span and tail.
        val max  = item.nums.maxOrNull() ?: 0
        val min  = item.nums.minOrNull() ?: 0
        val span = max - min
        // Example: [3,8,9] gives sum 20, span 6 and tail 0.
        val tail = sum % 10

        with(holder.tvSum) {
            text = sum.toString()
            setTextColor(colorSum)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, darkIndicator = true)
        }
        with(holder.tvSpan) {
            text = span.toString()
            setTextColor(colorSpan)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, darkIndicator = true)
        }

        // 大小（大=5-9，小=0-4）
        val big = item.nums.count { it in 5..9 }
        // Digits outside 0–9 fall into neither count. Example: [2,5,9] gives "2:1".
        val small = item.nums.count { it in 0..4 }
        with(holder.tvBigSmall) {
            text = "$big:$small"
            setTextColor(colorBigSmall)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, darkIndicator = true)
        }

        // 奇偶
        val odd = item.nums.count { it % 2 != 0 }
        // Example: [1,4,7] gives "2:1".
        val even = item.nums.count { it % 2 == 0 }
        with(holder.tvOddEven) {
            text = "$odd:$even"
            setTextColor(colorOddEven)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, darkIndicator = true)
        }

        // 合尾
        with(holder.tvSumTail) {
            text = tail.toString()
            setTextColor(colorSumTail)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, darkIndicator = true)
        }

        // 和值走势图（两位数靠 sumTrendScaleX 压缩）
        for (i in 0..27) {
            // Cells missing from the container are skipped, so a short layout only loses columns
            // and does not crash.
            val cell = holder.layoutSumTrend.getChildAt(i) as? TextView ?: continue
            // Only column 0 gets the dark left strip; it marks where the chart starts.
            val dark = i == 0  // 首列用暗线标记
            // Exactly one column matches a sum from 0 to 27. A sum outside that range leaves every
            // column unmatched.
            if (sum == i) {
                applyGridText(cell, i.toString(), colorSumTrend, sumTrendScaleX)
                cell.tag = "hit"
            } else {
                // Without showMissCount, miss is 0, so every non-matching cell is cleared.
                val miss = if (showMissCount) sumTrendMiss[idx][i] else 0
                if (miss > 0) applyMissText(cell, miss.toString(), colorMiss)
                else clearCell(cell)
                cell.tag = null
            }
            cell.background = cellBg(colorSumTrendBg, darkIndicator = dark)
        }

        // 合尾走势图（0-9）
        for (t in 0..9) {
            // Works the same way as the sum chart, over tail digits 0–9.
            val cell = holder.layoutTailTrend.getChildAt(t) as? TextView ?: continue
            val dark = t == 0  // 首列用暗线标记
            if (tail == t) {
                applyGridText(cell, t.toString(), colorTailTrend, tailTrendScaleX)
                cell.tag = "hit"
            } else {
                // For the tail chart, miss counts rows since the sum mod 10 last equalled t.
                val miss = if (showMissCount) tailTrendMiss[idx][t] else 0
                if (miss > 0) applyMissText(cell, miss.toString(), colorMiss)
                else clearCell(cell)
                cell.tag = null
            }
            cell.background = cellBg(colorTailTrendBg, darkIndicator = dark)
        }
    }

    // ── 热号/冷号行 ───────────────────────────────────────────────────────────

    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        // This neutral fill is used for the label cell and for every column the summary rows leave
        // blank.
        val neutralBg  = Color.parseColor("#FFF8E1")
        // Hot rows use orange fills and cold rows use blue fills, with white text on top.
        val bgColor   = if (isHot) colorHotBg  else colorColdBg
        val lblColor  = if (isHot) colorHotLbl else colorColdLbl

        // 标签列（"热"/"冷"）
        with(holder.tvIssue) {
            // Reusing the issue column as the label, so its text size, colour, typeface and
            // background must all be reset from bindData's values.
            text = if (isHot) "热" else "冷"
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            setTextColor(lblColor)
            setTypeface(null, Typeface.BOLD)
            setBackgroundColor(neutralBg)
            // Same foreground border as the data rows, so the issue column looks the same in every
            // row.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // 中奖号码区：中性底色，不显示内容
        for (col in 0..2) {
            (holder.layoutPrizeNums.getChildAt(col) as? TextView)?.also {
                // Prize cells stay blank here. Their text colour and scale are left from the
                // previous bind but are not visible.
                it.text = ""
                it.background = borderBg(neutralBg)
            }
        }

        // 和值（白字纯色背景）
        with(holder.tvSum) {
            // Shown as-is. This value is not checked against any range.
            text = (if (isHot) hotCold.hotSum else hotCold.coldSum).toString()
            setTextColor(colorSpecial)
            setTypeface(null, Typeface.BOLD)
            background = borderBg(bgColor)
        }
        // 跨度
        with(holder.tvSpan) {
            text = (if (isHot) hotCold.hotSpan else hotCold.coldSpan).toString()
            setTextColor(colorSpecial)
            setTypeface(null, Typeface.BOLD)
            background = borderBg(bgColor)
        }
        // 大小（热/冷行不显示，中性背景）
        with(holder.tvBigSmall) {
            // Only text and background change. The colour and typeface from the last data bind
            // remain, but with empty text they show nothing.
            text = ""
            background = borderBg(neutralBg)
        }
        // 奇偶（热/冷行不显示，中性背景）
        with(holder.tvOddEven) {
            text = ""
            background = borderBg(neutralBg)
        }
        // 合尾
        with(holder.tvSumTail) {
            // Hot and cold tails come straight from the summary object.
            text = (if (isHot) hotCold.hotSumTail else hotCold.coldSumTail).toString()
            setTextColor(colorSpecial)
            setTypeface(null, Typeface.BOLD)
            background = borderBg(bgColor)
        }

        // 和值走势图热/冷标记（白字纯色背景）
        val hotColdSumIdx = if (isHot) hotCold.hotSumTrend else hotCold.coldSumTrend
        // The index from hotCold picks the one column to fill. A value outside 0–27 leaves the
        // whole chart in its default fill.
        for (i in 0..27) {
            val cell = holder.layoutSumTrend.getChildAt(i) as? TextView ?: continue
            val dark = i == 0
            // The tag is cleared on both branches, so only data rows ever carry "hit".
            if (i == hotColdSumIdx) {
                applyGridText(cell, i.toString(), colorSpecial, sumTrendScaleX)
                cell.tag = null
                cell.background = cellBg(bgColor, darkIndicator = dark)
            } else {
                clearCell(cell)
                cell.tag = null
                cell.background = cellBg(colorSumTrendBg, darkIndicator = dark)
            }
        }

        // 合尾走势图热/冷标记
        val hotColdTailIdx = if (isHot) hotCold.hotTailTrend else hotCold.coldTailTrend
        // Works like the sum chart above, over columns 0–9.
        for (t in 0..9) {
            val cell = holder.layoutTailTrend.getChildAt(t) as? TextView ?: continue
            val dark = t == 0
            if (t == hotColdTailIdx) {
                applyGridText(cell, t.toString(), colorSpecial, tailTrendScaleX)
                cell.tag = null
                cell.background = cellBg(bgColor, darkIndicator = dark)
            } else {
                clearCell(cell)
                cell.tag = null
                cell.background = cellBg(colorTailTrendBg, darkIndicator = dark)
            }
        }
    }

    // ── 辅助 ──────────────────────────────────────────────────────────────────

    /** 设置文字格子内容（粗体），每次先复位 textScaleX，防止格子复用时残留旧值 */
    private fun applyGridText(tv: TextView, text: String, color: Int, scaleX: Float) {
        // Setting the text size and text while the scale is back at 1 keeps an earlier cell's
        // scale from carrying over to this text.
        tv.textScaleX = 1f   // 先复位，防止格子复用带残留旧值
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = scaleX
    }

    /**
     * Draws a miss count small, in the normal typeface and in grey. The font gets smaller as the
     * count gets longer, and the text is squeezed horizontally if it is still too wide.
     */
    private fun applyMissText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        // 按位数动态缩字：1位数缩至 55%；2位数缩至 45%；3位数缩至 36%
        val sizeRatio = when (text.length) {
            // Example: with 30 px cell text, a miss count of "12" is drawn at 30 × 0.45 = 13.5 px.
            1 -> 0.55f
            2 -> 0.45f
            3 -> 0.36f
            else -> 0.30f                         // 更长：30%
        }
        // The floor keeps text readable. Example: 10 px × 0.36 = 3.6 px is raised to 6 px.
        val targetSize = (cellTextSizePx * sizeRatio).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSize)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.NORMAL)
        // 用目标字号下的 measureText 反算 scaleX：宽度上限 = cellWidthPx × 85%，
        // 超宽时靠 scaleX 兜底压缩
        val measured = Paint().apply { textSize = targetSize }.measureText(text)
        // Measurement uses a fresh Paint at the target size, not the TextView's own Paint.
        // Example: a 10 px cell gives a limit of 8.5 px, and text measuring 15 px gets a scale of
        // 8.5 ÷ 15 ≈ 0.57.
        val limit = cellWidthPx * 0.85f
        // The check for measured > 0 prevents dividing by zero. Text within the limit keeps a
        // scale of 1.
        tv.textScaleX = if (measured > limit && measured > 0f) limit / measured else 1f
    }

    /**
     * Colour and text size stay as they were. With empty text they have no visible effect.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * The callback is posted rather than called directly, so it runs on a later pass of the main
     * thread's message queue, after attachment finishes.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // post 到消息队列后再回调
        recyclerView.post {
            onDataChanged.invoke()
            Log.d(TAG, "✅ attached, items=$itemCount")
        }
    }

    /**
     * Holds the containers, not the individual cells. Cells are fetched by child index on every
     * bind.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvIssue: TextView = v.findViewById(R.id.tvIssueNo)
        val layoutPrizeNums: LinearLayout = v.findViewById(R.id.layoutPrizeNums)
        val tvSum: TextView = v.findViewById(R.id.tvSum)
        val tvSpan: TextView = v.findViewById(R.id.tvSpan)
        val tvBigSmall: TextView = v.findViewById(R.id.tvBigSmall)
        val tvOddEven: TextView = v.findViewById(R.id.tvOddEven)
        val tvSumTail: TextView = v.findViewById(R.id.tvSumTail)
        val layoutSumTrend: LinearLayout = v.findViewById(R.id.layoutSumTrend)
        val layoutTailTrend: LinearLayout = v.findViewById(R.id.layoutTailTrend)
    }
}
