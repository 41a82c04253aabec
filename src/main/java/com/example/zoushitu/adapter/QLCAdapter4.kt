/*
 * Renders a trend table in a RecyclerView: one row per QLCItem, followed by a hot summary row and
 * then a cold summary row. onCreateViewHolder builds each row's cells once: an issue column, 8
 * draw-number cells, three 10-cell number zones, and sum and span columns. The bind methods then
 * only restyle those children by index. Per-row miss counts for numbers 1–30 are computed once in
 * init from the list order of data, and are read only when showMissCount is on. Highlight sets,
 * hot/cold counts and zone colours come from QLCActivity4 values passed in, while two text scale
 * factors measured up front keep digits and circled characters within a cell's width.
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
import com.example.zoushitu.activity.QLCActivity
import com.example.zoushitu.activity.QLCActivity4
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.QLCItem

/**
 * 七乐彩走势 Adapter：数据行 + 末尾“热”“冷”两行统计
 *
 * 行高固定，期号列取末 2 位；
 * 球区缩放：uniformScaleX 让两位数字占 95% 列宽，
 * circledScaleX 让圆圈字符占 90% 列宽
 */
class QLCAdapter4(
    private val data: List<QLCItem>,
    private val hotCold: QLCActivity4.HotColdNumbers,
    private val highlights: QLCActivity4.ConsecutiveHighlights,
    private val ballHotCold: QLCActivity4.BallPositionHotCold,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false
) : RecyclerView.Adapter<QLCAdapter4.ViewHolder>() {

    /**
     * ZONE_BG_COLORS and ZONE_COLORS are read here at indices 0–4 (three zones, then sum and
     * span), and ZONE_START supplies the first number of each of the three zones.
     */
    companion object {
        private const val TAG = "QLCAdapter4"
        /**
         * Number of cells in the draw-number area; the last one (index 7) is styled as the
         * special-ball column.
         */
        private const val BALL_COUNT = 8
        private const val COLOR_BORDER = "#CCCCCC"
        /**
         * Indexed directly by ball number in bindData, so it must hold an entry at every index a
         * drawn special ball can reach.
         */
        val CIRCLED = QLCActivity.CIRCLED
        val ZONE_COLORS = QLCActivity4.ZONE_COLORS
        val ZONE_BG_COLORS = QLCActivity4.ZONE_BG_COLORS
        val ZONE_START = QLCActivity4.ZONE_START
    }

    /**
     * colorGrid strokes every cell; colorGridDark is the 1px left strip that cellBg draws to
     * separate column groups.
     */
    private val colorGrid = Color.parseColor("#CCCCCC")
    private val colorGridDark = Color.parseColor("#333333")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLbl = Color.parseColor("#D32F2F")
    private val colorColdLbl = Color.parseColor("#1976D2")
    /**
     * Text colour for non-zero counts on the hot and cold summary rows, and for their sum and
     * span.
     */
    private val colorSpecial = Color.WHITE
    private val colorBallText = Color.parseColor("#333333")
    private val colorBallBg = Color.parseColor("#FFFDE7")
    private val colorSpecialBallBg = Color.parseColor("#FF6D00")
    private val colorSpecialBallTx = Color.WHITE
    private val colorHitText = Color.parseColor("#333333")
    private val colorCircledDefault = Color.parseColor("#333333")
    private val colorCircledConsecutive = Color.parseColor("#D32F2F")
    private val colorMissText = Color.parseColor("#AAAAAA")
    /**
     * Fills for a hit cell in bindData: row highlight, column highlight, or both when the cell is
     * in both highlight sets.
     */
    private val colorRowHL = QLCActivity4.COLOR_ROW_CONSECUTIVE
    private val colorColHL = QLCActivity4.COLOR_COL_CONSECUTIVE
    private val colorBothHL = QLCActivity4.COLOR_BOTH_CONSECUTIVE

    // 横向缩放因子（限制在 0.3~2.0）：
    //   - uniformScaleX：两位数字 "00" 缩放到 95% 列宽
    //   - circledScaleX：圆圈字符 "⑩" 缩放到 90% 列宽，测量失败时沿用 uniformScaleX
    private val uniformScaleX: Float = run {
        // Example: with cellWidthPx 40 and "00" measuring 50px, 38 / 50 gives 0.76; a very narrow
        // column would clamp at 0.3.
        val p = Paint().apply { textSize = cellTextSizePx; typeface = android.graphics.Typeface.DEFAULT_BOLD }
        (cellWidthPx * 0.95f / p.measureText("00")).coerceIn(0.3f, 2.0f)
    }
    private val circledScaleX: Float = run {
        val p = Paint().apply { textSize = cellTextSizePx; typeface = android.graphics.Typeface.DEFAULT_BOLD }
        // A measured width of zero would make the division meaningless, so that case falls back to
        // uniformScaleX.
        val w = p.measureText("\u2469")
        if (w > 0f) (cellWidthPx * 0.9f / w).coerceIn(0.3f, 2.0f) else uniformScaleX
    }

    /**
     * missCounts[row][num] for num 1–30; index 0 of each inner array is never written and stays 0.
     */
    private val missCounts: Array<IntArray> = Array(data.size) { IntArray(31) }

    init {
        // Row index where each number was last drawn, or -1 until first seen; rows are walked in
        // data order, so counts accumulate from the first list entry onward.
        val lastSeen = IntArray(31) { -1 }
        data.forEachIndexed { index, item ->
            val numsSet = item.nums.toSet()
            for (num in 1..30) {
                if (num in numsSet) {
                    missCounts[index][num] = 0
                    lastSeen[num] = index
                } else {
                    // Example: number 7 drawn at row 2 and absent at rows 3 and 4 gives 1, then 2;
                    // a number not seen by row 3 gives 4, counting every row from the start
                    // including this one.
                    missCounts[index][num] = if (lastSeen[num] == -1) index + 1 else index - lastSeen[num]
                }
            }
        }
    }

    /**
     * Two extra positions follow the data rows: data.size is the hot row and data.size + 1 the
     * cold row, so an empty list still shows both.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Every row uses the same layout and view type; data rows and summary rows differ only in
        // how the bind methods style the cells built here.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_qlc_trend2, parent, false)

        // 注入固定行高
        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx)

        // 期号列：固定宽度 + AutoSize（上限为行高的 0.85 倍）
        val issueTv = view.findViewById<TextView>(R.id.tvIssueNo)
        // A fixed pixel width with zero weight keeps the issue column out of the weighted split
        // that the other columns share.
        val issueLp = issueTv.layoutParams as LinearLayout.LayoutParams
        issueLp.width = issueColumnWidthPx
        issueLp.weight = 0f
        issueTv.includeFontPadding = false
        issueTv.setPadding(0, 0, 0, 0)
        issueTv.gravity = Gravity.CENTER
        // The autosize ceiling is 85% of the row height, but never below 8px, so it stays above
        // the 6px minimum; for example, a 40px row gives 34px.
        val issueSizePx = (rowHeightPx * 0.85f).toInt().coerceAtLeast(8)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            issueTv,
            6,                       // min
            issueSizePx,             // max
            1,                       // step
            TypedValue.COMPLEX_UNIT_PX
        )
        // 七乐彩开奖号区域：8 列等宽（每球占 1 列）
        val ctx = parent.context
        // Clearing first replaces any children the layout declares, so getChildAt(0..7) in the
        // bind methods reaches these created cells.
        val ballsLayout = view.findViewById<LinearLayout>(R.id.layoutBalls).apply { removeAllViews() }
        repeat(BALL_COUNT) { ballsLayout.addView(createCell(ctx, colorBallBg)) }
        // 3 个号码区各添加 10 个单元格
        val zoneLayouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutZone1),
            view.findViewById<LinearLayout>(R.id.layoutZone2),
            view.findViewById<LinearLayout>(R.id.layoutZone3)
        )
        // bgIdx walks ZONE_BG_COLORS at 0, 1 and 2 in step with the three zone layouts; indices 3
        // and 4 are left for the sum and span columns below.
        var bgIdx = 0
        zoneLayouts.forEach { lay ->
            (lay.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 10f }
            lay.removeAllViews()
            val zoneBg = ZONE_BG_COLORS[bgIdx++]
            // Ten cells per zone with zone weight 10 gives each zone five times the width of the
            // weight-2 sum and span columns within the weighted space.
            repeat(10) { lay.addView(createCell(ctx, zoneBg)) }
        }
        // 和值列
        view.findViewById<TextView>(R.id.tvHeZhi).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 2f }
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(ZONE_BG_COLORS[3])
            // Sum and span autosize tops out at 72% of the row height (minimum 8px), below the
            // issue column's 85%.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this,6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1, TypedValue.COMPLEX_UNIT_PX)
        }
        // 跨度列
        view.findViewById<TextView>(R.id.tvKuaDu).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 2f }
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(ZONE_BG_COLORS[4])
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this,6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1, TypedValue.COMPLEX_UNIT_PX)
        }
        return ViewHolder(view)
    }

    /**
     * Each generated cell takes an equal share (width 0, weight 1) of its parent's width and fills
     * the row height; only the background differs by area.
     */
    private fun createCell(ctx: Context, bg: Int): TextView {
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(bg)
        }
    }

    /**
     * Plain fill with a 1px grey border, used at creation and in the summary rows; bindData uses
     * cellBg so it can add the dark left edge.
     */
    private fun borderBg(bg: Int): GradientDrawable = GradientDrawable().apply {
        setColor(bg)
        setStroke(1, Color.parseColor(COLOR_BORDER))
    }

    /**
     * Position alone picks the row kind: data rows first, then the hot row, then the cold row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindData(holder, position)
            position == data.size -> bindHotCold(holder, true)
            else -> bindHotCold(holder, false)
        }
    }

    private fun bindData(holder: ViewHolder, dataIndex: Int) {
        val item = data[dataIndex]
        // A specialBall of 0 or below means no cell in this row is circled.
        val spBall = item.specialBall

        // 期号列 — 取末 2 位去首零（例 "000021" → "21"，"000009" → "9"）
        holder.tvIssue.apply {
            // An issue ending in "00" trims to empty and ifEmpty turns it into "0"; an issue
            // shorter than two characters is used whole.
            val raw = item.issue.takeLast(2).trimStart('0').ifEmpty { "0" }
            text = raw
            setTextColor(Color.parseColor("#333333"))
            setTypeface(null, Typeface.NORMAL)
            setBackgroundColor(Color.WHITE)
            // Colour, typeface, background and foreground are all set again, since a recycled
            // holder may last have shown a hot or cold label.
            setSafeForeground(GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA")) })
        }

        // 开奖号区：前 7 位普通底色，第 8 位（特别号）橙底白字
        val rawBalls = item.rawBalls
        val lastIdx = BALL_COUNT - 1
        // Cells beyond the end of rawBalls are cleared but keep the normal background, so the
        // special colouring appears only when an eighth ball exists.
        for (i in 0 until BALL_COUNT) {
            val cell = holder.layoutBalls.getChildAt(i) as? TextView ?: continue
            val isSpecialCol = (i == lastIdx)
            if (i < rawBalls.size) {
                val ballVal = rawBalls[i].toString()
                if (isSpecialCol) {
                    applyGridText(cell, ballVal, colorSpecialBallTx)
                    cell.background = cellBg(colorSpecialBallBg)
                } else {
                    applyGridText(cell, ballVal, colorBallText)
                    // Only the first draw cell gets the dark left edge, which divides the draw
                    // area from the issue column.
                    cell.background = cellBg(colorBallBg, leftBorderDark = (i == 0))
                }
            } else {
                clearCell(cell)
                cell.background = cellBg(colorBallBg, leftBorderDark = (i == 0))
            }
        }

        // 01~10 / 11~20 / 21~30
        val selectedSet = item.nums.toSet()
        // In zone z, cell i stands for number ZONE_START[z] + i, and the zone's first cell gets
        // the dark left edge that divides it from the previous group.
        for (z in 0 until 3) {
            val lay = holder.zoneLayouts[z]
            val bgColor = ZONE_BG_COLORS[z]
            val start = ZONE_START[z]
            for (i in 0 until 10) {
                val cell = lay.getChildAt(i) as? TextView ?: continue
                val num = start + i
                val isLeftmost = (i == 0)
                if (num in selectedSet) {
                    // The special ball is circled only when it also appears in item.nums; it keeps
                    // the zone background and shows highlighting through a red glyph instead of a
                    // fill.
                    if (spBall > 0 && num == spBall) {
                        val coord = dataIndex to num
                        val isConsec = (coord in highlights.rowHighlights || coord in highlights.colHighlights)
                        applyCircledText(cell, if (num in 1..30) CIRCLED[num] else num.toString(), if (isConsec) colorCircledConsecutive else colorCircledDefault)
                        cell.background = cellBg(bgColor, leftBorderDark = isLeftmost)
                    } else {
                        val coord = dataIndex to num
                        val inRow = coord in highlights.rowHighlights
                        val inCol = coord in highlights.colHighlights
                        // Example: a number in both rowHighlights and colHighlights for this row
                        // gets colorBothHL, while one in neither keeps the zone's own background.
                        val fillColor = when {
                            inRow && inCol -> colorBothHL
                            inRow -> colorRowHL
                            inCol -> colorColHL
                            else -> bgColor
                        }
                        applyGridText(cell, num.toString(), colorHitText)
                        cell.background = cellBg(fillColor, leftBorderDark = isLeftmost)
                    }
                } else {
                    // A missed number shows how many rows have passed since it was last drawn, in
                    // smaller grey text, or stays blank when showMissCount is false.
                    if (showMissCount) applyMissText(cell, missCounts[dataIndex][num].toString()) else clearCell(cell)
                    cell.background = cellBg(bgColor, leftBorderDark = isLeftmost)
                }
            }
        }

        // 和值 / 跨度：白底 + 深色左边框，文字用对应区颜色
        val sumVal = item.nums.sum()
        // Both values come from item.nums only, not rawBalls; an empty list gives a sum of 0 and a
        // span of 0 - 0 = 0.
        val spanVal = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)
        // Sum and span get the dark left edge so they read as a group separate from the third
        // zone.
        holder.tvSum.apply { text = sumVal.toString(); setTextColor(ZONE_COLORS[3]); setTypeface(null, Typeface.BOLD); background = cellBg(Color.WHITE, leftBorderDark = true) }
        holder.tvSpan.apply { text = spanVal.toString(); setTextColor(ZONE_COLORS[4]); setTypeface(null, Typeface.BOLD); background = cellBg(Color.WHITE, leftBorderDark = true) }
    }

    /**
     * Fills a summary row from hotCold: the issue column shows the label, the draw area is left
     * blank, and each zone cell shows its number's count.
     */
    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        val labelColor = Color.parseColor("#FFF8E1")
        val bgColor = if (isHot) colorHotBg else colorColdBg
        val lblTx = if (isHot) colorHotLbl else colorColdLbl
        holder.tvIssue.apply {
            text = if (isHot) "热" else "冷"; setTextColor(lblTx); setTypeface(null, Typeface.BOLD); setBackgroundColor(labelColor)
            setSafeForeground(GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA")) })
        }
        // The chosen array is indexed by ball number, and any number outside 1 until its size
        // reads as 0.
        val hotNums = if (isHot) hotCold.hotNums else hotCold.coldNums
        for (i in 0 until BALL_COUNT) {
            val cell = holder.layoutBalls.getChildAt(i) as? TextView ?: continue
            clearCell(cell)
            // Draw cells here use borderBg, so the summary rows have no dark edge in the draw
            // area.
            cell.background = borderBg(colorBallBg)
        }

        for (z in 0 until 3) {
            val lay = holder.zoneLayouts[z]
            val zoneBg = ZONE_BG_COLORS[z]
            val start = ZONE_START[z]
            for (i in 0 until 10) {
                val cell = lay.getChildAt(i) as? TextView ?: continue
                val num = start + i
                val isLeftmost = (i == 0)
                // Example: with hotNums of size 31 and hotNums[12] = 3, the cell for 12 shows "3"
                // in white on the hot colour, while a count of 0 shows a grey "0" on the zone
                // colour.
                val v = if (num in 1 until hotNums.size) hotNums[num] else 0
                if (v > 0) {
                    applyGridText(cell, v.toString(), colorSpecial)
                    cell.background = cellBg(bgColor, leftBorderDark = isLeftmost)
                } else {
                    applyGridText(cell, "0", colorMissText)
                    cell.background = cellBg(zoneBg, leftBorderDark = isLeftmost)
                }
            }
        }

        // Summary sum and span are taken precomputed from hotCold rather than derived from the
        // counts shown.
        val sumVal = if (isHot) hotCold.hotSum else hotCold.coldSum
        val spanVal = if (isHot) hotCold.hotSpan else hotCold.coldSpan
        holder.tvSum.apply { text = sumVal.toString(); setTextColor(colorSpecial); setTypeface(null, Typeface.BOLD); background = borderBg(bgColor) }
        holder.tvSpan.apply { text = spanVal.toString(); setTextColor(colorSpecial); setTypeface(null, Typeface.BOLD); background = borderBg(bgColor) }
    }

    /**
     * The scale is reset to 1 before size and text are set and is applied last, so a recycled cell
     * never keeps the factor or size left by whichever helper styled it before.
     */
    private fun applyGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text; tv.setTextColor(color); tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /**
     * Same sequence as applyGridText but ending with circledScaleX, so circled glyphs and plain
     * digits each fit the column by their own measurement.
     */
    private fun applyCircledText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text; tv.setTextColor(color); tv.setTypeface(null, Typeface.BOLD)
        // 圆圈字符按 90% 列宽缩放
        tv.textScaleX = circledScaleX
    }

    /**
     * Miss counts use 0.8× the text size but keep the digit-based scale factor, so they come out
     * narrower than the hit numbers.
     */
    private fun applyMissText(tv: TextView, text: String) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.8f)
        tv.text = text; tv.setTextColor(colorMissText); tv.setTypeface(null, Typeface.NORMAL)
        // 遗漏值：字号 0.8 倍，沿用 uniformScaleX
        tv.textScaleX = uniformScaleX
    }

    /**
     * Only text, scale and typeface are reset; text size and colour stay as last set until the
     * next apply call overwrites them.
     */
    private fun clearCell(tv: TextView) { tv.text = ""; tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL) }

    /**
     * With leftBorderDark, a solid dark layer sits under the normal cell, which is inset 1px from
     * the left, so a 1px dark strip shows at the left edge; otherwise only the grey-stroked fill
     * is returned.
     */
    private fun cellBg(fill: Int, leftBorderDark: Boolean = false): Drawable {
        val base = GradientDrawable().apply { setColor(fill); setStroke(1, colorGrid) }
        if (!leftBorderDark) return base
        val dark = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(dark, base)).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posting runs the log later on the view's message queue rather than during attach;
        // itemCount here includes the two summary rows.
        rv.post {
            Log.d(TAG, "✅ attached, items=$itemCount, showMiss=$showMissCount")
        }
    }

    /**
     * Looks up the same ids that onCreateViewHolder configured; cells are reached by index through
     * layoutBalls and zoneLayouts, so the holder keeps only the containers.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutBalls: LinearLayout = view.findViewById(R.id.layoutBalls)
        val zoneLayouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutZone1),
            view.findViewById<LinearLayout>(R.id.layoutZone2),
            view.findViewById<LinearLayout>(R.id.layoutZone3)
        )
        val tvSum: TextView = view.findViewById(R.id.tvHeZhi)
        val tvSpan: TextView = view.findViewById(R.id.tvKuaDu)
    }
}
