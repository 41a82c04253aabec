/*
 * Renders draw history as a fixed-column grid of an issue label, seven drawn numbers, the red-ball
 * sum, twelve range cells and ten tail cells, followed by a hot row and a cold row. At
 * construction it sums each row's reds, maps each sum to a range index and a tail digit through
 * Style7OverlayView, and builds per-column miss matrices. onCreateViewHolder builds every cell
 * child once and sets the column weights. The bind methods then restyle every cell on each bind,
 * because holders are recycled between data rows and the two summary rows. The highlight sets and
 * the hot and cold inputs only decide what each cell shows and what colour it gets.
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
import com.example.zoushitu.view.Style7OverlayView

/**
 * 风格 7：网格。
 *   行首(期号) | 7 个开奖 | 和 | 12 区间 | 10 尾数
 *   最后 2 行：热 / 冷。
 */
class SSQStyle7Adapter(
    private val data: List<SSQItem>,
    // 开奖格高亮 (row, col)
    private val drawnRowHighlights: Set<Pair<Int, Int>>,
    private val drawnColHighlights: Set<Pair<Int, Int>>,
    private val drawnHot: IntArray,
    private val drawnCold: IntArray,
    // 区间/尾数命中格 (row, col)；命中时若有 consecutiveHitColor 则用它着色
    private val rangeColHighlights: Set<Pair<Int, Int>>,
    private val tailColHighlights: Set<Pair<Int, Int>>,
    private val hotRanges: Set<Int>,
    private val coldRanges: Set<Int>,
    private val hotTails: Set<Int>,
    private val coldTails: Set<Int>,
    private val hotSum: Int,
    private val coldSum: Int,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val consecutiveHitColor: Int? = null
) : RecyclerView.Adapter<SSQStyle7Adapter.VH>() {

    /**
     * Caches the row's five column containers; the child TextViews inside the three LinearLayouts
     * are created in onCreateViewHolder and read back by index.
     */
    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutDrawn: LinearLayout = view.findViewById(R.id.layoutDrawn)
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val layoutRange: LinearLayout = view.findViewById(R.id.layoutRange)
        val layoutTail: LinearLayout = view.findViewById(R.id.layoutTail)
    }

    /**
     * Grid line, left-divider and hot/cold fill colours, shared by bg(), newCell() and
     * bindSpecial().
     */
    private val colorGrid = Color.parseColor("#CCCCCC")
    private val colorGridDark = Color.parseColor("#333333")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorSpecText = Color.WHITE

    private val drawnBg = Color.parseColor("#FFFFF0")
    private val drawnBlue = Color.parseColor("#1976D2")
    private val drawnBlack = Color.parseColor("#1A1A1A")
    private val drawnRed = Color.parseColor("#D32F2F")
    private val sumBg = Color.parseColor("#FFF3E0")
    private val sumTextColor = Color.parseColor("#E65100")
    private val rangeBg = Color.parseColor("#FFF8E1")
    private val rangeHitColor = Color.parseColor("#D32F2F")
    private val tailBg = Color.parseColor("#E8F5E9")
    private val tailHitColor = Color.parseColor("#1976D2")

    /**
     * Sum of the red values per data row, computed once so that binding, range indices and tail
     * indices all read the same number.
     */
    private val sums = IntArray(data.size) { data[it].red.sum() }
    private val rangeIndices = IntArray(data.size) { Style7OverlayView.sumToRangeIndex(sums[it]) }  // 0..11
    private val tailIndices = IntArray(data.size) { Style7OverlayView.sumToTail(sums[it]) }         // 0..9

    // miss matrix: miss[row][col]. 命中行 miss=0；首次出现 = row+1；再次 = row - lastRow。
    private val rangeMiss: Array<IntArray> = computeMiss(12) { rangeIndices[it] }
    private val tailMiss: Array<IntArray> = computeMiss(10) { tailIndices[it] }

    /**
     * Horizontal scale that squeezes a bold "00" into 98% of a cell width. For example, if "00"
     * measures 40px and cellWidthPx is 30, the target is 29.4 and the scale is 0.735. The result
     * is clamped to 0.25..1.5.
     */
    private val uniformScaleX: Float = run {
        // 用 Paint 测粗体 "00" 的宽度
        val p = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val w00 = p.measureText("00")
        val targetW = cellWidthPx * 0.98f
        (targetW / w00).coerceIn(0.25f, 1.5f)
    }

    /**
     * Builds miss[row][col] for colCount columns, where colOf gives the hit column of each row.
     * Example with 3 columns and hits 1, 1, 0: row 0 gives 1,0,1; row 1 gives 2,0,2; row 2 gives
     * 0,1,3. A column never hit yet counts r+1; otherwise it counts rows since its last hit.
     */
    private fun computeMiss(colCount: Int, colOf: (Int) -> Int): Array<IntArray> {
        // With no data the matrix is empty, so bindData checks row >= size and falls back to blank
        // cells.
        if (data.isEmpty()) return emptyArray()
        val m = Array(data.size) { IntArray(colCount) }
        val lastRow = IntArray(colCount) { -1 }
        for (r in data.indices) {
            val hit = colOf(r)
            for (col in 0 until colCount) {
                if (col == hit) { m[r][col] = 0; lastRow[col] = r }
                else m[r][col] = if (lastRow[col] >= 0) r - lastRow[col] else r + 1
            }
        }
        return m
    }

    /**
     * Builds the full row skeleton once per holder, so binding only changes text, colours and
     * backgrounds and never adds or removes views.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ssq_trend_style7, parent, false)
        // Gives every row, data or summary, the same fixed height rowHeightPx.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)

        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                // The issue column keeps a fixed pixel width with no weight. The other four
                // columns split the remaining width by weights 7, 3, 12 and 10, so each child cell
                // gets an equal share of the span.
                width = issueColumnWidthPx
                weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
            // 期号列自动缩字号
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6, (rowHeightPx * 0.86f).toInt().coerceAtLeast(10), 1, TypedValue.COMPLEX_UNIT_PX
            )
        }
        view.findViewById<LinearLayout>(R.id.layoutDrawn).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = 0; weight = 7f
            }
            // Clears any children from the inflated layout before adding the fixed count, so the
            // index-based lookups in binding line up with columns.
            removeAllViews()
            for (i in 0 until DRAWN_COLS) addView(newCell(parent.context, drawnBg))
        }
        view.findViewById<TextView>(R.id.tvSum).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = 0; weight = 3f
            }
            gravity = Gravity.CENTER
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6, (rowHeightPx * 0.82f).toInt().coerceAtLeast(10), 1, TypedValue.COMPLEX_UNIT_PX
            )
        }
        view.findViewById<LinearLayout>(R.id.layoutRange).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 12f }
            removeAllViews()
            for (i in 0 until 12) addView(newCell(parent.context, rangeBg))
        }
        view.findViewById<LinearLayout>(R.id.layoutTail).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 10f }
            removeAllViews()
            for (i in 0 until 10) addView(newCell(parent.context, tailBg))
        }
        return VH(view)
    }

    /**
     * Plain centred single-line cell with the given fill and a 1px grid stroke; binding later
     * replaces its background.
     */
    private fun newCell(ctx: Context, bg: Int): TextView = TextView(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
        background = GradientDrawable().apply { setColor(bg); setStroke(1, colorGrid) }
    }

    /**
     * Cell background. With darkLeft, a dark layer fills the whole cell and the filled layer is
     * inset 1px from the left, leaving a 1px dark divider at the left edge of a column group.
     */
    private fun bg(fill: Int, darkLeft: Boolean = false): Drawable {
        val fillDrawable = GradientDrawable().apply { setColor(fill); setStroke(1, colorGrid) }
        if (!darkLeft) return fillDrawable
        return LayerDrawable(arrayOf(
            GradientDrawable().apply { setColor(colorGridDark) },
            fillDrawable
        )).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
    }

    /**
     * Two extra positions follow the data. For example, 30 rows give 32 items: 30 is hot and 31 is
     * cold.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onBindViewHolder(holder: VH, position: Int) {
        when {
            position < data.size -> bindData(holder, position)
            position == data.size -> bindSpecial(holder, "热")
            else -> bindSpecial(holder, "冷")
        }
    }

    /**
     * Fills one data row. Every branch sets both text and background, so no style from an earlier
     * bind can survive.
     */
    private fun bindData(h: VH, row: Int) {
        val item = data[row]
        h.tvIssue.apply {
            // Shows the last three characters of the issue with leading zeros removed. "…005"
            // becomes "5", and "…000" becomes "0" through ifEmpty.
            val short = item.issue.takeLast(3).trimStart('0').ifEmpty { "0" }
            text = short; setTextColor(Color.parseColor("#333333")); setTypeface(null, Typeface.NORMAL)
            background = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, Color.parseColor("#AAAAAA")) }
        }

        // Reds are sorted ascending and the blue comes after them. With six reds the blue lands at
        // column 6, which is the column coloured blue below.
        val seq = (item.red.sorted() + item.blue)  // 7 个开奖：红球升序 + 蓝(最后一格)
        for (col in 0 until DRAWN_COLS) {
            val tv = h.layoutDrawn.getChildAt(col) as? TextView ?: continue
            // Columns beyond the available values keep their previous content, because the loop
            // skips them without clearing.
            val v = seq.getOrNull(col) ?: continue
            // 行或列高亮为红；否则蓝球列为蓝，其余为黑
            val textColor = when {
                (row to col) in drawnRowHighlights || (row to col) in drawnColHighlights -> drawnRed
                col == 6 -> drawnBlue
                else -> drawnBlack
            }
            setText(tv, v.toString(), textColor)
            // Only column 0 gets the dark left divider, which separates this group from the issue
            // column.
            tv.background = bg(drawnBg, col == 0)
        }

        val sum = sums[row]
        h.tvSum.apply {
            text = sum.toString(); setTextColor(sumTextColor); setTypeface(null, Typeface.BOLD)
            background = bg(sumBg)
        }

        val rHit = rangeIndices[row]
        for (col in 0 until 12) {
            val tv = h.layoutRange.getChildAt(col) as? TextView ?: continue
            if (col == rHit) {
                // The hit cell uses consecutiveHitColor only when the cell is in
                // rangeColHighlights and a colour was given. Otherwise it uses the default hit
                // red.
                val color = if ((row to col) in rangeColHighlights && consecutiveHitColor != null)
                    consecutiveHitColor else rangeHitColor
                setText(tv, sum.toString(), color)
                tv.background = bg(rangeBg, col == 0)
            } else if (!showMissCount || row >= rangeMiss.size) {
                clearCell(tv)
                tv.background = bg(rangeBg, col == 0)
            } else {
                // 首次/间隔 miss：miss=0 不会走到这里（命中格单独处理）
                showMiss(tv, rangeMiss[row][col], rangeBg, col == 0)
            }
        }

        val tHit = tailIndices[row]
        for (col in 0 until 10) {
            val tv = h.layoutTail.getChildAt(col) as? TextView ?: continue
            if (col == tHit) {
                val color = if ((row to col) in tailColHighlights && consecutiveHitColor != null)
                    consecutiveHitColor else tailHitColor
                // A range hit shows the sum, whereas a tail hit shows the tail digit itself.
                setText(tv, tHit.toString(), color)
                tv.background = bg(tailBg, col == 0)
            } else if (!showMissCount || row >= tailMiss.size) {
                clearCell(tv)
                tv.background = bg(tailBg, col == 0)
            } else {
                showMiss(tv, tailMiss[row][col], tailBg, col == 0)
            }
        }
    }

    /**
     * Fills the hot or cold summary row, chosen by the label string. The label is compared with
     * "热" in this method, so any other label renders as cold.
     */
    private fun bindSpecial(h: VH, label: String) {
        val isHot = label == "热"
        val fill = if (isHot) colorHotBg else colorColdBg
        val labelColor = if (isHot) colorHotLabel else colorColdLabel
        val bgND = Color.parseColor("#FFF8E1")

        h.tvIssue.apply {
            text = label; setTextColor(labelColor); setTypeface(null, Typeface.BOLD)
            background = GradientDrawable().apply { setColor(bgND); setStroke(1, Color.parseColor("#AAAAAA")) }
        }

        val drawn = if (isHot) drawnHot else drawnCold
        // Indexes drawn[0..6], so drawnHot and drawnCold need at least DRAWN_COLS entries. Values
        // of 0 or less render as blank cells with the normal background.
        for (i in 0 until DRAWN_COLS) {
            val tv = h.layoutDrawn.getChildAt(i) as? TextView ?: continue
            if (drawn[i] > 0) {
                setText(tv, drawn[i].toString(), colorSpecText)
                tv.background = bg(fill, i == 0)
            } else {
                clearCell(tv); tv.background = bg(drawnBg, i == 0)
            }
        }
        val sumVal = if (isHot) hotSum else coldSum
        h.tvSum.apply {
            // A non-positive sum leaves the cell empty on the plain sum background.
            text = if (sumVal > 0) sumVal.toString() else ""
            setTextColor(colorSpecText); setTypeface(null, Typeface.BOLD)
            background = bg(if (sumVal > 0) fill else sumBg)
        }
        val ranges = if (isHot) hotRanges else coldRanges
        for (i in 0 until 12) {
            val tv = h.layoutRange.getChildAt(i) as? TextView ?: continue
            if (i in ranges) {
                // The label is the first component of rangeOf(i), converted to an Int and shown as
                // text.
                val labelText = Style7OverlayView.rangeOf(i).let { (s) -> s.toInt().toString() }
                setText(tv, labelText, colorSpecText)
                tv.background = bg(fill, i == 0)
            } else { clearCell(tv); tv.background = bg(rangeBg, i == 0) }
        }
        val tails = if (isHot) hotTails else coldTails
        for (i in 0 until 10) {
            val tv = h.layoutTail.getChildAt(i) as? TextView ?: continue
            if (i in tails) {
                setText(tv, i.toString(), colorSpecText)
                tv.background = bg(fill, i == 0)
            } else { clearCell(tv); tv.background = bg(tailBg, i == 0) }
        }
    }

    /**
     * Resets the scale, restores the full text size (showMiss may have shrunk it), then applies
     * uniformScaleX. The order matters because a recycled cell may still carry miss styling.
     */
    private fun setText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /**
     * Draws a miss count in grey, shrunk by digit count. For example, 12 has two digits, so it is
     * drawn at 0.72 × cellTextSizePx.
     */
    private fun showMiss(tv: TextView, miss: Int, bgColor: Int, dark: Boolean) {
        val s = miss.toString()
        // 1位 0.85 / 2位 0.72 / 3+位 0.58，让更长的数字收更多
        val factor = when (s.length) {
            1 -> 0.85f
            2 -> 0.72f
            else -> 0.58f
        }
        tv.textScaleX = 1f
        tv.text = s
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * factor)
        tv.setTextColor(colorMissText)
        tv.textScaleX = uniformScaleX
        tv.setTypeface(null, Typeface.NORMAL)
        tv.background = bg(bgColor, dark)
    }

    /**
     * Leaves the text size as it is, since empty text shows nothing; the next setText or showMiss
     * sets the size again.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * Declared after the methods but only read during binding, after construction has finished, so
     * its place among the initializers does not affect its value.
     */
    private val colorMissText = Color.parseColor("#999999")

    companion object {
        // The number of drawn columns, used both to create the cells and to bind them.
        private const val DRAWN_COLS = 7
        private const val BORDER = "#CCCCCC"
    }
}
