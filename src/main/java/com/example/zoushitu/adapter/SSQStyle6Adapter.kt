/*
 * Renders a lottery trend table as a RecyclerView list: one row per draw, followed by a "热" row
 * and a "冷" row of counts. Each row view has an issue cell, seven cells for the drawn numbers, and
 * four zone layouts with one cell for each ball listed in SSQStyle6Activity.ALL_ZONES.
 * Construction precomputes a red-ball set and a miss count for every draw row. onCreateViewHolder
 * builds the cells once per row view, and onBindViewHolder restyles them by position. Text sizing
 * goes through applyUniformText, applyFooterGridText and showMiss, which share the precomputed
 * uniformScaleX.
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
import com.example.zoushitu.activity.SSQStyle6Activity
import com.example.zoushitu.data.SSQItem

/**
 * hotRed, coldRed and the miss table are indexed by ball number. The zone highlight sets hold (row
 * index, ball number) pairs. The drawn highlight sets hold (row index, drawn column) pairs.
 * drawnHot and drawnCold are read by drawn column 0..6. zoneBgColors, zoneHitColors and
 * ZONE_WEIGHTS are read at zone index + 1.
 */
class SSQStyle6Adapter(
    private val data: List<SSQItem>,
    private val hotRed: IntArray,              // size 34，index 0 忽略；1..33 有效
    private val coldRed: IntArray,             // size 34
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
    private val zoneBgColors: IntArray,
    private val zoneHitColors: IntArray,
    private val showMissCount: Boolean = false,
    private val consecutiveHitColor: Int? = null,
    private val useConsecutiveBg: Boolean = false
) : RecyclerView.Adapter<SSQStyle6Adapter.ViewHolder>() {

    companion object {
        private const val COLOR_BORDER = "#CCCCCC"
        /**
         * Sets both how many cells layoutDrawn gets and its layout weight, so the drawn block is
         * as wide as seven equal cells.
         */
        private const val DRAWN_COLS   = 7   // 6红 + 1蓝
    }

    private val colorGrid    = Color.parseColor(COLOR_BORDER)   // 普通单元格格线
    private val colorGridDark = Color.parseColor("#333333")      // 每组最左侧加粗格线
    private val colorHotBg    = Color.parseColor("#FF6D00")
    private val colorColdBg   = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel= Color.parseColor("#1976D2")
    private val colorSpecialText = Color.WHITE
    private val colorMissText = Color.parseColor("#999999")
        private val drawnBg = Color.parseColor("#FFFFF0")      // 本期开奖浅色背景
    private val drawnBlueColor = Color.parseColor("#1976D2")
    private val drawnBlackColor = Color.parseColor("#1A1A1A")
    private val drawnRedColor = Color.parseColor("#D32F2F")

    // 每期红球的Set，用于O(1)查询
    private val redSets: List<Set<Int>> = data.map { it.red.toSet() }

    // 每期每个红球的遗漏期数
    private val redMissValues: Array<IntArray> = computeRedMiss()

    /**
     * Relies on redSets being declared above redMissValues; property initializers run in
     * declaration order. A ball drawn in a row gets 0 there. Otherwise it gets the rows since it
     * was last seen, or row + 1 if it has not appeared yet. Example: ball 5 never drawn before row
     * 1 gets 2 there; if it is drawn in row 2, then row 4 gets 4 - 2 = 2.
     */
    private fun computeRedMiss(): Array<IntArray> {
        if (data.isEmpty()) return emptyArray()
        val n = data.size
        val arr = Array(n) { IntArray(34) }
        val lastSeen = IntArray(34) { -1 }
        for (row in 0 until n) {
            for (ball in 1..33) {
                if (redSets[row].contains(ball)) {
                    arr[row][ball] = 0
                    lastSeen[ball] = row
                } else {
                    arr[row][ball] = if (lastSeen[ball] >= 0) row - lastSeen[ball] else row + 1
                }
            }
        }
        return arr
    }

    /**
     * The two footer rows are present even when data is empty, at positions data.size and
     * data.size + 1.
     */
    override fun getItemCount() = data.size + 2   // 多期 + 热行 + 冷行

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ssq_trend_style6, parent, false)
        // Replacing the inflated params gives every row, including the footer rows, the same fixed
        // pixel height.
        v.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)

        // 期号固定像素列宽
        v.findViewById<TextView>(R.id.tvIssueNo).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = issueColumnWidthPx
            lp.weight = 0f
            // 期号按行高自动缩放字号，保证完整显示
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
            // The issue text auto-sizes in 1px steps, from 6px up to 86% of the row height, with
            // an upper bound of no less than 10px.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this,
                6,
                (rowHeightPx * 0.86f).toInt().coerceAtLeast(10),
                1,
                TypedValue.COMPLEX_UNIT_PX
            )
        }

        // "本期"七列均分（6红+1蓝）
        v.findViewById<LinearLayout>(R.id.layoutDrawn).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = 0; lp.weight = DRAWN_COLS.toFloat()
            // Clearing first means this layout holds only the DRAWN_COLS cells made here, which
            // the bind code reaches by child index.
            removeAllViews()
            repeat(DRAWN_COLS) { addView(createCell(parent.context, drawnBg)) }
        }

        // 4个分区按 ZONE_WEIGHTS 分配宽度，区内各列均分
        listOf(
            v.findViewById<LinearLayout>(R.id.layoutZone1),
            v.findViewById<LinearLayout>(R.id.layoutZone2),
            v.findViewById<LinearLayout>(R.id.layoutZone3),
            v.findViewById<LinearLayout>(R.id.layoutZone4)
        ).forEachIndexed { zi, layout ->
            layout.apply {
                val lp = layoutParams as LinearLayout.LayoutParams
                // The zone weights are the zone's share of the width; cells inside a zone split
                // that share evenly.
                lp.width = 0; lp.weight = SSQStyle6Activity.ZONE_WEIGHTS[zi + 1]
                removeAllViews()
                SSQStyle6Activity.ALL_ZONES[zi].forEach {
                    // The cells are created in the order of ALL_ZONES[zi]. Binding maps child
                    // index ci back to the ball at the same position, so the two orders must
                    // match.
                    addView(createCell(parent.context, zoneBgColors[zi + 1]))
                }
            }
        }
        return ViewHolder(v)
    }

    /**
     * Zero width with weight 1 makes sibling cells equal. The initial border background is
     * replaced by cellBg on every bind.
     */
    private fun createCell(context: Context, bgColor: Int): TextView {
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity     = Gravity.CENTER
            maxLines    = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background  = GradientDrawable().apply {
                setColor(bgColor)
                setStroke(1, Color.parseColor(COLOR_BORDER))
            }
        }
    }

    // ── 格线 Drawable 工厂 ────────────────────────────────────────────
    // darkLeft = true：在填充色左侧画一条深色竖线，用于每组的第一格
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val outer = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return outer
        val inset = GradientDrawable().apply { setColor(colorGridDark) }
        // The dark layer fills the whole cell. The normal layer is inset 1px from the left, so
        // only a 1px dark strip shows on the left edge.
        return LayerDrawable(arrayOf(inset, outer)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * Positions below data.size are draws. The two positions after them are the hot row and the
     * cold row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size         -> bindDataRow(holder, data[position], position)
            position == data.size        -> bindSpecialRow(holder, "热", colorHotLabel,  hotRed,  colorHotBg)
            else                         -> bindSpecialRow(holder, "冷", colorColdLabel, coldRed, colorColdBg)
        }
    }

    // ── 普通期号行 ────────────────────────────────────────────────────
    private fun bindDataRow(
        holder: ViewHolder,
        item: SSQItem,
        rowIdx: Int
    ) {
        // 期号（显示后三位，去除前导零）
        holder.tvIssueNo.apply {
            // Examples: "…100" becomes "100", "…007" becomes "7", and "…000" trims to empty and
            // shows "0".
            val short = item.issue.takeLast(3).trimStart('0')
            text = if (short.isEmpty()) "0" else short
            setTextColor(Color.parseColor("#333333"))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke(1, Color.parseColor("#AAAAAA"))
            }
        }

        // 本期
        val drawnNums = item.red.sorted() + item.blue
        for (col in 0 until DRAWN_COLS) {
            (holder.layoutDrawn.getChildAt(col) as? TextView)?.also { tv ->
                val num = drawnNums.getOrNull(col) ?: return@also
                // The drawn highlights are keyed by column position, not by ball number.
                val isConsecutiveHit = Pair(rowIdx, col) in drawnRowHighlights ||
                        Pair(rowIdx, col) in drawnColHighlights

                val textColor = if (isConsecutiveHit) {
                    // 命中行/列高亮：文字红色，背景保持开奖区原色
                    drawnRedColor
                } else {
                    // 普通开奖号码：前6个黑色，最后一个蓝色
                    if (col == DRAWN_COLS - 1) drawnBlueColor else drawnBlackColor
                }
                applyUniformText(tv, num.toString(), textColor)
                tv.background = cellBg(drawnBg, darkLeft = col == 0)
            }
        }

        // 4个分区
        val redSet = redSets[rowIdx]
        holder.layouts.forEachIndexed { zi, layout ->
            val ballSet  = SSQStyle6Activity.ALL_ZONES[zi]
            val bgC      = zoneBgColors[zi + 1]
            val hitC     = zoneHitColors[zi + 1]

            ballSet.forEachIndexed { ci, ball ->
                (layout.getChildAt(ci) as? TextView)?.also { tv ->
                    val atGroupLeft = (ci == 0)
                    if (ball in redSet) {
                        // 命中用命中色；若在行/列高亮中且设置了连号色，用连号色
                        val inRow = Pair(rowIdx, ball) in rowHighlights
                        val inCol = Pair(rowIdx, ball) in colHighlights
                        // The consecutive-hit color is used only when it is non-null and the ball
                        // is in a row or column highlight. Otherwise the zone's hit color is used.
                        val col   = if ((inRow || inCol) && consecutiveHitColor != null)
                                        consecutiveHitColor else hitC
                        applyUniformText(tv, ball.toString(), col)
                        tv.background = cellBg(bgC, darkLeft = atGroupLeft)
                    } else if (showMissCount && rowIdx < data.size) {
                        // Shows how many rows have passed since this ball last appeared, as
                        // computed in computeRedMiss.
                        showMiss(tv, redMissValues.getOrNull(rowIdx)?.get(ball) ?: 0, bgC, darkLeft = atGroupLeft)
                    } else {
                        clearCell(tv)
                        tv.background = cellBg(bgC, darkLeft = atGroupLeft)
                    }
                }
            }
        }
    }

    // ── 热/冷特殊行 ───────────────────────────────────────────────────
    private fun bindSpecialRow(
        holder: ViewHolder,
        label: String,
        labelColor: Int,
        highlightRed: IntArray,
        highlightBg: Int
    ) {
        val issueBg = Color.parseColor("#FFF8E1")
        holder.tvIssueNo.apply {
            text = label
            setTextColor(labelColor)
            setTypeface(null, Typeface.NORMAL)
            background = GradientDrawable().apply {
                setColor(issueBg)
                setStroke(1, Color.parseColor("#AAAAAA"))
            }
        }

        // 本期列统计：在开奖号码下方显示热/冷次数
        val drawnCounts = if (label == "热") drawnHot else drawnCold
        for (col in 0 until DRAWN_COLS) {
            (holder.layoutDrawn.getChildAt(col) as? TextView)?.also { tv ->
                val c = drawnCounts[col]
                if (c > 0) {
                    applyFooterGridText(tv, c.toString(), colorSpecialText)
                    tv.background = cellBg((if (label == "热") colorHotBg else colorColdBg), darkLeft = col == 0)
                } else {
                    clearCell(tv)
                    tv.background = cellBg(drawnBg, darkLeft = col == 0)
                }
            }
        }

        holder.layouts.forEachIndexed { zi, layout ->
            val ballSet = SSQStyle6Activity.ALL_ZONES[zi]
            val bgC     = zoneBgColors[zi + 1]

            ballSet.forEachIndexed { ci, ball ->
                (layout.getChildAt(ci) as? TextView)?.also { tv ->
                    val atGroupLeft = (ci == 0)
                    // Ball numbers outside the array count as 0. A zero count is shown as a grey
                    // "0" on the zone's own background.
                    val c = if (ball >= 1 && ball < highlightRed.size) highlightRed[ball] else 0
                    if (c > 0) {
                        applyFooterGridText(tv, c.toString(), colorSpecialText)
                        tv.background = cellBg(highlightBg, darkLeft = atGroupLeft)
                    } else {
                        applyFooterGridText(tv, "0", colorMissText)
                        tv.background = cellBg(bgC, darkLeft = atGroupLeft)
                    }
                }
            }
        }
    }

    // ── 统一横向缩放比例：以两位数宽度为基准 ────────────────────────────────
    private val uniformScaleX: Float = run {
        val p = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        // 以“两位数”作为全格统一横向基准
        val twoWidth = p.measureText("00")
        val availableWidth = cellWidthPx * 0.98f
        (availableWidth / twoWidth).coerceIn(0.25f, 1.5f)
    }

    // ── 遗漏值显示 ────────────────────────────────────────────────
    private fun showMiss(tv: TextView, miss: Int, bgColor: Int, darkLeft: Boolean) {
        // The font shrinks as digits are added: a miss of 7 uses 85% of the cell size, 12 uses
        // 72%, and 100 or more uses 58%.
        val ratio = when (miss.toString().length) {
            1 -> 0.85f;  2 -> 0.72f;  else -> 0.58f
        }
        tv.apply {
            // Resets any scale left over from an earlier binding of this recycled cell before new
            // text is applied.
            textScaleX = 1f
            text = miss.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * ratio)
            setTextColor(colorMissText)
            textScaleX = uniformScaleX
            setTypeface(null, Typeface.NORMAL)
            background = cellBg(bgColor, darkLeft)
        }
    }

    // ── 底部热/冷行文字：位数越多字号越小 ──────────────────────────
    private fun applyFooterGridText(tv: TextView, text: String, color: Int) {
        tv.apply {
            textScaleX = 1f
            val size = when {
                // Footer text shrinks with digit count but never goes below 6px.
                text.length >= 3 -> (cellTextSizePx * 0.60f).coerceAtLeast(6f)
                text.length == 2 -> (cellTextSizePx * 0.72f).coerceAtLeast(6f)
                else -> cellTextSizePx
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
            this.text = text
            setTextColor(color)
            setTypeface(null, Typeface.BOLD)
            // 仅在文字超出格宽时横向压缩
            val paint = Paint().apply {
                textSize = size
                typeface = Typeface.DEFAULT_BOLD
            }
            val textW = paint.measureText(text)
            val maxW = cellWidthPx * 0.86f
            // Text is squeezed only when it is wider than 86% of the cell. Example: 40px of text
            // in a 30px cell gives 25.8 / 40 = 0.645.
            textScaleX = if (textW > maxW && textW > 0f) maxW / textW else 1f
        }
    }

    // ── 统一字号与粗体，按统一比例横向压缩防溢出 ────────────────
    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        tv.apply {
            // Resets the scale so a factor from applyFooterGridText or clearCell does not stay on
            // a recycled cell.
            textScaleX = 1f
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            this.text = text
            setTextColor(color)
            setTypeface(null, Typeface.BOLD)
            textScaleX = uniformScaleX
        }
    }

    private fun clearCell(tv: TextView) {
        // Leaves the background to the caller, which sets it right after clearing.
        tv.apply { text = ""; textScaleX = 1f; setTypeface(null, Typeface.NORMAL) }
    }

    /**
     * Holds the same views that onCreateViewHolder sized and filled. The layouts array order is
     * the zone index zi used during binding.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo:   TextView       = view.findViewById(R.id.tvIssueNo)
        val layoutDrawn: LinearLayout   = view.findViewById(R.id.layoutDrawn)
        val layouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutZone1),
            view.findViewById(R.id.layoutZone2),
            view.findViewById(R.id.layoutZone3),
            view.findViewById(R.id.layoutZone4)
        )
    }
}
