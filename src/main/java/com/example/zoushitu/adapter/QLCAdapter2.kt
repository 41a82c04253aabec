/*
 * Renders a trend grid in a RecyclerView: one row per QLCItem in data, followed by a hot summary
 * row and a cold summary row. Each row has an issue column, eight raw-ball cells, thirty number
 * cells split into three zones of ten, and a sum column and a span column. The init block
 * precomputes a miss value for every row and number. onCreateViewHolder builds all cells once per
 * row view. onBindViewHolder sends data rows to bindData and the two extra positions to
 * bindHotCold, and both restyle the same cells through applyGridText, applyMissText, clearCell and
 * the cellBg or borderBg backgrounds.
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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.QLCActivity2
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.QLCItem

/**
 * All sizes are in pixels; cellWidthPx and cellTextSizePx only feed the shared text scale, and
 * showMissCount decides whether unhit number cells show their miss value or stay blank.
 */
class QLCAdapter2(
    private val data: List<QLCItem>,
    private val hotCold: QLCActivity2.HotColdNumbers,
    private val highlights: QLCActivity2.ConsecutiveHighlights,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false
) : RecyclerView.Adapter<QLCAdapter2.ViewHolder>() {

    companion object {
        private const val TAG = "QLCAdapter2"
        private const val BALL_COUNT = 8
        private const val COLOR_BORDER = "#CCCCCC"

        /**
         * Indices 0 to 2 of these colour arrays serve the three zones, while index 3 is used for
         * the sum column and index 4 for the span column.
         */
        val ZONE_COLORS = QLCActivity2.ZONE_COLORS
        val ZONE_BG_COLORS = QLCActivity2.ZONE_BG_COLORS
        /**
         * Zone z shows the numbers ZONE_START[z] to ZONE_START[z] + 9, which must fall within
         * 1..30 to index missCounts.
         */
        val ZONE_START = QLCActivity2.ZONE_START
    }

    private val colorGrid = Color.parseColor(COLOR_BORDER)
    private val colorGridDark = Color.parseColor("#333333")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLbl = Color.parseColor("#D32F2F")
    private val colorColdLbl = Color.parseColor("#1976D2")
    private val colorSpecial = Color.parseColor("#FFFFFF")
    private val colorBallText = Color.parseColor("#333333")
    private val colorBallBg = Color.parseColor("#FFFDE7")
    private val colorSpecialBallBg = Color.parseColor("#FF6D00")
    private val colorSpecialBallTx = Color.parseColor("#FFFFFF")
    private val colorGridSpecialBg = Color.parseColor("#FF6D00")
    private val colorGridSpecialTx = Color.parseColor("#FFFFFF")
    private val colorHitText = Color.parseColor("#333333")
    private val colorMissText = Color.parseColor("#AAAAAA")
    private val colorRowHL = QLCActivity2.COLOR_ROW_CONSECUTIVE
    private val colorColHL = QLCActivity2.COLOR_COL_CONSECUTIVE
    private val colorBothHL = QLCActivity2.COLOR_BOTH_CONSECUTIVE

    // 预计算所有单元格统一的横向缩放系数，使 "00" 能放进单元格宽度
    private val uniformScaleX: Float = run {
        // The paint matches the cells' bold face and fixed size, so the measured width of "00"
        // equals what a cell would draw before scaling.
        val paint = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        // With a 5% margin, a 40px cell allows 38px; if "00" measures 50px the factor is 38 / 50 =
        // 0.76, and the coercion keeps it between 0.3 and 2, so narrow text can also be widened.
        val maxAllowedWidth = cellWidthPx * 0.95f
        val textWidth = paint.measureText("00")
        (maxAllowedWidth / textWidth).coerceIn(0.3f, 2f)
    }

    /**
     * Row index by number; numbers 1..30 use their own slot, and slot 0 is never written or read.
     */
    private val missCounts: Array<IntArray>

    init {
        // 预计算每期每个号码的遗漏值
        missCounts = Array(data.size) { IntArray(31) }
        // -1 marks a number not yet seen in any earlier row of data.
        val lastSeenIndex = IntArray(31) { -1 }
        for ((idx, item) in data.withIndex()) {
            val nums = item.nums.toSet()
            for (n in 1..30) {
                if (n in nums) {
                    missCounts[idx][n] = 0
                    lastSeenIndex[n] = idx
                } else {
                    // Counting runs in list order, so a number never seen before gets idx + 1. For
                    // example, a number last hit at index 2 and now absent at index 5 gets 5 - 2 =
                    // 3, and a number missing from rows 0 to 3 gets 4 at index 3.
                    missCounts[idx][n] = if (lastSeenIndex[n] == -1) idx + 1 else idx - lastSeenIndex[n]
                }
            }
        }
    }

    /**
     * The two extra positions, data.size and data.size + 1, are the hot and cold summary rows.
     */
    override fun getItemCount() = data.size + 2

    /**
     * Caches the row's fixed child views; the cells inside layoutBalls and the zone layouts are
     * reached by index during binding.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutBalls: LinearLayout = view.findViewById(R.id.layoutBalls)
        val zoneLayouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutZone1),
            view.findViewById(R.id.layoutZone2),
            view.findViewById(R.id.layoutZone3)
        )
        val tvSum: TextView = view.findViewById(R.id.tvHeZhi)
        val tvSpan: TextView = view.findViewById(R.id.tvKuaDu)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_qlc_trend2, parent, false)
        // Every row gets the same fixed height, which the autosize limits below are derived from.
        val lp = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )
        view.layoutParams = lp

        // 期号列：固定宽度，不参与权重分配
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                // A fixed width with zero weight keeps the issue column out of the weight split
                // that sizes every other column.
                width = issueColumnWidthPx
                weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = android.view.Gravity.CENTER
            // Auto-sizes in 1px steps from 6px up to 85% of the row height, never below 8px, so
            // the short issue text fits the cell.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this,
                6,
                (rowHeightPx * 0.85f).toInt().coerceAtLeast(8),
                1,
                TypedValue.COMPLEX_UNIT_PX
            )
        }

        parent.context.let { ctx ->
            view.findViewById<LinearLayout>(R.id.layoutBalls).apply {
                // Clearing first guarantees exactly BALL_COUNT children, so the getChildAt indices
                // used while binding match cell positions.
                removeAllViews()
                repeat(BALL_COUNT) { addView(createCell(ctx, colorBallBg)) }
            }
            listOf(
                view.findViewById<LinearLayout>(R.id.layoutZone1),
                view.findViewById(R.id.layoutZone2),
                view.findViewById(R.id.layoutZone3)
            ).forEachIndexed { zone, ll ->
                (ll.layoutParams as LinearLayout.LayoutParams).apply {
                    // Each zone has weight 10 and holds ten weight-1 cells, while sum and span get
                    // weight 2 each.
                    width = 0; weight = 10f
                }
                ll.removeAllViews()
                // Cells start with their zone's fill; binding replaces these backgrounds on every
                // bind.
                repeat(10) { ll.addView(createCell(ctx, ZONE_BG_COLORS[zone])) }
            }
            view.findViewById<TextView>(R.id.tvHeZhi).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    width = 0; weight = 2f
                }
                gravity = android.view.Gravity.CENTER
                maxLines = 1
                isSingleLine = true
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                // The sum column's background comes from slot 3 of the zone colours, and span uses
                // slot 4.
                background = borderBg(ZONE_BG_COLORS[3])
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8),
                    1, TypedValue.COMPLEX_UNIT_PX
                )
            }
            view.findViewById<TextView>(R.id.tvKuaDu).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    width = 0; weight = 2f
                }
                gravity = android.view.Gravity.CENTER
                maxLines = 1
                isSingleLine = true
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                background = borderBg(ZONE_BG_COLORS[4])
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8),
                    1, TypedValue.COMPLEX_UNIT_PX
                )
            }
        }
        return ViewHolder(view)
    }

    // 单元格：四边细边框
    private fun createCell(ctx: Context, bg: Int): TextView {
        return TextView(ctx).apply {
            // Zero width with weight 1 gives every cell an equal share of its parent's width and
            // the full row height.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = android.view.Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(bg)
        }
    }

    /**
     * A plain fill with a 1px grey stroke; unlike cellBg it never adds the dark left divider.
     */
    private fun borderBg(bg: Int): GradientDrawable = GradientDrawable().apply {
        setColor(bg)
        setStroke(1, Color.parseColor(COLOR_BORDER))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            // Positions below data.size are data rows; data.size is the hot row and anything after
            // it the cold row.
            position < data.size  -> bindData(holder, position)
            position == data.size -> bindHotCold(holder, isHot = true)
            else                  -> bindHotCold(holder, isHot = false)
        }
    }

    private fun bindData(holder: ViewHolder, pos: Int) {
        val item = data[pos]
        // A value of 0 marks no special ball, and the zone loop checks for it before applying
        // special colours.
        val specialBall = item.specialBall   // 0表示无效

        // 期号列：白色背景，仅显示后两位
        holder.tvIssue.let { tv ->
            val shortIssue = item.issue.takeLast(2).trimStart('0').ifEmpty { "0" }
            // Keeps the issue's last two characters without leading zeros, so "…07" shows "7" and
            // "…00" becomes "" and then "0" via ifEmpty.
            tv.text = shortIssue
            tv.setTypeface(null, Typeface.NORMAL)
            tv.setTextColor(Color.parseColor("#333333"))
            tv.setBackgroundColor(Color.WHITE)
            val cellBg = GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA")) }
            // The grey border is set as a foreground so it is drawn over the plain white
            // background rather than replacing it.
            tv.setSafeForeground(cellBg)
        }

        val balls = item.rawBalls

        // 原始号码行：7个普通球 + 1个特殊球
        for (col in 0 until BALL_COUNT) {
            // Children that are not TextViews are skipped, leaving that column unstyled.
            val bv = holder.layoutBalls.getChildAt(col) as? TextView ?: continue
            // Column 7 holds the special ball and gets the inverted orange-on-white style.
            val isSpecial = (col == 7)
            // When rawBalls has fewer than eight entries, the remaining cells are blanked but keep
            // their background and divider.
            if (col < balls.size) {
                val str = balls[col].toString()
                if (isSpecial) {
                    applyGridText(bv, str, colorSpecialBallTx)
                    bv.background = cellBg(colorSpecialBallBg, darkLeft = false)
                } else {
                    applyGridText(bv, str, colorBallText)
                    bv.background = cellBg(colorBallBg, darkLeft = (col == 0))
                }
            } else {
                clearCell(bv)
                bv.background = cellBg(colorBallBg, darkLeft = (col == 0))
            }
        }

        // A set allows quick membership checks for the thirty number cells and the span.
        val nums = item.nums.toSet()
        // 区间球行
        for (zone in 0 until 3) {
            val layout = holder.zoneLayouts[zone]
            val bg = ZONE_BG_COLORS[zone]
            val startNum = ZONE_START[zone]
            for (i in 0 until 10) {
                val tv = layout.getChildAt(i) as? TextView ?: continue
                val isGroupFirst = (i == 0)  // 是否为每组第一个单元格
                val num = startNum + i
                if (num in nums) {
                    // The specialBall > 0 check stops the 0 "no special ball" marker from matching
                    // anything.
                    if (num == specialBall && specialBall > 0) {
                        applyGridText(tv, num.toString(), colorGridSpecialTx)
                        tv.background = cellBg(colorGridSpecialBg, darkLeft = isGroupFirst)
                    } else {
                        // Highlights are keyed by the pair (adapter position, number), so they
                        // must be built with the same row order as data.
                        val key = pos to num
                        val isRow = key in highlights.rowHighlights
                        val isCol = key in highlights.colHighlights
                        // When a cell is in both highlight sets it takes the combined colour;
                        // otherwise the row highlight wins over the column one.
                        val fillColor = when {
                            isRow && isCol -> colorBothHL
                            isRow          -> colorRowHL
                            isCol          -> colorColHL
                            else           -> bg
                        }
                        applyGridText(tv, num.toString(), colorHitText)
                        tv.background = cellBg(fillColor, darkLeft = isGroupFirst)
                    }
                } else {
                    if (showMissCount) {
                        // Shows how many rows have passed since this number was last hit, as
                        // computed in init.
                        applyMissText(tv, missCounts[pos][num].toString())
                    } else {
                        clearCell(tv)
                    }
                    tv.background = cellBg(bg, darkLeft = isGroupFirst)
                }
            }
        }

        // 和值
        val sum = item.nums.sum()
        holder.tvSum.let { tv ->
            tv.text = sum.toString()
            tv.setTextColor(ZONE_COLORS[3])
            tv.setTypeface(null, Typeface.BOLD)
            // darkLeft draws the divider that separates the sum column from the zones.
            tv.background = cellBg(Color.WHITE, darkLeft = true)
        }

        // 跨度
        val span = (nums.maxOrNull() ?: 0) - (nums.minOrNull() ?: 0)
        // The span is max minus min of the distinct numbers; an empty list gives 0 - 0 = 0.
        holder.tvSpan.let { tv ->
            tv.text = span.toString()
            tv.setTextColor(ZONE_COLORS[4])
            tv.setTypeface(null, Typeface.BOLD)
            tv.background = cellBg(Color.WHITE, darkLeft = true)
        }
    }

    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        val headerBg = Color.parseColor("#FFF8E1")
        val bg = if (isHot) Color.parseColor("#FF6D00") else colorColdBg
        val labelColor = if (isHot) colorHotLbl else colorColdLbl

        // 热/冷汇总行的标签列
        holder.tvIssue.let { tv ->
            tv.text = if (isHot) "热" else "冷"
            tv.setTextColor(labelColor)
            tv.setTypeface(null, Typeface.BOLD)
            tv.setBackgroundColor(headerBg)
            val cellBg = GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA")) }
            tv.setSafeForeground(cellBg)
        }

        // These arrays are indexed by number, and each entry holds that number's count.
        val nums = if (isHot) hotCold.hotNums else hotCold.coldNums

        // 汇总行不显示原始号码
        for (col in 0 until BALL_COUNT) {
            val bv = holder.layoutBalls.getChildAt(col) as? TextView ?: continue
            clearCell(bv)
            // Summary rows use borderBg here, so their ball cells have no dark left divider.
            bv.background = borderBg(colorBallBg)
        }

        // 热/冷区间球：显示各号码的出现次数
        for (zone in 0 until 3) {
            val layout = holder.zoneLayouts[zone]
            val zoneBg = ZONE_BG_COLORS[zone]
            val startNum = ZONE_START[zone]
            for (i in 0 until 10) {
                val tv = layout.getChildAt(i) as? TextView ?: continue
                val isGroupFirst = (i == 0)  // 是否为每组第一个单元格
                val num = startNum + i
                // Numbers outside the array's bounds count as 0, and index 0 is never read as a
                // count.
                val count = if (num >= 1 && num < nums.size) nums[num] else 0
                // Positive counts are white on the hot or cold colour; zero shows a grey "0" on
                // the zone fill.
                if (count > 0) {
                    applyGridText(tv, count.toString(), colorSpecial)
                    tv.background = cellBg(bg, darkLeft = isGroupFirst)
                } else {
                    applyGridText(tv, "0", colorMissText)
                    tv.background = cellBg(zoneBg, darkLeft = isGroupFirst)
                }
            }
        }

        // 热/冷和值
        val sum = if (isHot) hotCold.hotSum else hotCold.coldSum
        holder.tvSum.let { tv ->
            tv.text = sum.toString()
            tv.setTextColor(colorSpecial)
            tv.setTypeface(null, Typeface.BOLD)
            // Sum and span cells in summary rows share the row's hot or cold fill.
            tv.background = borderBg(bg)
        }

        // 热/冷跨度
        val span = if (isHot) hotCold.hotSpan else hotCold.coldSpan
        holder.tvSpan.let { tv ->
            tv.text = span.toString()
            tv.setTextColor(colorSpecial)
            tv.setTypeface(null, Typeface.BOLD)
            tv.background = borderBg(bg)
        }
    }

    // 固定字号 + 重置后应用统一横向缩放，使数字不换行不溢出
    private fun applyGridText(tv: TextView, text: String, color: Int) {
        // Resetting to 1 first and then applying uniformScaleX gives every bound cell the same
        // scale, whatever a recycled view held before.
        tv.textScaleX = 1.0f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    private fun applyMissText(tv: TextView, text: String) {
        tv.textScaleX = 1.0f
        // Miss values use 80% of the cell text size and a normal weight, but the same horizontal
        // scale as hit numbers.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.8f)
        tv.text = text
        tv.setTextColor(colorMissText)
        tv.setTypeface(null, Typeface.NORMAL)
        tv.textScaleX = uniformScaleX
    }

    /**
     * Only text, scale and typeface are reset; the size and colour left by an earlier bind stay
     * until the next apply call.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1.0f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    // 单元格背景：细边框；darkLeft 时在左侧露出 1px 深色竖线作为分组分隔
    private fun cellBg(fillColor: Int, darkLeft: Boolean = false): Drawable {
        val outer = GradientDrawable().apply {
            setColor(fillColor)
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return outer

        // The dark layer has no stroke and fills the whole cell underneath.
        val bold = GradientDrawable().apply {
            setColor(colorGridDark)
        }
        return LayerDrawable(arrayOf(bold, outer)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            // Insetting the top layer by 1px on the left leaves a 1px strip of the dark layer
            // visible as the group divider.
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posting delays the log until after the current layout pass, once the RecyclerView has
        // the adapter attached.
        rv.post {
            Log.d(TAG, "✅ attached, items=$itemCount, showMiss=$showMissCount")
        }
    }
}
