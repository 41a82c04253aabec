/*
 * Draws a trend chart for seven-position draws in a RecyclerView: one row per QxcData entry, then
 * two summary rows that highlight one digit per position from hotDigits and coldDigits. The
 * constructor precomputes per-position miss counts and run-of-three flags from data, so binding
 * only reads these caches. onCreateViewHolder builds seven segments, each with one bordered
 * TextView per possible digit. onBindViewHolder restyles those cells in place, and it finds the
 * cell for digit d at child index d. The row kind is chosen by adapter position.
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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.QxcData

/**
 * 七星彩走势图 样式5
 */
class QxcStyle5Adapter(
    private val data: List<QxcData>,
    private val hotDigits: IntArray,
    private val coldDigits: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<QxcStyle5Adapter.ViewHolder>() {

    /**
     * The arrays here are indexed by position 0 to 6. MAX_DIGITS also sets how many digit cells a
     * segment gets and how wide the miss cache is.
     */
    companion object {
        private const val TAG = "QxcStyle5Adapter"

        // 每个位置的前景数字颜色
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),  // 第1位 红色
            Color.parseColor("#1976D2"),  // 第2位 蓝色
            Color.parseColor("#388E3C"),  // 第3位 绿色
            Color.parseColor("#F57C00"),  // 第4位 橙色
            Color.parseColor("#7B1FA2"),  // 第5位 紫色
            Color.parseColor("#E91E63"),  // 第6位 粉色
            Color.parseColor("#FF6F00")   // 第7位 深橙
        )

        // 每个位置的格子背景色
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"),  // 第1位 白
            Color.parseColor("#E3F2FD"),  // 第2位 浅蓝
            Color.parseColor("#FFFFFF"),  // 第3位 白
            Color.parseColor("#E3F2FD"),  // 第4位 浅蓝
            Color.parseColor("#FFFFFF"),  // 第5位 白
            Color.parseColor("#E3F2FD"),  // 第6位 浅蓝
            Color.parseColor("#F3E5F5")   // 第7位 浅紫
        )

        const val COLOR_WHITE_BG = "#FFFFFF"      // 白色背景
        const val COLOR_BLUE_BG = "#E3F2FD"          // 浅蓝背景（位置2,4,6）
        const val COLOR_PURPLE_BG = "#F3E5F5"       // 浅紫背景（第7位）
        /**
         * createBorderDrawable parses COLOR_BORDER for the stroke of newly created cells. Binding
         * replaces that background through makeCellBg.
         */
        const val COLOR_BORDER = "#CCCCCC"           // 边框颜色（灰色）

        /**
         * 每位最大有效数字：第1~6位为0-9（10个），第7位为0-14（15个）
         */
        val MAX_DIGITS = intArrayOf(9, 9, 9, 9, 9, 9, 14)
    }

    // ========== 颜色常量 ==========
    private val colorGrid = Color.parseColor("#CCCCCC")
    /**
     * makeCellBg uses this as a full-size underlay behind the first cell of each segment, so it
     * shows only as a one-pixel left edge.
     */
    private val colorGridDark = Color.parseColor("#333333")
    private val colorHotBg = Color.parseColor("#FF6D00")    // 热码背景（深橙）
    private val colorColdBg = Color.parseColor("#0288D1")   // 冷码背景（深蓝）
    private val colorHotLabel = Color.parseColor("#D32F2F")  // 热码标签（红）
    private val colorColdLabel = Color.parseColor("#1976D2") // 冷码标签（蓝）
    private val colorHotColdText = Color.WHITE               // 热冷码白色文字
    private val colorMiss = Color.parseColor("#CCCCCC") // 遗漏值颜色（灰）
    private val colorHitDefault = Color.BLACK            // 正常出号数字（黑）
    private val colorHitRed = Color.parseColor("#D32F2F")       // 3+连续重复 → 红色

    // 统一数字缩放因子
    private val uniformScaleX: Float
    /**
     * Both factors are computed once in init. uniformScaleX is applied to single-digit hits and
     * doubleDigitScaleX to digits 10 and above, which only the seventh position allows.
     */
    private val doubleDigitScaleX: Float

    /**
     * 遗漏值缓存
     * posMiss[pos][rowIndex][digit] = 遗漏值（0=出号）
     */
    private val posMiss: Array<Array<IntArray>>

    // 3+连续重复号码标红缓存（同行相邻位或同位相邻期）
    private val isRed: Array<BooleanArray>

    /**
     * The order matters: the scale factors come first, posMiss is allocated before
     * computeMissCounts writes into it, and isRed is computed last.
     */
    init {
        // 计算统一数字缩放因子
        val measurePaint = Paint().apply {
            textSize = cellTextSizePx.toFloat()
            typeface = Typeface.DEFAULT_BOLD
        }
        val normalWidth = measurePaint.measureText("0")
        val doubleWidth = measurePaint.measureText("14")
        // Example: with cellWidthPx 40, usable width is 38. If "0" measures 20, uniformScaleX is
        // 1.9. If "14" measures 40, doubleDigitScaleX is 0.95. The clamp keeps both within 0.3 to
        // 2.0, so a ratio of 2.5 becomes 2.0.
        val usableWidth = cellWidthPx * 0.95f

        uniformScaleX = (usableWidth / normalWidth).coerceIn(0.3f, 2.0f)
        doubleDigitScaleX = (usableWidth / doubleWidth).coerceIn(0.3f, 2.0f)

        // 计算遗漏值缓存
        posMiss = Array(7) { pos -> Array(data.size) { IntArray(MAX_DIGITS[pos] + 1) } }
        computeMissCounts()

        // 计算3+连续重复标红标记缓存
        isRed = computeRedFlags()
    }

    /**
     * 计算各位置遗漏值
     */
    private fun computeMissCounts() {
        // For each position and digit, rows are scanned in data order. The count resets to 0 on a
        // hit and otherwise adds 1. Example: if position 0 reads 3, 7, 5, 1, then digit 5 caches
        // 1, 2, 0, 1.
        for (pos in 0..6) {
            val maxD = MAX_DIGITS[pos]
            // A position with a negative MAX_DIGITS entry gets no miss columns.
            if (maxD < 0) continue
            for (digit in 0..maxD) {
                var miss = 0
                for (i in data.indices) {
                    // A stored number outside 0..maxD matches no digit, so that row adds one to
                    // the miss count of every digit at this position.
                    val hit = data[i].numbers[pos] == digit
                    miss = if (hit) 0 else miss + 1
                    posMiss[pos][i][digit] = miss
                }
            }
        }
    }

    /** 连续3个及以上相同号码标红（横向与纵向） */
    private fun computeRedFlags(): Array<BooleanArray> {
        // flags is indexed [row][position] and starts all false. Either the horizontal pass or the
        // vertical pass can set a cell.
        val flags = Array(data.size) { BooleanArray(7) }

        // 横向：同行相邻位号码重复（连开）
        for (i in data.indices) {
            val nums = data[i].numbers
            // s marks the start of a run of equal numbers and e moves past its end. Runs of three
            // or more are flagged, and s then jumps to e, so each cell belongs to exactly one run.
            // Example: 4,4,4,2,2,6,6 flags positions 0 to 2 only.
            var s = 0
            while (s < 7) {
                var e = s + 1
                while (e < 7 && nums[e] == nums[s]) e++
                if (e - s >= 3) {
                    for (k in s until e) flags[i][k] = true
                }
                s = e
            }
        }

        // 纵向：同位相邻期号码重复（连开）
        for (j in 0..6) {
            // This is the same run scan down one position across consecutive rows. Example: values
            // 8,8,8,1 in rows 0 to 3 flag rows 0 to 2.
            var s = 0
            while (s < data.size) {
                var e = s + 1
                while (e < data.size && data[e].numbers[j] == data[s].numbers[j]) e++
                if (e - s >= 3) {
                    for (k in s until e) flags[k][j] = true
                }
                s = e
            }
        }

        return flags
    }

    /**
     * Array order matches positions 0 to 6, as bindDataRow and bindSpecialRow expect.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val layouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layout1),
            view.findViewById(R.id.layout2),
            view.findViewById(R.id.layout3),
            view.findViewById(R.id.layout4),
            view.findViewById(R.id.layout5),
            view.findViewById(R.id.layout6),
            view.findViewById(R.id.layout7)
        )
    }

    /**
     * The two extra items are the hot row at index data.size and the cold row at index data.size +
     * 1.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_qxc_row, parent, false)
        // Every row gets the fixed height rowHeightPx, whatever the inflated layout declared.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )

        // 设置期号列宽度
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = issueColumnWidthPx
                // A zero weight keeps the issue column at exactly issueColumnWidthPx, so it takes
                // no share of the leftover width.
                weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = android.view.Gravity.CENTER
        }

        // 程序化添加段
        val layouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layout1),
            view.findViewById(R.id.layout2),
            view.findViewById(R.id.layout3),
            view.findViewById(R.id.layout4),
            view.findViewById(R.id.layout5),
            view.findViewById(R.id.layout6),
            view.findViewById(R.id.layout7)
        )

        val context = parent.context
        for (posIdx in 0 until 7) {
            val layout = layouts[posIdx]
            // Weights of 15 and 10 match the cell counts 15 and 10, so cells come out equally wide
            // across segments. Example: if the segments share the remaining width by weight, the
            // seventh gets 15/75 for 15 cells and each other gets 10/75 for 10 cells.
            val posWeight = if (posIdx == 6) 15f else 10f

            (layout.layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                weight = posWeight
            }
            // Clearing any inflated children keeps child index d equal to digit d, which both bind
            // methods rely on through getChildAt(d).
            layout.removeAllViews()

            val bgColorHex = POSITION_BG_COLORS[posIdx]
            val maxDigit = MAX_DIGITS[posIdx]
            if (maxDigit < 0) continue

            for (d in 0..maxDigit) {
                val tv = createCell(context, bgColorHex)
                layout.addView(tv)
            }
        }

        return ViewHolder(view)
    }

    /** 创建单个数字格子 */
    private fun createCell(context: Context, bgColorHex: Int): TextView {
        return TextView(context).apply {
            // Zero width with weight 1 splits the segment evenly among its cells.
            layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
            )
            gravity = android.view.Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = createBorderDrawable(bgColorHex)
        }
    }

    /** 创建带灰色边框的背景 */
    private fun createBorderDrawable(bgColor: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(bgColor)
            setStroke(1, Color.parseColor(COLOR_BORDER))
        }
    }

    /**
     * Positions below data.size are data rows. Exactly data.size is the hot row, and anything
     * after it is the cold row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> {
                bindDataRow(holder, data[position], position)
            }
            position == data.size -> {
                bindSpecialRow(holder, "热", colorHotLabel, hotDigits, colorHotBg)
            }
            else -> {
                bindSpecialRow(holder, "冷", colorColdLabel, coldDigits, colorColdBg)
            }
        }
    }

    /**
     * 绑定数据行
     * 有出号=显示数字，无出号+showMiss=显示遗漏值，无出号+无showMiss=空白
     */
    private fun bindDataRow(holder: ViewHolder, item: QxcData, rowIdx: Int) {
        val density = holder.itemView.context.resources.displayMetrics.density
        // The issue text is 2dp smaller than the cells, with a 6px floor. Example: cellTextSizePx
        // 30 at density 3 gives 24.
        val issueSize = (cellTextSizePx - 2 * density).coerceAtLeast(6f)

        // 期号
        holder.tvIssueNo.apply {
            // 显示期号后3位，去掉前导0
            val issueFull = item.issueNo
            // Example: "1230045" becomes "045" and then "45", while "1000" becomes "000", then
            // empty, then "0".
            val display = issueFull.takeLast(3).trimStart('0').ifEmpty { "0" }
            fitText(this, display, Color.parseColor("#333333"), issueSize, issueColumnWidthPx)
            setTypeface(null, Typeface.NORMAL)
            setBackgroundColor(Color.WHITE)
            // bindSpecialRow passes null here, so a holder reused for a summary row drops this
            // stroked overlay.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // 遍历7个位
        for (posIdx in 0 until 7) {
            val layout = holder.layouts[posIdx]
            // If actualNum falls outside 0..maxDigit, no cell in this segment shows as a hit.
            val actualNum = item.numbers[posIdx]
            val posBgColorHex = POSITION_BG_COLORS[posIdx]

            val maxDigit = MAX_DIGITS[posIdx]
            if (maxDigit < 0) continue

            for (d in 0..maxDigit) {
                val cellView = layout.getChildAt(d) as? TextView ?: continue
                // Marking digit 0 makes makeCellBg add the dark left edge that separates one
                // segment from the next.
                val isLeft = (d == 0)

                if (d == actualNum) {
                    // 有出号：显示数字
                    val sx = if (d >= 10) doubleDigitScaleX else uniformScaleX
                    // Holders are recycled, so each bind sets size, text, colour, typeface, scale,
                    // tag and background again. A previous row may have left miss styling here.
                    cellView.textScaleX = 1.0f
                    cellView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx.toFloat())
                    cellView.text = d.toString()
                    // 3+连续重复号码标红，否则按位置颜色（第1-6位黑，第7位有色）
                    val hitColor = when {
                        isRed[rowIdx][posIdx] -> colorHitRed
                        posIdx < 6 -> colorHitDefault
                        else -> POSITION_COLORS[posIdx]
                    }
                    cellView.setTextColor(hitColor)
                    cellView.setTypeface(null, Typeface.BOLD)
                    cellView.textScaleX = sx
                    // Only hit cells carry the "hit" tag. Every other branch sets it to null so a
                    // recycled cell does not keep it.
                    cellView.tag = "hit"
                    cellView.background = makeCellBg(posBgColorHex, isLeft)
                } else {
                    // This row is not a hit for d, so the cached value here is one more than the
                    // previous row's and therefore at least 1.
                    val miss = posMiss[posIdx][rowIdx][d]
                    val shouldShowMiss = showMissCount && miss > 0

                    if (shouldShowMiss) {
                        // showMiss 开启 + miss>0：显示遗漏值
                        applyMissText(cellView, miss.toString(), posIdx)
                    } else {
                        // showMiss 关闭 或 miss=0：空白
                        cellView.text = ""
                        cellView.textScaleX = 1.0f
                        cellView.setTypeface(null, Typeface.NORMAL)
                    }
                    cellView.tag = null
                    cellView.background = makeCellBg(posBgColorHex, isLeft)
                }
            }
        }
    }

    /** 设置遗漏值文字（灰色小字，自动缩放） */
    private fun applyMissText(tv: TextView, text: String, posIdx: Int) {
        tv.textScaleX = 1.0f
        // Miss text is 45% of the cell text size, with a 6px floor. Example: 30 gives 13.5.
        val missTextSize = (cellTextSizePx * 0.45f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, missTextSize)
        tv.text = text
        tv.setTextColor(colorMiss)
        tv.setTypeface(null, Typeface.NORMAL)

        // 自动缩放避免溢出
        val measurePaint = Paint().apply { textSize = missTextSize }
        val textSizePx = measurePaint.measureText(text)
        // Text is only ever narrowed. Example: with cellWidthPx 40 the limit is 31.2, so text
        // measuring 36 gets scale 31.2/36 ≈ 0.87.
        val maxWidth = cellWidthPx * 0.78f
        // Requiring a positive measured width avoids dividing by zero for empty text.
        val scaleX = if (textSizePx > maxWidth && textSizePx > 0) maxWidth / textSizePx else 1.0f
        tv.textScaleX = scaleX
    }

    /** 使文本适应列宽 */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1.0f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val measurePaint = Paint().apply { textSize = sizePx }
        val textSizePx = measurePaint.measureText(text)
        // This uses the same shrink-only rule as applyMissText, but the limit is 85% of the column
        // width. The scale was already reset to 1 above, so text that fits stays unscaled.
        val maxWidth = columnWidthPx * 0.85f
        if (textSizePx > maxWidth && textSizePx > 0) {
            tv.textScaleX = maxWidth / textSizePx
        }
    }

    /**
     * 绑定特殊行（热码/冷码）
     */
    private fun bindSpecialRow(
        holder: ViewHolder,
        label: String,
        labelColor: Int,
        digits: IntArray,
        highlightBgHex: Int
    ) {
        // The label cell gets its own background and bold full-size text, replacing the data-row
        // issue styling on recycled holders.
        val labelBg = Color.parseColor("#FFF8E1")
        val labelSize = cellTextSizePx.toFloat()

        holder.tvIssueNo.apply {
            textScaleX = 1.0f
            setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize)
            text = label
            setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD)
            background = GradientDrawable().apply {
                setColor(labelBg)
                setStroke(1, Color.parseColor("#AAAAAA"))
            }
            setSafeForeground(null)
        }

        for (posIdx in 0 until 7) {
            val layout = holder.layouts[posIdx]
            // digits is read at indices 0 to 6, so hotDigits and coldDigits need at least seven
            // entries. A value outside 0..maxDigit leaves that segment blank.
            val highlightDigit = digits[posIdx]
            val posBgColorHex = POSITION_BG_COLORS[posIdx]
            val maxDigit = MAX_DIGITS[posIdx]
            if (maxDigit < 0) continue

            for (d in 0..maxDigit) {
                val cellView = layout.getChildAt(d) as? TextView ?: continue
                val isLeft = (d == 0)

                if (d == highlightDigit) {
                    // 热码/冷码：白色文字，自定义背景
                    val sx = if (d >= 10) doubleDigitScaleX else uniformScaleX
                    cellView.textScaleX = 1.0f
                    cellView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize)
                    cellView.text = d.toString()
                    cellView.setTextColor(colorHotColdText)  // 白色文字
                    cellView.setTypeface(null, Typeface.BOLD)
                    cellView.textScaleX = sx
                    cellView.tag = null
                    // The highlighted cell takes highlightBgHex in place of the position
                    // background, and it still gets the dark left edge when d is 0.
                    cellView.background = makeCellBg(highlightBgHex, isLeft)
                } else {
                    cellView.text = ""
                    cellView.textScaleX = 1.0f
                    cellView.setTypeface(null, Typeface.NORMAL)
                    cellView.tag = null
                    cellView.background = makeCellBg(posBgColorHex, isLeft)
                }
            }
        }
    }

    /** 创建带灰色边框的背景 */
    private fun makeCellBg(bgColor: Int, isLeft: Boolean = false): Drawable {
        // Each call builds new drawables, so cells never share a background instance.
        val bg = GradientDrawable().apply {
            setColor(bgColor)
            setStroke(1, colorGrid)
        }

        // The dark layer fills the full bounds, and the normal background is inset 1px from the
        // left. That leaves a one-pixel dark strip along the left edge.
        if (isLeft) {
            val leftStroke = GradientDrawable().apply {
                setColor(colorGridDark)
            }
            val layers = arrayOf<Drawable>(leftStroke, bg)
            val layer = LayerDrawable(layers)
            layer.setLayerInset(0, 0, 0, 0, 0)
            layer.setLayerInset(1, 1, 0, 0, 0)
            return layer
        }

        return bg
    }

    /**
     * Adapter 绑定 RecyclerView 后回调 onDataChanged
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // post defers onDataChanged until the attach call has returned, and it then runs on the
        // RecyclerView's UI thread.
        recyclerView.post {
            onDataChanged()
            Log.d(TAG, "✅ Style5 Adapter attached, items=${itemCount}")
        }
    }
}
