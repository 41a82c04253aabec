/*
 * Draws a trend grid in a RecyclerView: one row per PlData record, then a hot row and a cold row
 * of statistics. The constructor works out everything up front from the data list: a miss map (how
 * many rows since each digit last appeared at each of five positions), per-position digit counts,
 * and one horizontal scale for hit digits. Binding only reads these values. onCreateViewHolder
 * builds each row once, with fixed column widths and ten cells per position. onBindViewHolder
 * picks bindDataRow or bindSpecialRow by position, and both restyle every cell so a recycled row
 * keeps no old state.
 */
package com.example.zoushitu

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
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.PlData

/**
 * 排列5走势图适配器
 *
 * 每行包含期号、5位数字格、和值、跨度；数据行之后追加热、冷两行统计行。
 */
class Pl5Adapter(
    private val data: List<PlData>,
    private val hotDigits: IntArray,
    private val coldDigits: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val sumSpanColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<Pl5Adapter.ViewHolder>() {

    // ===== 颜色配置 =====
    private val colorHotBg    = "#FF6D00".toColorInt()
    private val colorColdBg   = "#0288D1".toColorInt()
    private val colorHotLabel = "#D32F2F".toColorInt()
    private val colorColdLabel= "#1976D2".toColorInt()
    private val colorHotColdText = Color.WHITE

    companion object {
        const val COLOR_BLUE_BG  = "#E3F2FD"
        const val COLOR_WHITE_BG = "#FFFFFF"
        private const val TAG = "PlTrendAdapter"
        /**
         * Indexed by position 0..4 in the same order as ViewHolder.layouts; hit digits use this
         * color for their text, and POSITION_BG_COLORS gives each position group its alternating
         * white or blue cell fill.
         */
        val POSITION_COLORS = arrayOf(
            "#D32F2F".toColorInt(),
            "#1976D2".toColorInt(),
            "#388E3C".toColorInt(),
            "#F57C00".toColorInt(),
            "#7B1FA2".toColorInt()
        )
        val POSITION_BG_COLORS = arrayOf(
            "#FFFFFF".toColorInt(),
            "#E3F2FD".toColorInt(),
            "#FFFFFF".toColorInt(),
            "#E3F2FD".toColorInt(),
            "#FFFFFF".toColorInt()
        )
    }

    private val colorGrid     = "#CCCCCC".toColorInt()
    private val colorGridDark = "#333333".toColorInt()

    /**
     * Indexed [row][position][digit] and built once at construction; it is empty when data is
     * empty, which is why its readers guard the row index.
     */
    private val missMap: Array<Array<IntArray>> = computeMissMap()

    // 命中数字的统一横向缩放：使粗体 "0" 占格宽约 95%
    private val uniformScaleX: Float = run {
        // Measures a bold "0" at the hit text size; with cellWidthPx 40 and a measured width of
        // 20, the scale is 40*0.95/20 = 1.9, and the result is clamped to 0.3..2.0.
        val p = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        (cellWidthPx * 0.95f / p.measureText("0")).coerceIn(0.3f, 2.0f)
    }

    /**
     * posFreq[pos][num] counts the rows whose digit at pos equals num; the hot row shows these
     * counts. Every PlData.numbers must hold at least five entries.
     */
    private val posFreq: Array<IntArray> = Array(5) { pos ->
        IntArray(10) { num -> data.count { it.numbers[pos] == num } }
    }

    /**
     * Walks the rows in list order and keeps, for each position and digit, the index of the row
     * where it last appeared. A hit gives 0. Otherwise the value is the distance from that last
     * hit, or i+1 if the digit has not appeared yet. Example: digit 3 first hits position 0 at row
     * 1, so rows 0..4 get 1, 0, 1, 2, 3.
     */
    private fun computeMissMap(): Array<Array<IntArray>> {
        if (data.isEmpty()) return emptyArray()
        val n = data.size
        val result = Array(n) { Array(5) { IntArray(10) } }
        // -1 means the digit has not appeared yet at that position.
        val lastHit = Array(5) { IntArray(10) { -1 } }
        for (i in 0 until n) {
            val r = data[i]
            for (pos in 0..4) {
                val actual = r.numbers[pos]
                for (num in 0..9) {
                    if (num == actual) {
                        result[i][pos][num] = 0
                        lastHit[pos][num] = i
                    } else {
                        val last = lastHit[pos][num]
                        result[i][pos][num] = if (last >= 0) (i - last) else (i + 1)
                    }
                }
            }
        }
        return result
    }

    /**
     * Builds a new drawable on every call: a fill with a 1px light grid stroke. With darkLeft, a
     * solid dark layer sits underneath and the cell is inset 1px from the left, so a 1px dark line
     * shows on the left edge.
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val cell = GradientDrawable().apply {
            setColor(fill); setStroke(1, colorGrid)
        }
        if (!darkLeft) return cell
        val leftDark = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(leftDark, cell)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * Index data.size is the hot row and data.size + 1 is the cold row.
     */
    override fun getItemCount(): Int = data.size + 2

    /**
     * The issue, sum and span columns get fixed pixel widths with weight 0. The five position
     * layouts share the remaining width equally.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl5_row, parent, false)

        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx
        )

        view.findViewById<TextView>(R.id.tvIssueNo).also { tv ->
            (tv.layoutParams as LinearLayout.LayoutParams).apply {
                width = issueColumnWidthPx; weight = 0f
            }
            tv.includeFontPadding = false; tv.setPadding(0, 0, 0, 0)
            tv.gravity = Gravity.CENTER
        }
        view.findViewById<TextView>(R.id.tvSum).also { tv ->
            (tv.layoutParams as LinearLayout.LayoutParams).apply {
                width = sumSpanColumnWidthPx; weight = 0f
            }
            tv.includeFontPadding = false; tv.setPadding(0, 0, 0, 0)
            tv.gravity = Gravity.CENTER
        }
        view.findViewById<TextView>(R.id.tvSpan).also { tv ->
            (tv.layoutParams as LinearLayout.LayoutParams).apply {
                width = sumSpanColumnWidthPx; weight = 0f
            }
            tv.includeFontPadding = false; tv.setPadding(0, 0, 0, 0)
            tv.gravity = Gravity.CENTER
        }

        val ctx = parent.context
        arrayOf(
            R.id.layoutWan, R.id.layoutQian, R.id.layoutBai, R.id.layoutShi, R.id.layoutGe
        ).forEach { id ->
            view.findViewById<LinearLayout>(id).also { ll ->
                (ll.layoutParams as LinearLayout.LayoutParams).apply {
                    width = 0; weight = 1f
                }
                // Clears any children from the layout so that child index equals digit; the bind
                // methods rely on this through getChildAt(num).
                ll.removeAllViews()
                repeat(10) { ll.addView(createCell(ctx)) }
            }
        }

        return ViewHolder(view)
    }

    /**
     * Weight 1 with zero width makes all ten cells in a position layout equally wide.
     */
    private fun createCell(ctx: Context): TextView = TextView(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.MATCH_PARENT, 1f
        )
        gravity = Gravity.CENTER
        maxLines = 1; isSingleLine = true
        includeFontPadding = false; setPadding(0, 0, 0, 0)
    }

    /**
     * Positions below data.size are data rows; the two extra indices come from getItemCount.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size ->
                bindDataRow(holder, position, data[position])
            position == data.size ->
                bindSpecialRow(holder, "热", colorHotLabel, hotDigits, colorHotBg, isHot = true)
            else ->
                bindSpecialRow(holder, "冷", colorColdLabel, coldDigits, colorColdBg, isHot = false)
        }
    }

    private fun bindDataRow(holder: ViewHolder, adapterPos: Int, item: PlData) {
        val density = holder.itemView.context.resources.displayMetrics.density
        // Shrinks the text by one dp with a floor of 6px; for example, 36px at density 3 gives
        // 33px.
        val dataTextPx = (cellTextSizePx - 1f * density).coerceAtLeast(6f)

        // 期号
        holder.tvIssueNo.also { tv ->
            val display = item.issueNo.takeLast(2).trimStart('0').ifEmpty { "0" }
            // The issue label is the last two characters with leading zeros removed, or "0" if
            // nothing is left: "05" shows as "5" and "00" as "0".
            fitText(tv, display, "#333333".toColorInt(), dataTextPx, issueColumnWidthPx)
            tv.setTypeface(null, Typeface.NORMAL)
            tv.setBackgroundColor(Color.WHITE)
            // bindSpecialRow sets this foreground border back to null, so a data row reused as a
            // hot or cold row does not keep it.
            tv.setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT); setStroke(1, "#AAAAAA".toColorInt())
            })
        }

        // 5位数字格
        for (pos in 0..4) {
            val layout      = holder.layouts[pos]
            val actualNum   = item.numbers[pos]
            val baseColor   = POSITION_BG_COLORS[pos]

            for (num in 0..9) {
                // Any child that is missing or is not a TextView is skipped and keeps its old
                // styling.
                val cell     = layout.getChildAt(num) as? TextView ?: continue
                val isLeftmost = (num == 0)

                val isHit = (num == actualNum)

                if (isHit) {
                    // Hit cells get the full text size, bold type, the position's color and the
                    // shared uniformScaleX, so every hit digit has the same width.
                    cell.textScaleX = 1.0f
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    cell.text = num.toString()
                    cell.setTextColor(POSITION_COLORS[pos])
                    cell.setTypeface(null, Typeface.BOLD)
                    cell.textScaleX = uniformScaleX
                    cell.tag = "hit"
                    cell.background = cellBg(baseColor, isLeftmost)
                } else {

                    if (showMissCount) {
                        // missMap has one entry per data row, so this check only fails when the
                        // map is empty.
                        if (adapterPos < missMap.size) {
                            val m = missMap[adapterPos][pos][num]
                            val mStr = m.toString()
                            val len = mStr.length
                            // 遗漏值位数越多，字号越小
                            val ratio = when (len) {
                                // Longer miss values get smaller text; a miss of 12 has two digits
                                // and is drawn at half of cellTextSizePx.
                                1 -> 0.68f; 2 -> 0.50f; 3 -> 0.38f; else -> 0.30f
                            }
                            cell.text = mStr
                            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * ratio)
                            cell.setTextColor("#CCCCCC".toColorInt())
                            cell.setTypeface(null, Typeface.NORMAL)
                            cell.textScaleX = 1.0f
                        } else {
                            cell.text = ""
                            cell.textScaleX = 1.0f
                        }
                    } else {
                        cell.text = ""
                        cell.textScaleX = 1.0f
                    }

                    // Applied to every non-hit cell, so a recycled cell that was a bold hit is
                    // cleared of its typeface and tag.
                    cell.setTypeface(null, Typeface.NORMAL)
                    cell.tag = null
                    cell.background = cellBg(baseColor, isLeftmost)
                }
            }
        }

        // 和值、跨度
        val nums    = item.numbers
        // For numbers [3,8,1,5,0], sum is 17 and span is 8-0 = 8; span falls back to 0 when
        // numbers is empty.
        val sum     = nums.sum()
        val span    = (nums.maxOrNull() ?: 0) - (nums.minOrNull() ?: 0)

        // The sum goes through fitText and may be narrowed. The span below is set directly in bold
        // at full size, with no width check.
        holder.tvSum.also { tv ->
            fitText(tv, sum.toString(), "#FF6D00".toColorInt(), cellTextSizePx * 0.85f, sumSpanColumnWidthPx)
            tv.background = cellBg(Color.WHITE, darkLeft = true)
        }
        holder.tvSpan.also { tv ->
            tv.text = span.toString()
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor("#FF9800".toColorInt())
            tv.setTypeface(null, Typeface.BOLD)
            tv.background = cellBg(Color.WHITE, darkLeft = true)
        }
    }

    /**
     * Shared by the hot and cold rows. freqDigits holds one marked digit per position, and the
     * marked cell gets highlightBg with white count text.
     */
    private fun bindSpecialRow(
        holder: ViewHolder, label: String, labelColor: Int,
        freqDigits: IntArray, highlightBg: Int, isHot: Boolean
    ) {
        val lightYellow = "#FFF8E1".toColorInt()
        val density = holder.itemView.context.resources.displayMetrics.density
        val specialTextPx = (cellTextSizePx - 1f * density).coerceAtLeast(6f)
        val countTextColor = if (isHot) "#FF6D00".toColorInt() else "#0288D1".toColorInt()
        // This is -1 when data is empty, and the cold row then shows 0 in every cell.
        val lastIdx = data.size - 1

        holder.tvIssueNo.also { tv ->
            tv.textScaleX = 1f
            tv.text = label
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, specialTextPx)
            tv.setTextColor(labelColor)
            tv.setTypeface(null, Typeface.BOLD)
            tv.background = cellBg(lightYellow, darkLeft = false)
            tv.setSafeForeground(null)
        }

        for (pos in 0..4) {
            val layout    = holder.layouts[pos]
            val baseColor = POSITION_BG_COLORS[pos]
            for (num in 0..9) {
                val cell       = layout.getChildAt(num) as? TextView ?: continue
                val isLeftmost = (num == 0)
                // getOrNull leaves a position unmarked if freqDigits has no entry for it.
                val isMarked   = freqDigits.getOrNull(pos) == num
                cell.background = cellBg(if (isMarked) highlightBg else baseColor, isLeftmost)
                // 热行显示各位出现次数，冷行显示最新一期的遗漏值
                val count = if (isHot) posFreq[pos][num]
                else if (lastIdx >= 0) missMap[lastIdx][pos][num] else 0
                applyCountText(cell, count, if (isMarked) colorHotColdText else countTextColor)
                cell.tag = null
            }
        }

        // The sum and span columns show no text in the statistics rows; only their backgrounds
        // change.
        holder.tvSum.apply  { text = ""; background = cellBg(lightYellow, darkLeft = true) }
        holder.tvSpan.apply { text = ""; background = cellBg(lightYellow, darkLeft = true) }
    }

    /**
     * 热冷行计数文字：两位及以上用较小字号，超出格宽 88% 时按比例压缩 textScaleX
     */
    private fun applyCountText(cell: TextView, count: Int, color: Int) {
        // The scale is reset before measuring so an earlier compression does not carry over.
        cell.textScaleX = 1.0f
        val numStr = count.toString()

        val textSize = if (count >= 10) (cellTextSizePx * 0.72f).coerceAtLeast(6f)
        else (cellTextSizePx * 0.88f).coerceAtLeast(6f)
        cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

        cell.text = numStr
        cell.setTextColor(color)
        cell.setTypeface(null, Typeface.BOLD)

        // 宽度保护
        val measurePaint = Paint()
        measurePaint.textSize = textSize
        val measuredW = measurePaint.measureText(numStr)
        val availW = cellWidthPx * 0.88f
        // A plain Paint at the same size measures the text. If the width is over 88% of the cell,
        // the text is scaled to fit; for example, an available width of 35.2 and a measured 44
        // give 0.8.
        cell.textScaleX = if (measuredW > availW && measuredW > 0f) availW / measuredW else 1f
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // post runs the callback later on the view's message queue rather than during attach, and
        // it runs once each time the adapter is attached.
        rv.post {
            onDataChanged()
            Log.d(TAG, "✅ Adapter attached, items=$itemCount")
        }
    }

    /**
     * Only ever narrows text, never widens it. With a 60px column the limit is 51, so a measured
     * width of 68 gives a textScaleX of 0.75.
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, colWidthPx: Int) {
        tv.textScaleX = 1.0f; tv.text = text; tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val paint = Paint().apply { textSize = sizePx }
        val measured = paint.measureText(text)
        if (measured > colWidthPx * 0.85f && measured > 0f)
            tv.textScaleX = (colWidthPx * 0.85f) / measured
    }

    /**
     * Looks up the row's views once; the order of layouts is the position index used by the bind
     * methods and POSITION_COLORS.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val layouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutWan),
            view.findViewById(R.id.layoutQian),
            view.findViewById(R.id.layoutBai),
            view.findViewById(R.id.layoutShi),
            view.findViewById(R.id.layoutGe)
        )
        val tvSum:  TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
    }
}
