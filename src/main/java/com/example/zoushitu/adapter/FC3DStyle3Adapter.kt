/*
 * Renders a lottery draw table in a RecyclerView: one row per FC3DItem, followed by a hot row and
 * then a cold row whose values come from the HotColdNumbers passed in. At construction, init
 * blocks fill two lookup arrays indexed by row: per-row miss counts (only when showMissCount is
 * set) and flags for rows inside runs of three or more equal digits in a position column. bindData
 * reads both arrays by row index, and they are sized from data.size when the adapter is built.
 * onCreateViewHolder builds each row once, with ten child cells per grid column. Holders are
 * recycled between data rows and hot/cold rows, so both bind paths rewrite the text, colour, size,
 * scale and background of every cell they touch.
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
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.R
import com.example.zoushitu.activity.FC3DStyle3Activity
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.FC3DItem

// ══════════════════════════════════════════════════════════════════════════════
// FC3DStyle3Adapter  ─  福彩3D 方案三 统计表格 Adapter
//
// 列结构：
//   期号 | 第1位[10] | 第2位[10] | 第3位[10] | 组选[10] | 和值 | 跨度 | 大小比 | 奇偶比
//
// 特殊号码判定：
//   三个号码中有重复（对子 aab / 豹子 aaa）→ 三个号码全部标红
//
// 位置栏连续标红：
//   同一位置栏上同一号码连续出现 >= 3 期，该段所有期的该位数字标红
//
// 列表末尾追加热号行、冷号行
// ══════════════════════════════════════════════════════════════════════════════
class FC3DStyle3Adapter(
    private val data: List<FC3DItem>,
    private val hotCold: FC3DStyle3Activity.HotColdNumbers,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<FC3DStyle3Adapter.ViewHolder>() {

    companion object {
        /**
         * Log tag used only by the attach message in onAttachedToRecyclerView.
         */
        private const val TAG = "FC3DStyle3Adapter"
        /**
         * Grey used for the 1px stroke drawn around every bordered cell, through colorGrid.
         */
        private const val COLOR_BORDER = "#CCCCCC"

        /**
         * Shared with the activity; index 0-3 gives the text colour of the three position grids
         * and the group-select grid, 4 the sum and 5 the span, so the array needs at least six
         * entries.
         */
        val ZONE_COLORS    = FC3DStyle3Activity.ZONE_COLORS
        /**
         * Indexed the same way as ZONE_COLORS: 0-3 give the grid cell fills created in
         * onCreateViewHolder, and 4/5 give the initial sum and span fills.
         */
        val ZONE_BG_COLORS = FC3DStyle3Activity.ZONE_BG_COLORS
    }

    /**
     * Light border colour for every cell stroke; it is also the fill layer that cellBg draws over
     * the dark separator.
     */
    private val colorGrid          = Color.parseColor(COLOR_BORDER)
    /**
     * Fill of the bottom layer in cellBg; it shows only as a 1px strip on the left edge of
     * darkLeft cells.
     */
    private val colorGridDark      = Color.parseColor("#333333")
    private val colorHotBg         = Color.parseColor("#FF6D00")
    private val colorColdBg        = Color.parseColor("#0288D1")
    private val colorHotLbl        = Color.parseColor("#D32F2F")
    private val colorColdLbl       = Color.parseColor("#1976D2")
    /**
     * Text colour for hot/cold hit cells and for the hot/cold sum and span, drawn on the orange or
     * blue label background.
     */
    private val colorSpecial       = Color.WHITE
    private val colorDuplicateBg   = Color.parseColor("#D32F2F")
    private val colorDuplicateText = Color.WHITE
    /**
     * Grey for miss counts in the three position grids; group-select misses use the slightly
     * lighter colorMissDist.
     */
    private val colorMissPos       = Color.parseColor("#BBBBBB")
    private val colorMissDist      = Color.parseColor("#CCCCCC")

    // 斑马背景：3组 × 2色（奇偶行），对应第1/2/3位栏
    // 组选栏不使用斑马色，用 ZONE_BG_COLORS[3]
    private val ZEBRA_BG = arrayOf(
        intArrayOf(Color.parseColor("#FFFFFF"), Color.parseColor("#FFF5F5")), // 红：白粉
        intArrayOf(Color.parseColor("#E3F2FD"), Color.parseColor("#D6EBFA")), // 蓝：天蓝
        intArrayOf(Color.parseColor("#F3E5F5"), Color.parseColor("#ECD8F0"))  // 紫：浅紫
    )

    /**
     * Horizontal scale applied to every digit drawn by applyGridText, so all grid digits share one
     * width whatever the cell size.
     */
    private val uniformScaleX: Float

    /**
     * Runs as soon as uniformScaleX is declared. It measures a bold "0" at the cell text size and
     * scales it to fill 95% of the cell width. Example: cellWidthPx 40 and a measured width of 20
     * give 40*0.95/20 = 1.9. The result is clamped to 0.30..2.0, so very narrow or very wide cells
     * do not distort the glyph beyond those limits.
     */
    init {
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        uniformScaleX = (cellWidthPx * 0.95f / p.measureText("0")).coerceAtLeast(0.30f).coerceAtMost(2.0f)
    }

    // ── 遗漏值缓存 ──────────────────────────────────────────────────────────
    // posMiss[zone][row][num]：位置栏 zone(0-2) 第 row 行号码 num 的遗漏期数
    //   0=本期出现，>0=遗漏期数
    // distMiss[row][num]：组选区号码 num 的遗漏期数
    private val posMiss  = Array(3) { Array(data.size) { IntArray(10) } }
    /**
     * Both miss arrays are allocated even when showMissCount is false; they then stay all zero and
     * bindData never reads them, because it checks the flag first.
     */
    private val distMiss = Array(data.size) { IntArray(10) }

    /**
     * Must stay below the posMiss/distMiss declarations: Kotlin runs property initialisers and
     * init blocks in source order, so the arrays would still be null if this ran earlier.
     */
    init {
        if (showMissCount) computeMissCounts()
    }

    /**
     * 按 data 顺序逐行预计算全部遗漏值。
     * 本期出现则为 0，否则在上一行的值上加 1。
     */
    private fun computeMissCounts() {
        // With empty data the inner row loops do not run, and the arrays have zero rows.
        val n = data.size
        // 位置栏（part=0~2）
        for (zone in 0 until 3) {
            // Each digit in each column is scanned independently from the first row down, so a
            // value counts the rows since that digit last appeared, with earlier list rows treated
            // as earlier draws.
            for (num in 0..9) {
                // The streak starts at 0, so a digit missing from row 0 already shows 1 there; no
                // row before the list is assumed.
                var streak = 0
                for (row in 0 until n) {
                    // A missing position reads as -1, which never equals a digit, so that row
                    // counts as a miss for all ten digits.
                    val v = data[row].nums.getOrElse(zone) { -1 }
                    // Example for column 0 and digit 4, with column values 4,1,2,4: the streak
                    // goes 0,1,2,0, so rows 1 and 2 show misses 1 and 2.
                    if (v == num) streak = 0 else streak++
                    posMiss[zone][row][num] = streak
                }
            }
        }
        // 组选区（part=3）：整个三位号码集合
        for (num in 0..9) {
            // The group-select miss resets whenever the digit appears in any of the three
            // positions, so it can never exceed the position miss of the same digit in any single
            // column.
            var streak = 0
            for (row in 0 until n) {
                // contains matches any position. Example: for nums [3,3,5], digits 3 and 5 reset
                // to 0, and every other digit adds one.
                if (data[row].nums.contains(num)) streak = 0 else streak++
                distMiss[row][num] = streak
            }
        }
    }

    /**
     * True for a pair or a triple among exactly three digits. Example: [3,3,5] has 2 distinct
     * values, so it is true; [3,4,5] has 3, so it is false. A list of any other size is never
     * special.
     */
    private fun isSpecialPattern(nums: List<Int>): Boolean {
        if (nums.size != 3) return false
        // distinct() collapses repeats, so a size of 1 (triple) or 2 (pair) both pass.
        return nums.distinct().size <= 2
    }

    // ── 连续同号标记（用于单栏标红）────────────────────────────────────────
    // consecutiveRed[zone][row]：位置栏 zone 第 row 行是否在"连续3期或以上"序列中
    // 规则：同一列（位置栏）上，同一号码连续出现 >= 3 期，该序列所有期数全部标红
    // 连续段指相邻 row 号码相同
    private val consecutiveRed = Array(3) { BooleanArray(data.size) }

    /**
     * Declared after consecutiveRed on purpose: the array must exist before this init block writes
     * into it.
     */
    init {
        computeConsecutiveRed()
    }

    /**
     * Walks each position column once, tracking the start and digit of the current run, and marks
     * every row of a run once the run ends.
     */
    private fun computeConsecutiveRed() {
        for (zone in 0 until 3) {
            // With no rows there is no first digit to start a run from, so each column is skipped
            // and all flags stay false.
            if (data.isEmpty()) continue
            var segStart = 0
            var segNum   = data[0].nums.getOrElse(zone) { -1 }
            // Runs one step past the last row, where curNum is the sentinel -2. That forces the
            // final run to be closed and checked; without it a run reaching the last row would
            // never be marked.
            for (i in 1..data.size) {
                val curNum = if (i < data.size) data[i].nums.getOrElse(zone) { -1 } else -2
                // Example for column values 7,7,7,2: at i = 3 the 2 differs from 7, len = 3 - 0 =
                // 3, so rows 0-2 are flagged, and a new run starts at row 3 with digit 2.
                if (curNum != segNum) {
                    // 段结束：segStart..(i-1)
                    val len = i - segStart
                    // Runs of the -1 placeholder for missing positions are excluded by the 0..9
                    // check, so only real digits can turn red.
                    if (len >= 3 && segNum >= 0 && segNum <= 9) {
                        for (r in segStart until i) consecutiveRed[zone][r] = true
                    }
                    segStart = i
                    segNum   = curNum
                }
            }
        }
    }

    // 热冷行：共2行（热号行、冷号行）

    override fun getItemCount() = data.size + 2

    // ══════════════════════════════════════════════════════════════
    // ViewHolder
    // ══════════════════════════════════════════════════════════════
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * All views are looked up once per holder; onCreateViewHolder has already sized and styled
         * them before this constructor runs.
         */
        val tvIssue: TextView    = view.findViewById(R.id.tvIssueNo)
        // 3个位置数字
        val tvNum1: TextView     = view.findViewById(R.id.tvNum1)
        val tvNum2: TextView     = view.findViewById(R.id.tvNum2)
        val tvNum3: TextView     = view.findViewById(R.id.tvNum3)
        // 4个网格（第1/2/3位 + 组选）
        val gridLayouts: Array<android.widget.LinearLayout> = arrayOf(
            view.findViewById(R.id.layout1),
            view.findViewById(R.id.layout2),
            view.findViewById(R.id.layout3),
            view.findViewById(R.id.layoutZuXuan)
        )
        /**
         * Fixed-size text columns after the grids; each gets weight 2 against weight 10 for each
         * grid.
         */
        val tvSum: TextView      = view.findViewById(R.id.tvSum)
        val tvSpan: TextView     = view.findViewById(R.id.tvSpan)
        val tvBigSmall: TextView = view.findViewById(R.id.tvBigSmall)
        val tvOddEven: TextView  = view.findViewById(R.id.tvOddEven)
    }

    // ══════════════════════════════════════════════════════════════
    // onCreateViewHolder
    // ══════════════════════════════════════════════════════════════
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false, so the RecyclerView attaches the row itself; the layout params
        // are then replaced to force every row to exactly rowHeightPx.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_fc3d_style3, parent, false)
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx
        )
        // The parent context is needed to create the grid cell TextViews below.
        val ctx = parent.context

        // 期号列
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).also { it.width = issueColumnWidthPx; it.weight = 0f }
            // Font padding and view padding are removed on every text view, so text centres within
            // the fixed row height instead of being pushed by font metrics.
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        // 3个位置数字
        listOf<Int>(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3).forEach { id ->
            view.findViewById<TextView>(id).apply {
                gravity = Gravity.CENTER
                maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0,0,0,0)
                background = borderBg(Color.WHITE)
            }
        }

        // 4个网格栏（10格×4）
        // 列0/1/2=第1/2/3位栏，列3=组选
        listOf(R.id.layout1,R.id.layout2,R.id.layout3,R.id.layoutZuXuan)
            .forEachIndexed { idx, layoutId ->
                val ll = view.findViewById<LinearLayout>(layoutId)
                (ll.layoutParams as LinearLayout.LayoutParams).also { it.width = 0; it.weight = 10f }
                // Clears any children the layout file defines, so exactly ten cells exist and
                // getChildAt(num) in the bind methods addresses digit num.
                ll.removeAllViews()
                // idx 0-3 matches ZONE_BG_COLORS[0..3]; the bind methods later replace these
                // backgrounds per row.
                val bgColor = ZONE_BG_COLORS[idx]
                // Each cell has weight 1 inside a layout of weight 10, so the ten digits split the
                // grid width evenly.
                repeat(10) { ll.addView(createCell(ctx, bgColor)) }
            }

        // 独立和值/跨度：初始背景为 ZONE_BG_COLORS[4]/[5]
        view.findViewById<TextView>(R.id.tvSum).apply {
            (layoutParams as LinearLayout.LayoutParams).also { it.width = 0; it.weight = 2f }
            gravity = Gravity.CENTER
            maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0,0,0,0)
            background = borderBg(ZONE_BG_COLORS[4])
            // Auto-size lets sum text from 6px up to 72% of the row height (at least 8px) shrink
            // to fit the narrow column, in 1px steps.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1,
                TypedValue.COMPLEX_UNIT_PX
            )
        }
        view.findViewById<TextView>(R.id.tvSpan).apply {
            (layoutParams as LinearLayout.LayoutParams).also { it.width = 0; it.weight = 2f }
            gravity = Gravity.CENTER
            maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0,0,0,0)
            background = borderBg(ZONE_BG_COLORS[5])
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1,
                TypedValue.COMPLEX_UNIT_PX
            )
        }
        // 大小比
        view.findViewById<TextView>(R.id.tvBigSmall).apply {
            (layoutParams as LinearLayout.LayoutParams).also { it.width = 0; it.weight = 2f }
            // Same sizing as the sum column; ratio strings such as "2:1" are longer than one digit
            // and rely on auto-size to fit.
            gravity = Gravity.CENTER
            maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0,0,0,0)
            background = borderBg(Color.WHITE)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1,
                TypedValue.COMPLEX_UNIT_PX
            )
        }
        // 奇偶比
        view.findViewById<TextView>(R.id.tvOddEven).apply {
            (layoutParams as LinearLayout.LayoutParams).also { it.width = 0; it.weight = 2f }
            gravity = Gravity.CENTER
            maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0,0,0,0)
            background = borderBg(Color.WHITE)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1,
                TypedValue.COMPLEX_UNIT_PX
            )
        }

        // All structural setup is done here once, so binding only changes content and colours.
        return ViewHolder(view)
    }

    /**
     * A zero width with weight 1 gives each of the ten cells an equal share of the grid width, and
     * MATCH_PARENT gives it the full row height.
     */
    private fun createCell(ctx: Context, bg: Int): TextView = TextView(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
        includeFontPadding = false; setPadding(0,0,0,0)
        background = borderBg(bg)
    }

    /**
     * A new drawable is created on every call, so a cell never shares a mutable background with
     * another cell.
     */
    private fun borderBg(bg: Int) = GradientDrawable().apply { setColor(bg); setStroke(1, colorGrid) }

    /**
     * Used only for group-select digits that occur more than once in a draw; it has no stroke, so
     * the oval replaces the cell border.
     */
    private fun duplicateCircleBg() = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(colorDuplicateBg)
    }

    // ══════════════════════════════════════════════════════════════
    // onBindViewHolder
    // ══════════════════════════════════════════════════════════════
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions 0..data.size-1 are draws, data.size is the hot row, and data.size+1 is the
        // cold row, which matches getItemCount.
        when {
            position < data.size -> bindData(holder, data[position], position)
            position == data.size -> bindHotCold(holder, true)
            else -> bindHotCold(holder, false)
        }
    }

    /**
     * Every view is fully rewritten here, because the holder may last have shown a hot/cold row
     * with different sizes, colours and backgrounds.
     */
    private fun bindData(holder: ViewHolder, item: FC3DItem, rowIdx: Int) {
        // The issue number is drawn one dp smaller than cell text, with a floor of 6px.
        val density    = holder.itemView.context.resources.displayMetrics.density
        val dataTextPx = (cellTextSizePx - density * 1f).coerceAtLeast(6f)
        // ── 期号列：固定白色背景 + 灰色边框 ──
        holder.tvIssue.apply {
            // Shows the last two characters without leading zeros. Example: an issue ending "05"
            // shows "5", and one ending "00" trims to empty and falls back to "0".
            text = item.issue.takeLast(2).trimStart('0').ifEmpty { "0" }
            // The hot/cold binding sets this view's size, colour and text, so they are reset here
            // on every data bind.
            setTextColor(Color.parseColor("#333333"))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dataTextPx); setTypeface(null, Typeface.NORMAL)
            setBackgroundColor(Color.WHITE)
            // The border is drawn as a transparent foreground stroke, so the solid white
            // background can be set on its own without a drawable.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // ── 3个位置数字：对子/豹子或连续3期同号标红 ──
        val isSpecial = isSpecialPattern(item.nums)
        // A missing digit shows as 0 in these cells, while the grids below treat it as -1 and show
        // no hit for it.
        val numViews  = arrayOf(holder.tvNum1, holder.tvNum2, holder.tvNum3)
        for (i in 0..2) {
            val n        = item.nums.getOrElse(i) { 0 }
            // consecutiveRed is indexed by list position, so rowIdx must be the adapter position
            // of this item.
            val isRepeat = consecutiveRed[i][rowIdx]
            val shouldRed = isSpecial || isRepeat
            numViews[i].apply {
                text      = n.toString()
                setTextColor(if (shouldRed) Color.parseColor("#D32F2F") else Color.parseColor("#333333"))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx); setTypeface(null, Typeface.BOLD)
                background = borderBg(Color.WHITE)
            }
        }

        // ── 大小比 ──
        val big = item.nums.count { it in 5..9 }
        // Big is 5..9 and the rest counts as small. Example: [2,7,9] gives "2:1".
        val big_small = "$big:${item.nums.size - big}"
        // Auto-size was configured once in onCreateViewHolder, so only text, colour and background
        // are set here.
        holder.tvBigSmall.apply { text = big_small; setTextColor(Color.parseColor("#6D4C41")); setTypeface(null, Typeface.BOLD)
            background = borderBg(Color.WHITE) }

        // ── 奇偶比 ──
        val odd = item.nums.count { it % 2 == 1 }
        // Odd count against the rest. Example: [2,7,9] gives "2:1".
        holder.tvOddEven.apply { text = "$odd:${item.nums.size - odd}"; setTextColor(Color.parseColor("#1565C0")); setTypeface(null, Typeface.BOLD)
            background = borderBg(Color.WHITE) }

        // ── 遍历4个网格栏 ──────────────────────────────────────
        // nums 频次统计（用于组选重复号码判断）
        val nf = IntArray(10)
        // Counts how often each digit occurs in this draw; values outside 0..9 are ignored so the
        // array index stays in range.
        for (n in item.nums) if (n in 0..9) nf[n]++
        val selectedSet = item.nums.filter { it in 0..9 }.toSet()

        // part 0-2 are the position grids, and part 3 is the group-select grid, which marks every
        // digit present in any position.
        for (part in 0..3) {
            val zoneC = ZONE_COLORS[part]
            // Grid cells are recycled, so every branch below sets text, tag and background again.
            val ll    = holder.gridLayouts[part]
            repeat(10) { num ->
                val tv = ll.getChildAt(num) as? TextView ?: return@repeat
                // Only the digit-0 cell gets the dark left strip, drawing one separator line at
                // the left edge of each grid.
                val zebraL = num == 0

                // 前3栏用 ZEBRA_BG（奇偶行区分），组选栏用 ZONE_BG_COLORS 固定底色
                val zebraBg = if (part in 0..2) ZEBRA_BG[part][rowIdx % 2] else ZONE_BG_COLORS[part]

                when (part) {
                    0, 1, 2 -> {
                        // A cell hits when its digit equals the draw's digit at this position; a
                        // missing position reads -1 and hits nothing.
                        val hot = (item.nums.getOrElse(part){-1}) == num
                        if (hot) {
                            applyGridText(tv, num.toString(), zoneC)
                            // The tag is set to "hit" on every cell showing a drawn digit and
                            // cleared on every other cell, so it always reflects this row's
                            // content.
                            tv.tag = "hit"
                            // 命中格：背景用 zebra 色（奇偶行区分）
                            tv.background = cellBg(zebraBg, zebraL)
                        } else {
                            // 当前位置栏的遗漏值
                            val miss = if (showMissCount) posMiss[part][rowIdx][num] else 0
                            // A zero miss with the flag on cannot reach here, because a zero means
                            // the digit hit. With the flag off, miss is forced to 0, so unhit
                            // cells are cleared.
                            if (miss > 0) {
                                applyMissText(tv, miss.toString(), colorMissPos)
                            } else {
                                clearCell(tv)
                            }
                            tv.tag = null
                            tv.background = cellBg(zebraBg, zebraL)
                        }
                    }
                    // Group-select cells reflect the whole draw rather than one position.
                    3 -> {
                        // 组选区：重复出现的号码（>1）→ 白字红圆底；其余用栏底色
                        val inSel = num in selectedSet
                        if (inSel) {
                            // Example: nums [3,3,5] give nf[3] = 2, so cell 3 becomes a red oval
                            // with white text, and cell 5 shows in the zone colour.
                            val dupCount = nf[num]
                            if (dupCount > 1) {
                                applyGridText(tv, num.toString(), colorDuplicateText)
                                tv.tag = "hit"
                                tv.background = duplicateCircleBg()
                            } else {
                                applyGridText(tv, num.toString(), zoneC)
                                tv.tag = "hit"
                                // Unlike the position grids, part 3 takes its fill from
                                // ZONE_BG_COLORS[3], so all rows share one colour here.
                                tv.background = cellBg(zebraBg, zebraL)
                            }
                        } else {
                            // 未命中格：遗漏值 > 0 时显示组选遗漏（distMiss）
                            val miss = if (showMissCount) distMiss[rowIdx][num] else 0
                            // A zero distMiss for a digit absent from the draw does not occur when
                            // the flag is on; with the flag off, miss is forced to 0 and the cell
                            // is cleared.
                            if (miss > 0) {
                                applyMissText(tv, miss.toString(), colorMissDist)
                            } else {
                                clearCell(tv)
                            }
                            tv.tag = null
                            tv.background = cellBg(zebraBg, zebraL)
                        }
                    }
                }
            }
        }

        // ── 和值 ──
        val sum = item.nums.sum()
        // The sum of an empty list is 0. Example: [2,7,9] gives 18.
        holder.tvSum.apply { text = sum.toString(); setTextColor(ZONE_COLORS[4]); setTypeface(null, Typeface.BOLD)
            // darkLeft draws a 1px dark strip on the left edge, separating sum and span from the
            // grids.
            background = cellBg(Color.WHITE, darkLeft = true) }

        // ── 跨度 ──
        val spanVal = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)
        // Span is max minus min, and 0 when nums is empty. Example: [2,7,9] gives 9 - 2 = 7.
        holder.tvSpan.apply { text = spanVal.toString(); setTextColor(ZONE_COLORS[5]); setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, darkLeft = true) }
    }

    // ══════════════════════════════════════════════════════════════
    // 热冷行
    // ══════════════════════════════════════════════════════════════
    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        // The hot and cold rows share a pale separator colour in the issue column; only the label
        // text colour and the fill of hit cells differ.
        val sepBg    = Color.parseColor("#FFF8E1")
        val labelBg  = if (isHot) colorHotBg else colorColdBg
        val labelTc  = if (isHot) colorHotLbl  else colorColdLbl

        // ── 期号列：浅黄背景 + 灰色边框 ──
        holder.tvIssue.apply {
            // This overrides the smaller data-row text size with the full cell size for the
            // single-character label.
            text = if (isHot) "热" else "冷"; setTextColor(labelTc); setTypeface(null, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            setBackgroundColor(sepBg)
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // ── 位置数字 / 大小比 / 奇偶比：热冷行不显示 ──
        for (tv in arrayOf(holder.tvNum1, holder.tvNum2, holder.tvNum3, holder.tvBigSmall, holder.tvOddEven)) {
            // Only the text is cleared; the colours and backgrounds from a previous data bind
            // remain but have nothing to show.
            tv.text = ""
        }

        // ── 4个网格栏（10格×4）──────────────────────────────────
        for (part in 0..3) {
            val ll     = holder.gridLayouts[part]
            // The fill for zero-count cells is read from FC3DStyle4Adapter's companion, not from
            // this adapter's ZONE_BG_COLORS.
            val zoneBg = FC3DStyle4Adapter.Companion.ZONE_BG_COLORS[part]
            repeat(10) { num ->
                val tv = ll.getChildAt(num) as? TextView ?: return@repeat
                val zebraL = num == 0
                // For each part, the count for digit num is taken from the hot or cold array of
                // that part; part 3 reads the group-select arrays.
                val cnt = when (part) {
                    0, 1, 2 -> (if (isHot) hotCold.hotPos[part] else hotCold.coldPos[part])[num]
                    3       -> (if (isHot) hotCold.hotZuXuan else hotCold.coldZuXuan)[num]
                    else    -> 0
                }
                // A positive count is shown in white on the orange (hot) or blue (cold) fill; zero
                // is written explicitly as "0" on the grid fill.
                if (cnt > 0) {
                    // 热/冷号命中格：白字 + 橙/蓝底
                    applyHotColdGridText(tv, cnt.toString(), colorSpecial)
                    // Hot/cold cells always clear the tag, so a recycled holder never keeps "hit"
                    // from a data row.
                    tv.tag = null
                    tv.background = cellBg(labelBg, zebraL)
                } else {
                    // 未命中格：显示 "0" + zone 颜色背景
                    applyHotColdGridText(tv, "0", colorColdBg)
                    tv.tag = null
                    tv.background = cellBg(zoneBg, zebraL)
                }
            }
        }

        // ── 独立和值（白字 + 背景）──────────────────────────────
        val hcSum = if (isHot) hotCold.hotSum else hotCold.coldSum
        // The sum and span use borderBg rather than cellBg, so these rows have no dark left
        // separator here.
        holder.tvSum.apply { text = hcSum.toString(); setTextColor(colorSpecial); setTypeface(null, Typeface.BOLD)
            background = borderBg(labelBg) }

        // ── 独立跨度（白字 + 背景）──────────────────────────────
        val hcSpan = if (isHot) hotCold.hotSpan else hotCold.coldSpan
        holder.tvSpan.apply { text = hcSpan.toString(); setTextColor(colorSpecial); setTypeface(null, Typeface.BOLD)
            background = borderBg(labelBg) }
    }

    // ── 网格文字（统一横向缩放）────────────────────────────
    private fun applyGridText(tv: TextView, text: String, tc: Int) {
        // The scale is reset to 1 before the new size and text are applied, then set to the shared
        // uniformScaleX, so all grid digits share one width.
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(tc)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    // ── 热/冷号网格文字：文本宽度超出格宽 86% 时横向压缩 ──
    private fun applyHotColdGridText(tv: TextView, text: String, tc: Int) {
        tv.textScaleX = 1f
        // Counts of two or more characters drop to 72% of the cell size (at least 6px) before any
        // horizontal squeeze is applied.
        val textPx = if (text.length >= 2) {
            (cellTextSizePx * 0.72f).coerceAtLeast(6f)
        } else {
            cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
        tv.text = text
        tv.setTextColor(tc)
        tv.setTypeface(null, Typeface.BOLD)

        // A separate Paint with the same size and bold typeface estimates the drawn width, because
        // the TextView may not have been measured yet.
        val measurePaint = Paint().apply {
            this.textSize = textPx
            typeface = Typeface.DEFAULT_BOLD
        }
        val textWidth = measurePaint.measureText(text)
        val maxWidth = cellWidthPx * 0.86f
        // Squeezes only when the text is wider than 86% of the cell. Example: with cellWidthPx 30
        // the limit is 25.8, so text measuring 30 gets scale 25.8/30 = 0.86. The textWidth > 0
        // check keeps the division away from zero.
        tv.textScaleX = if (textWidth > maxWidth && textWidth > 0f) {
            maxWidth / textWidth
        } else {
            1f
        }
    }

    // ── 未命中格：显示遗漏期数（按位数缩小字号）─────────
    private fun applyMissText(tv: TextView, text: String, tc: Int) {
        // Longer miss counts get a smaller fraction of the cell text size. Example: "12" at
        // cellTextSizePx 20 gives 20*0.45 = 9px, and the 6px floor applies below that.
        val scale = when (text.length) {
            1 -> 0.55f
            2 -> 0.45f
            3 -> 0.36f
            else -> 0.30f
        }
        val textPx = (cellTextSizePx * scale).coerceAtLeast(6f)
        // 遗漏值统一用系统默认字体，不加粗，颜色已足够区分
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
        tv.text = text
        tv.setTextColor(tc)
        tv.setTypeface(null, Typeface.NORMAL)
        // The Paint is measured with its default typeface, matching the normal weight set just
        // above.
        val measurePaint = Paint().apply { this.textSize = textPx }
        val textWidth = measurePaint.measureText(text)
        // The limit here is 85% of the cell width, against 86% for hot/cold text. Wider text is
        // compressed by maxWidth/textWidth, in the same way as applyHotColdGridText.
        val maxWidth = cellWidthPx * 0.85f
        tv.textScaleX = if (textWidth > maxWidth && textWidth > 0f) {
            maxWidth / textWidth
        } else 1f
    }

    /**
     * Resets the scale and typeface along with the text, so a later digit or count is not drawn
     * with a previous row's squeeze or weight.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    // ── 背景Drawable（darkLeft：左侧加 1px 深色分隔线）──────────
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        // The fill layer keeps the normal grey stroke on all sides; without darkLeft it is the
        // whole background.
        val fillD = GradientDrawable().apply { setColor(fill); setStroke(1, colorGrid) }
        if (!darkLeft) return fillD
        val darkD = GradientDrawable().apply { setColor(colorGridDark) }
        // The dark layer covers the whole cell, and the fill is inset by 1px on the left only, so
        // exactly a 1px dark strip shows on that side.
        return LayerDrawable(arrayOf(darkD, fillD)).apply {
            setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
        }
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // post defers the callback until the RecyclerView has finished attaching, so onDataChanged
        // runs after the adapter is connected; the log records the total item count, including the
        // two hot/cold rows.
        rv.post { onDataChanged(); Log.d(TAG, "✅ attached, items=$itemCount") }
    }
}
