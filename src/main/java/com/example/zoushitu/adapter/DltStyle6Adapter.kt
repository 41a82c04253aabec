/*
 * Renders a lottery trend chart as RecyclerView rows: one row per DltData entry, followed by a "热"
 * row and a "冷" row. Each row has an issue column, 5 front and 2 back winning-number cells, four
 * sum/span cells and 35 distribution cells. The distribution cells are colored in bands of five.
 * The cell TextViews are built once per holder in onCreateViewHolder and reused. Every bind path
 * resets text, color, typeface, scale and background on every cell, because a recycled holder may
 * last have shown a different kind of row. Horizontal text scales are computed once in init from
 * the pixel sizes passed in.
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
 * 风格6 - 大乐透走势图
 *
 * 每行包含：
 * - 期号列（期号末3位，去掉前导0，超出宽度时缩放）
 * - 中奖号码区：前区5格（红色）+ 后区2格（蓝色）
 * - 信息区：总和值、总跨度、前区和值、前区跨度
 * - 分布区35格（1~35，每5列白/蓝间隔）
 *
 * 数据行之后追加 热 / 冷 两行，
 * 包含中奖号码列 + 信息区各列 + 分布区列
 *
 * 分布区：
 *   有号：显示号码，highlightMatrix 标记的格子高亮
 *   无号：showMissCount=true 且有遗漏数据时显示遗漏值，否则空白
 */
class DltStyle6Adapter(
    private val data: List<DltData>,
    private val hotFront: Set<Int>,       // 前区热号
    private val hotBack: Set<Int>,        // 后区热号
    private val coldFront: Set<Int>,      // 前区冷号
    private val coldBack: Set<Int>,       // 后区冷号
    private val cellTextSizePx: Float,
    private val distCellWidthPx: Float,   // 分布区每列宽度
    private val infoCellWidthPx: Float,   // 信息区每列宽度
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val frontMissMatrix: List<IntArray>? = null,
    private val backMissMatrix: List<IntArray>? = null,
    private val highlightMatrix: Array<BooleanArray>? = null
) : RecyclerView.Adapter<DltStyle6Adapter.ViewHolder>() {

    /**
     * Fixed cell counts used both to build each holder's cell arrays and to bound every bind loop,
     * so changing one value changes the layout and the binding together.
     */
    companion object {
        private const val FRONT_WIN_COUNT = 5   // 前区中奖列数
        private const val BACK_WIN_COUNT = 2    // 后区中奖列数
        private const val DIST_COUNT = 35       // 分布区列数
    }

    /**
     * Colors are parsed once per adapter, so binding does no string parsing for these values.
     */
    private val colorWhite = Color.parseColor("#FFFFFF")         // 白底
    private val colorBlue = Color.parseColor("#E3F2FD")          // 蓝色格子
    private val colorFrontText = Color.parseColor("#D32F2F")     // 前区红色
    private val colorBackText = Color.parseColor("#1976D2")      // 后区蓝色
    private val colorIssueText = Color.parseColor("#333333")     // 期号文字
    private val colorMissText = Color.parseColor("#BBBBBB")      // 遗漏文字
    private val colorHighlightBg = Color.parseColor("#FFEB3B")   // 选号高亮
    private val colorHotBg = Color.parseColor("#FF6D00")         // 热号背景（橙红）
    private val colorColdBg = Color.parseColor("#0288D1")        // 冷号背景（蓝）
    private val colorHotLabel = Color.parseColor("#D32F2F")      // 热标签文字
    private val colorColdLabel = Color.parseColor("#1976D2")     // 冷标签文字
    private val colorHotColdText = Color.WHITE                    // 热冷行格子文字

    // 和值/跨度文字颜色，深灰色 #333333
    private val colorSumSpanTxt = Color.parseColor("#333333")

    // 预计算各类格子的文字水平缩放（格子宽度在创建 ViewHolder 前就已知）
    // 基准文字："00"（号码格）/ "000"（信息区）
    private val uniformScaleX: Float    // 中奖号码 + 分布区有号数字（字号 cellTextSizePx，粗体）
    /**
     * All three scales are fixed for the adapter's lifetime, so a single precomputed factor fits
     * any value of up to two (or three) digits.
     */
    private val missScaleX: Float       // 分布区遗漏（字号 72% cellTextSizePx，常规字体）
    private val infoScaleX: Float       // 和值/跨度（信息区 3 字符，字号 cellTextSizePx，粗体）

    /**
     * Each scale is the target width divided by the measured width of a reference string, clamped
     * to a range. For example, with distCellWidthPx = 30 and "00" measuring 40 px, uniformScaleX =
     * 26.4 / 40 = 0.66.
     */
    init {
        // 号码格（中奖号码 + 分布区有号数字）：基准 "00"，目标宽度 = distCellWidthPx * 88%
        val p1 = android.graphics.Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val baseMW2 = p1.measureText("00")
        // The clamp keeps the scale between 0.5 and 1.5, so a very narrow or very wide cell still
        // gives readable text rather than an extreme squeeze or stretch.
        uniformScaleX = ((distCellWidthPx * 0.88f) / baseMW2).coerceIn(0.5f, 1.5f)

        // 遗漏格（分布区无选中数字）：字号 72%，常规字体，基准 "00"
        val p2 = android.graphics.Paint().apply {
            textSize = cellTextSizePx * 0.72f
            typeface = Typeface.DEFAULT
        }
        // The miss text is smaller and not bold, so its reference width is narrower, and the lower
        // bound here is 0.4 instead of 0.5.
        missScaleX = ((distCellWidthPx * 0.88f) / p2.measureText("00")).coerceIn(0.4f, 1.5f)

        // 信息区（和值/跨度，最多3字符）：字号同前/后区数字 cellTextSizePx，粗体，基准 "000"
        val p3 = android.graphics.Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        // Sums can reach three digits, so the reference is "000" measured against 85% of the info
        // column width. The lower bound 0.35 allows the strongest squeeze of the three scales.
        infoScaleX = ((infoCellWidthPx * 0.85f) / p3.measureText("000")).coerceIn(0.35f, 1.5f)
    }

    // 数据行数 + 热行 + 冷行
    override fun getItemCount() = data.size + 2

    /**
     * All rows share one view type, so every holder gets the full set of cells whatever row it
     * will later show.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_dlt_style6_row, parent, false)
        // Replacing the layout params forces every row to exactly rowHeightPx, whatever height the
        // XML declares.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )
        // 期号列：固定宽度，文字居中
        val issueCol = view.findViewById<TextView>(R.id.tvIssueNo)
        // This width is set on the inflated params before the view is first laid out.
        issueCol.layoutParams.width = issueColumnWidthPx
        issueCol.includeFontPadding = false
        issueCol.setPadding(0, 0, 0, 0)
        issueCol.gravity = Gravity.CENTER

        val ctx = parent.context
        // 中奖号码区：前区5格 + 后区2格
        val winFrontLayout = view.findViewById<LinearLayout>(R.id.layoutWinFront)
        val winBackLayout = view.findViewById<LinearLayout>(R.id.layoutWinBack)
        // 分布区35格
        val distLayout = view.findViewById<LinearLayout>(R.id.layoutDist)

        // Each cell gets width 0 and weight 1, so the cells split their parent LinearLayout's
        // width equally. The scale factors assume that share matches distCellWidthPx.
        val winFrontCells = Array(FRONT_WIN_COUNT) { createCell(ctx).also { winFrontLayout.addView(it) } }
        val winBackCells = Array(BACK_WIN_COUNT) { createCell(ctx).also { winBackLayout.addView(it) } }
        val distCells = Array(DIST_COUNT) { createCell(ctx).also { distLayout.addView(it) } }

        // 4个信息项TextView去掉字体内边距和padding
        for (tv in listOf(
            view.findViewById<TextView>(R.id.tvAllSum),
            view.findViewById<TextView>(R.id.tvAllSpan),
            view.findViewById<TextView>(R.id.tvFrontSum),
            view.findViewById<TextView>(R.id.tvFrontSpan)
        )) {
            tv.includeFontPadding = false
            tv.setPadding(0, 0, 0, 0)
        }

        // The dynamically created cell arrays go to the holder directly because they have no IDs
        // to look up.
        return ViewHolder(view, winFrontCells, winBackCells, distCells)
    }

    // 创建格子TextView（等分宽度，居中，单行）
    private fun createCell(ctx: Context): TextView {
        val tv = TextView(ctx)
        tv.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        tv.gravity = Gravity.CENTER
        tv.maxLines = 1
        tv.isSingleLine = true
        tv.includeFontPadding = false
        tv.setPadding(0, 0, 0, 0)
        return tv
    }

    /**
     * Positions 0 until data.size are data rows, position data.size is the hot row, and the last
     * position (data.size + 1) is the cold row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel, hotFront, hotBack, colorHotBg)
            else -> bindSpecialRow(holder, "冷", colorColdLabel, coldFront, coldBack, colorColdBg)
        }
    }

    /**
     * 绑定数据行
     * 期号 + 中奖号码 + 和值/跨度 + 分布区
     * 分布区无号格子：showMissCount=true 且有遗漏数据时显示遗漏，否则空白
     */
    private fun bindDataRow(holder: ViewHolder, rowIndex: Int) {
        val item = data[rowIndex]
        // The issue text is 2dp smaller than cellTextSizePx but never below 6 px. For example,
        // with 36 px and density 3 it becomes 30 px.
        val sdp = holder.itemView.context.resources.displayMetrics.density
        val tvSize = (cellTextSizePx - 2 * sdp).coerceAtLeast(6f)

        // 期号列：居中显示，超出宽度时缩放
        // 白底 + 1px灰色边框
        val issueTv = holder.tvIssueNo
        // Shows the last three characters without leading zeros. For example, "24005" gives "005",
        // which becomes "5". "000" trims to empty and falls back to "0".
        val issueText = item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }
        // The typeface is reset here because the special rows make this view bold.
        issueTv.setTypeface(null, Typeface.NORMAL)
        fitText(issueTv, issueText, colorIssueText, tvSize, issueColumnWidthPx)
        issueTv.setBackgroundColor(Color.WHITE)
        // The border is drawn as a foreground, so it sits over the white background. The special
        // rows clear it again with null.
        issueTv.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT)   // 透明填充，不覆盖任何背景
            setStroke(1, Color.parseColor("#AAAAAA"))
        })

        // Sorting lets the winning cells list numbers in ascending order. Numbers beyond 5 front
        // or 2 back are not shown, and missing ones leave cleared cells.
        val sortedFront = item.frontNumbers.sorted()
        val sortedBack = item.backNumbers.sorted()

        // 绑定前区中奖号码格（白底，有号显示数字，否则空白）
        for (i in 0 until FRONT_WIN_COUNT) {
            val cell = holder.winFrontCells[i]
            if (i < sortedFront.size) {
                applyUniformText(cell, sortedFront[i].toString(), colorFrontText)
            } else {
                clearCell(cell)
            }
            cell.setBackgroundColor(colorWhite)
        }

        // 绑定后区中奖号码格（白底，有号显示数字，否则空白）
        for (i in 0 until BACK_WIN_COUNT) {
            val cell = holder.winBackCells[i]
            if (i < sortedBack.size) {
                applyUniformText(cell, sortedBack[i].toString(), colorBackText)
            } else {
                clearCell(cell)
            }
            cell.setBackgroundColor(colorWhite)
        }

        // 信息区：总和值、总跨度（白底，深灰字）
        val allSum = sortedFront.sum() + sortedBack.sum()
        applyInfoText(holder.tvAllSum, allSum.toString(), colorSumSpanTxt)
        holder.tvAllSum.setBackgroundColor(colorWhite)

        // The span uses the combined list, so with the example above it is 30 − 3 = 27. An empty
        // draw gives 0 instead of failing on max().
        val allSpan = (sortedFront + sortedBack).let { combined ->
            if (combined.isEmpty()) 0 else combined.max() - combined.min()
        }
        applyInfoText(holder.tvAllSpan, allSpan.toString(), colorSumSpanTxt)
        holder.tvAllSpan.setBackgroundColor(colorWhite)

        // 绑定分布区（每5列白/蓝间隔）
        for (i in 0 until DIST_COUNT) {
            val colNum = i + 1
            val cell = holder.distCells[i]
            // Integer division groups columns in fives: columns 0–4 white, 5–9 blue, 10–14 white,
            // and so on.
            val baseBg = if ((i / 5) % 2 == 0) colorWhite else colorBlue
            val isFront = item.frontNumbers.contains(colNum)
            when {
                isFront -> {
                    // 前区有号：highlightMatrix 标记的格子显示选号高亮，否则普通背景
                    val bg = when {
                        // The matrix is indexed by the 1-based number, so each inner array needs
                        // at least 36 entries. Rows past the matrix size fall back to the band
                        // color.
                        highlightMatrix != null &&
                        rowIndex < highlightMatrix.size &&
                        highlightMatrix[rowIndex][colNum] -> colorHighlightBg
                        else -> baseBg
                    }
                    cell.setBackgroundColor(bg)
                    applyUniformText(cell, colNum.toString(), colorFrontText)
                }
                // Like highlightMatrix, each miss row is indexed by colNum (1..35). Rows beyond
                // the matrix size are shown blank.
                showMissCount && frontMissMatrix != null && rowIndex < frontMissMatrix.size -> {
                    // 未选中+有数据：灰色遗漏
                    cell.setBackgroundColor(baseBg)
                    applyMissText(cell, frontMissMatrix[rowIndex][colNum].toString())
                }
                else -> {
                    // 未选中+不显示遗漏或无数据：空白
                    cell.setBackgroundColor(baseBg)
                    clearCell(cell)
                }
            }
        }

        // 绑定前区和值（红色）
        val frontSum = sortedFront.sum()
        applyInfoText(holder.tvFrontSum, frontSum.toString(), colorFrontText)
        holder.tvFrontSum.setBackgroundColor(colorWhite)

        // 绑定前区跨度（红色）
        val frontSpan = if (sortedFront.isEmpty()) 0 else sortedFront.last() - sortedFront.first()
        applyInfoText(holder.tvFrontSpan, frontSpan.toString(), colorFrontText)
        holder.tvFrontSpan.setBackgroundColor(colorWhite)
    }

    /**
     * 绑定特殊行（热行/冷行）
     * - 期号列：背景浅黄 #FFF8E1，文字颜色=标签颜色，"热"/"冷"加粗
     * - 中奖号码列：热/冷号背景色块 + 号码数字，其余空白+浅黄背景
     * - 信息区（和值/跨度）：空白，浅黄背景
     * - 分布区：前区热/冷号背景色块 + 号码数字，其余空白+间隔白/蓝背景
     */
    private fun bindSpecialRow(
        holder: ViewHolder,
        label: String,
        labelColor: Int,
        frontNums: Set<Int>,
        backNums: Set<Int>,
        highlightBg: Int
    ) {
        // 期号列：浅黄背景，标签文字（colorHotLabel / colorColdLabel）加粗
        holder.tvIssueNo.apply {
            // The scale and size are reset explicitly because a recycled holder may carry the data
            // row's fitted scale and smaller issue text size.
            textScaleX = 1f
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            text = label
            setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD)
            setBackgroundColor(Color.parseColor("#FFF8E1"))
            // Clearing the foreground removes the border that data rows set on this same view.
            setSafeForeground(null)
        }

        // Sorting gives the hot/cold numbers a stable ascending order. Only the first 5 front and
        // 2 back are shown in the winning cells.
        val sortedFront = frontNums.sorted()
        val sortedBack = backNums.sorted()

        // 中奖号码格：热/冷号背景色块（高亮色）+ 号码数字（白色），其余空白+浅黄背景
        for (i in 0 until FRONT_WIN_COUNT) {
            val cell = holder.winFrontCells[i]
            if (i < sortedFront.size) {
                applyUniformText(cell, sortedFront[i].toString(), colorHotColdText)
                cell.setBackgroundColor(highlightBg)
            } else {
                clearCell(cell)
                cell.setBackgroundColor(Color.parseColor("#FFF8E1"))
            }
        }
        for (i in 0 until BACK_WIN_COUNT) {
            val cell = holder.winBackCells[i]
            if (i < sortedBack.size) {
                applyUniformText(cell, sortedBack[i].toString(), colorHotColdText)
                cell.setBackgroundColor(highlightBg)
            } else {
                clearCell(cell)
                cell.setBackgroundColor(Color.parseColor("#FFF8E1"))
            }
        }

        // 信息区：空白（浅黄背景）
        holder.tvAllSum.apply { text = ""; setBackgroundColor(Color.parseColor("#FFF8E1")) }
        holder.tvAllSpan.apply { text = ""; setBackgroundColor(Color.parseColor("#FFF8E1")) }
        holder.tvFrontSum.apply { text = ""; setBackgroundColor(Color.parseColor("#FFF8E1")) }
        holder.tvFrontSpan.apply { text = ""; setBackgroundColor(Color.parseColor("#FFF8E1")) }

        // 分布区：热/冷号背景色块（高亮色）+ 号码（白色），其余空白+间隔白/蓝背景
        for (i in 0 until DIST_COUNT) {
            val colNum = i + 1
            val cell = holder.distCells[i]
            val baseBg = if ((i / 5) % 2 == 0) colorWhite else colorBlue
            // Membership is checked against the unsorted set, so every front hot/cold number from
            // 1 to 35 is marked, even ones beyond the five shown in the winning cells.
            if (colNum in frontNums) {
                cell.setBackgroundColor(highlightBg)
                applyUniformText(cell, colNum.toString(), colorHotColdText)
            } else {
                cell.setBackgroundColor(baseBg)
                clearCell(cell)
            }
        }
    }

    // ========== 缩放文字辅助方法 ==========

    // 号码文字（中奖号码格 + 分布区有号格）
    // 缩放已预计算，首次绘制即为目标效果
    // textScaleX = uniformScaleX（基准："00"，目标宽度 = distCellWidthPx * 88%）
    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        // The scale is reset before the new size and text and set last, so the final factor is
        // always this adapter's precomputed uniformScaleX, whatever the cell showed before.
        tv.textScaleX = 1.0f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    // 遗漏文字（分布区无选中数字）
    // textScaleX = missScaleX（基准："00"，目标宽度 = distCellWidthPx * 88%）
    // 字号 = cellTextSizePx * 0.72f，常规字体
    private fun applyMissText(tv: TextView, text: String) {
        // The miss text uses 72% of the cell text size, the same ratio used when missScaleX was
        // measured. Changing one ratio without the other would make the text fit badly.
        tv.textScaleX = 1.0f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.72f)
        tv.text = text
        tv.setTextColor(colorMissText)
        tv.setTypeface(null, Typeface.NORMAL)
        tv.textScaleX = missScaleX
    }

    // 和值/跨度文字
    // textScaleX = infoScaleX（基准："000"，信息区列宽）
    // 字号 = cellTextSizePx（同前/后区数字），粗体
    private fun applyInfoText(tv: TextView, text: String, color: Int) {
        // Uses the same sequence as applyUniformText but with infoScaleX, which was measured
        // against "000" in the info column width.
        tv.textScaleX = 1.0f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = infoScaleX
    }

    // 期号列文字：超出列宽 85% 时水平缩放
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1.0f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        // The Paint here has the default typeface, matching the normal typeface the caller sets
        // before calling this.
        val p = Paint().apply { textSize = sizePx }
        val textWidth = p.measureText(text)
        val available = columnWidthPx * 0.85f
        // The textWidth > 0 check guards the division.
        if (textWidth > available && textWidth > 0f) {
            tv.textScaleX = available / textWidth
        }
    }

    // 清空格子并重置缩放与字体
    private fun clearCell(tv: TextView) {
        // Text size and color are left as they are; every later apply call sets both again before
        // showing text.
        tv.text = ""
        tv.textScaleX = 1.0f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * Holds the fixed views found by ID plus the cell arrays built in onCreateViewHolder. Index i
     * of distCells shows number i + 1.
     */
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
}
