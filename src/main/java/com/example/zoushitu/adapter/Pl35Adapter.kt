/*
 * Draws a trend chart in which each data row shows an issue number, five digits, a 0–9
 * distribution strip for the first three digits, their sum and span, and five 10-cell strips
 * marking each position's digit, followed by one hot row and one cold row. submitList copies the
 * data and precomputes per-position miss counts before notifying, and onBindViewHolder sends each
 * adapter position to the data-row or footer-row binder. Footer rows read the hot and cold
 * matrices set through setHotCold. Every bind rewrites text, size, scale, colour, tag and
 * background, because one holder type is recycled across both kinds of row. Backgrounds come from
 * a cache keyed by fill colour and left-divider flag.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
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
 * All sizes are pixels. cellWidthPx only drives text scaling, while the column widths are applied
 * to views in onCreateViewHolder. showMissCount decides whether miss counts are computed at all,
 * and onDataChanged runs only when the adapter is attached.
 */
class Pl35Adapter(
    private val context: Context,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val numContainerWidthPx: Int,
    private val sumSpanColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit = {}
) : RecyclerView.Adapter<Pl35Adapter.ViewHolder>() {

    // Owned copy of the rows; it is replaced only by submitList, and getCurrentList hands out a
    // separate copy.
    private var dataList = mutableListOf<PlData>()

    // Used as the text colour of paired front digits and as the fill of the paired cell in the
    // distribution strip.
    private val pairColor = Color.parseColor("#D32F2F")
    private val normalColor = Color.parseColor("#333333")
    private val colorGrid = Color.parseColor("#E8E8E8")
    private val colorGridDark = Color.parseColor("#333333")
    private val colorIssueStroke = Color.parseColor("#AAAAAA")
    private val colorSumText = Color.parseColor("#FF6D00")
    private val colorSpanText = Color.parseColor("#388E3C")
    private val colorSpanBg = Color.parseColor("#E8F5E9")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorHotColdRowBg = Color.parseColor("#FFF8E1")

    // 号码位配色（5位）
    private val posColors = intArrayOf(
        Color.parseColor("#D32F2F"),
        Color.parseColor("#1976D2"),
        Color.parseColor("#7B1FA2"),
        Color.parseColor("#E65100"),
        Color.parseColor("#00796B")
    )
    // 号码位淡背景色
    private val posBgColors = intArrayOf(
        Color.parseColor("#FFEBEE"),
        Color.parseColor("#E3F2FD"),
        Color.parseColor("#F3E5F5"),
        Color.parseColor("#FBE9E7"),
        Color.parseColor("#E0F2F1")
    )

    // 分布块配色（百位~个位）
    private val distPl3Colors = intArrayOf(
        Color.parseColor("#D32F2F"),
        Color.parseColor("#1976D2"),
        Color.parseColor("#7B1FA2")
    )
    // Fill of distribution cells whose digit is not among the first three numbers of a data row.
    private val distEmptyBg = Color.parseColor("#F5F5F5")

    // 热冷行颜色
    private val colorHotBg = Color.parseColor("#FF6D00")
    // Row colour of the hot or cold footer, used both as the background of number cells and as the
    // fill of cells with counts.
    private val colorColdBg = Color.parseColor("#0288D1")

    // 遗漏值颜色
    private val colorMiss = Color.parseColor("#CCCCCC")

    // 热冷数据矩阵 [5][10]
    private var hotMatrix: Array<IntArray> = Array(5) { IntArray(10) }
    // Five position rows of ten digit counts each; all zeros until setHotCold is called.
    private var coldMatrix: Array<IntArray> = Array(5) { IntArray(10) }

    // Stores the given arrays as they are, without copying or notifying, so the caller must
    // refresh the last two rows itself. Inner arrays are read at indices 0–9.
    fun setHotCold(hot: Array<IntArray>, cold: Array<IntArray>) {
        hotMatrix = hot; coldMatrix = cold
    }

    // Returns the stored references, so changes made to them show up at the next bind of a footer
    // row.
    fun getHotCold(): Pair<Array<IntArray>, Array<IntArray>> = hotMatrix to coldMatrix

    // 每位遗漏缓存：5位遗漏，号码 0~9
    // [posIdx][rowIdx][digit]
    // 仅在 submitList 时计算
    private var posMiss: Array<Array<IntArray>> = emptyArray()

    // Shared by init, fitText and applyMissText. Each caller sets textSize before measuring
    // because the previous caller leaves its own size behind; the bold typeface is set only once,
    // in init.
    private val reusePaint = Paint()
    private val bgCache = HashMap<Long, Drawable>(32)
    // Horizontal scale that fits one digit into 95% of a cell. It is computed once and reused for
    // every hit cell and number cell.
    private val uniformScaleX: Float
    private val issueSizePx: Float

    init {
        reusePaint.textSize = cellTextSizePx
        reusePaint.typeface = Typeface.DEFAULT_BOLD
        val maxTextWidth = cellWidthPx * 0.95f
        val charWidth = reusePaint.measureText("0")
        // Example: with a 20px cell and "0" measuring 12px, the result is 19 / 12 ≈ 1.58, clamped
        // to 1.5; with an 8px cell it is 7.6 / 12 ≈ 0.63.
        uniformScaleX = (maxTextWidth / charWidth).coerceIn(0.25f, 1.5f)

        // One dp below the cell text size, with a floor of 6px; e.g. 30px at density 3 gives 27px.
        issueSizePx = (cellTextSizePx - context.resources.displayMetrics.density * 1f).coerceAtLeast(6f)
    }

    // The miss counts must be rebuilt before notifyDataSetChanged, so that every bind reads a
    // posMiss matching the new rows.
    fun submitList(list: List<PlData>) {
        dataList.clear()
        dataList.addAll(list)
        computeMissCounts()
        notifyDataSetChanged()
    }

    fun getCurrentList(): List<PlData> = dataList.toList()

    private fun computeMissCounts() {
        // With counting off or no rows, posMiss is empty and bindDataRow leaves every non-hit
        // position cell blank.
        if (!showMissCount || dataList.isEmpty()) { posMiss = emptyArray(); return }
        // [5 pos][dataList.size rows][10 digits]
        val mc = Array(5) { Array(dataList.size) { IntArray(10) } }
        posMiss = mc
        for (pos in 0..4) {
            for (digit in 0..9) {
                var m = 0
                for (row in dataList.indices) {
                    val nums = dataList[row].numbers
                    // Walks rows top to bottom; a hit resets the count to 0 and any other row adds
                    // 1, and rows with too few numbers count as misses. Example: position-0 digits
                    // 3, 5, 3 give digit 3 the values 0, 1, 0, digit 5 the values 1, 0, 1, and an
                    // unseen digit 1, 2, 3.
                    m = if (nums.size > pos && nums[pos] == digit) 0 else m + 1
                    mc[pos][row][digit] = m
                }
            }
        }
    }

    // itemCount = 数据行 + 热行 + 冷行
    override fun getItemCount(): Int = dataList.size + 2

    // ========== ViewHolder ==========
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
        // 每位容器（10列，每列一个数字）
        val layoutPos1: LinearLayout = view.findViewById(R.id.layoutPos1)
        val layoutPos2: LinearLayout = view.findViewById(R.id.layoutPos2)
        val layoutPos3: LinearLayout = view.findViewById(R.id.layoutPos3)
        val layoutPos4: LinearLayout = view.findViewById(R.id.layoutPos4)
        val layoutPos5: LinearLayout = view.findViewById(R.id.layoutPos5)

        /**
         * Array index equals position index 0–4, which both bind methods rely on.
         */
        val numViews = arrayOf(tvNum1, tvNum2, tvNum3, tvNum4, tvNum5)
        val posLayouts = arrayOf(layoutPos1, layoutPos2, layoutPos3, layoutPos4, layoutPos5)
    }

    // A single layout serves every row, since viewType is ignored. The issue, number, sum and span
    // columns get fixed widths, and the distribution strip and the five position strips share the
    // remaining width equally.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pl35_row, parent, false)
        // The fixed row height replaces whatever height the inflated layout declares.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )
        // 期号
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = issueColumnWidthPx; weight = 0f }
            includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = android.view.Gravity.CENTER
        }
        // 号码容器：固定宽度，不参与分配
        view.findViewById<LinearLayout>(R.id.layoutNums).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = numContainerWidthPx; weight = 0f }
        }
        // 号码格：居中、单行、无内边距
        listOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvNum4, R.id.tvNum5).forEach {
            view.findViewById<TextView>(it).apply { gravity = android.view.Gravity.CENTER; maxLines = 1; includeFontPadding = false; setPadding(0, 0, 0, 0) }
        }
        // 合值/跨度：固定宽度
        view.findViewById<TextView>(R.id.tvSum).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = sumSpanColumnWidthPx; weight = 0f }
            includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = android.view.Gravity.CENTER
        }
        view.findViewById<TextView>(R.id.tvSpan).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = sumSpanColumnWidthPx; weight = 0f }
            includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = android.view.Gravity.CENTER
        }
        // 分布块 + 每位容器：width=0, weight=1
        listOf(R.id.layoutDist, R.id.layoutPos1, R.id.layoutPos2, R.id.layoutPos3, R.id.layoutPos4, R.id.layoutPos5).forEach { id ->
            view.findViewById<LinearLayout>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }
                // Children declared in the layout are dropped so that child index equals digit in
                // the ten cells added next; every bind loop reads getChildAt(digit).
                removeAllViews()
                repeat(10) { addView(makeCell(parent.context)) }
            }
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            // Example: with 30 rows, positions 0–29 are data, 30 is the hot row and 31 is the cold
            // row.
            position < dataList.size -> bindDataRow(holder, dataList[position], position)
            position == dataList.size -> bindHotColdRow(holder, true)
            else -> bindHotColdRow(holder, false)
        }
    }

    // ========== 前三位对子判断 ==========

    /** 前三位中有重复号码时返回该数字，否则返回null */
    private fun findPairedDigit(nums: IntArray): Int? {
        // Example: 3,3,3 → 3; 1,5,1 → 1; 1,2,3 → null. Three digits can hold only one repeated
        // value.
        if (nums.size < 3) return null
        val a = nums[0]; val b = nums[1]; val c = nums[2]
        return when {
            a == b && b == c -> a
            a == b -> a
            b == c -> b
            a == c -> a
            else -> null
        }
    }

    // ========== bindDataRow ==========

    private fun bindDataRow(holder: ViewHolder, item: PlData, rowIdx: Int) {
        val nums = item.numbers
        // 期号（只显示后2位）
        holder.tvIssueNo.apply {
            // Example: an issue ending in "05" shows "5", and one ending in "00" trims to empty
            // and then shows "0".
            val raw = item.issueNo.takeLast(2).trimStart('0')
            fitText(this, raw.ifEmpty { "0" }, normalColor, issueSizePx, issueColumnWidthPx)
            setTypeface(null, Typeface.NORMAL)
            setBackgroundColor(Color.WHITE)
            val issueBd = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, colorIssueStroke)
            }
            // A 1px grey outline drawn over the cell; the footer binder clears it so recycled
            // holders do not keep it.
            setSafeForeground(issueBd)
        }
        // 前三码有对子时标红
        val pairNote = hasPairInFront3(nums)
        holder.numViews.forEachIndexed { i, tv ->
            val color = if (i < 3 && pairNote) pairColor else normalColor
            tv.apply {
                textScaleX = 1f
                // Each item's numbers needs at least five entries, since indices 0–4 are read here
                // and again for the position strips.
                text = nums[i].toString()
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                setTextColor(color)
                setTypeface(null, Typeface.BOLD)
                textScaleX = uniformScaleX
                // Only the first cell of a group gets the dark left divider.
                background = cellBg(Color.WHITE, i == 0)
            }
        }
        // 分布块：百位~个位只显示命中块，命中数字用该位颜色，对子用红底白字，其他留空
        val pairDigit = findPairedDigit(nums)
        val posLabelMap = mutableMapOf<Int, Int>()
        // Filling from position 2 down to 0 lets earlier positions overwrite later ones, so a
        // repeated digit maps to its first position. Example: 4,7,4 maps 4→0 and 7→1.
        for (pIdx in 2 downTo 0) posLabelMap[nums[pIdx]] = pIdx
        for (digit in 0..9) {
            val cell = holder.layoutDist.getChildAt(digit) as? TextView ?: continue
            val isFirst = digit == 0
            val posIdx = posLabelMap[digit]
            if (posIdx != null) {
                if (pairDigit != null && digit == pairDigit) {
                    // The paired digit is drawn white on red, while other hits get the position
                    // colour on white.
                    applyHitCell(cell, digit.toString(), Color.WHITE, pairColor, isFirst)
                } else {
                    applyHitCell(cell, digit.toString(), distPl3Colors[posIdx], Color.WHITE, isFirst)
                }
            } else {
                clearCell(cell, distEmptyBg, isFirst)
            }
        }
        // 合值 / 跨度
        holder.tvSum.apply {
            // The sum goes through fitText, so wide values are compressed; the span below is set
            // without measuring.
            fitText(this, item.pl3Sum.toString(), colorSumText, cellTextSizePx * 0.85f, sumSpanColumnWidthPx)
            setTypeface(null, Typeface.NORMAL)
            background = cellBg(Color.WHITE, true)
        }
        holder.tvSpan.apply {
            textScaleX = 1f
            text = item.pl3Span.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(colorSpanText)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(colorSpanBg, true)
        }
        // 5个号码位：命中位用该位颜色的字，遗漏值显示灰色数字
        holder.posLayouts.forEachIndexed { posIdx, layout ->
            val hitDigit = nums[posIdx]
            for (digit in 0..9) {
                val cell = layout.getChildAt(digit) as? TextView ?: continue
                val isFirst = digit == 0
                if (digit == hitDigit) {
                    applyHitCell(cell, digit.toString(), posColors[posIdx], Color.WHITE, isFirst)
                } else {
                    // 未命中：显示遗漏值（灰色）
                    if (showMissCount && posMiss.isNotEmpty() && rowIdx < posMiss[posIdx].size) {
                        val miss = posMiss[posIdx][rowIdx][digit]
                        if (miss > 0) {
                            applyMissText(cell, miss.toString(), isFirst)
                        } else {
                            clearCell(cell, Color.WHITE, isFirst)
                        }
                    } else {
                        clearCell(cell, Color.WHITE, isFirst)
                    }
                }
            }
        }
    }

    private fun hasPairInFront3(nums: IntArray): Boolean {
        if (nums.size < 3) return false
        return nums[0] == nums[1] || nums[1] == nums[2] || nums[0] == nums[2]
    }

    // ========== 热冷行 ==========

    private fun bindHotColdRow(holder: ViewHolder, isHot: Boolean) {
        val text = if (isHot) "热" else "冷"
        val matrix = if (isHot) hotMatrix else coldMatrix
        val rowBg = if (isHot) colorHotBg else colorColdBg
        val labelColor = if (isHot) colorHotLabel else colorColdLabel

        // 期号列
        holder.tvIssueNo.apply {
            textScaleX = 1f
            this.text = text; setTextSize(TypedValue.COMPLEX_UNIT_PX, issueSizePx)
            setTextColor(labelColor); setTypeface(null, Typeface.BOLD)
            background = cellBg(colorHotColdRowBg, false)
            // Removes the outline a data row may have left on this recycled holder.
            setSafeForeground(null)
        }

        // Num1~5：每位计数最高的号码，白色加粗
        holder.numViews.forEachIndexed { posIdx, tv ->
            val rowMatrix = if (posIdx < matrix.size) matrix[posIdx] else IntArray(10)
            // maxByOrNull keeps the first index with the highest count, so ties go to the smaller
            // digit and an all-zero row yields 0. Example: counts 2,5,5,… give 1.
            val bestDigit = rowMatrix.indices.maxByOrNull { rowMatrix[it] } ?: 0
            tv.apply {
                textScaleX = 1f
                this.text = bestDigit.toString()
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                setTextColor(Color.WHITE)
                setTypeface(null, Typeface.BOLD)
                textScaleX = uniformScaleX
                background = cellBg(rowBg, posIdx == 0)
            }
        }

        // 分布块（10列）
        for (digit in 0..9) {
            val cell = holder.layoutDist.getChildAt(digit) as? TextView ?: continue
            val isFirst = digit == 0
            // 取3行中该digit的总数
            var total = 0
            // Adds the counts of the first three positions only. Example: digit 6 with counts 2,
            // 0, 3 gets 5.
            for (r in 0..2) {
                if (r < matrix.size) total += matrix[r][digit]
            }
            if (total > 0) {
                applyHitCell(cell, total.toString(), Color.WHITE, rowBg, isFirst)
            } else {
                // Zero totals show a grey "0" at 60% size, and the tag is cleared as it is for a
                // blank cell.
                cell.textScaleX = 1f
                cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.6f)
                cell.text = "0"
                cell.setTextColor(colorMiss)
                cell.setTypeface(null, Typeface.NORMAL)
                cell.tag = null
                cell.background = cellBg(colorHotColdRowBg, isFirst)
            }
        }
        
        // 合值：前三位各自计数最高的号码之和
        val posDigits = (0..2).map { posIdx ->
            val rowMatrix = if (posIdx < matrix.size) matrix[posIdx] else IntArray(10)
            rowMatrix.indices.maxByOrNull { rowMatrix[it] } ?: 0
        }
        val totalSum = posDigits.sum()
        val sumBg = cellBg(rowBg, true)
        applyFooterStatText(holder.tvSum, totalSum.toString(), sumBg)
        // 跨度：3个数字中最大-最小
        val hotSpan = (posDigits.maxOrNull() ?: 0) - (posDigits.minOrNull() ?: 0)
        val spanBg = cellBg(rowBg, true)
        applyFooterStatText(holder.tvSpan, hotSpan.toString(), spanBg)

        // 5个号码位：计数>0 显示白字计数，否则显示灰色0
        holder.posLayouts.forEachIndexed { posIdx, layout ->
            val rowMatrix = if (posIdx < matrix.size) matrix[posIdx] else IntArray(10)
            for (digit in 0..9) {
                val cell = layout.getChildAt(digit) as? TextView ?: continue
                val isFirst = digit == 0
                if (rowMatrix[digit] > 0) {
                    applyHitCell(cell, rowMatrix[digit].toString(), Color.WHITE, rowBg, isFirst)
                } else {
                    cell.textScaleX = 1f
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.6f)
                    cell.text = "0"
                    cell.setTextColor(colorMiss)
                    cell.setTypeface(null, Typeface.NORMAL)
                    cell.tag = null
                    cell.background = cellBg(colorHotColdRowBg, isFirst)
                }
            }
        }
    }

    // Shrinks the font by length and then compresses horizontally to 84% of the column. Example at
    // 30px with factor 0.85: one character stays 30px, two give 25.5px, three about 21.9px, and
    // four or more about 19.9px.
    private fun applyFooterStatText(tv: TextView, text: String, bg: Drawable, sizeFactor: Float = 0.85f) {
        // 按位数选择字号，超宽时再横向压缩
        val autoSize = when {
            text.length >= 4 -> (cellTextSizePx * (sizeFactor * 0.78f)).coerceAtLeast(6f)
            text.length == 3 -> (cellTextSizePx * (sizeFactor * 0.86f)).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * sizeFactor).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, autoSize)
        tv.text = text
        tv.setTextColor(Color.WHITE)
        tv.setTypeface(null, Typeface.BOLD)

        val paint = Paint()
        paint.textSize = autoSize
        // Measures with the same bold face that the view uses, so the computed scale matches what
        // is drawn.
        paint.typeface = Typeface.DEFAULT_BOLD
        val measured = paint.measureText(text)
        val maxWidth = sumSpanColumnWidthPx * 0.84f
        tv.textScaleX = if (measured > maxWidth && measured > 0f) maxWidth / measured else 1f
        tv.background = bg
    }

    // ========== 工具方法 ==========

    private fun makeCell(ctx: Context): TextView = TextView(ctx).apply {
        // Weight 1 with zero width makes the ten cells split the strip evenly.
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        gravity = android.view.Gravity.CENTER
        includeFontPadding = false
        maxLines = 1
        isSingleLine = true
        setPadding(0, 0, 0, 0)
    }

    private fun applyHitCell(tv: TextView, text: String, textColor: Int, bgColor: Int, darkLeft: Boolean) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text; tv.setTextColor(textColor); tv.setTypeface(null, Typeface.BOLD)
        // The "hit" tag is set here, and clearCell and applyMissText reset it to null.
        tv.textScaleX = uniformScaleX; tv.tag = "hit"; tv.background = cellBg(bgColor, darkLeft)
    }

    private fun clearCell(tv: TextView, bgColor: Int, darkLeft: Boolean) {
        // Text size and colour are left as they were; the next applyHitCell or applyMissText sets
        // both again.
        tv.text = ""; tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL); tv.tag = null
        tv.background = cellBg(bgColor, darkLeft)
    }

    /**
     * 显示遗漏值：灰色小字号数字，超出格宽时横向压缩
     */
    private fun applyMissText(tv: TextView, text: String, darkLeft: Boolean) {
        // 45% of the cell text size with a floor of 6px, e.g. 13.5px for 30px text; it is
        // compressed only past 78% of the cell width.
        val ts = (cellTextSizePx * 0.45f).coerceAtLeast(6f)
        tv.textScaleX = 1f; tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts)
        tv.text = text; tv.setTextColor(colorMiss); tv.setTypeface(null, Typeface.NORMAL); tv.tag = null
        reusePaint.textSize = ts
        val textW = reusePaint.measureText(text)
        val maxW = cellWidthPx * 0.78f
        tv.textScaleX = if (textW > maxW && textW > 0f) maxW / textW else 1f
        tv.background = cellBg(Color.WHITE, darkLeft)
    }

    // ========== 背景缓存 ==========
    private fun cellBg(fill: Int, darkLeft: Boolean): Drawable {
        // The key packs the ARGB fill into the upper bits and the divider flag into bit 0, so each
        // colour has two distinct entries. Each cell gets its own copy of a cached drawable, and
        // the copies share its state, so mutating one would change every cell using it.
        val key = (fill.toLong() shl 1) or (if (darkLeft) 1L else 0L)
        // The first request builds and stores the drawable, and later requests only copy it.
        val cached = bgCache.getOrPut(key) { buildCellBg(fill, darkLeft) }
        // Without a constant state, a fresh drawable is built that is not cached.
        return cached.constantState?.newDrawable() ?: buildCellBg(fill, darkLeft)
    }

    private fun buildCellBg(fill: Int, darkLeft: Boolean): Drawable {
        val gd = android.graphics.drawable.GradientDrawable().apply {
            setColor(fill); setStroke(1, colorGrid)
        }
        // Plain cells are just the fill with a 1px light grid stroke.
        if (!darkLeft) return gd
        val dividerLayer = android.graphics.drawable.GradientDrawable().apply {
            setColor(colorGridDark)
        }
        val ld = android.graphics.drawable.LayerDrawable(arrayOf(dividerLayer, gd))
        ld.setLayerInset(0, 0, 0, 0, 0)
        // The dark layer covers the whole cell, and the fill is inset 1px from the left, which
        // leaves a 1px dark strip on the left edge.
        ld.setLayerInset(1, 1, 0, 0, 0)
        return ld
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posting defers the callback until the current message has finished. It runs once per
        // attach, and submitList does not call it.
        rv.post { onDataChanged() }
    }

    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1f
        tv.text = text; tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        reusePaint.textSize = sizePx
        val textW = reusePaint.measureText(text)
        val maxW = columnWidthPx * 0.85f
        // Only shrinks text and never widens it. Example: a 40px column allows 34px, so text
        // measuring 40px gets a scale of 0.85.
        if (textW > maxW && textW > 0f) tv.textScaleX = maxW / textW
    }
}
