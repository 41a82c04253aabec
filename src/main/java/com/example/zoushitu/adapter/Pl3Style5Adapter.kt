/*
 * Draws a scrollable trend chart for three-digit draws: one row per PlData entry, then a hot
 * footer row and a cold footer row. At construction it derives one horizontal text scale for grid
 * digits and precomputes, for each position, sum tail and span, how many rows have passed since
 * each digit last hit. onCreateViewHolder fixes the column widths and builds five ten-cell grids
 * once per view. onBindViewHolder then restyles every cell for the row it receives, marking hits
 * and optionally showing miss counts, with backgrounds built by borderBg and cellBg.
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
 * The constructor data feeds the miss tables only once, in init; the pixel sizes set column
 * widths, text sizes and the shrink limits used when text is measured.
 */
class Pl3Style5Adapter(
    private val data: List<PlData>,
    private val hotCold: HotColdPl3S5,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val fixedColWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<Pl3Style5Adapter.ViewHolder>() {

    /**
     * Values for the two footer rows. The digit arrays are read at indexes 0..2, one per position.
     * The two sets can mark several cells in the sum-tail and span grids. The scalar sum, tail and
     * span fill the three stat columns.
     */
    data class HotColdPl3S5(
        val hotDigits: IntArray,
        val coldDigits: IntArray,
        val hotSumTailSet: Set<Int>,
        val coldSumTailSet: Set<Int>,
        val hotSpanSet: Set<Int>,
        val coldSpanSet: Set<Int>,
        val hotSum: Int,
        val coldSum: Int,
        val hotSumTail: Int,
        val coldSumTail: Int,
        val hotSpan: Int,
        val coldSpan: Int
    )

    /**
     * Stroke color shared by every cell border drawable.
     */
    private val colorGrid = Color.parseColor(COLOR_BORDER)
    /**
     * Fill of the 1px strip that cellBg draws on the left edge of the first cell in a group.
     */
    private val colorGridDark = Color.parseColor("#333333")
    private val colorBaoZiBg = Color.parseColor("#D32F2F")
    private val colorDuiZiBg = Color.parseColor("#FF6D00")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    /**
     * Text color for miss counts in cells that did not hit.
     */
    private val colorMiss = Color.parseColor("#CCCCCC")

    /**
     * Scale applied to every hit digit in the grids, so all grid digits are stretched or squeezed
     * by the same amount.
     */
    private val uniformScaleX: Float
    /**
     * Miss count for each position, row and digit; zero means that digit hit in that row.
     */
    private val posMiss = Array(3) { Array(data.size) { IntArray(10) } } // [位置][期][数字]
    private val sumTailTrendMiss = Array(data.size) { IntArray(10) } // [期][尾]
    private val spanTrendMiss = Array(data.size) { IntArray(10) } // [期][跨度]

    /**
     * uniformScaleX depends on cellTextSizePx and cellWidthPx, and the miss tables depend on data,
     * so both are filled here before any bind. Later changes to the list are not reflected.
     */
    init {
        val p = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        // Worked example: a cell 20px wide gives 19px of target width; a bold "0" measuring 16px
        // gives 19/16 = 1.1875. The result is clamped to 0.3..2.0.
        uniformScaleX = ((cellWidthPx * 0.95f) / p.measureText("0")).coerceIn(0.3f, 2.0f)
        computeMissCounts()
    }

    /**
     * Each table is filled by walking the rows in order for each digit, resetting a counter on a
     * hit and incrementing it otherwise.
     */
    private fun computeMissCounts() {
        // 位置冷号
        for (pos in 0..2) {
            for (n in 0..9) {
                var miss = 0
                for (i in data.indices) {
                    // Example: if digit 5 is in this position at rows 0 and 3, its counts run 0,
                    // 1, 2, 0. A digit missing from row 0 starts at 1, because rows before the
                    // list are not counted.
                    if (data[i].pl3Numbers[pos] == n) miss = 0 else miss++
                    posMiss[pos][i][n] = miss
                }
            }
        }
        // 和尾冷号
        for (tail in 0..9) {
            var miss = 0
            for (i in data.indices) {
                if (data[i].pl3SumTail == tail) miss = 0 else miss++
                sumTailTrendMiss[i][tail] = miss
            }
        }
        // 跨度冷号
        for (s in 0..9) {
            var miss = 0
            for (i in data.indices) {
                // The span is clamped to 0..9 here in the same way as in the span grid, so counts
                // and highlighted cells agree.
                if (data[i].pl3Span.coerceIn(0, 9) == s) miss = 0 else miss++
                spanTrendMiss[i][s] = miss
            }
        }
    }

    /**
     * Two rows are added after the data: position data.size is the hot row and data.size + 1 is
     * the cold row.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl3_style5_trend, parent, false)
        // Every row, data or footer, gets the same fixed height.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )

        val tvIssue = view.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssue.layoutParams as LinearLayout.LayoutParams).apply {
            // A weight of 0 with an explicit width makes the issue column fixed, so only the grids
            // share the remaining width.
            width = issueColumnWidthPx; weight = 0f
        }
        tvIssue.setIncludeFontPadding(false)
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = Gravity.CENTER

        // The three number columns, and the sum, tail and span columns below, get the same fixed
        // width. Without the padding and font-padding reset, their text would sit off centre at
        // small sizes.
        val tvNumIds = intArrayOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3)
        for (id in tvNumIds) {
            val tv = view.findViewById<TextView>(id)
            (tv.layoutParams as LinearLayout.LayoutParams).apply {
                width = fixedColWidthPx; weight = 0f
            }
            tv.gravity = Gravity.CENTER; tv.maxLines = 1
            tv.setIncludeFontPadding(false); tv.setPadding(0, 0, 0, 0)
            tv.setBackground(borderBg(Color.WHITE))
        }

        val tvSum = view.findViewById<TextView>(R.id.tvSum)
        (tvSum.layoutParams as LinearLayout.LayoutParams).apply {
            width = fixedColWidthPx; weight = 0f
        }
        tvSum.gravity = Gravity.CENTER; tvSum.maxLines = 1
        tvSum.setIncludeFontPadding(false); tvSum.setPadding(0, 0, 0, 0)
        tvSum.setBackground(borderBg(Color.parseColor("#FFF3E0")))

        val tvSumTail = view.findViewById<TextView>(R.id.tvSumTail)
        (tvSumTail.layoutParams as LinearLayout.LayoutParams).apply {
            width = fixedColWidthPx; weight = 0f
        }
        tvSumTail.gravity = Gravity.CENTER; tvSumTail.maxLines = 1
        tvSumTail.setIncludeFontPadding(false); tvSumTail.setPadding(0, 0, 0, 0)
        tvSumTail.setBackground(borderBg(Color.parseColor("#E0F2F1")))

        val tvSpan = view.findViewById<TextView>(R.id.tvSpan)
        (tvSpan.layoutParams as LinearLayout.LayoutParams).apply {
            width = fixedColWidthPx; weight = 0f
        }
        tvSpan.gravity = Gravity.CENTER; tvSpan.maxLines = 1
        tvSpan.setIncludeFontPadding(false); tvSpan.setPadding(0, 0, 0, 0)
        tvSpan.setBackground(borderBg(Color.parseColor("#E8F5E9")))

        // 5组网格：百十个、和尾、跨度
        val ctx = parent.context
        // The order of these ids must match ViewHolder.gridLayouts and ZONE_BG_COLORS, because
        // both bind methods index grids 0..4 by that order.
        val gridIds = intArrayOf(R.id.layoutBai, R.id.layoutShi, R.id.layoutGe, R.id.layoutSumTailTrend, R.id.layoutSpanTrend)
        var cellIdx = 0
        for (gridId in gridIds) {
            val layout = view.findViewById<LinearLayout>(gridId)
            (layout.layoutParams as LinearLayout.LayoutParams).apply {
                // Width 0 with weight 10 makes the five grids share the leftover width equally.
                width = 0; weight = 10f
            }
            // Clearing first guarantees exactly ten children, so child index n is the cell for
            // digit n in both bind methods.
            layout.removeAllViews()
            val bgColor = ZONE_BG_COLORS[cellIdx]
            for (n in 0..9) {
                layout.addView(createCell(ctx, bgColor))
            }
            cellIdx++
        }

        return ViewHolder(view)
    }

    /**
     * Views are recycled between data and footer rows, so each bind path resets text size, scale,
     * typeface and background, not just the text.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindData(holder, data[position], position)
            position == data.size -> bindHotCold(holder, true)
            else -> bindHotCold(holder, false)
        }
    }

    private fun bindData(holder: ViewHolder, item: PlData, rowIdx: Int) {
        val density = holder.itemView.context.resources.displayMetrics.density
        // The issue label is one density-pixel smaller than the cell text, but never below 6px.
        val numMaxSize = (cellTextSizePx - 1f * density).coerceAtLeast(6f)
        val nums = item.pl3Numbers
        val pl3Sum = item.pl3Sum
        val pl3SumTail = item.pl3SumTail
        val pl3Span = item.pl3Span

        // 豹子判断
        val isBaoZi = nums[0] == nums[1] && nums[1] == nums[2]
        // 对子判断
        val duiziPositions = mutableSetOf<Int>()
        // Example: for 1,1,2 the pair positions are {0,1}. For 7,7,7 all three positions are
        // added, but isBaoZi makes isDuizi false and the triple styling wins.
        if (nums[0] == nums[1]) { duiziPositions.add(0); duiziPositions.add(1) }
        if (nums[1] == nums[2]) { duiziPositions.add(1); duiziPositions.add(2) }
        if (nums[0] == nums[2]) { duiziPositions.add(0); duiziPositions.add(2) }
        val isDuizi = duiziPositions.isNotEmpty() && !isBaoZi

        // 期号
        fitText(holder.tvIssue, item.issueNo.takeLast(3).trimStart('0').let { if (it.isEmpty()) "0" else it },
            Color.parseColor("#333333"), numMaxSize, issueColumnWidthPx)
        // The issue label is labelled by the last three characters with leading zeros removed.
        // Example: "12001" becomes "001", then "1"; "000" becomes empty and is shown as "0".
        holder.tvIssue.setTypeface(null, Typeface.NORMAL)
        holder.tvIssue.setBackgroundColor(Color.WHITE)
        // The border goes on the foreground because the background is a plain color; the footer
        // path uses the same stroke.
        holder.tvIssue.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA"))
        })

        // 号码列：豹子/对子带颜色背景
        for (i in 0..2) {
            val tv = holder.tvNums[i]
            tv.text = nums[i].toString()
            tv.setTypeface(null, Typeface.BOLD)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            when {
                // A true second argument to cellBg gives the first number column a dark 1px left
                // edge that separates it from the issue column.
                isBaoZi -> { tv.setTextColor(Color.WHITE); tv.setBackground(cellBg(colorBaoZiBg, i == 0)) }
                isDuizi && i in duiziPositions -> { tv.setTextColor(Color.WHITE); tv.setBackground(cellBg(colorDuiZiBg, i == 0)) }
                else -> { tv.setTextColor(Color.BLACK); tv.setBackground(cellBg(Color.WHITE, i == 0)) }
            }
        }

        // 和列：橙色文字
        val tvSumView = holder.tvSum
        // fitText resets any shrink left by the footer's applyFooterStatText before measuring
        // again.
        fitText(tvSumView, pl3Sum.toString(), Color.parseColor("#FF6D00"), cellTextSizePx * 0.85f, fixedColWidthPx)
        tvSumView.setTypeface(null, Typeface.NORMAL)
        tvSumView.setBackground(cellBg(Color.WHITE, true))

        // 百十个
        for (gridIdx in 0..2) {
            val grid = holder.gridLayouts[gridIdx]
            val bgColor = ZONE_BG_COLORS[gridIdx]
            for (n in 0..9) {
                val cell = grid.getChildAt(n) as? TextView ?: continue
                val isFirst = n == 0
                // The grid cell matching this row's digit shows the digit itself. Triple and pair
                // colors override the zone fill exactly as in the number columns.
                if (n == nums[gridIdx]) {
                    when {
                        isBaoZi -> { applyGridText(cell, n.toString(), Color.WHITE); cell.setBackground(cellBg(colorBaoZiBg, isFirst)) }
                        isDuizi && gridIdx in duiziPositions -> { applyGridText(cell, n.toString(), Color.WHITE); cell.setBackground(cellBg(colorDuiZiBg, isFirst)) }
                        else -> { applyGridText(cell, n.toString(), Color.BLACK); cell.setBackground(cellBg(bgColor, isFirst)) }
                    }
                    cell.tag = "hit"
                } else {
                    // When showMissCount is false, miss is forced to 0, so the cell is cleared
                    // instead of showing a count.
                    val miss = if (showMissCount) posMiss[gridIdx][rowIdx][n] else 0
                    if (miss > 0) applyMissText(cell, miss.toString(), colorMiss) else clearCell(cell)
                    cell.tag = null
                    cell.setBackground(cellBg(bgColor, isFirst))
                }
            }
        }

        // 和尾跟随
        val tailGrid = holder.gridLayouts[3]
        val tailBgColor = ZONE_BG_COLORS[3]
        val tailColor = ZONE_COLORS[3]
        for (n in 0..9) {
            val cell = tailGrid.getChildAt(n) as? TextView ?: continue
            val isFirst = n == 0
            // Only one tail cell can hit; a tail value outside 0..9 would leave the whole grid
            // unmarked.
            if (n == pl3SumTail) {
                applyGridText(cell, n.toString(), tailColor)
                cell.tag = "hit"
                cell.setBackground(cellBg(tailBgColor, isFirst))
            } else {
                val miss = if (showMissCount) sumTailTrendMiss[rowIdx][n] else 0
                if (miss > 0) applyMissText(cell, miss.toString(), colorMiss) else clearCell(cell)
                cell.tag = null
                cell.setBackground(cellBg(tailBgColor, isFirst))
            }
        }

        // 和尾列：青色加粗
        holder.tvSumTail.textScaleX = 1f
        holder.tvSumTail.text = pl3SumTail.toString()
        holder.tvSumTail.setTextColor(Color.parseColor("#00796B"))
        holder.tvSumTail.setTypeface(null, Typeface.BOLD)
        holder.tvSumTail.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
        holder.tvSumTail.setBackground(cellBg(Color.WHITE, true))

        // 跨度列：绿色加粗
        holder.tvSpan.textScaleX = 1f
        holder.tvSpan.text = pl3Span.toString()
        holder.tvSpan.setTextColor(Color.parseColor("#388E3C"))
        holder.tvSpan.setTypeface(null, Typeface.BOLD)
        holder.tvSpan.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
        holder.tvSpan.setBackground(cellBg(Color.WHITE, true))

        // 跨度跟随
        val spanGrid = holder.gridLayouts[4]
        val spanBgColor = ZONE_BG_COLORS[4]
        val spanColor = ZONE_COLORS[4]
        // The span column shows the raw value, while the grid marks the clamped cell.
        val spanClamped = pl3Span.coerceIn(0, 9)
        for (n in 0..9) {
            val cell = spanGrid.getChildAt(n) as? TextView ?: continue
            val isFirst = n == 0
            if (n == spanClamped) {
                applyGridText(cell, n.toString(), spanColor)
                cell.tag = "hit"
                cell.setBackground(cellBg(spanBgColor, isFirst))
            } else {
                val miss = if (showMissCount) spanTrendMiss[rowIdx][n] else 0
                if (miss > 0) applyMissText(cell, miss.toString(), colorMiss) else clearCell(cell)
                cell.tag = null
                cell.setBackground(cellBg(spanBgColor, isFirst))
            }
        }
    }

    /**
     * Footer rows never show miss counts, and every tag is cleared. The first three grids mark one
     * digit each, and the tail and span grids mark every member of their set.
     */
    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        val bgWhite = Color.parseColor("#FFF8E1")
        val cellBgColor = if (isHot) colorHotBg else colorColdBg
        val labelColor = if (isHot) Color.parseColor("#D32F2F") else Color.parseColor("#1976D2")

        holder.tvIssue.textScaleX = 1f
        holder.tvIssue.text = if (isHot) "热" else "冷"
        holder.tvIssue.setTextColor(labelColor)
        holder.tvIssue.setTypeface(null, Typeface.BOLD)
        holder.tvIssue.setBackgroundColor(bgWhite)
        holder.tvIssue.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA"))
        })

        // Both digit arrays must hold at least three elements, one for each position column and
        // grid.
        val nums = if (isHot) hotCold.hotDigits else hotCold.coldDigits
        for (i in 0..2) {
            val tv = holder.tvNums[i]
            tv.text = nums[i].toString()
            tv.setTextColor(Color.WHITE)
            tv.setTypeface(null, Typeface.BOLD)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setBackground(borderBg(cellBgColor))
        }

        // 统计行：和、和尾、跨度
        val statVal = if (isHot) hotCold.hotSum else hotCold.coldSum
        // All three stat columns share the hot or cold fill and go through applyFooterStatText, so
        // long values shrink to fit.
        applyFooterStatText(holder.tvSum, statVal.toString(), Color.WHITE, borderBg(cellBgColor))
        val tailVal = if (isHot) hotCold.hotSumTail else hotCold.coldSumTail
        applyFooterStatText(holder.tvSumTail, tailVal.toString(), Color.WHITE, borderBg(cellBgColor))
        val spanVal = if (isHot) hotCold.hotSpan else hotCold.coldSpan
        applyFooterStatText(holder.tvSpan, spanVal.toString(), Color.WHITE, borderBg(cellBgColor))

        val tailSet = if (isHot) hotCold.hotSumTailSet else hotCold.coldSumTailSet
        val spanSet = if (isHot) hotCold.hotSpanSet else hotCold.coldSpanSet

        // 5组网格
        for (gridIdx in 0..4) {
            val grid = holder.gridLayouts[gridIdx]
            val gridBgColor = ZONE_BG_COLORS[gridIdx]
            for (n in 0..9) {
                val cell = grid.getChildAt(n) as? TextView ?: continue
                val isFirst = n == 0
                val isHit = when (gridIdx) {
                    0 -> n == nums[0]
                    1 -> n == nums[1]
                    2 -> n == nums[2]
                    3 -> n in tailSet
                    4 -> n in spanSet
                    else -> false
                }
                if (isHit) {
                    applyGridText(cell, n.toString(), Color.WHITE); cell.setBackground(cellBg(cellBgColor, isFirst))
                } else {
                    clearCell(cell); cell.setBackground(cellBg(gridBgColor, isFirst))
                }
                cell.tag = null
            }
        }
    }

    /**
     * The size is picked from the text length, then the text is squeezed horizontally if it is
     * still too wide.
     */
    private fun applyFooterStatText(
        tv: TextView,
        text: String,
        color: Int,
        background: android.graphics.drawable.Drawable,
        sizeFactor: Float = 0.85f
    ) {
        tv.setTextScaleX(1f)
        // 统计行按长度自适应字号
        val baseSize = cellTextSizePx * sizeFactor
        // Example with cellTextSizePx 30: base is 25.5; two characters stay at 25.5, three give
        // about 21.9, four or more about 19.9. A single character uses the full 30, not the base.
        val desiredSize = when {
            text.length >= 4 -> (baseSize * 0.78f).coerceAtLeast(6f)
            text.length == 3 -> (baseSize * 0.86f).coerceAtLeast(6f)
            text.length == 2 -> baseSize.coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, desiredSize)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)

        val paint = Paint().apply {
            textSize = desiredSize
            typeface = Typeface.DEFAULT_BOLD
        }
        val measuredWidth = paint.measureText(text)
        // Example: a 40px column gives a target of 33.6px, so text measuring 42px gets scale 0.8.
        // Narrower text keeps scale 1.
        val targetWidth = fixedColWidthPx * 0.84f
        val scale = if (measuredWidth > targetWidth && measuredWidth > 0f) {
            targetWidth / measuredWidth
        } else {
            1f
        }
        tv.setTextScaleX(scale)
        tv.setBackground(background)
    }

    /**
     * Width 0 with weight 1 splits each grid into ten equal cells.
     */
    private fun createCell(ctx: Context, bg: Int): TextView {
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f
            )
            gravity = Gravity.CENTER; maxLines = 1; setSingleLine(true)
            setIncludeFontPadding(false); setPadding(0, 0, 0, 0)
            setBackground(borderBg(bg))
        }
    }

    /**
     * Plain filled rectangle with the shared 1px grid stroke; it is used for static column
     * backgrounds and footer fills.
     */
    private fun borderBg(bg: Int): GradientDrawable = GradientDrawable().apply {
        setColor(bg); setStroke(1, colorGrid)
    }

    /**
     * The scale is set to 1 and then to the shared uniformScaleX, so hit digits are never measured
     * one by one.
     */
    private fun applyGridText(tv: TextView, text: String, color: Int) {
        tv.setTextScaleX(1f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text; tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.setTextScaleX(uniformScaleX)
    }

    /**
     * Miss counts use half the cell text size (at least 6px) in normal weight, and are squeezed to
     * 78% of the cell width. Example: with a 20px cell, "12" measuring 20px gets scale 15.6/20 =
     * 0.78.
     */
    private fun applyMissText(tv: TextView, text: String, color: Int) {
        tv.setTextScaleX(1f)
        val sizePx = (cellTextSizePx * 0.5f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text; tv.setTextColor(color)
        tv.setTypeface(null, Typeface.NORMAL)
        val p = Paint().apply { textSize = sizePx }
        val tw = p.measureText(text)
        val maxW = cellWidthPx * 0.78f
        tv.setTextScaleX(if (tw > maxW && tw > 0) maxW / tw else 1f)
    }

    /**
     * Only text, scale and typeface are reset; size and color are left for the next apply call to
     * set.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""; tv.setTextScaleX(1f); tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * When darkLeft is true, the fill sits over a dark layer inset 1px from the left, so a 1px
     * dark strip shows at the left edge.
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): android.graphics.drawable.Drawable {
        val fillDrawable = GradientDrawable().apply {
            setColor(fill); setStroke(1, colorGrid)
        }
        if (!darkLeft) return fillDrawable
        val darkDrawable = GradientDrawable().apply {
            setColor(colorGridDark)
        }
        val layer = LayerDrawable(arrayOf<Drawable>(darkDrawable, fillDrawable))
        layer.setLayerInset(0, 0, 0, 0, 0)
        layer.setLayerInset(1, 1, 0, 0, 0)
        return layer
    }

    /**
     * The text is measured with a default-weight paint at sizePx and only ever shrunk, never
     * widened, to 85% of the column.
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.setTextScaleX(1f); tv.text = text; tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val p = Paint().apply { textSize = sizePx }
        val tw = p.measureText(text)
        val maxW = columnWidthPx * 0.85f
        if (tw > maxW && tw > 0) tv.setTextScaleX(maxW / tw)
    }

    /**
     * The callback is posted to the RecyclerView's queue, so it runs after attachment finishes
     * rather than during it.
     */
    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        rv.post { onDataChanged() }
    }

    /**
     * The ids looked up here are the ones onCreateViewHolder configured, and the grid array keeps
     * the same 0..4 order.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val tvNums: Array<TextView> = arrayOf(
            view.findViewById(R.id.tvNum1),
            view.findViewById(R.id.tvNum2),
            view.findViewById(R.id.tvNum3)
        )
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSumTail: TextView = view.findViewById(R.id.tvSumTail)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
        val gridLayouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutBai),
            view.findViewById(R.id.layoutShi),
            view.findViewById(R.id.layoutGe),
            view.findViewById(R.id.layoutSumTailTrend),
            view.findViewById(R.id.layoutSpanTrend)
        )
    }

    companion object {
        private const val COLOR_BORDER = "#CCCCCC"

        /**
         * Indexes 3 and 4 give the hit text colors for the sum-tail and span grids.
         */
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#333333"),
            Color.parseColor("#333333"),
            Color.parseColor("#333333"),
            Color.parseColor("#00796B"),
            Color.parseColor("#388E3C")
        )
        /**
         * One background per grid, in gridLayouts order; the same fill is used when a cell is
         * built and when a non-hit cell is rebound.
         */
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#E0F2F1"),
            Color.parseColor("#E8F5E9")
        )
    }
}
