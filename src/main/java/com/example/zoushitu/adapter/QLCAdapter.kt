/*
 * Draws one row per draw in a lottery trend chart, followed by a hot-number row and a cold-number
 * row. Each row has an issue column, three zones of ten number cells, a sum cell and a span cell.
 * The constructor precomputes one text scale and a miss-count table over all of `data`.
 * `onCreateViewHolder` builds the fixed cell grid once for each holder. Each bind then rewrites
 * the text, colours and backgrounds of every cell, because holders are reused across data rows and
 * the two trailing rows.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.toColorInt
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.QLCActivity
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.QLCItem


/**
 * 七乐彩走势图（方式A）核心适配器
 *
 * 结构：期号列 + 1~30 格子列（10×3）+ 和值 + 跨度
 * 尾部追加两行：🔥热号、❄️冷号
 *
 * 方式A跨度规则：
 *   - 用正码最大值减最小值
 *
 * 字号规则（简洁优雅版）：
 *   - 统一一个字号 cellTextSizePx
 *   - 普通号码与漏号：textScaleX = uniformScaleX（按 "00" 的宽度计算，限制在 0.3~2.0），单/双位数宽度一致
 *   - 冷热行：textScaleX = min(cellWidth*0.86 / 实测宽度, 1.0)，只压缩不拉伸
 */
class QLCAdapter(
    private val data: List<QLCItem>,
    private val hotCold: QLCActivity.HotColdNumbers,
    private val highlights: QLCActivity.ConsecutiveHighlights,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,   // 格子宽度（像素），用于计算scaleX
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val zoneBgColors: IntArray = intArrayOf(
        Color.parseColor("#FFEBEE"),
        Color.parseColor("#E3F2FD"),
        Color.parseColor("#F3E5F5"),
        Color.parseColor("#FFF3E0"),
        Color.parseColor("#E0F2F1")
    ),
    private val hitTextColor: Int = Color.parseColor("#333333"),
    private val rowConsecutiveTextColor: Int = Color.parseColor("#D32F2F"),
    private val colConsecutiveTextColor: Int = Color.parseColor("#1976D2")
) : RecyclerView.Adapter<QLCAdapter.ViewHolder>() {

    companion object {
        private const val TAG = "QLCTrendAdapter"

        /**
         * Taken from QLCActivity so that the adapter and the activity share one palette and zone
         * layout; zone `zi` shows the ten numbers starting at `ZONE_START[zi]`, and the bind
         * methods read `ZONE_COLORS` at indexes 3 and 4.
         */
        val ZONE_COLORS = QLCActivity.ZONE_COLORS
        val ZONE_BG_COLORS = QLCActivity.ZONE_BG_COLORS
        val ZONE_START = QLCActivity.ZONE_START

        private const val COLOR_BORDER = "#CCCCCC"
    }

    /**
     * Thin grey stroke for ordinary cell borders; `colorGridDark` draws the heavier left edge that
     * `cellBg` adds when `darkLeft` is true.
     */
    private val colorGrid = COLOR_BORDER.toColorInt()
    private val colorGridDark = "#333333".toColorInt()
    private val colorHotBg = "#FF6D00".toColorInt()
    private val colorColdBg = "#0288D1".toColorInt()
    private val colorHotLbl = "#D32F2F".toColorInt()
    private val colorColdLbl = "#1976D2".toColorInt()
    private val colorSpecial = Color.WHITE
    private val colorGridSpecialBg = "#FF6D00".toColorInt()
    private val colorGridSpecialTx = Color.WHITE
    private val colorMissText = "#AAAAAA".toColorInt()

    /**
     * ✅ 统一的 scaleX（单/双位数都用它，避免数字宽度不一致）
     * 目标：让数字填满格子（略收一点点，避免贴边），缩放比例限制在 0.3~2.0
     */
    private val uniformScaleX: Float = run {
        // Measured with `DEFAULT_BOLD` because `applyGridText` draws bold text, so the scale fits
        // the glyphs that are actually drawn.
        val paint = android.graphics.Paint().apply {
            textSize = cellTextSizePx
            // 格子字体是加粗的，这里用 BOLD 测量
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
        // 用两位数代表，保证格子里所有普通值都不会超宽
        val w = paint.measureText("00")
        // Example: if "00" measures 20px and a cell is 30px wide, the target is 28.5px and the
        // scale is 1.425; if "00" measured 100px, 0.285 would be raised to 0.30.
        val target = cellWidthPx * 0.95f
        (target / w).coerceIn(0.30f, 2.0f)
    }

    // 漏号计数（方式A：当期出现写0；否则递增；首次未出现写 issueIndex+1）
    private val missCounts: Array<IntArray> = Array(data.size) { IntArray(31) }

    /**
     * Runs once at construction, and `bindData` only reads the result, so the counts reflect
     * `data` as it was when the adapter was built.
     */
    init {
        // A value of -1 means the number has not yet appeared in any earlier issue.
        val lastApp = IntArray(31) { -1 }
        for (i in data.indices) {
            val set = data[i].nums.toSet()
            for (n in 1..30) {
                if (n in set) {
                    missCounts[i][n] = 0
                    lastApp[n] = i
                } else {
                    // Example: a number that is absent in issues 0 and 1, drawn in issue 2 and
                    // absent in issue 3 gets the counts 1, 2, 0, 1.
                    missCounts[i][n] = if (lastApp[n] == -1) i + 1 else i - lastApp[n]
                }
            }
        }
    }

    /**
     * Caches the issue view, the three zone layouts and the sum and span views, so binding never
     * searches the view tree again; the zone cells are reached by child index.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val zoneLayouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutZone1),
            view.findViewById(R.id.layoutZone2),
            view.findViewById(R.id.layoutZone3)
        )
        val tvSum: TextView = view.findViewById(R.id.tvHeZhi)
        val tvSpan: TextView = view.findViewById(R.id.tvKuaDu)
    }

    /**
     * The two extra positions are the hot row (at `data.size`) and the cold row (at `data.size +
     * 1`).
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_qlc_trend, parent, false)

        // Every row gets the same fixed pixel height, and the auto-size limits below are derived
        // from it.
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx
        )

        // 期号列
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                // A fixed width with zero weight keeps the issue column out of the weighted split
                // used by the zones, the sum and the span.
                width = issueColumnWidthPx
                weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER

            // Auto-sizes the issue text between 6px and 85% of the row height, with a floor of
            // 8px, in 1px steps.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this,
                6,
                (rowHeightPx * 0.85f).toInt().coerceAtLeast(8),
                1,
                TypedValue.COMPLEX_UNIT_PX
            )
        }

        val ctx = parent.context
        val layouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutZone1),
            view.findViewById<LinearLayout>(R.id.layoutZone2),
            view.findViewById<LinearLayout>(R.id.layoutZone3)
        )

        // Each zone has weight 10 to match its ten weight-1 cells, and the sum and span cells have
        // weight 2 each, so all cells in the row share one proportional grid.
        for (zi in 0..2) {
            val layout = layouts[zi]
            (layout.layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                weight = 10f
            }
            with(layout) {
                // Whatever the inflated layout put inside the zone is replaced by exactly ten
                // cells; the bind methods expect child indexes 0..9 and skip any child that is not
                // a TextView.
                removeAllViews()
                val bg = zoneBgColors[zi]
                repeat(10) { addView(createCell(ctx, bg)) }
            }
        }

        view.findViewById<TextView>(R.id.tvHeZhi).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                weight = 2f
            }
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            // Reads `zoneBgColors[3]`, and the span cell reads index 4, so a custom colour array
            // needs at least five entries.
            background = borderBg(zoneBgColors[3])

            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this,
                6,
                (rowHeightPx * 0.72f).toInt().coerceAtLeast(8),
                1,
                TypedValue.COMPLEX_UNIT_PX
            )
        }

        view.findViewById<TextView>(R.id.tvKuaDu).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                weight = 2f
            }
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(zoneBgColors[4])

            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this,
                6,
                (rowHeightPx * 0.72f).toInt().coerceAtLeast(8),
                1,
                TypedValue.COMPLEX_UNIT_PX
            )
        }

        return ViewHolder(view)
    }

    /**
     * Builds one number cell with weight 1 and no padding, so that the text scale, not the
     * padding, controls how much of the cell the digits fill.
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
     * A plain filled rectangle with a 1px border and no dark left edge; used for the initial
     * backgrounds and for the sum and span cells of the hot and cold rows.
     */
    private fun borderBg(bg: Int) = android.graphics.drawable.GradientDrawable().apply {
        setColor(bg)
        setStroke(1, COLOR_BORDER.toColorInt())
    }

    /**
     * Data rows come first; the position right after the last draw is the hot row, and anything
     * beyond it is the cold row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindData(holder, position)
            position == data.size -> bindHotCold(holder, isHot = true)
            else -> bindHotCold(holder, isHot = false)
        }
    }

    /**
     * Every property that `bindHotCold` changes is reset here, because the holder may last have
     * shown a hot or cold row.
     */
    private fun bindData(holder: ViewHolder, dataIndex: Int) {
        val item = data[dataIndex]
        val specialNum = item.specialBall

        // 1. 期号列：显示期号末两位
        holder.tvIssue.apply {
            // Example: issue "X123" shows "23", and "X100" becomes "00", then "", then "0".
            text = item.issue.takeLast(2).trimStart('0').ifEmpty { "0" }
            setTextColor("#333333".toColorInt())
            setTypeface(null, Typeface.NORMAL)
            setBackgroundColor(Color.WHITE)
            setSafeForeground(android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, "#AAAAAA".toColorInt())
            })
        }

        // 构建当期开奖号码集合，方便快速判断
        val hitSet = item.nums.toSet()

        // 2. 格子：1~30
        for (zi in 0..2) {
            val layout = holder.zoneLayouts[zi]
            val zoneBg = zoneBgColors[zi]
            // The cell at index `pos` in zone `zi` stands for the number `start + pos`.
            val start = ZONE_START[zi]

            repeat(10) { pos ->
                val tv = layout.getChildAt(pos) as? TextView ?: return@repeat
                val isFirst = (pos == 0)
                val num = start + pos

                if (num in hitSet) {
                    // 命中
                    if (num == specialNum && specialNum > 0) {
                        // The special ball gets its own colours only when it is among this issue's
                        // numbers and is greater than zero.
                        applyGridText(tv, num.toString(), colorGridSpecialTx)
                        tv.background = cellBg(colorGridSpecialBg, isFirst)
                    } else {
                        // The highlight sets are keyed by a (row index, number) pair, so the
                        // adapter row index must match the index the activity used when it built
                        // them.
                        val key = dataIndex to num
                        val isRow = key in highlights.rowHighlights
                        val isCol = key in highlights.colHighlights

                        // A number that is consecutive in both a row and a column uses the row
                        // colour, because the row branch is tested first.
                        val textColor = when {
                            isRow && isCol -> rowConsecutiveTextColor
                            isRow -> rowConsecutiveTextColor
                            isCol -> colConsecutiveTextColor
                            else -> hitTextColor
                        }

                        applyGridText(tv, num.toString(), textColor)
                        tv.background = cellBg(zoneBg, isFirst)
                    }
                } else {
                    // 未命中
                    if (showMissCount) {
                        // `missCounts` is indexed directly by the number, so each number shown in
                        // a cell must fall within 0..30.
                        applyMissText(tv, missCounts[dataIndex][num].toString())
                    } else {
                        clearCell(tv)
                    }
                    // The background is set in both branches so a recycled cell never keeps the
                    // fill of an earlier hit or hot cell.
                    tv.background = cellBg(zoneBg, isFirst)
                }
            }
        }

        // 3. 和值
        val sum = item.nums.sum()
        holder.tvSum.apply {
            text = sum.toString()
            setTextColor(ZONE_COLORS[3])
            setTypeface(null, Typeface.BOLD)
            // White fill with a dark left edge, which sets the sum and span columns apart from the
            // number grid.
            background = cellBg(Color.WHITE, darkLeft = true)
        }

        // 4. 跨度：方式A：用正码最大值 - 最小值
        val maxN = item.nums.maxOrNull() ?: 0
        val minN = item.nums.minOrNull() ?: 0
        // Example: the numbers [3, 8, 27] give a span of 27 − 3 = 24; an empty list gives 0 − 0 =
        // 0.
        val span = maxN - minN
        holder.tvSpan.apply {
            text = span.toString()
            setTextColor(ZONE_COLORS[4])
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, darkLeft = true)
        }
    }

    /**
     * Fills the two summary rows from `hotCold`; the issue column shows a one-character label in
     * place of an issue number.
     */
    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        val lblBg = "#FFF8E1".toColorInt()
        val bg = if (isHot) colorHotBg else colorColdBg
        val lblTx = if (isHot) colorHotLbl else colorColdLbl

        holder.tvIssue.apply {
            text = if (isHot) "热" else "冷"
            setTextColor(lblTx)
            setTypeface(null, Typeface.BOLD)
            setBackgroundColor(lblBg)
            setSafeForeground(android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, "#AAAAAA".toColorInt())
            })
        }

        // Each list is read by number (`nums[num]` is that number's count), so index 0 is unused.
        val nums = if (isHot) hotCold.hotNums else hotCold.coldNums

        for (zi in 0..2) {
            val layout = holder.zoneLayouts[zi]
            val zoneBg = zoneBgColors[zi]
            val start = ZONE_START[zi]

            repeat(10) { pos ->
                val tv = layout.getChildAt(pos) as? TextView ?: return@repeat
                val num = start + pos
                val isFirst = (pos == 0)

                // Any number with no entry in the list is treated as a count of 0 and not as an
                // error.
                val count = if (num >= 1 && num < nums.size) nums[num] else 0

                if (count > 0) {
                    applyHotColdGridText(tv, count.toString(), colorSpecial)
                    tv.background = cellBg(bg, isFirst)
                } else {
                    // A zero count is still written, in grey on the zone background, so that every
                    // cell in the row shows a value.
                    applyHotColdGridText(tv, "0", colorMissText)
                    tv.background = cellBg(zoneBg, isFirst)
                }
            }
        }

        // 和值
        val sum = if (isHot) hotCold.hotSum else hotCold.coldSum
        holder.tvSum.apply {
            text = sum.toString()
            setTextColor(colorSpecial)
            setTypeface(null, Typeface.BOLD)
            // `borderBg` has no dark left edge, unlike the data rows, where `cellBg` is called
            // with `darkLeft = true`.
            background = borderBg(bg)
        }

        // 跨度
        val span = if (isHot) hotCold.hotSpan else hotCold.coldSpan
        holder.tvSpan.apply {
            text = span.toString()
            setTextColor(colorSpecial)
            setTypeface(null, Typeface.BOLD)
            background = borderBg(bg)
        }
    }

    // ========== 简洁优雅版字号规则：统一字号 + 水平拉伸/压缩 ==========

    private fun applyGridText(tv: TextView, text: String, color: Int) {
        // The scale is reset before the size and text change, and the shared scale is applied
        // after them.
        tv.textScaleX = 1f

        // ✅ 统一字号
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)

        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)

        // ✅ 所有普通值统一宽度（单/双位数一致效果）
        tv.textScaleX = uniformScaleX
    }

    /**
     * Counts of two or more characters are drawn at 72% size (at least 6px); single characters use
     * the full size.
     */
    private fun applyHotColdGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f

        val size = if (text.length >= 2) {
            (cellTextSizePx * 0.72f).coerceAtLeast(6f)
        } else {
            cellTextSizePx
        }

        // Unlike the data rows, this size changes with the text length, so the scale below is
        // measured for each cell.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)

        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)

        val paint = android.graphics.Paint().apply {
            textSize = size
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
        val measuredWidth = paint.measureText(text)
        val targetWidth = cellWidthPx * 0.86f

        // Example: with 20px text the size is 14.4px; if "12" measures 16px and the cell is 15px
        // wide, the target is 12.9px and the scale is about 0.81; text that already fits stays at
        // 1.
        tv.textScaleX = if (measuredWidth > targetWidth && measuredWidth > 0) {
            targetWidth / measuredWidth   // 只压缩不拉伸
        } else {
            1f
        }
    }

    /**
     * Miss counts use 80% of the cell size and normal weight, but the same scale as the hit
     * numbers, so columns of counts and numbers keep the same width.
     */
    private fun applyMissText(tv: TextView, text: String) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.8f)
        tv.text = text
        tv.setTextColor(colorMissText)
        tv.setTypeface(null, Typeface.NORMAL)

        // ✅ 漏号也统一宽度，避免漏号表和号码表错位
        tv.textScaleX = uniformScaleX
    }

    /**
     * Only the text, scale and weight are reset; the size and colour are set again by the next
     * apply call.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * The bind methods pass `isFirst` as `darkLeft`, so the first cell of each zone gets the dark
     * left edge that marks the zone boundary.
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val borderBg = android.graphics.drawable.GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }

        return if (!darkLeft) borderBg else {
            val darkBg = android.graphics.drawable.GradientDrawable().apply {
                setColor(colorGridDark)
            }
            LayerDrawable(arrayOf(darkBg, borderBg)).apply {
                setLayerInset(0, 0, 0, 0, 0)
                // Insetting the bordered layer by 1px on the left lets a 1px stripe of the dark
                // layer show along the left edge.
                setLayerInset(1, 1, 0, 0, 0)
            }
        }
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posting runs the log after the current layout pass, once the adapter is attached.
        rv.post {
            Log.d(TAG, "✅ attached, items=$itemCount, showMiss=$showMissCount")
        }
    }
}
