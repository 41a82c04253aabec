/*
 * Renders a draw trend table in a RecyclerView: one row per QLCItem, then a hot row and a cold row
 * built from the summary objects passed in. Every holder is built once with the same cells: an
 * issue label, 8 ball cells, a span label, 24 span-distance cells and 7 pattern cells. Binding
 * only rewrites text and backgrounds, so each bind resets every cell it touches, because holders
 * are recycled between data rows and summary rows. Miss counts for the 24 span-distance columns
 * are computed once in init, and one text scale set at construction keeps two-digit values within
 * the cell width.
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
import com.example.zoushitu.activity.QLCActivity4
import com.example.zoushitu.activity.QLCActivity6
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.QLCItem

/**
 * data, spans and spanAmplitudes are read by the same row index, so spans and spanAmplitudes need
 * at least data.size entries. cellTextSizePx and cellWidthPx set the shared text scale,
 * rowHeightPx fixes every row's height and caps the auto-sized labels, and showMissCount decides
 * whether non-hit span-distance cells show their miss count or stay blank.
 */
class QLCAdapter6(
    private val data: List<QLCItem>,
    private val hotCold: QLCActivity6.HotColdInfo,
    private val ballHotCold: QLCActivity4.BallPositionHotCold,
    private val spans: IntArray,
    private val spanAmplitudes: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false
) : RecyclerView.Adapter<QLCAdapter6.ViewHolder>() {

    /**
     * Measures "00" in bold at the cell text size and scales it to fill 95% of a cell, clamped to
     * 0.3..2.0. For example, a cell 30 px wide with "00" measuring 40 px gives 30 * 0.95 / 40 =
     * 0.7125.
     */
    private val uniformScaleX = run {
        val paint = Paint()
        paint.textSize = cellTextSizePx
        paint.typeface = Typeface.DEFAULT_BOLD
        (cellWidthPx * 0.95f / paint.measureText("00")).coerceIn(0.3f, 2.0f)
    }

    // 路数列：0~23，记录每期各列的遗漏值
    private val spanDistMiss = Array(data.size) { IntArray(24) }

    /**
     * Walks rows in data order and stores, for each row and column, how many rows have passed
     * since that column was last hit. The hit column gets 0 and becomes the new last appearance.
     * If column 5 is hit in rows 0 and 3, rows 1 to 4 get 1, 2, 0, 1 in that column.
     */
    init {
        // -1 marks a column that has not been hit yet.
        val lastAppear = IntArray(24) { -1 }

        for (i in data.indices) {
            val hitSpan = spans[i]
            // Only the column that spanToCol returns is reset in this row; every other column
            // counts up.
            val hitCol = QLCActivity6.spanToCol(hitSpan)

            for (col in 0 until 24) {
                if (col == hitCol) {
                    spanDistMiss[i][col] = 0
                    lastAppear[col] = i
                } else {
                    // A column never hit so far counts rows from the start, including this one, so
                    // row 0 gives 1 and row 2 gives 3.
                    spanDistMiss[i][col] = if (lastAppear[col] == -1) {
                        i + 1
                    } else {
                        i - lastAppear[col]
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Eight ball cells per row; in data rows index 7 is styled as the special ball.
         */
        private const val BALL_COUNT = 8
        private const val TAG = "QLCAdapter6"
        private const val COLOR_BORDER = "#CCCCCC"
    }

    /**
     * colorGrid is the 1 px stroke on every cell, and colorGridDark fills the left bar drawn by
     * cellBg on first cells.
     */
    private val colorGrid = Color.parseColor(COLOR_BORDER)
    private val colorGridDark = Color.parseColor("#333333")

    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLbl = Color.parseColor("#D32F2F")
    private val colorColdLbl = Color.parseColor("#1976D2")
    private val colorSpecial = Color.WHITE

    private val colorBallText = Color.parseColor("#333333")
    private val colorBallBg = Color.parseColor("#FFFDE7")
    private val colorSpecialBallBg = Color.parseColor("#FF6D00")
    private val colorSpecialBallTx = Color.WHITE

    private val colorHitText = Color.parseColor("#333333")
    private val colorMissText = Color.parseColor("#AAAAAA")

    /**
     * Two extra positions after the data rows hold the hot row and the cold row.
     */
    override fun getItemCount() = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val ctx = parent.context

        val view = LayoutInflater.from(ctx)
            .inflate(R.layout.item_qlc_trend6, parent, false)

        // Every row gets the fixed height, whatever the inflated layout declares.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )

        val tvIssue = view.findViewById<TextView>(R.id.tvIssueNo)
        // A fixed width with weight 0 keeps the issue column out of the leftover-space split.
        tvIssue.layoutParams = (tvIssue.layoutParams as LinearLayout.LayoutParams).apply {
            width = issueColumnWidthPx
            weight = 0f
        }

        tvIssue.apply {
            setIncludeFontPadding(false)
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }
        // Auto-sizes from 6 px up to 85% of the row height, but never below 8 px, in 1 px steps.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tvIssue,
            6,
            (rowHeightPx * 0.85f).toInt().coerceAtLeast(8),
            1,
            TypedValue.COMPLEX_UNIT_PX
        )

        val layoutBalls = view.findViewById<LinearLayout>(R.id.layoutBalls)
        // Existing children are dropped, so the strip holds exactly BALL_COUNT cells and
        // getChildAt(i) in the bind methods maps straight to ball index i.
        layoutBalls.removeAllViews()
        repeat(BALL_COUNT) {
            layoutBalls.addView(createCell(ctx, colorBallBg))
        }

        val tvSpan = view.findViewById<TextView>(R.id.tvKuaDu)
        // Width 0 with weight 2 sizes the span label from leftover space in proportion to its
        // siblings' weights.
        tvSpan.layoutParams = (tvSpan.layoutParams as LinearLayout.LayoutParams).apply {
            width = 0
            weight = 2f
        }
        tvSpan.apply {
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(QLCActivity6.COLOR_SPAN_LABEL_BG)
        }
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tvSpan,
            6,
            (rowHeightPx * 0.72f).toInt().coerceAtLeast(8),
            1,
            TypedValue.COMPLEX_UNIT_PX
        )

        val layoutSpanDist = view.findViewById<LinearLayout>(R.id.layoutSpanDist)
        layoutSpanDist.removeAllViews()
        // One cell per miss column, matching the 24 columns of spanDistMiss.
        repeat(24) {
            layoutSpanDist.addView(createCell(ctx, QLCActivity6.COLOR_SPAN_DIST_BG))
        }

        val layoutSpanPattern = view.findViewById<LinearLayout>(R.id.layoutSpanPattern)
        layoutSpanPattern.removeAllViews()
        // Six cells for the three either/or pairs plus one for the amplitude.
        repeat(7) {
            layoutSpanPattern.addView(createCell(ctx, QLCActivity6.COLOR_SPAN_PATTERN_BG))
        }

        return ViewHolder(view)
    }

    /**
     * Weight 1 with width 0 makes the cells in a strip share its width evenly. The background set
     * here is replaced on every bind.
     */
    private fun createCell(ctx: Context, bg: Int): TextView {
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1f
            )
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(bg)
        }
    }

    /**
     * A flat fill with the light border, with no dark left bar.
     */
    private fun borderBg(bg: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(bg)
            setStroke(1, Color.parseColor(COLOR_BORDER))
        }
    }

    /**
     * With 30 items, positions 0..29 are data rows, 30 is the hot row and 31 is the cold row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindData(holder, position)
            position == data.size -> bindHotCold(holder, isHot = true)
            else -> bindHotCold(holder, isHot = false)
        }
    }

    private fun bindData(holder: ViewHolder, dataIndex: Int) {
        val item = data[dataIndex]

        holder.tvIssue.apply {
            // Shows the last two characters with leading zeros stripped: "2024005" becomes "5",
            // and an issue ending in "00" becomes "" and then "0".
            text = item.issue.takeLast(2).trimStart('0').ifEmpty { "0" }
            setTextColor(Color.parseColor("#333333"))
            setTypeface(null, Typeface.NORMAL)
            setBackgroundColor(Color.WHITE)
            // The text colour, typeface, background and this stroked transparent drawable are set
            // on every bind, because a recycled summary row leaves its own values behind.
            setSafeForeground(
                android.graphics.drawable.GradientDrawable().apply {
                    setColor(Color.TRANSPARENT)
                    setStroke(1, Color.parseColor("#AAAAAA"))
                }
            )
        }

        val balls = item.rawBalls
        for (i in 0 until BALL_COUNT) {
            // A child that is missing or is not a TextView is skipped instead of failing the bind.
            val cell = holder.layoutBalls.getChildAt(i) as? TextView ?: continue
            val isSpecial = (i == 7)

            // When the item has fewer than eight balls, the remaining cells are blanked but keep
            // the normal ball background.
            if (i < balls.size) {
                val text = balls[i].toString()

                if (isSpecial) {
                    applyGridText(cell, text, colorSpecialBallTx)
                    cell.background = cellBg(colorSpecialBallBg, firstCell = false)
                } else {
                    applyGridText(cell, text, colorBallText)
                    cell.background = cellBg(colorBallBg, firstCell = i == 0)
                }
            } else {
                clearCell(cell)
                cell.background = cellBg(colorBallBg, firstCell = i == 0)
            }
        }

        val curSpan = spans[dataIndex]

        holder.tvSpan.apply {
            text = curSpan.toString()
            setTextColor(QLCActivity6.COLOR_SPAN_LABEL)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, firstCell = true)
        }

        val hitCol = QLCActivity6.spanToCol(curSpan)

        // Exactly one column shows the span value; the rest show a miss count or stay empty.
        for (col in 0 until 24) {
            val cell = holder.layoutSpanDist.getChildAt(col) as? TextView ?: continue
            val first = col == 0
            val isHit = (col == hitCol)

            if (isHit) {
                applyGridText(cell, curSpan.toString(), colorHitText)
                cell.background = cellBg(Color.parseColor("#FFCDD2"), firstCell = first)
            } else {
                // Miss counts come from spanDistMiss, so they reflect all earlier rows in data
                // order.
                if (showMissCount) {
                    applyMissText(cell, spanDistMiss[dataIndex][col].toString())
                } else {
                    clearCell(cell)
                }
                cell.background = cellBg(QLCActivity6.COLOR_SPAN_DIST_BG, firstCell = first)
            }
        }

        // Large means 18 or more, so a span of 18 is even and large.
        val isOdd = curSpan % 2 != 0
        val isLarge = curSpan >= 18
        val isPrime = QLCActivity6.isPrime(curSpan)

        for (index in 0 until 7) {
            val cell = holder.layoutSpanPattern.getChildAt(index) as? TextView ?: continue
            val first = index == 0

            // Cells 0–5 form three either/or pairs, so exactly one cell of each pair is lit and
            // the other is cleared.
            when (index) {
                0 -> {
                    if (isOdd) {
                        applyGridText(cell, "奇", QLCActivity6.COLOR_SPAN_PATTERN)
                        cell.background = cellBg(Color.parseColor("#BBDEFB"), firstCell = first)
                    } else {
                        clearCell(cell)
                        cell.background = cellBg(QLCActivity6.COLOR_SPAN_PATTERN_BG, firstCell = first)
                    }
                }
                1 -> {
                    if (!isOdd) {
                        applyGridText(cell, "偶", QLCActivity6.COLOR_SPAN_PATTERN)
                        cell.background = cellBg(Color.parseColor("#BBDEFB"), firstCell = first)
                    } else {
                        clearCell(cell)
                        cell.background = cellBg(QLCActivity6.COLOR_SPAN_PATTERN_BG, firstCell = first)
                    }
                }
                2 -> {
                    if (isLarge) {
                        applyGridText(cell, "大", QLCActivity6.COLOR_SPAN_PATTERN)
                        cell.background = cellBg(Color.parseColor("#BBDEFB"), firstCell = first)
                    } else {
                        clearCell(cell)
                        cell.background = cellBg(QLCActivity6.COLOR_SPAN_PATTERN_BG, firstCell = first)
                    }
                }
                3 -> {
                    if (!isLarge) {
                        applyGridText(cell, "小", QLCActivity6.COLOR_SPAN_PATTERN)
                        cell.background = cellBg(Color.parseColor("#BBDEFB"), firstCell = first)
                    } else {
                        clearCell(cell)
                        cell.background = cellBg(QLCActivity6.COLOR_SPAN_PATTERN_BG, firstCell = first)
                    }
                }
                4 -> {
                    if (isPrime) {
                        applyGridText(cell, "质", QLCActivity6.COLOR_SPAN_PATTERN)
                        cell.background = cellBg(Color.parseColor("#BBDEFB"), firstCell = first)
                    } else {
                        clearCell(cell)
                        cell.background = cellBg(QLCActivity6.COLOR_SPAN_PATTERN_BG, firstCell = first)
                    }
                }
                5 -> {
                    if (!isPrime) {
                        applyGridText(cell, "合", QLCActivity6.COLOR_SPAN_PATTERN)
                        cell.background = cellBg(Color.parseColor("#BBDEFB"), firstCell = first)
                    } else {
                        clearCell(cell)
                        cell.background = cellBg(QLCActivity6.COLOR_SPAN_PATTERN_BG, firstCell = first)
                    }
                }
                6 -> {
                    // The amplitude cell always shows a value, without the highlighted background.
                    applyGridText(
                        cell,
                        spanAmplitudes[dataIndex].toString(),
                        QLCActivity6.COLOR_SPAN_PATTERN
                    )
                    cell.background = cellBg(QLCActivity6.COLOR_SPAN_PATTERN_BG, firstCell = first)
                }
            }
        }
    }

    /**
     * Fills a summary row: ball cells show the hot or cold numbers, span-distance cells show the
     * hot or cold columns, and the span label and pattern strip are blanked onto the panel colour.
     */
    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        val panelBg = Color.parseColor("#FFF8E1")
        val ballBg = if (isHot) colorHotBg else colorColdBg
        val lblColor = if (isHot) colorHotLbl else colorColdLbl

        holder.tvIssue.apply {
            text = if (isHot) "热" else "冷"
            setTextColor(lblColor)
            setTypeface(null, Typeface.BOLD)
            setBackgroundColor(panelBg)
            setSafeForeground(
                android.graphics.drawable.GradientDrawable().apply {
                    setColor(Color.TRANSPARENT)
                    setStroke(1, Color.parseColor("#AAAAAA"))
                }
            )
        }

        val nums = if (isHot) ballHotCold.hotNums else ballHotCold.coldNums

        for (i in 0 until BALL_COUNT) {
            val cell = holder.layoutBalls.getChildAt(i) as? TextView ?: continue
            // nums needs at least BALL_COUNT entries; a value of 0 or less leaves the cell blank.
            val v = nums[i]

            if (v > 0) {
                applyGridText(cell, v.toString(), colorSpecial)
                cell.background = cellBg(ballBg, firstCell = i == 0)
            } else {
                clearCell(cell)
                cell.background = cellBg(panelBg, firstCell = i == 0)
            }
        }

        // Only the text and background are reset; the empty text hides any colour left from a data
        // row.
        holder.tvSpan.apply {
            text = ""
            background = borderBg(panelBg)
        }

        val cols = if (isHot) hotCold.hotSpanCols else hotCold.coldSpanCols

        for (col in 0 until 24) {
            val cell = holder.layoutSpanDist.getChildAt(col) as? TextView ?: continue
            val first = col == 0

            if (cols.contains(col)) {
                // Shows the column index plus 6, so column 0 reads "6" and column 23 reads "29".
                applyGridText(cell, (col + 6).toString(), colorSpecial)
                cell.background = cellBg(ballBg, firstCell = first)
            } else {
                clearCell(cell)
                cell.background = cellBg(QLCActivity6.COLOR_SPAN_DIST_BG, firstCell = first)
            }
        }

        // Pattern cells hold no summary data, so all seven are cleared.
        for (index in 0 until 7) {
            val cell = holder.layoutSpanPattern.getChildAt(index) as? TextView ?: continue
            val first = index == 0
            clearCell(cell)
            cell.background = cellBg(panelBg, firstCell = first)
        }
    }

    /**
     * The scale goes to 1 before the size changes, then the shared scale is applied last, so every
     * grid value ends up with the same width factor whatever the cell showed before.
     */
    private fun applyGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1.0f
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /**
     * Miss counts use 80% of the cell text size in normal weight and a muted colour, so they stay
     * apart from hit values.
     */
    private fun applyMissText(tv: TextView, text: String) {
        tv.textScaleX = 1.0f
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.8f)
        tv.text = text
        tv.setTextColor(colorMissText)
        tv.setTypeface(null, Typeface.NORMAL)
        tv.textScaleX = uniformScaleX
    }

    /**
     * Only text, scale and typeface are reset; the size and colour are overwritten by the next
     * applyGridText or applyMissText call.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1.0f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    // 首格左侧加一条深色分隔线
    private fun cellBg(fill: Int, firstCell: Boolean = false): Drawable {
        val fillDr = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }

        // Cells that are not first get just the stroked fill.
        if (!firstCell) return fillDr

        val leftBar = GradientDrawable().apply {
            setColor(colorGridDark)
        }

        // The dark layer fills the whole cell and the fill layer is inset 1 px from the left, so a
        // 1 px dark strip shows on the left edge. Layer order matters: the bar must be drawn
        // beneath the fill.
        return LayerDrawable(arrayOf(leftBar, fillDr)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // post defers the log to a later turn of the UI thread; itemCount includes the two summary
        // rows.
        rv.post {
            Log.d(
                TAG,
                "✅ attached, items=${itemCount}, showMiss=$showMissCount"
            )
        }
    }

    /**
     * Looks up the same view ids that onCreateViewHolder configured. The cells inside each strip
     * are reached by child index, not by id.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutBalls: LinearLayout = view.findViewById(R.id.layoutBalls)
        val tvSpan: TextView = view.findViewById(R.id.tvKuaDu)
        val layoutSpanDist: LinearLayout = view.findViewById(R.id.layoutSpanDist)
        val layoutSpanPattern: LinearLayout = view.findViewById(R.id.layoutSpanPattern)
    }
}
