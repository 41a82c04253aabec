/*
 * Draws a double-color-ball trend chart in a RecyclerView: each data row shows a shortened issue
 * number plus one cell for every red number 1–33, split into three zones, and every blue number
 * 1–16, and two extra rows at the end show hot and cold counts. The constructor derives per-row
 * hit sets, per-row miss tables and a shared horizontal text scale once, so binding only reads
 * them. onCreateViewHolder builds the number cells of a row view once, and each bind pass rewrites
 * the text and background of every cell so a recycled view shows only the current row. Red hit
 * cells take their background from the row and column highlight sets of (row index, number) pairs.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.data.SSQItem

/**
 * 双色球走势数据适配器
 * 分区：01-11 | 12-22 | 23-33 | 01-16(蓝)
 * 左侧期号列, 末尾两行为热/冷统计行
 *
 * 遗漏统计(showMissCount=true时):
 *   - 未命中格显示遗漏期数, 即距该号上次开出的行数
 *   - 此前从未开出时为行索引+1
 */
class SSQAdapter(
    private val data: List<SSQItem>,
    private val hotRed: IntArray,
    private val hotBlue: IntArray,
    private val coldRed: IntArray,
    private val coldBlue: IntArray,
    private val rowHighlights: Set<Pair<Int, Int>>,
    private val colHighlights: Set<Pair<Int, Int>>,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val zoneBgColors: IntArray = intArrayOf(
        Color.parseColor("#FFE5E5"),
        Color.parseColor("#FFCCCC"),
        Color.parseColor("#FFE5E5"),
        Color.parseColor("#E5E5FF")
    ),
    private val zoneHitColors: IntArray = intArrayOf(
        Color.parseColor("#D32F2F"),
        Color.parseColor("#E91E63"),
        Color.parseColor("#FF6D00"),
        Color.parseColor("#1976D2")
    ),
    /** 是否在未命中格显示遗漏期数, 默认关闭 */
    private val showMissCount: Boolean = false,
    /** 连号命中号码的字色, 为 null 时用区命中色 */
    private val consecutiveHitColor: Int? = null,
    /** 是否启用连号底色高亮, 默认启用 */
    private val useConsecutiveBg: Boolean = true
) : RecyclerView.Adapter<SSQAdapter.ViewHolder>() {

    companion object {
        private const val TAG = "SSQTrendAdapter"
        private const val COLOR_BORDER = "#CCCCCC"         // 统一网格线颜色(浅灰)
        /**
         * Red zones cover 1..33 with no gaps and the blue zone restarts at 1; the index of each
         * range matches the zone order used in onCreateViewHolder, ViewHolder and both bind
         * methods.
         */
        val ZONE_RANGES = arrayOf(
            1..11, 12..22, 23..33, 1..16
        )
        /**
         * Weights equal the cell counts of each zone, so every number cell across the row gets the
         * same width.
         */
        val ZONE_WEIGHTS = floatArrayOf(11f, 11f, 11f, 16f)

        // 连号底色(useConsecutiveBg=true 时使用)
        val COLOR_ROW_CONSECUTIVE = Color.parseColor("#FFF176")   // 行连号: 黄底
        val COLOR_COL_CONSECUTIVE = Color.parseColor("#A5D6A7")   // 列连号: 绿底
        val COLOR_BOTH_CONSECUTIVE = Color.parseColor("#FFB74D")  // 行列均连号: 橙底
    }

    private val colorGrid = Color.parseColor(COLOR_BORDER)            // 网格线

    // 预计算固定颜色(避免 onBindViewHolder 中重复 parse)
    private val colorGridDark = Color.parseColor("#333333")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorSpecialText = Color.WHITE
    private val colorMissText = Color.parseColor("#999999")

    /** 每期红/蓝号码集合, 供绑定时查找命中 */
    private val redSets = data.map { it.red.toSet() }
    /**
     * Built once and indexed by adapter position, so binding does set membership checks instead of
     * scanning the item lists.
     */
    private val blueSets = data.map { it.blue.toSet() }

    /**
     * 遗漏值缓存: [行索引][球号] → 遗漏期数
     * 红球: 范围 1-33, 蓝球: 范围 1-16
     * - 命中时为0
     * - 否则为距该号上次出现的行数, 此前未出现过则为行索引+1
     */
    private val redMissValues: Array<IntArray> = if (data.isNotEmpty()) {
        // Walks rows in order while lastSeen keeps each ball's latest hit row; for example ball 5
        // hit in row 2 and missed in rows 3 and 4 gives 2 at row 4, while a ball never hit through
        // row 3 gives 4 there.
        val n = data.size
        // Sized 34 so a ball number is used directly as the index; slot 0 is never written and
        // stays 0.
        val r = Array(n) { IntArray(34) }  // [issueIdx][1..33]
        val lastSeen = IntArray(34) { -1 }  // 红球号记录最近出号索引(-1=未出)
        for (idx in 0 until n) {
            for (ball in 1..33) {
                if (redSets[idx].contains(ball)) {
                    r[idx][ball] = 0
                    lastSeen[ball] = idx
                } else {
                    r[idx][ball] = if (lastSeen[ball] >= 0) idx - lastSeen[ball] else idx + 1
                }
            }
        }
        r
    } else emptyArray()

    /**
     * Same forward pass as the red table, sized 17 so blue numbers 1..16 index directly.
     */
    private val blueMissValues: Array<IntArray> = if (data.isNotEmpty()) {
        val n = data.size
        val b = Array(n) { IntArray(17) }  // [issueIdx][1..16]
        val lastSeen = IntArray(17) { -1 }
        for (idx in 0 until n) {
            for (ball in 1..16) {
                if (blueSets[idx].contains(ball)) {
                    b[idx][ball] = 0
                    lastSeen[ball] = idx
                } else {
                    b[idx][ball] = if (lastSeen[ball] >= 0) idx - lastSeen[ball] else idx + 1
                }
            }
        }
        b
    } else emptyArray()

    /** 格内文字统一横向缩放比: 以两位数字"00"的粗体宽度适配格宽 */
    private val uniformScaleX: Float = run {
        // Measures "00" in bold at the cell text size and fits 98% of the cell width; e.g. a 30px
        // cell and a 40px probe width give 0.735, and the result is clamped to 0.25..1.5.
        val probe = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        (cellWidthPx * 0.98f / probe.measureText("00")).coerceIn(0.25f, 1.5f)
    }

    /**
     * Two positions after the data rows hold the hot and cold rows, so the count is at least 2
     * even with no data.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ssq_trend, parent, false)
        // Forces every row to the fixed row height regardless of what the inflated layout
        // declares.
        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx)
        val tvIssueNo = view.findViewById<TextView>(R.id.tvIssueNo)
        val issueLp = tvIssueNo.layoutParams as LinearLayout.LayoutParams
        issueLp.width = issueColumnWidthPx
        // Zero weight keeps the issue column at its fixed pixel width while the zone layouts share
        // the rest by weight.
        issueLp.weight = 0f
        tvIssueNo.includeFontPadding = false
        tvIssueNo.setPadding(0, 0, 0, 0)
        tvIssueNo.gravity = Gravity.CENTER
        // 左侧期号列自适应:固定宽/单行/居中/撑满
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tvIssueNo,
            6,  /*最小6px*/
            (rowHeightPx * 0.86f).toInt().coerceAtLeast(10),
            1,  /*步长1px*/
            android.util.TypedValue.COMPLEX_UNIT_PX
        )

        // 预创建所有格子
        val ctx = parent.context
        // ViewHolder looks up the same four containers, so this order must match
        // ViewHolder.layouts.
        val layouts = arrayOf<LinearLayout>(
            view.findViewById(R.id.layoutZone1),
            view.findViewById(R.id.layoutZone2),
            view.findViewById(R.id.layoutZone3),
            view.findViewById(R.id.layoutBlueZone)
        )
        var zi = 0
        // Each zone gets width 0 plus its weight, then is emptied and filled with one cell per
        // number in its range, so child index i in a zone corresponds to range.first + i.
        for (zc in 0 until 4) {
            val layout = layouts[zc]
            val lp = layout.layoutParams as LinearLayout.LayoutParams
            lp.width = 0
            lp.weight = ZONE_WEIGHTS[zi]
            // Clearing first keeps any children from the inflated layout from shifting the index
            // mapping.
            layout.removeAllViews()
            val bg = zoneBgColors[zi++]
            for (n in ZONE_RANGES[zc]) {
                layout.addView(createCell(ctx, bg))
            }
        }
        return ViewHolder(view)
    }

    private fun createCell(ctx: Context, bgColor: Int): TextView {
        return TextView(ctx).apply {
            // Zero width with weight 1 splits the zone evenly among its cells.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = GradientDrawable().apply {
                setColor(bgColor)
                setStroke(1, Color.parseColor("#CCCCCC"))
            }
        }
    }

    /**
     * 设置格子背景
     * @param useBold 是否在左侧加一条深色分隔线(各区首格用true)
     */
    private fun cellBg(fill: Int, useBold: Boolean = false): Drawable {
        // Returns a new drawable on every call, so cells never share a background. With useBold, a
        // dark layer sits under the normal cell inset 1px from the left, leaving a 1px dark strip
        // as the zone separator.
        val fg = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        return if (useBold) {
            val th = 1  // 左侧深色线宽度px
            val dk = GradientDrawable().apply { setColor(colorGridDark) }
            LayerDrawable(arrayOf<Drawable>(dk, fg)).apply {
                setLayerInset(0, 0, 0, 0, 0)
                setLayerInset(1, th, 0, 0, 0)
            }
        } else {
            fg
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            // Positions 0 until data.size are data rows, data.size is the hot row, and data.size +
            // 1 is the cold row.
            position < data.size -> bindDataRow(holder, data[position], position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel, hotRed, hotBlue, colorHotBg)
            else -> bindSpecialRow(holder, "冷", colorColdLabel, coldRed, coldBlue, colorColdBg)
        }
    }

    /**
     * Issue text keeps the last three characters and strips leading zeros, e.g. "1007" → "007" →
     * "7", while "1000" becomes "" and then "0" so the column is never blank.
     */
    private fun bindDataRow(holder: ViewHolder, item: SSQItem, rowIdx: Int) {
        // 期号列: 取末3位并去掉前导零
        holder.tvIssueNo.text = item.issue.takeLast(3).trimStart('0').ifEmpty { "0" }
        holder.tvIssueNo.setTextColor(Color.parseColor("#333333"))
        holder.tvIssueNo.setTypeface(null, Typeface.NORMAL)
        holder.tvIssueNo.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }

        // rowIdx is the adapter position, which matches the index of redSets, blueSets and both
        // miss tables.
        val redSet = redSets[rowIdx]
        val blueSet = blueSets[rowIdx]
        for (zc in 0 until 4) {
            val layout = holder.layouts[zc]
            val range = ZONE_RANGES[zc]
            val bgColor = zoneBgColors[zc]
            val hitColor = zoneHitColors[zc]
            // Zones 0..2 test against the red set, zone 3 against the blue set.
            val nums = if (zc < 3) redSet else blueSet
            var cellIdx = 0
            for (n in range) {
                // cellIdx walks the zone's children in step with the range; a child that is not a
                // TextView is skipped but still consumes its index.
                val child = layout.getChildAt(cellIdx++) as? TextView ?: continue
                val isHit = nums.contains(n)
                // 区首格左侧加深色分隔线
                val isFirstInZone = (n == range.first)
                if (isHit) {
                    if (zc < 3) {
                        // Highlights are keyed by (row index, number) pairs; only red hits consult
                        // them.
                        val isRowC = rowHighlights.contains(rowIdx to n)
                        val isColC = colHighlights.contains(rowIdx to n)
                        // 连号命中且指定了 consecutiveHitColor 时使用该字色
                        val hasCon = isRowC || isColC
                        // A highlighted hit uses consecutiveHitColor only when it is non-null,
                        // otherwise the zone's hit color.
                        val cellTextColor = if (hasCon && consecutiveHitColor != null) {
                            consecutiveHitColor
                        } else hitColor
                        applyUniformText(child, n.toString(), cellTextColor)
                        // When both the row and column sets contain the cell, the combined color
                        // wins over either single one.
                        val cellBgColor = if (useConsecutiveBg) {
                            when {
                                isRowC && isColC -> COLOR_BOTH_CONSECUTIVE
                                isRowC -> COLOR_ROW_CONSECUTIVE
                                isColC -> COLOR_COL_CONSECUTIVE
                                else -> bgColor
                            }
                        } else {
                            bgColor  // 不加连号底色
                        }
                        child.background = cellBg(cellBgColor, isFirstInZone)
                    } else {
                        // 蓝球区: 统一字色+背景
                        applyUniformText(child, n.toString(), hitColor)
                        child.background = cellBg(bgColor, isFirstInZone)
                    }
                } else {
                    // 显示遗漏数字
                    if (showMissCount && rowIdx < data.size) {
                        // A miss reads the precomputed table at [row][number]; if the table is
                        // shorter than the row, the value falls back to 0.
                        val missVal = if (zc < 3) {
                            if (rowIdx < redMissValues.size) redMissValues[rowIdx][n] else 0
                        } else {
                            if (rowIdx < blueMissValues.size) blueMissValues[rowIdx][n] else 0
                        }
                        // 按位数缩小字号
                        val textSizePx = when (missVal.toString().length) {
                            // Fewer digits get a larger size: 1 digit 85%, 2 digits 72%, 3 or more
                            // 58% of the cell text size, e.g. 20px gives 17, 14.4 and 11.6px.
                            1 -> cellTextSizePx * 0.85f
                            2 -> cellTextSizePx * 0.72f
                            else -> cellTextSizePx * 0.58f
                        }
                        // The scale is reset before changing text and size, then set to the shared
                        // scale below so miss numbers line up with hit numbers.
                        child.textScaleX = 1f
                        child.text = missVal.toString()
                        child.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizePx)
                        child.setTextColor(colorMissText)
                        child.setTypeface(null, Typeface.NORMAL)
                        // 与命中号码使用统一横向缩放
                        child.textScaleX = uniformScaleX
                    } else {
                        clearCell(child)
                    }
                    // Every miss cell uses the zone background, whether or not a miss count is
                    // shown.
                    child.background = cellBg(bgColor, isFirstInZone)
                }
            }
        }
    }

    /**
     * The label goes in the issue column; counts above zero are printed in white on the row's
     * highlight color, and zero counts show a grey "0" on the zone color.
     */
    private fun bindSpecialRow(
        holder: ViewHolder, label: String, labelColor: Int,
        redNums: IntArray, blueNums: IntArray, highlightBg: Int
    ) {
        val bgNormal = Color.parseColor("#FFF8E1")
        holder.tvIssueNo.text = label
        holder.tvIssueNo.setTextColor(labelColor)
        holder.tvIssueNo.setTypeface(null, Typeface.BOLD)
        holder.tvIssueNo.background = GradientDrawable().apply {
            setColor(bgNormal)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }

        for (zc in 0 until 4) {
            val layout = holder.layouts[zc]
            val range = ZONE_RANGES[zc]
            val bgColor = zoneBgColors[zc]
            val nums = if (zc < 3) redNums else blueNums
            var cellIdx = 0
            for (n in range) {
                val child = layout.getChildAt(cellIdx++) as? TextView ?: continue
                val isFirstInZone = (n == range.first)
                // The count is read at index n, so the arrays are indexed by ball number; an index
                // past the end yields 0.
                val count = nums.getOrNull(n) ?: 0
                if (count > 0) {
                    applyFooterGridText(child, count.toString(), colorSpecialText)
                    child.background = cellBg(highlightBg, isFirstInZone)
                } else {
                    // 空格子显示"0"
                    child.textScaleX = 1f
                    // Size, scale and typeface are set explicitly because the recycled cell may
                    // carry hit or miss settings.
                    child.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.7f)
                    child.text = "0"
                    child.setTextColor(colorMissText)
                    child.setTypeface(null, Typeface.NORMAL)
                    child.background = cellBg(bgColor, isFirstInZone)
                }
            }
        }
    }

    /** footer网格文本(热/冷行数字), 根据长度动态缩放字体 */
    private fun applyFooterGridText(tv: TextView, text: String, color: Int) {
        // Picks a smaller size for longer text, floored at 6px, then measures the bold text and
        // compresses it to 86% of the cell width if it overflows; e.g. at 20px, "123" is drawn at
        // 12px and scaled only when wider than 0.86 × cellWidthPx.
        tv.textScaleX = 1f
        val textSizePx = when {
            text.length >= 3 -> (cellTextSizePx * 0.6f).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * 0.72f).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val tp = Paint().apply { textSize = textSizePx; typeface = Typeface.DEFAULT_BOLD }
        val textWidth = tp.measureText(text)
        val availWidth = cellWidthPx * 0.86f
        tv.textScaleX = if (textWidth > availWidth && textWidth > 0) availWidth / textWidth else 1f
    }

    /** 图表格子文字(粗体+固定字号+字体缩放, 1/10位统一) */
    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        // Every hit number uses the same size and scale, so one-digit and two-digit numbers keep
        // matching glyph widths.
        tv.textScaleX = 1f
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /** 清空格子(重置 textScaleX + typeface, 避免状态残留) */
    private fun clearCell(tv: TextView) {
        // Resets only text, scale and typeface; text size and color keep their earlier values, and
        // the caller sets the background.
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * Holds the issue TextView and the four zone containers in the order the bind methods index by
     * zone.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val layouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutZone1),
            view.findViewById(R.id.layoutZone2),
            view.findViewById(R.id.layoutZone3),
            view.findViewById(R.id.layoutBlueZone)
        )
    }
}
