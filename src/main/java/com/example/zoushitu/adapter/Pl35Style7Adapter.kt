/*
 * Draws a trend table for draws of five digits: one row for each PlData, then a hot-number row and
 * a cold-number row at the end. onCreateViewHolder gives every row fixed-width columns and
 * rebuilds five 10-cell groups and one 3-cell form group, and ViewHolder caches those containers.
 * onBindViewHolder sends each position to bindDataRow or bindHotColdRow. Both compute figures for
 * the first three digits and for all five (distribution, sum, span, small/large, odd/even, form,
 * sum tail) and paint cells through fitText, applyHitCell, clearCell and cellBg. Rows are
 * recycled, so every bind rewrites each cell's text, scale, typeface and background. Shared state
 * is the data list set by submitList, the lists set by setHotCold, and uniformScaleX, which is
 * computed once.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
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
 * All sizes are raw pixels, fixed at construction; uniformScaleX and issueSizePx are derived from
 * them once, so a different size needs a new adapter. onDataChanged runs each time the adapter is
 * attached to a RecyclerView, not on submitList.
 */
class Pl35Style7Adapter(
    private val context: Context,
    private val cellTextSizePx: Float,    // 分组行/热冷行数字大小（px）
    private val cellWidthPx: Float,       // 每个数字列宽度（px）
    private val rowHeightPx: Int,         // 单行高度（px）
    private val issueColumnWidthPx: Int,  // 期号列宽度（px）
    private val numContainerWidthPx: Int, // 号码行总宽度（px）
    private val singleColWidthPx: Int,    // 单列宽度：和值/跨度/大小/单双（px）
    private val formWidthPx: Int,         // 形态列总宽度（px）
    private val onDataChanged: () -> Unit = {}  // Adapter 附加到 RecyclerView 后的回调
) : RecyclerView.Adapter<Pl35Style7Adapter.ViewHolder>() {

    // Positions 0 to size-1 map straight into this list, and the two extra positions after it are
    // the hot and cold rows.
    private val dataList = mutableListOf<PlData>()
    // Copies the entries into the adapter's own list, replacing the old ones, then redraws
    // everything. The trailing hot and cold rows move whenever the row count changes.
    fun submitList(list: List<PlData>) { dataList.clear(); dataList.addAll(list); notifyDataSetChanged() }

    // ===== 颜色常量 =====
    private val pairColor   = Color.parseColor("#D32F2F")   // 红：本期重的数字
    private val normalColor = Color.parseColor("#333333")   // 深灰：普通数字
    private val colorGrid     = Color.parseColor("#E8E8E8")   // 浅灰边框
    private val colorGridDark = Color.parseColor("#333333")   // 深色分割线（每组数字组之间）
    private val colorHotBg  = Color.parseColor("#FF6D00")   // 热号行背景（橙）
    private val colorColdBg = Color.parseColor("#0288D1")   // 冷号行背景（蓝）

    // 走势格命中文字颜色
    private val pl3SpanTrendColor  = Color.parseColor("#1565C0")   // P3跨度走势：深蓝
    private val pl5SpanTrendColor  = Color.parseColor("#388E3C")   // P5跨度：绿色
    private val pl5SumTailColor    = Color.parseColor("#E65100")   // P5和尾：深橙

    // ===== 热号/冷号数据（通过 setHotCold() 传入）=====
    private var hotNumbers:  List<Int> = emptyList()   // 热号
    private var coldNumbers: List<Int> = emptyList()   // 冷号
    // Only stores the lists and does not notify, so the last two rows show them the next time they
    // are bound, for example after submitList. The lists may hold fewer than five entries: missing
    // places show "-" and count as 0 in sums and spans.
    fun setHotCold(hot: List<Int>, cold: List<Int>) {
        hotNumbers  = hot
        coldNumbers = cold
    }

    // ===== 均匀缩放：保证所有数字看起来大小完全一致 =====
    // 用 Typeface.DEFAULT_BOLD 测 "0"，和实际加粗后的字体一致
    // coerceIn 防止极端情况（字号过小 / 宽度不足）导致 scaleX 异常
    private val uniformScaleX: Float = run {
        // Example: with cellWidthPx 30 and a bold "0" measuring 20px, the scale is 30*0.95/20 =
        // 1.425. With a 40px glyph it is 0.7125. Any result outside 0.25..1.5 is clamped to that
        // range. Data rows, hot/cold rows and hit cells all apply this same value, so every digit
        // is squeezed or stretched alike.
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        (cellWidthPx * 0.95f / p.measureText("0")).coerceIn(0.25f, 1.5f)
    }

    // ===== 期号字体：比正文小 1dp（最小6px）=====
    private val issueSizePx: Float = run {
        // Example: at density 3 with cellTextSizePx 30 the issue text is 27px. With cellTextSizePx
        // 8 it would be 5px, so it is raised to 6px.
        val padPx = 1f * context.resources.displayMetrics.density
        (cellTextSizePx - padPx).coerceAtLeast(6f)
    }

    // items: 数据行 N 条 + 热号行 + 冷号行
    override fun getItemCount() = dataList.size + 2

    // All rows share one view type, so the column widths and cell children are set up here once
    // per holder. Every bind relies on the counts made here: 10 children in each distribution or
    // trend group and 3 in the form group.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl35_style7_row, parent, false)
        // 设置行高
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )
        // 固定期号列宽度
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                // Weight 0 makes the LinearLayout honour this exact width instead of sharing
                // leftover space.
                width = issueColumnWidthPx; weight = 0f
            }
            // 去掉字体留白和 padding，文字居中
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }
        // 固定号码行总宽度
        view.findViewById<LinearLayout>(R.id.layoutNums).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = numContainerWidthPx; weight = 0f
            }
        }
        // tvNum1-5 每格内容居中，单行，清除 padding
        for (numId in intArrayOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvNum4, R.id.tvNum5)) {
            view.findViewById<TextView>(numId).apply {
                gravity = Gravity.CENTER
                maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
            }
        }
        // 固定各单列宽度
        for (id in intArrayOf(
            R.id.tvSum, R.id.tvSpan, R.id.tvPl3SmallBig, R.id.tvPl3OddEven,
            R.id.tvPl5Sum, R.id.tvPl5Span, R.id.tvPl5SmallBig, R.id.tvPl5OddEven
        )) {
            view.findViewById<TextView>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    width = singleColWidthPx; weight = 0f
                }
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                gravity = Gravity.CENTER
            }
        }

        // ── 动态重建分布/走势区：先清空旧子view，再填10个 ──
        val distIds5 = intArrayOf(
            R.id.layoutDist,           // P3 分布组1
            R.id.layoutPl3SpanTrend,   // P3 跨度走势组2
            R.id.layoutPl5Dist,        // P5 分布组3
            R.id.layoutPl5SpanTrend,   // P5 跨度走势组4
            R.id.layoutPl5SumTail      // P5 和尾走势组5
        )
        // Width 0 with weight 1 lets the five groups split whatever width the fixed columns leave,
        // in equal parts.
        for (id in distIds5) {
            view.findViewById<LinearLayout>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    width  = 0
                    weight = 1f
                }
                // Clears any children the layout XML brought, so child index d is always the cell
                // for digit d when binding.
                removeAllViews()
                repeat(10) {
                    addView(makeCell(parent.context))
                }
            }
        }

        // ── P3 形态区：固定宽度，3 格 ──
        view.findViewById<LinearLayout>(R.id.layoutPl3Form).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                // The form block keeps a fixed width and splits it into three cells with makeCell.
                width = formWidthPx; weight = 0f
            }
            removeAllViews()
            repeat(3) { addView(makeCell(parent.context)) }
        }

        return ViewHolder(view)
    }

    // ================================================================
    // 算 P3 形态类型
    // 返回 0=三数各不相同, 1=有一对重号, 2=三数全相同
    // ================================================================
    private fun getPl3FormType(f: IntArray): Int {
        // Reads indices 0..2 with no size check. Examples: [1,2,3] gives 0, [3,3,7] gives 1,
        // [5,5,5] gives 2.
        val a = f[0]; val b = f[1]; val c = f[2]
        return when {
            a == b && b == c -> 2             // 三个数全相同
            a != b && b != c && a != c -> 0   // 三数各不相同
            else -> 1                         // 有一对重号
        }
    }

    /**
     * 找出 P3 中重复的数字，三数全相同时返回该数，无重复返回 null
     */
    private fun findPairedDigit(f: IntArray): Int? {
        // The all-equal case is tested first so [5,5,5] returns 5 before the pair checks. Example:
        // [4,9,4] fails a==b and b==c, then matches a==c and returns 4.
        if (f.size < 3) return null
        val a = f[0]; val b = f[1]; val c = f[2]
        return when {
            a == b && b == c -> a   // 三个数全相同，返回该数
            a == b -> a
            b == c -> b
            a == c -> a
            else -> null      // 无对子则返回 null
        }
    }

    // ================================================================
    // P5 中出现 2 次及以上的数字集合，用于标红
    // ================================================================
    private fun findPairedDigitAll5(all5: IntArray): Set<Int> {
        // Counts each digit in a 10-slot array, so every value must be in 0..9 or the index goes
        // out of bounds. Example: [1,1,3,3,3] gives counts 2 for 1 and 3 for 3, so the result is
        // {1,3}.
        val count = IntArray(10)
        for (d in all5) count[d]++
        return (0..9).filter { count[it] >= 2 }.toSet()
    }

    // 前三位中是否有任意两个数相同
    private fun hasPairInFront3(nums: IntArray): Boolean {
        // Fewer than three entries means no pair. Otherwise any equal pair among the first three
        // counts, including all three equal.
        if (nums.size < 3) return false
        val a = nums[0]; val b = nums[1]; val c = nums[2]
        // 三个数里有任意两个相同 = 有重复
        return a == b || b == c || a == c
    }

    // ================================================================
    // position < dataList.size：数据行；随后依次为热号行、冷号行
    // ================================================================
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Example: with 30 data rows, positions 0..29 are draws, 30 is the hot row and 31 is the
        // cold row.
        when {
            position < dataList.size -> bindDataRow(holder, dataList[position], position)
            position == dataList.size -> bindHotColdRow(holder, isHot = true)
            else -> bindHotColdRow(holder, isHot = false)
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: PlData, rowIdx: Int) {
        // numbers must hold at least five entries: indices 0..4 are read below with no check.
        val n = item.numbers
        val f = intArrayOf(n[0], n[1], n[2])  // 前三位

        // ── 期号（取后两位，去掉前导 0） ――
        val shortNo = item.issueNo.takeLast(2).trimStart('0').ifEmpty { "0" }
        // The issue label keeps the last two characters and drops leading zeros, falling back to
        // "0". "123" gives "23", "07" gives "7", and "100" gives "00", then "", then "0". The
        // border foreground is set again on every bind because bindHotColdRow clears it on
        // recycled holders.
        holder.tvIssueNo.apply {
            fitText(this, shortNo, Color.parseColor("#333333"), issueSizePx, issueColumnWidthPx)
            setTypeface(null, Typeface.NORMAL)
            setBackgroundColor(Color.WHITE)
            // 加边框：让期号单元格在背景网格上更清晰
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // ── 号码行（5个，前3位有重号时标红）────────────
        val hasPairF3  = hasPairInFront3(n)  // 前3位：有任意一对重复？
        // Colouring follows the first three digits only. For [2,7,2,5,5], positions 0..2 turn red
        // and the repeated 5s stay normal, even though the P5 distribution below marks 5 red.
        holder.numViews.forEachIndexed { i, tv ->
            // 前3位（索引0-2）重时标红；后2位（索引3-4）不影响颜色
            val isRedNum = i < 3 && hasPairF3
            val finalColor = if (isRedNum) pairColor else normalColor
            tv.apply {
                // 重置可能被上一轮写入的缩放值，再根据本格重设
                textScaleX = 1f
                text = n[i].toString()
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                setTextColor(finalColor)
                setTypeface(null, Typeface.BOLD)
                // The scale is applied after text, size and typeface are set, so the number cells
                // match the hot/cold row and the hit cells, which use the same value.
                textScaleX = uniformScaleX           // 和热号行完全用同一个缩放值
                // 白底，首格左侧加深色分割线
                setBackground(cellBg(Color.WHITE, darkLeft = i == 0))
            }
        }

        // ── P3 分布组1 ────────────────────────────────────
        val pl3Set  = setOf(f[0], f[1], f[2])
        // The set removes duplicates, so a pair lights one cell. For [4,9,4], cells 4 and 9 are
        // hit and only 4 is drawn red.
        val pairDigit = findPairedDigit(f)   // 找 P3 对子
        for (d in 0..9) {
            // A child that is missing or not a TextView is skipped rather than failing the bind.
            val tv = holder.layoutDist.getChildAt(d) as? TextView ?: continue
            if (d in pl3Set) {
                // 重复的数字标红，其它命中数字用普通色
                val col = if (pairDigit != null && d == pairDigit) pairColor else normalColor
                // darkLeft on digit 0 draws the dark divider at the start of each group,
                // separating it from the column to its left.
                applyHitCell(tv, d.toString(), col, Color.WHITE, darkLeft = d == 0)
            } else {
                clearCell(tv, Color.WHITE, darkLeft = d == 0)
            }
        }

        // ── P3 和值 ────────────────────────────────────────
        holder.tvSum.apply {
            // The P3 sum and span come ready-made from PlData, while the P5 figures below are
            // computed here from the digits.
            fitText(this, item.pl3Sum.toString(), Color.parseColor("#E91E63"), cellTextSizePx * 0.85f, singleColWidthPx)
            setTypeface(null, Typeface.NORMAL)
            setBackground(cellBg(Color.WHITE, darkLeft = true))
        }

        // ── P3 跨度 ────────────────────────────────────────
        holder.tvSpan.apply {
            fitText(this, item.pl3Span.toString(), Color.parseColor("#E65100"), cellTextSizePx * 0.85f, singleColWidthPx)
            setTypeface(null, Typeface.NORMAL)
            setBackground(cellBg(Color.WHITE, darkLeft = true))
        }

        // ── P3 大小 ────────────────────────────────────────
        // rule: 0-4 small, 5-9 large
        val pl3Small = f.count { it in 0..4 }
        // Example: [2,7,5] has one digit in 0..4 and two in 5..9, so it shows "1:2".
        val pl3Large = f.count { it in 5..9 }
        holder.tvPl3SmallBig.apply {
            fitText(this, "$pl3Small:$pl3Large", Color.parseColor("#00695C"), cellTextSizePx * 0.75f, singleColWidthPx)
            setTypeface(null, Typeface.BOLD)
            setBackground(cellBg(Color.WHITE, darkLeft = true))
        }

        // ── P3 单双 ────────────────────────────────────────
        val pl3Odd  = f.count { it % 2 != 0 }
        // 0 counts as even. Example: [2,7,5] shows "2:1".
        val pl3Even = f.count { it % 2 == 0 }
        holder.tvPl3OddEven.apply {
            fitText(this, "$pl3Odd:$pl3Even", Color.parseColor("#4527A0"), cellTextSizePx * 0.75f, singleColWidthPx)
            setTypeface(null, Typeface.BOLD)
            setBackground(cellBg(Color.WHITE, darkLeft = true))
        }

        // ── P3 形态 ──────────────────────────────────────
        // 三数各不相同(0): 第1格蓝"6"，有对子(1): 第2格红"3"，三数相同(2): 第3格红"豹"
        val formType = getPl3FormType(f)
        // At most one of the three form cells is hit for a row. Which one depends on the type:
        // cell 0 for three different digits, cell 1 for a pair, cell 2 for all three equal. The
        // other cells are cleared.
        for (i in 0..2) {
            val tv = holder.layoutPl3Form.getChildAt(i) as? TextView ?: continue
            when {
                formType == 0 && i == 0 -> applyHitCell(tv, "6", Color.parseColor("#1565C0"), Color.WHITE, darkLeft = i == 0)
                formType == 1 && i == 1 -> applyHitCell(tv, "3", pairColor, Color.WHITE, darkLeft = i == 0)
                formType == 2 && i == 2 -> applyHitCell(tv, "豹", pairColor, Color.WHITE, darkLeft = i == 0)
                else -> clearCell(tv, Color.WHITE, darkLeft = i == 0)
            }
        }

        // ── P3 跨度走势组2 ──────────────────────────────────
        val pl3Span = item.pl3Span
        // Only the cell whose index equals the span is hit. A span outside 0..9 leaves the whole
        // group empty.
        for (i in 0..9) {
            val tv = holder.layoutPl3SpanTrend.getChildAt(i) as? TextView ?: continue
            if (i == pl3Span) applyHitCell(tv, i.toString(), pl3SpanTrendColor, Color.WHITE, darkLeft = i == 0)
            else clearCell(tv, Color.WHITE, darkLeft = i == 0)
        }

        // ── P5 分布区组3 ────────────────────────────────────
        // 同一数字出现2次及以上标红
        val all5 = intArrayOf(n[0], n[1], n[2], n[3], n[4])
        // Example: [1,1,3,3,3] gives duplicates {1,3} and a presence set {1,3}, so both cells are
        // hit and both are red.
        val pl5DupDigits = findPairedDigitAll5(all5)
        val pl5Set  = setOf(n[0], n[1], n[2], n[3], n[4])
        for (d in 0..9) {
            val tv = holder.layoutPl5Dist.getChildAt(d) as? TextView ?: continue
            if (d in pl5Set) {
                val col = if (d in pl5DupDigits) pairColor else normalColor
                applyHitCell(tv, d.toString(), col, Color.WHITE, darkLeft = d == 0)
            } else {
                clearCell(tv, Color.WHITE, darkLeft = d == 0)
            }
        }

        // ── P5 和值 ────────────────────────────────────────
        val pl5Sum = all5.sum()
        // Example: [1,1,3,3,3] sums to 11.
        holder.tvPl5Sum.apply {
            fitText(this, pl5Sum.toString(), Color.parseColor("#E91E63"), cellTextSizePx * 0.75f, singleColWidthPx)
            setTypeface(null, Typeface.BOLD)
            setBackground(cellBg(Color.WHITE, darkLeft = true))
        }

        // ── P5 跨度 ────────────────────────────────────────
        val pl5Span = (all5.maxOrNull() ?: 0) - (all5.minOrNull() ?: 0)
        // Max minus min of the five digits: [1,1,3,3,3] gives 3-1 = 2. The fallbacks to 0 apply
        // only to an empty array, which cannot happen here.
        holder.tvPl5Span.apply {
            fitText(this, pl5Span.toString(), Color.parseColor("#E65100"), cellTextSizePx * 0.85f, singleColWidthPx)
            setTypeface(null, Typeface.BOLD)
            setBackground(cellBg(Color.WHITE, darkLeft = true))
        }

        // ── P5 大小 ────────────────────────────────────────
        val pl5Small = all5.count { it in 0..4 }
        val pl5Large = all5.count { it in 5..9 }
        holder.tvPl5SmallBig.apply {
            fitText(this, "$pl5Small:$pl5Large", Color.parseColor("#00695C"), cellTextSizePx * 0.7f, singleColWidthPx)
            setTypeface(null, Typeface.BOLD)
            setBackground(cellBg(Color.WHITE, darkLeft = true))
        }

        // ── P5 单双 ────────────────────────────────────────
        val pl5Odd  = all5.count { it % 2 != 0 }
        val pl5Even = all5.count { it % 2 == 0 }
        holder.tvPl5OddEven.apply {
            fitText(this, "$pl5Odd:$pl5Even", Color.parseColor("#4527A0"), cellTextSizePx * 0.7f, singleColWidthPx)
            setTypeface(null, Typeface.BOLD)
            setBackground(cellBg(Color.WHITE, darkLeft = true))
        }

        // ── P5 跨度走势组4 ──────────────────────────────────
        for (i in 0..9) {
            val tv = holder.layoutPl5SpanTrend.getChildAt(i) as? TextView ?: continue
            if (i == pl5Span) applyHitCell(tv, i.toString(), pl5SpanTrendColor, Color.WHITE, darkLeft = i == 0)
            else clearCell(tv, Color.WHITE, darkLeft = i == 0)
        }

        // ── P5 和尾走势组5 ──────────────────────────────────
        val pl5Tail = pl5Sum % 10
        // The sum tail is the last digit of the P5 sum: 11 gives 1, so cell 1 is hit.
        for (i in 0..9) {
            val tv = holder.layoutPl5SumTail.getChildAt(i) as? TextView ?: continue
            if (i == pl5Tail) applyHitCell(tv, i.toString(), pl5SumTailColor, Color.WHITE, darkLeft = i == 0)
            else clearCell(tv, Color.WHITE, darkLeft = i == 0)
        }

    }

    // ================================================================
    // 绑定热号行或冷号行
    // ================================================================
    private fun bindHotColdRow(holder: ViewHolder, isHot: Boolean) {
        // The hot or cold list is treated like a draw: its first three entries stand for P3 and
        // its first five for P5. Small/large and odd/even show "-", and the form cells stay empty.
        val label  = if (isHot) "热" else "冷"
        val nums   = if (isHot) hotNumbers else coldNumbers
        val bg     = if (isHot) colorHotBg else colorColdBg
        val labelColor = Color.parseColor(if (isHot) "#D32F2F" else "#1976D2")
        // This pale fill is used for the label cell and for every non-hit cell in these two rows.
        val whiteBg    = Color.parseColor("#FFF8E1")

        // 第一格：行标签（热/冷）
        holder.tvIssueNo.apply {
            textScaleX = 1f
            text = label
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, issueSizePx)
            setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD)
            // 热/冷行标签格都用淡黄背景
            setBackground(cellBg(whiteBg))
            // A holder last used for a data row still carries the issue border, so it is removed
            // here.
            setSafeForeground(null)  // 清除可能残留的期号边框
        }

        // 号码行：5格依次显示热/冷号，缺少时显示 "-"
        holder.numViews.forEachIndexed { i, tv ->
            tv.apply {
                textScaleX = 1f
                // Example: nums [3,8] shows "3", "8", "-", "-", "-".
                val numText = if (i < nums.size) nums[i].toString() else "-"
                text = numText
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                setTextColor(Color.WHITE)
                setTypeface(null, Typeface.BOLD)
                // 应用均匀缩放，保证展示大小一致
                textScaleX = uniformScaleX
                setBackground(cellBg(bg, darkLeft = i == 0))
            }
        }
        // ── P3 分布组1 热冷行 ────────────────────────────────
        val hotPl3Set = (0..2).mapNotNull { nums.getOrNull(it) }.toSet()
        for (d in 0..9) {
            val tv = holder.layoutDist.getChildAt(d) as? TextView ?: continue
            if (d in hotPl3Set) applyHitCell(tv, d.toString(), Color.WHITE, bg, darkLeft = d == 0)
            else clearCell(tv, whiteBg, darkLeft = d == 0)
        }

        // ── P3 和值 ────────────────────────────────────────
        val hotPl3Sum = (0..2).sumOf { i -> nums.getOrNull(i) ?: 0 }
        // Missing places count as 0: [3,8] gives 3+8+0 = 11.
        holder.tvSum.apply {
            textScaleX = 1f; text = hotPl3Sum.toString()
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD); setBackground(cellBg(bg, darkLeft = true))
        }

        // ── P3 跨度 ────────────────────────────────────────
        val pl3HotV = (0..2).map { i -> nums.getOrNull(i) ?: 0 }
        // Missing places are filled with 0 before the span is taken, so [3,8] becomes [3,8,0] with
        // span 8-0 = 8. An empty list gives 0.
        val pl3HotSpan = (pl3HotV.maxOrNull() ?: 0) - (pl3HotV.minOrNull() ?: 0)
        holder.tvSpan.apply {
            textScaleX = 1f; text = pl3HotSpan.toString()
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD); setBackground(cellBg(bg, darkLeft = true))
        }

        // ── P3 大小 ────────────────────────────────────────
        holder.tvPl3SmallBig.apply {
            textScaleX = 1f; text = "-"; setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.75f)
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD); setBackground(cellBg(bg, darkLeft = true))
        }

        // ── P3 单双 ────────────────────────────────────────
        holder.tvPl3OddEven.apply {
            textScaleX = 1f; text = "-"; setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.75f)
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD); setBackground(cellBg(bg, darkLeft = true))
        }

        // ── P3 形态 ──────────────────────────────────
        for (i in 0..2) {
            val tv = holder.layoutPl3Form.getChildAt(i) as? TextView ?: continue
            clearCell(tv, whiteBg, darkLeft = i == 0)
        }

        // ── P3 跨度走势组2 ──────────────────────────────────
        for (i in 0..9) {
            val tv = holder.layoutPl3SpanTrend.getChildAt(i) as? TextView ?: continue
            // Hit cells take the row colour as background with white text, the reverse of the
            // non-hit cells.
            if (i == pl3HotSpan) applyHitCell(tv, i.toString(), Color.WHITE, bg, darkLeft = i == 0)
            else clearCell(tv, whiteBg, darkLeft = i == 0)
        }

        // ── P5 分布区组3 ────────────────────────────────────
        val hotPl5Set = (0..4).mapNotNull { nums.getOrNull(it) }.toSet()
        for (d in 0..9) {
            val tv = holder.layoutPl5Dist.getChildAt(d) as? TextView ?: continue
            if (d in hotPl5Set) applyHitCell(tv, d.toString(), Color.WHITE, bg, darkLeft = d == 0)
            else clearCell(tv, whiteBg, darkLeft = d == 0)
        }

        // ── P5 和值 ────────────────────────────────────────
        val hotPl5Sum = (0..4).sumOf { i -> nums.getOrNull(i) ?: 0 }
        // Same 0-filling over five places: [3,8] gives 11.
        holder.tvPl5Sum.apply {
            textScaleX = 1f; text = hotPl5Sum.toString(); setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.75f)
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD); setBackground(cellBg(bg, darkLeft = true))
        }

        // ── P5 跨度 ────────────────────────────────────────
        val pl5HotV = (0..4).map { i -> nums.getOrNull(i) ?: 0 }
        // [3,8] becomes [3,8,0,0,0], so the span is 8.
        val pl5HotSpan = (pl5HotV.maxOrNull() ?: 0) - (pl5HotV.minOrNull() ?: 0)
        holder.tvPl5Span.apply {
            textScaleX = 1f; text = pl5HotSpan.toString(); setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD); setBackground(cellBg(bg, darkLeft = true))
        }

        // ── P5 大小 ────────────────────────────────────────
        holder.tvPl5SmallBig.apply {
            textScaleX = 1f; text = "-"; setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.7f)
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD); setBackground(cellBg(bg, darkLeft = true))
        }

        // ── P5 单双 ────────────────────────────────────────
        holder.tvPl5OddEven.apply {
            textScaleX = 1f; text = "-"; setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.7f)
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD); setBackground(cellBg(bg, darkLeft = true))
        }

        // ── P5 跨度走势组4 ──────────────────────────────────
        for (i in 0..9) {
            val tv = holder.layoutPl5SpanTrend.getChildAt(i) as? TextView ?: continue
            if (i == pl5HotSpan) applyHitCell(tv, i.toString(), Color.WHITE, bg, darkLeft = i == 0)
            else clearCell(tv, whiteBg, darkLeft = i == 0)
        }

        // ── P5 和尾走势组5 ──────────────────────────────────
        val pl5HotTail = hotPl5Sum % 10
        // Example: a sum of 11 hits tail cell 1.
        for (i in 0..9) {
            val tv = holder.layoutPl5SumTail.getChildAt(i) as? TextView ?: continue
            if (i == pl5HotTail) applyHitCell(tv, i.toString(), Color.WHITE, bg, darkLeft = i == 0)
            else clearCell(tv, whiteBg, darkLeft = i == 0)
        }
    }

    // ================================================================
    // applyFooterStatText: 统计行专用字号缩放（例："3:7" 可完整显示）
    // 注意：使用绝对字号，不参考 uniformScaleX（那是数字列专用）
    // ================================================================
    private fun applyFooterStatText(tv: TextView, text: String, bgColor: Drawable, sizeRatio: Float = 0.85f) {
        tv.textScaleX = 1f

        // 统计单元格统一用绝对字号，不用 uniformScaleX（那是数字列专用）
        val adjustedSizePx = when {
            text.length >= 4 -> (cellTextSizePx * (sizeRatio * 0.78f)).coerceAtLeast(6f)   // 如 10:19
            text.length == 3 -> (cellTextSizePx * (sizeRatio * 0.86f)).coerceAtLeast(6f)   // 如 3:7
            text.length == 2 -> (cellTextSizePx * sizeRatio).coerceAtLeast(6f)             // 如 12
            else             -> cellTextSizePx
        }
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, adjustedSizePx)
        tv.text = text
        tv.setTextColor(Color.WHITE)
        tv.setTypeface(null, Typeface.BOLD)

        // ── 统计单元格宽度自适应（防止 3:7 等字符串超出格子）──
        // 如果文本测量宽度超过可用宽度，用 scaleX 压缩
        val paint = Paint().apply {
            textSize = adjustedSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val measured = paint.measureText(text)
        val cellInnerWidth = (numContainerWidthPx / 3) * 0.84f
        if (measured > cellInnerWidth && measured > 0f) {
            tv.textScaleX = cellInnerWidth / measured
        } else {
            tv.textScaleX = 1f
        }

        tv.setBackground(bgColor)
    }

    // ================================================================
    // makeCell: 创建形态/分布组的子 TextView（每格平分空间）
    // ================================================================
    private fun makeCell(ctx: Context) = TextView(ctx).apply {
        // Width 0 with weight 1 makes the cells share their group's width equally. Single line
        // with no padding keeps one digit centred in a narrow cell.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        gravity   = Gravity.CENTER
        setIncludeFontPadding(false)
        maxLines  = 1
        setSingleLine(true)
        setPadding(0, 0, 0, 0)  // 清除默认 padding
    }

    // ================================================================
    // applyHitCell: 在形态/分布组中显示命中格子
    //   color    = 文字颜色
    //   bgColor  = 格子底色（热/冷行传对应主题色，否则传 Color.WHITE）
    // ================================================================
    private fun applyHitCell(tv: TextView, text: String, color: Int, bgColor: Int, darkLeft: Boolean) {
        // Hit cells always use the full cell text size and uniformScaleX, like the number columns.
        // The tag is set to "hit" here and cleared to null by clearCell.
        tv.apply {
            textScaleX = 1f
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            this.text = text
            setTextColor(color)
            setTypeface(null, Typeface.BOLD)
            textScaleX = uniformScaleX
            tag = "hit"
            setBackground(cellBg(bgColor, darkLeft))
        }
    }

    // ================================================================
    // clearCell: 清空形态/分布格子（非命中位置）
    // ================================================================
    private fun clearCell(tv: TextView, bgColor: Int, darkLeft: Boolean) {
        // Only the text, scale, typeface, tag and background are reset. The colour and size stay
        // as they were, which shows nothing because the text is empty.
        tv.apply {
            text = ""
            textScaleX = 1f
            setTypeface(null, Typeface.NORMAL)
            tag = null
            setBackground(cellBg(bgColor, darkLeft))
        }
    }

    /** 格子背景：darkLeft=true 时在左侧画 1px 深色线（分纵向组用），其余情况是普通浅灰边框 */
    private fun cellBg(fillColor: Int, darkLeft: Boolean = false): Drawable {
        // Builds a new drawable on every call: a fill with a 1px light-grey stroke.
        val bg = GradientDrawable().apply { setColor(fillColor); setStroke(1, colorGrid) }
        if (!darkLeft) return bg

        // Layer 0 is a solid dark rectangle over the full bounds. Layer 1, the normal cell, is
        // inset 1px from the left, so only a 1px dark strip shows on the left edge.
        val darkLine = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(darkLine, bg)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    // The base size stays fixed and only the horizontal scale changes, and only downward. Example:
    // maxWidthPx 40 leaves 34px. A text measuring 42px gets scale 34/42 ≈ 0.81, while one
    // measuring 30px keeps 1. The measure uses a plain Paint at baseSizePx with no typeface set.
    private fun fitText(tv: TextView, text: String, color: Int, baseSizePx: Float, maxWidthPx: Int) {
        tv.apply {
            textScaleX = 1f
            this.text = text
            setTextColor(color)
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, baseSizePx)
        }
        val paint = Paint().apply {
            textSize = baseSizePx
            // 用默认字体测量
        }
        val textWidth = paint.measureText(text)
        val innerMaxWidth = maxWidthPx * 0.85f  // 留 15% 边距
        tv.apply {
            if (textWidth > innerMaxWidth && textWidth > 0f) {
                textScaleX = innerMaxWidth / textWidth
            }
        }
    }

    /** Adapter 附加到 RecyclerView 后，通知外部 */
    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        // post runs the callback on a later pass of the view's message queue, after the attach
        // call returns, once for each attach.
        super.onAttachedToRecyclerView(rv)
        // post 到消息队列，推迟回调
        rv.post { onDataChanged() }
    }

    // ================================================================
    // ViewHolder：预先缓存所有子 View 引用，避免滚动时重复 findViewById
    // ================================================================
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each lookup runs once per holder. An id missing from the layout makes this non-null
         * property throw while the holder is being built.
         */
        val tvIssueNo: TextView       = view.findViewById(R.id.tvIssueNo)
        val tvNum1: TextView          = view.findViewById(R.id.tvNum1)
        val tvNum2: TextView          = view.findViewById(R.id.tvNum2)
        val tvNum3: TextView          = view.findViewById(R.id.tvNum3)
        val tvNum4: TextView          = view.findViewById(R.id.tvNum4)
        val tvNum5: TextView          = view.findViewById(R.id.tvNum5)

        /**
         * These fields hold the group containers. The cells inside them are the children added in
         * onCreateViewHolder and are reached by index when binding.
         */
        val layoutDist: LinearLayout       = view.findViewById(R.id.layoutDist)
        val tvSum: TextView           = view.findViewById(R.id.tvSum)
        val tvSpan: TextView          = view.findViewById(R.id.tvSpan)
        val tvPl3SmallBig: TextView   = view.findViewById(R.id.tvPl3SmallBig)
        val tvPl3OddEven: TextView    = view.findViewById(R.id.tvPl3OddEven)

        val layoutPl3Form: LinearLayout       = view.findViewById(R.id.layoutPl3Form)
        val layoutPl3SpanTrend: LinearLayout  = view.findViewById(R.id.layoutPl3SpanTrend)

        val layoutPl5Dist: LinearLayout      = view.findViewById(R.id.layoutPl5Dist)
        val tvPl5Sum: TextView        = view.findViewById(R.id.tvPl5Sum)
        val tvPl5Span: TextView       = view.findViewById(R.id.tvPl5Span)
        val tvPl5SmallBig: TextView   = view.findViewById(R.id.tvPl5SmallBig)
        val tvPl5OddEven: TextView    = view.findViewById(R.id.tvPl5OddEven)
        val layoutPl5SpanTrend: LinearLayout  = view.findViewById(R.id.layoutPl5SpanTrend)
        val layoutPl5SumTail: LinearLayout    = view.findViewById(R.id.layoutPl5SumTail)

        // 方便遍历的号码 TextView 数组
        val numViews = arrayOf(tvNum1, tvNum2, tvNum3, tvNum4, tvNum5)
    }
}
