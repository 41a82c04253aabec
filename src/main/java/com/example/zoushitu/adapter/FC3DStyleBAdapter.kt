/*
 * Renders a RecyclerView trend table with one row per draw in data, plus two trailing summary rows
 * for hot and cold scores. onCreateViewHolder builds a fixed row skeleton: an issue column, prize,
 * sum and span cells, a 10-cell distribution strip and three 10-cell position strips.
 * onBindViewHolder then sends each position either to bindData or to bindHotCold. When
 * showMissCount is set, the init block fills the posMiss and distMiss tables once, and bindData
 * reads them by row index. Every bind path rewrites text, colour, typeface, scale and background
 * on each cell, so recycled holders keep no state from an earlier row.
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
import com.example.zoushitu.activity.FC3DStyle2Activity
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.FC3DItem

/**
 * data is read by index for both binding and miss counting, so its order sets the direction in
 * which miss counts grow. onDataChanged runs once, after the adapter is attached.
 */
class FC3DStyleBAdapter(
    private val data: List<FC3DItem>,
    private val hotCold: FC3DStyle2Activity.HotColdNumbers,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<FC3DStyleBAdapter.ViewHolder>() {

    private val colorGrid       = Color.parseColor("#CCCCCC")
    private val colorGridDark   = Color.parseColor("#333333")
    private val colorHotBg      = Color.parseColor("#FF6D00")
    private val colorColdBg     = Color.parseColor("#0288D1")
    private val colorHotLbl     = Color.parseColor("#D32F2F")
    private val colorColdLbl    = Color.parseColor("#1976D2")
    private val colorMissPos = Color.parseColor("#BBBBBB")
    private val colorMissDist = Color.parseColor("#CCCCCC")
    /**
     * Horizontal text scale shared by all big digits in grid cells. It is computed once in init so
     * that every digit renders at the same stretch.
     */
    private val uniformScaleX: Float

    /**
     * Always allocated, but filled only when showMissCount is true. It is declared above init, so
     * Kotlin initialises it before computeMissCounts writes into it. Moving it below the init
     * block would leave it null at that point.
     */
    private val posMiss = Array(3) { Array(data.size) { IntArray(10) } }  // posMiss[pos][row][digit]
    /**
     * Same ownership rule as posMiss, but a digit counts as present when it appears in any
     * position of the row.
     */
    private val distMiss = Array(data.size) { IntArray(10) }  // distMiss[row][digit]
    companion object {
        private const val TAG = "FC3DStyleBAdapter"
        val COLOR_DIST    = Color.parseColor("#388E3C")
        val COLOR_DIST_BG = Color.parseColor("#E8F5E9")
        /**
         * Indexed by position 0..2, matching layout1..layout3 in both bind paths. ZONE_BG_COLORS
         * follows the same index.
         */
        val ZONE_COLORS   = arrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#7B1FA2")
        )
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#E3F2FD"),
            Color.parseColor("#F3E5F5")
        )
        val COLOR_SPECIAL     = Color.parseColor("#D32F2F")
        val COLOR_SPECIAL_DARK = Color.parseColor("#B71C1C")
        val COLOR_SUM  = Color.parseColor("#FF6D00")
        val COLOR_SPAN = Color.parseColor("#00796B")
        val COLOR_SUM_BG  = Color.parseColor("#FFF3E0")
        val COLOR_SPAN_BG = Color.parseColor("#E0F2F1")
    }

    /**
     * Looks each view up once per inflated row. Cell strips are reached later through getChildAt,
     * not through ids.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView      = view.findViewById(R.id.tvIssueNo)
        val tvPrizeNum: TextView   = view.findViewById(R.id.tvPrizeNum)
        val tvSum: TextView        = view.findViewById(R.id.tvSum)
        val tvSpan: TextView       = view.findViewById(R.id.tvSpan)
        val layoutDist: LinearLayout = view.findViewById(R.id.layoutDist)
        val layout1: LinearLayout  = view.findViewById(R.id.layout1)
        val layout2: LinearLayout  = view.findViewById(R.id.layout2)
        val layout3: LinearLayout  = view.findViewById(R.id.layout3)
    }

    /**
     * Runs after all property initialisers above it, in source order.
     */
    init {
        // ✅ 用 0.95 宽度计算统一 scaleX
        val p = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val bigest = "0"
        val w = p.measureText(bigest)
        // Scales the bold "0" glyph to fill 95% of a cell. For example, cellWidthPx 20 with a
        // measured width of 10 gives 1.9. A measured width of 40 gives 0.475. The clamp keeps the
        // result in 0.3..2.0.
        uniformScaleX = (cellWidthPx * 0.95f / w).coerceIn(0.3f, 2.0f)

        // The miss tables are not computed when the counts are hidden. bindData then treats every
        // miss as 0 and never reads them.
        if (showMissCount) {
            computeMissCounts()
        }
    }

    /**
     * For each digit, walks the rows in data order. The counter resets to 0 on a row that contains
     * the digit and otherwise grows by one per row. Example, digit 5 at position 0 with rows
     * starting 5, 1, 2 gives 0, 1, 2. Rows before the digit's first appearance count up from 1.
     */
    private fun computeMissCounts() {
        // 位置遗漏
        for (pos in 0..2) {
            for (digit in 0..9) {
                var miss = 0
                for (row in 0 until data.size) {
                    // getOrNull lets a row with fewer than three numbers count as a miss for the
                    // absent position instead of throwing.
                    if (data[row].nums.getOrNull(pos) == digit) {
                        miss = 0
                    } else {
                        miss++
                    }
                    posMiss[pos][row][digit] = miss
                }
            }
        }
        // 定位胆遗漏
        for (digit in 0..9) {
            var miss = 0
            for (row in 0 until data.size) {
                // contains checks all positions at once, so a digit drawn twice in a row still
                // resets the count just once.
                if (data[row].nums.contains(digit)) {
                    miss = 0
                } else {
                    miss++
                }
                distMiss[row][digit] = miss
            }
        }
    }
    /**
     * The two extra positions after the data rows are the hot row and then the cold row.
     */
    override fun getItemCount() = data.size + 2

    /**
     * Only one view type exists, so data rows and hot/cold rows share this skeleton. The bind
     * methods must fully restyle it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_fc3d_style_b, parent, false)

        // 行高
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )

        // 期号列：固定宽度，内容居中
        val tvIssue = view.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssue.layoutParams as LinearLayout.LayoutParams).apply {
            // The issue column is fixed in pixels. The remaining width is split by weight: prize
            // 4, sum 2, span 2, and 10 for each of the four strips, 48 shares in total.
            width = issueColumnWidthPx; weight = 0f
        }

        // Font padding and view padding are cleared so that text centres inside the short fixed
        // row height.
        tvIssue.setIncludeFontPadding(false)
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = Gravity.CENTER

        // 开奖号：填满剩余空间，自适应字号
        view.findViewById<TextView>(R.id.tvPrizeNum).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 4f }
            gravity = Gravity.CENTER
            maxLines = 1; isSingleLine = true
            setIncludeFontPadding(false); setPadding(0, 0, 0, 0)
            background = borderBg(Color.WHITE)
            // Lets the prize text shrink in 1px steps from a cap of 72% of the row height down to
            // 6px. For example, rowHeightPx 40 gives a cap of 28. The bind code never sets a size
            // here, so auto-size alone controls it.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8),
                1, TypedValue.COMPLEX_UNIT_PX)
        }

        // 和值
        view.findViewById<TextView>(R.id.tvSum).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 2f }
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            setIncludeFontPadding(false); setPadding(0, 0, 0, 0)
            background = borderBg(FC3DStyleBAdapter.COLOR_SUM_BG)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8),
                1, TypedValue.COMPLEX_UNIT_PX)
        }// 跨度
        view.findViewById<TextView>(R.id.tvSpan).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 2f }
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            setIncludeFontPadding(false); setPadding(0, 0, 0, 0)
            background = borderBg(FC3DStyleBAdapter.COLOR_SPAN_BG)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8),
                1, TypedValue.COMPLEX_UNIT_PX)
        }

        val ctx = parent.context

        // 定位胆（10格）
        view.findViewById<LinearLayout>(R.id.layoutDist).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 10f }
            // Clearing first guarantees exactly ten children. Binding maps digit d to
            // getChildAt(d) and skips any child that is not a TextView.
            removeAllViews()

            repeat(10) {
                addView(createCell(ctx, FC3DStyleBAdapter.COLOR_DIST_BG))
            }
        }

        // 位置胆1~3（各10格）
        listOf(
            R.id.layout1 to 0,
            R.id.layout2 to 1,
            R.id.layout3 to 2
        ).forEach { (id, zone) ->
            view.findViewById<LinearLayout>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 10f }
                // The same rule applies to each position strip, whose child index is also the
                // digit shown.
                removeAllViews()
                repeat(10) {
                    addView(createCell(ctx, FC3DStyleBAdapter.ZONE_BG_COLORS[zone]))
                }
            }
        }

        return ViewHolder(view)
    }

    // ── 构建一个格子（weight=1均分，内容居中） ────────────────
    private fun createCell(ctx: Context, bg: Int): TextView =
        TextView(ctx).apply {
            // Zero width with weight 1 splits the strip width evenly across its ten cells.
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER                              // 内容居中
            maxLines = 1; isSingleLine = true
            setIncludeFontPadding(false); setPadding(0, 0, 0, 0)
            background = borderBg(bg)
        }

    // ── 边框背景 ─────────────────────────────────────────────
    private fun borderBg(bg: Int): GradientDrawable =
        GradientDrawable().apply {
            // Gives a solid fill with a 1px grey border. The prize, sum and span cells start with
            // it; bind later replaces it with cellBg or, for hot/cold rows, borderBg again.
            setColor(bg)
            setStroke(1, Color.parseColor("#CCCCCC"))           // 四周细灰线
        }

    // ── onBindViewHolder ─────────────────────────────────────
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions below data.size are draw rows. data.size is the hot row, and data.size + 1 is
        // the cold row.
        when {
            position < data.size  -> bindData(holder, data[position], position)
            position == data.size -> bindHotCold(holder, isHot = true)
            else                  -> bindHotCold(holder, isHot = false)
        }
    }

    // ── 普通期号行 ───────────────────────────────────────────
    private fun bindData(
        holder: ViewHolder,
        item: FC3DItem,
        rowIdx: Int
    ) {
        // Draw-row issue text is 1dp smaller than the base cell size, with a 6px floor. For
        // example, base 30px at density 3 gives 27px.
        val density = holder.itemView.context.resources.displayMetrics.density
        val fitSize = (cellTextSizePx - density * 1f).coerceAtLeast(6f)

        // Out-of-range values are dropped, so they never light a distribution cell.
        val hitNums = item.nums.filter { it in 0..9 }.toSet()

        // ✅ 出现2次或以上才算 special
        val cntMap = mutableMapOf<Int, Int>()
        item.nums.filter { it in 0..9 }.forEach { n ->
            cntMap[n] = (cntMap[n] ?: 0) + 1
        }
        // Keeps the digits that appear two or more times. Example, 8 8 2 gives hits {8, 2} and
        // special {8}.
        val specialNums = cntMap.filter { it.value >= 2 }.keys

        val hasSpecial = specialNums.isNotEmpty()

        // ── 期号 ──────────────────────────────────────────────
        val issueText = item.issue.takeLast(2).trimStart('0').ifEmpty { "0" }

        // Shows the last two characters of the issue with leading zeros removed. "05" becomes "5",
        // and "00" becomes "0" through ifEmpty.
        holder.tvIssue.apply {
            text = issueText
            setTextColor(Color.parseColor("#333333"))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fitSize)
            setTypeface(null, Typeface.NORMAL)
            setBackgroundColor(Color.WHITE)
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // ── 开奖号（红字，specialNums 如 882 那种）────────────
        holder.tvPrizeNum.apply {
            // Both branches below set bold and the same background. A repeated digit only changes
            // the text colour.
            text = item.nums.joinToString(" ")

            if (hasSpecial) {
                // ✅ 有出现2次+：红字
                setTextColor(FC3DStyleBAdapter.COLOR_SPECIAL)
                setTypeface(null, Typeface.BOLD)
                background = cellBg(Color.WHITE, darkLeftBorder = true)
            } else {
                // ✅ 全都是单号（012）：黑字 + 粗体
                setTextColor(Color.parseColor("#333333"))
                setTypeface(null, Typeface.BOLD)
                background = cellBg(Color.WHITE, darkLeftBorder = true)
            }
        }

        // ── 和值 ──────────────────────────────────────────────
        holder.tvSum.apply {
            // Sum and span use all numbers, unfiltered. An empty list gives a sum of 0.
            text = item.nums.sum().toString()
            setTextColor(FC3DStyleBAdapter.COLOR_SUM)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(FC3DStyleBAdapter.COLOR_SUM_BG, darkLeftBorder = true)
        }

        // ✅ 跨度
        holder.tvSpan.apply {
            // An empty list falls back to 0 for both max and min, so the span is 0.
            val span = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)
            text = span.toString()
            setTextColor(FC3DStyleBAdapter.COLOR_SPAN)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(FC3DStyleBAdapter.COLOR_SPAN_BG, darkLeftBorder = true)
        }

        // ── 定位胆（10格） ─────────────────────────────────────
        for (d in 0 until 10) {
            // Only the first cell of each strip gets the dark left edge that separates strips.
            val cell = holder.layoutDist.getChildAt(d) as? TextView ?: continue
            val darkLeft = (d == 0)

            // A repeated digit gets the circle highlight. A single hit shows a plain digit. A
            // non-hit shows its miss count, or blank when the count is 0 or hidden.
            if (d in hitNums) {
                if (d in specialNums) {
                    // ✅ 真正“出现2次+”的定位胆红底（必须显示）
                    applyCircleHighlight(
                        tv = cell,
                        digit = d,
                        circleColor = FC3DStyleBAdapter.COLOR_SPECIAL,
                        zoneBg = FC3DStyleBAdapter.COLOR_DIST_BG,
                        darkLeft = darkLeft
                    )
                } else {
                    // ✅ 普通定位胆（有些 012 里某些位置也算“中奖号”，不能空白）
                    applyGridText(cell, d.toString(), COLOR_DIST)   // 绿色数字
                    cell.background = cellBg(FC3DStyleBAdapter.COLOR_DIST_BG, darkLeftBorder = darkLeft)
                }
            } else {
                // The miss table is indexed with rowIdx, which equals the adapter position for
                // data rows.
                val miss = if (showMissCount) distMiss[rowIdx][d] else 0
                if (miss > 0) applyMissText(cell, miss.toString(), colorMissDist) else clearCell(cell)
                cell.background = cellBg(FC3DStyleBAdapter.COLOR_DIST_BG, darkLeftBorder = darkLeft)
            }
            // The tag is reset on every path because holders are recycled from rows that may have
            // set "hit".
            cell.tag = null
        }

        // ✅ 位置胆(3行×10格) 数字
        listOf(holder.layout1, holder.layout2, holder.layout3).forEachIndexed { pos, layout ->
            val bgColor = FC3DStyleBAdapter.ZONE_BG_COLORS[pos]
            val txColor = FC3DStyleBAdapter.ZONE_COLORS[pos]
            // Missing positions give -1, which matches no digit, so the whole strip shows misses.
            val hitDigit = item.nums.getOrNull(pos) ?: -1

            for (d in 0 until 10) {
                val cell = layout.getChildAt(d) as? TextView ?: continue
                val darkLeft = (d == 0)

                // Exactly one cell per strip can match, the digit drawn at that position.
                if (d == hitDigit) {
                    // 中奖位置：显示大号数字
                    applyGridText(cell, d.toString(), txColor)
                    cell.tag = "hit"
                    cell.background = cellBg(bgColor, darkLeftBorder = darkLeft)
                } else {
                    // A miss count of 0 only happens on the hit digit, which is handled above, so
                    // visible non-hit cells show counts of 1 or more.
                    val miss = if (showMissCount) posMiss[pos][rowIdx][d] else 0
                    if (miss > 0) applyMissText(cell, miss.toString(), colorMissPos) else clearCell(cell)
                    cell.tag = null
                    cell.background = cellBg(bgColor, darkLeftBorder = darkLeft)
                }
            }
        }
    }

    // ── 热点行 / 冷点行 ──────────────────────────────────────
    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        // Hot and cold rows share this method; isHot only selects the colours, the label and which
        // score arrays are read.
        val laneBorder = Color.parseColor("#FFF8E1")   // 期号列底色
        val bgColor = if (isHot) colorHotBg else colorColdBg
        val lblColor = if (isHot) colorHotLbl  else colorColdLbl

        // ── 期号列：热/冷文字 ──
        holder.tvIssue.apply {
            text = if (isHot) "热" else "冷"
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            setTextColor(lblColor); setTypeface(null, Typeface.BOLD)
            setBackgroundColor(laneBorder)
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // ── 开奖号列：百/十/个位最值（各位置得分最大的数字） ──
        val maxDigits = IntArray(3) { pos ->
            val arr = if (isHot) hotCold.hotPos[pos] else hotCold.coldPos[pos]
            // Picks the index of the highest score. Ties go to the first index, and an empty array
            // gives 0. Example, scores 0, 3, 5, 5 give digit 2.
            arr.indices.maxByOrNull { arr[it] } ?: 0
        }
        holder.tvPrizeNum.apply {
            text = maxDigits.joinToString(" ")
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
            background = borderBg(bgColor)
        }

        // ── 和值列：热和值/冷和值 ──
        holder.tvSum.apply {
            // The hot/cold summary values are printed as they come from hotCold, with no
            // formatting.
            text = if (isHot) hotCold.hotSum.toString() else hotCold.coldSum.toString()
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
            background = borderBg(bgColor)
        }

        // ── 跨度列：热跨度/冷跨度 ──
        holder.tvSpan.apply {
            text = if (isHot) hotCold.hotSpan.toString() else hotCold.coldSpan.toString()
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
            background = borderBg(bgColor)
        }

        // ── 定位胆列：每个数字的组选得分（>0 用 hot/cold 背景，否则灰色 0） ──
        val zuXuan = if (isHot) hotCold.hotZuXuan else hotCold.coldZuXuan
        // These cells always show text, even a score of 0, unlike draw rows where a zero miss is
        // left blank.
        for (d in 0 until 10) {
            val cell = holder.layoutDist.getChildAt(d) as? TextView ?: continue
            val darkLeft = (d == 0)
            // zuXuan is indexed by digit, so it needs at least ten entries or this lookup throws.
            val score = zuXuan[d]
            if (score > 0) {
                applyHotColdGridText(cell, score.toString(), Color.WHITE)
                cell.background = cellBg(bgColor, darkLeftBorder = darkLeft)
            } else {
                applyHotColdGridText(cell, "0", colorMissDist)
                cell.background = cellBg(COLOR_DIST_BG, darkLeftBorder = darkLeft)
            }
            cell.tag = null
        }

        // ── 三个位置胆区：每格得分，>0 用 hot/cold 背景，否则用区域底色 ──
        listOf(holder.layout1, holder.layout2, holder.layout3).forEachIndexed { pos, layout ->
            val zoneBg = ZONE_BG_COLORS[pos]
            // Each per-position array is read for digits 0..9, so it also needs ten entries.
            val posArr = if (isHot) hotCold.hotPos[pos] else hotCold.coldPos[pos]
            for (d in 0 until 10) {
                val cell = layout.getChildAt(d) as? TextView ?: continue
                val darkLeft = (d == 0)
                val score = posArr[d]
                // Only positive scores get the hot/cold fill. Zero falls back to the strip's own
                // zone colour.
                if (score > 0) {
                    applyHotColdGridText(cell, score.toString(), Color.WHITE)
                    cell.background = cellBg(bgColor, darkLeftBorder = darkLeft)
                } else {
                    applyHotColdGridText(cell, "0", colorMissPos)
                    cell.background = cellBg(zoneBg, darkLeftBorder = darkLeft)
                }
                cell.tag = null
            }
        }
    }

    // ── 工具：圆圈红色高亮数字 ────────────────────────────────
    private fun applyCircleHighlight(
        tv: TextView, digit: Int,
        circleColor: Int, zoneBg: Int, darkLeft: Boolean
    ) {
        // The circle uses the full base size, not the smaller issue size, and the shared
        // uniformScaleX.
        tv.text = digit.toString()
        tv.setTextColor(Color.WHITE)
        tv.setTypeface(null, Typeface.BOLD)

        // ✅ 红底数字也用统一 scaleX
        tv.textScaleX = uniformScaleX

        // ✅ 字号固定为“基准字号”
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)

        // The bottom layer repeats the normal cell fill and border, so the circle sits on a
        // standard-looking cell.
        val cellBg = GradientDrawable().apply {
            setColor(zoneBg)
            setStroke(1, colorGrid)
        }
        val circle = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(circleColor)
        }

        val layers = LayerDrawable(arrayOf(cellBg, circle)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            // The circle is inset 2px on every side, so it never covers the cell border.
            setLayerInset(1, 2, 2, 2, 2)   // ✅圆圈更大就改这里
        }

        // ✅ 首格左侧叠一条深色边
        tv.background = if (darkLeft) {
            // The dark left edge is made the same way as in cellBg: a full dark layer under the
            // content, with the content shifted 1px right.
            val darkBar = GradientDrawable().apply {
                setColor(colorGridDark)
            }
            LayerDrawable(arrayOf(darkBar, layers)).apply {
                setLayerInset(0, 0, 0, 0, 0)
                setLayerInset(1, 1, 0, 0, 0)
            }
        } else {
            layers
        }
    }

    // ── 工具：普通数字（定位胆 / 位置胆） ───────────────
    private fun applyGridText(tv: TextView, text: String, color: Int) {
        // Scale and size are set before the text. The last line always leaves uniformScaleX, so
        // reused cells never keep a miss or hot/cold scale.
        tv.textScaleX = 1f  // ✅ 先恢复
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)

        // ✅ 统一缩放
        tv.textScaleX = uniformScaleX
    }

    /**
     * Hot/cold scores can run to several digits, so each cell is fitted on its own rather than
     * given uniformScaleX.
     */
    private fun applyHotColdGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f  // ✅ 先恢复，避免叠加
        // Texts of two or more characters drop to 72% of the base size, with a 6px floor. Single
        // digits keep the base size.
        val targetSize = if (text.length >= 2) {
            (cellTextSizePx * 0.72f).coerceAtLeast(6f)   // ✅ 超过1位固定大小（不受列宽影响）
        } else {
            cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSize)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)

        // ✅ 兜底：如果还是怕宽度不够，再轻微缩一点（不改变字号）
        val p = Paint().apply {
            textSize = targetSize
            typeface = Typeface.DEFAULT_BOLD
        }
        // The width is measured with bold at the chosen size and no scale, so it is the natural
        // text width.
        val w = p.measureText(text)
        val maxW = cellWidthPx * 0.86f
        // The text is squeezed only when it exceeds 86% of the cell. For example, a width of 20 in
        // a 20px cell gives maxW 17.2 and a scale of 0.86. The w > 0 check keeps empty text at
        // scale 1.
        tv.textScaleX = if (w > maxW && w > 0) (maxW / w) else 1f
    }

    // ── 工具：遗漏数字（小字，灰色） ───────────────────────────
    private fun applyMissText(tv: TextView, text: String, color: Int) {
        // Miss counts are drawn smaller than hits so that long streaks still fit.
        tv.textScaleX = 1f  // ✅ 恢复到默认
        val miss = text.length

        // ✅ 遗漏静态字号：长度越长字号越小，但不受列宽影响
        val ratio = when (miss) {
            // The ratio depends on digit count. For example, base 30px with "12" gives 13.5px, and
            // four or more digits use 30%, never going below 6px.
            1 -> 0.55f
            2 -> 0.45f
            3 -> 0.36f
            else -> 0.30f
        }
        val targetSize = (cellTextSizePx * ratio).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSize)

        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.NORMAL)
        // The paint keeps the default typeface, matching the NORMAL style set just above, so the
        // measured width matches the drawn text.
        val p = Paint().apply {
            textSize = targetSize
        }
        val w = p.measureText(text)
        val maxW = cellWidthPx * 0.85f
        // The cap is 85% of the cell width, and the scale is applied only when the text would
        // overflow.
        tv.textScaleX = if (w > maxW && w > 0) maxW / w else 1f
    }

    // ── 工具：清空格子 ──────────────────────────────────────
    private fun clearCell(tv: TextView) {
        // Only text, scale and style are reset. Size, colour and background are left for the
        // caller, which always sets the background next.
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    // ── 工具：格子背景 ───────────────────────────────────────
    // darkLeftBorder=true → 左侧加 1px 深色边
    private fun cellBg(fill: Int, darkLeftBorder: Boolean = false): Drawable {
        // Builds a fresh drawable on each call, so no background is shared between views.
        val cell = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        // Without the dark edge the cell is a single fill with a 1px grey border.
        if (!darkLeftBorder) return cell

        // ✅ 用 LayerDrawable 在左边叠一条深色边
        val darkBar = GradientDrawable().apply {
            setColor(colorGridDark)
        }

        // The dark layer fills the whole bounds, and the cell is inset 1px on the left. Only that
        // 1px strip of the dark layer stays visible.
        return LayerDrawable(arrayOf(darkBar, cell)).apply {
            setLayerInset(0, 0, 0, 0, 0)

            // cell 往右移 1px，露出的部分即左侧深色边
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    // ── 挂到 RecyclerView 后通知 ─────────────────────────────
    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posting defers the callback until after attachment finishes. The logged count includes
        // the two hot/cold rows.
        rv.post {
            onDataChanged()
            Log.d(FC3DStyleBAdapter.TAG, "✅ attached, items=$itemCount")
        }
    }
}
