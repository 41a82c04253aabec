/*
 * Draws a lottery trend chart as RecyclerView rows: one row per QxcData draw, then a hot-digit row
 * and a cold-digit row. The constructor precomputes, once, the text scale factors, the
 * per-position miss counts and the red run flags. Each row view holds an issue column and seven
 * position layouts, each filled with one TextView cell per possible digit. Binding resets every
 * cell's text, color, tag and background on every bind, because the same holders are reused for
 * data rows and the two summary rows.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.QxcData

/**
 * 体彩七星彩走势图 - Style6 专用调色适配器
 * 
 * 配色方案:
 * - 数据行: 前6位白底, 第7位淡紫底
 * - 命中数字: 前6位黑字, 第7位使用位置色
 * - 中号字: 数据行内命中数字
 * - 小号字: 遗漏值（灰色）
 * - 连号判定: 连续 >=3 标红(数据区域)
 * - 热码: 热码行数字橙底白字, 热码行其他格无字符
 * - 冷码: 冷码行数字蓝底白字, 冷码行其他格无字符
 */
class QxcStyle6Adapter(
    private val data: List<QxcData>,
    private val hotDigits: IntArray,     // 热码
    private val coldDigits: IntArray,    // 冷码
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<QxcStyle6Adapter.ViewHolder>() {

    /**
     * Index i in POSITION_COLORS, POSITION_BG_COLORS and MAX_DIGITS belongs to position i.
     * Positions 0 to 5 hold digits 0..9 and position 6 holds 0..14, so a row has 10 cells per
     * position for the first six and 15 for the last.
     */
    companion object {
        private const val TAG = "QxcStyle6Adapter"
        
        // 边框颜色
        const val COLOR_BORDER = "#CCCCCC"
        
        // 位置颜色 (第1~7位)
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),   // 第1位: 深红
            Color.parseColor("#1976D2"),   // 第2位: 深蓝
            Color.parseColor("#388E3C"),   // 第3位: 深绿
            Color.parseColor("#F57C00"),  // 第4位: 深橙
            Color.parseColor("#7B1FA2"), // 第5位: 深紫
            Color.parseColor("#E91E63"),    // 第6位: 深粉
            Color.parseColor("#FF6F00")   // 第7位: 深琥珀
        )
        
        // 位置背景色 - 前6位白色, 第7位浅紫
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"),  // 第1位: 纯白
            Color.parseColor("#FFFFFF"),  // 第2位: 纯白
            Color.parseColor("#FFFFFF"),  // 第3位: 纯白
            Color.parseColor("#FFFFFF"),  // 第4位: 纯白
            Color.parseColor("#FFFFFF"),  // 第5位: 纯白
            Color.parseColor("#FFFFFF"),  // 第6位: 纯白
            Color.parseColor("#F3E5F5")   // 第7位: 浅紫
        )

        // 白底色
        const val COLOR_WHITE_BG = "#FFFFFF"
        
        // 紫底色
        const val COLOR_PURPLE_BG = "#F3E5F5"

        // 各位置的最大数字
        val MAX_DIGITS = intArrayOf(9, 9, 9, 9, 9, 9, 14)
    }

    // ========== 颜色缓存 ==========
    private val colorGrid = Color.parseColor("#CCCCCC")
    /**
     * Color of the extra line that cellBg draws on the left edge of each position's first cell.
     */
    private val colorGridDark = Color.parseColor("#333333")
    
    // 热码/冷码行色块
    private val colorHotBg = Color.parseColor("#FF6D00")   // 热码: 橙
    private val colorColdBg = Color.parseColor("#0288D1")  // 冷码: 蓝
    private val colorHotLabel = Color.parseColor("#D32F2F") // 标签: 红
    private val colorColdLabel = Color.parseColor("#1976D2")// 标签: 蓝
    /**
     * White text goes on the orange or blue highlight block in the hot and cold rows.
     */
    private val colorHotColdText = Color.WHITE             // 热冷码行数字字色
    
    // 遗漏值配色
    private val colorMiss = Color.parseColor("#CCCCCC") // 遗漏: 浅灰色

    // 命中数字颜色：前6位默认黑色，第7位默认位置色
    private val colorHit = Color.BLACK           // 前6位默认黑色
    /**
     * Takes priority over both black and the position color when isRed marks the cell.
     */
    private val colorHitRed = Color.parseColor("#D32F2F") // 命中+连号红

    // ========== 预计算 ==========
    private val uniformScaleX: Float
    /**
     * Scale for the two-digit numbers 10..14, which only position 6 can show.
     */
    private val doubleDigitScaleX: Float
    /**
     * Indexed [pos][round][num]; sized from MAX_DIGITS so num can reach 14 at position 6.
     */
    private val posMiss: Array<Array<IntArray>>
    // posMiss[pos][round][num] = 该位置该数字到该期为止的连续遗漏次数
    private val isRed: Array<BooleanArray> // isRed[round][pos] = 该期该位置是否标红(连号)

    /**
     * Computes the scale factors first, then allocates posMiss and fills it; isRed is a val
     * assigned last.
     */
    init {
        // 基于单一字号(cellTextSizePx)计算统一字号上限, 确保所有单号字号一致
        val paint = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val singleW = paint.measureText("0")
        // Both widths are measured with the bold face that hit cells use, so the scales match what
        // is drawn.
        val max1W = paint.measureText("14") // 两位数实测
        val scaleCap = (cellWidthPx * 0.95f)
        // Target width is 95% of a cell. Example: cellWidthPx 40 and "0" measuring 20 give 38/20 =
        // 1.9. If "14" measures 40, the two-digit scale is 0.95. Results are clamped to 0.30..2.0.
        uniformScaleX = (scaleCap / singleW).coerceIn(0.30f, 2.0f)
        doubleDigitScaleX = (scaleCap / max1W).coerceIn(0.30f, 2.0f)

        // 计算遗漏
        posMiss = Array(7) { pos ->
            Array(data.size) { IntArray(MAX_DIGITS[pos] + 1) }
        }
        // Needs posMiss allocated just above; it writes every [pos][round][num] entry.
        computeMissCounts()

        // 计算红字 (连号)
        isRed = computeRedFlags()
    }

    /**
     * 计算遗漏值
     * 逻辑: 命中则归0，未命中则+1
     */
    private fun computeMissCounts() {
        // For each position and each candidate digit, walks the draws in list order with a running
        // counter.
        for (pos in 0..6) {
            val maxNum = MAX_DIGITS[pos]
            for (num in 0..maxNum) {
                var miss = 0
                for (round in data.indices) {
                    // Example: the draws at one position are 5,3,7,7. For num 3 the stored values
                    // are 1,0,1,2, and for num 7 they are 1,2,0,0.
                    if (data[round].numbers[pos] == num) {
                        miss = 0
                    } else {
                        miss++
                    }
                    posMiss[pos][round][num] = miss
                }
            }
        }
    }

    /**
     * 判定红字:
     * 1. 同一期内相邻位置数字相同且连续 3 个及以上, 全部标红
     * 2. 同一位置相邻各期数字相同且连续 3 期及以上, 全部标红
     */
    private fun computeRedFlags(): Array<BooleanArray> {
        // Marks a cell red if it belongs to a run of three or more equal digits, either across one
        // row's positions or down one position across consecutive rows.
        val count = data.size
        val red = Array(count) { BooleanArray(7) }
        
        // 1. 同一期内的连号区域(3个及以上)
        for (round in 0 until count) {
            val nums = data[round].numbers
            var pos = 0
            // Scans maximal runs left to right; pos jumps past each whole run, so every position
            // is visited once.
            while (pos < 7) {
                val current = nums[pos]
                var run = 1
                while (pos + run < 7 && nums[pos + run] == current) {
                    run++
                }
                // Example: numbers 1,4,4,4,2,… give a run of 3 from pos 1, so positions 1..3 are
                // flagged. A run of two flags nothing.
                if (run >= 3) {
                    for (k in 0 until run) {
                        red[round][pos + k] = true
                    }
                }
                pos += run
            }
        }

        // 2. 同一位置跨期的连号区域(3期及以上)
        for (pos in 0..6) {
            // Same run scan as above, but vertical. Runs are over adjacent list entries, so the
            // list order decides which draws count as consecutive.
            var round = 0
            while (round < count) {
                val current = data[round].numbers[pos]
                var run = 1
                while (round + run < count && data[round + run].numbers[pos] == current) {
                    run++
                }
                if (run >= 3) {
                    for (k in 0 until run) {
                        red[round + k][pos] = true
                    }
                }
                // Flags from this pass are OR-ed with those of the row pass, since a cell is only
                // ever set to true.
                round += run
            }
        }
        return red
    }

    // ========== 预计算结束 ==========

    override fun getItemCount(): Int = data.size + 2

    /**
     * Every holder gets the full grid of cells whatever row it will show. That lets any holder be
     * bound as a data, hot or cold row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            com.example.zoushitu.R.layout.item_qxc_row, parent, false
        )
        // 设置行高
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )
        
        // 设置期数列宽
        val tvIssue = view.findViewById<TextView>(com.example.zoushitu.R.id.tvIssueNo)
        // Fixed pixel width with weight 0 keeps the issue column out of the weight split among the
        // seven positions.
        val issueLp = tvIssue.layoutParams as LinearLayout.LayoutParams
        issueLp.width = issueColumnWidthPx
        issueLp.weight = 0f
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = Gravity.CENTER

        val ctx = parent.context
        val layouts = arrayOf(
            view.findViewById<LinearLayout>(com.example.zoushitu.R.id.layout1),
            view.findViewById<LinearLayout>(com.example.zoushitu.R.id.layout2),
            view.findViewById<LinearLayout>(com.example.zoushitu.R.id.layout3),
            view.findViewById<LinearLayout>(com.example.zoushitu.R.id.layout4),
            view.findViewById<LinearLayout>(com.example.zoushitu.R.id.layout5),
            view.findViewById<LinearLayout>(com.example.zoushitu.R.id.layout6),
            view.findViewById<LinearLayout>(com.example.zoushitu.R.id.layout7)
        )

        // 前6位权重 10f, 第7位(pos=6)权重 15f
        for (pos in 0 until 7) {
            val layout = layouts[pos]
            // Each weight equals that position's cell count (10 or 15), and every cell has weight
            // 1. So all 75 cells get the same width.
            val weight = if (pos == 6) 15f else 10f
            val lp = layout.layoutParams as LinearLayout.LayoutParams
            lp.width = 0
            lp.weight = weight
            // Clears any views inflated from the layout before the cells are added, so child index
            // n is exactly digit n.
            layout.removeAllViews()

            // 为每个位置创建 MAX_DIGITS[pos]+1 个 TextView
            val bgColor = POSITION_BG_COLORS[pos]
            val maxD = MAX_DIGITS[pos]
            for (i in 0..maxD) {
                layout.addView(createCell(ctx, bgColor))
            }
        }

        return ViewHolder(view)
    }

    /**
     * 创建格子 TextView (背景为带边框的纯色 drawable)
     */
    private fun createCell(ctx: Context, bgColor: Int): TextView {
        // A cell takes equal share of its position layout through width 0 and weight 1, and shows
        // one line of text with no padding.
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f
            )
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            setIncludeFontPadding(false)
            setPadding(0, 0, 0, 0)
            // Gives each cell its plain border background at creation; binding replaces it through
            // cellBg.
            background = createBorderDrawable(bgColor)
        }
    }
    
    private fun createBorderDrawable(bgColor: Int): Drawable {
        return android.graphics.drawable.GradientDrawable().apply {
            setColor(bgColor)
            setStroke(1, Color.parseColor(COLOR_BORDER))
        }
    }

    /**
     * Positions 0..data.size-1 are draws, data.size is the hot row and data.size+1 is the cold
     * row, matching getItemCount.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> {
                // 数据行
                bindDataRow(holder, data[position], position)
            }
            position == data.size -> {
                // 热码行
                bindSpecialRow(holder, "热", colorHotLabel, hotDigits, colorHotBg)
            }
            else -> {
                // 冷码行
                bindSpecialRow(holder, "冷", colorColdLabel, coldDigits, colorColdBg)
            }
        }
    }

    /**
     * 绑定数据行
     */
    private fun bindDataRow(holder: ViewHolder, item: QxcData, rowIdx: Int) {
        // 缩小期数号字体，并利用 fitText 同步收缩
        val density = holder.itemView.context.resources.displayMetrics.density
        // Issue text is 2dp smaller than cell text, but never below 6px.
        val issueTextSize = (cellTextSizePx - 2f * density).coerceAtLeast(6f)
        // 期数列: 白底，显示期号后3位，去除前导零，并应用文字缩放保证内容完整
        val tvIssue = holder.tvIssueNo
        // Example: "1005" becomes "005" and then "5". "1000" becomes "000", then empty, so it
        // shows "0".
        val issue = item.issueNo.takeLast(3).trimStart('0').let { if (it.isEmpty()) "0" else it }
        // The text is squeezed horizontally if it is wider than 85% of the issue column.
        fitText(tvIssue, issue, Color.parseColor("#333333"), issueTextSize, issueColumnWidthPx)
        tvIssue.setBackgroundColor(Color.WHITE)
        
        // 前景绘制透明底的边框线
        run {
            val rightLine = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            }
            // Data rows draw the issue border as a foreground; bindSpecialRow clears it with null
            // when a holder is reused.
            setSafeForeground(tvIssue, rightLine)
        }

        // 各位数字格子
        for (pos in 0..6) {
            val layout = holder.layouts[pos]
            val drawn = item.numbers[pos]
            val posBg = POSITION_BG_COLORS[pos]
            val maxD = MAX_DIGITS[pos]

            for (n in 0..maxD) {
                // Skips an index that has no TextView child, so a layout with fewer cells is left
                // partly unbound and does not throw.
                val child = layout.getChildAt(n) as? TextView ?: continue
                val isLeftmost = (n == 0)

                // Only the cell whose index equals the drawn digit shows the digit; every other
                // cell shows a miss count or nothing.
                if (n == drawn) {
                    // 命中数字: 中号字, 连号标红(black/atPos/red), 粗体
                    val scaleX = if (n >= 10) doubleDigitScaleX else uniformScaleX
                    // The hit cell resets textScaleX before the size change, then applies the
                    // precomputed scale chosen by digit width. Bold type matches the face measured
                    // in init.
                    child.apply {
                        textScaleX = 1f
                        setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                        text = n.toString()
                        // Color is chosen in order: a red run first, then black for positions
                        // 0..5, then POSITION_COLORS[6] for the last position.
                        setTextColor(
                            if (isRed[rowIdx][pos]) colorHitRed
                            else if (pos < 6) colorHit else POSITION_COLORS[pos]
                        )
                        setTypeface(null, Typeface.BOLD)
                        textScaleX = scaleX
                        tag = "hit"
                        background = cellBg(posBg, isLeftmost)
                    }
                } else {
                    // 未命中: 显示遗漏值 (可配置隐藏)
                    val miss = if (showMissCount) posMiss[pos][rowIdx][n] else 0
                    // With showMissCount false, miss is 0, so every non-hit cell is blanked. A
                    // digit that was hit in this same round also has a miss of 0.
                    if (miss > 0) {
                        applyMissText(child, miss.toString(), pos)
                    } else {
                        child.apply {
                            text = ""
                            textScaleX = 1f
                            setTypeface(null, Typeface.NORMAL)
                        }
                    }
                    // Cells are rebound in place, so tag and background must be reset here too.
                    // Otherwise a recycled holder keeps "hit" or a hot or cold highlight.
                    child.tag = null
                    child.background = cellBg(posBg, isLeftmost)
                }
            }
        }
    }

    /**
     * 遗漏值统一字号: 固定 0.45× 单元格字号，超宽时再缩，保证全图字号一致
     */
    private fun applyMissText(tv: TextView, text: String, posIdx: Int) {
        tv.textScaleX = 1f
        // Miss text is 45% of the hit text size, with a 6px floor, and is the same size for all
        // cells.
        val baseSize = (cellTextSizePx * 0.45f).coerceAtLeast(6f)
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, baseSize)
        tv.text = text
        tv.setTextColor(colorMiss)
        tv.setTypeface(null, Typeface.NORMAL)

        val paint = Paint().apply { textSize = baseSize }
        val measured = paint.measureText(text)
        // Example: cellWidthPx 40 gives maxW 31.2. Text measuring 39 is scaled to 0.8, and
        // narrower text keeps 1.0.
        val maxW = cellWidthPx * 0.78f
        // Measures with a plain Paint at baseSize. Because the face is not set on that Paint, the
        // measure matches the normal weight used here.
        tv.textScaleX = if (measured > maxW && measured > 0f) maxW / measured else 1f
    }

    /**
     * 通用文字缩放适配: 设字色+字号→测量→超宽则 textScaleX 压缩
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        // Resets the scale before measuring, so a squeeze from an earlier bind does not stack up.
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.setTypeface(null, Typeface.NORMAL)
        // 可用宽度为列宽的 85%
        val paint = Paint().apply { textSize = sizePx }
        val measured = paint.measureText(text)
        val maxW = columnWidthPx * 0.85f
        // The measured > 0 check keeps empty text from leading to a division by zero.
        if (measured > maxW && measured > 0f) {
            tv.textScaleX = maxW / measured
        }
    }

    /**
     * 绑定热码/冷码特殊行
     */
    private fun bindSpecialRow(
        holder: ViewHolder,
        label: String,
        labelColor: Int,
        digits: IntArray,
        highlightBg: Int
    ) {
        // 期数列: 淡黄色背景, 显示标签字
        val tvIssue = holder.tvIssueNo
        // Overwrites everything a data row set on the issue column: size, text, color, bold face,
        // background and foreground.
        tvIssue.apply {
            textScaleX = 1f
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            text = label
            setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD)
            val drawLabel = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.parseColor("#FFF8E1")) // 淡黄色标签背景
                setStroke(1, Color.parseColor("#AAAAAA"))
            }
            background = drawLabel
            // Clears the border foreground a data row may have left on this recycled view.
            setSafeForeground(this, null)
        }

        // 各位: 命中位置填充高亮色块, 其他位置位置底色无字符
        for (pos in 0..6) {
            val layout = holder.layouts[pos]
            // digits must hold at least seven entries. A value outside 0..MAX_DIGITS[pos] matches
            // no cell, so that position is left blank.
            val hitNum = digits[pos]
            val posBg = POSITION_BG_COLORS[pos]
            val maxD = MAX_DIGITS[pos]

            for (n in 0..maxD) {
                val child = layout.getChildAt(n) as? TextView ?: continue
                val isLeftmost = (n == 0)
                // At most one cell per position gets the highlight block and its digit; the rest
                // are blanked with their position's usual fill.
                if (n == hitNum) {
                    val scaleX = if (n >= 10) doubleDigitScaleX else uniformScaleX
                    child.apply {
                        textScaleX = 1f
                        setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                        text = n.toString()
                        setTextColor(colorHotColdText)
                        setTypeface(null, Typeface.BOLD)
                        textScaleX = scaleX
                        tag = null
                        background = cellBg(highlightBg, isLeftmost)
                    }
                } else {
                    child.apply {
                        text = ""
                        textScaleX = 1f
                        setTypeface(null, Typeface.NORMAL)
                        tag = null
                        background = cellBg(posBg, isLeftmost)
                    }
                }
            }
        }
    }

    /**
     * 创建格子背景 drawable:
     * - darkLeftWall=false: 单层 rect (纯色底 + 浅灰边)
     * - darkLeftWall=true (最左列): 双层 LayerDrawable
     *     底层=深灰色背景
     *     上层=正常格子 (纯色底 + 浅灰边), 左侧 inset 1px
     *     视觉效果: 左侧露出一条深色边线
     */
    private fun cellBg(fill: Int, darkLeftWall: Boolean = false): android.graphics.drawable.Drawable {
        // Builds a fresh drawable on every call, so cells never share drawable state.
        val mainLayer = android.graphics.drawable.GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        // Most cells get only the single bordered rectangle.
        if (!darkLeftWall) return mainLayer

        val blackLayer = android.graphics.drawable.GradientDrawable().apply {
            setColor(colorGridDark)  // 深灰色背景
        }
        // Layer 0 fills the whole cell dark. Layer 1, the normal cell, is inset 1px from the left,
        // so a 1px dark line shows at the left edge.
        return android.graphics.drawable.LayerDrawable(arrayOf<android.graphics.drawable.Drawable>(blackLayer, mainLayer)).apply {
            setLayerInset(0, 0, 0, 0, 0)   // 深灰底: 全尺寸
            setLayerInset(1, 1, 0, 0, 0)   // 正常格子: 左inset 1px, 露出左侧深灰线
        }
    }

    /**
     * Posting puts onDataChanged on the RecyclerView's message queue, so it runs after the current
     * attach call returns.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.post {
            onDataChanged()
            Log.d(TAG, "✅ Style6 Adapter attached, items=${itemCount}")
        }
    }

    /**
     * Holds the issue view and the seven position layouts, so binding does not repeat
     * findViewById.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(com.example.zoushitu.R.id.tvIssueNo)
        /**
         * Array index pos maps to layout(pos+1); that is the same order onCreateViewHolder used
         * when it filled the cells.
         */
        val layouts: Array<LinearLayout> = arrayOf(
            view.findViewById(com.example.zoushitu.R.id.layout1),
            view.findViewById(com.example.zoushitu.R.id.layout2),
            view.findViewById(com.example.zoushitu.R.id.layout3),
            view.findViewById(com.example.zoushitu.R.id.layout4),
            view.findViewById(com.example.zoushitu.R.id.layout5),
            view.findViewById(com.example.zoushitu.R.id.layout6),
            view.findViewById(com.example.zoushitu.R.id.layout7)
        )
    }
}
