/*
 * Renders a lottery trend table in a RecyclerView: each submitted draw becomes one fixed-height
 * row, followed by a hot summary row and a cold summary row built from per-position digit count
 * matrices. submitList replaces the data, rebuilds the per-position miss table when miss mode is
 * on, and then forces a full rebind. setHotCold only swaps the matrices and does not notify, so
 * the caller must trigger a rebind before the summary rows change. onCreateViewHolder fixes the
 * column widths and fills six containers with ten digit cells each. Because holders are recycled,
 * the bind methods restyle every cell on every bind, using shared helpers for cell backgrounds and
 * horizontal text squeezing.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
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
import com.example.zoushitu.data.PlData

/**
 * 排列三/排列五走势表 Adapter：逐期数据行之后追加热行、冷行。
 *
 * 期号列与号码列底色：#FFFFFF（白色）
 */
class Pl35Adapter2(
    private val context: Context,
    private val cellTextSizePx: Float,  // 格子字号（px）
    private val cellWidthPx: Float,     // 单个格子宽度（px），用于 scaleX 计算
    private val rowHeightPx: Int,        // 固定行高（px）
    private val issueColumnWidthPx: Int, // 期号/热冷列固定宽度（px）
    private val numContainerWidthPx: Int,// 号码容器固定宽度（px）
    private val sumSpanColumnWidthPx: Int,// 和值/跨度列固定宽度（px）
    private val showMissCount: Boolean = false  // 遗漏统计模式（位置列未命中格显示遗漏值）
) : RecyclerView.Adapter<Pl35Adapter2.ViewHolder>() {

    // 遗漏统计：[posIndex][dataIndex][digit] = 该位该数字距上次出现的期数（0=当期出现）
    private var posMiss = Array(0) { Array(0) { IntArray(0) } }

    /** 遗漏值文字颜色（灰色，降低干扰） */
    private val colorMiss       = Color.parseColor("#CCCCCC")

    /**
     * The adapter owns this list. submitList clears and refills it, and row positions below its
     * size map directly to its indices.
     */
    private var dataList      = mutableListOf<PlData>()
    /**
     * Matrices are indexed [position][digit]. Each row must hold at least ten entries, because the
     * summary binding reads indices 0..9. Until setHotCold is called, the counts are all zero, so
     * the summary rows show digit 0 everywhere.
     */
    private var hotMatrix     = Array(5) { IntArray(10) }
    private var coldMatrix    = Array(5) { IntArray(10) }

    /**
     * Returns a snapshot copy, so the caller cannot alter the adapter's rows through it.
     */
    val currentList: List<PlData> get() = dataList.toList()

    /**
     * Stores the caller's arrays by reference. Later writes to those arrays appear at the next
     * bind of the summary rows.
     */
    fun setHotCold(hot: Array<IntArray>, cold: Array<IntArray>) {
        hotMatrix  = hot
        coldMatrix = cold
    }

    /**
     * Returns the same array references the adapter holds, not copies.
     */
    fun getHotCold(): Pair<Array<IntArray>, Array<IntArray>> = Pair(hotMatrix, coldMatrix)

    /**
     * Miss counts must be rebuilt before notifyDataSetChanged, because bindDataRow reads posMiss
     * by row index during the rebind.
     */
    fun submitList(list: List<PlData>) {
        dataList.clear()
        dataList.addAll(list)
        computeMissCounts()
        notifyDataSetChanged()
    }

    /** 预计算遗漏数据 */
    private fun computeMissCounts() {
        // An empty posMiss is the signal that bindDataRow checks with isNotEmpty to skip miss
        // display entirely.
        if (!showMissCount || dataList.isEmpty()) {
            posMiss = Array(0) { Array(0) { IntArray(0) } }
            return
        }
        // 预分配：[pos][dataIndex][digit]
        val arr = Array(5) { Array(dataList.size) { IntArray(10) } }
        posMiss = arr
        // 按位遍历（5 位独立）
        for (p in 0 until 5) {
            // m counts the rows since digit d last appeared at position p, in list order, and
            // resets to 0 on a hit. Example: position 0 values 3,1,2,3 give 0,1,2,0 for d=3. A
            // digit absent from the first row starts at 1. Rows with fewer than p+1 numbers count
            // as misses.
            for (d in 0 until 10) {
                var m = 0
                for (i in dataList.indices) {
                    if (dataList[i].numbers.size > p && dataList[i].numbers[p] == d) m = 0
                    else m++
                    posMiss[p][i][d] = m
                }
            }
        }
    }

    /** 热冷行统一 #FFF8E1 暖黄底 */
    private val colorHotColdRowBg = Color.parseColor("#FFF8E1")
    /** 普通行号码文字颜色（深色） */
    private val normalColor       = Color.parseColor("#333333")
    /** 格子边线颜色：浅灰 */
    private val colorGrid         = Color.parseColor("#E8E8E8")
    /** 深色左边线颜色：深灰 */
    private val colorGridDark     = Color.parseColor("#333333")

    // ── 数值分布列配色（按号码所在位置取色）──────────────────
    private val distPl5TextColors = intArrayOf(
        Color.parseColor("#D32F2F"),
        Color.parseColor("#1976D2"),
        Color.parseColor("#7B1FA2"),
        Color.parseColor("#E65100"),
        Color.parseColor("#00796B")
    )
    private val distPl5BgColors = intArrayOf(
        Color.parseColor("#FFEBEE"),
        Color.parseColor("#E3F2FD"),
        Color.parseColor("#F3E5F5"),
        Color.parseColor("#FBE9E7"),
        Color.parseColor("#E0F2F1")
    )

    // ── 行顺序：数据行之后，dataList.size → 热行；+1 → 冷行 ──
    override fun getItemCount(): Int = dataList.size + 2

    /**
     * numViews and posLayouts are ordered by number position 0..4. The bind loops rely on this to
     * pair each view with nums[index] and with the matrix row of the same index.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView            = view.findViewById(R.id.tvIssueNo)
        val tvNum1: TextView               = view.findViewById(R.id.tvNum1)
        val tvNum2: TextView               = view.findViewById(R.id.tvNum2)
        val tvNum3: TextView               = view.findViewById(R.id.tvNum3)
        val tvNum4: TextView               = view.findViewById(R.id.tvNum4)
        val tvNum5: TextView               = view.findViewById(R.id.tvNum5)
        val layoutDist: LinearLayout       = view.findViewById(R.id.layoutDist)
        val tvSum: TextView                = view.findViewById(R.id.tvSum)
        val tvSpan: TextView               = view.findViewById(R.id.tvSpan)
        val layoutPos1: LinearLayout       = view.findViewById(R.id.layoutPos1)
        val layoutPos2: LinearLayout       = view.findViewById(R.id.layoutPos2)
        val layoutPos3: LinearLayout       = view.findViewById(R.id.layoutPos3)
        val layoutPos4: LinearLayout       = view.findViewById(R.id.layoutPos4)
        val layoutPos5: LinearLayout       = view.findViewById(R.id.layoutPos5)

        val numViews = arrayOf<TextView>(tvNum1, tvNum2, tvNum3, tvNum4, tvNum5)
        val posLayouts = arrayOf<LinearLayout>(layoutPos1, layoutPos2, layoutPos3, layoutPos4, layoutPos5)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl35_2, parent, false)
        // The fixed height is applied here so every row, data or summary, has the same height
        // regardless of content.
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )

        // 期号列：固定宽度，去掉字体内边距与 padding，居中
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            // These casts require the column views to sit directly inside a LinearLayout. Weight 0
            // makes the pixel width authoritative.
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = issueColumnWidthPx; lp.weight = 0f
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        // 号码容器：weight=0 固定宽度
        view.findViewById<LinearLayout>(R.id.layoutNums).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = numContainerWidthPx; lp.weight = 0f
        }
        // 号码格子：单行居中，无内边距
        intArrayOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvNum4, R.id.tvNum5).forEach { id ->
            view.findViewById<TextView>(id).apply {
                gravity = Gravity.CENTER
                maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
            }
        }

        // 和/跨：weight=0 固定宽度
        view.findViewById<TextView>(R.id.tvSum).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = sumSpanColumnWidthPx; lp.weight = 0f
            includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }
        view.findViewById<TextView>(R.id.tvSpan).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = sumSpanColumnWidthPx; lp.weight = 0f
            includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }

        // 分布区与 5 个位置区等分剩余宽度，各填入 10 个格子
        val allEleven = intArrayOf(
            R.id.layoutDist,
            R.id.layoutPos1, R.id.layoutPos2, R.id.layoutPos3, R.id.layoutPos4, R.id.layoutPos5
        )
        // The six containers get width 0 and weight 1, so they split the leftover width equally.
        // Children from the layout are removed first, then ten cells are added, so child index v
        // always stands for digit v.
        allEleven.forEach { id ->
            val l = view.findViewById<LinearLayout>(id)
            val p = l.layoutParams as LinearLayout.LayoutParams
            p.width = 0; p.weight = 1f
            l.removeAllViews()
            repeat(10) { l.addView(makeCell(parent.context)) }
        }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            // Rows 0..size-1 are draws, row size is the hot row, and row size+1 is the cold row,
            // matching getItemCount.
            position < dataList.size -> bindDataRow(holder, dataList[position])
            position == dataList.size -> bindHotColdRow(holder, isHot = true)
            else -> bindHotColdRow(holder, isHot = false)
        }
    }

    // ── 逐期数据行绑定 ────────────────────────────────────────────────────────
    private fun bindDataRow(holder: ViewHolder, item: PlData) {
        val nums = item.numbers

        // 期号：取末两位并去掉前导 0，超宽时横向压缩
        holder.tvIssueNo.apply {
            // Example: issue "2024005" → "05" → "5". Issue "2024100" → "00" → "" → "0".
            val shortIssue = item.issueNo.takeLast(2).trimStart('0').ifEmpty { "0" }
            fitText(this, shortIssue, Color.parseColor("#333333"), issueSizePx,
                issueColumnWidthPx)
            setTypeface(null, Typeface.NORMAL)
            setBackgroundColor(Color.WHITE)
        }

        // 号码列：白底、深色粗体字
        holder.numViews.forEachIndexed { i, tv ->
            // 每次 bind 先复位 scaleX（View 复用时可能残留上次 scaleX）
            tv.textScaleX = 1f
            tv.text = (if (i in nums.indices) nums[i] else 0).toString()
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(normalColor)
            tv.setTypeface(null, Typeface.BOLD)
            // A single precomputed scale replaces per-text measurement, so every bold digit cell
            // is squeezed identically.
            tv.textScaleX = uniformScaleX
            tv.background = cellBg(Color.WHITE, drawLeftDark = (i == 0))  // 第一个号码格画深色左边线分割
        }

        // 数值分布列（10 格，格子顺序 = 数字 0→9）
        // 本期出现的数字显示该数字；出现多于 1 次的按所在位置上色，否则深色字白底
        // 未出现的数字清空
        val distMap = IntArray(10)
        // Counts how often each digit occurs in this draw. Values outside 0..9 are ignored here
        // and in posOf.
        for (n in nums) if (n in 0..9) distMap[n]++
        // 本期出现多于 1 次的数字
        val hitSet = (0..9).filter { distMap[it] > 1 }.toSet()

        val posOf = mutableMapOf<Int, Int>()  // 数字值 → 位置索引
        // Later positions overwrite earlier ones. Example: nums [3,5,3] gives distMap[3]=2,
        // hitSet={3}, posOf[3]=2. Cell 3 then uses position 2's colors, while cell 5 gets dark
        // text on white.
        nums.forEachIndexed { i, n -> if (n in 0..9) posOf[n] = i }

        for (v in 0..9) {
            val cell = holder.layoutDist.getChildAt(v) as? TextView ?: continue
            val isLeftCol = (v == 0)
            val pIdx = posOf[v]
            when {
                pIdx == null -> clearCell(cell, bgColor = Color.WHITE, drawLeftDark = isLeftCol)
                // Only digits in hitSet take the position colors. pIdx is non-null here, and it
                // stays within 0..4 only while draws have at most five numbers.
                v in hitSet  -> applyHitCell(cell, v.toString(), distPl5TextColors[pIdx], distPl5BgColors[pIdx], drawLeftDark = isLeftCol)
                else         -> applyHitCell(cell, v.toString(), Color.parseColor("#333333"), Color.WHITE, drawLeftDark = isLeftCol)
            }
        }

        // 和值（白底，字 #FF6D00）
        val sum = nums.sum()
        val tvSum = holder.tvSum
        fitText(tvSum, "$sum", Color.parseColor("#FF6D00"), cellTextSizePx * 0.85f,
            sumSpanColumnWidthPx)
        tvSum.setTypeface(null, Typeface.NORMAL)
        tvSum.background = cellBg(Color.WHITE, drawLeftDark = true)  // 和值列独立深色左边线

        // 跨度（底色 #E8F5E9）
        val sp = (nums.maxOrNull() ?: 0) - (nums.minOrNull() ?: 0)
        // Span is max minus min. An empty number list yields 0 - 0 = 0.
        holder.tvSpan.apply {
            text = "$sp"; setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(Color.parseColor("#388E3C"))
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.parseColor("#E8F5E9"), drawLeftDark = true)  // 跨度列独立成格
        }

        // 位置列（每列 10 格）：命中格着位置色 + 白底；未命中格在遗漏模式下显示遗漏值
        holder.posLayouts.forEachIndexed { pos, layout ->
            val hit = if (pos in nums.indices) nums[pos] else -1
            for (i in 0..9) {
                val cell = layout.getChildAt(i) as? TextView ?: continue
                val isLeftCol = (i == 0)
                when {
                    // hit is -1 when the draw has no number at this position, so no cell matches
                    // and all ten fall through to the miss or clear branches.
                    i == hit -> applyHitCell(cell, i.toString(), posColors[pos], Color.WHITE, drawLeftDark = isLeftCol)
                    // ── 遗漏显示：遗漏值大于 0 时显示，否则清空 ──
                    showMissCount && posMiss.isNotEmpty() -> {
                        // 从 dataList 查找当前行索引
                        val rowIdx = dataList.indexOf(item)
                        // rowIdx is the first list index whose element equals item. If it is -1,
                        // miss becomes 0 and the cell is cleared.
                        val miss = if (rowIdx >= 0) posMiss[pos][rowIdx][i] else 0
                        if (miss > 0) applyMissText(cell, "$miss", drawLeftDark = isLeftCol)
                        else clearCell(cell, Color.WHITE, isLeftCol)
                    }
                    else -> clearCell(cell, Color.WHITE, isLeftCol)
                }
            }
        }
    }

    // ── 遗漏值显示（比正常文字小，用于遗漏统计模式） ────────────────────────
    private fun applyMissText(tv: TextView, text: String, drawLeftDark: Boolean = false) {
        tv.textScaleX = 1f
        // Example: a 40px cell font gives 18px. A 10px font would give 4.5px, so it is raised to
        // the 6px floor.
        val textSize = (cellTextSizePx * 0.45f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        tv.text = text
        tv.setTextColor(colorMiss)
        tv.setTypeface(null, Typeface.NORMAL)
        // The tag is cleared as in clearCell. Only applyHitCell sets "hit".
        tv.tag = null
        // 超出格宽 78% 时横向压缩
        val paint = Paint().apply { this.textSize = textSize }
        val measured = paint.measureText(text)
        val maxW = cellWidthPx * 0.78f
        // Example: with cellWidthPx 30, maxW is 23.4. A measured width of 30 gives a scale of
        // 0.78, and anything within 23.4 stays at 1.
        tv.textScaleX = if (measured > maxW && measured > 0f) maxW / measured else 1f
        tv.background = cellBg(Color.WHITE, drawLeftDark)
    }

    // ── 热冷行绑定 ──────────────────────────────────────────────────────────
    private fun bindHotColdRow(holder: ViewHolder, isHot: Boolean) {
        val label     = if (isHot) "热" else "冷"
        // The hot row reads hotMatrix and the cold row reads coldMatrix. The rest of the binding
        // is shared, differing only in label, label color and background.
        val mat       = if (isHot) hotMatrix else coldMatrix
        val labelBg   = if (isHot) colorHotBg else colorColdBg
        // 标签文字颜色：热=红色，冷=蓝色（在统一 #FFF8E1 暖黄底上区分）
        val labelColor = if (isHot) colorHotLabel else colorColdLabel

        // 标签列：暖黄底
        holder.tvIssueNo.apply {
            textScaleX = 1f
            text      = label
            setTextSize(TypedValue.COMPLEX_UNIT_PX, issueSizePx)  // 与期号同字号
            setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(colorHotColdRowBg)
            setSafeForeground(null)
        }

        holder.numViews.forEachIndexed { i, tv ->
            val row   = if (i < mat.size) mat[i] else IntArray(10)
            // Both branches pick the digit with the largest count in this position's row.
            // maxByOrNull keeps the first maximum, so ties go to the lower digit and an all-zero
            // row yields 0. Example: counts [1,4,2,4,…] give 1.
            val maxNo = if (isHot) row.indices.maxByOrNull { row[it] }
                        else       row.indices.maxByOrNull { row[it] }
            tv.textScaleX = 1f  // 复位 scaleX（View 复用时可能残留上次 scaleX）
            tv.text     = (maxNo ?: 0).toString()
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(Color.WHITE)
            tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = uniformScaleX
            tv.background = cellBg(labelBg, drawLeftDark = (i == 0))  // 第一个格子深色左边线
        }

        // 分布 10 格：前三位中该数字计数之和；
        // 大于 0 时热冷色底 + 白字，否则暖黄底 #CCCCCC 小字 0。
        for (i in 0..9) {
            val cell = holder.layoutDist.getChildAt(i) as? TextView ?: continue
            val isLeftCol = (i == 0)
            // Only matrix rows 0..2 contribute. Example: counts of digit 7 at positions 0,1,2
            // equal to 2,0,3 show "5" on the hot or cold background.
            val recent3Sum = (0..2).sumOf { idx -> if (idx < mat.size) mat[idx][i] else 0 }
            if (recent3Sum > 0) {
                applyHitCell(cell, "$recent3Sum", Color.WHITE, labelBg, drawLeftDark = isLeftCol)
            } else {
                cell.textScaleX = 1f
                cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.6f)
                cell.text = "0"; cell.setTextColor(colorMiss)
                cell.setTypeface(null, Typeface.NORMAL); cell.tag = null
                cell.background = cellBg(colorHotColdRowBg, drawLeftDark = isLeftCol)
            }
        }

        // 前三位各自计数最大的数字之和
        val hotColdSum = (0..2).map { idx ->
            val row = if (idx < mat.size) mat[idx] else IntArray(10)
            // Sums the top digit of positions 0..2. Example: top digits 4, 7 and 1 give 12.
            if (isHot) row.indices.maxByOrNull { row[it] } ?: 0
            else       row.indices.maxByOrNull { row[it] } ?: 0
        }.sum()

        // 和（背景色=热冷色，字=白色，加粗）
        holder.tvSum.apply {
            textScaleX = 1f
            text = "$hotColdSum"; setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
            background = cellBg(labelBg, drawLeftDark = true)  // 和值列独立成列
        }

        // 跨：背景色=热冷色，字=白色，加粗
        val hotColdSpan = (0..2).map { idx ->
            val row = if (idx < mat.size) mat[idx] else IntArray(10)
            // Uses the same top digits as the sum. Example: 4, 7 and 1 give a span of 7 - 1 = 6.
            if (isHot) row.indices.maxByOrNull { row[it] } ?: 0
            else row.indices.maxByOrNull { row[it] } ?: 0
        }.let { vals -> (vals.maxOrNull() ?: 0) - (vals.minOrNull() ?: 0) }
        holder.tvSpan.apply {
            text = "$hotColdSpan"; setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
            background = cellBg(labelBg, drawLeftDark = true)  // 跨度列独立成列
        }

        // 位置列（每列10格）：计数大于 0 着热冷色背景，否则 #CCCCCC 小字 0
        holder.posLayouts.forEachIndexed { pos, layout ->
            val row = if (pos < mat.size) mat[pos] else IntArray(10)
            for (i in 0..9) {
                val cell = layout.getChildAt(i) as? TextView ?: continue
                val isLeftCol = (i == 0)
                // Shows the raw count for this position and digit. A zero count shows a small gray
                // "0" on the warm row background.
                val v = row[i]
                if (v > 0) {
                    applyHitCell(cell, "$v", Color.WHITE, labelBg, drawLeftDark = isLeftCol)
                } else {
                    cell.textScaleX = 1f
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.6f)
                    cell.text = "0"; cell.setTextColor(colorMiss)
                    cell.setTypeface(null, Typeface.NORMAL); cell.tag = null
                    cell.background = cellBg(colorHotColdRowBg, drawLeftDark = isLeftCol)
                }
            }
        }
    }

    // ── 辅助方法 ──────────────────────────────────────────────────────────────

    /** 等宽格子：width=0/weight=1，高度 MATCH_PARENT，文字单行居中。 */
    private fun makeCell(ctx: Context): TextView = TextView(ctx).apply {
        // Width 0 with weight 1 gives each of the ten cells an equal share of its container.
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER; includeFontPadding = false
        maxLines = 1; isSingleLine = true; setPadding(0, 0, 0, 0)
    }

    /** 命中格：设文本 + 字色 + 背景色 */
    private fun applyHitCell(tv: TextView, text: String, textColor: Int, bgColor: Int, drawLeftDark: Boolean = false) {
        // applyMissText 后可能残留 scaleX 和字号，先复位
        tv.textScaleX = 1f
        // The size is restored because applyMissText and the zero-count summary cells shrink the
        // font.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)

        tv.text = text
        tv.setTextColor(textColor)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
        // Marks the cell as showing a hit. clearCell and applyMissText reset the tag to null.
        tv.tag = "hit"
        tv.background = cellBg(bgColor, drawLeftDark)
    }

    /** 未命中格：清空文本并设底色。 */
    private fun clearCell(tv: TextView, bgColor: Int, drawLeftDark: Boolean = false) {
        tv.text = ""
        tv.textScaleX = 1f  // 复位可能残留的 scaleX
        tv.setTypeface(null, Typeface.NORMAL)
        tv.tag = null
        tv.background = cellBg(bgColor, drawLeftDark)
    }

    /** 构建格子背景 Drawable：
     *  - 填充色 = 底色；1px 边框颜色 = #E8E8E8（浅灰）。
     *  - drawLeftDark=true 时，底层铺深色 #333333，上层左侧内缩 1px，形成深色左边线。
     */
    private fun cellBg(fillColor: Int, drawLeftDark: Boolean = false): Drawable {
        // 外层：填充色 + 灰边线
        val outer = GradientDrawable().apply { setColor(fillColor); setStroke(1, colorGrid) }
        if (!drawLeftDark) return outer
        // 底层：深色，露出 1px 作为左边线
        val inner = GradientDrawable().apply { setColor(colorGridDark) }
        // Layer 0 fills the whole cell dark. Layer 1 is inset 1px on the left only, so exactly a
        // 1px dark strip shows at the left edge, while the gray stroke still outlines the other
        // sides.
        return LayerDrawable(arrayOf(inner, outer)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /** 设置文字；文字宽度超过列宽 85% 时横向压缩。 */
    private fun fitText(tv: TextView, text: String, color: Int, maxPx: Float, colPx: Int) {
        tv.textScaleX = 1f
        tv.text = text; tv.setTextColor(color); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxPx)
        val paint = Paint().apply { textSize = maxPx }
        val measured = paint.measureText(text)
        val limit = colPx * 0.85f
        // Example: colPx 40 gives a limit of 34. A measured width of 40 gives a scale of 0.85,
        // while narrower text keeps the scale of 1 set above.
        if (measured > limit && measured > 0)     tv.textScaleX = limit / measured
    }

    // ── 热冷标签与位置列配色 ──
    private val colorHotLabel  = Color.parseColor("#D32F2F")  // 热文字：深红（暖黄底上）
    private val colorColdLabel = Color.parseColor("#1976D2")  // 冷文字：深蓝
    /**
     * Indexed by number position 0..4, matching the five position columns.
     */
    private val posColors      = intArrayOf(
        Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2"),
        Color.parseColor("#E65100"), Color.parseColor("#00796B")
    )
    private val posBgColors    = intArrayOf(
        Color.parseColor("#FFEBEE"), Color.parseColor("#E3F2FD"), Color.parseColor("#F3E5F5"),
        Color.parseColor("#FBE9E7"), Color.parseColor("#E0F2F1")
    )
    /**
     * Background colors for the hot and cold summary number, sum, span and counted cells, which
     * all use white text.
     */
    private val colorHotBg  = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")

    // ── 统一横向缩放：粗体 "0" 的宽度缩放到格宽的 95%，限制在 0.25~1.5 ───────────────────
    private val uniformScaleX: Float = run {
        // Property initializers run in declaration order during construction, so this scale is
        // ready before any bind. Example: with a 20px-wide bold "0" and cellWidthPx 30, the scale
        // is 28.5/20 = 1.425, within the 0.25–1.5 clamp.
        val paint = android.graphics.Paint().apply {
            textSize = cellTextSizePx
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
        val w = paint.measureText("0")
        (cellWidthPx * 0.95f / w).coerceIn(0.25f, 1.5f)
    }

    // ── 期号列字号：比号码列小 1dp，最小 6px ───────────────────────
    private val issueSizePx: Float =
        (cellTextSizePx - context.resources.displayMetrics.density * 1f).coerceAtLeast(6f)
}
