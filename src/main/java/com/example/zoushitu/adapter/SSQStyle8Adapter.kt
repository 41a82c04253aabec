/*
 * Draws a trend grid in a RecyclerView: one row per SSQItem, then a hot summary row and a cold
 * summary row. Each row holds an issue column, seven drawn-number cells, four red zones whose cell
 * numbers come from SSQStyle8Activity.ALL_ZONES, and sixteen blue cells. Per-row number sets and
 * miss counts are computed once at construction from data. onCreateViewHolder builds every cell
 * once with fixed widths and weights. Binding then only rewrites text, colour, scale and
 * background of those cells, finding them by child index.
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
import com.example.zoushitu.activity.SSQStyle8Activity
import com.example.zoushitu.data.SSQItem

/**
 * Highlight sets are looked up during binding by (row index, number) pairs, except the drawn sets,
 * which use (row index, column). The hot and cold number arrays are indexed by the number itself.
 * drawnHot and drawnCold are indexed by column and read without a bounds check, so each needs at
 * least seven entries. zoneBgColors and zoneHitColors are read at indices 1 to 5, so each needs at
 * least six entries.
 */
class SSQStyle8Adapter(
    private val data: List<SSQItem>,
    private val hotRed: IntArray,
    private val coldRed: IntArray,
    private val hotBlue: IntArray,
    private val coldBlue: IntArray,
    private val rowHighlights: Set<Pair<Int, Int>>,
    private val colHighlights: Set<Pair<Int, Int>>,
    private val blueColHighlights: Set<Pair<Int, Int>>,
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
) : RecyclerView.Adapter<SSQStyle8Adapter.ViewHolder>() {

    /**
     * Built once so each bind does set lookups; index i lines up with data[i] and with the miss
     * arrays.
     */
    private val redSets = data.map { it.red.toSet() }
    private val blueSets = data.map { it.blue.toSet() }

    /**
     * Property initializers run in declaration order, so these must stay below redSets and
     * blueSets, which computeRedMiss and computeBlueMiss read.
     */
    private val redMissValues: Array<IntArray> = computeRedMiss()
    private val blueMissValues: Array<IntArray> = computeBlueMiss()

    /**
     * Measures "00" in bold at the cell text size and scales it to 98% of the cell width. For
     * example, a 40px cell with "00" measuring 50px gives 39.2 / 50 = 0.784. The clamp keeps the
     * result between 0.25 and 1.5 for extreme sizes.
     */
    private val uniformScaleX: Float = run {
        val p = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val targetWidth = cellWidthPx * 0.98f
        (targetWidth / p.measureText("00")).coerceIn(0.25f, 1.5f)
    }

    /**
     * layouts[zi] pairs with ALL_ZONES[zi] and with zoneBgColors[zi + 1]; the drawn and blue
     * containers sit outside that zone indexing.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutDrawn: LinearLayout = view.findViewById(R.id.layoutDrawn)
        val layouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutZone1),
            view.findViewById<LinearLayout>(R.id.layoutZone2),
            view.findViewById<LinearLayout>(R.id.layoutZone3),
            view.findViewById<LinearLayout>(R.id.layoutZone4)
        )
        val layoutBlue: LinearLayout = view.findViewById(R.id.layoutBlue)
    }

    // Miss count per row: rows since the number last appeared, or row index + 1 if not yet seen.
    private fun computeRedMiss(): Array<IntArray> {
        if (data.isEmpty()) return emptyArray()
        // Slot 0 is unused so the number indexes directly. For example, number 5 drawn in row 2
        // and absent from rows 3 and 4 gives miss 1 at row 3 and 2 at row 4.
        val result = Array(data.size) { IntArray(34) }
        val lastSeen = IntArray(34) { -1 }
        for (i in data.indices) {
            for (n in 1..33) {
                if (n in redSets[i]) {
                    result[i][n] = 0
                    lastSeen[n] = i
                } else {
                    result[i][n] = if (lastSeen[n] >= 0) i - lastSeen[n] else i + 1
                }
            }
        }
        return result
    }

    /**
     * Same scheme for blue numbers 1 to 16, with 17 slots.
     */
    private fun computeBlueMiss(): Array<IntArray> {
        if (data.isEmpty()) return emptyArray()
        val result = Array(data.size) { IntArray(17) }
        val lastSeen = IntArray(17) { -1 }
        for (i in data.indices) {
            for (n in 1..16) {
                if (n in blueSets[i]) {
                    result[i][n] = 0
                    lastSeen[n] = i
                } else {
                    result[i][n] = if (lastSeen[n] >= 0) i - lastSeen[n] else i + 1
                }
            }
        }
        return result
    }

    /**
     * Position data.size is the hot row and data.size + 1 is the cold row.
     */
    override fun getItemCount() = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ssq_trend_style8, parent, false)
        // Every row gets the fixed rowHeightPx, whatever height the layout declares.
        v.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )
        val vh = ViewHolder(v)

        val issueLp = vh.tvIssueNo.layoutParams as LinearLayout.LayoutParams
        issueLp.width = issueColumnWidthPx
        issueLp.weight = 0f
        vh.tvIssueNo.includeFontPadding = false
        vh.tvIssueNo.setPadding(0, 0, 0, 0)
        vh.tvIssueNo.gravity = Gravity.CENTER
        // The issue text auto-sizes in 1px steps from 6px up to 86% of the row height, never
        // capped below 10px. For example, rowHeightPx 30 gives a maximum of 25px.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            vh.tvIssueNo,
            6,
            (rowHeightPx * 0.86f).toInt().coerceAtLeast(10),
            1,
            TypedValue.COMPLEX_UNIT_PX
        )

        // Width 0 with weights splits the row across blocks: 7 for drawn, ZONE_WEIGHTS[1..4] for
        // the zones, and 16 for blue.
        val drawnLp = vh.layoutDrawn.layoutParams as LinearLayout.LayoutParams
        drawnLp.width = 0
        drawnLp.weight = DRAWN_COLS.toFloat()
        // The container is cleared before cells are added, so each child index equals the column
        // index that binding uses with getChildAt.
        vh.layoutDrawn.removeAllViews()
        for (i in 0 until DRAWN_COLS) {
            vh.layoutDrawn.addView(createCell(parent.context, drawnBg))
        }

        for (zi in 0 until 4) {
            val lp = vh.layouts[zi].layoutParams as LinearLayout.LayoutParams
            lp.width = 0
            lp.weight = SSQStyle8Activity.ZONE_WEIGHTS[zi + 1]
            vh.layouts[zi].removeAllViews()
            // Only the number of entries matters here; the numbers themselves are read again when
            // a row is bound.
            SSQStyle8Activity.ALL_ZONES[zi].forEach { _ ->
                vh.layouts[zi].addView(createCell(parent.context, zoneBgColors[zi + 1]))
            }
        }

        val blueLp = vh.layoutBlue.layoutParams as LinearLayout.LayoutParams
        blueLp.width = 0
        blueLp.weight = BLUE_COLS.toFloat()
        vh.layoutBlue.removeAllViews()
        for (i in 0 until BLUE_COLS) {
            vh.layoutBlue.addView(createCell(parent.context, zoneBgColors[5]))
        }

        return vh
    }

    /**
     * Weight 1 with width 0 gives every cell an equal share of its block.
     */
    private fun createCell(context: Context, bgColor: Int): TextView {
        val tv = TextView(context)
        tv.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        tv.gravity = Gravity.CENTER
        tv.maxLines = 1
        tv.isSingleLine = true
        tv.includeFontPadding = false
        tv.setPadding(0, 0, 0, 0)
        tv.background = GradientDrawable().apply {
            setColor(bgColor)
            setStroke(1, Color.parseColor(COLOR_BORDER))
        }
        return tv
    }

    /**
     * These colours are created at construction, before any bind, so binding can use them.
     */
    private val colorGrid = Color.parseColor(COLOR_BORDER)
    private val colorGridDark = Color.parseColor("#333333")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorSpecialText = Color.WHITE
    private val colorMissText = Color.parseColor("#999999")

    private val drawnBg = Color.parseColor("#FFFFF0")
    private val drawnBlueColor = Color.parseColor("#1976D2")
    private val drawnBlackColor = Color.parseColor("#1A1A1A")
    private val drawnRedColor = Color.parseColor("#D32F2F")

    /**
     * Other cells get a plain fill with a 1px light stroke. The first cell of a block stacks the
     * fill over a dark layer inset by 1px on the left, which leaves a dark left edge separating it
     * from the previous block.
     */
    private fun cellBg(fillColor: Int, isFirstCell: Boolean = false): Drawable {
        val fill = GradientDrawable().apply {
            setColor(fillColor)
            setStroke(1, colorGrid)
        }
        if (!isFirstCell) return fill
        val border = GradientDrawable().apply {
            setColor(colorGridDark)
        }
        return LayerDrawable(arrayOf<Drawable>(border, fill)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * Data rows come first; the two trailing positions choose the hot or cold arrays and colours.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, data[position], position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel, hotRed, hotBlue, colorHotBg)
            else -> bindSpecialRow(holder, "冷", colorColdLabel, coldRed, coldBlue, colorColdBg)
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: SSQItem, dataRowIndex: Int) {
        // Keeps the last three characters and strips leading zeros. For example, "2024015" becomes
        // "015" and then "15", while "000" becomes empty and is shown as "0".
        val last3 = item.issue.takeLast(3).trimStart('0')
        holder.tvIssueNo.text = last3.ifEmpty { "0" }
        holder.tvIssueNo.setTextColor(Color.parseColor("#333333"))
        holder.tvIssueNo.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }

        // Reds come first, sorted ascending, then the blue numbers. A missing index skips the
        // cell.
        val drawnNums = (item.red.sorted() + item.blue)
        for (ci in 0 until DRAWN_COLS) {
            val tv = holder.layoutDrawn.getChildAt(ci) as? TextView ?: continue
            val num = drawnNums.getOrNull(ci) ?: continue
            val isHighlighted = drawnRowHighlights.contains(dataRowIndex to ci) ||
                drawnColHighlights.contains(dataRowIndex to ci)
            // Highlight red wins over the column-6 blue colour, which wins over black.
            val textColor = if (isHighlighted) {
                drawnRedColor
            } else if (ci == 6) {
                drawnBlueColor
            } else {
                drawnBlackColor
            }
            applyUniformText(tv, num.toString(), textColor)
            tv.background = cellBg(drawnBg, ci == 0)
        }

        val redSet = redSets[dataRowIndex]
        for (zi in 0..3) {
            val layout = holder.layouts[zi]
            val cells = SSQStyle8Activity.ALL_ZONES[zi]
            val bgColor = zoneBgColors[zi + 1]
            val hitColor = zoneHitColors[zi + 1]
            for (ci in cells.indices) {
                val n = cells[ci]
                val tv = layout.getChildAt(ci) as? TextView ?: continue
                val isFirst = ci == 0
                if (n in redSet) {
                    val inRow = rowHighlights.contains(dataRowIndex to n)
                    val inCol = colHighlights.contains(dataRowIndex to n)
                    // With consecutiveHitColor null, highlighted and plain hits both use the zone
                    // hit colour.
                    val textColor = if (inRow || inCol) (consecutiveHitColor ?: hitColor) else hitColor
                    applyUniformText(tv, n.toString(), textColor)
                    tv.background = cellBg(bgColor, isFirst)
                } else if (showMissCount && dataRowIndex < redMissValues.size) {
                    val miss = redMissValues[dataRowIndex][n]
                    showMiss(tv, miss, bgColor, isFirst)
                } else {
                    clearCell(tv)
                    tv.background = cellBg(bgColor, isFirst)
                }
            }
        }

        val blueSet = blueSets[dataRowIndex]
        val blueBgColor = zoneBgColors[5]
        val blueHitColor = zoneHitColors[5]
        // Blue column ci always stands for number ci + 1.
        for (ci in 0 until BLUE_COLS) {
            val n = ci + 1
            val tv = holder.layoutBlue.getChildAt(ci) as? TextView ?: continue
            val isFirst = ci == 0
            if (n in blueSet) {
                val hasCol = blueColHighlights.contains(dataRowIndex to n)
                val textColor = if (hasCol) (consecutiveHitColor ?: blueHitColor) else blueHitColor
                applyUniformText(tv, n.toString(), textColor)
                tv.background = cellBg(blueBgColor, isFirst)
            } else if (showMissCount && dataRowIndex < blueMissValues.size) {
                val miss = blueMissValues[dataRowIndex][n]
                showMiss(tv, miss, blueBgColor, isFirst)
            } else {
                clearCell(tv)
                tv.background = cellBg(blueBgColor, isFirst)
            }
        }
    }

    /**
     * Fills a summary row. Each cell shows a count, on highlightBg when the count is positive and
     * as a grey "0" on the zone colour otherwise.
     */
    private fun bindSpecialRow(
        holder: ViewHolder, label: String, labelColor: Int,
        highlightRed: IntArray, highlightBlue: IntArray, highlightBg: Int
    ) {
        holder.tvIssueNo.text = label
        holder.tvIssueNo.setTextColor(labelColor)
        holder.tvIssueNo.setTypeface(null, Typeface.NORMAL)
        holder.tvIssueNo.background = GradientDrawable().apply {
            setColor(Color.parseColor("#FFF8E1"))
            setStroke(1, Color.parseColor("#AAAAAA"))
        }

        // The label string picks the drawn arrays, so it must match the literals passed from
        // onBindViewHolder.
        val drawnCounts = if (label == "热") drawnHot else drawnCold
        for (ci in 0 until DRAWN_COLS) {
            val tv = holder.layoutDrawn.getChildAt(ci) as? TextView ?: continue
            val count = drawnCounts[ci]
            if (count > 0) {
                applyFooterGridText(tv, count.toString(), colorSpecialText)
                // A zero count clears the drawn cell, whereas zone and blue cells below still show
                // "0".
                tv.background = cellBg(if (label == "热") colorHotBg else colorColdBg, ci == 0)
            } else {
                clearCell(tv)
                tv.background = cellBg(drawnBg, ci == 0)
            }
        }

        for (zi in 0..3) {
            val layout = holder.layouts[zi]
            val cells = SSQStyle8Activity.ALL_ZONES[zi]
            val bgColor = zoneBgColors[zi + 1]
            for (ci in cells.indices) {
                val n = cells[ci]
                val tv = layout.getChildAt(ci) as? TextView ?: continue
                val isFirst = ci == 0
                // Numbers outside 1 until highlightRed.size count as 0, so a short array shows
                // grey zeros rather than failing.
                val count = if (n in 1 until highlightRed.size) highlightRed[n] else 0
                if (count > 0) {
                    applyFooterGridText(tv, count.toString(), colorSpecialText)
                    tv.background = cellBg(highlightBg, isFirst)
                } else {
                    applyFooterGridText(tv, "0", colorMissText)
                    tv.background = cellBg(bgColor, isFirst)
                }
            }
        }

        for (ci in 0 until BLUE_COLS) {
            val n = ci + 1
            val tv = holder.layoutBlue.getChildAt(ci) as? TextView ?: continue
            val isFirst = ci == 0
            val count = if (n in 1 until highlightBlue.size) highlightBlue[n] else 0
            if (count > 0) {
                applyFooterGridText(tv, count.toString(), colorSpecialText)
                tv.background = cellBg(highlightBg, isFirst)
            } else {
                applyFooterGridText(tv, "0", colorMissText)
                tv.background = cellBg(zoneBgColors[5], isFirst)
            }
        }
    }

    private fun showMiss(tv: TextView, miss: Int, bgColor: Int, isFirst: Boolean) {
        val text = miss.toString()
        // Smaller text for longer counts. For example, miss 12 with cellTextSizePx 20 gives 20 ×
        // 0.72 = 14.4px, which is then stretched by uniformScaleX.
        val ratio = when (text.length) {
            1 -> 0.85f
            2 -> 0.72f
            else -> 0.58f
        }
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * ratio)
        tv.setTextColor(colorMissText)
        tv.textScaleX = uniformScaleX
        tv.setTypeface(null, Typeface.NORMAL)
        tv.background = cellBg(bgColor, isFirst)
    }

    /**
     * Shrinks by text length, floored at 6px, then measures the bold text with a Paint and
     * compresses it only if it exceeds 86% of the cell. For example, a 20px cell with "123"
     * measuring 24px gives limit 17.2 and scale 17.2 / 24 ≈ 0.717.
     */
    private fun applyFooterGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        val baseSize = when {
            text.length >= 3 -> (cellTextSizePx * 0.60f).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * 0.72f).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)

        val p = Paint().apply {
            textSize = baseSize
            typeface = Typeface.DEFAULT_BOLD
        }
        val textWidth = p.measureText(text)
        val limit = cellWidthPx * 0.86f
        // The positive-width check keeps an empty string from dividing by zero.
        tv.textScaleX = if (textWidth > limit && textWidth > 0f) limit / textWidth else 1f
    }

    /**
     * Every number uses the same scale measured from "00", so one- and two-digit numbers keep the
     * same horizontal stretch across the grid.
     */
    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /**
     * Text size and colour are left as they are; callers set the background themselves.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    companion object {
        /**
         * Shared by onCreateViewHolder and the bind methods, so changing a count changes both how
         * many cells are built and how many are bound.
         */
        private const val COLOR_BORDER = "#CCCCCC"
        private const val DRAWN_COLS = 7
        private const val BLUE_COLS = 16
    }
}
