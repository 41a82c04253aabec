/*
 * Renders a lottery trend chart in a RecyclerView, with one row per draw followed by two summary
 * rows for the hot and cold number sets. onCreateViewHolder inflates the row layout once per
 * holder and fills four LinearLayouts with equal-width cells. onBindViewHolder then routes each
 * position to a data-row or special-row binder. The binders rewrite every text, color, typeface
 * and scale that either row kind touches, so a recycled holder never keeps styling from its
 * previous row. Per-draw back sums and amplitudes come in as parallel arrays indexed like the data
 * list.
 */
package com.example.zoushitu.adapter

import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.DltData

/**
 * 风格8适配器 —— 和值走势图
 *
 * RecyclerView 每行 = 一期，列：
 * - 期号: 后三位，去掉前导零
 * - 前区: 5个开奖号码
 * - 后区: 2个开奖号码
 * - 后和值: 数值
 * - 后跨度: 数值
 * - 和值分布: 共21格(3-23)，蓝白每3格交替，命中=蓝底白字
 * - 奇数/偶数: 有值→浅蓝底
 * - 后振幅: 数值
 * - 尾数: 后和值个位
 * - 尾码分布: 0-9共10格，蓝白逐格交替，命中=蓝底白字
 *
 * 特殊行：末尾追加热号行和冷号行
 */
class DltStyle8Adapter(
    private val data: List<DltData>,
    private val hotFront: Set<Int>,   // 热号前区
    private val hotBack: Set<Int>,    // 热号后区
    private val coldFront: Set<Int>,  // 冷号前区
    private val coldBack: Set<Int>,   // 冷号后区
    private val backSums: IntArray,   // 每期后区和值
    private val amplitudes: IntArray, // 每期振幅
    private val cellTextSizePx: Float,
    private val distCellWidthPx: Float,
    private val infoCellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
) : RecyclerView.Adapter<DltStyle8Adapter.ViewHolder>() {

    /**
     * SUM_DIST_MIN plus SUM_DIST_COUNT cells covers sums 3 to 23. For example, index 0 is sum 3
     * and index 20 is sum 23.
     */
    companion object {
        private const val FRONT_WIN_COUNT = 5
        private const val BACK_WIN_COUNT = 2
        private const val SUM_DIST_COUNT = 21
        private const val SUM_DIST_MIN = 3
        private const val TAIL_DIST_COUNT = 10
    }

    /**
     * The cell arrays are built in onCreateViewHolder and passed in, because they are created in
     * code rather than declared in the layout. Only the fixed info views are found by id here.
     */
    class ViewHolder(
        view: View,
        val winFrontCells: Array<TextView>,
        val winBackCells: Array<TextView>,
        val sumDistCells: Array<TextView>,
        val tailDistCells: Array<TextView>,
    ) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val tvBackSum: TextView = view.findViewById(R.id.tvBackSum)
        val tvBackSpan: TextView = view.findViewById(R.id.tvBackSpan)
        val tvOdd: TextView = view.findViewById(R.id.tvOdd)
        val tvEven: TextView = view.findViewById(R.id.tvEven)
        val tvAmplitude: TextView = view.findViewById(R.id.tvAmplitude)
        val tvTail: TextView = view.findViewById(R.id.tvTail)
    }

    private val colorWhite = Color.parseColor("#FFFFFF")
    private val colorBlue = Color.parseColor("#E3F2FD")       // 蓝色交替底
    private val colorFrontText = Color.parseColor("#D32F2F")
    private val colorBackText = Color.parseColor("#1976D2")
    private val colorIssueText = Color.parseColor("#333333")
    private val colorHitBg = Color.parseColor("#1976D2")      // 命中蓝底
    private val colorHitText = Color.WHITE                      // 命中白字
    private val colorHotBg = Color.parseColor("#FF6D00")        // 热号行号码底色
    private val colorColdBg = Color.parseColor("#0288D1")       // 冷号行号码底色
    private val colorHotLabel = Color.parseColor("#D32F2F")     // 热号标签红字
    private val colorColdLabel = Color.parseColor("#1976D2")    // 冷号标签蓝字
    private val colorHotColdText = Color.WHITE                   // 热号/冷号行号码白字
    private val colorInfoText = Color.parseColor("#333333")
    /**
     * The yellow background marks every cell of the hot and cold rows that shows no number, so
     * those rows stand apart from the striped data rows.
     */
    private val colorYellowBg = Color.parseColor("#FFF8E1")     // 特殊行黄色背景

    /**
     * Horizontal text scales are computed once in init and reused for every cell, so all numbers
     * of the same width class look uniform.
     */
    private val uniformScaleX: Float
    private val infoScaleX: Float

    /**
     * The bold paint measures a two-digit string, and the scale makes it fill 88% of a
     * distribution cell. For example, a 20px cell and a 25px "00" give 20*0.88/25 = 0.704. Info
     * cells use a three-digit string at 85% with a wider lower clamp.
     */
    init {
        val measurePaint = Paint().apply {
            textSize = cellTextSizePx
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
        val uniWidth = measurePaint.measureText("00")
        uniformScaleX = (distCellWidthPx * 0.88f / uniWidth).coerceIn(0.5f, 1.5f)
        val infWidth = measurePaint.measureText("000")
        infoScaleX = (infoCellWidthPx * 0.85f / infWidth).coerceIn(0.35f, 1.5f)
    }

    /**
     * The two extra positions are the hot and cold rows. With empty data the list still shows
     * those two rows, at positions 0 and 1.
     */
    override fun getItemCount(): Int = data.size + 2  // 数据行 + 热号行 + 冷号行

    /**
     * There is only one view type, so the data and special rows share holders and each bind must
     * fully restyle them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_dlt_style8_row, parent, false)

        // The row height is forced here so every row, special ones included, has the same fixed
        // height whatever the layout file declares.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeightPx,
        )

        // The issue column width is set per holder so it matches issueColumnWidthPx, which fitText
        // also uses for its compression limit.
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            layoutParams.width = issueColumnWidthPx
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        // 前区 5 个号码格子
        val layoutWinFront = view.findViewById<LinearLayout>(R.id.layoutWinFront)
        // Cells are added in array order, so cell i shows the i-th smallest number when the row is
        // bound.
        val winFrontCells = Array(FRONT_WIN_COUNT) {
            createCell(context).also { cell -> layoutWinFront.addView(cell) }
        }

        // 后区 2 个号码格子
        val layoutWinBack = view.findViewById<LinearLayout>(R.id.layoutWinBack)
        val winBackCells = Array(BACK_WIN_COUNT) {
            createCell(context).also { cell -> layoutWinBack.addView(cell) }
        }

        // 和值分布 21 个格子
        val layoutSumDist = view.findViewById<LinearLayout>(R.id.layoutSumDist)
        val sumDistCells = Array(SUM_DIST_COUNT) {
            createCell(context).also { cell -> layoutSumDist.addView(cell) }
        }

        // 尾码分布 10 个格子
        val layoutTailDist = view.findViewById<LinearLayout>(R.id.layoutTailDist)
        val tailDistCells = Array(TAIL_DIST_COUNT) {
            createCell(context).also { cell -> layoutTailDist.addView(cell) }
        }

        // 信息格子
        listOf(
            view.findViewById<TextView>(R.id.tvBackSum),
            view.findViewById<TextView>(R.id.tvBackSpan),
            view.findViewById<TextView>(R.id.tvOdd),
            view.findViewById<TextView>(R.id.tvEven),
            view.findViewById<TextView>(R.id.tvAmplitude),
            view.findViewById<TextView>(R.id.tvTail),
        ).forEach { tv ->
            tv.includeFontPadding = false
            tv.setPadding(0, 0, 0, 0)
        }

        return ViewHolder(view, winFrontCells, winBackCells, sumDistCells, tailDistCells)
    }

    /**
     * A zero width with weight 1 makes all cells in a parent LinearLayout share its width equally.
     * Padding and font padding are removed so single-line text fits the short fixed-height rows.
     */
    private fun createCell(context: android.content.Context): TextView {
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1f,
            )
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
        }
    }

    /**
     * For example, with 30 draws, positions 0 to 29 are data rows, 30 is the hot row and 31 is the
     * cold row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel, hotFront, hotBack, colorHotBg)
            else -> bindSpecialRow(holder, "冷", colorColdLabel, coldFront, coldBack, colorColdBg)
        }
    }

    // ====================== 数据行 ======================

    private fun bindDataRow(holder: ViewHolder, index: Int) {
        val item = data[index]
        // The issue label uses a size 2dp smaller than the cells, never below 6px. For example,
        // 36px at density 3 gives 30px.
        val density = holder.itemView.context.resources.displayMetrics.density
        val effectiveTextSize = (cellTextSizePx - 2f * density).coerceAtLeast(6f)

        // 1. 期号
        holder.tvIssueNo.apply {
            // The label keeps the last three characters and strips leading zeros. For example,
            // "24005" becomes "5", while "24000" would become empty and is shown as "0".
            fitText(
                this,
                item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" },
                colorIssueText,
                effectiveTextSize,
                issueColumnWidthPx,
            )
            // Normal weight is set explicitly because a special row bound earlier on this holder
            // leaves the label bold.
            setTypeface(null, android.graphics.Typeface.NORMAL)
            setBackgroundColor(Color.WHITE)
            // The foreground drawable draws a thin border over the white background; the special
            // row replaces it with one that has no stroke.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // 2. 前区开奖号码
        val frontSorted = item.frontNumbers.sorted()
        val backSorted = item.backNumbers.sorted()
        for (i in 0 until FRONT_WIN_COUNT) {
            val cell = holder.winFrontCells[i]
            if (frontSorted.size > i) {
                applyUniformText(cell, frontSorted[i].toString(), colorFrontText)
            } else {
                clearCell(cell)
            }
            cell.setBackgroundColor(colorWhite)
        }

        // 3. 后区开奖号码
        for (i in 0 until BACK_WIN_COUNT) {
            val cell = holder.winBackCells[i]
            if (backSorted.size > i) {
                applyUniformText(cell, backSorted[i].toString(), colorBackText)
            } else {
                clearCell(cell)
            }
            cell.setBackgroundColor(colorWhite)
        }

        // 4. 后和值
        val backSum = backSums[index]
        applyInfoText(holder.tvBackSum, backSum.toString(), colorBackText)
        holder.tvBackSum.setBackgroundColor(colorWhite)

        // 5. 后跨度
        val backSpan = if (backSorted.size >= 2) {
            (backSorted.last() - backSorted.first()).let { if (it < 0) -it else it }
        } else 0
        applyInfoText(holder.tvBackSpan, backSpan.toString(), colorBackText)
        holder.tvBackSpan.setBackgroundColor(colorWhite)

        // 6. 和值分布 21格
        for (i in 0 until SUM_DIST_COUNT) {
            // Stripes alternate in blocks of three: indexes 0-2 (sums 3-5) are white, 3-5 (sums
            // 6-8) are blue, and so on. For example, a back sum of 7 hits index 4, which gets the
            // hit color. A sum outside 3 to 23 lights no cell.
            val sumVal = i + SUM_DIST_MIN
            val isBlueStripe = (i / 3) % 2 == 0
            val cell = holder.sumDistCells[i]
            val stripeBg = if (isBlueStripe) colorWhite else colorBlue

            if (backSum == sumVal) {
                cell.setBackgroundColor(colorHitBg)
                applyUniformText(cell, sumVal.toString(), colorHitText)
            } else {
                cell.setBackgroundColor(stripeBg)
                clearCell(cell)
            }
        }

        // 7. 奇数/偶数
        if (backSum % 2 != 0) {
            applyInfoText(holder.tvOdd, "奇", colorBackText)
            holder.tvOdd.setBackgroundColor(Color.parseColor("#E3F2FD"))
            applyInfoText(holder.tvEven, "", colorBackText)
            holder.tvEven.setBackgroundColor(colorWhite)
        } else {
            applyInfoText(holder.tvOdd, "", colorBackText)
            holder.tvOdd.setBackgroundColor(colorWhite)
            applyInfoText(holder.tvEven, "偶", colorBackText)
            holder.tvEven.setBackgroundColor(Color.parseColor("#E3F2FD"))
        }

        // 8. 后振幅
        val amplitude = amplitudes[index]
        applyInfoText(holder.tvAmplitude, amplitude.toString(), colorInfoText)
        holder.tvAmplitude.setBackgroundColor(colorWhite)

        // 9. 尾数
        val tail = backSum % 10
        applyInfoText(holder.tvTail, tail.toString(), colorBackText)
        holder.tvTail.setBackgroundColor(colorWhite)

        // 10. 尾码分布 10格
        for (i in 0 until TAIL_DIST_COUNT) {
            // Tail cells alternate one by one: even indexes are white and odd indexes are blue.
            val isBlueStripe = i % 2 == 0
            val cell = holder.tailDistCells[i]
            val stripeBg = if (isBlueStripe) colorWhite else colorBlue
            if (tail == i) {
                cell.setBackgroundColor(colorHitBg)
                applyUniformText(cell, i.toString(), colorHitText)
            } else {
                cell.setBackgroundColor(stripeBg)
                clearCell(cell)
            }
        }
    }

    // ====================== 热号/冷号行 ======================

    private fun bindSpecialRow(
        holder: ViewHolder,
        label: String,
        labelColor: Int,
        frontNums: Set<Int>,
        backNums: Set<Int>,
        highlightBg: Int,
    ) {
        // 期号格 = 特殊行标签
        holder.tvIssueNo.apply {
            // The label uses the full cell text size, not the reduced data-row size, and resets
            // any compression left by fitText.
            textScaleX = 1.0f
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            text = label
            setTextColor(labelColor)
            setTypeface(null, android.graphics.Typeface.BOLD)
            setBackgroundColor(colorYellowBg)
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
            })
        }

        // 前区号码点（有高亮色底，纯数字）
        val sortedFront = frontNums.sorted()
        for (i in 0 until FRONT_WIN_COUNT) {
            val cell = holder.winFrontCells[i]
            if (sortedFront.size > i) {
                applyUniformText(cell, sortedFront[i].toString(), colorHotColdText)
                cell.setBackgroundColor(highlightBg)
            } else {
                clearCell(cell)
                cell.setBackgroundColor(colorYellowBg)
            }
        }

        // 后区号码点
        val sortedBack = backNums.sorted()
        for (i in 0 until BACK_WIN_COUNT) {
            val cell = holder.winBackCells[i]
            if (sortedBack.size > i) {
                applyUniformText(cell, sortedBack[i].toString(), colorHotColdText)
                cell.setBackgroundColor(highlightBg)
            } else {
                clearCell(cell)
                cell.setBackgroundColor(colorYellowBg)
            }
        }

        // 信息格子清空
        holder.tvBackSum.apply {
            text = ""
            setBackgroundColor(colorYellowBg)
        }
        holder.tvBackSpan.apply {
            text = ""
            setBackgroundColor(colorYellowBg)
        }
        holder.tvOdd.apply { text = ""; setBackgroundColor(colorYellowBg) }
        holder.tvEven.apply { text = ""; setBackgroundColor(colorYellowBg) }
        holder.tvAmplitude.apply { text = ""; setBackgroundColor(colorYellowBg) }
        holder.tvTail.apply { text = ""; setBackgroundColor(colorYellowBg) }

        // 和值分布格清空
        for (i in 0 until SUM_DIST_COUNT) {
            val cell = holder.sumDistCells[i]
            val isBlueStripe = (i / 3) % 2 == 0
            cell.setBackgroundColor(if (isBlueStripe) colorWhite else colorBlue)
            clearCell(cell)
        }

        // 尾码分布格清空
        for (i in 0 until TAIL_DIST_COUNT) {
            val cell = holder.tailDistCells[i]
            val isBlueStripe = i % 2 == 0
            cell.setBackgroundColor(if (isBlueStripe) colorWhite else colorBlue)
            clearCell(cell)
        }
    }

    // ====================== 工具方法 ======================

    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        tv.apply {
            textScaleX = 1.0f
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            this.text = text
            setTextColor(color)
            setTypeface(null, android.graphics.Typeface.BOLD)
            textScaleX = uniformScaleX
        }
    }

    /**
     * This mirrors applyUniformText but uses infoScaleX, which is sized for three-digit values in
     * the narrower info columns.
     */
    private fun applyInfoText(tv: TextView, text: String, color: Int) {
        tv.apply {
            textScaleX = 1.0f
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            this.text = text
            setTextColor(color)
            setTypeface(null, android.graphics.Typeface.BOLD)
            textScaleX = infoScaleX
        }
    }

    // 文字超过列宽的 85% 时横向压缩
    private fun fitText(tv: TextView, issueText: String, color: Int, textSizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1.0f
        tv.text = issueText
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        val paint = Paint().apply { this.textSize = textSizePx }
        val textW = paint.measureText(issueText)
        val maxW = columnWidthPx * 0.85f
        if (textW > maxW && textW > 0f) {
            tv.textScaleX = maxW / textW
        }
    }

    /**
     * Resetting the scale and weight keeps an emptied cell from carrying bold or compressed
     * styling into later binds that set only its text.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1.0f
        tv.setTypeface(null, android.graphics.Typeface.NORMAL)
    }
}
