/*
 * Lays out a scrolling trend chart of three-digit draws: one row per item in data, then a hot row
 * and a cold row built from hotCold. Each row has an issue column, three per-position grids of ten
 * digit cells, the layoutZuXuan grid of ten cells, and sum and span cells. onCreateViewHolder
 * builds this fixed cell structure once per holder. onBindViewHolder then restyles every cell,
 * using bindData for draw rows and bindHotCold for the two footer rows. When showMissCount is set,
 * init fills the miss arrays once, indexed by row position, and bindData reads them.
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
import com.example.zoushitu.activity.FC3DActivity
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.FC3DItem

/**
 * Pixel sizes are supplied by the caller. cellWidthPx is used only to measure text for horizontal
 * scaling and never to size views. onDataChanged runs once after the adapter is attached.
 */
class FC3DAdapter(
    private val data: List<FC3DItem>,
    private val hotCold: FC3DActivity.HotColdNumbers,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<FC3DAdapter.ViewHolder>() {

    /**
     * Indices 0 to 3 of both color arrays style the four grids, 4 styles the sum cell and 5 styles
     * the span cell, so each array needs at least six entries.
     */
    companion object {
        val ZONE_COLORS = FC3DActivity.ZONE_COLORS
        val ZONE_BG_COLORS = FC3DActivity.ZONE_BG_COLORS
        private const val TAG = "FC3DTrendAdapter"
        private const val COLOR_BORDER = "#CCCCCC"
    }

    /**
     * colorGrid is the 1px cell stroke in cellBg, and colorGridDark shows as a 1px strip on the
     * left edge of cells marked darkLeft.
     */
    private val colorGrid = Color.parseColor(COLOR_BORDER)
    private val colorGridDark = Color.parseColor("#333333")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLbl = Color.parseColor("#D32F2F")
    private val colorColdLbl = Color.parseColor("#1976D2")
    /**
     * Text color for nonzero footer counts and for the footer sum and span, drawn on the hot or
     * cold label color.
     */
    private val colorSpecial = Color.WHITE
    // 重复同号：红色背景 + 白色数字
    private val colorDuplicateBg = Color.parseColor("#D32F2F")
    private val colorDuplicateText = Color.WHITE
    // 遗漏次数颜色
    private val colorMissPos = Color.parseColor("#BBBBBB")  // 位置遗漏(0-9) - 浅灰
    private val colorMissDist = Color.parseColor("#CCCCCC")  // 组选遗漏 - 更浅的浅灰

    // 主区数字统一横向缩放：最小0.3，最大2.0
    private val uniformScaleX: Float = Paint().run { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD; (cellWidthPx * 0.95f / measureText("0")).coerceIn(0.3f, 2.0f) }

    // 遗漏值缓存：posMiss[位置列0-2][期索引][数字0-9]，distMiss[期索引][数字0-9]
    private val posMiss = Array(3) { Array(data.size) { IntArray(10) } }
    /**
     * Both arrays are sized from data when the adapter is built, so changes to the list after
     * construction are not reflected and may go out of range.
     */
    private val distMiss = Array(data.size) { IntArray(10) }

    init {
        if (showMissCount) {
            computeMissCounts()
        }
    }

    /**
     * Each count runs down the list in order. It is reset to 0 on a hit and grows by one on every
     * other row, so the first row already shows 1 for a digit it lacks.
     */
    private fun computeMissCounts() {
        for (col in 0..2) {
            for (num in 0..9) {
                var miss = 0
                for (i in data.indices) {
                    // A draw with fewer than three numbers yields -1 here, which matches no digit,
                    // so the count keeps growing for that position.
                    val actual = data[i].nums.getOrNull(col) ?: -1
                    // Example for position 0 with rows 3, 5, 3: digit 3 gets 0, 1, 0 and digit 7
                    // gets 1, 2, 3.
                    if (actual == num) miss = 0 else miss++
                    posMiss[col][i][num] = miss
                }
            }
        }
        for (num in 0..9) {
            var miss = 0
            for (i in data.indices) {
                // Position is ignored here. For nums 3, 3, 5 both 3 and 5 reset to 0, and the
                // count for 3 is not affected by the repeat.
                val hit = data[i].nums.contains(num)
                if (hit) miss = 0 else miss++
                distMiss[i][num] = miss
            }
        }
    }

    /**
     * The order of gridLayouts is the zone index used by both bind methods, and inside each layout
     * the child index equals the digit.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val gridLayouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layout1),
            view.findViewById(R.id.layout2),
            view.findViewById(R.id.layout3),
            view.findViewById(R.id.layoutZuXuan)
        )
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
    }

    /**
     * Two extra rows follow the draws: position data.size is the hot row and data.size + 1 is the
     * cold row. An empty list still shows both.
     */
    override fun getItemCount() = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_fc3d, parent, false)
        // Every row has the same fixed height, which the text size limits in the footer and
        // sum/span cells are derived from.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )
        // 期号列：固定宽度
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                // A weight of 0 keeps the issue column at its exact width. The remaining width is
                // split by weight: 10 for each of the four grids and 2 each for sum and span, 44
                // in all.
                width = issueColumnWidthPx
                weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }
        val ctx = parent.context
        val layouts = arrayOf<LinearLayout>(
            view.findViewById(R.id.layout1),
            view.findViewById(R.id.layout2),
            view.findViewById(R.id.layout3),
            view.findViewById(R.id.layoutZuXuan)
        )
        var bgIdx = 0
        for (rowLayout in layouts) {
            (rowLayout.layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                weight = 10f
            }
            // Clearing before adding guarantees exactly ten cells, so getChildAt(d) in the bind
            // methods finds the cell for digit d.
            rowLayout.removeAllViews()
            val bg = ZONE_BG_COLORS[bgIdx]
            repeat(10) { rowLayout.addView(createCell(ctx, bg)) }
            bgIdx++
        }
        view.findViewById<TextView>(R.id.tvSum).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                weight = 2f
            }
            gravity = Gravity.CENTER
            setMaxLines(1)
            setSingleLine(true)
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(ZONE_BG_COLORS[4])
            // Sum and span shrink their text automatically from 6px up to 72% of row height, with
            // a ceiling of at least 8px, in 1px steps. For example, a 40px row gives a maximum of
            // 28px.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6,
                (rowHeightPx * 0.72f).toInt().coerceAtLeast(8),
                1, TypedValue.COMPLEX_UNIT_PX
            )
        }
        view.findViewById<TextView>(R.id.tvSpan).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                weight = 2f
            }
            gravity = Gravity.CENTER
            setMaxLines(1)
            setSingleLine(true)
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(ZONE_BG_COLORS[5])
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6,
                (rowHeightPx * 0.72f).toInt().coerceAtLeast(8),
                1, TypedValue.COMPLEX_UNIT_PX
            )
        }
        return ViewHolder(view)
    }

    /**
     * Each cell takes an equal tenth of its grid by weight. Its text, color and background are
     * replaced on every bind.
     */
    private fun createCell(ctx: Context, bg: Int): TextView {
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            setMaxLines(1)
            setSingleLine(true)
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(bg)
        }
    }

    private fun borderBg(bg: Int): GradientDrawable = GradientDrawable().apply {
        setColor(bg)
        setStroke(1, Color.parseColor(COLOR_BORDER))
    }

    private fun duplicateCircleBg(): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(colorDuplicateBg)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A position at or beyond data.size can only be one of the two footer rows, so the final
        // else is the cold row.
        if (position < data.size) {
            bindData(holder, data[position], position)
        } else if (position == data.size) {
            bindHotCold(holder, true)
        } else {
            bindHotCold(holder, false)
        }
    }

    private fun bindData(holder: ViewHolder, item: FC3DItem, rowIdx: Int) {
        // 期号字号比格子字号小1dp
        val shrinkDp2px = holder.itemView.context.resources.displayMetrics.density * 1f
        val sideTextSize = (cellTextSizePx - shrinkDp2px).coerceAtLeast(6f)

        // 期号：只显示后两位，去掉前导零，使用系统默认字体
        holder.tvIssue.apply {
            // An issue ending in 07 shows as 7. One ending in 00 trims to empty, so the next line
            // shows 0.
            val shortIssue = item.issue.takeLast(2).trimStart('0')
            text = if (shortIssue.isEmpty()) "0" else shortIssue
            setTextColor(Color.parseColor("#333333"))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sideTextSize)
            setTypeface(null, Typeface.NORMAL)
            setBackgroundColor(Color.WHITE)
            // The border is passed to setSafeForeground as a stroke-only drawable with a
            // transparent fill, while the background stays a plain color.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // 算重复次数
        val counts = IntArray(10)
        // For nums 3, 3, 5, counts[3] is 2 and counts[5] is 1. Values outside 0 to 9 are skipped,
        // which keeps indexing in range.
        for (d in item.nums) { if (d in 0..9) counts[d]++ }

        // 开奖中出现过的数字
        val posDigits = mutableSetOf<Int>()
        for (d in item.nums) { if (d in 0..9) posDigits.add(d) }

        for (zone in 0..3) {
            val zoneBg = ZONE_BG_COLORS[zone]
            val zoneFg = ZONE_COLORS[zone]

            for (d in 0..9) {
                val cell = holder.gridLayouts[zone].getChildAt(d) as? TextView ?: continue
                // The first cell of each grid gets the dark left strip from cellBg, which marks
                // the boundary between grids.
                val isLeft = (d == 0)

                when (zone) {
                    0, 1, 2 -> {
                        // A missing number gives -1, so no cell in that grid is marked as hit.
                        val target = item.nums.getOrNull(zone) ?: -1
                        if (d == target) {
                            // 正常命中：显示数字和标记
                            applyMainGridText(cell, d.toString(), zoneFg)
                            // Holders are reused, so the tag is set on every path, and non-hit
                            // cells clear it to drop a previous row's value.
                            cell.tag = "hit"
                        } else {
                            // 未命中：根据开关显示连续未命中期数，不显示则留白
                            val num = if (showMissCount) posMiss[zone][rowIdx][d] else 0
                            if (showMissCount && num > 0) {
                                applyMissText(cell, num.toString(), colorMissPos)
                            } else {
                                clearCell(cell)
                            }
                            cell.tag = null
                        }
                        // The background is reset on each bind because a recycled cell may still
                        // hold a footer label color or the duplicate circle.
                        cell.background = cellBg(zoneBg, isLeft)
                    }
                    3 -> {
                        // 组选逻辑：重复同号用红色圆形背景 + 白色数字
                        if (d in posDigits) {
                            // 该号码在开奖中出现过
                            if (counts[d] > 1) {
                                // 重复号码：红色圆形背景 + 白色数字
                                applyMainGridText(cell, d.toString(), colorDuplicateText)
                                // A repeated digit is drawn once in this grid, in white.
                                cell.tag = "hit"
                                // The oval replaces the bordered rectangle, so this cell shows
                                // neither the grid stroke nor the dark left strip.
                                cell.background = duplicateCircleBg()
                            } else {
                                // 单次出现
                                applyMainGridText(cell, d.toString(), zoneFg)
                                cell.tag = "hit"
                                cell.background = cellBg(zoneBg, isLeft)
                            }
                        } else {
                            // 未命中：根据开关显示连续未命中期数，不显示则留白
                            val num = if (showMissCount) distMiss[rowIdx][d] else 0
                            if (showMissCount && num > 0) {
                                applyMissText(cell, num.toString(), colorMissDist)
                            } else {
                                clearCell(cell)
                            }
                            cell.tag = null
                            cell.background = cellBg(zoneBg, isLeft)
                        }
                    }
                }
            }
        }

        // 合计 + 跨度
        val sum = item.nums.sum()
        // For nums 3, 3, 5 the sum is 11 and the span is 5 - 3 = 2. Empty nums give 0 for both
        // because max and min fall back to 0.
        holder.tvSum.apply {
            text = sum.toString()
            setTextColor(ZONE_COLORS[4])
            setTypeface(null, Typeface.BOLD)
            // In draw rows, sum and span use a white cell with the dark left strip, replacing the
            // zone-colored background set at creation.
            background = cellBg(Color.WHITE, true)
        }

        val mx = item.nums.maxOrNull() ?: 0
        val mn = item.nums.minOrNull() ?: 0
        val span = mx - mn
        holder.tvSpan.apply {
            text = span.toString()
            setTextColor(ZONE_COLORS[5])
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, true)
        }
    }

    /**
     * Shows one stored count per cell from hotCold, rather than per-row data. Hot rows use the
     * orange and red colors, and cold rows use the blue colors.
     */
    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        val bg = Color.parseColor("#FFF8E1")
        val labelBg = if (isHot) colorHotBg else colorColdBg
        val textColor = if (isHot) colorHotLbl else colorColdLbl

        holder.tvIssue.apply {
            text = if (isHot) "热" else "冷"
            // The label uses the full cell text size, while draw rows use a size 1dp smaller.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            setTextColor(textColor)
            setTypeface(null, Typeface.BOLD)
            setBackgroundColor(bg)
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        for (zone in 0..3) {
            val zoneBg = ZONE_BG_COLORS[zone]

            for (d in 0..9) {
                val cell = holder.gridLayouts[zone].getChildAt(d) as? TextView ?: continue
                val isLeft = (d == 0)

                val count = when (zone) {
                    // Each array is indexed by digit d, so every per-position array and the
                    // layoutZuXuan array need ten entries.
                    0 -> (if (isHot) hotCold.hotPos[0] else hotCold.coldPos[0])[d]
                    1 -> (if (isHot) hotCold.hotPos[1] else hotCold.coldPos[1])[d]
                    2 -> (if (isHot) hotCold.hotPos[2] else hotCold.coldPos[2])[d]
                    3 -> (if (isHot) hotCold.hotZuXuan else hotCold.coldZuXuan)[d]
                    else -> 0
                }

                // A nonzero count is white on the label color. Zero shows as 0 in cold blue on the
                // zone color, so empty cells still read as a value.
                if (count > 0) {
                    applyFooterGridText(cell, count.toString(), colorSpecial)
                    cell.tag = null
                    cell.background = cellBg(labelBg, isLeft)
                } else {
                    // 无数据：显示"0"（使用冷色文字，区域底色）
                    applyFooterGridText(cell, "0", colorColdBg)
                    cell.tag = null
                    cell.background = cellBg(zoneBg, isLeft)
                }
            }
        }

        val sum = if (isHot) hotCold.hotSum else hotCold.coldSum
        holder.tvSum.apply {
            text = sum.toString()
            setTextColor(colorSpecial)
            setTypeface(null, Typeface.BOLD)
            background = borderBg(labelBg)
        }

        val span = if (isHot) hotCold.hotSpan else hotCold.coldSpan
        holder.tvSpan.apply {
            text = span.toString()
            setTextColor(colorSpecial)
            setTypeface(null, Typeface.BOLD)
            background = borderBg(labelBg)
        }
    }

    private fun applyMainGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /**
     * Longer footer numbers get smaller text. The size is the smaller of a fraction of cell text
     * size and a fraction of row height, and never below 6px.
     */
    private fun applyFooterGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        // Empty text is treated as length 1, so it gets the single-character size and scale.
        val textLength = text.length.coerceAtLeast(1)
        val maxTextSizeRatio = when (textLength) {
            1 -> 1.00f; 2 -> 0.74f; 3 -> 0.60f; else -> 0.50f
        }
        val maxTextSizeByHeight = when (textLength) {
            1 -> 0.78f; 2 -> 0.62f; 3 -> 0.54f; else -> 0.48f
        }
        // Example: 30px cell text and a 40px row with text 12 gives min(22.2, 24.8) = 22.2px.
        val footerTextSize = minOf(
            cellTextSizePx * maxTextSizeRatio,
            rowHeightPx * maxTextSizeByHeight
        ).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, footerTextSize)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, if (textLength == 1) Typeface.BOLD else Typeface.NORMAL)

        val maxTextWidthRatio = when (textLength) {
            1 -> 0.95f; 2 -> 0.78f; 3 -> 0.66f; else -> 0.56f
        }
        val maxTextWidthPx = cellWidthPx * maxTextWidthRatio
        // The paint mirrors the typeface chosen above so the measured width matches what the
        // TextView draws.
        val paint = Paint().apply {
            textSize = footerTextSize
            typeface = if (textLength == 1) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        val measuredWidth = paint.measureText(text)
        // Single characters share uniformScaleX with main digits. Longer text is squeezed only
        // when wider than its share of the cell, with a floor of 0.58. A zero width keeps 1 and
        // avoids dividing by zero.
        tv.textScaleX = when {
            textLength == 1 -> uniformScaleX
            measuredWidth <= maxTextWidthPx || measuredWidth <= 0f -> 1f
            else -> (maxTextWidthPx / measuredWidth).coerceIn(0.58f, 1f)
        }
    }

    // 遗漏值显示模式：小号字体
    private fun applyMissText(tv: TextView, text: String, color: Int) {
        // The scale is reset first so leftover scaling from an earlier bind does not carry over
        // when this text is drawn.
        tv.textScaleX = 1f
        val textLength = text.length
        val maxSizeRatio = when (textLength) {
            1 -> 0.55f; 2 -> 0.45f; 3 -> 0.36f; else -> 0.30f
        }
        // Example: 30px cell text with miss text 12 gives 13.5px.
        val size = (cellTextSizePx * maxSizeRatio).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.NORMAL)

        val paint = Paint().apply { textSize = size }
        val w = paint.measureText(text)
        val maxW = cellWidthPx * 0.85f
        // Text wider than 85% of the cell is squeezed to fit, with no lower bound. Narrower text
        // keeps its natural width.
        tv.textScaleX = if (w > maxW && w > 0f) (maxW / w) else 1f
    }

    /**
     * Size and color are left as they are. Every later apply call sets both again before showing
     * text.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * Without darkLeft, this is a bordered fill. With it, a full dark layer sits under the
     * bordered fill, which is inset 1px from the left, so a 1px dark strip shows on the left edge.
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val mainBg = GradientDrawable().apply {
            setColor(fill);
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return mainBg
        val darkLayer = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(darkLayer, mainBg)).apply {
            setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
        }
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // post runs the callback after attachment returns, on a later pass of the main thread. The
        // logged count includes the two footer rows.
        rv.post {
            onDataChanged()
            Log.d(TAG, "✅ attached, items=${itemCount}")
        }
    }
}
