/*
 * Draws a lottery trend chart as a RecyclerView: one row per SSQItem, then a "热" (hot) row and a
 * "冷" (cold) row. Each row has an issue cell, seven cells for the drawn numbers, and four zones of
 * number cells: red 1..11, 12..22 and 23..33, then blue 1..16. onCreateViewHolder builds every
 * cell once. onBindViewHolder picks bindDataRow or bindSpecialRow from the position. Views are
 * recycled, so each bind branch resets the text, size, colour, typeface, scale and background of
 * every cell it touches.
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
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.data.SSQItem

/**
 * The highlight sets key on different things. In rowHighlights and colHighlights the pair is (row
 * index, red number). In drawnRowHighlights and drawnColHighlights it is (row index, drawn column
 * 0..6). hotRed, coldRed, hotBlue and coldBlue are read with the ball number as the index.
 * drawnHot and drawnCold are read with the drawn column as the index. zoneBgColors and
 * zoneHitColors follow the order of ZONE_RANGES.
 */
class SSQStyle4Adapter(
    private val data: List<SSQItem>,
    private val hotRed: IntArray,
    private val coldRed: IntArray,
    private val hotBlue: IntArray,
    private val coldBlue: IntArray,
    private val rowHighlights: Set<Pair<Int, Int>>,
    private val colHighlights: Set<Pair<Int, Int>>,
    private val drawnRowHighlights: Set<Pair<Int, Int>>,
    private val drawnColHighlights: Set<Pair<Int, Int>>,
    private val drawnHot: IntArray,
    private val drawnCold: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val drawnColumnWidthPx: Int,
    private val zoneBgColors: IntArray,
    private val zoneHitColors: IntArray,
    /** 是否在未中奖格子中显示遗漏值 */
    private val showMissCount: Boolean = false,
    /** 连续号码的命中文字颜色，为 null 时沿用 zoneHitColors */
    private val consecutiveHitColor: Int? = null,
    /** 是否按行/列连续情况切换命中格背景色 */
    private val useConsecutiveBg: Boolean = false
) : RecyclerView.Adapter<SSQStyle4Adapter.ViewHolder>() {
    companion object {
        /**
         * The index of each range is also the index into ViewHolder.layouts, zoneBgColors and
         * zoneHitColors. The last range is the blue zone.
         */
        val ZONE_RANGES = arrayOf(1..11, 12..22, 23..33, 1..16)
        /**
         * Each weight equals its zone's cell count, like the drawn block's weight of 7. Cells of
         * equal weight 1 then get the same width across zones, provided these blocks share the
         * row's spare width.
         */
        val ZONE_WEIGHTS = floatArrayOf(11f, 11f, 11f, 16f)
        private const val DRAWN_COLS = 7
        private const val COLOR_BORDER = "#CCCCCC"

        val COLOR_ROW_CONSECUTIVE = Color.parseColor("#FFF176")   // 仅行连续:亮黄
        val COLOR_COL_CONSECUTIVE = Color.parseColor("#A5D6A7")   // 仅列连续:浅绿
        val COLOR_BOTH_CONSECUTIVE = Color.parseColor("#FFB74D")  // 行列都连续:橙
    }

    private val colorGrid = Color.parseColor(COLOR_BORDER)
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorSpecialText = Color.WHITE
    private val colorMissText = Color.parseColor("#999999")

    /**
     * These must be declared before the miss arrays, because computeRedMiss and computeBlueMiss
     * read them while the object is being built.
     */
    private val redSets = data.map { it.red.toSet() }
    private val blueSets = data.map { it.blue.toSet() }
    // 预计算每期每个号码的遗漏值
    private val redMissValues: Array<IntArray> = computeRedMiss()
    private val blueMissValues: Array<IntArray> = computeBlueMiss()

    /**
     * Computes one horizontal scale so that bold "00" fills 98% of a cell. Example: cell width
     * 40px and "00" measuring 50px give 40*0.98/50 = 0.784. The result is clamped to 0.25..1.5.
     */
    private val uniformScaleX = run {
        val paint = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val maxWidthText = "00"
        val textWidth = paint.measureText(maxWidthText)
        (cellWidthPx * 0.98f / textWidth).coerceIn(0.25f, 1.5f)
    }

    /**
     * Counts, for each row, how many rows back each red number last appeared, scanning from row 0
     * upward. A number never seen yet gets i+1. Example: 5 is drawn at row 2 and not at rows 3 or
     * 4, so miss[4][5] = 2. Index 0 of each row is unused.
     */
    private fun computeRedMiss(): Array<IntArray> {
        if (data.isEmpty()) return emptyArray()
        val miss = Array(data.size) { IntArray(34) }
        val lastSeen = IntArray(34) { -1 }
        for (i in data.indices) {
            for (num in 1..33) {
                if (num in redSets[i]) { miss[i][num] = 0; lastSeen[num] = i }
                else miss[i][num] = if (lastSeen[num] >= 0) i - lastSeen[num] else i + 1
            }
        }
        return miss
    }

    /**
     * Same scan as computeRedMiss, for blue numbers 1..16. Index 0 of each row is unused.
     */
    private fun computeBlueMiss(): Array<IntArray> {
        if (data.isEmpty()) return emptyArray()
        val miss = Array(data.size) { IntArray(17) }
        val lastSeen = IntArray(17) { -1 }
        for (i in data.indices) {
            for (num in 1..16) {
                if (num in blueSets[i]) { miss[i][num] = 0; lastSeen[num] = i }
                else miss[i][num] = if (lastSeen[num] >= 0) i - lastSeen[num] else i + 1
            }
        }
        return miss
    }

    // 7列开奖号颜色：行/列高亮时标红，蓝球标蓝，其余黑色
    private val drawnBg = Color.parseColor("#FFFFF0")
    private val drawnBlueColor = Color.parseColor("#1976D2")
    private val drawnBlackColor = Color.parseColor("#1A1A1A")
    private val drawnRedColor = Color.parseColor("#D32F2F")

    // 每区首列左侧的深色分隔线
    private val colorGridDark = Color.parseColor("#333333")

    /**
     * The two extra positions are the hot row (position data.size) and the cold row (data.size +
     * 1).
     */
    override fun getItemCount() = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ssq_trend_style4, parent, false)
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )
        // The issue column has a fixed pixel width and weight 0, so it is left out of the weighted
        // split. Its text auto-sizes in 1px steps from 6px up to 86% of the row height, never
        // below 10px.
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = issueColumnWidthPx
                weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6, (rowHeightPx * 0.86f).toInt().coerceAtLeast(10), 1, TypedValue.COMPLEX_UNIT_PX
            )
        }

        view.findViewById<LinearLayout>(R.id.layoutDrawn).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                weight = DRAWN_COLS.toFloat()
            }
            // Children are cleared before the cells are added, so the child index stays equal to
            // the drawn column. The binders depend on this through getChildAt(i).
            removeAllViews()
            repeat(DRAWN_COLS) { addView(createCell(parent.context, drawnBg)) }
        }

        val layouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutZone1),
            view.findViewById<LinearLayout>(R.id.layoutZone2),
            view.findViewById<LinearLayout>(R.id.layoutZone3),
            view.findViewById<LinearLayout>(R.id.layoutBlueZone)
        )
        layouts.forEachIndexed { idx, layout ->
            (layout.layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                weight = ZONE_WEIGHTS[idx]
            }
            layout.removeAllViews()
            // Adds one cell per number in the range, so child colIdx shows number range.first +
            // colIdx.
            for (i in ZONE_RANGES[idx]) {
                layout.addView(createCell(parent.context, zoneBgColors[idx]))
            }
        }
        return ViewHolder(view)
    }

    private fun createCell(context: Context, bgColor: Int): TextView = TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER
        maxLines = 1
        isSingleLine = true
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
        background = GradientDrawable().apply { setColor(bgColor); setStroke(1, Color.parseColor(COLOR_BORDER)) }
    }

    // 每次新建背景；darkLeft 时在左侧叠一条 1px 深色线
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val fillDrawable = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return fillDrawable

        val drawable = LayerDrawable(
            arrayOf(
                GradientDrawable().apply { setColor(colorGridDark) },
                fillDrawable
            )
        )
        // The dark layer fills the whole cell, and the fill layer is inset 1px from the left. This
        // leaves a 1px dark strip on the left edge.
        drawable.setLayerInset(0, 0, 0, 0, 0)
        drawable.setLayerInset(1, 1, 0, 0, 0)
        return drawable
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, data[position], position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel, hotRed, hotBlue, colorHotBg)
            else -> bindSpecialRow(holder, "冷", colorColdLabel, coldRed, coldBlue, colorColdBg)
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: SSQItem, rowIdx: Int) {
        // Shows the last three characters with leading zeros removed. Example: "2024001" gives
        // "001", which gives "1". "000" would trim to "", so it falls back to "0".
        holder.tvIssueNo.text = item.issue.takeLast(3).trimStart('0').ifEmpty { "0" }
        holder.tvIssueNo.setTextColor(Color.parseColor("#333333"))
        holder.tvIssueNo.background = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, Color.parseColor("#AAAAAA")) }

        // Red numbers are sorted. With six reds and one blue, column 6 holds the blue number,
        // which is why i == 6 is coloured blue below. Columns with no number are skipped and keep
        // their old content.
        val ssqNums = item.red.sorted() + item.blue
        for (i in 0 until DRAWN_COLS) {
            val tv = holder.layoutDrawn.getChildAt(i) as? TextView ?: continue
            val num = ssqNums.getOrNull(i) ?: continue
            val color = when {
                // Both drawn-highlight sets turn the digit red. This check wins over the blue
                // colour in column 6.
                Pair(rowIdx, i) in drawnRowHighlights || Pair(rowIdx, i) in drawnColHighlights -> drawnRedColor
                i == 6 -> drawnBlueColor
                else -> drawnBlackColor
            }
            applyUniformText(tv, num.toString(), color)
            tv.background = cellBg(drawnBg, darkLeft = i == 0)
        }

        val redSet = redSets[rowIdx]
        val blueSet = blueSets[rowIdx]

        for (zoneIdx in ZONE_RANGES.indices) {
            val layout = holder.layouts[zoneIdx]
            val range = ZONE_RANGES[zoneIdx]
            val bgColor = zoneBgColors[zoneIdx]
            val hitColor = zoneHitColors[zoneIdx]
            // Zones 0..2 test against the red set and zone 3 against the blue set. Only the red
            // zones use the consecutive-highlight rules.
            val targetSet = if (zoneIdx < 3) redSet else blueSet

            for ((colIdx, num) in range.withIndex()) {
                val tv = layout.getChildAt(colIdx) as? TextView ?: continue
                val isDarkLeft = colIdx == 0
                val isHit = num in targetSet
                if (isHit) {
                    if (zoneIdx < 3) {
                        val isRow = Pair(rowIdx, num) in rowHighlights
                        val isCol = Pair(rowIdx, num) in colHighlights
                        // 字符颜色:行或列连续且设置了 consecutiveHitColor 时用它,否则用 hitColor
                        val actualHit = (if (isRow || isCol) consecutiveHitColor else null) ?: hitColor
                        applyUniformText(tv, num.toString(), actualHit)
                        // 背景色:useConsecutiveBg 时根据 isRow/isCol 切 4 档,默认走 bgColor
                        val actualBg = if (useConsecutiveBg) {
                            // Highlighted in both sets gives orange, row only gives yellow, column
                            // only gives green. A hit in neither set keeps the zone background.
                            when {
                                isRow && isCol -> COLOR_BOTH_CONSECUTIVE
                                isRow -> COLOR_ROW_CONSECUTIVE
                                isCol -> COLOR_COL_CONSECUTIVE
                                else -> bgColor
                            }
                        } else bgColor
                        tv.background = cellBg(actualBg, darkLeft = isDarkLeft)
                    } else {
                        applyUniformText(tv, num.toString(), hitColor)
                        tv.background = cellBg(bgColor, darkLeft = isDarkLeft)
                    }
                } else {
                    // 未中奖单元格: 默认清空,启用遗漏值显示时按位数缩小字号显示遗漏值
                    if (showMissCount && rowIdx < data.size) {
                        // Reads the number's precomputed miss value for this row. If the miss
                        // array is shorter than the row index, 0 is shown.
                        val n = if (zoneIdx < 3) {
                            if (rowIdx < redMissValues.size) redMissValues[rowIdx][num] else 0
                        } else {
                            if (rowIdx < blueMissValues.size) blueMissValues[rowIdx][num] else 0
                        }
                        // Shrinks the text by digit count: 1 digit gives 0.85, 2 digits give 0.72,
                        // 3 or more give 0.58 of cellTextSizePx. Example: a text size of 30px and
                        // a miss of 12 give 21.6px.
                        val scale = when (n.toString().length) {
                            1 -> 0.85f
                            2 -> 0.72f
                            else -> 0.58f
                        }
                        tv.textScaleX = 1f
                        tv.text = n.toString()
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * scale)
                        tv.setTextColor(colorMissText)
                        tv.setTypeface(null, Typeface.NORMAL)
                        // The shared "00" scale is applied after the size change, on top of the
                        // smaller font.
                        tv.textScaleX = uniformScaleX
                    } else {
                        clearCell(tv)
                    }

                    // Misses always get the plain zone background, so a recycled highlight colour
                    // is overwritten.
                    tv.background = cellBg(bgColor, darkLeft = isDarkLeft)
                }
            }
        }
    }

    /**
     * Fills the hot or cold summary row. Cells with a count above zero get white digits on
     * highlightBg, or on the hot or cold colour in the drawn columns.
     */
    private fun bindSpecialRow(
        holder: ViewHolder, label: String, color: Int,
        redFreq: IntArray, blueFreq: IntArray, highlightBg: Int
    ) {
        val pale = Color.parseColor("#FFF8E1")
        holder.tvIssueNo.apply { text = label; setTextColor(color); setTypeface(null, 0); background = GradientDrawable().apply { setColor(pale); setStroke(1, Color.parseColor("#AAAAAA")) } }

        // The label string decides which drawn-column array and colour are used. Only "热" selects
        // the hot ones; any other label gets the cold ones.
        val drawnTarget = if (label == "热") drawnHot else drawnCold
        for (i in 0 until DRAWN_COLS) {
            val tv = holder.layoutDrawn.getChildAt(i) as? TextView ?: continue
            val count = drawnTarget[i]
            if (count > 0) {
                applyFooterGridText(tv, count.toString(), colorSpecialText)
                tv.background = cellBg(if (label == "热") colorHotBg else colorColdBg, darkLeft = i == 0)
            } else {
                // Drawn cells with a zero count are left blank, while zone cells with a zero count
                // show a grey "0".
                clearCell(tv)
                tv.background = cellBg(drawnBg, darkLeft = i == 0)
            }
        }

        for (zoneIdx in ZONE_RANGES.indices) {
            val layout = holder.layouts[zoneIdx]
            val range = ZONE_RANGES[zoneIdx]
            val bgColor = zoneBgColors[zoneIdx]
            // Only the last zone reads blueFreq; the three red zones share redFreq.
            val freq = if (zoneIdx == ZONE_RANGES.size - 1) blueFreq else redFreq

            for ((colIdx, num) in range.withIndex()) {
                val tv = layout.getChildAt(colIdx) as? TextView ?: continue
                val isDarkLeft = colIdx == 0
                // Any number outside 1 until freq.size counts as 0, so a short array cannot throw
                // here.
                val count = if (num in 1 until freq.size) freq[num] else 0
                if (count > 0) {
                    applyFooterGridText(tv, count.toString(), colorSpecialText)
                    tv.background = cellBg(highlightBg, darkLeft = isDarkLeft)
                } else {
                    applyFooterGridText(tv, "0", colorMissText)
                    tv.background = cellBg(bgColor, darkLeft = isDarkLeft)
                }
            }
        }
    }

    /**
     * Sets the size from the digit count, with a floor of 6px. It then measures the bold text and
     * squeezes it horizontally only if it is wider than 86% of the cell. Example: a text size of
     * 30px and "12" give 21.6px. If "12" measures 30px and the cell is 30px wide, the limit is
     * 25.8px and the scale is 0.86.
     */
    private fun applyFooterGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        // 两位数/三位数按比例缩小字号,超出格宽时再横向压缩
        val adjustedSize = when {
            text.length >= 3 -> (cellTextSizePx * 0.6f).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * 0.72f).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, adjustedSize)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val paint = Paint().apply {
            textSize = adjustedSize
            typeface = Typeface.DEFAULT_BOLD
        }
        val measuredWidth = paint.measureText(text)
        val maxWidth = cellWidthPx * 0.86f
        // The measuredWidth > 0 check keeps an empty text from dividing by zero.
        tv.textScaleX = if (measuredWidth > maxWidth && measuredWidth > 0) maxWidth / measuredWidth else 1f
    }

    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        // The scale is reset before the size and typeface change, then set to the shared
        // uniformScaleX.
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /**
     * Clears the text, the horizontal scale and the bold style. Text size and colour stay as they
     * were; the next applyUniformText or applyFooterGridText call sets them again.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * Finds the same views that onCreateViewHolder filled. The layouts array order must match
     * ZONE_RANGES.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutDrawn: LinearLayout = view.findViewById(R.id.layoutDrawn)
        val layouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutZone1),
            view.findViewById<LinearLayout>(R.id.layoutZone2),
            view.findViewById<LinearLayout>(R.id.layoutZone3),
            view.findViewById<LinearLayout>(R.id.layoutBlueZone)
        )
    }
}
