/*
 * Binds a RecyclerView trend table for DLT draws: one row per entry of data, followed by a hot row
 * and a cold row. Every row uses the same inflated layout, to which onCreateViewHolder adds 5
 * front cells, 2 back cells and 35 distribution cells built in code and kept in the ViewHolder.
 * Binding fills those cells from a row's numbers, the optional miss-count and highlight matrices,
 * or the hot/cold sets. Horizontal text scale factors are measured once in init and reused by the
 * apply helpers. Each helper resets textScaleX first, because any holder can be rebound as either
 * a data row or a special row.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.R
import com.example.zoushitu.activity.DltActivity9
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.DltData

/**
 * Both frontMissMatrix and highlightMatrix are read as [rowIndex][ballNum]. Each inner array must
 * therefore be longer than the largest ball number in DIST_ORDER. Rows past the end of either
 * matrix fall back to plain cells.
 */
class DltStyle9Adapter(
    private val data: List<DltData>,
    private val hotFront: Set<Int>,
    private val hotBack: Set<Int>,
    private val coldFront: Set<Int>,
    private val coldBack: Set<Int>,
    private val cellTextSizePx: Float,
    private val distCellWidthPx: Float,
    private val infoCellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val frontMissMatrix: List<IntArray>? = null,
    private val highlightMatrix: Array<BooleanArray>? = null
) : RecyclerView.Adapter<DltStyle9Adapter.ViewHolder>() {

    companion object {
        private const val FRONT_WIN_COUNT = 5
        private const val BACK_WIN_COUNT = 2
        private const val DIST_COUNT = 35
        /**
         * Maps a distribution column index to the ball number shown there; indices 0 until
         * DIST_COUNT are read, so it needs at least 35 entries.
         */
        val DIST_ORDER = DltActivity9.DIST_ORDER
        private val GROUP_RANGES = arrayOf(0..8, 9..16, 17..25, 26..34)
    }

    class ViewHolder(
        view: View,
        val winFrontCells: Array<TextView>,
        val winBackCells: Array<TextView>,
        val distCells: Array<TextView>
    ) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val tvAllSum: TextView = view.findViewById(R.id.tvAllSum)
        val tvAllSpan: TextView = view.findViewById(R.id.tvAllSpan)
        val tvFrontSum: TextView = view.findViewById(R.id.tvFrontSum)
        val tvFrontSpan: TextView = view.findViewById(R.id.tvFrontSpan)
    }

    /**
     * Two extra positions hold the hot and cold rows; with empty data the count is 2 and only
     * those rows appear.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dlt_style9_row, parent, false)
        // Row height is forced here regardless of the XML layout, so every row in the table
        // matches.
        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx)

        val tvIssueNo = view.findViewById<TextView>(R.id.tvIssueNo)
        tvIssueNo.layoutParams.width = issueColumnWidthPx
        tvIssueNo.includeFontPadding = false
        tvIssueNo.setPadding(0, 0, 0, 0)
        tvIssueNo.gravity = Gravity.CENTER

        val ctx = parent.context
        val layoutFront = view.findViewById<LinearLayout>(R.id.layoutWinFront)
        val layoutBack = view.findViewById<LinearLayout>(R.id.layoutWinBack)
        val layoutDist = view.findViewById<LinearLayout>(R.id.layoutDist)

        // Zero width with weight 1 makes the cells in each LinearLayout share its width equally.
        fun makeCell(): TextView {
            val tv = TextView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                gravity = Gravity.CENTER
                maxLines = 1
                isSingleLine = true
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
            }
            return tv
        }

        // Cells are added in array order, so array index i is also child i of its layout, i.e. the
        // i-th column on screen.
        val frontCells = Array(FRONT_WIN_COUNT) { makeCell().also { layoutFront.addView(it) } }
        val backCells = Array(BACK_WIN_COUNT) { makeCell().also { layoutBack.addView(it) } }
        val distCells = Array(DIST_COUNT) { makeCell().also { layoutDist.addView(it) } }

        // Font padding is stripped so text fits the fixed row height without clipping.
        listOf(
            view.findViewById<TextView>(R.id.tvAllSum),
            view.findViewById<TextView>(R.id.tvAllSpan),
            view.findViewById<TextView>(R.id.tvFrontSum),
            view.findViewById<TextView>(R.id.tvFrontSpan)
        ).forEach { tv ->
            tv.includeFontPadding = false
            tv.setPadding(0, 0, 0, 0)
        }

        return ViewHolder(view, frontCells, backCells, distCells)
    }

    private val colorWhite = Color.parseColor("#FFFFFF")
    private val colorBlue = Color.parseColor("#E3F2FD")
    private val colorFrontText = Color.parseColor("#D32F2F")
    private val colorBackText = Color.parseColor("#1976D2")
    private val colorIssueText = Color.parseColor("#333333")
    // 遗漏值文字颜色：灰色
    private val colorMissText = Color.parseColor("#BBBBBB")
    // 高亮红球背景色
    private val colorHighlightBg = Color.parseColor("#FFEB3B")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorHotColdText = Color.WHITE
    private val colorSumSpanTxt = Color.parseColor("#333333")

    /**
     * With 30 data rows, positions 0 to 29 are draws, 30 is the hot row and 31 is the cold row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel, hotFront, hotBack, colorHotBg)
            else -> bindSpecialRow(holder, "冷", colorColdLabel, coldFront, coldBack, colorColdBg)
        }
    }

    /**
     * Columns are banded 0–8, 9–16, 17–25 and 26–34 with alternating backgrounds; for example
     * column 10 is group 1 and gets blue. Any index above 34 falls into group 3.
     */
    private fun getGroupBgColor(colIndex: Int): Int {
        val group = when {
            colIndex <= 8 -> 0
            colIndex <= 16 -> 1
            colIndex <= 25 -> 2
            else -> 3
        }
        return if (group % 2 == 0) colorWhite else colorBlue
    }

    private val uniformScaleX: Float
    private val missScaleX: Float
    private val infoScaleX: Float

    /**
     * Each scale equals the usable cell width divided by the measured width of a widest sample
     * string, clamped. For example, a 20px distribution cell gives 17.6px of room; if bold "00"
     * measures 22px, uniformScaleX is 0.8. The miss scale measures unbolded "00" at 72% size. The
     * info scale uses the bold paint with "000" against 85% of the info cell width.
     */
    init {
        val testPaint = Paint()
        testPaint.textSize = cellTextSizePx
        testPaint.typeface = Typeface.DEFAULT_BOLD
        val maxTestStr = "00"
        val widthAt00 = testPaint.measureText(maxTestStr)
        val textAreaWidth = distCellWidthPx * 0.88f
        uniformScaleX = (textAreaWidth / widthAt00).coerceIn(0.5f, 1.5f)
        // 遗漏值字体按 "00" 的宽度计算缩放系数
        val missTestPaint = Paint().apply { textSize = cellTextSizePx * 0.72f }
        val missWidthAt00 = missTestPaint.measureText("00")
        missScaleX = (textAreaWidth / missWidthAt00).coerceIn(0.4f, 1.5f)

        val infoTestPaint = testPaint
        val infoTestStr = "000"
        val infoWidthAt000 = infoTestPaint.measureText(infoTestStr)
        val infoTextAreaWidth = infoCellWidthPx * 0.85f
        infoScaleX = (infoTextAreaWidth / infoWidthAt000).coerceIn(0.35f, 1.5f)
    }

    private fun bindDataRow(holder: ViewHolder, rowIndex: Int) {
        val row = data[rowIndex]
        val context = holder.itemView.context
        val densityScale = context.resources.displayMetrics.density

        // The text size is reduced by 2dp, then floored at 6px; for example 30px at density 3
        // becomes 24px.
        val fontSize = (cellTextSizePx - densityScale * 2f).coerceAtLeast(6f)

        holder.tvIssueNo.apply {
            // 期号去除前导零（如 026027 → 27，26028 → 28）
            val shortIssueNo = row.issueNo.takeLast(3).trimStart('0')
            // An all-zero suffix such as "000" trims to empty, so "0" is shown instead.
            fitText(this, if (shortIssueNo.isEmpty()) "0" else shortIssueNo, colorIssueText, fontSize, issueColumnWidthPx)
            setBackgroundColor(Color.WHITE)
            // A transparent drawable with a 1px grey stroke outlines the issue cell;
            // bindSpecialRow passes null to remove it.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // Numbers are shown in ascending order. Any beyond 5 front or 2 back are not drawn, and
        // missing ones leave cleared cells.
        val sortedFront = row.frontNumbers.sorted()
        val sortedBack = row.backNumbers.sorted()

        for (i in 0 until FRONT_WIN_COUNT) {
            val cell = holder.winFrontCells[i]
            if (i < sortedFront.size) {
                applyUniformText(cell, sortedFront[i].toString(), colorFrontText)
            } else {
                clearCell(cell)
            }
            cell.setBackgroundColor(colorWhite)
        }

        for (i in 0 until BACK_WIN_COUNT) {
            val cell = holder.winBackCells[i]
            if (i < sortedBack.size) {
                applyUniformText(cell, sortedBack[i].toString(), colorBackText)
            } else {
                clearCell(cell)
            }
            cell.setBackgroundColor(colorWhite)
        }

        // For front 3,12,18,25,33 and back 4,11, the sum is 91 + 15 = 106 and the span is 33 − 3 =
        // 30.
        val sumAll = sortedFront.sum() + sortedBack.sum()
        applyInfoText(holder.tvAllSum, sumAll.toString(), colorSumSpanTxt)
        holder.tvAllSum.setBackgroundColor(colorWhite)

        val allNums = sortedFront + sortedBack
        // An empty list yields 0 instead of calling max() on nothing, which would throw.
        val spanAll = if (allNums.isNotEmpty()) allNums.max() - allNums.min() else 0
        applyInfoText(holder.tvAllSpan, spanAll.toString(), colorSumSpanTxt)
        holder.tvAllSpan.setBackgroundColor(colorWhite)

        for (colIdx in 0 until DIST_COUNT) {
            val ballNum = DIST_ORDER[colIdx]
            val cell = holder.distCells[colIdx]
            val groupBg = getGroupBgColor(colIdx)
            // A drawn front ball always shows its number. The highlight matrix only changes that
            // cell's background; it is checked against the row count but not the column count.
            if (row.frontNumbers.contains(ballNum)) {
                // 高亮红球：按高亮矩阵标记
                val isHighlighted = highlightMatrix != null &&
                    rowIndex < highlightMatrix.size &&
                    highlightMatrix[rowIndex][ballNum]
                val frontBg = if (isHighlighted) colorHighlightBg else groupBg
                cell.setBackgroundColor(frontBg)
                // 中奖数字不显示遗漏值，始终显示号码
                applyUniformText(cell, "%02d".format(ballNum), colorFrontText)
            } else if (showMissCount && frontMissMatrix != null && rowIndex < frontMissMatrix.size) {
                // Miss counts appear only when enabled and the matrix has an entry for this row;
                // otherwise the cell is left blank.
                cell.setBackgroundColor(groupBg)
                val missVal = frontMissMatrix[rowIndex][ballNum]
                applyMissText(cell, missVal.toString())
            } else {
                cell.setBackgroundColor(groupBg)
                clearCell(cell)
            }
        }

        // Front-only sum and span reuse the front text colour so they read as front statistics.
        val sumFront = sortedFront.sum()
        applyInfoText(holder.tvFrontSum, sumFront.toString(), colorFrontText)
        holder.tvFrontSum.setBackgroundColor(colorWhite)

        val spanFront = if (sortedFront.isNotEmpty()) sortedFront.max() - sortedFront.min() else 0
        applyInfoText(holder.tvFrontSpan, spanFront.toString(), colorFrontText)
        holder.tvFrontSpan.setBackgroundColor(colorWhite)
    }

    /**
     * Draws the hot or cold row: the label goes in the issue column and the given sets fill the
     * winning and distribution cells, while the four sum/span cells are blanked.
     */
    private fun bindSpecialRow(
        holder: ViewHolder,
        label: String,
        labelColor: Int,
        frontNumbers: Set<Int>,
        backNumbers: Set<Int>,
        highlightColor: Int
    ) {
        val specialBg = Color.parseColor("#FFF8E1")

        holder.tvIssueNo.apply {
            // Scale, size and typeface are restored because fitText may have shrunk this cell
            // while it showed an issue number.
            textScaleX = 1f
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            text = label
            setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD)
            setBackgroundColor(specialBg)
            setSafeForeground(null)
        }

        val sortedFront = frontNumbers.sorted()
        for (i in 0 until FRONT_WIN_COUNT) {
            val cell = holder.winFrontCells[i]
            if (i < sortedFront.size) {
                applyUniformText(cell, sortedFront[i].toString(), colorHotColdText)
                // Filled cells take the hot/cold colour; unused slots keep the pale special-row
                // background.
                cell.setBackgroundColor(highlightColor)
            } else {
                clearCell(cell)
                cell.setBackgroundColor(specialBg)
            }
        }

        val sortedBack = backNumbers.sorted()
        for (i in 0 until BACK_WIN_COUNT) {
            val cell = holder.winBackCells[i]
            if (i < sortedBack.size) {
                applyUniformText(cell, sortedBack[i].toString(), colorHotColdText)
                cell.setBackgroundColor(highlightColor)
            } else {
                clearCell(cell)
                cell.setBackgroundColor(specialBg)
            }
        }

        // Text is cleared without resetting scale or typeface; the next data bind sets both
        // through applyInfoText.
        holder.tvAllSum.text = ""
        holder.tvAllSum.setBackgroundColor(specialBg)
        holder.tvAllSpan.text = ""
        holder.tvAllSpan.setBackgroundColor(specialBg)
        holder.tvFrontSum.text = ""
        holder.tvFrontSum.setBackgroundColor(specialBg)
        holder.tvFrontSpan.text = ""
        holder.tvFrontSpan.setBackgroundColor(specialBg)

        for (colIdx in 0 until DIST_COUNT) {
            val ballNum = DIST_ORDER[colIdx]
            val cell = holder.distCells[colIdx]
            val groupBg = getGroupBgColor(colIdx)
            // Distribution cells highlight every set member present in DIST_ORDER; other cells
            // keep their group banding.
            if (frontNumbers.contains(ballNum)) {
                cell.setBackgroundColor(highlightColor)
                applyUniformText(cell, "%02d".format(ballNum), colorHotColdText)
            } else {
                cell.setBackgroundColor(groupBg)
                clearCell(cell)
            }
        }
    }

    /** 统一文字样式：设置文字内容/颜色/字号/缩放 */
    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        // Scale goes back to 1 before the size and text change, and the precomputed uniformScaleX
        // is applied last.
        tv.textScaleX = 1f
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /** 遗漏值文字样式：灰色小字，不加粗 */
    private fun applyMissText(tv: TextView, text: String) {
        tv.textScaleX = 1f
        // Miss values use 72% of the cell text size, matching the paint that missScaleX was
        // measured with in init.
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.72f)
        tv.text = text
        tv.setTextColor(colorMissText)
        tv.setTypeface(null, Typeface.NORMAL)
        tv.textScaleX = missScaleX
    }

    private fun applyInfoText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = infoScaleX
    }

    /**
     * Measures the actual text with an unbolded paint at sizePx and only ever shrinks it. For
     * example, with colW 40 the limit is 34px, so text measuring 40px gets a scale of 0.85; text
     * of 30px keeps scale 1.
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, colW: Int) {
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.setTypeface(null, Typeface.NORMAL)
        val paint = Paint().apply { textSize = sizePx }
        val tw = paint.measureText(text)
        val maxW = colW * 0.85f
        if (tw > maxW && tw > 0) {
            tv.textScaleX = maxW / tw
        }
    }

    /**
     * Only text, scale and typeface are reset; colour and size remain until the next apply call
     * sets them.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }
}
