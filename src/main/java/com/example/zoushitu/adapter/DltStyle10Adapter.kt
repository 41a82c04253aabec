/*
 * Renders a lottery trend table as a RecyclerView: one row per DltData entry, followed by a
 * hot-number row and a cold-number row. onCreateViewHolder inflates the row layout and builds the
 * front, back and span-distribution cells in code. onBindViewHolder sends each position to either
 * the data-row binder or the special-row binder. Text scale factors are measured once in init, so
 * numbers fit the cell widths. Rows are recycled, so every bind path resets text, scale, typeface
 * and background on each cell it touches.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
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
 * Style10 适配器：数据行之后追加热号行与冷号行
 *
 * 列结构：期号 + 前区(5) + 后区(2) + 和值 + 跨度 + 前区跨度分布 + 前区和值 + 和尾
 */
class DltStyle10Adapter(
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
    private val spanMissMatrix: List<IntArray>? = null,
    private val spanHighlightMatrix: Array<BooleanArray>? = null,
    private val winFrontHighlight: Array<BooleanArray>? = null,
    /**
     * 后区高亮标记：rowIndex -> 每个后区单元格是否黄色高亮
     */
    private val winBackHighlight: Array<BooleanArray>? = null,
    private val spanMin: Int = 4,
    private val spanMax: Int = 34
) : RecyclerView.Adapter<DltStyle10Adapter.ViewHolder>() {

    /**
     * These counts set how many cells the front and back windows get, and both bind loops index
     * the cell arrays with them.
     */
    companion object {
        private const val FRONT_WIN_COUNT = 5   // 窗1: 5个前区
        private const val BACK_WIN_COUNT = 2    // 窗2: 2个后区
    }

    /**
     * One distribution cell per possible front-zone span value, so the defaults 4..34 give 31
     * cells; column i stands for span spanMin + i.
     */
    private val distCount = spanMax - spanMin + 1

    /**
     * Colors are parsed once here rather than on every bind.
     */
    private val colorWhite = Color.parseColor("#FFFFFF")
    private val colorBlue = Color.parseColor("#E3F2FD")
    private val colorFrontText = Color.parseColor("#D32F2F")
    private val colorBackText = Color.parseColor("#1976D2")
    private val colorIssueText = Color.parseColor("#333333")
    private val colorMissText = Color.parseColor("#BBBBBB")
    private val colorHighlightBg = Color.parseColor("#FFEB3B")

    // 热冷区背景色（略深，区分行背景）
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")

    // 热/冷行期号列文字颜色
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")

    /**
     * Hot and cold numbers are drawn in white over the orange or blue backgrounds below.
     */
    private val colorHotColdText = Color.WHITE
    private val colorSumSpanTxt = Color.parseColor("#333333")

    // 各区段独立统一缩放
    private val uniformScaleX: Float
    private val missScaleX: Float
    private val infoScaleX: Float

    /**
     * Each scale is the target width divided by the measured width of sample digits, then clamped;
     * e.g. distCellWidthPx 20 gives a target of 17.6, and if bold "00" measures 25px the scale is
     * 0.704. Info cells measure "000", because sums can have three digits.
     */
    init {
        val boldPaint = Paint()
        boldPaint.textSize = cellTextSizePx; boldPaint.typeface = Typeface.DEFAULT_BOLD
        val distTargetWidth = distCellWidthPx * 0.88f
        uniformScaleX = (distTargetWidth / boldPaint.measureText("00")).coerceIn(0.5f, 1.5f)
        val missPaint = Paint()
        missPaint.textSize = cellTextSizePx * 0.72f; missPaint.typeface = Typeface.DEFAULT
        missScaleX = (distTargetWidth / missPaint.measureText("00")).coerceIn(0.4f, 1.5f)
        infoScaleX = (infoCellWidthPx * 0.85f / boldPaint.measureText("000")).coerceIn(0.35f, 1.5f)
    }

    /**
     * The two extra positions are the hot and cold rows, so with empty data positions 0 and 1 are
     * those rows.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_dlt_style10_row, parent, false)
        // A fixed row height replaces whatever height the inflated layout declared.
        v.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx
        )

        // 期号列宽度
        val tvIssue = v.findViewById<TextView>(R.id.tvIssueNo)
        val lp = tvIssue.layoutParams
        // The width is set on the view's existing params object before the row is ever laid out.
        lp.width = issueColumnWidthPx

        // 文字上下居中：关闭字体padding，强制居中
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = Gravity.CENTER

        val ctx = parent.context
        val layWinFront = v.findViewById<LinearLayout>(R.id.layoutWinFront)
        val layWinBack = v.findViewById<LinearLayout>(R.id.layoutWinBack)
        val layDist = v.findViewById<LinearLayout>(R.id.layoutDist)

        // Each ViewHolder creates its cells once and keeps them in arrays, so binding indexes
        // arrays instead of searching the view tree; cells are added in order, so index i is the
        // i-th column.
        val frontCells = Array(FRONT_WIN_COUNT) { createCell(ctx).also { layWinFront.addView(it) } }
        val backCells = Array(BACK_WIN_COUNT) { createCell(ctx).also { layWinBack.addView(it) } }
        val distCells = Array(distCount) { createCell(ctx).also { layDist.addView(it) } }

        // The info columns get the same padding removal as the generated cells, so their text
        // centers vertically.
        listOf(
            v.findViewById<TextView>(R.id.tvAllSum),
            v.findViewById<TextView>(R.id.tvAllSpan),
            v.findViewById<TextView>(R.id.tvFrontSum),
            v.findViewById<TextView>(R.id.tvSumTail)
        ).forEach { tv ->
            tv.includeFontPadding = false
            tv.setPadding(0, 0, 0, 0)
        }

        return ViewHolder(v, frontCells, backCells, distCells)
    }

    /**
     * A width of 0 with weight 1 makes all cells in a container share its width equally.
     */
    private fun createCell(ctx: Context): TextView {
        val tv = TextView(ctx)
        tv.layoutParams = LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
        )
        // 文字上下居中：gravity居中 + 关闭includeFontPadding + padding清零
        tv.gravity = Gravity.CENTER
        tv.maxLines = 1
        tv.isSingleLine = true
        tv.includeFontPadding = false
        tv.setPadding(0, 0, 0, 0)
        return tv
    }

    /**
     * Positions 0..data.size-1 are data rows, data.size is the hot row, and data.size+1 is the
     * cold row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel, hotFront, hotBack, colorHotBg)
            else -> bindSpecialRow(holder, "冷", colorColdLabel, coldFront, coldBack, colorColdBg)
        }
    }

    private fun bindDataRow(holder: ViewHolder, rowIndex: Int) {
        val item = data[rowIndex]
        // The issue font is the cell size minus 2dp in pixels, but at least 6px; e.g. 36px at
        // density 3 gives 30px. The label below keeps the last three characters without leading
        // zeros, so "24015" shows "15", and "24000" becomes empty and falls back to "0".
        val issueTextSize = (cellTextSizePx - holder.itemView.context.resources.displayMetrics.density * 2f).coerceAtLeast(6f)

        // 期号
        fitText(holder.tvIssueNo, item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" },
            colorIssueText, issueTextSize, issueColumnWidthPx)
        holder.tvIssueNo.setBackgroundColor(Color.WHITE)
        // 期号单元格边框
        val issueDrawable = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
        // A 1px gray stroke is set as the foreground border; bindSpecialRow passes null, so a
        // recycled row does not keep it.
        holder.tvIssueNo.setSafeForeground(issueDrawable)

        // The sorted copies make the cells show ascending order, and the highlight matrices are
        // read by this sorted position.
        val sortedFront = item.frontNumbers.sorted()
        val sortedBack = item.backNumbers.sorted()

        // 窗1：前区（5个单元格）
        for (i in 0 until FRONT_WIN_COUNT) {
            val tv = holder.winFrontCells[i]
            // If there are fewer numbers than cells, the extra cells are cleared; numbers beyond
            // the cell count are not shown.
            if (i < sortedFront.size) {
                applyUniformText(tv, sortedFront[i].toString(), colorFrontText)
            } else {
                clearCell(tv)
            }
            // The highlight applies only when the matrix exists and covers both the row and the
            // column; otherwise the cell is white.
            tv.setBackgroundColor(
                if (winFrontHighlight != null && rowIndex < winFrontHighlight.size &&
                    i < winFrontHighlight[rowIndex].size && winFrontHighlight[rowIndex][i])
                    colorHighlightBg else colorWhite)
        }

        // 窗2：后区（2个单元格）
        for (i in 0 until BACK_WIN_COUNT) {
            val tv = holder.winBackCells[i]
            if (i < sortedBack.size) {
                applyUniformText(tv, sortedBack[i].toString(), colorBackText)
            } else {
                clearCell(tv)
            }
            tv.setBackgroundColor(
                if (winBackHighlight != null && rowIndex < winBackHighlight.size &&
                    i < winBackHighlight[rowIndex].size && winBackHighlight[rowIndex][i])
                    colorHighlightBg else colorWhite)
        }

        // 和值（前区+后区）
        val frontSum = sortedFront.sum()
        val backSum = sortedBack.sum()
        // The total sum adds both zones; e.g. front 3,8,15,22,30 (78) and back 4,11 (15) show 93.
        applyInfoText(holder.tvAllSum, (frontSum + backSum).toString(), colorSumSpanTxt)
        holder.tvAllSum.setBackgroundColor(colorWhite)

        // 跨度（前区+后区的最大-最小）
        val allNumbers = sortedFront + sortedBack
        // The overall span uses both zones together; in the example above the min is 3 and the max
        // is 30, giving 27. An empty row gives 0.
        val allSpan = if (allNumbers.isNotEmpty()) allNumbers.max() - allNumbers.min() else 0
        applyInfoText(holder.tvAllSpan, allSpan.toString(), colorSumSpanTxt)
        holder.tvAllSpan.setBackgroundColor(colorWhite)

        // 前区跨度（窗3 遗漏值区）
        val actualSpan = if (sortedFront.size >= 2) sortedFront.last() - sortedFront.first() else 0
        // The front span comes from the sorted front numbers, and fewer than two numbers give 0,
        // which is below the default spanMin, so no cell is marked. With 3..30 the span is 27, and
        // that marks cell index 23 when spanMin is 4.
        for (i in 0 until distCount) {
            val spanVal = spanMin + i
            val tv = holder.distCells[i]
            // Background bands of five columns alternate: indices 0-4 are white, 5-9 are blue, and
            // so on.
            val normalBg = if ((i / 5) % 2 == 0) colorWhite else colorBlue
            if (actualSpan == spanVal) {
                // The highlight matrix is indexed by span value, not by cell index, so each row
                // array must be longer than the largest span shown.
                val isHl = spanHighlightMatrix != null && rowIndex < spanHighlightMatrix.size &&
                        spanVal <= spanMax && spanHighlightMatrix[rowIndex][spanVal]
                tv.setBackgroundColor(if (isHl) colorHighlightBg else normalBg)
                applyUniformText(tv, spanVal.toString(), colorFrontText)
            } else if (showMissCount && spanMissMatrix != null && rowIndex < spanMissMatrix.size) {
                tv.setBackgroundColor(normalBg)
                applyMissText(tv, spanMissMatrix[rowIndex][spanVal].toString())
            } else {
                tv.setBackgroundColor(normalBg)
                clearCell(tv)
            }
        }

        // 前区和值
        val frontSumVal = sortedFront.sum()
        // The sum tail is the last digit of the front sum; e.g. 78 shows 8.
        applyInfoText(holder.tvFrontSum, frontSumVal.toString(), colorFrontText)
        holder.tvFrontSum.setBackgroundColor(colorWhite)

        // 和尾
        applyInfoText(holder.tvSumTail, (frontSumVal % 10).toString(), colorFrontText)
        holder.tvSumTail.setBackgroundColor(colorWhite)
    }

    /**
     * 热/冷行：期号列显示标签，前区与后区显示排序后的热号或冷号，其余列清空
     */
    private fun bindSpecialRow(
        holder: ViewHolder,
        label: String,
        labelColor: Int,
        frontNums: Set<Int>,
        backNums: Set<Int>,
        highlightBg: Int
    ) {
        // 期号列：写"热"/"冷"加粗 + 行背景色区分
        holder.tvIssueNo.textScaleX = 1f
        // The size and scale are reset because a recycled view may still carry the smaller issue
        // font or the compression from fitText.
        holder.tvIssueNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        holder.tvIssueNo.text = label
        holder.tvIssueNo.setTextColor(labelColor)
        holder.tvIssueNo.setTypeface(null, Typeface.BOLD)
        holder.tvIssueNo.setBackgroundColor(Color.parseColor("#FFF8E1"))
        holder.tvIssueNo.setSafeForeground(null)

        // 窗1：前区热/冷号（5个单元格）
        val sortedFront = frontNums.sorted()
        // Sets are sorted for display; only the first five front and two back values fit, and
        // unused cells get the pale yellow background.
        for (i in 0 until FRONT_WIN_COUNT) {
            val tv = holder.winFrontCells[i]
            if (i < sortedFront.size) {
                applyUniformText(tv, sortedFront[i].toString(), colorHotColdText)
                tv.setBackgroundColor(highlightBg)
            } else {
                clearCell(tv)
                tv.setBackgroundColor(Color.parseColor("#FFF8E1"))
            }
        }

        // 窗2：后区热/冷号（2个单元格）
        val sortedBack = backNums.sorted()
        for (i in 0 until BACK_WIN_COUNT) {
            val tv = holder.winBackCells[i]
            if (i < sortedBack.size) {
                applyUniformText(tv, sortedBack[i].toString(), colorHotColdText)
                tv.setBackgroundColor(highlightBg)
            } else {
                clearCell(tv)
                tv.setBackgroundColor(Color.parseColor("#FFF8E1"))
            }
        }

        // 和值/跨度/前区和值/和尾：清空，浅黄背景
        holder.tvAllSum.text = ""; holder.tvAllSum.setBackgroundColor(Color.parseColor("#FFF8E1"))
        // The info columns lose their data-row text, so a recycled row shows no stale sums.
        holder.tvAllSpan.text = ""; holder.tvAllSpan.setBackgroundColor(Color.parseColor("#FFF8E1"))
        holder.tvFrontSum.text = ""; holder.tvFrontSum.setBackgroundColor(Color.parseColor("#FFF8E1"))
        holder.tvSumTail.text = ""; holder.tvSumTail.setBackgroundColor(Color.parseColor("#FFF8E1"))

        // 窗3：跨度区域清空（与数据行背景保持一致）
        for (i in 0 until distCount) {
            val tv = holder.distCells[i]
            val normalBg = if ((i / 5) % 2 == 0) colorWhite else colorBlue
            // The same five-column banding as data rows keeps the distribution area visually
            // continuous.
            tv.setBackgroundColor(normalBg)
            clearCell(tv)
        }
    }

    // ==================== 文字工具 ====================

    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        // The precomputed scale is applied whatever the text length, so every number cell has the
        // same compression. The scale is reset first so that setting the size and text starts from
        // a neutral scale.
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text; tv.setTextColor(color); tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    private fun applyMissText(tv: TextView, text: String) {
        tv.textScaleX = 1f
        // Miss counts use 72% of the cell font size, gray and regular weight, matching the paint
        // missScaleX was measured with.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.72f)
        tv.text = text; tv.setTextColor(colorMissText); tv.setTypeface(null, Typeface.NORMAL)
        tv.textScaleX = missScaleX
    }

    private fun applyInfoText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text; tv.setTextColor(color); tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = infoScaleX
    }

    /**
     * 期号列专用：文字超出列宽时仅压缩 textScaleX（不缩小 sizePx）
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        // fitText measures the text with a new Paint that has only the size set, and compares it
        // with 85% of the column width. It only shrinks: a 60px column gives a 51px target, and a
        // 68px text gets a scale of 0.75.
        tv.textScaleX = 1f
        tv.text = text; tv.setTextColor(color); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.setTypeface(null, Typeface.NORMAL)
        val p = Paint(); p.textSize = sizePx
        val w = p.measureText(text)
        val targetWidth = columnWidthPx.toFloat() * 0.85f
        if (w > targetWidth && w > 0) {
            // 仅压缩 textScaleX 让文字适配列宽
            tv.textScaleX = targetWidth / w
        }
    }

    /**
     * Color and size are left as they are, because every apply* call sets them again before
     * showing text.
     */
    private fun clearCell(tv: TextView) { tv.text = ""; tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL) }

    /**
     * The cell arrays come from onCreateViewHolder, and the fixed TextViews are looked up once per
     * holder.
     */
    class ViewHolder(v: View,
        val winFrontCells: Array<TextView>,
        val winBackCells: Array<TextView>,
        val distCells: Array<TextView>
    ) : RecyclerView.ViewHolder(v) {
        val tvIssueNo: TextView = v.findViewById(R.id.tvIssueNo)
        val tvAllSum: TextView = v.findViewById(R.id.tvAllSum)
        val tvAllSpan: TextView = v.findViewById(R.id.tvAllSpan)
        val tvFrontSum: TextView = v.findViewById(R.id.tvFrontSum)
        val tvSumTail: TextView = v.findViewById(R.id.tvSumTail)
    }
}
