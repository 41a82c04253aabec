/*
 * Renders a lottery trend table in a RecyclerView: each draw record becomes one row, and two
 * summary rows for hot and cold numbers follow the last record. submitList stores the records,
 * then rebuilds the per-position miss counts and the run highlights before notifying. The bind
 * methods read these caches by data index, so they must be rebuilt whenever the list changes.
 * onCreateViewHolder fixes the column widths and fills the span-distribution container and the
 * five position containers with ten cells each, which binding addresses by child index 0–9. Each
 * cell's look is set through shared helpers that reset scale, text and a bordered background, so
 * recycled views carry no stale styling.
 */
package com.example.zoushitu.adapter

import android.annotation.SuppressLint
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
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.PlData
import kotlin.math.max
import kotlin.math.min

/**
 * 风格三 Adapter (专供 item_pl35_row.xml 布局使用)
 * 规则：
 * 1. 遗漏数字统一显示为灰色，白底。
 * 2. 同一位置号码或跨度连续3期及以上相同时，命中格高亮。
 */
class Pl35Style3Adapter(
    private val context: Context,
    private val cellTextSizePx: Float,   // 数字字号
    private val cellWidthPx: Float,      // 单格宽度
    private val rowHeightPx: Int,        // 行高 px
    private val issueColumnWidthPx: Int, // 期号列固定宽度 px
    private val numContainerWidthPx: Int,// 号码容器总宽度 px
    private val sumSpanColumnWidthPx: Int, // 和值/跨度列固定宽度 px
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit = {}
) : RecyclerView.Adapter<Pl35Style3Adapter.ViewHolder>() {

    // Replaced wholesale by submitList; adapter positions 0 until size map straight onto this
    // list, and the two positions after it are the hot and cold rows.
    private var dataList = mutableListOf<PlData>()

    // --- 颜色定义 ---
    private val colorGrid = "#E8E8E8".toColorInt()          // 表格分割线颜色
    // Drawn as a thin strip on the left edge of cells that cellBg builds with darkLeft set.
    private val colorGridDark = "#333333".toColorInt()      // 最左侧深色分隔框边框
    private val colorRed = "#D32F2F".toColorInt()           // 前三位红色
    private val colorBlue = "#1976D2".toColorInt()          // 后两位蓝色

    // 普通正文文字色
    private val normalColor = "#333333".toColorInt()

    // 各位置命中文字颜色
    private val posColors = intArrayOf(
        "#D32F2F".toColorInt(),
        "#D32F2F".toColorInt(),
        "#D32F2F".toColorInt(),
        "#1976D2".toColorInt(),
        "#1976D2".toColorInt()
    )

    private val posBgColors = intArrayOf(
        "#FFEBEE".toColorInt(),
        "#FFEBEE".toColorInt(),
        "#FFEBEE".toColorInt(),
        "#E3F2FD".toColorInt(),
        "#E3F2FD".toColorInt()
    )

    private val spanHitTextColor = "#E65100".toColorInt()
    // Background of the span-distribution hit cell when that row's span is not part of a run of
    // three or more.
    private val spanHitBgColor = Color.WHITE

    // 跨度分布空格底色
    private val distEmptyBg = "#F5F5F5".toColorInt()
    private val colorHotBg = "#FF6D00".toColorInt()                // 热号：橙色
    private val colorColdBg = "#0288D1".toColorInt()
    private val colorMiss = "#CCCCCC".toColorInt()         // 遗漏数字：灰色
    // Replaces the normal hit background when the row belongs to a run of three or more equal
    // values, both for position digits and for spans.
    private val highlightBgColor = "#FFEB3B".toColorInt() // 多连号高亮背景

    // Set by setHotCold and read by index in bindHotColdRow: entries 0–4 fill the number cells and
    // mark the position columns, and entries 0–2 feed the sum and span.
    private var hotNumbers: List<Int> = emptyList()
    private var coldNumbers: List<Int> = emptyList()

    // 遗漏次数与连号高亮缓存
    private var posMiss = emptyArray<Array<IntArray>>()
    // posHighlight[pos][row] is true when that row's digit at pos lies in a run of at least three
    // consecutive equal rows.
    private var posHighlight = emptyArray<BooleanArray>()
    // Same flag per row for the span of the first three numbers.
    private var spanHighlight = BooleanArray(0)

    // One horizontal scale shared by every bold digit cell, so a "0" fills 95% of the cell width;
    // e.g. a 20px cell with "0" measuring 12px gives 19/12 ≈ 1.58, which is clamped to 1.5.
    private val uniformScaleX: Float = run {
        val paint = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val desiredDigitWidth = cellWidthPx * 0.95f
        (desiredDigitWidth / paint.measureText("0")).coerceIn(0.25f, 1.5f)
    }

    // Issue text is one density-independent pixel smaller than the cell text and never below 6px;
    // e.g. 14px at density 2 gives 12px.
    private val issueSizePx: Float = (cellTextSizePx - context.resources.displayMetrics.density * 1f).coerceAtLeast(6f)

    // Does not notify, so the new values only appear when the last two rows are next bound; call
    // it before submitList or notify separately.
    fun setHotCold(hot: List<Int>, cold: List<Int>) {
        hotNumbers = hot
        coldNumbers = cold
    }

    // Everything is rebound because highlight runs depend on neighbouring rows, so one change can
    // alter other rows.
    @SuppressLint("NotifyDataSetChanged")
    fun submitList(list: List<PlData>) {
        dataList.clear()
        dataList.addAll(list)
        // Both caches must be built before notifyDataSetChanged, because binding indexes them by
        // data position.
        computeMissCounts()
        computeHighlights()   // 计算连号高亮
        notifyDataSetChanged()
        // Runs after the notify, so the listener already sees the new item count.
        onDataChanged()
    }

    /**
     * 计算遗漏次数
     * 结构：posMiss[位置][当前数据行索引][0-9号码] = 距离上次出现时隔的期数
     */
    private fun computeMissCounts() {
        // With counts disabled, the empty array makes bindDataRow clear every non-hit cell.
        if (!showMissCount || dataList.isEmpty()) {
            posMiss = emptyArray()
            return
        }

        posMiss = Array(5) { Array(dataList.size) { IntArray(10) } }
        for (pos in 0 until 5) {
            for (num in 0..9) {
                var missCount = 0
                // Walks rows in list order, so each value counts the rows since the digit last
                // appeared earlier in the list; e.g. digit 7 at position 0 in rows 0 and 3 gives
                // 0, 1, 2, 0. A missing position reads as -1 and never matches.
                for (idx in dataList.indices) {
                    if (dataList[idx].numbers.getOrElse(pos) { -1 } == num) {
                        missCount = 0
                    } else {
                        missCount++
                    }
                    // A stored 0 marks the row's own digit, and that cell is drawn as a hit
                    // instead.
                    posMiss[pos][idx][num] = missCount
                }
            }
        }
    }

    /**
     * 计算连号高亮：同一位置号码或跨度连续3期及以上相同时标记
     */
    private fun computeHighlights() {
        if (dataList.isEmpty()) {
            posHighlight = emptyArray()
            spanHighlight = BooleanArray(0)
            return
        }

        posHighlight = Array(5) { BooleanArray(dataList.size) }
        for (pos in 0 until 5) {
            var i = 0
            // Run-length scan: j moves past every equal neighbour, and the run [i, j) is marked
            // when it is three or more long; e.g. digits 4, 4, 4, 2 mark rows 0–2 and leave row 3.
            while (i < dataList.size) {
                val num = dataList[i].numbers[pos]
                var j = i + 1
                while (j < dataList.size && dataList[j].numbers[pos] == num) j++

                if (j - i >= 3) {
                    for (k in i until j) posHighlight[pos][k] = true
                }
                // Jumping to j visits each row once, so each position costs linear time.
                i = j
            }
        }

        // 计算跨度连号高亮
        spanHighlight = BooleanArray(dataList.size)
        // Spans come from the first three numbers, the same source the distribution column uses,
        // so the flags line up with the drawn hit cell.
        val spans = dataList.map { calcPl3Span(it.numbers) }
        var idx = 0
        while (idx < spans.size) {
            val cur = spans[idx]
            var max = idx + 1
            while (max < spans.size && spans[max] == cur) max++

            if (max - idx >= 3) {
                for (k in idx until max) spanHighlight[k] = true
            }
            idx = max
        }
    }

    // Span is max minus min of the first three numbers; e.g. 3, 8, 5 gives 5. Fewer than three
    // numbers give 0.
    private fun calcPl3Span(nums: IntArray): Int {
        if (nums.size < 3) return 0
        val a = nums[0]
        val b = nums[1]
        val c = nums[2]
        return max(a, max(b, c)) - min(a, min(b, c))
    }

    // Two extra positions follow the data: the hot row and then the cold row. An empty list
    // therefore still shows both.
    override fun getItemCount(): Int = dataList.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pl35_row, parent, false)

        // A fixed row height replaces the XML height so every row, summary rows included, lines
        // up.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )

        val tvIssueNo = view.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssueNo.layoutParams as LinearLayout.LayoutParams).apply {
            // A fixed width with weight 0 keeps this column out of the leftover-space split.
            width = issueColumnWidthPx
            weight = 0f
        }
        tvIssueNo.includeFontPadding = false
        tvIssueNo.setPadding(0, 0, 0, 0)
        tvIssueNo.gravity = Gravity.CENTER

        val layoutNums = view.findViewById<LinearLayout>(R.id.layoutNums)
        (layoutNums.layoutParams as LinearLayout.LayoutParams).apply {
            width = numContainerWidthPx
            weight = 0f
        }

        val numIds = intArrayOf(
            R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvNum4, R.id.tvNum5
        )
        numIds.forEach { id ->
            view.findViewById<TextView>(id).apply {
                gravity = Gravity.CENTER
                maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
            }
        }

        val tvSum = view.findViewById<TextView>(R.id.tvSum)
        (tvSum.layoutParams as LinearLayout.LayoutParams).apply {
            width = sumSpanColumnWidthPx
            weight = 0f
        }
        tvSum.includeFontPadding = false
        tvSum.setPadding(0, 0, 0, 0)
        tvSum.gravity = Gravity.CENTER

        val tvSpan = view.findViewById<TextView>(R.id.tvSpan)
        (tvSpan.layoutParams as LinearLayout.LayoutParams).apply {
            width = sumSpanColumnWidthPx
            weight = 0f
        }
        tvSpan.includeFontPadding = false
        tvSpan.setPadding(0, 0, 0, 0)
        tvSpan.gravity = Gravity.CENTER

        val cellLayoutIds = intArrayOf(
            R.id.layoutDist,
            R.id.layoutPos1, R.id.layoutPos2, R.id.layoutPos3, R.id.layoutPos4, R.id.layoutPos5
        )
        // The distribution and position containers share the remaining width equally through
        // weight 1.
        cellLayoutIds.forEach { id ->
            val container = view.findViewById<LinearLayout>(id)
            (container.layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                weight = 1f
            }
            // Drops any XML children so each container holds exactly ten generated cells; binding
            // relies on child index equal to digit.
            container.removeAllViews()
            repeat(10) {
                container.addView(makeCell(parent.context))
            }
        }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Data rows come first, then position dataList.size is the hot row, and the last position
        // is the cold row.
        if (position < dataList.size) {
            bindDataRow(holder, dataList[position], position) // ★ 传入 position (dataIdx)
        } else if (position == dataList.size) {
            bindHotColdRow(holder, isHot = true)
        } else {
            bindHotColdRow(holder, isHot = false)
        }
    }

    /**
     * 绘制普通数据行
     */
    private fun bindDataRow(holder: ViewHolder, item: PlData, dataIdx: Int) {
        val nums = item.numbers

        // 1. 期号列 (白底深色字)
        holder.tvIssueNo.let { tv ->
            val issueText = item.issueNo.takeLast(2).trimStart('0')
            // Shows the last two characters with leading zeros stripped; e.g. "12305" → "05" →
            // "5", and "12300" → "00" → "" → "0".
            fitText(
                tv = tv,
                text = issueText.ifEmpty { "0" },
                color = "#333333".toColorInt(),
                sizePx = issueSizePx,
                columnWidthPx = issueColumnWidthPx
            )
            tv.setTypeface(null, Typeface.NORMAL)
            tv.setBackgroundColor(Color.WHITE)
            // A grey outline drawn as foreground; bindHotColdRow sets it to null, so a recycled
            // summary row does not keep it.
            tv.setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, "#AAAAAA".toColorInt())
            })
        }

        // 2. 开奖号码 (前三位红字，后两位蓝字)
        holder.numViews.forEachIndexed { idx, tv ->
            val color = if (idx < 3) colorRed else colorBlue
            tv.textScaleX = 1f
            // Reads five numbers from the record by index, one per number cell.
            tv.text = nums[idx].toString()
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(color)
            tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = uniformScaleX

            // 白底
            tv.background = cellBg(Color.WHITE, idx == 0)
        }

        // 3. 跨度分布
        val span = calcPl3Span(nums)
        // getOrElse falls back to no highlight if the flag array is shorter than the list.
        val isSpanHit = spanHighlight.getOrElse(dataIdx) { false }

        // Exactly one of the ten cells shows the span digit; only cell 0 gets the dark left edge
        // that separates this block.
        for (i in 0 until 10) {
            (holder.layoutDist.getChildAt(i) as? TextView)?.let { tv ->
                if (i == span) {
                    val bg = if (isSpanHit) highlightBgColor else spanHitBgColor
                    applyHitCell(tv, i.toString(), spanHitTextColor, bg, darkLeft = i == 0)
                } else {
                    clearCell(tv, distEmptyBg, darkLeft = i == 0)
                }
            }
        }

        // 4. 和值 (橙色文字)
        holder.tvSum.let { tv ->
            fitText(
                tv = tv,
                text = item.pl3Sum.toString(),
                color = Color.parseColor("#FF6D00"),
                sizePx = cellTextSizePx * 0.85f,
                columnWidthPx = sumSpanColumnWidthPx
            )
            tv.setTypeface(null, Typeface.NORMAL)
            // darkLeft is true here, so the sum column also gets a dark left strip.
            tv.background = cellBg(Color.WHITE, true)
        }

        // 5. 跨度 (绿色文字)
        holder.tvSpan.let { tv ->
            tv.text = item.pl3Span.toString()
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            tv.setTextColor("#388E3C".toColorInt())
            tv.setTypeface(null, Typeface.BOLD)
            // The span column uses a tinted fill instead of the white used by the sum column.
            tv.background = cellBg("#E8F5E9".toColorInt(), true)
        }

        // 6. 位置分布
        holder.posLayouts.forEachIndexed { pos, layout ->
            val num = nums[pos]
            // Falls back to false when the highlight cache is empty or shorter than this row.
            val isHl = posHighlight.getOrNull(pos)?.getOrElse(dataIdx) { false } ?: false

            for (idx in 0 until 10) {
                (layout.getChildAt(idx) as? TextView)?.let { tv ->
                    val darkLeft = idx == 0

                    // The cell whose index equals the digit drawn is the hit; every other cell
                    // shows the miss count or stays blank.
                    if (idx == num) {
                        val bg = if (isHl) highlightBgColor else Color.WHITE
                        applyHitCell(tv, idx.toString(), posColors[pos], bg, darkLeft)
                    } else {
                        // 未命中格：显示遗漏次数或留空，白底
                        if (showMissCount && posMiss.isNotEmpty() && dataIdx < posMiss[pos].size) {
                            val missVal = posMiss[pos][dataIdx][idx]
                            if (missVal > 0) {
                                applyMissText(tv, missVal.toString(), darkLeft)
                            } else {
                                clearCell(tv, Color.WHITE, darkLeft)
                            }
                        } else {
                            clearCell(tv, Color.WHITE, darkLeft)
                        }
                    }
                }
            }
        }
    }

    /**
     * 绘制 热号 / 冷号 特殊行
     */
    private fun bindHotColdRow(holder: ViewHolder, isHot: Boolean) {
        val labelText = if (isHot) "热" else "冷"
        // Both summary rows share one code path; only label, number list and colours switch on
        // isHot.
        val nums = if (isHot) hotNumbers else coldNumbers
        val bgColor = if (isHot) colorHotBg else colorColdBg
        val textColor = if (isHot) "#D32F2F".toColorInt() else "#1976D2".toColorInt()
        val rowBgColor = "#FFF8E1".toColorInt()

        // 1. 期号列
        holder.tvIssueNo.let { tv ->
            tv.textScaleX = 1f
            tv.text = labelText
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, issueSizePx)
            tv.setTextColor(textColor)
            tv.setTypeface(null, Typeface.BOLD)
            // No darkLeft, so the label cell has only the thin grid border.
            tv.background = cellBg(rowBgColor)
            // Removes the outline a data row may have left on this recycled view.
            tv.setSafeForeground(null)
        }

        // 2. 开奖号码
        holder.numViews.forEachIndexed { idx, tv ->
            tv.textScaleX = 1f
            // Positions without a hot or cold entry show "-".
            tv.text = nums.getOrNull(idx)?.toString() ?: "-"
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(Color.WHITE)
            tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = uniformScaleX
            tv.background = cellBg(bgColor, idx == 0)
        }

        // 3. 跨度分布行清空
        for (i in 0 until 10) {
            (holder.layoutDist.getChildAt(i) as? TextView)?.let { tv ->
                clearCell(tv, rowBgColor, darkLeft = i == 0)
            }
        }

        // 4. 和值
        val hotColdSum = (0..2).sumOf { idx -> nums.getOrElse(idx) { 0 } }
        holder.tvSum.let { tv ->
            tv.textScaleX = 1f
            tv.text = hotColdSum.toString()
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            tv.setTextColor(Color.WHITE)
            tv.setTypeface(null, Typeface.BOLD)
            tv.background = cellBg(bgColor, true)
        }

        // 5. 跨度
        val hotColdVals = (0..2).map { idx -> nums.getOrElse(idx) { 0 } }
        // Missing entries count as 0 here too; e.g. [5, 2] gives values 5, 2, 0 and a span of 5.
        val hotColdSpan = (hotColdVals.maxOrNull() ?: 0) - (hotColdVals.minOrNull() ?: 0)
        holder.tvSpan.let { tv ->
            tv.text = hotColdSpan.toString()
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            tv.setTextColor(Color.WHITE)
            tv.setTypeface(null, Typeface.BOLD)
            tv.background = cellBg(bgColor, true)
        }

        // 6. 位置分布高亮
        holder.posLayouts.forEachIndexed { pos, layout ->
            val targetIdx = nums.getOrNull(pos)

            for (idx in 0 until 10) {
                (layout.getChildAt(idx) as? TextView)?.let { tv ->
                    val darkLeft = idx == 0
                    // With no entry for this position every cell is cleared; otherwise only the
                    // cell matching the entry is filled.
                    if (targetIdx == null || idx != targetIdx) {
                        clearCell(tv, rowBgColor, darkLeft)
                    } else {
                        applyHitCell(tv, idx.toString(), Color.WHITE, bgColor, darkLeft)
                    }
                }
            }
        }
    }

    // --- 排版标准件 ---
    private fun applyFooterStatText(
        tv: TextView,
        text: String,
        bg: Drawable,
        sizeFactor: Float = 0.85f
    ) {
        tv.textScaleX = 1f
        val targetTextPx = when {
            text.length >= 4 -> (cellTextSizePx * (sizeFactor * 0.78f)).coerceAtLeast(6f)
            text.length == 3 -> (cellTextSizePx * (sizeFactor * 0.86f)).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * sizeFactor).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextPx)
        tv.text = text
        tv.setTextColor(Color.WHITE)
        tv.setTypeface(null, Typeface.BOLD)
        val measuredWidth = Paint().apply {
            textSize = targetTextPx
            typeface = Typeface.DEFAULT_BOLD
        }.measureText(text)
        val availableWidth = sumSpanColumnWidthPx * 0.84f
        tv.textScaleX = if (measuredWidth > availableWidth && measuredWidth > 0f) {
            availableWidth / measuredWidth
        } else {
            1f
        }
        tv.background = bg
    }
    private fun makeCell(ctx: Context): TextView {
        return TextView(ctx).apply {
            // Width 0 with weight 1 splits the container into ten equal cells.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            isSingleLine = true
            setPadding(0, 0, 0, 0)
        }
    }

    // 命中号码单元格：粗体居中，统一横向缩放
    private fun applyHitCell(tv: TextView, label: String, textColor: Int, bgColor: Int, darkLeft: Boolean) {
        // Scale is reset before the size change and then set to the shared uniform scale, so a
        // cell that held shrunken miss text does not keep its squeeze.
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = label
        tv.setTextColor(textColor)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
        // Tag "hit" marks filled cells; clearCell and applyMissText reset it to null.
        tv.tag = "hit" 
        tv.background = cellBg(bgColor, darkLeft)
    }

    private fun clearCell(tv: TextView, bgColor: Int, darkLeft: Boolean) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
        tv.tag = null
        tv.background = cellBg(bgColor, darkLeft)
    }

    // 遗漏次数渲染 (灰色、自适应缩字、白底)
    private fun applyMissText(tv: TextView, label: String, darkLeft: Boolean) {
        tv.textScaleX = 1f 
        // Miss text is 45% of the cell text size, never below 6px.
        val missTextPx = (cellTextSizePx * 0.45f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, missTextPx)
        tv.text = label
        tv.setTextColor(colorMiss) // 统一为灰色
        tv.setTypeface(null, Typeface.NORMAL)
        tv.tag = null 
        
        val measuredWidth = Paint().apply {
            textSize = missTextPx
        }.measureText(label)
        // Only shrinks: e.g. a 20px cell allows 15.6px, so text measuring 18px gets a scale of
        // about 0.87.
        val availableWidth = cellWidthPx * 0.78f
        tv.textScaleX = if (measuredWidth > availableWidth && measuredWidth > 0f) {
            availableWidth / measuredWidth
        } else {
            1f
        }
        tv.background = cellBg(Color.WHITE, darkLeft)
    }
    // 单元格底框 (无圆角)
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        // 1. 底色层
        val mainBg = GradientDrawable().apply {
            // A 1px grid stroke on every cell draws the table lines.
            setColor(fill)
            setStroke(1, colorGrid)
        }

        // Without darkLeft the plain bordered fill is returned directly.
        if (!darkLeft) return mainBg

        // 2. 最左侧深色分隔层
        val darkBg = GradientDrawable().apply { setColor(colorGridDark) }

        // 3. 将深色层放在最底层，主色块相对右移 1px 露出深色竖线
        return LayerDrawable(arrayOf(darkBg, mainBg)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            // The dark layer fills the bounds while the main layer starts 1px to the right,
            // leaving a 1px dark strip on the left edge.
            setLayerInset(1, 1, 0, 0, 0) // 底色整体向右平移
        }
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // post queues the callback on the view's message queue, so it runs after attachment, not
        // during it.
        rv.post { onDataChanged() }
    }

    // Shrinks text only when it exceeds 85% of the column; e.g. a 40px column allows 34px, so text
    // measuring 40px gets a scale of 0.85.
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val measuredWidth = Paint().apply {
            textSize = sizePx
        }.measureText(text)
        val availableWidth = columnWidthPx * 0.85f
        if (measuredWidth > availableWidth && measuredWidth > 0f) {
            tv.textScaleX = availableWidth / measuredWidth
        }
    }

    // Looks up each view once and groups them into arrays, so binding can loop by position index.
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo = view.findViewById<TextView>(R.id.tvIssueNo)
        val tvNum1 = view.findViewById<TextView>(R.id.tvNum1)
        val tvNum2 = view.findViewById<TextView>(R.id.tvNum2)
        val tvNum3 = view.findViewById<TextView>(R.id.tvNum3)
        val tvNum4 = view.findViewById<TextView>(R.id.tvNum4)
        val tvNum5 = view.findViewById<TextView>(R.id.tvNum5)

        val layoutDist = view.findViewById<LinearLayout>(R.id.layoutDist)
        val tvSum = view.findViewById<TextView>(R.id.tvSum)
        val tvSpan = view.findViewById<TextView>(R.id.tvSpan)

        val layoutPos1 = view.findViewById<LinearLayout>(R.id.layoutPos1)
        val layoutPos2 = view.findViewById<LinearLayout>(R.id.layoutPos2)
        val layoutPos3 = view.findViewById<LinearLayout>(R.id.layoutPos3)
        val layoutPos4 = view.findViewById<LinearLayout>(R.id.layoutPos4)
        val layoutPos5 = view.findViewById<LinearLayout>(R.id.layoutPos5)

        /**
         * Array order matches position index 0–4, the same index used for a record's numbers and
         * for posHighlight.
         */
        val numViews = arrayOf(tvNum1, tvNum2, tvNum3, tvNum4, tvNum5)
        val posLayouts = arrayOf(layoutPos1, layoutPos2, layoutPos3, layoutPos4, layoutPos5)
    }
}
