/*
 * Builds a scrolling lottery trend table with one row per QxcData entry, followed by two summary
 * rows taken from a Style3HotCold. Construction precomputes several values once: the horizontal
 * text scale for one- and two-digit numbers, and for each row the sum and span of the first six
 * numbers, the sum's last digit, and miss counts for that digit and for the seventh number.
 * onCreateViewHolder fills each section with generated cells (7, 10, 10 and 15), and the bind
 * methods find those cells by child index, so the counts used to create and to bind must stay
 * equal. Holders are recycled between data rows and hot/cold rows, so every bind resets text
 * scale, size, typeface, tag and background on each cell.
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
import android.view.Gravity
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
 * 七星彩风格3走势表，数据行之后附带热点行与冷点行。
 */
class QxcStyle3Adapter(
    private val data: List<QxcData>,
    private val hotCold: Style3HotCold,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<QxcStyle3Adapter.ViewHolder>() {

    /**
     * Holds the fixed cells and the four section containers. The containers' children are rebuilt
     * in onCreateViewHolder, and child index i is column i in every bind loop.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutLotteryNums: LinearLayout = view.findViewById(R.id.layoutLotteryNums)
        val layoutDistribution: LinearLayout = view.findViewById(R.id.layoutDistribution)
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
        val layoutHeweiTrend: LinearLayout = view.findViewById(R.id.layoutHeweiTrend)
        val layoutBackTrend: LinearLayout = view.findViewById(R.id.layoutBackTrend)
    }

    companion object {
        private const val TAG = "QxcStyle3Adapter"
        const val COLOR_BORDER = "#CCCCCC"
        const val COLOR_BLUE_BG = "#E3F2FD"
        const val COLOR_PURPLE_BG = "#F3E5F5"
        const val COLOR_WHITE_BG = "#FFFFFF"

        /**
         * BG_HEWEI and BG_BACK use the same hues as the COLOR_BLUE_BG and COLOR_PURPLE_BG strings,
         * parsed to ints so drawables and cells can use them directly.
         */
        val COLOR_HEWEI = Color.parseColor("#E91E63")
        val BG_HEWEI = Color.parseColor("#E3F2FD")
        val COLOR_BACK = Color.parseColor("#FF6F00")
        val BG_BACK = Color.parseColor("#F3E5F5")
        val COLOR_LOTTERY_FRONT = Color.parseColor("#333333")
        val COLOR_LOTTERY_BACK = Color.parseColor("#1976D2")
        // 出球分布列配色
        val COLOR_DIST_NORMAL = Color.parseColor("#333333")
        val COLOR_DIST_REPEAT_BG = Color.parseColor("#D32F2F")
        val COLOR_DIST_REPEAT_TEXT = Color.WHITE
        // 和值跨度配色
        val COLOR_SUM_SPAN = Color.parseColor("#333333")
    }

    /**
     * Two extra rows follow the data: position data.size is the hot row and data.size + 1 is the
     * cold row. With empty data only these two rows exist.
     */
    override fun getItemCount(): Int = data.size + 2

    // 网格与热冷行配色
    private val colorGrid = Color.parseColor("#CCCCCC")
    /**
     * Dark colour for the 1px left rule that cellBg draws on the first column of each section.
     */
    private val colorGridDark = Color.parseColor("#333333")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorHotColdText = Color.WHITE
    /**
     * Miss counts use the same light grey as the grid lines, so they read as background detail
     * next to hit digits.
     */
    private val colorMiss = Color.parseColor("#CCCCCC")

    // 预计算 scaleX：单位数字用 uniformScaleX，两位数字用 doubleDigitScaleX
    private val uniformScaleX: Float
    /**
     * Both scale fields are set once in init from a bold paint at cellTextSizePx and never change,
     * so a change to the cell size needs a new adapter.
     */
    private val doubleDigitScaleX: Float

    // 预计算 和值/跨度/尾 数据
    private val heweiValues: IntArray
    /**
     * Index i in these arrays matches data[i] and the adapter position of a data row, which is why
     * bindDataRow receives rowIdx.
     */
    private val sumValues: IntArray
    private val spanValues: IntArray

    // 预计算遗漏数据
    private val heweiMiss: Array<IntArray> // [row][0..9]
    private val backMiss: Array<IntArray>  // [row][0..14]

    init {
        // 计算单位数字与两位数字的横向缩放
        val paint = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        // 基准: "0"列
        val baseWidth = paint.measureText("0")
        // 基准: "14"列
        val baseDoubleWidth = paint.measureText("14")
        // The target is 95% of a cell's width, and each scale is target / measured width, clamped
        // to 0.3..2.0. Example: cellWidthPx 40 gives a target of 38; if "0" measures 20 the scale
        // is 1.9, and if "14" measures 40 the scale is 0.95.
        val targetWidth = cellWidthPx * 0.95f
        uniformScaleX = (targetWidth / baseWidth).coerceIn(0.3f, 2.0f)
        doubleDigitScaleX = (targetWidth / baseDoubleWidth).coerceIn(0.3f, 2.0f)

        // 预计算和值、跨度、尾
        heweiValues = IntArray(data.size)
        sumValues = IntArray(data.size)
        spanValues = IntArray(data.size)
        for (i in data.indices) {
            val d = data[i]
            // Only the first six numbers count toward sum and span. The ?: 0 fallbacks give a span
            // of 0 when the list is empty.
            val nums = d.numbers.take(6)
            val s = nums.sum()
            sumValues[i] = s
            // Example: numbers 3,5,9,1,0,7 give sum 25, last digit 5 and span 9 − 0 = 9.
            heweiValues[i] = s % 10
            val maxN = nums.maxOrNull() ?: 0
            val minN = nums.minOrNull() ?: 0
            spanValues[i] = maxN - minN
        }

        // 预计算遗漏
        heweiMiss = Array(data.size) { IntArray(10) }
        // For each digit, rows are walked in list order: the count resets to 0 on a hit and
        // otherwise grows by one. Example: last digits 3,5,3 give counts 0,1,0 for digit 3 and
        // 1,0,1 for digit 5. Rows before a digit's first hit count up from 1.
        for (val0 in 0..9) {
            var miss = 0
            for (row in data.indices) {
                if (heweiValues[row] == val0) {
                    miss = 0
                } else {
                    miss++
                }
                heweiMiss[row][val0] = miss
            }
        }
        backMiss = Array(data.size) { IntArray(15) }
        for (val0 in 0..14) {
            var miss = 0
            for (row in data.indices) {
                // Each entry needs at least seven numbers; index 6 is the back value, matched
                // against 0..14. A value outside that range never resets any counter.
                if (data[row].numbers[6] == val0) {
                    miss = 0
                } else {
                    miss++
                }
                backMiss[row][val0] = miss
            }
        }
    }

    /**
     * There is a single view type, so every holder gets the same cell structure and can bind both
     * data rows and hot/cold rows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_qxc_style3_row, parent, false)

        // Forces the row height to rowHeightPx whatever height the layout file declares.
        val lp = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )
        view.layoutParams = lp

        // 期号列固定宽度、去除 padding，居中显示内容
        val tvIssue = view.findViewById<TextView>(R.id.tvIssueNo)
        // The cast needs tvIssueNo to sit directly in a LinearLayout. Weight 0 stops the fixed
        // issueColumnWidthPx from being stretched by remaining space.
        val issueLp = tvIssue.layoutParams as LinearLayout.LayoutParams
        issueLp.width = issueColumnWidthPx
        issueLp.weight = 0f
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = Gravity.CENTER

        val context = parent.context

        // 开奖号码区域
        val layoutLottery = view.findViewById<LinearLayout>(R.id.layoutLotteryNums)
        // Clearing any children from the layout file keeps the child index equal to the column
        // index that the bind loops rely on.
        layoutLottery.removeAllViews()
        for (i in 0 until 7) {
            val cell = createCell(context, Color.WHITE)
            layoutLottery.addView(cell)
        }

        // 出球分布
        val layoutDist = view.findViewById<LinearLayout>(R.id.layoutDistribution)
        layoutDist.removeAllViews()
        for (i in 0 until 10) {
            val cell = createCell(context, Color.WHITE)
            layoutDist.addView(cell)
        }

        // 和值 + 跨度：白色单元格
        view.findViewById<TextView>(R.id.tvSum).background = createBorderDrawable(Color.WHITE)
        view.findViewById<TextView>(R.id.tvSpan).background = createBorderDrawable(Color.WHITE)

        // 和尾走势
        val layoutHewei = view.findViewById<LinearLayout>(R.id.layoutHeweiTrend)
        layoutHewei.removeAllViews()
        for (i in 0 until 10) {
            val cell = createCell(context, BG_HEWEI)
            layoutHewei.addView(cell)
        }

        // 后区走势
        val layoutBack = view.findViewById<LinearLayout>(R.id.layoutBackTrend)
        layoutBack.removeAllViews()
        for (i in 0 until 15) {
            val cell = createCell(context, BG_BACK)
            layoutBack.addView(cell)
        }

        return ViewHolder(view)
    }

    /**
     * Width 0 with weight 1 gives every cell an equal share of its container, so cellWidthPx is
     * only the width assumed for text scaling.
     */
    private fun createCell(context: Context, bgColor: Int): TextView {
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = createBorderDrawable(bgColor)
        }
    }

    /**
     * 纯色背景加 1px 灰色描边。
     */
    private fun createBorderDrawable(bgColor: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(bgColor)
            setStroke(1, Color.parseColor(COLOR_BORDER))
        }
    }

    /**
     * Data rows come first by position, then hot, then cold, matching getItemCount.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, data[position], position)
            position == data.size -> bindSpecialRow(holder, isHot = true)
            else -> bindSpecialRow(holder, isHot = false)
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: QxcData, rowIdx: Int) {
        val density = holder.itemView.context.resources.displayMetrics.density
        // The issue number uses a smaller size: cellTextSizePx minus 2dp, but never below 6px.
        // Example: 30px at density 3 gives 24px.
        val textSizePx = (cellTextSizePx - 2 * density).coerceAtLeast(6f)

        // 期号：白底深灰字
        val issueNo = item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }
        // fitText does not set a typeface, so NORMAL is applied here to undo the BOLD left by a
        // hot/cold row on this holder.
        holder.tvIssueNo.setTypeface(null, Typeface.NORMAL)
        fitText(holder.tvIssueNo, issueNo, Color.parseColor("#333333"), textSizePx, issueColumnWidthPx)
        holder.tvIssueNo.setBackgroundColor(Color.WHITE)
        // The transparent fill with a grey stroke draws a border over the white background.
        // bindSpecialRow clears this foreground, so data rows must set it again on every bind.
        holder.tvIssueNo.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(1, Color.parseColor("#AAAAAA"))
        })

        // 开奖号码：白底，前六位深灰字，第七位蓝字
        for (col in 0 until 7) {
            // Column 6 is the back number and gets the second colour. The scale is picked per
            // value, because numbers of 10 or more need the two-digit scale.
            val tv = holder.layoutLotteryNums.getChildAt(col) as? TextView ?: continue
            val num = item.numbers[col]
            val textColor = if (col < 6) COLOR_LOTTERY_FRONT else COLOR_LOTTERY_BACK
            val sx = if (num >= 10) doubleDigitScaleX else uniformScaleX
            tv.textScaleX = 1f
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.text = num.toString()
            tv.setTextColor(textColor)
            tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = sx
            tv.background = cellBg(Color.WHITE, col == 0)
        }

        // 出球分布：白底，重复数字红底白字
        val front6 = item.numbers.take(6)
        // Counts how often each digit 0..9 appears among the first six numbers; values outside
        // 0..9 are ignored. Example: 3,3,5,1,0,7 gives dist[3] = 2, so cell 3 gets the red repeat
        // background.
        val dist = IntArray(10)
        front6.forEach { if (it in 0..9) dist[it]++ }
        for (col in 0 until 10) {
            val tv = holder.layoutDistribution.getChildAt(col) as? TextView ?: continue
            val isFirstCol = (col == 0)
            val count = dist[col]
            if (count > 0) {
                tv.textScaleX = 1f
                tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                tv.text = col.toString()
                tv.setTypeface(null, Typeface.BOLD)
                tv.textScaleX = uniformScaleX
                if (count >= 2) {
                    tv.setTextColor(COLOR_DIST_REPEAT_TEXT)
                    tv.background = cellBg(COLOR_DIST_REPEAT_BG, isFirstCol)
                } else {
                    tv.setTextColor(COLOR_DIST_NORMAL)
                    tv.background = cellBg(Color.WHITE, isFirstCol)
                }
            } else {
                tv.text = ""
                tv.textScaleX = 1f
                tv.setTypeface(null, Typeface.NORMAL)
                tv.background = cellBg(Color.WHITE, isFirstCol)
            }
        }

        // 和值和跨度：白底深灰字
        val sum = sumValues[rowIdx]
        holder.tvSum.let { tv ->
            tv.textScaleX = 1f
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.text = sum.toString()
            tv.setTextColor(COLOR_SUM_SPAN)
            tv.setTypeface(null, Typeface.BOLD)
            // Width is measured with a separate bold paint at cellTextSizePx. The text is
            // compressed only when it exceeds 1.7 cell widths. Example: cellWidthPx 20 sets the
            // limit at 34, and text measuring 40 gets scale 0.85.
            val paint = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
            val tw = paint.measureText(sum.toString())
            val tv_adj = cellWidthPx * 2.0f * 0.85f
            tv.textScaleX = if (tw > tv_adj && tw > 0) tv_adj / tw else 1f
            tv.background = createBorderDrawable(Color.WHITE)
        }
        val span = spanValues[rowIdx]
        holder.tvSpan.let { tv ->
            tv.textScaleX = 1f
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.text = span.toString()
            tv.setTextColor(COLOR_SUM_SPAN)
            tv.setTypeface(null, Typeface.BOLD)
            val paint = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
            val tw = paint.measureText(span.toString())
            val tv_adj = cellWidthPx * 2.0f * 0.85f
            tv.textScaleX = if (tw > tv_adj && tw > 0) tv_adj / tw else 1f
            tv.background = createBorderDrawable(Color.WHITE)
        }

        // 和尾走势：命中位置显示数字，其余可显示遗漏值
        val hewei = heweiValues[rowIdx]
        for (col in 0 until 10) {
            val tv = holder.layoutHeweiTrend.getChildAt(col) as? TextView ?: continue
            val isFirstCol = (col == 0)
            when {
                col == hewei -> {
                    tv.textScaleX = 1f
                    tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    tv.text = col.toString()
                    tv.setTextColor(COLOR_HEWEI)
                    tv.setTypeface(null, Typeface.BOLD)
                    tv.textScaleX = uniformScaleX
                    tv.tag = "hit"
                    tv.background = cellBg(BG_HEWEI, isFirstCol)
                }
                // A miss count of 0 happens only on the hit column, which the first branch already
                // handled. So with showMissCount on, every other cell shows its count.
                showMissCount && heweiMiss[rowIdx][col] > 0 -> {
                    // 遗漏值使用小号字体
                    applyMissText(tv, heweiMiss[rowIdx][col].toString())
                    tv.tag = null
                    tv.background = cellBg(BG_HEWEI, isFirstCol)
                }
                else -> {
                    // 空白格
                    tv.text = ""
                    tv.textScaleX = 1f
                    tv.setTypeface(null, Typeface.NORMAL)
                    tv.tag = null
                    tv.background = cellBg(BG_HEWEI, isFirstCol)
                }
            }
        }

        // 后区走势：命中位置显示数字，其余可显示遗漏值
        val backNum = item.numbers[6]
        for (col in 0 until 15) {
            val tv = holder.layoutBackTrend.getChildAt(col) as? TextView ?: continue
            val isFirstCol = (col == 0)
            when {
                col == backNum -> {
                    val sx = if (col >= 10) doubleDigitScaleX else uniformScaleX
                    tv.textScaleX = 1f
                    tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    tv.text = col.toString()
                    tv.setTextColor(COLOR_BACK)
                    tv.setTypeface(null, Typeface.BOLD)
                    tv.textScaleX = sx
                    tv.tag = "hit"
                    tv.background = cellBg(BG_BACK, isFirstCol)
                }
                showMissCount && backMiss[rowIdx][col] > 0 -> {
                    // 遗漏值使用小号字体
                    applyMissText(tv, backMiss[rowIdx][col].toString())
                    tv.tag = null
                    tv.background = cellBg(BG_BACK, isFirstCol)
                }
                else -> {
                    // 空白格
                    tv.text = ""
                    tv.textScaleX = 1f
                    tv.setTypeface(null, Typeface.NORMAL)
                    tv.tag = null
                    tv.background = cellBg(BG_BACK, isFirstCol)
                }
            }
        }
    }

    /**
     * The hot and cold rows share this code and differ only in the Style3HotCold fields and
     * colours chosen from isHot. Each cell either shows its stored value or is blanked.
     */
    private fun bindSpecialRow(holder: ViewHolder, isHot: Boolean) {
        val label = if (isHot) "热" else "冷"
        val badgeColor = if (isHot) colorHotLabel else colorColdLabel
        val rowBgColor = if (isHot) colorHotBg else colorColdBg
        // The pale fill is used for the label cell and for distribution cells that are not hit.
        // Trend cells that are not hit fall back to their section colour instead.
        val paleFill = Color.parseColor("#FFF8E1")

        holder.tvIssueNo.apply {
            text = label
            setTextColor(badgeColor)
            setTypeface(null, Typeface.BOLD)
            textScaleX = 1f
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            background = GradientDrawable().apply {
                setColor(paleFill)
                setStroke(1, Color.parseColor("#AAAAAA"))
            }
            // Removes the bordered foreground that bindDataRow puts on the issue cell, because
            // this cell already carries its own stroked background.
            setSafeForeground(null as Drawable?)
        }

        // 开奖号码：纯数字单元格
        val lotteryItem = if (isHot) hotCold.hotLottery else hotCold.coldLottery
        for (col in 0 until 7) {
            val tv = holder.layoutLotteryNums.getChildAt(col) as? TextView ?: continue
            val num = lotteryItem[col]
            val sx = if (num >= 10) doubleDigitScaleX else uniformScaleX
            tv.textScaleX = 1f
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.text = num.toString()
            tv.setTextColor(colorHotColdText)
            tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = sx
            tv.background = cellBg(rowBgColor, col == 0)
        }

        // 出球分布：只在命中位置显示数字
        val distItem = if (isHot) hotCold.hotDist else hotCold.coldDist
        for (col in 0 until 10) {
            val tv = holder.layoutDistribution.getChildAt(col) as? TextView ?: continue
            val isFirstCol = (col == 0)
            // The distribution value here is a single column index, so at most one cell is filled.
            // A value outside 0..9 leaves the whole section pale.
            if (col == distItem) {
                tv.textScaleX = 1f
                tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                tv.text = col.toString()
                tv.setTextColor(colorHotColdText)
                tv.setTypeface(null, Typeface.BOLD)
                tv.textScaleX = uniformScaleX
                tv.background = cellBg(rowBgColor, isFirstCol)
            } else {
                tv.text = ""
                tv.textScaleX = 1f
                tv.setTypeface(null, Typeface.NORMAL)
                tv.background = cellBg(paleFill, isFirstCol)
            }
        }

        // 和值和跨度：纯数字单元格
        val sumItem = if (isHot) hotCold.hotSum else hotCold.coldSum
        holder.tvSum.let { tv ->
            tv.textScaleX = 1f
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.text = sumItem.toString()
            tv.setTextColor(colorHotColdText)
            tv.setTypeface(null, Typeface.BOLD)
            val paint = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
            val tw = paint.measureText(sumItem.toString())
            val tv_adj = cellWidthPx * 2.0f * 0.85f
            tv.textScaleX = if (tw > tv_adj && tw > 0) tv_adj / tw else 1f
            tv.background = createBorderDrawable(rowBgColor)
        }
        val spanItem = if (isHot) hotCold.hotSpan else hotCold.coldSpan
        holder.tvSpan.let { tv ->
            tv.textScaleX = 1f
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.text = spanItem.toString()
            tv.setTextColor(colorHotColdText)
            tv.setTypeface(null, Typeface.BOLD)
            val paint = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
            val tw = paint.measureText(spanItem.toString())
            val tv_adj = cellWidthPx * 2.0f * 0.85f
            tv.textScaleX = if (tw > tv_adj && tw > 0) tv_adj / tw else 1f
            tv.background = createBorderDrawable(rowBgColor)
        }

        // 和尾走势：只在命中位置显示数字
        val heweiItem = if (isHot) hotCold.hotHewei else hotCold.coldHewei
        for (col in 0 until 10) {
            val tv = holder.layoutHeweiTrend.getChildAt(col) as? TextView ?: continue
            val isFirstCol = (col == 0)
            if (col == heweiItem) {
                tv.textScaleX = 1f
                tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                tv.text = col.toString()
                tv.setTextColor(colorHotColdText)
                tv.setTypeface(null, Typeface.BOLD)
                tv.textScaleX = uniformScaleX
                tv.tag = null
                tv.background = cellBg(rowBgColor, isFirstCol)
            } else {
                tv.text = ""
                tv.textScaleX = 1f
                tv.setTypeface(null, Typeface.NORMAL)
                tv.tag = null
                // Cells that are not hit go back to the section's trend colour, so the hot/cold
                // row lines up visually with the data rows above.
                tv.background = cellBg(BG_HEWEI, isFirstCol)
            }
        }

        // 后区走势：只在命中位置显示数字
        val backItem = if (isHot) hotCold.hotBack else hotCold.coldBack
        for (col in 0 until 15) {
            val tv = holder.layoutBackTrend.getChildAt(col) as? TextView ?: continue
            val isFirstCol = (col == 0)
            if (col == backItem) {
                val sx = if (col >= 10) doubleDigitScaleX else uniformScaleX
                tv.textScaleX = 1f
                tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                tv.text = col.toString()
                tv.setTextColor(colorHotColdText)
                tv.setTypeface(null, Typeface.BOLD)
                tv.textScaleX = sx
                tv.tag = null
                tv.background = cellBg(rowBgColor, isFirstCol)
            } else {
                tv.text = ""
                tv.textScaleX = 1f
                tv.setTypeface(null, Typeface.NORMAL)
                tv.tag = null
                tv.background = cellBg(BG_BACK, isFirstCol)
            }
        }
    }

    /**
     * 遗漏数字格子：小号字体，超出格子宽度时压缩横向比例。
     */
    private fun applyMissText(tv: TextView, text: String) {
        tv.textScaleX = 1f
        val missTextPx = (cellTextSizePx * 0.45f).coerceAtLeast(6f)
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, missTextPx)
        tv.text = text
        tv.setTextColor(colorMiss)
        tv.setTypeface(null, Typeface.NORMAL)

        val paint = Paint().apply {
            textSize = missTextPx
        }
        val textWidth = paint.measureText(text)
        val adjustedCellWidth = cellWidthPx * 0.78f
        tv.textScaleX = if (textWidth > adjustedCellWidth && textWidth > 0) {
            adjustedCellWidth / textWidth
        } else {
            1f
        }
    }

    /**
     * 文字宽度超过目标宽度的 85% 时压缩横向比例。
     */
    private fun fitText(
        textView: TextView,
        text: String,
        textColor: Int,
        preferredTextPx: Float,
        targetWidthPx: Int
    ) {
        // The scale is reset before measuring so an earlier compression does not carry over when
        // the new text fits. Text is only ever compressed, never stretched.
        textView.textScaleX = 1f
        textView.text = text
        textView.setTextColor(textColor)
        textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, preferredTextPx)

        val paint = Paint().apply {
            textSize = preferredTextPx
        }
        val width = paint.measureText(text)
        // Example: a target of 60 allows 51px. Text measuring 60 gets scale 0.85, and text
        // measuring 40 keeps 1.0. The default paint measures without bold, matching the NORMAL
        // typeface its caller sets.
        if (width > targetWidthPx * 0.85f && width > 0) {
            textView.textScaleX = (targetWidthPx * 0.85f) / width
        }
    }

    /**
     * 单元格背景；border 为 true 时在左侧绘制 1px 深色重线。
     */
    private fun cellBg(color: Int, border: Boolean = false): Drawable {
        // Every cell keeps its own 1px grid stroke. The dark rule is added only for first columns,
        // to separate the sections.
        val base = GradientDrawable().apply {
            setColor(color)
            setStroke(1, colorGrid)
        }
        if (!border) return base
        val left = GradientDrawable().apply { setColor(colorGridDark) }
        // Layer 0 is the dark colour at full size. Layer 1 is the normal cell inset 1px from the
        // left, so a 1px dark strip shows along the left edge.
        return LayerDrawable(arrayOf<Drawable>(left, base)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The callback is posted to the RecyclerView's queue, so it runs after attachment finishes
        // rather than during it. itemCount in the log includes the two summary rows.
        recyclerView.post {
            onDataChanged.invoke()
            Log.d(TAG, "✅ Adapter attached, items=${itemCount}")
        }
    }
}
