/*
 * Renders a trend-chart grid in a RecyclerView: one row per item in data, followed by a hot
 * summary row and a cold summary row. The constructor takes sums and amplitudes arrays indexed in
 * parallel with data, and the init block turns the sums into per-row miss counts for the sum-range
 * and tail-distribution columns. onCreateViewHolder builds every cell once per holder, and
 * onBindViewHolder routes each position to bindData or bindHotCold. Both bind paths restyle every
 * cell through the shared helpers applyGridText, applyMissText, clearCell and cellBg, because one
 * holder can serve data rows and summary rows in turn.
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
import com.example.zoushitu.activity.QLCActivity5
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.QLCItem

/**
 * 七乐彩走势图 Tab5 适配器
 *
 * 列：期号 │ 8个球号 │ 和值 │ 和值分布 ①-⑪ │ 奇偶/振幅 │ 和尾 │ 首尾分布 t0-t9
 *
 * 数据行之后追加热、冷两行。
 * 遗漏开关打开时，未命中格显示遗漏次数。
 */
class QLCAdapter5(
    private val data: List<QLCItem>,
    private val hotCold: QLCActivity5.HotColdInfo,
    private val ballHotCold: QLCActivity4.BallPositionHotCold,
    private val sums: IntArray,
    private val amplitudes: IntArray,
    private val cellTextSizePx    : Float,
    private val cellWidthPx       : Float,
    private val rowHeightPx       : Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount     : Boolean = false,
) : RecyclerView.Adapter<QLCAdapter5.ViewHolder>() {

    companion object {
        private const val TAG = "QLCAdapter5"
        /**
         * Ball cells use indexes 0 to 7, and index 7 is always drawn with the special orange fill
         * and white text.
         */
        private const val BALL_COUNT = 8
        private const val COLOR_BORDER = "#CCCCCC"
        val CIRCLED = QLCActivity.CIRCLED
    }

    /**
     * colorGrid is the 1px tile border in cellBg. colorGridDark fills the layer under the tile,
     * and it shows only as a 1px strip on the left edge.
     */
    private val colorGrid       = Color.parseColor(COLOR_BORDER)
    private val colorGridDark   = Color.parseColor("#333333")
    private val colorHotBg      = Color.parseColor("#FF6D00")
    private val colorColdBg     = Color.parseColor("#0288D1")
    private val colorHotLbl     = Color.parseColor("#D32F2F")
    private val colorColdLbl    = Color.parseColor("#1976D2")
    private val colorSpecial    = Color.WHITE
    private val colorBallText   = Color.parseColor("#333333")  // 球体数字深色
    private val colorBallBg     = Color.parseColor("#FFFDE7")  // 普通球背景淡黄色
    private val colorSpecialBallBg = Color.parseColor("#FF6D00")
    private val colorSpecialBallTx = Color.WHITE
    private val colorHitText    = Color.parseColor("#333333")  // 命中文字：深色
    private val colorMissText   = Color.parseColor("#AAAAAA")

    /**
     * The bold width of "00" at cellTextSizePx sets one horizontal scale for all cells, so two
     * digits fill 95% of cellWidthPx. For example, a width of 40 and a measured width of 50 give
     * 40*0.95/50 = 0.76. A zero measurement gives Infinity, which is clamped to 2.0, and a zero
     * cell width clamps to 0.3.
     */
    private val uniformScaleX = run {
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        (cellWidthPx * 0.95f / p.measureText("00")).coerceIn(0.3f, 2.0f)
    }

    /** 和值分布遗漏：[期号][和值列v]（列顺序与 SUM_RANGE_LABELS 一致） */
    private val sumRangeMiss = Array(data.size) { IntArray(11) }
    /** 首尾分布遗漏：[期号][尾号t] */
    private val tailDistMiss = Array(data.size) { IntArray(10) }

    /**
     * Each row gets a miss count per column: 0 where that column is hit, the row distance since
     * the last hit otherwise, or i+1 if it was never hit. Say column 3 is hit at rows 0 and 4. Row
     * 2 then shows 2 for column 3, and an unhit column 5 shows 3. sums must hold at least
     * data.size entries.
     */
    init {
        val lastSumRange = IntArray(11) { -1 }
        for (i in data.indices) {
            // If sumToRangeCol returns a value outside 0..10, no column matches, and every column
            // in that row counts as a miss.
            val col = QLCActivity5.sumToRangeCol(sums[i])
            for (v in 0 until 11) {
                if (v == col) { sumRangeMiss[i][v] = 0; lastSumRange[v] = i }
                else sumRangeMiss[i][v] = if (lastSumRange[v] == -1) i+1 else i - lastSumRange[v]
            }
        }
        // Tail counts follow the same scheme, keyed by the last decimal digit of the sum. A
        // negative sum gives a negative remainder that matches no column.
        val lastTail = IntArray(10) { -1 }
        for (i in data.indices) {
            val t = sums[i] % 10
            for (v in 0 until 10) {
                if (v == t) { tailDistMiss[i][v] = 0; lastTail[v] = i }
                else tailDistMiss[i][v] = if (lastTail[v] == -1) i+1 else i - lastTail[v]
            }
        }
    }

    /**
     * Positions 0 to data.size-1 are data rows, data.size is the hot row, and data.size+1 is the
     * cold row. An empty data list still yields the two summary rows.
     */
    override fun getItemCount(): Int = data.size + 2

    /**
     * There is a single view type. All child cells are created here, so binding only changes text,
     * colours and backgrounds. The layout's own height is replaced by rowHeightPx.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_qlc_trend5, parent, false)
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )
        val ctx = parent.context

        // ① 期号列：固定宽度
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as android.widget.LinearLayout.LayoutParams).apply {
                // The cast requires the issue TextView to sit in a LinearLayout. A fixed width
                // with weight 0 keeps it out of the weighted split that the other columns share.
                width  = issueColumnWidthPx
                weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
            // Auto-size runs from 6px up to 85% of the row height, and never below 8px. A row
            // height of 30 gives a 25px ceiling.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this,
                6, (rowHeightPx * 0.85f).toInt().coerceAtLeast(8), 1,
                TypedValue.COMPLEX_UNIT_PX)
        }

        // ② 8个球单元格（weight=1均分，padding=0，autoSize填充）
        view.findViewById<LinearLayout>(R.id.layoutBalls).apply {
            // Any children from the XML are dropped, so the bind loops can rely on exactly eight
            // TextViews at child indexes 0 to 7.
            removeAllViews()
            for (i in 0 until BALL_COUNT) {
                val bgColor = if (i == 7) colorSpecialBallBg else colorBallBg
                addView(TextView(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    gravity = Gravity.CENTER
                    maxLines = 1; isSingleLine = true; includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    background = borderBg(bgColor)
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this,
                        8, (rowHeightPx * 0.92f).toInt().coerceAtLeast(8), 1,
                        TypedValue.COMPLEX_UNIT_PX)
                })
            }
        }

        // ③ 和值（weight=2）
        view.findViewById<TextView>(R.id.tvHeZhi).apply {
            (layoutParams as android.widget.LinearLayout.LayoutParams).apply {
                // With weight 2, the sum cell takes twice the share of spare width that a weight-1
                // sibling takes.
                width = 0; weight = 2f
            }
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(QLCActivity5.COLOR_SUM_RANGE_BG)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this,
                6, (rowHeightPx * 0.88f).toInt().coerceAtLeast(8), 1,
                TypedValue.COMPLEX_UNIT_PX)
        }

        // ④ 和尾（weight=1，autoSize填充）
        view.findViewById<TextView>(R.id.tvSumTail).apply {
            (layoutParams as android.widget.LinearLayout.LayoutParams).apply {
                width = 0; weight = 1f
            }
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(QLCActivity5.COLOR_SUM_TAIL_BG)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this,
                6, (rowHeightPx * 0.88f).toInt().coerceAtLeast(8), 1,
                TypedValue.COMPLEX_UNIT_PX)
        }

        // ⑤ 和值分布 ①-⑪
        view.findViewById<LinearLayout>(R.id.layoutSumRange).apply {
            removeAllViews()
            // The child counts built here (11, 3 and 10) must match the loop bounds in bindData
            // and bindHotCold. A missing child is skipped silently by the `as? TextView ?:
            // continue` guards.
            repeat(11) { addView(createCell(ctx, QLCActivity5.COLOR_SUM_RANGE_BG)) }
        }

        // ⑥ 奇偶/振幅
        view.findViewById<LinearLayout>(R.id.layoutSumPattern).apply {
            removeAllViews()
            repeat(3) { addView(createCell(ctx, QLCActivity5.COLOR_SUM_PATTERN_BG)) }
        }

        // ⑦ 首尾分布 t0-t9
        view.findViewById<LinearLayout>(R.id.layoutTailDist).apply {
            removeAllViews()
            repeat(10) { addView(createCell(ctx, QLCActivity5.COLOR_TAIL_DIST_BG)) }
        }

        return ViewHolder(view)
    }

    // 等宽单元格：LinearLayout.LayoutParams(0, MATCH_PARENT, weight=1)
    private fun createCell(ctx: Context, bgColor: Int) = TextView(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
        includeFontPadding = false; setPadding(0, 0, 0, 0)
        background = borderBg(bgColor)
    }

    /**
     * Draws a single bordered tile with no left divider. It is used for the initial backgrounds
     * and for the blank sum and tail cells of the summary rows.
     */
    private fun borderBg(bgColor: Int) = GradientDrawable().apply {
        setColor(bgColor)
        setStroke(1, Color.parseColor(COLOR_BORDER))
    }

    /**
     * Any position past data.size is treated as the cold row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindData(holder, position)
            position == data.size -> bindHotCold(holder, true)
            else -> bindHotCold(holder, false)
        }
    }

    /**
     * Every cell is given both text and background on each bind. A reused holder may last have
     * shown a hot or cold row, and any step left out would leave that row's content visible.
     */
    private fun bindData(holder: ViewHolder, i: Int) {
        val item = data[i]
        // ① 期号列：显示最后两位，去除前导0
        holder.tvIssue.apply {
            // Only the last two characters are kept, without leading zeros. "0105" becomes "05"
            // and then "5", while "0100" becomes "00", then "", and shows as "0".
            val issueNo = item.issue.takeLast(2).trimStart('0')
            text = if (issueNo.isEmpty()) "0" else issueNo

            setTextColor(Color.parseColor("#333333"))
            setTypeface(null, Typeface.NORMAL)
            setBackgroundColor(Color.WHITE)
            // A transparent tile with a 1px #AAAAAA stroke is passed to setSafeForeground, so the
            // border is kept apart from the white background set just above.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // ② 8个球号
        val rawBalls = item.rawBalls
        for (bi in 0 until BALL_COUNT) {
            val cell = holder.layoutBalls.getChildAt(bi) as? TextView ?: continue
            val isSpecial = bi == 7
            // If rawBalls has fewer than eight entries, the remaining cells are blanked with the
            // plain ball fill. That includes index 7, which then loses its orange fill.
            if (bi < rawBalls.size) {
                val ballNo = rawBalls[bi]
                val (txColor, bgColor) = when {
                    isSpecial -> colorSpecialBallTx to colorSpecialBallBg
                    else      -> colorBallText       to colorBallBg
                }
                applyGridText(cell, ballNo.toString(), txColor)
                // The dark left divider goes only on the first cell of each group, which marks
                // where the group starts.
                cell.background = cellBg(bgColor, bi == 0)
            } else {
                clearCell(cell); cell.background = cellBg(colorBallBg, bi == 0)
            }
        }

        // ③ 和值（粗体）
        val sum = sums[i]
        holder.tvSum.apply {
            text = sum.toString()
            setTextColor(QLCActivity5.COLOR_SUM_RANGE)
            setTypeface(null, Typeface.BOLD)
            // In data rows the sum cell carries a left divider. Summary rows replace it with a
            // plain borderBg tile.
            background = cellBg(Color.WHITE, true)
        }

        // ⑤ 和值分布命中打点
        val hitRangeCol = QLCActivity5.sumToRangeCol(sum)
        for (v in 0 until 11) {
            val cell = holder.layoutSumRange.getChildAt(v) as? TextView ?: continue
            val isFirst = v == 0
            if (v == hitRangeCol) {
                applyGridText(cell, sum.toString(), colorHitText)
                cell.background = cellBg(Color.parseColor("#FFCDD2"), isFirst)
            } else {
                // showMissCount is fixed at construction, so switching miss display needs a new
                // adapter instance.
                if (showMissCount) applyMissText(cell, sumRangeMiss[i][v].toString())
                else               clearCell(cell)
                cell.background = cellBg(QLCActivity5.COLOR_SUM_RANGE_BG, isFirst)
            }
        }

        // ⑥ 奇偶/振幅（奇偶命中打点，浅蓝）
        val isOdd = sum % 2 != 0
        // Cells 0 and 1 work as a pair: exactly one of them is highlighted, odd or even. Cell 2
        // always shows amplitudes[i], which needs at least data.size entries.
        for (k in 0 until 3) {
            val cell = holder.layoutSumPattern.getChildAt(k) as? TextView ?: continue
            val isFirst = k == 0
            when (k) {
                0 -> {
                    if (isOdd) { applyGridText(cell, "奇", QLCActivity5.COLOR_SUM_PATTERN); cell.background = cellBg(Color.parseColor("#BBDEFB"), isFirst) }
                    else       { clearCell(cell);                                            cell.background = cellBg(QLCActivity5.COLOR_SUM_PATTERN_BG, isFirst) }
                }
                1 -> {
                    if (!isOdd){ applyGridText(cell, "偶", QLCActivity5.COLOR_SUM_PATTERN); cell.background = cellBg(Color.parseColor("#BBDEFB"), isFirst) }
                    else       { clearCell(cell);                                            cell.background = cellBg(QLCActivity5.COLOR_SUM_PATTERN_BG, isFirst) }
                }
                2 -> {
                    applyGridText(cell, amplitudes[i].toString(), QLCActivity5.COLOR_SUM_PATTERN)
                    cell.background = cellBg(QLCActivity5.COLOR_SUM_PATTERN_BG, isFirst)
                }
            }
        }

        // ⑦ 和值尾数（粗体）
        val tail = sum % 10
        holder.tvSumTail.apply {
            text = tail.toString()
            setTextColor(QLCActivity5.COLOR_SUM_TAIL)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, true)
        }

        // ⑧ 首尾分布命中打点
        for (t in 0 until 10) {
            val cell = holder.layoutTailDist.getChildAt(t) as? TextView ?: continue
            val isFirst = t == 0
            if (t == tail) {
                applyGridText(cell, tail.toString(), colorHitText)
                cell.background = cellBg(Color.parseColor("#E1BEE7"), isFirst)
            } else {
                if (showMissCount) applyMissText(cell, tailDistMiss[i][t].toString())
                else               clearCell(cell)
                cell.background = cellBg(QLCActivity5.COLOR_TAIL_DIST_BG, isFirst)
            }
        }
    }

    /**
     * The hot and cold rows share this routine. isHotRow only chooses the label, the label colour
     * and the highlight fill, and every cell is restyled as in bindData.
     */
    private fun bindHotCold(holder: ViewHolder, isHotRow: Boolean) {
        val rowBg    = Color.parseColor("#FFF8E1")
        val labelTxt = if (isHotRow) "热" else "冷"
        val labelColor = if (isHotRow) colorHotLbl else colorColdLbl
        val ballColor  = if (isHotRow) colorHotBg  else colorColdBg

        holder.tvIssue.apply {
            text = labelTxt; setTextColor(labelColor); setTypeface(null, Typeface.BOLD)
            setBackgroundColor(rowBg)
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // 球号位置热冷（有热冷显示号码，无则空白）
        val hotColdNums = if (isHotRow) ballHotCold.hotNums else ballHotCold.coldNums
        for (bi in 0 until BALL_COUNT) {
            val cell = holder.layoutBalls.getChildAt(bi) as? TextView ?: continue
            val n = hotColdNums[bi]
            if (n > 0) {
                applyGridText(cell, n.toString(), colorSpecial)
                cell.background = cellBg(ballColor, bi == 0)
            } else {
                clearCell(cell); cell.background = cellBg(rowBg, bi == 0)
            }
        }

        // The sum and tail cells are emptied here, because a recycled data row would otherwise
        // keep its numbers.
        holder.tvSum.apply { text = ""; background = borderBg(rowBg) }

        val hotSumCols = if (isHotRow) hotCold.hotSumRangeCols else hotCold.coldSumRangeCols
        for (v in 0 until 11) {
            val cell = holder.layoutSumRange.getChildAt(v) as? TextView ?: continue
            val isFirst = v == 0
            // A listed column shows its range label rather than a number, in white on the hot or
            // cold fill.
            if (hotSumCols.contains(v)) {
                applyGridText(cell, QLCActivity5.SUM_RANGE_LABELS[v], colorSpecial)
                cell.background = cellBg(ballColor, isFirst)
            } else {
                clearCell(cell); cell.background = cellBg(QLCActivity5.COLOR_SUM_RANGE_BG, isFirst)
            }
        }
        // 奇偶/振幅列热冷行一律空白
        for (k in 0 until 3) {
            (holder.layoutSumPattern.getChildAt(k) as? TextView)?.apply {
                clearCell(this); background = cellBg(rowBg, k == 0)
            }
        }
        holder.tvSumTail.apply { text = ""; background = borderBg(rowBg) }
        val hotTailCols = if (isHotRow) hotCold.hotTailCols else hotCold.coldTailCols
        for (t in 0 until 10) {
            val cell = holder.layoutTailDist.getChildAt(t) as? TextView ?: continue
            val isFirst = t == 0
            if (hotTailCols.contains(t)) {
                // A listed tail column shows its own digit t.
                applyGridText(cell, t.toString(), colorSpecial)
                cell.background = cellBg(ballColor, isFirst)
            } else {
                clearCell(cell); cell.background = cellBg(QLCActivity5.COLOR_TAIL_DIST_BG, isFirst)
            }
        }
    }

    // 单元格文字：统一字号与横向缩放，不改动 padding
    private fun applyGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1.0f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text      = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /**
     * Miss counts are drawn at 80% size in normal weight and light grey, so they stay apart from
     * hits. A 20px cell size gives 16px.
     */
    private fun applyMissText(tv: TextView, text: String) {
        tv.textScaleX = 1.0f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.8f)
        tv.text      = text
        tv.setTextColor(colorMissText)
        tv.setTypeface(null, Typeface.NORMAL)
        tv.textScaleX = uniformScaleX
    }

    /**
     * Only the text, scale and weight are reset here. Size and colour stay as they were until the
     * next applyGridText or applyMissText call.
     */
    private fun clearCell(tv: TextView) { tv.text = ""; tv.textScaleX = 1.0f; tv.setTypeface(null, Typeface.NORMAL) }

    /**
     * Without a divider this returns one bordered tile. With a divider, a dark layer fills the
     * full bounds and the tile is inset 1px from the left, so a 1px dark strip shows along the
     * left edge.
     */
    private fun cellBg(fillColor: Int, showLeftDivider: Boolean = false): Drawable {
        val tile = GradientDrawable().apply {
            setColor(fillColor)
            setStroke(1, colorGrid)
        }
        if (!showLeftDivider) return tile
        val divider = GradientDrawable().apply {
            setColor(colorGridDark)
        }
        return LayerDrawable(arrayOf(divider, tile)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * The log is posted rather than written at once, so it runs on a later pass of the main thread
     * after attachment.
     */
    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        rv.post {
            Log.d(TAG, "✅ attached, items=${itemCount}, showMiss=$showMissCount")
        }
    }

    /**
     * The child views are looked up once per holder. Each id must exist in item_qlc_trend5 with a
     * matching view type, or construction fails.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue         : TextView       = view.findViewById(R.id.tvIssueNo)
        val layoutBalls     : LinearLayout   = view.findViewById(R.id.layoutBalls)
        val tvSum           : TextView       = view.findViewById(R.id.tvHeZhi)
        val layoutSumRange  : LinearLayout   = view.findViewById(R.id.layoutSumRange)
        val layoutSumPattern: LinearLayout   = view.findViewById(R.id.layoutSumPattern)
        val tvSumTail       : TextView       = view.findViewById(R.id.tvSumTail)
        val layoutTailDist  : LinearLayout   = view.findViewById(R.id.layoutTailDist)
    }
}
