/*
 * Builds a trend matrix for three-digit draws. There is one row per PlData entry, followed by a
 * hot summary row and then a cold summary row. Construction precomputes, for every row and digit,
 * how many rows have passed since the digit last appeared: once for any position, and once for
 * each of the three positions. It also counts how often each digit appears. onCreateViewHolder
 * sizes the fixed columns and injects ten cell TextViews into each of four grids once. bindData
 * and bindHotCold only restyle those cells, so the layout work stays in creation and the restyling
 * stays in binding. onDataChanged is posted after the adapter attaches.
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
 * 排列三矩阵适配器
 * 布局：期号 | 号1 | 号2 | 号3 | 和值 | 距离分区 | 百位 | 十位 | 个位 | 跨度
 * B 类：重复号码分色（2个同号=粉色 3个同号=橙色）
 * C 类：遗漏数（浅灰）
 * D 类：位置分区（百/十/个）
 * E 类：热冷区
 */
class Pl3Adapter2(
    private val data: List<PlData>,
    private val hotCold: Pl3Adapter.HotColdPl3,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val fixedColWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<Pl3Adapter2.ViewHolder>() {

    // ── 颜色常量 ──
    private val colorGrid: Int = Color.parseColor("#CCCCCC")
    /**
     * Fills the 1px left strip that cellBg draws when darkLeft is true, marking the first cell of
     * a column group.
     */
    private val colorGridDark: Int = Color.parseColor("#333333")

    // B 区：重复号码
    private val colorPairBg: Int = Color.parseColor("#E91E63")
    /**
     * White text used on colorPairBg when a digit occurs exactly twice among the three drawn
     * numbers.
     */
    private val colorPairText = Color.WHITE
    private val colorTripleBg: Int = Color.parseColor("#FF6D00")
    private val colorTripleText = Color.WHITE

    // E 区：热冷区
    private val colorHotBg: Int = Color.parseColor("#FF6D00")
    /**
     * colorHotBg and colorColdBg fill the number, sum and span cells of the hot and cold summary
     * rows.
     */
    private val colorColdBg: Int = Color.parseColor("#0288D1")
    // C 区：遗漏数
    private val colorMissDist: Int = Color.parseColor("#CCCCCC")
    /**
     * Slightly darker than colorMissDist, so per-position miss counts look different from
     * any-position ones.
     */
    private val colorMissPos: Int = Color.parseColor("#BBBBBB")

    /**
     * Horizontal scale that makes a bold "0" at cellTextSizePx fill 95% of cellWidthPx, clamped to
     * 0.3..2.0. Example: cell 40px, "0" 20px gives 40*0.95/20 = 1.9. A "0" of 10px gives 3.8,
     * which clamps to 2.0. A zero measured width gives Infinity, which also clamps to 2.0.
     */
    private val uniformScaleX: Float = run {
        val paint = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val zeroW = paint.measureText("0")
        (cellWidthPx * 0.95f / zeroW).coerceIn(0.3f, 2.0f)
    }
    /** ViewHolder 缓存 */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * Looks up every view once. The IDs must exist in item_pl3_trend2, because findViewById
         * results are cast to non-null types.
         */
        val tvIssue: TextView = v.findViewById(R.id.tvIssueNo)
        val tvNums: Array<TextView> = arrayOf(
            v.findViewById(R.id.tvNum1),
            v.findViewById(R.id.tvNum2),
            v.findViewById(R.id.tvNum3)
        )
        val tvSum: TextView = v.findViewById(R.id.tvSum)
        val tvSpan: TextView = v.findViewById(R.id.tvSpan)
        /**
         * The order is fixed: index 0 is the distance grid, and 1..3 are the three position grids.
         * bindData, bindHotCold and the ZONE_* arrays all index by this order.
         */
        val gridLayouts: Array<LinearLayout> = arrayOf(
            v.findViewById(R.id.layoutDist),
            v.findViewById(R.id.layoutBai),
            v.findViewById(R.id.layoutShi),
            v.findViewById(R.id.layoutGe)
        )
    }

    // C 区: 遗漏数矩阵
    private val distMiss: Array<IntArray> = Array(data.size) { IntArray(10) }
    // 百十个各自的独立遗漏：posMiss[position][rowIdx][digit]
    private val posMiss: Array<Array<IntArray>> = Array(3) { Array(data.size) { IntArray(10) } }

    /**
     * Must stay below the distMiss and posMiss declarations. Kotlin runs initializers and init
     * blocks in textual order, so moving it up would write into arrays not yet assigned.
     */
    init { computeMissCounts() }

    /** 百十个各位的数字出现次数（热区显示）*/
    private val posFreq: Array<IntArray> = Array(3) { pos ->
        IntArray(10) { digit -> data.count { it.pl3Numbers[pos] == digit } }
    }
    /** 距离分区：包含各数字的期数（热区显示）*/
    private val distFreq: IntArray = IntArray(10) { digit -> data.count { digit in it.pl3Numbers } }

    /** 复位遗漏计算 */
    private fun computeMissCounts() {
        // 距离分区遗漏
        for (digit in 0..9) {
            // Counts rows since the digit last appeared, scanning from index 0 upward. A row
            // containing the digit stores 0. Example: digit 5 in rows 0 and 3 gives 0,1,2,0. Rows
            // before the first appearance count 1,2,3…
            var miss = 0
            for (i in data.indices) {
                // A match in any of the three positions resets the streak.
                if (digit in data[i].pl3Numbers) miss = 0 else miss++
                distMiss[i][digit] = miss
            }
        }
        // 百十个：各自独立复位遗漏（每列仅在自己位匹配时重置）
        for (p in 0..2) {
            for (digit in 0..9) {
                var miss = 0
                for (i in data.indices) {
                    // Only a match in position p resets this streak. A digit appearing elsewhere
                    // in the row still increments it.
                    if (data[i].pl3Numbers[p] == digit) miss = 0 else miss++
                    posMiss[p][i][digit] = miss
                }
            }
        }
    }

    // ════════════════════════════════════════
    //  RecyclerView Interface
    // ════════════════════════════════════════

    override fun getItemCount(): Int = data.size + 2

    /**
     * All layout params and cell creation happen here, once per holder. Binding only changes text,
     * size, colour, typeface and background, so structural changes belong here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl3_trend2, parent, false)
        // Forces every row, data and summary alike, to rowHeightPx whatever the XML says.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )

        // ── 一次性设置所有布局 — onBindViewHolder 中跳过 ──
        val ctx = parent.context

        // 期号：固定宽度，正文居中
        val issueLp = view.findViewById<TextView>(R.id.tvIssueNo).layoutParams as LinearLayout.LayoutParams
        // Weight 0 makes LinearLayout honour the fixed pixel width instead of sharing leftover
        // space.
        issueLp.width = issueColumnWidthPx
        issueLp.weight = 0f
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            setIncludeFontPadding(false)
            setPadding(0, 0, 0, 0)             // 去除内边距
            gravity = Gravity.CENTER           // 令正文严格居中
        }

        // 固定列（号1/号2/号3）
        val fixedIds = intArrayOf(
            R.id.tvNum1, R.id.tvNum2, R.id.tvNum3
        )
        // The three number columns get the same fixed width as the sum and span columns.
        for (id in fixedIds) {
            val tv = view.findViewById<TextView>(id)
            val lp = tv.layoutParams as LinearLayout.LayoutParams
            lp.width = fixedColWidthPx
            lp.weight = 0f
            tv.apply {
                gravity = Gravity.CENTER
                maxLines = 1
                setIncludeFontPadding(false)
                setPadding(0, 0, 0, 0)
                // Placeholder background only. Both bind methods replace it.
                background = borderBg(Color.WHITE)
            }
        }

        // Sum 清洗
        view.findViewById<TextView>(R.id.tvSum).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = fixedColWidthPx
            lp.weight = 0f
            gravity = Gravity.CENTER
            maxLines = 1
            setIncludeFontPadding(false)
            setPadding(0, 0, 0, 0)
            background = borderBg(Color.parseColor("#FFF3E0"))
        }

        // 网格容器 (weight 均分) + 动态注入单元格 TextView
        val gridIds = intArrayOf(R.id.layoutDist, R.id.layoutBai, R.id.layoutShi, R.id.layoutGe)
        // colorIdx advances with gridIds, so grid g starts with ZONE_BG_COLORS[g] as its cell
        // background.
        var colorIdx = 0
        for (id in gridIds) {
            val ll = view.findViewById<LinearLayout>(id)
            val lp = ll.layoutParams as LinearLayout.LayoutParams
            // Width 0 with weight 10 splits the leftover width equally among the four grids. The
            // weight matches the ten weight-1 cells inside each grid.
            lp.width = 0; lp.weight = 10f
            // Clears any XML children so each grid holds exactly ten cells. The bind loops read
            // them with getChildAt(0..9).
            ll.removeAllViews()
            repeat(10) { ll.addView(createCell(ctx, ZONE_BG_COLORS[colorIdx])) }
            colorIdx++
        }

        // Span 清洗
        view.findViewById<TextView>(R.id.tvSpan).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = fixedColWidthPx
            lp.weight = 0f
            gravity = Gravity.CENTER
            maxLines = 1
            setIncludeFontPadding(false)
            setPadding(0, 0, 0, 0)
            background = borderBg(Color.parseColor("#E8F5E9"))
        }

        return ViewHolder(view)
    }

    /**
     * getItemCount adds two rows. Positions below data.size are data rows, position data.size is
     * the hot row, and data.size+1 is the cold row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindData(holder, data[position], position)
            position == data.size -> bindHotCold(holder, true)
            else -> bindHotCold(holder, false)
        }
    }

    // ════════════════════════════════════════
    //  期号取最后 3 位并去掉前导 0
    // ════════════════════════════════════════

    private fun bindData(holder: ViewHolder, item: PlData, rowIdx: Int) {
        // One dp is converted to pixels and taken off the cell size, with a floor of 6px. The
        // result is passed as pixels. Example: density 3 and size 30px give 27px.
        val dm = holder.itemView.context.resources.displayMetrics
        val trendTextSp = (cellTextSizePx - dm.density * 1.0f).coerceAtLeast(6f)
        val nums = item.pl3Numbers
        val sum = item.pl3Sum
        val span = item.pl3Span

        // ── 期号 ──
        holder.tvIssue.apply {
            // Keeps the last three characters and strips leading zeros, so an all-zero suffix
            // shows "0". Example: "12089" → "089" → "89".
            val sufStr = item.issueNo.takeLast(3)
            val displayStr = sufStr.trimStart('0').ifEmpty { "0" }
            fitText(holder.tvIssue, displayStr, Color.parseColor("#333333"),
                trendTextSp, issueColumnWidthPx)
            // fitText does not touch the typeface. The weight is set here because the hot and cold
            // rows leave this recycled view bold.
            setTypeface(null, Typeface.NORMAL)
            setBackgroundColor(Color.WHITE)
            // The border is drawn as a foreground over the plain white background.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // ── 号1/号2/号3 ──
        for (i in 0..2) {
            holder.tvNums[i].apply {
                text = nums[i].toString()
                setTextColor(NUM_COLORS[i])
                setTypeface(null, Typeface.BOLD)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                // Only the first number cell gets cellBg's dark left strip, setting the numbers
                // apart from the issue column.
                background = if (i == 0) cellBg(Color.WHITE, true) else borderBg(Color.WHITE)
            }
        }

        // ── Sum ──
        holder.tvSum.apply {
            // The sum uses 85% of the cell text size and is squeezed to fit 85% of the column
            // width.
            fitText(holder.tvSum, sum.toString(), Color.parseColor("#FF6D00"),
                cellTextSizePx * 0.85f, fixedColWidthPx)
            setTypeface(null, Typeface.NORMAL)
            background = cellBg(Color.parseColor("#FFF3E0"), true)
        }

        // ── 网格区域: 位置分区 + 距离分区 ──
        // B区：重复数检测
        val posCount = IntArray(10)
        // Counts each digit across the three numbers. Values outside 0..9 are ignored, so they
        // never index out of range.
        for (n in nums) if (n in 0..9) posCount[n]++
        val dup = nums.filter { it in 0..9 }.toSet()
        val isTriple = nums.size == 3 && nums[0] == nums[1] && nums[1] == nums[2]
        val isDup2 = (0..9).any { posCount[it] == 2 }

        // For each grid, each of the ten cells is restyled from scratch, because recycled cells
        // keep their previous text, size, scale and tag.
        for (g in 0..3) {
            val ll = holder.gridLayouts[g]
            val bg = ZONE_BG_COLORS[g]
            val tc = ZONE_COLORS[g]
            for (c in 0..9) {
                // A child that is not a TextView is skipped rather than cast.
                val tv = ll.getChildAt(c) as? TextView ?: continue
                // The first cell of each grid carries the dark left strip.
                val runFirst = (c == 0)
                when (g) {
                    0 -> {
                        // 第1组：距离分区
                        if (c in dup) {
                            // B类：重复号码（保留高亮）
                            when {
                                // Example: numbers 3,3,7. Cell 3 has count 2 and shows white on
                                // pink. Cell 7 has count 1 and uses the zone colours. Numbers
                                // 5,5,5 make cell 5 white on orange.
                                posCount[c] >= 3 -> { applyGridText(tv, c.toString(), colorTripleText); tv.tag = "hit"; tv.background = cellBg(colorTripleBg, runFirst) }
                                posCount[c] == 2 -> { applyGridText(tv, c.toString(), colorPairText); tv.tag = "hit"; tv.background = cellBg(colorPairBg, runFirst) }
                                else -> { applyGridText(tv, c.toString(), tc); tv.tag = "hit"; tv.background = cellBg(bg, runFirst) }
                            }
                        } else {
                            // 收起普通号码，置空背景
                            tv.background = cellBg(bg, runFirst)
                            // 小内框C区：距离遗漏 (灰色)
                            val miss = if (showMissCount) distMiss[rowIdx][c] else 0
                            // The cell's digit is not drawn in this row, so the streak is at least
                            // 1 whenever showMissCount is true. When it is false, miss is 0 and
                            // the cell is cleared.
                            if (miss > 0) applyMissText(tv, miss.toString(), colorMissDist) else clearCell(tv)
                            // "hit" marks highlighted cells. It is reset to null here because
                            // recycled views keep old tags.
                            tv.tag = null
                        }
                    }
                    in 1..3 -> {
                        // 个十百：仅当数字匹配才显示逐位正文，否则收起
                        val posIdx = g - 1
                        // Grid g checks the drawn number at position g-1.
                        if (c == nums[posIdx]) {
                            // D类：位置匹配（g=1→百=posIdx0, g=2→十=posIdx1, g=3→个=posIdx2）
                            applyGridText(tv, c.toString(), tc)
                            tv.tag = "hit"
                        } else {
                            // 置空背景，收起正文
                            // 小内框C区：独立复位遗漏 (灰色)
                            val missOf = if (showMissCount) posMiss[posIdx][rowIdx][c] else 0
                            // Shows the per-position streak for this row and digit. It is at least
                            // 1 here because the digit did not land in this position.
                            if (missOf > 0) applyMissText(tv, missOf.toString(), colorMissPos) else clearCell(tv)
                            tv.tag = null
                        }
                        // Set after both branches, so position hits keep the plain zone background
                        // and only the bold digit marks them.
                        tv.background = cellBg(bg, runFirst)
                    }
                }
            }
        }

        // ── Span ──
        holder.tvSpan.apply {
            // Span uses the same 85% size as sum but is not squeezed to the column width.
            text = span.toString()
            setTextColor(Color.parseColor("#388E3C"))
            setTypeface(null, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            background = borderBg(Color.parseColor("#E8F5E9"))
        }
    }

    // ════════════════════════════════════════
    //  热冷区
    // ════════════════════════════════════════

    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        // Single-character label written into the issue column of the summary rows.
        val tag = if (isHot) "热" else "冷"
        val bgColor = if (isHot) colorHotBg else colorColdBg
        val tagTextColor = if (isHot) Color.parseColor("#D32F2F") else Color.parseColor("#1976D2")
        val zoneTextColor = if (isHot) Color.parseColor("#FF6D00") else Color.parseColor("#0288D1")

        holder.tvIssue.apply {
            // Resets any compression fitText applied to this view in a data row before recycling.
            textScaleX = 1f
            text = tag; setTextColor(tagTextColor); setTypeface(null, Typeface.BOLD)
            setBackgroundColor(Color.parseColor("#FFF8E1"))
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // Reads entries 0..2 of the chosen digit list, one per number column.
        val digits = if (isHot) hotCold.hotDigits else hotCold.coldDigits
        for (i in 0..2) holder.tvNums[i].apply {
            text = digits[i].toString(); setTextColor(Color.WHITE)
            setTypeface(null, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            background = borderBg(bgColor)
        }
        // Scale is reset because fitText may have compressed this view in a data row.
        holder.tvSum.apply {
            textScaleX = 1f
            text = (if (isHot) hotCold.hotSum else hotCold.coldSum).toString()
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
            background = borderBg(bgColor)
        }
        holder.tvSpan.apply {
            text = (if (isHot) hotCold.hotSpan else hotCold.coldSpan).toString()
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
            background = borderBg(bgColor)
        }

        // The cold row shows each digit's streak at the final data row, that is, its current
        // absence. An empty list gives -1, and every count becomes 0.
        val lastRow = data.size - 1
        for (g in 0..3) {
            val ll = holder.gridLayouts[g]
            val bg = ZONE_BG_COLORS[g]
            for (c in 0..9) {
                val tv = ll.getChildAt(c) as? TextView ?: continue
                val runFirst = (c == 0)
                // The hot row shows totals over all rows. Example: if digit 4 is in the hundreds
                // position in 12 rows, the hundreds grid shows "12".
                val count: Int = if (isHot) {
                    if (g == 0) {
                        if (distFreq.isNotEmpty()) distFreq[c] else 0
                    } else posFreq[g - 1][c]
                } else {
                    if (lastRow < 0) 0 else if (g == 0) distMiss[lastRow][c] else posMiss[g - 1][lastRow][c]
                }
                // Cell backgrounds are rebuilt with the zone colour, dropping any pair or triple
                // colours left from a data row.
                tv.background = cellBg(bg, runFirst)
                applyCountText(tv, count, zoneTextColor)
                tv.tag = null
            }
        }
    }

    // ════════════════════════════════════════
    //  工具方法
    // ════════════════════════════════════════

    private fun createCell(ctx: Context, bg: Int): TextView {
        // Width 0 with weight 1 makes the ten cells split their grid's width equally.
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            setSingleLine(true)
            setIncludeFontPadding(false)
            setPadding(0, 0, 0, 0)
            background = borderBg(bg)
        }
    }

    /**
     * A fill colour with a 1px COLOR_BORDER stroke, used for cells without the dark left strip.
     */
    private fun borderBg(bg: Int) = GradientDrawable().apply {
        setColor(bg); setStroke(1, Color.parseColor(COLOR_BORDER))
    }

    /** D类/B类：Hit 逐位正文 */
    private fun applyGridText(tv: TextView, text: String, color: Int) {
        // Scale is reset before the text changes, then set to uniformScaleX, so every hit digit is
        // stretched by the same factor.
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /** C类：遗漏数 — 收起状态用 */
    private fun applyMissText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        // Miss counts use half the cell size, at least 6px, and are squeezed only if wider than
        // 78% of the cell. Example: cell 15px, text 14px gives max 11.7 and scale ≈ 0.84.
        val missTextSizePx = (cellTextSizePx * 0.5f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, missTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.NORMAL)
        val paint = Paint().apply { textSize = missTextSizePx }
        val textWidth = paint.measureText(text)
        val maxWidth = cellWidthPx * 0.78f
        tv.textScaleX = if (textWidth > maxWidth && textWidth > 0f) maxWidth / textWidth else 1f
    }

    /** 热冷区：频次 / 遗漏数命中文字 */
    private fun applyCountText(tv: TextView, count: Int, color: Int) {
        tv.textScaleX = 1f
        val text = count.toString()
        // 两位数使用较小字号，超宽时再横向压缩
        val sizeRatio = if (count >= 10) 0.72f else 0.88f
        val textSizePx = (cellTextSizePx * sizeRatio).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val paint = Paint().apply { textSize = textSizePx }
        val textWidth = paint.measureText(text)
        val maxWidth = cellWidthPx * 0.88f
        // Only narrows the text. Short counts keep scale 1.
        tv.textScaleX = if (textWidth > maxWidth && textWidth > 0f) maxWidth / textWidth else 1f
    }

    /** 清空被收起单元格的文字，重置为纯网格背景状态 */
    private fun clearCell(tv: TextView) {
        // Text size and colour are left as they are. The next apply* call sets them again.
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * Two layers: a dark layer fills the whole cell, and the bordered fill sits 1px in from the
     * left, so the dark layer shows as a 1px left line.
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val fillDr = GradientDrawable().apply {
            setColor(fill); setStroke(1, colorGrid)
        }
        if (!darkLeft) return fillDr
        val darkDr = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf<Drawable>(darkDr, fillDr)).apply {
            setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * Only shrinks and never enlarges. The limit is 85% of the column width. Example: column 40px
     * gives 34px, and text measured at 40px gets scale 0.85.
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val paint = Paint().apply { textSize = sizePx }
        val textWidth = paint.measureText(text)
        val maxWidth = columnWidthPx * 0.85f
        if (textWidth > maxWidth && textWidth > 0f) tv.textScaleX = maxWidth / textWidth
    }

    /**
     * Posting runs the callback on a later message, not during the attach call. It repeats on each
     * attach.
     */
    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        rv.post { onDataChanged() }
    }

    companion object {
        /**
         * The same colour as colorGrid, used by borderBg for 1px cell strokes.
         */
        private const val COLOR_BORDER = "#CCCCCC"

        /**
         * Text colour per grid, indexed like gridLayouts. Index 0 applies to single-occurrence
         * digits in the distance grid.
         */
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#333333"), Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2")
        )
        /**
         * Background per grid, indexed like gridLayouts, used both at creation and on every bind.
         */
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFF8E1"), Color.WHITE, Color.parseColor("#E3F2FD"), Color.parseColor("#F3E5F5")
        )
        /**
         * Colours for the three number columns. They match ZONE_COLORS[1..3] so each number
         * matches the colour of its position grid.
         */
        val NUM_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2")
        )
    }
}
