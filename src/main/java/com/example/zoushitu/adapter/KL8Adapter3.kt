/*
 * Draws a lottery trend table in a RecyclerView: one row per item of `data`, followed by a "热"
 * (hot) summary row and a "冷" (cold) summary row. The constructor precomputes everything the bind
 * methods read: a set of drawn numbers per item, a grid of vertical runs, a grid of miss counts,
 * and two horizontal text-scale factors. `onCreateViewHolder` builds each row as an issue column
 * plus 8 zones of 10 equal-width cells. `bindDataRow` or `bindHotColdRow` then rewrites every
 * cell's text, size, scale, colour and background on each bind, because a recycled holder may last
 * have shown either kind of row.
 */
package com.example.zoushitu.adapter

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
import com.example.zoushitu.activity.KL8Activity3
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.KL8Item

/**
 * KL8 历史行 + 热/冷行 RecyclerView Adapter
 */
class KL8Adapter3(
    private val data: List<KL8Item>,
    private val hotCold: KL8Activity3.HotColdNumbers,
    private val cellTextSizePx: Float,    // 格子内号码文字像素
    private val cellWidthPx: Float,       // 单格宽度（像素）
    private val rowHeightPx: Int,         // 行高（像素）
    private val issueColumnWidthPx: Int,  // 期号列宽（像素）
    private val showMissCount: Boolean = false  // 未命中模式：显示遗漏值
) : RecyclerView.Adapter<KL8Adapter3.ViewHolder>() {


    /**
     * The two grids below are computed from this list, so it must stay declared above them; Kotlin
     * runs property initializers in source order.
     */
    private val dataSets: List<Set<Int>> = data.map { it.nums.toSet() }
    private val isVerticalConsecutive: Array<BooleanArray> = computeVerticalConsecutive()
    private val missValues: Array<IntArray> = computeMissValues()  // 未命中遗漏值

    // 拉伸因子：按实际最长内容计算，避免小格挤压
    private val uniformScaleX: Float
    private val issueScaleX: Float
    init {
        val paint = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        // 普通格：最长内容 2位（如 "80"）
        val normalMaxW = paint.measureText("00")
        // Worked example: with a 30px cell and "00" measuring 20px, the factor is 30 × 0.98 / 20 =
        // 1.47. Results are clamped to 0.20..2.0.
        uniformScaleX = (cellWidthPx * 0.98f / normalMaxW).coerceIn(0.20f, 2.0f)

        // 期号格：最长内容 3位（如 "284"）
        val issueMaxW = paint.measureText("000")   // 3位数字最大宽度
        // Worked example: with a 60px issue column and "000" measuring 30px, the factor is 60 ×
        // 0.88 / 30 = 1.76, clamped to 0.30..2.0.
        issueScaleX = (issueColumnWidthPx * 0.88f / issueMaxW).coerceIn(0.30f, 2.0f)

        android.util.Log.d(TAG, "✅ scaleX: uniform=$uniformScaleX, issue=$issueScaleX, showMiss=$showMissCount")
    }

    companion object {
        private const val TAG = "KL8Adapter3"
        /**
         * A run needs at least this many consecutive numbers in one row (horizontal) or one number
         * in this many consecutive items (vertical) to be highlighted.
         */
        private const val H_CONSECUTIVE_MIN = 3
        private const val V_CONSECUTIVE_MIN = 3
        private const val NUM_ZONES = 8
        private const val CELLS_PER_ZONE = 10
        /**
         * These arrays are indexed by zone position 0..7, in the same order as the layoutZone1..8
         * views. A cell's number is ZONE_START[zone] + column.
         */
        val ZONE_COLORS      = KL8Activity3.ZONE_COLORS
        val ZONE_BG_COLORS   = KL8Activity3.ZONE_BG_COLORS
        val ZONE_START       = KL8Activity3.ZONE_START

    }

    // 单格背景
    // darkLeft=true：左边1px深灰线，作为区域分隔线
    // darkLeft=false：四边各1px浅灰描边
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        // The base layer is the fill colour plus a 1px light stroke. With darkLeft, a solid dark
        // layer sits underneath, and the base is inset 1px from the left, so only a 1px dark strip
        // shows on that edge.
        val layer = GradientDrawable().apply {
            setColor(fill)
            // colorGrid and the other colour fields are declared at the end of the class and
            // initialize after init runs, so cellBg must not be called from init or from earlier
            // property initializers.
            setStroke(1, colorGrid)  // 每格四边各1px浅灰描边
        }
        if (!darkLeft) return layer

        val separator = GradientDrawable().apply {
            setColor(colorGridDark)
        }
        return LayerDrawable(arrayOf(separator, layer)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * 竖向连号：某号码连续 >= V_CONSECUTIVE_MIN 期中奖时，该号码标红高亮
     * 返回：grid[期序号（0起）][号码] = true
     */
    private fun computeVerticalConsecutive(): Array<BooleanArray> {
        // Inner arrays have 81 slots so numbers 1..80 index directly; slot 0 is unused.
        val grid = Array(data.size) { BooleanArray(81) }
        // 对每个号码 1..80 分别扫描所有期，找出连续序列（多扫一步以收尾最后一段）
        for (num in 1..80) {
            var run = 0
            var runStart = -1
            // The loop runs one step past the last item so the else branch flushes a run that
            // reaches the end. Example: with 5 items and a number drawn in items 2, 3 and 4, the
            // check at i = 5 finds run = 3 and marks items 2..4.
            for (i in 0..data.size) {
                if (i < data.size && num in dataSets[i]) {
                    if (run == 0) runStart = i
                    run++
                } else {
                    if (run >= V_CONSECUTIVE_MIN) {
                        for (j in runStart until runStart + run) {
                            grid[j][num] = true
                        }
                    }
                    run = 0
                    runStart = -1
                }
            }
        }
        return grid
    }

    /**
     * 遗漏值计算：未出现该号码时显示距上次出现隔了多少期
     * 用于未命中模式下的格子显示
     * missValue[期][号码] = 遗漏期数（0=本期出现，>0=距上次隔了N期）
     */
    private fun computeMissValues(): Array<IntArray> {
        // An empty list gives an empty array, and bindDataRow guards its lookup with dataIdx <
        // missValues.size.
        if (data.isEmpty()) return arrayOf()
        val miss = Array(data.size) { IntArray(81) }  // index=期, 1..80=号码
        val lastSeen = IntArray(81) { -1 }            // 上次出现的期序号（0起）

        for (i in data.indices) {
            for (num in 1..80) {
                if (num in dataSets[i]) {
                    miss[i][num] = 0
                    lastSeen[num] = i
                } else {
                    // The count is taken along list order. Example: if the number was last seen at
                    // item 3, item 5 gets 5 − 3 = 2. If it has never appeared, item i gets i + 1,
                    // so item 0 shows 1.
                    miss[i][num] = if (lastSeen[num] >= 0) i - lastSeen[num] else i + 1
                }
            }
        }
        return miss
    }

    /**
     * 横向连号集合：某行中所有 >= H_CONSECUTIVE_MIN 连号的号码（用于高亮显示）
     */
    private fun findHorizontalConsecutiveSet(nums: List<Int>): Set<Int> {
        // A row with fewer than H_CONSECUTIVE_MIN numbers cannot hold a qualifying run.
        if (nums.size < H_CONSECUTIVE_MIN) return emptySet()
        val sorted = nums.sorted()
        val result = mutableSetOf<Int>()
        var group = mutableListOf(sorted[0])
        for (i in 1 until sorted.size) {
            // Example: [9, 5, 7, 6, 10] sorts to 5, 6, 7, 9, 10 and yields {5, 6, 7}; the pair 9,
            // 10 is too short. A duplicated number breaks the current group.
            if (sorted[i] == sorted[i - 1] + 1) {
                group.add(sorted[i])
            } else {
                if (group.size >= H_CONSECUTIVE_MIN) result.addAll(group)
                group = mutableListOf(sorted[i])
            }
        }
        // The final group never reaches the else branch, so it is checked here.
        if (group.size >= H_CONSECUTIVE_MIN) result.addAll(group)
        return result
    }

    /**
     * Two extra rows follow the data: the hot row at position data.size and the cold row at
     * data.size + 1.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Every position uses the same layout, so any holder can be rebound as either a data row
        // or a summary row.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_kl8, parent, false)
        val rowH = rowHeightPx
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, rowH
        )

        // ── 期号列：固定宽度 ──
        val tvIssue = view.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssue.layoutParams as LinearLayout.LayoutParams).apply {
            width  = issueColumnWidthPx
            weight = 0f
        }
        tvIssue.gravity              = Gravity.CENTER
        tvIssue.maxLines             = 1
        tvIssue.isSingleLine         = true
        tvIssue.includeFontPadding   = false
        tvIssue.setPadding(0, 0, 0, 0)    // 零内边距，scaleX后不被裁掉
        tvIssue.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)

        // ── 8个区域：每区10格，weight均分铺满 ──
        val zoneLayouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutZone1),
            view.findViewById<LinearLayout>(R.id.layoutZone2),
            view.findViewById<LinearLayout>(R.id.layoutZone3),
            view.findViewById<LinearLayout>(R.id.layoutZone4),
            view.findViewById<LinearLayout>(R.id.layoutZone5),
            view.findViewById<LinearLayout>(R.id.layoutZone6),
            view.findViewById<LinearLayout>(R.id.layoutZone7),
            view.findViewById<LinearLayout>(R.id.layoutZone8)
        )

        for ((idx, layout) in zoneLayouts.withIndex()) {
            // 区域容器：weight均分（等宽）
            (layout.layoutParams as LinearLayout.LayoutParams).apply {
                width  = 0
                weight = 10f
            }
            // The zone's existing children are replaced with exactly CELLS_PER_ZONE cells. The
            // bind methods rely on child index col mapping to number ZONE_START + col.
            layout.removeAllViews()

            val bgColor = ZONE_BG_COLORS[idx]
            // Only the first cell of each zone gets the dark left edge, which acts as the visible
            // zone separator.
            repeat(CELLS_PER_ZONE) { col ->
                layout.addView(createGridCell(parent.context, bgColor, col == 0))
            }
        }

        return ViewHolder(view)
    }

    /**
     * 创建格子TextView
     * 中心对齐，填满整格
     */
    private fun createGridCell(ctx: android.content.Context, bgColor: Int, hasLeftBorder: Boolean): TextView {
        return TextView(ctx).apply {
            // A weight of 1 inside a zone of weight 10 gives ten equal-width cells.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            gravity    = Gravity.CENTER
            maxLines   = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)  // 零内边距，scaleX后不被裁掉
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            background = cellBg(bgColor, hasLeftBorder)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size ->
                bindDataRow(holder, position, data[position])
            position == data.size ->
                bindHotColdRow(holder, isHot = true)
            else ->
                bindHotColdRow(holder, isHot = false)
        }
    }

    private fun bindDataRow(holder: ViewHolder, dataIdx: Int, item: KL8Item) {
        // ── 期号列 ──
        with(holder.tvIssue) {
            // textScaleX 必须在 text= 之前重置为1，否则文字读的是旧值，scaleX累积变形
            textScaleX = 1f
            // 期号只显示最后3位，截断前导0（如 "0284"→"284"；"0400"→"400"）
            text = item.issue.takeLast(3).trimStart('0').let { if (it.isEmpty()) "0" else it }
            setTextColor(Color.parseColor("#333333"))
            setTypeface(null, Typeface.NORMAL)
            textScaleX = issueScaleX  // 按最长3位缩到列宽
            // The background and frame are set on every bind because the holder may last have
            // shown a summary row, which uses a yellow fill and no frame.
            background = cellBg(Color.WHITE)
            // 期号格外框
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // Computed once per row and shared by all 80 cells.
        val hSet = findHorizontalConsecutiveSet(item.nums)

        for (zoneIdx in 0 until NUM_ZONES) {
            val zoneLayout = holder.zoneLayouts[zoneIdx]
            val bgColor    = ZONE_BG_COLORS[zoneIdx]
            val startNum   = ZONE_START[zoneIdx]

            repeat(CELLS_PER_ZONE) { col ->
                val cell = zoneLayout.getChildAt(col) as? TextView ?: return@repeat
                val actualNum = startNum + col
                val hasLeft   = (col == 0)

                // A drawn number is highlighted red when it belongs to either a vertical run
                // across items or a horizontal run within this row.
                if (actualNum in dataSets[dataIdx]) {
                    // 命中格
                    val isV     = isVerticalConsecutive[dataIdx][actualNum]
                    val isH     = actualNum in hSet
                    val isHighlight = isV || isH

                    if (isHighlight) {
                        applyNumberText(cell, actualNum.toString(), colorConsecutiveText)
                        cell.background = cellBg(colorConsecutiveBg, hasLeft)
                    } else {
                        applyNumberText(cell, actualNum.toString(), colorHitText)
                        cell.background = cellBg(bgColor, hasLeft)
                    }
                } else {
                    if (showMissCount && dataIdx < missValues.size) {
                        // 未命中模式：显示遗漏值
                        val missVal = missValues[dataIdx][actualNum]
                        val missStr = missVal.toString()
                        // Longer miss counts get smaller text. Example: a count of 12 is two
                        // digits and drawn at 0.76 × cellTextSizePx; three or more digits use
                        // 0.62.
                        val sizeFactor = when (missStr.length) {
                            1 -> 0.82f
                            2 -> 0.76f
                            else -> 0.62f
                        }
                        // Miss text keeps a scale of 1 and a reduced size. applyNumberText
                        // restores both the size and uniformScaleX when this cell later shows a
                        // number.
                        cell.textScaleX = 1f
                        cell.text = missStr
                        cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * sizeFactor)
                        cell.setTextColor(colorMissText)
                        cell.setTypeface(null, Typeface.NORMAL)
                    } else {
                        clearCell(cell)
                    }
                    // Set on both branches, so a miss cell always loses any red highlight left
                    // from an earlier bind.
                    cell.background = cellBg(bgColor, hasLeft)
                }
            }
        }
    }

    private fun bindHotColdRow(holder: ViewHolder, isHot: Boolean) {
        val lblColor = if (isHot) colorHotLbl else colorColdLbl
        val hitBg    = if (isHot) colorHotBg  else colorColdBg
        val cellFill = Color.parseColor("#FFF8E1")  // 期号列浅黄底

        // ── 期号列：热/冷标签 ──
        with(holder.tvIssue) {
            // The scale must be reset before the new text is set.
            textScaleX = 1f  // 必须先重置，否则读旧值累积
            text       = if (isHot) "热" else "冷"
            setTextColor(lblColor)
            setTypeface(null, Typeface.BOLD)
            // The light-yellow fill marks the label cell of both summary rows.
            background = cellBg(cellFill)
            setSafeForeground(null)  // 去掉期号格外框
        }

        // hotNums/coldNums：下标为号码（1..80），值>0 时显示该值并着色
        val cArr = if (isHot) hotCold.hotNums else hotCold.coldNums
        for (zoneIdx in 0 until NUM_ZONES) {
            val zoneLayout = holder.zoneLayouts[zoneIdx]
            val bgColor    = ZONE_BG_COLORS[zoneIdx]
            val startNum   = ZONE_START[zoneIdx]

            repeat(CELLS_PER_ZONE) { col ->
                val cell      = zoneLayout.getChildAt(col) as? TextView ?: return@repeat
                val actualNum = startNum + col
                // Numbers outside 1..cArr.size−1 read as 0. For example, a 41-slot array leaves
                // numbers 41..80 showing a grey "0".
                val value     = if (actualNum in 1..cArr.size - 1) cArr[actualNum] else 0

                if (value > 0) {
                    applyNumberText(cell, value.toString(), colorWhite)
                    // Summary cells use cellBg without darkLeft, so these rows have no dark zone
                    // separators.
                    cell.background = cellBg(hitBg)
                } else {
                    applyNumberText(cell, "0", colorMissText)
                    cell.background = cellBg(bgColor)
                }
            }
        }
    }

    /** 设置格子数字：重置textScaleX，设置文字大小/颜色/粗体 */
    private fun applyNumberText(cell: TextView, text: String, textColor: Int) {
        // The size is restored here because miss mode may have shrunk it. The scale is reset
        // before the text and reapplied last, so stretching is always uniformScaleX.
        cell.textScaleX = 1f
        cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        cell.text       = text
        cell.setTextColor(textColor)
        cell.setTypeface(null, Typeface.BOLD)
        cell.textScaleX = uniformScaleX
    }

    /** 清空格子，保留背景由调用方设置 */
    private fun clearCell(cell: TextView) {
        // The text size and colour are left as they were; with empty text they have no visible
        // effect, and the caller sets the background.
        cell.text = ""
        cell.textScaleX = 1f
        cell.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * The eight zones are looked up in the same order as in onCreateViewHolder, so zoneLayouts[i]
     * lines up with ZONE_BG_COLORS[i] and ZONE_START[i].
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val zoneLayouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutZone1),
            view.findViewById<LinearLayout>(R.id.layoutZone2),
            view.findViewById<LinearLayout>(R.id.layoutZone3),
            view.findViewById<LinearLayout>(R.id.layoutZone4),
            view.findViewById<LinearLayout>(R.id.layoutZone5),
            view.findViewById<LinearLayout>(R.id.layoutZone6),
            view.findViewById<LinearLayout>(R.id.layoutZone7),
            view.findViewById<LinearLayout>(R.id.layoutZone8)
        )
    }

    // ============================================================
    // 颜色速查
    // ============================================================
    private val colorGrid         = Color.parseColor("#CCCCCC")   // 普通四边描边（浅灰，所有行/列统一）
    private val colorGridDark     = Color.parseColor("#333333")   // 分格线（深灰，区域左侧竖线）
    private val colorHitText      = Color.BLACK
    private val colorConsecutiveBg   = Color.parseColor("#D32F2F")
    private val colorConsecutiveText = Color.WHITE
    private val colorHotBg        = Color.parseColor("#FF6D00")
    private val colorColdBg       = Color.parseColor("#0288D1")
    private val colorHotLbl      = Color.parseColor("#D32F2F")
    private val colorColdLbl     = Color.parseColor("#1976D2")
    private val colorWhite        = Color.WHITE
    /**
     * Also used for the "0" shown in summary cells with no value.
     */
    private val colorMissText    = Color.parseColor("#CCCCCC")   // 遗漏值文字（浅灰）
}
