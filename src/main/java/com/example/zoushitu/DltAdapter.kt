/*
 * Renders a number trend table in a RecyclerView. Each row has an issue column, 35 front-zone
 * cells and 12 back-zone cells, and the data rows are followed by two footer rows labelled 热 and
 * 冷, built from the hot and cold count arrays. The init block precomputes text scale factors and
 * builds the trend highlight maps from data once. onBindViewHolder then sends each position to the
 * data-row binder or the footer binder, and these read the maps and the optional miss matrices.
 * Because holders are recycled between data rows and footer rows, each binder resets every cell's
 * text, size, scale, typeface, background and foreground.
 */
package com.example.zoushitu

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.DltData

/**
 * DLT 表格行适配器
 *
 * 每行由期号列 + 前区 35 格 + 后区 12 格组成，数据行之后附加"热"、"冷"两行底部统计。
 */
class DltAdapter(
    private val data: List<DltData>,
    private val hotFront: IntArray,       // 底部统计行·热行：前区各号码统计值
    private val hotBack: IntArray,        // 底部统计行·热行：后区各号码统计值
    private val coldFront: IntArray,      // 底部统计行·冷行：前区各号码统计值
    private val coldBack: IntArray,       // 底部统计行·冷行：后区各号码统计值
    private val cellTextSizePx: Float,    // 数字号码单元格文字大小（px）
    private val cellWidthPx: Float,       // 号码单元格宽度（px）
    private val rowHeightPx: Int,         // 行高（px）
    private val issueColumnWidthPx: Int,  // 期号列宽度（px）
    private val showMissCount: Boolean = false, // 是否显示遗漏值
    private val frontMissMatrix: List<IntArray>? = null, // 前区各期各号码遗漏 [期索引][1..35]
    private val backMissMatrix: List<IntArray>? = null   // 后区各期各号码遗漏 [期索引][1..12]
) : RecyclerView.Adapter<DltAdapter.ViewHolder>() {

    companion object {
        /**
         * These counts size the cell arrays created per holder and bound every loop over cells;
         * number n always lives at cell index n - 1.
         */
        private const val FRONT_COUNT = 35
        private const val BACK_COUNT = 12
    }

    // ═══════════════════ 冷热号底色 ═══════════════════
    private val colorHotBg = Color.parseColor("#FF6D00")         // 热号底色：橙色
    private val colorColdBg = Color.parseColor("#0288D1")        // 冷号底色：蓝色
    private val colorHotColdText = 0xFFFFFFFF.toInt()             // 冷热号文字色：白色

    // ═══════════════════ 底部统计行文字颜色 ═══════════════════
    private val colorHotLabel = Color.parseColor("#D32F2F")      // 热行标签文字色：红色
    private val colorColdLabel = Color.parseColor("#1976D2")     // 冷行标签文字色：蓝色

    // ═══════════════════ 预计算的颜色常量 ═══════════════════
    private val colorWhite = Color.parseColor("#FFFFFF")         // 白色背景
    private val colorBlue = Color.parseColor("#E3F2FD")          // 浅蓝色背景
    private val colorFrontText = Color.parseColor("#D32F2F")     // 前区号码文字色：红色
    private val colorBackText = Color.parseColor("#1976D2")      // 后区号码文字色：蓝色
    private val colorIssueText = Color.parseColor("#333333")     // 期号文字色：深灰色
    private val colorMissText = Color.parseColor("#BBBBBB")      // 遗漏值文字色：浅灰色
    // ═══════════════════ 预计算的 textScaleX 统一缩放值 ═══════════════════
    private val uniformScaleX: Float        // 命中号码缩放：按 "00" 的宽度预计算
    private val missScaleX: Float           // 遗漏值缩放：预计算 "00" 的宽度比例
    /**
     * Yellow fill for a hit cell that belongs to a trend run (three or more consecutive numbers in
     * a row, or three or more consecutive rows in a column).
     */
    private val colorTrendHitBg = Color.parseColor("#FFEB3B")
    private val colorTrendHitStroke = Color.parseColor("#FF8F00")
    /**
     * Maps a row index to the front numbers of that row that sit in a trend run. It is filled once
     * during init and only read while binding. It is declared above the init block so it already
     * exists when computeTrendHighlights runs there.
     */
    private val frontTrendHighlightRows = mutableMapOf<Int, MutableSet<Int>>()
    private val backTrendHighlightRows = mutableMapOf<Int, MutableSet<Int>>()

    init {
        // 命中号码都是 1-2 位数，按 "00" 的宽度统一缩放
        val paint = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val textWidthTwoDigits = paint.measureText("00") // 测量 "00" 的宽度

        // Every hit number shares one scale, fitted so "00" fills 95% of a cell. For example, a
        // 30px cell and a 24px "00" give 30 * 0.95 / 24 ≈ 1.19, while a 60px "00" gives 0.475,
        // which is clamped to 0.5. A zero-width measurement divides to Infinity and clamps to 1.5.
        uniformScaleX = (cellWidthPx * 0.95f / textWidthTwoDigits) // 预计算缩放比例
            .coerceIn(0.5f, 1.5f) // 缩放比例限制在 0.5~1.5 之间
        // 遗漏值：预测量 "00" 的缩放比例（遗漏值文字更小）
        val missPaint = Paint().apply {
            textSize = cellTextSizePx * 0.72f
            typeface = Typeface.DEFAULT_BOLD
        }
        // The same fit is applied at the 0.72 miss-value text size, with a lower floor of 0.4
        // because smaller text is allowed to shrink further.
        missScaleX = (cellWidthPx * 0.95f / missPaint.measureText("00"))
            .coerceIn(0.4f, 1.5f)
        // Highlights are computed from data only here, so the maps reflect the list contents at
        // construction time.
        computeTrendHighlights()
    }

    /**
     * RecyclerView 的数据量 = 数据行数 + 底部统计行数（热 + 冷）
     */
    override fun getItemCount(): Int = data.size + 2

    /**
     * The number cells are created in code rather than declared in the layout, so the holder keeps
     * direct references to them for binding without lookups.
     */
    class ViewHolder(view: View, val frontCells: Array<TextView>, val backCells: Array<TextView>) :
        RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)  // 期号列 TextView
    }

    /**
     * 创建每行 ViewHolder：inflate 布局 → 设置行高 → 设置期号列宽 → 填充前/后区号码 TextView
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dlt_row, parent, false)
        // Replacing the inflated layout params fixes every row, footer rows included, at exactly
        // rowHeightPx.
        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx) // 设置行高

        val tvIssueNo = view.findViewById<TextView>(R.id.tvIssueNo)
        tvIssueNo.layoutParams.width = issueColumnWidthPx // 设置期号列宽度
        // 与号码格一致：去掉字体内边距和 padding，使文字居中
        tvIssueNo.includeFontPadding = false
        tvIssueNo.setPadding(0, 0, 0, 0)
        tvIssueNo.gravity = Gravity.CENTER                           // 单元格居中

        val frontLayout = view.findViewById<LinearLayout>(R.id.layoutFront)
        val backLayout = view.findViewById<LinearLayout>(R.id.layoutBack)
        val context = parent.context

        // 前区 35 个号码 TextView
        val frontCells = Array(FRONT_COUNT) { createCell(context).also { frontLayout.addView(it) } }
        // 后区 12 个号码 TextView
        val backCells = Array(BACK_COUNT) { createCell(context).also { backLayout.addView(it) } }

        return ViewHolder(view, frontCells, backCells)
    }

    private fun createCell(context: Context): TextView {
        return TextView(context).apply {
            // A width of 0 with weight 1 splits the parent's width equally among the cells. The
            // scale factors are computed from cellWidthPx, not from this measured width.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER                                  // 文字居中
            maxLines = 1                                             // 最多一行
            isSingleLine = true                                      // 文本不换行
            includeFontPadding = false                               // 去掉上下字体额外间距
            setPadding(0, 0, 0, 0)                                  // 清除 TextView 默认内边距
        }
    }

    /**
     * 绑定数据到 ViewHolder
     *
     * 根据 position 区分类型
     * 1. 正常行 (0..N-1)：渲染期号 + 前后区号码
     * 2. 热行 (N)：渲染底部统计热号
     * 3. 冷行 (N+1)：渲染底部统计冷号
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.e("RV_BIND", "bind position=$position")

        when {
            // Positions 0 to data.size - 1 are data rows, position data.size is the hot footer,
            // and data.size + 1, the last position given getItemCount, is the cold footer.
            position < data.size -> bindDataRow(holder, position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel, hotFront, hotBack, colorHotBg)
            else -> bindSpecialRow(holder, "冷", colorColdLabel, coldFront, coldBack, colorColdBg)
        }
    }

    /**
     * 绑定正常数据行：绘制期号和背景色
     */
    private fun bindDataRow(holder: ViewHolder, rowIndex: Int) {
        val dlt = data[rowIndex]
        val context = holder.itemView.context
        val density = context.resources.displayMetrics.density
        // 期号字号比号码小 2dp，只显示期号后三位（去掉前导 0）
        val issueTextSizePx = (cellTextSizePx - 2f * density).coerceAtLeast(6f)
        // Only the last three digits are shown, without leading zeros. For example, "24001" gives
        // "001" and then "1", "24100" stays "100", and "24000" becomes empty, so "0" is shown.
        fitText(
            tv = holder.tvIssueNo,
            text = dlt.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" },
            textColor = colorIssueText,
            textSizePx = issueTextSizePx,
            maxWidthPx = issueColumnWidthPx
        )
        holder.tvIssueNo.setBackgroundColor(Color.WHITE)
        // A transparent drawable with a 1px grey stroke serves as a cell border. Footer binding
        // clears the foreground, so the border must be set again on every data-row bind.
        holder.tvIssueNo.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(1, Color.parseColor("#AAAAAA"))
        })
        // ── 渲染前区 35 个号码 ──
        for (j in 0 until FRONT_COUNT) {
            val num = j + 1
            val cell = holder.frontCells[j]
            // Columns alternate in bands of five: numbers 1–5 are white, 6–10 light blue, 11–15
            // white, and so on.
            val bg = if ((j / 5) % 2 == 0) colorWhite else colorBlue
            if (dlt.frontNumbers.contains(num)) {
                // A hit number is shown in the zone's text colour, and it gets the yellow fill
                // only when the highlight maps hold it for this row.
                val cellBg = if (shouldHighlightHitCell(rowIndex, num, true)) colorTrendHitBg else bg
                cell.setBackgroundColor(cellBg)
                applyUniformText(cell, num.toString(), colorFrontText)
            } else if (showMissCount && frontMissMatrix != null && rowIndex < frontMissMatrix.size) {
                cell.setBackgroundColor(bg)
                // The inner array is indexed directly by number, so each entry needs at least 36
                // slots, with index 0 unused.
                val missVal = frontMissMatrix[rowIndex][num]
                applyMissText(cell, missVal.toString())
            } else {
                cell.setBackgroundColor(bg)
                clearCell(cell)
            }
        }

        // ── 渲染后区 12 个号码 ──
        for (j in 0 until BACK_COUNT) {
            val num = j + 1
            val cell = holder.backCells[j]
            // The back zone uses bands of four that start light blue: numbers 1–4 are blue, 5–8
            // white and 9–12 blue.
            val bg = if ((j / 4) % 2 == 0) colorBlue else colorWhite
            if (dlt.backNumbers.contains(num)) {
                val cellBg = if (shouldHighlightHitCell(rowIndex, num, false)) colorTrendHitBg else bg
                cell.setBackgroundColor(cellBg)
                applyUniformText(cell, num.toString(), colorBackText)
            } else if (showMissCount && backMissMatrix != null && rowIndex < backMissMatrix.size) {
                cell.setBackgroundColor(bg)
                val missVal = backMissMatrix[rowIndex][num]
                applyMissText(cell, missVal.toString())
            } else {
                cell.setBackgroundColor(bg)
                clearCell(cell)
            }
        }
    }

    /**
     * Resets scale and typeface, then measures the text with a plain Paint at the same size. The
     * text is only ever shrunk, never widened, to fit 85% of maxWidthPx; for example, a 100px
     * column gives an 85px target, so 100px of text gets scale 0.85.
     */
    private fun fitText(tv: TextView, text: String, textColor: Int, textSizePx: Float, maxWidthPx: Int) {
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
        tv.text = text
        tv.setTextColor(textColor)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        val measurePaint = Paint().apply { this.textSize = textSizePx }
        val measuredWidth = measurePaint.measureText(text)
        val targetWidth = maxWidthPx * 0.85f
        if (measuredWidth > targetWidth && measuredWidth > 0f) {
            tv.textScaleX = targetWidth / measuredWidth
        }
    }

    /**
     * 设置遗漏值专用文字样式：使用预计算的 missScaleX 缩放（按 "00" 宽度）。
     */
    private fun applyMissText(tv: TextView, text: String) {
        // Clears any foreground left on the recycled cell, so a reused cell never shows a stale
        // overlay.
        tv.setSafeForeground(null)
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.72f)
        tv.text = text
        tv.setTextColor(colorMissText)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = missScaleX
    }

    /**
     * 绑定底部统计行（热/冷）：绘制"热/冷"标签和对应号码的背景色
     *
     * @param label 左侧标签文字（"热"/"冷"）
     * @param labelColor 标签文字颜色（热=红, 冷=蓝）
     * @param frontNums 热/冷前区号码 [1..35]，0 表示无冷热属性
     * @param backNums 热/冷后区号码 [1..12]，0 表示无冷热属性
     * @param highlightBg 有冷热属性号码的背景色（橙色/蓝色）
     */
    private fun bindSpecialRow(
        holder: ViewHolder,
        label: String,
        labelColor: Int,
        frontNums: IntArray,
        backNums: IntArray,
        highlightBg: Int
        ) {
        // ── 期号列显示"热"/"冷"标签 ──
        holder.tvIssueNo.textScaleX = 1f
        // Reset fully because this holder may have shown a data row: the scale is 1, the label is
        // bold at full cell size, and the issue border foreground is removed.
        holder.tvIssueNo.text = label
        holder.tvIssueNo.setTextColor(labelColor)
        holder.tvIssueNo.setTypeface(null, Typeface.BOLD)
        holder.tvIssueNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        holder.tvIssueNo.setBackgroundColor(Color.parseColor("#FFF8E1"))  // 浅黄背景突出标签行
        holder.tvIssueNo.setSafeForeground(null)

        // ── 前区号码格：有冷热属性显示数值+冷热底色，无则显示 "0"+交替底色 ──
        for (j in 0 until FRONT_COUNT) {
            val num = j + 1
            val cell = holder.frontCells[j]
            val bg = if ((j / 5) % 2 == 0) colorWhite else colorBlue
            // The arrays are indexed by number, with index 0 unused. The bounds check means a
            // short array shows "0" for the missing numbers instead of throwing, and only values
            // above zero get the hot or cold fill with white text.
            val hasHotCold = num < frontNums.size && frontNums[num] > 0
            if (hasHotCold) {
                cell.setBackgroundColor(highlightBg)
                applyFooterGridText(cell, frontNums[num].toString(), colorHotColdText)
            } else {
                cell.setBackgroundColor(bg)
                applyFooterGridText(cell, "0", colorMissText)
            }
        }

        // ── 后区号码格：有冷热属性显示数值+冷热底色，无则显示 "0"+交替底色 ──
        for (j in 0 until BACK_COUNT) {
            val num = j + 1
            val cell = holder.backCells[j]
            val bg = if ((j / 4) % 2 == 0) colorBlue else colorWhite
            val hasHotCold = num < backNums.size && backNums[num] > 0
            if (hasHotCold) {
                cell.setBackgroundColor(highlightBg)
                applyFooterGridText(cell, backNums[num].toString(), colorHotColdText)
            } else {
                cell.setBackgroundColor(bg)
                applyFooterGridText(cell, "0", colorMissText)
            }
        }
    }

    private fun applyFooterGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        val textSizePx = when {
            // The size steps down with digit count: "7" keeps the full size, "12" uses 72% and
            // "123" uses 60%. Both reduced sizes are floored at 6px.
            text.length >= 3 -> (cellTextSizePx * 0.60f).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * 0.72f).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val paint = Paint().apply {
            this.textSize = textSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val textWidth = paint.measureText(text)
        val maxWidth = cellWidthPx * 0.86f
        // The scale is always reassigned, to 1 or to a shrink factor, so text fits 86% of
        // cellWidthPx. For example, 40px of text in a 30px cell gets 25.8 / 40 ≈ 0.65.
        tv.textScaleX = if (textWidth > maxWidth && textWidth > 0f) maxWidth / textWidth else 1f
    }

    /**
     * 设置数据行命中号码的文字样式：使用预计算的 uniformScaleX 统一缩放。
     */
    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        tv.setSafeForeground(null)
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        // Hit numbers skip per-cell measuring; "5" and "35" both use the scale fitted to "00", so
        // all hits look equally wide.
        tv.textScaleX = uniformScaleX
    }

    /**
     * 清除普通号码格的样式：文字、缩放、粗体、前景
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.BOLD)
        tv.setSafeForeground(null)
    }

    private fun computeTrendHighlights() {
        // Both passes add to the same per-row sets, so their order does not matter and a number
        // marked by both is stored once.
        computeRowConsecutiveHighlights()
        computeColumnStreakHighlights(FRONT_COUNT, isFront = true)
        computeColumnStreakHighlights(BACK_COUNT, isFront = false)
    }

    private fun computeRowConsecutiveHighlights() {
        data.forEachIndexed { rowIndex, row ->
            markConsecutiveNumbers(rowIndex, row.frontNumbers.sorted(), isFront = true)
            markConsecutiveNumbers(rowIndex, row.backNumbers.sorted(), isFront = false)
        }
    }

    private fun markConsecutiveNumbers(rowIndex: Int, sorted: List<Int>, isFront: Boolean) {
        // A run needs three numbers, so rows with fewer hits in a zone are skipped.
        if (sorted.size < 3) return
        var i = 0
        while (i < sorted.size) {
            var j = i
            // Extends j while the next sorted value is exactly one more. For example, [3, 4, 5, 9,
            // 10] marks 3, 4 and 5, and skips the two-long run 9, 10 because i jumps past each
            // run.
            while (j + 1 < sorted.size && sorted[j + 1] == sorted[j] + 1) {
                j++
            }
            if (j - i + 1 >= 3) {
                for (k in i..j) {
                    addHighlight(rowIndex, sorted[k], isFront)
                }
            }
            i = j + 1
        }
    }

    private fun computeColumnStreakHighlights(maxNum: Int, isFront: Boolean) {
        for (num in 1..maxNum) {
            var start = -1
            var len = 0
            // For each number, the rows are scanned in data order, counting consecutive rows that
            // contain it. A miss closes the streak and marks every row of it if it was at least
            // three long; for example, hits in rows 2, 3 and 4 followed by a miss in row 5 mark
            // rows 2–4.
            for (i in data.indices) {
                val hit = if (isFront) data[i].frontNumbers.contains(num) else data[i].backNumbers.contains(num)
                if (hit) {
                    if (len == 0) start = i
                    len++
                } else {
                    if (len >= 3) {
                        for (r in start until start + len) addHighlight(r, num, isFront)
                    }
                    len = 0
                    start = -1
                }
            }
            // Flushes a streak that runs through the last row, since no later miss closes it.
            if (len >= 3) {
                for (r in start until start + len) addHighlight(r, num, isFront)
            }
        }
    }

    private fun addHighlight(rowIndex: Int, number: Int, isFront: Boolean) {
        val map = if (isFront) frontTrendHighlightRows else backTrendHighlightRows
        // Each row's set is created on first use, and duplicate marks are absorbed by the set.
        map.getOrPut(rowIndex) { mutableSetOf() }.add(number)
    }

    private fun shouldHighlightHitCell(rowIndex: Int, number: Int, isFront: Boolean): Boolean {
        // Rows that no pass ever marked have no map entry and are never highlighted.
        val set = (if (isFront) frontTrendHighlightRows else backTrendHighlightRows)[rowIndex] ?: return false
        return set.contains(number)
    }

    private fun applyTrendHitBackground(tv: TextView) {
        tv.setBackgroundColor(colorTrendHitBg)
        tv.setSafeForeground(null)
    }
}
