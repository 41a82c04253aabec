/*
 * Shows a list of KL8Item draws as table rows with six parts: the short issue number, the 20 drawn
 * numbers in ascending order, their sum, an odd/even marker, which of 12 sum ranges the sum falls
 * in, and the sum's last digit. Per-row sums, range indices, last digits and miss counts are all
 * computed once at construction, so binding only looks them up by position. onCreateViewHolder
 * builds a fixed set of child cells, and onBindViewHolder fetches them by index. Each bind
 * rebuilds every background with cellBg, because a recycled row keeps whatever the previous item
 * set.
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
 * 快乐8走势图 — RecyclerView 适配器（item_kl8_4.xml）
 *
 * 列顺序：
 *   期号
 *   开奖号码（20个）
 *   和值
 *   奇偶（2列）
 *   总和分布（12区）
 *   尾数分布（10位）
 */
class KL8Adapter4(
    private val data: List<KL8Item>,
    private val cellTextSizePx: Float,
    private val rowHeightPx: Int,
    /** 期号列宽（像素） */
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false
) : RecyclerView.Adapter<KL8Adapter4.ViewHolder>() {

    // ── 颜色常量 ──────────────────────────────────────
    private val colorGrid     = Color.parseColor("#CCCCCC")
    private val colorGridDark = Color.parseColor("#333333")   // 左侧加深分隔
    private val colorSumText  = Color.parseColor("#333333")
    /**
     * The odd/even cell colours match the two highlight colours below, so red stands for the odd
     * side and the range view, and blue for the even side and the tail view.
     */
    private val colorOddBg    = Color.parseColor("#D32F2F")
    private val colorEvenBg   = Color.parseColor("#1565C0")
    private val colorRangeHi  = Color.parseColor("#D32F2F")
    private val colorTailHi   = Color.parseColor("#1565C0")
    // 遗漏文字灰色
    private val colorMissText = Color.parseColor("#CCCCCC")

    // ── 每期衍生数据 ──────────────────────────────────
    private val sumValues   : IntArray          = IntArray(data.size) { data[it].nums.sum() }
    /**
     * Maps each row's sum to a range bucket 0..11 through getRangeIndex; for example, a sum of 700
     * falls in 611..710 and becomes 4.
     */
    private val rangeIndices: IntArray          = IntArray(data.size) { getRangeIndex(sumValues[it]) }
    /**
     * The last digit of the sum doubles as the tail column index 0..9; for example, a sum of 817
     * gives 7.
     */
    private val tailValues  : IntArray          = IntArray(data.size) { sumValues[it] % 10 }

    // 预计算各分布区遗漏值 sectionMiss[rowIdx][sectionIdx]
    // rangeMiss[row][0..11]  tailMiss[row][0..9]
    private val rangeMiss: Array<IntArray> = computeSectionMiss(rangeIndices, RANGE_COUNT)
    /**
     * Both miss tables have one row per data item, so they can be indexed directly by the adapter
     * position.
     */
    private val tailMiss : Array<IntArray> = computeSectionMiss(tailValues,   TAIL_COUNT)

    // ── 期号缩放：强制适应列宽，最小0.3防溢出 ─────────
    private val issueScaleX: Float = run {
        // The paint uses bold text at the cell size so that the measured width matches the widest
        // issue text the column is expected to hold.
        val paint = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        // The issue column shows at most three digits, so the width of "000" serves as the
        // reference.
        val textWidth = paint.measureText("000")
        // For example, a 60px column allows 57px; if "000" measures 40px, the scale is 57/40 =
        // 1.425, and the result is then clamped to 0.3..2.0.
        val maxAllowed = issueColumnWidthPx * 0.95f   // 5%边距
        (maxAllowed / textWidth).coerceIn(0.3f, 2.0f) // 下限0.3防溢出
    }.also { Log.d("KL8Adapter4", "✅ issueScaleX=${it}") }
    // drawnScaleX：开奖号码用 autoScaleText，scaleX=1
    private val drawnScaleX  = 1f
    // sumScaleX/parityScaleX：autoScaleText 自适应，固定为 1
    private val sumScaleX    = 1f
    private val parityScaleX = 1f

    // ── 辅助：判断期内是否有≥3连号 ──────────────────
    private fun getConsecutiveIndices(sortedNums: List<Int>): Set<Int> {
        // Collects the positions (not the values) of every run of three or more consecutive
        // numbers; for [3,4,5,9,10] it returns {0,1,2}, because the 9–10 run is too short.
        val result = mutableSetOf<Int>()
        var i = 0
        while (i < sortedNums.size) {
            var j = i
            // Extends j while the next value is exactly one more; equal neighbours end the run, so
            // duplicates are not counted as consecutive.
            while (j + 1 < sortedNums.size && sortedNums[j + 1] == sortedNums[j] + 1) j++
            if (j - i + 1 >= 3) for (k in i..j) result.add(k)
            // Jumps past the whole run, so each number is visited once by the outer loop.
            i = j + 1
        }
        return result
    }

    companion object {
        private const val TAG = "KL8Adapter4"

        // 总和分布 12区
        const val RANGE_COUNT = 12
        /**
         * The ranges are inclusive and contiguous: the first covers 210..310, and each later one
         * spans 100 values; getRangeIndex clamps sums outside 210..1410 to the first or last
         * bucket.
         */
        val RANGE_BOUNDS = arrayOf(
            210 to 310, 311 to 410, 411 to 510, 511 to 610,
            611 to 710, 711 to 810, 811 to 910, 911 to 1010,
            1011 to 1110, 1111 to 1210, 1211 to 1310, 1311 to 1410
        )

        // 开奖号码单元格分组背景色（4组，每组5个）
        val DRAWN_STRIPE_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"),   // 组1（01-05）：无底色
            Color.parseColor("#EEF4FF"),   // 组2（06-10）：非常浅蓝
            Color.parseColor("#FFFFFF"),   // 组3（11-15）：无底色
            Color.parseColor("#EEF4FF"),   // 组4（16-20）：非常浅蓝
        )
        // 连号（≥3个连号）：浅黄底 + 黄色边框
        private val COLOR_CONSEC_BG     = Color.parseColor("#FFF3C4")
        private val COLOR_CONSEC_STROKE = Color.parseColor("#FF8F00")

        // 尾数分布 10位
        const val TAIL_COUNT = 10

        // 开奖号码个数
        const val DRAWN_COUNT = 20
    }

    /**
     * 创建单元格背景 Drawable。
     * [isDarkLeft] = true 时，在左侧叠加一个深色线层，作为视觉上的列分隔。
     */
    private fun cellBg(fillColor: Int, isDarkLeft: Boolean = false): Drawable {
        //新建一个规则为矩形的drawable
        val normalDrawable = GradientDrawable().apply {
            // The base cell gets its fill colour plus a 1px light grid stroke, which draws the
            // table lines.
            setColor(fillColor)
            setStroke(1, colorGrid)
        }
        if (!isDarkLeft) return normalDrawable

        // 左侧深色分隔线：用 LayerDrawable 叠加两层
        val darkWrapper = GradientDrawable().apply {
            setColor(colorGridDark)
        }
        // The dark layer fills the whole cell, and the normal layer is inset 1px from the left, so
        // a 1px dark strip shows along the left edge only.
        return LayerDrawable(arrayOf(darkWrapper, normalDrawable)).apply {
            // 深色层铺满，normalDrawable 从左侧 1px 处开始
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)  // 左侧留 1px 给 darkWrapper
        }
    }

    /** 设置单元格文字，自适应列宽 */
    private fun autoScaleText(tv: TextView, text: String, baseSizePx: Float) {
        // Resets the scale first because a recycled TextView may still carry a shrink left over
        // from an earlier, longer text.
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSizePx)
        tv.text = text
        // Measuring is posted because the view width is not known until layout; if the width is
        // still 0 at that point, the text keeps its full width.
        tv.post {
            val availW = tv.width.toFloat()
            if (availW <= 0f) return@post
            val paint = Paint().apply {
                textSize = baseSizePx
                typeface = tv.typeface
            }
            val textW = paint.measureText(text)
            // Shrinks the text only when it would use more than 88% of the cell; for example, a
            // 100px cell with 100px of text gets a scale of 0.88.
            if (textW > availW * 0.88f) tv.textScaleX = availW * 0.88f / textW
        }
    }

    /**
     * Caches the row's child views once; the drawn-number and parity layouts hold the cells
     * created in onCreateViewHolder, in creation order.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue         : TextView     = view.findViewById(R.id.tvIssueNo)
        val layoutDrawnNums : LinearLayout = view.findViewById(R.id.layoutDrawnNums)
        val tvSum           : TextView     = view.findViewById(R.id.tvSum)
        // 奇偶（2列）
        val layoutParity    : LinearLayout = view.findViewById(R.id.layoutParity)
        // 总和分布12区
        val viewRangeDist   : TrendSectionView = view.findViewById(R.id.viewRangeDist)
        // 尾数分布10位
        val viewTailDist    : TrendSectionView = view.findViewById(R.id.viewTailDist)
    }

    override fun getItemCount() = data.size

    /**
     * Sets the one-time styling and structure for a row; per-item text, colours and backgrounds
     * are set later in onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_kl8_4, parent, false)
        // 行高由调用方传入
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )
        val ctx = parent.context

        // ── 期号 ───────────────────────────
        view.findViewById<TextView>(R.id.tvIssueNo).let { tv ->
            (tv.layoutParams as LinearLayout.LayoutParams).apply {
                // A fixed pixel width with weight 0 keeps the issue column from stretching, which
                // the issueScaleX calculation depends on.
                width = issueColumnWidthPx; weight = 0f
            }
            tv.gravity = Gravity.CENTER; tv.maxLines = 1
            tv.isSingleLine = true; tv.setIncludeFontPadding(false)
            tv.setPadding(0, 0, 0, 0)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        }

        // ── 开奖号码（代码动态创建20个格子）──
        val layoutDrawnNums = view.findViewById<LinearLayout>(R.id.layoutDrawnNums)
        // Clears any children from the layout file so that the container holds exactly DRAWN_COUNT
        // cells, in the order onBindViewHolder indexes them.
        layoutDrawnNums.removeAllViews()
        repeat(DRAWN_COUNT) { idx ->
            val groupIdx = idx / 5  // 0,1,2,3
            // Integer division puts cells 0–4 in group 0, 5–9 in group 1, and so on, which gives
            // the alternating white and pale-blue bands of five.
            val groupBg  = DRAWN_STRIPE_COLORS[groupIdx]
            val cell = TextView(ctx).apply {
                // Zero width with weight 1 splits the container evenly among the 20 cells.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
                setIncludeFontPadding(false); setPadding(0, 0, 0, 0)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                // 按组分隔变色
                background = cellBg(groupBg)
            }
            layoutDrawnNums.addView(cell)
        }

        // ── 和值 ──────────────────────────
        view.findViewById<TextView>(R.id.tvSum).apply {
            gravity = Gravity.CENTER; maxLines = 1
            isSingleLine = true; setIncludeFontPadding(false); setPadding(0, 0, 0, 0)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            background = cellBg(Color.WHITE)
        }

        // ── 奇偶（创建2个TextView加入layoutParity）
        val layoutParity = view.findViewById<LinearLayout>(R.id.layoutParity)
        // The parity container likewise ends up with exactly two cells: index 0 for odd and index
        // 1 for even.
        layoutParity.removeAllViews()
        repeat(2) {
            val cell = TextView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
                setIncludeFontPadding(false); setPadding(0, 0, 0, 0)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                background = cellBg(Color.WHITE)
            }
            layoutParity.addView(cell)
        }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Returns early when the position is past the end of the list.
        if (position >= data.size) return
        val item = data[position]

        // ── 期号（例：2026016 → 016）─────────────────────────
        holder.tvIssue.apply {
            textScaleX = 1f  // 重置
            // 期号固定取后3位，再去除前导0
            // 例：2026032 → "032" → trimStart('0') → "32"
            text = item.issue.takeLast(3).trimStart('0').ifEmpty { "0" }
            setTextColor(colorSumText)
            setTypeface(null, Typeface.NORMAL)
            // 直接使用全局 issueScaleX（已按列宽强制适应）
            textScaleX = issueScaleX
            // 背景白色，不加左侧深色分隔
            background = cellBg(Color.WHITE, isDarkLeft = false)
            // 边框：用前景绘制
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // ── 开奖号码（升序，连号≥3加黄色高亮）──
        val sortedNums = item.nums.sorted()
        // Consecutive runs are detected on the sorted list, so highlighting follows ascending
        // display order, not the order in which the numbers were drawn.
        val consecutiveIdx = getConsecutiveIndices(sortedNums)
        repeat(DRAWN_COUNT) { i ->
            val cell = holder.layoutDrawnNums.getChildAt(i) as? TextView ?: return@repeat
            val groupBg = DRAWN_STRIPE_COLORS[i / 5]
            if (i < sortedNums.size) {
                val num = sortedNums[i]
                val isConsec = i in consecutiveIdx
                cell.apply {
                    setTextColor(Color.BLACK)
                    setTypeface(null, Typeface.BOLD)
                    // A consecutive-run cell replaces the band colour with a yellow fill and a 2px
                    // orange stroke.
                    background = if (isConsec) GradientDrawable().apply {
                        setColor(COLOR_CONSEC_BG)
                        setStroke(2, COLOR_CONSEC_STROKE)
                    } else cellBg(groupBg)
                }
                autoScaleText(cell, num.toString(), cellTextSizePx)
            } else {
                // Cells beyond the item's number count are blanked, so a recycled row with fewer
                // than 20 numbers does not show stale values.
                cell.text = ""
                cell.background = cellBg(groupBg)
            }
        }

        // ── 和值 ──────────────────────────────────────────
        val sum = sumValues[position]
        holder.tvSum.apply {
            setTextColor(colorSumText)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE)
        }
        autoScaleText(holder.tvSum, sum.toString(), cellTextSizePx)

        // ── 奇偶 ───
        // 第0格 = 奇，第1格 = 偶，只有对应奇偶侧显示文字
        val isOddSum = sum % 2 != 0
        repeat(2) { i ->
            val cell = holder.layoutParity.getChildAt(i) as? TextView ?: return@repeat
            val show = (i == 0 && isOddSum) || (i == 1 && !isOddSum)
            if (show) {
                val label = if (i == 0) "奇" else "偶"
                val bgColor = if (i == 0) colorOddBg else colorEvenBg
                cell.apply {
                    setTextColor(Color.WHITE)
                    setTypeface(null, Typeface.BOLD)
                    background = cellBg(bgColor)
                }
                autoScaleText(cell, label, cellTextSizePx)
            } else {
                // 对侧：空背景（白色）
                cell.text = ""
                // The blank side resets its scale itself, since autoScaleText is not called on it.
                cell.textScaleX = 1f
                cell.background = cellBg(Color.WHITE)
            }
        }

        // ── 总和分布12区 ────────────────────────────────
        holder.viewRangeDist.apply {
            columnCount = RANGE_COUNT
            setHighlightedIndex(rangeIndices[position])
            // The first and last rows pass -1 for the missing neighbour, so the view gets no index
            // for it.
            setPrevHighlightedIndex(if (position > 0) rangeIndices[position - 1] else -1)
            setNextHighlightedIndex(if (position < data.size - 1) rangeIndices[position + 1] else -1)
            setHighlightColor(colorRangeHi)
            setLineColor(colorRangeHi)
            // The range view's text is 0.88 of the cell size, while the tail view below uses 0.98.
            setTextSizePx(cellTextSizePx * 0.88f)  // 遗漏值数字稍小
            setShowMiss(showMissCount)
            // 高亮格：显示 sum 值；其余格：按 showMissCount 决定显示遗漏还是空文字
            setDisplayTexts(Array(RANGE_COUNT) { k ->
                when {
                    // The hit cell always shows the sum, whether or not miss counts are turned on.
                    k == rangeIndices[position] -> sum.toString()
                    !showMissCount              -> ""
                    // rangeMiss has one row for every item, so this branch applies to every valid
                    // position when miss counts are shown.
                    position < rangeMiss.size   -> rangeMiss[position][k].toString()
                    else                        -> ""
                }
            })
            refresh()
        }

        // ── 尾数分布10位 ────────────────────────────────
        holder.viewTailDist.apply {
            columnCount = TAIL_COUNT
            setHighlightedIndex(tailValues[position])
            setPrevHighlightedIndex(if (position > 0) tailValues[position - 1] else -1)
            setNextHighlightedIndex(if (position < data.size - 1) tailValues[position + 1] else -1)
            setHighlightColor(colorTailHi)
            setLineColor(colorTailHi)
            setTextSizePx(cellTextSizePx * 0.98f)
            setShowMiss(showMissCount)
            // 高亮格：显示 tail 值（尾数）；其余格：按 showMissCount 显示遗漏
            setDisplayTexts(Array(TAIL_COUNT) { k ->
                when {
                    // sum % 10 equals tailValues[position], so the hit cell shows its own column's
                    // digit.
                    k == tailValues[position]   -> (sum % 10).toString()
                    !showMissCount              -> ""
                    position < tailMiss.size    -> tailMiss[position][k].toString()
                    else                        -> ""
                }
            })
            refresh()
        }
    }

    // ── 预计算遗漏值 ──────────────────────────────────

    /**
     * 对 indices（每期落在哪个分区）计算每个分区当前的遗漏期数。
     * 公式：sectionMiss[row][sec] = row - lastSeenRow（0 = 本期刚出现；从未出现时为 row + 1）
     *
     * @param indices    data[i] 对应的分区索引
     * @param sectionCount 分区总数
     * @return Array(data.size) { row -> IntArray(sectionCount) { sec -> miss } }
     */
    private fun computeSectionMiss(indices: IntArray, sectionCount: Int): Array<IntArray> {
        // With no items, an empty table is returned, and the adapter has no rows to index it
        // anyway.
        if (data.isEmpty()) return emptyArray()
        val result = Array(data.size) { IntArray(sectionCount) }
        // -1 marks a bucket that has not been hit in any earlier row.
        val lastSeen = IntArray(sectionCount) { -1 }   // 初始全为 -1
        for (row in data.indices) {
            val hit = indices[row]
            for (sec in 0 until sectionCount) {
                if (sec == hit) {
                    result[row][sec] = 0
                    lastSeen[sec] = row
                } else {
                    // For example, for hits [2,5,2], row 1 gives bucket 2 a value of 1 and
                    // untouched buckets a value of 2, and row 2 gives bucket 5 a value of 1 and
                    // untouched buckets a value of 3.
                    result[row][sec] = if (lastSeen[sec] >= 0) row - lastSeen[sec] else row + 1
                }
            }
        }
        return result
    }

    private fun getRangeIndex(sum: Int): Int {
        for (k in RANGE_BOUNDS.indices) {
            if (sum in RANGE_BOUNDS[k].first..RANGE_BOUNDS[k].second) return k
        }
        // This line is reached only for sums outside all ranges: a sum below 210 maps to bucket 0,
        // and any other sum maps to bucket 11.
        return if (sum < RANGE_BOUNDS[0].first) 0 else RANGE_BOUNDS.size - 1
    }
}
