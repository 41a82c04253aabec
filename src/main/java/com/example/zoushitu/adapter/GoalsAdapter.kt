/*
 * Renders a grid of goal counts as RecyclerView rows: a date column and seven match groups of
 * eight cells, with the cell whose index equals the row's goal value for that match highlighted.
 * All statistics are computed once in init from the data list: per-goal occurrence counts, rows
 * since each value was last seen, a weighted pick per match, and runs of repeated values. The
 * bound rows therefore reflect the list as it was at construction. Positions past the data rows
 * map to two summary footer rows and an optional pick row. Every bind path rewrites each cell's
 * text, size, scale, typeface and background, because one view type is recycled across all row
 * kinds.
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
import com.example.zoushitu.data.GoalsData

/**
 * All sizes arrive in pixels and are applied with COMPLEX_UNIT_PX, so no density conversion
 * happens here. When showMissCount is set, missMatrix holds one array per data row, indexed as
 * match index times 8 plus cell index. Each array therefore needs at least 56 entries; only the
 * outer size is checked before indexing.
 */
class GoalsAdapter(
    private val data: List<GoalsData>,
    private val cellTextSizePx: Float, // 直接接收像素值
    private val cellWidthPx: Float,    // 直接接收像素值
    private val rowHeightPx: Int,      // 直接接收像素值
    private val dateColWidthPx: Int,   // 直接接收像素值
    private val showMissCount: Boolean = false,
    private val missMatrix: Array<IntArray>? = null,
    private val showRecommend: Boolean = true,
    private val onDataChanged: () -> Unit,
) : RecyclerView.Adapter<GoalsAdapter.ViewHolder>() {

    // 颜色常量
    private val BORDER_COLOR = Color.parseColor("#CCCCCC")
    private val COLOR_HOT_BG       = Color.parseColor("#FF6D00")
    private val COLOR_COLD_BG      = Color.parseColor("#0288D1")
    private val COLOR_REC_BG       = Color.parseColor("#2E7D32")
    private val COLOR_STREAK_BG    = Color.parseColor("#FFF176")
    private val COLOR_STREAK_BDR   = Color.parseColor("#FF8F00")
    private val COLOR_MISS         = Color.parseColor("#BBBBBB")
    private val COLOR_SPEC_TEXT    = Color.WHITE
    private val COLOR_DATE_BG      = Color.parseColor("#FFFFFF")
    private val COLOR_DATE_BORDER  = Color.parseColor("#AAAAAA")

    // 预计算统计数据
    private val hotMatrix: Array<IntArray>
    private val coldMatrix: Array<IntArray>
    /**
     * Public so callers can read the weighted pick per match; it always has MATCH_COUNT entries,
     * each in 0..7.
     */
    val recommendGoals: IntArray
    /**
     * streakFlags[match][row] is true only for rows whose value belongs to a run of three or more
     * equal values for that match.
     */
    private val streakFlags: Array<BooleanArray>

    companion object {
        // GOAL_CELLS fixes eight cells per match group, the last labelled "7+", and MATCH_COUNT
        // fixes seven groups; the per-match arrays below are indexed by match and must keep
        // MATCH_COUNT entries.
        const val GOAL_CELLS   = 8
        const val MATCH_COUNT  = 7
        val GOAL_LABELS        = arrayOf("0","1","2","3","4","5","6","7+")
        val MATCH_BG           = arrayOf(
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#F3E5F5")
        )
        val MATCH_COLORS       = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"), Color.parseColor("#F57C00"),
            Color.parseColor("#7B1FA2"), Color.parseColor("#E91E63"),
            Color.parseColor("#FF6F00")
        )
    }

    // 核心缩放系数：直接使用像素比较
    private val uniformScaleX: Float
    private val sevenPlusScaleX: Float
    private val missScaleX: Float
    private val dateScaleX: Float

    /**
     * The scale factors depend only on the constructor sizes, and the statistics only on data, so
     * computing both here keeps binds from recomputing them.
     */
    init {
        val paint = Paint().apply {
            textSize = cellTextSizePx  // 直接使用像素
            typeface = Typeface.DEFAULT_BOLD
        }
        val m0 = paint.measureText("0")
        val m7 = paint.measureText("7+")
        // Scale factors stretch or squeeze text so it spans 92% of the cell. Example: a 20px cell
        // gives 18.4px; if bold "0" measures 10px, uniformScaleX is 1.84, and if "7+" measures
        // 20px, sevenPlusScaleX is 0.92.
        val textW = cellWidthPx * 0.92f
        uniformScaleX   = (textW / m0).coerceIn(0.30f, 2.0f)
        sevenPlusScaleX = if (m7 > 0) (textW / m7).coerceIn(0.30f, 2.0f) else 1f

        val mp = Paint().apply { textSize = cellTextSizePx * 0.72f }
        val ms = mp.measureText("00")
        // Mirrors applyMissText, which draws at 72% of the cell text size in the normal typeface,
        // so a two-digit count fits; clamped to 0.40..1.5.
        missScaleX = if (ms > 0) (textW / ms).coerceIn(0.40f, 1.5f) else 1f

        // Uses the same date text size as bindDataRow. Date text is measured with a four-digit
        // sample against 88% of the date column and only ever shrinks. Example: a 40px column
        // allows 35.2px, so a 44px sample gives 0.8, while a 30px sample leaves 1.
        val ddpx = (cellTextSizePx * 0.82f).coerceAtLeast(6f)
        val dp0  = Paint().apply { textSize = ddpx }
        val dm0  = dp0.measureText("0407")
        dateScaleX = if (dm0 > 0 && dm0 > dateColWidthPx * 0.88f)
            (dateColWidthPx * 0.88f / dm0).coerceIn(0.30f, 1.0f)
        else 1f

        hotMatrix  = computeHot()
        coldMatrix = computeCold()
        recommendGoals = computeRecommend()
        streakFlags    = computeStreaks()
    }

    // ── 统计计算 ──────────────────────────────────────────────────

    private fun computeHot(): Array<IntArray> {
        val m = Array(MATCH_COUNT) { IntArray(GOAL_CELLS) }
        for (mi in 0 until MATCH_COUNT)
            for (gi in 0 until GOAL_CELLS)
                // Counts rows whose value for the match equals the goal index exactly, so rows
                // missing that match, and values above 7, land in no cell.
                m[mi][gi] = data.count { it.goals.getOrNull(mi) == gi }
        return m
    }

    /**
     * For each match and goal index, walks from the end of the list and counts rows with a value
     * until one equals the goal index. Example: values ending 3, 1, 2 give 2 for goal 3. A goal
     * never seen yields the count of all non-null rows.
     */
    private fun computeCold(): Array<IntArray> {
        val m = Array(MATCH_COUNT) { IntArray(GOAL_CELLS) }
        for (mi in 0 until MATCH_COUNT)
            for (gi in 0 until GOAL_CELLS) {
                var streak = 0
                for (item in data.reversed()) {
                    val g = item.goals.getOrNull(mi) ?: continue
                    if (g == gi) break; streak++
                }
                m[mi][gi] = streak
            }
        return m
    }

    private fun computeRecommend(): IntArray {
        return IntArray(MATCH_COUNT) { mi ->
            val sc = IntArray(GOAL_CELLS)
            // Scores each goal index per match: 2 points per occurrence in the last 10 rows and 1
            // per occurrence in the 20 rows before those; older rows and out-of-range values add
            // nothing.
            data.takeLast(10).forEach  { item -> item.goals.getOrNull(mi)?.let { if (it in 0 until GOAL_CELLS) sc[it] += 2 } }
            data.dropLast(10).takeLast(20).forEach { item -> item.goals.getOrNull(mi)?.let { if (it in 0 until GOAL_CELLS) sc[it] += 1 } }
            // maxByOrNull keeps the first index among ties, so with no data every score is 0 and
            // the pick is 0. Example: goal 1 four times in the last ten (8) against goal 2 three
            // times there plus five times earlier (11) picks 2.
            sc.indices.maxByOrNull { sc[it] } ?: 1
        }
    }

    /**
     * Splits each match column into runs that start at a non-null value and extend while later
     * rows are null or equal to it.
     */
    private fun computeStreaks(): Array<BooleanArray> {
        val flags = Array(MATCH_COUNT) { BooleanArray(data.size) }
        for (mi in 0 until MATCH_COUNT) {
            var ri = 0
            while (ri < data.size) {
                // A null value increments ri inside run, then the second elvis continues the loop,
                // so missing values are skipped one row at a time.
                val g = data[ri].goals.getOrNull(mi) ?: run { ri++; null } ?: continue
                var rj = ri + 1
                // 空值不打断连续段，只有不同的进球数才结束
                while (rj < data.size) {
                    val next = data[rj].goals.getOrNull(mi)
                    if (next != null && next != g) break
                    rj++
                }
                // Only rows actually holding the value count toward the threshold of three and get
                // flagged; null rows inside the run stay false. Example: 2, null, 2, 2, 3 flags
                // rows 0, 2 and 3, and the next run starts at the 3.
                if ((ri until rj).count { data[it].goals.getOrNull(mi) == g } >= 3)
                    for (k in ri until rj) if (data[k].goals.getOrNull(mi) == g) flags[mi][k] = true
                ri = rj
            }
        }
        return flags
    }

    /**
     * Data rows come first, then the "频" and "漏" rows, then the "荐" row only when showRecommend is
     * true. Example: 30 data rows give 33 items, or 32 without the pick row.
     */
    override fun getItemCount() = data.size + 2 + if (showRecommend) 1 else 0

    // ── ViewHolder 创建 ───────────────────────────────────────────

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_goals_row, parent, false)
        val lp = RecyclerView.LayoutParams(-1, rowHeightPx)
        view.layoutParams = lp
        // ── 日期列：直接设置像素宽度 ──
        val dateTV = view.findViewById<TextView>(R.id.tvDate)
        (dateTV.layoutParams as LinearLayout.LayoutParams).apply {
            // The date column gets a fixed width and weight 0, so only the match groups share the
            // remaining width.
            width = dateColWidthPx; weight = 0f
        }
        dateTV.apply {
            includeFontPadding = false; setPadding(0,0,0,0)
            gravity = Gravity.CENTER
        }

        // ── 7个场次集合：宽度按权重平分 ──
        for (mi in 0 until MATCH_COUNT) {
            val container = view.findViewById<LinearLayout>(layoutId(mi))
            val lp2 = container.layoutParams as LinearLayout.LayoutParams
            // Width 0 with equal weight 10 gives the seven groups equal shares of what the date
            // column leaves.
            lp2.width = 0
            lp2.weight = 10f
            // Cells are rebuilt once per holder and later reached by child index 0..7, so binding
            // relies on exactly GOAL_CELLS TextView children in order.
            container.removeAllViews()
            repeat(GOAL_CELLS) {
                container.addView(makeCell(parent.context, MATCH_BG[mi]))
            }
        }
        return ViewHolder(view)
    }

    private fun makeCell(ctx: Context, bg: Int): TextView {
        return TextView(ctx).apply {
            // Width 0, weight 1 and height -1 (MATCH_PARENT) split each group evenly among its
            // eight cells.
            layoutParams = LinearLayout.LayoutParams(0, -1, 1f)
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0,0,0,0)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)  // 直接使用像素单位
            background = cellBg(bg)
        }
    }

    // ── ViewHolder 绑定 ───────────────────────────────────────────

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Example with 30 data rows: positions 0..29 bind data, 30 the "频" counts, 31 the "漏"
        // counts and 32 the pick row.
        when {
            position < data.size               -> bindDataRow(holder, position)
            position == data.size              -> bindSpecialRow(holder, "频", hotMatrix, COLOR_HOT_BG)
            position == data.size + 1          -> bindSpecialRow(holder, "漏", coldMatrix, COLOR_COLD_BG)
            showRecommend && position == data.size + 2 -> bindRecommendRow(holder)
        }
    }

    private fun bindDataRow(holder: ViewHolder, ri: Int) {
        val item     = data[ri]
        val dateSzPx = (cellTextSizePx * 0.82f).coerceAtLeast(6f)  // 直接使用像素值

        holder.tvDate.apply {
            // Shows at most the last four characters of the date; a null date shows an empty
            // string.
            text = (item.date ?: "").takeLast(4)
            setTextColor(Color.parseColor("#333333"))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dateSzPx)
            setTypeface(null, Typeface.NORMAL)
            textScaleX = dateScaleX
            setSafeForeground(null)
            background = GradientDrawable().apply {
                setColor(COLOR_DATE_BG); setStroke(1, COLOR_DATE_BORDER)
            }
        }

        for (mi in 0 until MATCH_COUNT) {
            val layout     = holder.layouts[mi]
            val goalVal    = item.goals.getOrNull(mi)
            val isStreak   = ri < streakFlags[mi].size && streakFlags[mi][ri]
            val baseBg     = MATCH_BG[mi]
            for (ci in 0 until GOAL_CELLS) {
                val tv = layout.getChildAt(ci) as? TextView ?: continue
                when {
                    // A row with no value for this match shows each cell as a miss count when
                    // enabled, or leaves it blank.
                    goalVal == null ->
                        if (showMissCount && missMatrix != null && ri < missMatrix.size)
                            applyMissText(tv, missMatrix[ri][mi * GOAL_CELLS + ci].toString(), baseBg)
                        else { tv.text=""; tv.textScaleX=1f; tv.setTypeface(null,Typeface.NORMAL); tv.background=cellBg(baseBg) }
                    // The matched cell resets textScaleX to 1 before changing size and text, then
                    // applies the precomputed factor; cell 7 uses the "7+" factor. Streak rows
                    // swap in a yellow fill, a 2px orange border and a darker label colour.
                    ci == goalVal -> {
                        val cellBg2    = if (isStreak) COLOR_STREAK_BG else baseBg
                        val borderColor= if (isStreak) COLOR_STREAK_BDR else BORDER_COLOR
                        val strokeW    = if (isStreak) 2 else 1
                        val labelColor = if (isStreak) Color.parseColor("#BF360C") else MATCH_COLORS[mi]
                        val sx         = if (ci == 7) sevenPlusScaleX else uniformScaleX
                        tv.apply {
                            textScaleX = 1f
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)  // 直接使用像素值
                            text=GOAL_LABELS[ci]; setTextColor(labelColor)
                            setTypeface(null,Typeface.BOLD); textScaleX=sx
                            background=cellBg(cellBg2,strokeW,borderColor)
                        }
                    }
                    // Non-matching cells fall back to the same miss-count or blank display as rows
                    // without a value.
                    showMissCount && missMatrix != null && ri < missMatrix.size ->
                        applyMissText(tv, missMatrix[ri][mi*GOAL_CELLS+ci].toString(), baseBg)
                    else -> { tv.text=""; tv.textScaleX=1f; tv.setTypeface(null,Typeface.NORMAL); tv.background=cellBg(baseBg) }
                }
            }
        }
    }

    private fun applyMissText(tv: TextView, text: String, bg: Int) {
        tv.setSafeForeground(null); tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.72f)  // 直接使用像素值
        // A zero count is drawn as "·" instead of 0.
        tv.text = if (text == "0") "·" else text
        tv.setTextColor(COLOR_MISS); tv.setTypeface(null, Typeface.NORMAL)
        tv.textScaleX = missScaleX; tv.background = cellBg(bg)
    }

    /**
     * Shared by the "频" and "漏" rows; the label text also picks the label colour, red for "频" and
     * blue otherwise.
     */
    private fun bindSpecialRow(holder: ViewHolder, label: String, matrix: Array<IntArray>, highlightBg: Int) {
        val labelBg  = Color.parseColor("#FFF8E1")
        val labelClr = Color.parseColor(if (label == "频") "#D32F2F" else "#1976D2")

        holder.tvDate.apply {
            text=label; setTextColor(labelClr); setTypeface(null,Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)  // 直接使用像素值
            textScaleX=1f; setSafeForeground(null)
            background=GradientDrawable().apply { setColor(labelBg); setStroke(1, Color.parseColor("#AAAAAA")) }
        }
        for (mi in 0 until MATCH_COUNT) {
            val layout   = holder.layouts[mi]
            val baseBg   = MATCH_BG[mi]
            val row      = if (mi < matrix.size) matrix[mi] else IntArray(GOAL_CELLS)
            // maxV falls back to 1 when all counts are 0, and the cnt > 0 test below keeps an
            // all-zero group from highlighting anything.
            val maxV     = row.maxOrNull()?.takeIf { it > 0 } ?: 1
            for (ci in 0 until GOAL_CELLS) {
                val tv  = layout.getChildAt(ci) as? TextView ?: continue
                val cnt = if (ci < row.size) row[ci] else 0

                // Every cell tied for the largest count is highlighted. Example: counts 3, 7, 7, 2
                // highlight both 7s. Larger numbers get smaller size factors so that two- and
                // three-digit counts fit.
                if (cnt == maxV && cnt > 0) {
                    val fx = when {
                        cnt >= 100 -> 0.60f
                        cnt >= 10 -> 0.72f
                        else -> 1.00f
                    }
                    applyFooterGoalText(tv, cnt.toString(), COLOR_SPEC_TEXT, true, fx)
                    tv.background = cellBg(highlightBg)
                } else {
                    val textLine = if (cnt > 0) cnt.toString() else "·"
                    val fx = when {
                        cnt >= 100 -> 0.52f
                        cnt >= 10 -> 0.60f
                        else -> 0.65f
                    }
                    applyFooterGoalText(tv, textLine, COLOR_MISS, false, fx)
                    tv.background = cellBg(baseBg)
                }
            }
        }
    }

    /**
     * Sets the text size to cellTextSizePx times sizeFactor, never below 6px, then squeezes the
     * text horizontally if it is wider than 84% of the cell.
     */
    private fun applyFooterGoalText(
        tv: TextView,
        text: String,
        color: Int,
        bold: Boolean,
        sizeFactor: Float
    ) {
        tv.textScaleX = 1f
        val desired = (cellTextSizePx * sizeFactor).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, desired)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, if (bold) Typeface.BOLD else Typeface.NORMAL)
        // The Paint matches the size and weight just set on the TextView, so the measured width
        // matches the drawn text.
        val p = Paint().apply {
            textSize = desired
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        val measured = p.measureText(text)
        val maxW = cellWidthPx * 0.84f
        // Only shrinks, never stretches. Example: a 20px cell allows 16.8px, so a label measuring
        // 21px gets 0.8.
        tv.textScaleX = if (measured > maxW && measured > 0f) maxW / measured else 1f
    }

    private fun bindRecommendRow(holder: ViewHolder) {
        val labelBg = Color.parseColor("#E8F5E9")
        holder.tvDate.apply {
            text="荐"; setTextColor(Color.parseColor("#1B5E20")); setTypeface(null,Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)  // 直接使用像素值
            textScaleX=1f; setSafeForeground(null)
            background=GradientDrawable().apply { setColor(labelBg); setStroke(1,Color.parseColor("#388E3C")) }
        }
        for (mi in 0 until MATCH_COUNT) {
            val layout  = holder.layouts[mi]
            val baseBg  = MATCH_BG[mi]
            val recGoal = if (mi < recommendGoals.size) recommendGoals[mi] else 1
            for (ci in 0 until GOAL_CELLS) {
                val tv = layout.getChildAt(ci) as? TextView ?: continue
                // Only the precomputed pick cell in each group is filled; every other cell is
                // cleared.
                if (ci == recGoal) {
                    val sx = if (ci == 7) sevenPlusScaleX else uniformScaleX
                    tv.apply {
                        textScaleX=1f; setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)  // 直接使用像素值
                        text=GOAL_LABELS[ci]; setTextColor(COLOR_SPEC_TEXT); setTypeface(null,Typeface.BOLD)
                        textScaleX=sx; background=cellBg(COLOR_REC_BG)
                    }
                } else {
                    tv.text=""; tv.textScaleX=1f; tv.setTypeface(null,Typeface.NORMAL); tv.background=cellBg(baseBg)
                }
            }
        }
    }

    // ── 工具 ──────────────────────────────────────────────────────

    private fun layoutId(m: Int) = when (m) {
        // Maps match index 0..6 to the seven group containers, in the same order as
        // ViewHolder.layouts; any other index falls to layout7.
        0 -> R.id.layout1; 1 -> R.id.layout2; 2 -> R.id.layout3
        3 -> R.id.layout4; 4 -> R.id.layout5; 5 -> R.id.layout6
        else -> R.id.layout7
    }

    /**
     * Each call builds a new drawable, so no two cells share a GradientDrawable instance.
     */
    private fun cellBg(fill: Int, strokeW: Int = 1, borderClr: Int = BORDER_COLOR) =
        GradientDrawable().apply { setColor(fill); setStroke(strokeW, borderClr) }

    /**
     * Builds a summary for each match whose first three data rows are all streak-flagged; such
     * rows share one value, read from the first row.
     */
    fun getStreakInfo(): String {
        val sb = StringBuilder()
        repeat(MATCH_COUNT) { mi ->
            if (streakFlags[mi].take(3).all { it }) {
                val g = data.firstOrNull()?.goals?.getOrNull(mi) ?: return@repeat
                // Pads the match number to three digits after an apostrophe. Example: match index
                // 0 with value 2 appends " '001:2连 ".
                sb.append(" ${"'%03d".format(mi + 1)}:${GOAL_LABELS[g]}连 ")
            }
        }
        return sb.toString()
    }

    /**
     * Caches the date cell and the seven group containers in match order; the cells inside are
     * reached by child index.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvDate: TextView       = view.findViewById(R.id.tvDate)
        val layouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layout1), view.findViewById(R.id.layout2),
            view.findViewById(R.id.layout3), view.findViewById(R.id.layout4),
            view.findViewById(R.id.layout5), view.findViewById(R.id.layout6),
            view.findViewById(R.id.layout7)
        )
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // post defers the callback until after attachment returns. The statistics already exist
        // from init, so the callback can read recommendGoals or getStreakInfo.
        recyclerView.post {
            onDataChanged()
        }
    }
}
