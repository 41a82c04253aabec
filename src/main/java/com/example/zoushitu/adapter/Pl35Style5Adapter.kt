/*
 * Draws one row per entry of a trend-chart grid: an issue suffix, five digits, a 0–9 distribution
 * strip, sum and span cells, and five per-position 0–9 strips, followed by two footer rows for the
 * hot and cold numbers. submitList replaces the backing list and redraws everything.
 * onCreateViewHolder fixes every column width and fills six containers with ten cells each.
 * onBindViewHolder then picks a data row or a footer row by position. Every cell background comes
 * from cellBg, and the digit scale and issue text size are computed once in init and shared by all
 * bind paths.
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
 * All size arguments are raw pixels and are applied as given. onDataChanged is invoked once,
 * posted after the adapter is attached to a RecyclerView.
 */
class Pl35Style5Adapter(
    private val context: Context,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val numContainerWidthPx: Int,
    private val sumSpanColumnWidthPx: Int,
    private val onDataChanged: () -> Unit = {}
) : RecyclerView.Adapter<Pl35Style5Adapter.ViewHolder>() {

    // Holds the adapter's own copy of the rows. Adapter positions 0 until size map straight to it,
    // and the two footer positions come after it.
    private var dataList: MutableList<PlData> = mutableListOf()
    private val pairColor = Color.parseColor("#D32F2F")
    private val normalColor = Color.parseColor("#333333")
    private val colorGrid = Color.parseColor("#E8E8E8")
    private val colorGridDark = Color.parseColor("#333333")

    // Indexed by position 0..4 in bindDataRow, so it needs exactly five entries, one per number
    // position.
    private val posColors = intArrayOf(
        Color.parseColor("#D32F2F"),
        Color.parseColor("#D32F2F"),
        Color.parseColor("#D32F2F"),
        Color.parseColor("#1976D2"),
        Color.parseColor("#1976D2")
    )

    private val posBgColors = intArrayOf(
        Color.parseColor("#FFEBEE"),
        Color.parseColor("#FFEBEE"),
        Color.parseColor("#FFEBEE"),
        Color.parseColor("#E3F2FD"),
        Color.parseColor("#E3F2FD")
    )

    // Fill for distribution cells that no digit hits, used only in data rows.
    private val distEmptyBg = Color.parseColor("#F5F5F5")
    // Serve as the cell fill of the hot footer row and the cold footer row, and as the highlight
    // fill for their hits.
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorConsec3 = Color.parseColor("#FFEB3B")  // 连号3字高亮背景

    // Only the first five entries of each list are read. Missing entries show as "-" and leave
    // their position strip empty.
    private var hotNumbers: List<Int> = emptyList()
    private var coldNumbers: List<Int> = emptyList()

    // 统一数字缩放：按单个数字宽度适配单元格
    private val uniformScaleX: Float

    // 期号列字号（比球号小 1dp，最小 6px）
    private val issueSizePx: Float

    // Measures a bold "0" at the cell text size, then scales it so one digit fills 95% of a cell,
    // clamped to 0.25–1.5. For example, a 20px cell and a 16px digit give 19/16 = 1.1875.
    init {
        val probe = android.graphics.Paint().apply {
            textSize = cellTextSizePx
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
        uniformScaleX = ((cellWidthPx * 0.95f) / probe.measureText("0"))
            .coerceIn(0.25f, 1.5f)
        // 期号字号：从球号字号减小 1dp
        val density = context.resources.displayMetrics.density
        // With 30px text at density 3, the issue size becomes 27px. It never drops below 6px.
        issueSizePx = (cellTextSizePx - 1f * density).coerceAtLeast(6f)
    }

    // ---- 冷热号设置 ----
    fun setHotCold(hot: List<Int>, cold: List<Int>) {
        // Only stores the lists and does not notify. The footer rows show the new values the next
        // time they are bound, for example after submitList.
        hotNumbers = hot
        coldNumbers = cold
    }

    // Copies the list rather than keeping the caller's reference, then redraws every row,
    // including both footers.
    fun submitList(list: List<PlData>) {
        dataList.clear()
        dataList.addAll(list)
        notifyDataSetChanged()
    }

    // 数据行 + 热行 + 冷行
    override fun getItemCount(): Int = dataList.size + 2

    // =========================================================================
    // ViewHolder：根据 item_pl35_row.xml
    // =========================================================================
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once per inflated row. Binding then only reassigns their text and
         * backgrounds.
         */
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)

        // 号码区（5个）
        val tvNum1: TextView = view.findViewById(R.id.tvNum1)
        val tvNum2: TextView = view.findViewById(R.id.tvNum2)
        val tvNum3: TextView = view.findViewById(R.id.tvNum3)
        val tvNum4: TextView = view.findViewById(R.id.tvNum4)
        val tvNum5: TextView = view.findViewById(R.id.tvNum5)

        // 分布区
        val layoutDist: LinearLayout = view.findViewById(R.id.layoutDist)

        // 统计区
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)

        // 位置区（5位）
        val layoutPos1: LinearLayout = view.findViewById(R.id.layoutPos1)
        val layoutPos2: LinearLayout = view.findViewById(R.id.layoutPos2)
        val layoutPos3: LinearLayout = view.findViewById(R.id.layoutPos3)
        val layoutPos4: LinearLayout = view.findViewById(R.id.layoutPos4)
        val layoutPos5: LinearLayout = view.findViewById(R.id.layoutPos5)

        /**
         * The arrays let bind loops use the same index i for the view and for numbers[i].
         */
        val numViews: Array<TextView> by lazy {
            arrayOf(tvNum1, tvNum2, tvNum3, tvNum4, tvNum5)
        }

        val posLayouts: Array<LinearLayout> by lazy {
            arrayOf(layoutPos1, layoutPos2, layoutPos3, layoutPos4, layoutPos5)
        }
    }

    // =========================================================================
    // onCreateViewHolder：动态设置所有列宽
    // =========================================================================
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflating with the parent gives LinearLayout-compatible params without attaching the
        // view. The row params are then replaced so every row has exactly rowHeightPx.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl35_row, parent, false)

        // 严格限制行高度
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )

        // 期号列：固定宽度，weight 强制为 0
        val issueLp = view.findViewById<TextView>(R.id.tvIssueNo).layoutParams as LinearLayout.LayoutParams
        // A weight of zero keeps LinearLayout from stretching this column beyond the fixed pixel
        // width.
        issueLp.width = issueColumnWidthPx
        issueLp.weight = 0f
        with(view.findViewById<TextView>(R.id.tvIssueNo)) {
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        // 号码容器：固定宽度，weight 强制 0
        val numContainerLp = view.findViewById<LinearLayout>(R.id.layoutNums).layoutParams as LinearLayout.LayoutParams
        numContainerLp.width = numContainerWidthPx
        numContainerLp.weight = 0f

        // 号码单元格：居中、单行、去内边距
        val numViewIds = intArrayOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvNum4, R.id.tvNum5)
        // Padding and font padding are removed so the digit is centred in the full cell height.
        numViewIds.forEach { id ->
            view.findViewById<TextView>(id).apply {
                gravity = Gravity.CENTER
                maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
            }
        }

        // 和值、跨度列：固定宽度
        view.findViewById<TextView>(R.id.tvSum).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = sumSpanColumnWidthPx
                weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }
        view.findViewById<TextView>(R.id.tvSpan).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = sumSpanColumnWidthPx
                weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        // 分布区 + 位置区：6容器 × 10格，均分宽度
        val distCellIds = intArrayOf(
            R.id.layoutDist,
            R.id.layoutPos1, R.id.layoutPos2, R.id.layoutPos3,
            R.id.layoutPos4, R.id.layoutPos5
        )
        // Each of the six containers is emptied and refilled with exactly ten cells, so child
        // index d is digit d. Both bind paths depend on this when they call getChildAt(d). Width 0
        // with weight 1 splits the width left over after the fixed columns equally among the six
        // strips.
        distCellIds.forEach { layoutId ->
            val parentLayout = view.findViewById<LinearLayout>(layoutId)
            parentLayout.removeAllViews()
            (parentLayout.layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                weight = 1f
            }
            // 创建 10 个格子（数字0-9）
            for (digit in 0..9) {
                val tv = makeCell(parent.context)
                parentLayout.addView(tv)
            }
        }

        // The cells built here are reused across both data and footer binds, so binding must set
        // every visual property each time.
        return ViewHolder(view)
    }

    // =========================================================================
    // onBindViewHolder：区分热行/冷行/数据行
    // =========================================================================
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // With 10 data rows, positions 0–9 are data, position 10 is the hot row and position 11 is
        // the cold row.
        when {
            position < dataList.size -> {
                // 数据行
                bindDataRow(holder, dataList[position], position)
            }
            position == dataList.size -> {
                // 热行
                bindHotColdRow(holder, isHot = true)
            }
            else -> {
                // 冷行
                bindHotColdRow(holder, isHot = false)
            }
        }
    }

    // =========================================================================
    // 找出前 5 位中重复出现的数字
    // =========================================================================
    private fun findPairedDigits5(nums: IntArray): Set<Int> {
        // Counts each digit among the first five values and returns those seen twice or more. For
        // example, [3,3,5,7,3] gives {3}. Every value must be in 0..9 because it indexes counts
        // directly.
        val counts = IntArray(10)
        for (i in 0 until minOf(5, nums.size)) {
            counts[nums[i]]++
        }
        return (0..9).filter { counts[it] >= 2 }.toSet()
    }

    // =========================================================================
    // 检测指定位置的数字是否与相邻期连续相同 3 期及以上
    // =========================================================================
    private fun isPartOfConsecutive3(rowIdx: Int, posIdx: Int): Boolean {
        // Fewer than three rows cannot form a run. The method walks backward, then forward, from
        // rowIdx while the digit at posIdx stays the same, and a missing digit ends the walk.
        // Because the whole run is counted, every row in a run of three or more returns true, not
        // only the third.
        if (dataList.size < 3) return false
        val cur = dataList[rowIdx].numbers.getOrNull(posIdx) ?: return false
        var count = 1
        // 向前、向后统计相同号码
        var i = rowIdx - 1
        while (i >= 0) {
            val prev = dataList[i].numbers.getOrNull(posIdx) ?: break
            if (prev != cur) break
            count++
            i--
        }
        i = rowIdx + 1
        while (i < dataList.size) {
            val next = dataList[i].numbers.getOrNull(posIdx) ?: break
            if (next != cur) break
            count++
            i++
        }
        return count >= 3
    }

    // =========================================================================
    // 绑定数据行
    // =========================================================================
    private fun bindDataRow(holder: ViewHolder, item: PlData, rowIdx: Int) {
        val n = item.numbers

        // ---- 期号（依期号列约束，文字随列宽等比缩放）----
        val issueStr = run {
            // Keeps the last two characters and strips leading zeros, so "123405" shows "5". If
            // nothing remains, as with "00", it shows "0".
            val s = item.issueNo.takeLast(2).trimStart('0')
            if (s.isEmpty()) "0" else s
        }
        // 期号：白底 + 灰描边前景
        fitText(holder.tvIssueNo, issueStr, Color.parseColor("#333333"), issueSizePx, issueColumnWidthPx)
        holder.tvIssueNo.setTypeface(null, Typeface.NORMAL)
        holder.tvIssueNo.setBackgroundColor(Color.WHITE)
        // The grey outline is drawn as a foreground over the white background. The footer rows set
        // it back to null because holders are recycled.
        holder.tvIssueNo.setSafeForeground(
            android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.TRANSPARENT)           // 透明填充
                setStroke(1, Color.parseColor("#AAAAAA")) // 淡灰描边
            }
        )

        // ---- 号码：前 3 位红，后 2 位蓝 ----
        val pairedDigits = findPairedDigits5(n)  // 重复数字
        // n[i] is read for i in 0..4, so numbers must hold at least five values. The scale is
        // reset to 1 before the size change and then set to the shared digit scale.
        holder.numViews.forEachIndexed { i, tv ->
            val numColor = if (i < 3) Color.parseColor("#D32F2F") else Color.parseColor("#1976D2")
            tv.textScaleX = 1.0f
            tv.text = n[i].toString()
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(numColor)
            tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = uniformScaleX
            tv.background = cellBg(Color.WHITE, darkLeft = i == 0)
        }

        // ---- 分布（0-9）：重复数字红色，其余深灰 ----
        val hitDigits = LinkedHashSet<Int>().apply { for (i in 0 until minOf(5, n.size)) add(n[i]) }
        for (d in 0..9) {
            val cell = holder.layoutDist.getChildAt(d) as? TextView ?: continue
            val darkLeft = d == 0
            if (d in hitDigits) {
                val textColor = if (d in pairedDigits) pairColor else normalColor
                applyHitCell(cell, d.toString(), textColor, Color.WHITE, darkLeft)
            } else {
                clearCell(cell, distEmptyBg, darkLeft)
            }
        }

        // ---- 和值、跨度 ----
        val sum  = n.take(5).sum()
        // fitText measures at 85% of the cell text size and compresses the sum horizontally only
        // if it exceeds 85% of the column width.
        holder.tvSum.apply {
            fitText(this, sum.toString(), Color.parseColor("#FF6D00"), cellTextSizePx * 0.85f, sumSpanColumnWidthPx)
            setTypeface(null, Typeface.NORMAL)
            background = cellBg(Color.WHITE, true)
        }
        // Span is max minus min of the first five values; for example, [1,8,3,3,0] gives 8. Each
        // ?: 0 applies only when the list is empty.
        val span = (n.take(5).maxOrNull() ?: 0) - (n.take(5).minOrNull() ?: 0)
        holder.tvSpan.apply {
            textScaleX = 1f
            text = span.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(Color.parseColor("#388E3C"))
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.parseColor("#E8F5E9"), true)
        }

        // ---- 位置：连续 3 期及以上同号显示黄色背景 ----
        holder.posLayouts.forEachIndexed { posIdx, layout ->
            val posDigit = n[posIdx]
            // Computed once per position before the strip loop, because only the cell for posDigit
            // uses it.
            val inConsec3 = isPartOfConsecutive3(rowIdx, posIdx)
            for (d in 0..9) {
                val cell = layout.getChildAt(d) as? TextView ?: continue
                val darkLeft = d == 0
                // Exactly one cell per strip is filled. The other nine are cleared so recycled
                // text does not remain.
                if (d == posDigit) {
                    if (inConsec3) {
                        applyHitCell(cell, d.toString(), posColors[posIdx], colorConsec3, darkLeft)
                    } else {
                        applyHitCell(cell, d.toString(), posColors[posIdx], Color.WHITE, darkLeft)
                    }
                } else {
                    clearCell(cell, Color.WHITE, darkLeft)
                }
            }
        }
    }

    // =========================================================================
    // 绑定热行/冷行
    // =========================================================================
    private fun bindHotColdRow(holder: ViewHolder, isHot: Boolean) {
        // Footer rows reuse the same holders as data rows, so each view's text, size, colour,
        // typeface, scale and background is set again here.
        val label = if (isHot) "热" else "冷"
        val data = if (isHot) hotNumbers else coldNumbers
        val labelColor = if (isHot) colorHotBg else colorColdBg
        val labelTextColor = Color.parseColor(if (isHot) "#D32F2F" else "#1976D2")
        val rowBg = Color.parseColor("#FFF8E1")

        // 左侧标签（期号位）：清除前景
        holder.tvIssueNo.apply {
            textScaleX = 1f
            text = label
            setTextSize(TypedValue.COMPLEX_UNIT_PX, issueSizePx)
            setTextColor(labelTextColor)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(rowBg, darkLeft = false)
            // Clears the outline foreground that bindDataRow puts on the issue cell.
            setSafeForeground(null)
        }

        // 号码区
        holder.numViews.forEachIndexed { idx, tv ->
            val darkLeft = idx == 0
            tv.textScaleX = 1.0f
            // Positions without a value show "-" on the coloured fill.
            val v = data.getOrNull(idx)
            tv.text = v?.toString() ?: "-"
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(Color.WHITE)
            tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = uniformScaleX
            tv.background = cellBg(labelColor, darkLeft)
        }

        // 分布区
        val highlightDigits = data.take(5).toSet()
        for (d in 0..9) {
            val cell = holder.layoutDist.getChildAt(d) as? TextView ?: continue
            val darkLeft = d == 0
            if (d in highlightDigits) {
                applyHitCell(cell, d.toString(), Color.WHITE, labelColor, darkLeft)
            } else {
                clearCell(cell, rowBg, darkLeft)
            }
        }

        // 和值、跨度：按位数递减字号（不足 5 个时按 0 补齐）
        val sumVal = data.take(5).sum()
        applyFooterStatText(holder.tvSum, sumVal.toString(), cellBg(labelColor, true))
        // Pads to five values with 0, so a short list takes 0 as its minimum. For example, [7,9]
        // gives a span of 9. The sum is taken without padding, but the padded zeros would add
        // nothing anyway.
        val padded = (0..4).map { data.getOrElse(it) { 0 } }
        val spanVal = (padded.maxOrNull() ?: 0) - (padded.minOrNull() ?: 0)
        applyFooterStatText(holder.tvSpan, spanVal.toString(), cellBg(labelColor, true))

        // 位置区
        holder.posLayouts.forEachIndexed { posIdx, layout ->
            val posDigit = data.getOrNull(posIdx)
            for (d in 0..9) {
                val cell = layout.getChildAt(d) as? TextView ?: continue
                val darkLeft = d == 0
                if (posDigit != null && d == posDigit) {
                    applyHitCell(cell, d.toString(), Color.WHITE, labelColor, darkLeft)
                } else {
                    clearCell(cell, rowBg, darkLeft)
                }
            }
        }
    }

    /** 底部统计文字：按位数缩小字号，超出列宽时横向压缩。 */
    private fun applyFooterStatText(
        tv: TextView,
        text: String,
        bg: Drawable,
        sizeFactor: Float = 0.85f
    ) {
        tv.textScaleX = 1f
        // With 40px cell text and factor 0.85, four or more characters give 26.52px, three give
        // 29.24px and two give 34px. A single character keeps the full 40px, without the factor.
        val footerSize = when {
            text.length >= 4 -> (cellTextSizePx * sizeFactor * 0.78f).coerceAtLeast(6f)
            text.length == 3 -> (cellTextSizePx * sizeFactor * 0.86f).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * sizeFactor).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, footerSize)
        tv.text = text
        tv.setTextColor(Color.WHITE)
        tv.setTypeface(null, Typeface.BOLD)

        // The measuring paint is made bold to match the typeface set just above, so the measured
        // width matches what is drawn.
        val measurePaint = android.graphics.Paint().apply {
            textSize = footerSize
            typeface = Typeface.DEFAULT_BOLD
        }
        val measuredWidth = measurePaint.measureText(text)
        val availableWidth = sumSpanColumnWidthPx * 0.84f
        // Example: a 30px column allows 25.2px, so 30px of text is drawn at a scale of 0.84. Text
        // that fits keeps a scale of 1.
        tv.textScaleX = if (measuredWidth > availableWidth && measuredWidth > 0f) {
            availableWidth / measuredWidth
        } else {
            1f
        }
        tv.background = bg
    }

    // =========================================================================
    // 创建单格 TextView（10格布局用）
    // =========================================================================
    private fun makeCell(ctx: Context): TextView = TextView(ctx).apply {
        // Zero width with weight 1 gives each of the ten cells an equal share of its container.
        layoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1f
        )
        gravity = Gravity.CENTER
        includeFontPadding = false
        maxLines = 1
        isSingleLine = true
        setPadding(0, 0, 0, 0)
    }

    // =========================================================================
    // 命中/清空单元格（统一）
    // =========================================================================
    private fun applyHitCell(tv: TextView, text: String, textColor: Int, bgColor: Int, darkLeft: Boolean) {
        // The scale is reset before the size and text change, then the shared digit scale is
        // applied. The "hit" tag marks the cell as filled, and clearCell sets the tag back to
        // null.
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(textColor)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
        tv.tag = "hit"
        tv.background = cellBg(bgColor, darkLeft)
    }

    // Clearing also resets the bold typeface and the scale, because the same cell may have been a
    // hit in its previous bind.
    private fun clearCell(tv: TextView, bgColor: Int, darkLeft: Boolean) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
        tv.tag = null
        tv.background = cellBg(bgColor, darkLeft)
    }

    // =========================================================================
    // 单元格背景（darkLeft 时左侧加 1px 深色边）
    // =========================================================================
    private fun cellBg(fillColor: Int, darkLeft: Boolean = false): Drawable {
        // A new drawable is created on every call, with a 1px light-grey outline around the fill.
        val base = android.graphics.drawable.GradientDrawable().apply {
            setColor(fillColor)
            setStroke(1, colorGrid)
        }
        // For darkLeft, a dark layer sits under the base, and the base is inset 1px from the left,
        // so a 1px dark strip shows at the cell's left edge.
        if (!darkLeft) return base
        val left = android.graphics.drawable.GradientDrawable().apply {
            setColor(colorGridDark)
        }
        return android.graphics.drawable.LayerDrawable(arrayOf<Drawable>(left, base)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posting defers the callback until after the attach call returns, on the RecyclerView's
        // message queue.
        rv.post { onDataChanged.invoke() }
    }

    /** 设置文字，超出列宽 85% 时横向压缩。 */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        // The paint uses the default typeface rather than bold, so the width is measured before
        // callers set the typeface. The scale starts at 1 and shrinks only when needed. For
        // example, a 40px column allows 34px, so 40px of text is drawn at 0.85.
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val paint = android.graphics.Paint().apply { this.textSize = sizePx }
        val measuredWidth = paint.measureText(text)
        val availableWidth = columnWidthPx * 0.85f
        if (measuredWidth > availableWidth && measuredWidth > 0f) {
            tv.textScaleX = availableWidth / measuredWidth
        }
    }
}
