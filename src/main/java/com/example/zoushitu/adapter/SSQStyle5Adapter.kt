/*
 * Renders a lottery trend grid as a RecyclerView list: one row per SSQItem, then a "热" footer row
 * and a "冷" footer row built from the hot and cold count arrays. At construction it precomputes
 * each row's red and blue number sets, a per-row miss table (rows since each number last hit), and
 * a single horizontal text scale shared by the number cells. onCreateViewHolder fixes the row
 * height and creates the cell TextViews once per row view: four red zones taken from
 * SSQStyle5Activity.ALL_ZONES and sixteen blue cells. onBindViewHolder then maps the position to a
 * data row or a footer row and restyles every cell in place, building fresh background drawables
 * on each bind.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.R
import com.example.zoushitu.activity.SSQStyle5Activity
import com.example.zoushitu.data.SSQItem

/**
 * 双色球走势图样式5：每期一行，末尾附热、冷统计行
 */
class SSQStyle5Adapter(
    private val data: List<SSQItem>,
    private val hotRed: IntArray,
    private val coldRed: IntArray,
    private val hotBlue: IntArray,
    private val coldBlue: IntArray,
    private val rowHighlights: Set<Pair<Int, Int>>,
    private val colHighlights: Set<Pair<Int, Int>>,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val zoneBgColors: IntArray,
    private val zoneHitColors: IntArray,
    private val showMissCount: Boolean = false,
    private val consecutiveHitColor: Int? = null,
    private val useConsecutiveBg: Boolean = false
) : RecyclerView.Adapter<SSQStyle5Adapter.ViewHolder>() {

    /**
     * layouts keeps the order red zones 0 to 3, then blue at index 4; both bind methods address
     * zones by that index.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val layouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutZone1),
            view.findViewById(R.id.layoutZone2),
            view.findViewById(R.id.layoutZone3),
            view.findViewById(R.id.layoutZone4),
            view.findViewById(R.id.layoutBlueZone)
        )
    }

    private val colorGrid      = Color.parseColor("#CCCCCC")   // 边框色 (204,204,204)
    private val colorGridDark  = Color.parseColor("#333333")   // 单元格左侧分隔 rgb(51,51,51)
    // 热行号码格背景 rgb(255,109,0) 偏橙
    private val colorHotBg     = Color.parseColor("#FF6D00")
    private val colorColdBg    = Color.parseColor("#0288D1")   // (2,136,209)
    private val colorHotLabel  = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorSpecialText = Color.WHITE   // #FFFFFF
    /**
     * Grey used both for miss counts in data rows and for the "0" shown in footer cells with no
     * count.
     */
    private val colorMissText    = Color.parseColor("#999999")

    // 每期红/蓝号码集合，用于命中判断和遗漏计算
    private val redSets: List<Set<Int>> = data.map { it.red.toSet() }
    private val blueSets: List<Set<Int>> = data.map { it.blue.toSet() }
    /**
     * Property initializers run in declaration order, so these calls must stay below redSets and
     * blueSets, which they read while the constructor is still running.
     */
    private val redMissValues: Array<IntArray> = computeRedMiss()
    private val blueMissValues: Array<IntArray> = computeBlueMiss()

    /** 一次性计算的 scaleX，按"最宽字符 00 measureText"决定，全场统一 */
    private val uniformScaleX: Float = run {
        // Measures "00" in bold at the cell text size and scales it to 98% of the cell width. For
        // example, if "00" measures 20px in an 18px cell, the target is 17.64px and the scale is
        // 0.882. The result is clamped to 0.25..1.5, so a zero measurement (an infinite quotient)
        // becomes 1.5.
        val probe = android.graphics.Paint()
        probe.textSize = cellTextSizePx
        probe.typeface = android.graphics.Typeface.DEFAULT_BOLD
        val baseW = probe.measureText("00")
        val targetW = cellWidthPx * 0.98f
        (targetW / baseW).coerceIn(0.25f, 1.5f)
    }

    // 红球遗漏：miss[rowIdx][num]；命中 miss=0；此前从未出现 miss=rowIdx+1
    private fun computeRedMiss(): Array<IntArray> {
        // With no data there are no data rows, so the miss table is never indexed.
        if (data.isEmpty()) return emptyArray()
        val n = data.size
        val miss = Array(n) { IntArray(34) }   // 1..33 实际用，0 预留
        // -1 marks a number not yet seen in any earlier row.
        val lastOcc = IntArray(34) { -1 }
        for (r in 0 until n) {
            val r0 = redSets[r]
            for (num in 1..33) {
                if (r0.contains(num)) {
                    miss[r][num] = 0
                    lastOcc[num] = r
                } else {
                    // If number 5 hit at row 2, then at row 6 its miss is 6 - 2 = 4. If it has not
                    // appeared by row 3, its miss is 4, counting rows 0 to 3.
                    miss[r][num] = if (lastOcc[num] >= 0) r - lastOcc[num] else r + 1
                }
            }
        }
        return miss
    }

    /**
     * Same scan as the red table, over blue numbers 1..16 with slot 0 unused.
     */
    private fun computeBlueMiss(): Array<IntArray> {
        if (data.isEmpty()) return emptyArray()
        val n = data.size
        val miss = Array(n) { IntArray(17) }
        val lastOcc = IntArray(17) { -1 }
        for (r in 0 until n) {
            val b0 = blueSets[r]
            for (num in 1..16) {
                if (b0.contains(num)) {
                    miss[r][num] = 0
                    lastOcc[num] = r
                } else {
                    miss[r][num] = if (lastOcc[num] >= 0) r - lastOcc[num] else r + 1
                }
            }
        }
        return miss
    }

    // 数据行 + 1 热 + 1 冷
    override fun getItemCount() = data.size + 2

    /**
     * Cells are created here only once per row view; binding later looks them up by child index,
     * so the cell counts must match ALL_ZONES and the 1..16 blue range.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ssq_trend_style5, parent, false)
        // 钉死行高：根布局 layoutParams.height，避免 wrap_content 伸展
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )

        // 期号列固定宽度（不用 weight），防止与其他区挤压
        val issueLp = view.findViewById<TextView>(R.id.tvIssueNo).layoutParams as android.widget.LinearLayout.LayoutParams
        issueLp.width = issueColumnWidthPx
        // A zero weight keeps the LinearLayout from giving the issue column any of the leftover
        // width, so only the zones share it.
        issueLp.weight = 0f
        // 期号字号按格子高度自适应
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = android.view.Gravity.CENTER
            // The size unit passed below is 0, TypedValue.COMPLEX_UNIT_PX, so maxSp is a pixel
            // size: a 30px row allows auto-sized text from 6px up to 25px. The floor of 10 keeps
            // the maximum above the 6px minimum.
            val maxSp = (rowHeightPx * 0.86f).toInt().coerceAtLeast(10)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 6, maxSp, 1, 0)
        }

        // Same order as ViewHolder.layouts, so zone index z refers to the same container in both
        // places.
        val zoneLayouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutZone1),
            view.findViewById<LinearLayout>(R.id.layoutZone2),
            view.findViewById<LinearLayout>(R.id.layoutZone3),
            view.findViewById<LinearLayout>(R.id.layoutZone4),
            view.findViewById<LinearLayout>(R.id.layoutBlueZone)
        )

        // 动态设 weight = 区宽 → 自然填满一行
        for (z in 0 until 4) {
            val lp = zoneLayouts[z].layoutParams as android.widget.LinearLayout.LayoutParams
            lp.width = 0
            lp.weight = SSQStyle5Activity.ZONE_WEIGHTS[z]
            // Clears any children the inflated layout already had, so each zone ends up with
            // exactly one cell per number in ALL_ZONES[z].
            zoneLayouts[z].removeAllViews()
            for (n in SSQStyle5Activity.ALL_ZONES[z]) zoneLayouts[z].addView(createCell(parent.context, zoneBgColors[z]))
        }
        val layoutLp = zoneLayouts[4].layoutParams as android.widget.LinearLayout.LayoutParams
        layoutLp.width = 0
        // The blue zone gets weight 16, one unit per cell. How wide it is compared with the red
        // zones depends on the values in ZONE_WEIGHTS.
        layoutLp.weight = 16f
        zoneLayouts[4].removeAllViews()
        for (i in 1..16) zoneLayouts[4].addView(createCell(parent.context, zoneBgColors[4]))

        return ViewHolder(view)
    }

    /**
     * Every cell has weight 1, so cells in a zone split its width evenly. The background set here
     * is replaced on every bind by cellBg.
     */
    private fun createCell(context: Context, bgColor: Int): TextView {
        return TextView(context).apply {
            // weight=1，区内各格均分宽度
            layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = android.view.Gravity.CENTER
            // 单行展示，避免任何换行把格子撑高
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            // 每格独立 drawable：单色填充 + 1px 实线边框
            val d = android.graphics.drawable.GradientDrawable().apply {
                setColor(bgColor)
                setStroke(1, Color.parseColor("#CCCCCC"))
            }
            background = d
        }
    }

    /** 动态构建单元格 drawable：背景色 + 1px 网格边框；isZoneFirst=true 时左侧留 1px 深色分隔线 */
    private fun cellBg(bgColor: Int, isZoneFirst: Boolean = false): android.graphics.drawable.Drawable {
        // A new drawable is built on each call, so cells never share mutable drawable state.
        val base = android.graphics.drawable.GradientDrawable().apply {
            setColor(bgColor)
            setStroke(1, colorGrid)
        }
        if (!isZoneFirst) return base
        val leftHalf = android.graphics.drawable.GradientDrawable().apply { setColor(colorGridDark) }
        // Index 0 is the dark fill underneath and index 1 is the bordered cell on top; the layer
        // insets below refer to these indices.
        val layers = arrayOf(leftHalf as android.graphics.drawable.Drawable, base as android.graphics.drawable.Drawable)
        val layer = android.graphics.drawable.LayerDrawable(layers)
        layer.setLayerInset(0, 0, 0, 0, 0)  // leftHalf 完全铺满，颜色是 #333 整格
        // Shifting the top layer 1px right leaves a 1px dark stripe at the left edge of the first
        // cell in each zone.
        layer.setLayerInset(1, 1, 0, 0, 0)  // base 左缩 1px，露出左侧 #333 分隔线
        return layer
    }

    /**
     * With 10 data items, positions 0 to 9 are data rows, 10 is the hot row and 11 is the cold
     * row, matching getItemCount's size + 2.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, data[position], position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel, hotRed, hotBlue, colorHotBg)
            else -> bindSpecialRow(holder, "冷", colorColdLabel, coldRed, coldBlue, colorColdBg)
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: SSQItem, rowIdx: Int) {
        // 期号列：显示期号末 3 位（去掉前导 0）
        holder.tvIssueNo.text = item.issue.takeLast(3).trimStart('0').ifEmpty { "0" }
        holder.tvIssueNo.setTextColor(Color.parseColor("#333333"))
        holder.tvIssueNo.background = android.graphics.drawable.GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }

        val redSet = redSets[rowIdx]
        val blueSet = blueSets[rowIdx]

        // 逐格更新 4 个普通区
        for (zone in 0..3) {
            val container = holder.layouts[zone]
            val nums = SSQStyle5Activity.ALL_ZONES[zone]
            val bgColor = zoneBgColors[zone]
            val hitColor = zoneHitColors[zone]
            for (i in 0 until nums.size) {
                val n = nums[i]
                // A missing or non-TextView child is skipped rather than failing the bind.
                val tv = container.getChildAt(i) as? TextView ?: continue
                val isZoneFirst = (i == 0)
                if (redSet.contains(n)) {
                    // Highlight pairs are keyed by (row index, red number). A match in either set
                    // uses consecutiveHitColor only when that color is non-null.
                    val isCon = rowHighlights.contains(rowIdx to n) || colHighlights.contains(rowIdx to n)
                    val textColor = if (isCon && consecutiveHitColor != null) consecutiveHitColor else hitColor
                    applyUniformText(tv, n.toString(), textColor)
                    tv.background = cellBg(bgColor, isZoneFirst)
                } else if (showMissCount && rowIdx < data.size) {
                    showMiss(tv, if (rowIdx < redMissValues.size) redMissValues[rowIdx][n] else 0, bgColor, isZoneFirst)
                } else {
                    clearCell(tv)
                    tv.background = cellBg(bgColor, isZoneFirst)
                }
            }
        }

        // 逐格更新蓝球
        val blueContainer = holder.layouts[4]
        // Blue cell for number n is child n - 1.
        for (n in 1..16) {
            val tv = blueContainer.getChildAt(n - 1) as? TextView ?: continue
            val isZoneFirst = (n == 1)
            val bgColor = zoneBgColors[4]
            if (blueSet.contains(n)) {
                // Blue keys use 100 + n, so blue 7 in row 3 is (3, 107); this keeps them distinct
                // from red keys in colHighlights. Only colHighlights is checked for blue cells.
                val textColor = if (colHighlights.contains(rowIdx to 100 + n) && consecutiveHitColor != null) consecutiveHitColor else zoneHitColors[4]
                applyUniformText(tv, n.toString(), textColor)
                tv.background = cellBg(bgColor, isZoneFirst)
            } else if (showMissCount && rowIdx < data.size) {
                val bmiss = if (rowIdx < blueMissValues.size) blueMissValues[rowIdx][n] else 0
                showMiss(tv, bmiss, bgColor, isZoneFirst)
            } else {
                clearCell(tv)
                tv.background = cellBg(bgColor, isZoneFirst)
            }
        }
    }

    /** 热/冷行：期号格浅黄底 + 色字"热"/"冷"；号码格有次数时 highlightBg 底 + 白字，否则灰字"0" */
    private fun bindSpecialRow(
        holder: ViewHolder,
        label: String,
        labelColor: Int,
        highlightRed: IntArray,
        highlightBlue: IntArray,
        highlightBg: Int
    ) {
        // The footer rows reuse the same recycled views as data rows, so the text, color, typeface
        // and background of every cell are set here again.
        val issueBg = Color.parseColor("#FFF8E1")  // 浅黄白
        // 期号列：浅黄底，写"热"或"冷"字。期号字号不用手动设 textSize，自动适配。
        holder.tvIssueNo.text = label
        holder.tvIssueNo.setTextColor(labelColor)
        holder.tvIssueNo.setTypeface(null, android.graphics.Typeface.NORMAL)
        holder.tvIssueNo.background = android.graphics.drawable.GradientDrawable().apply {
            setColor(issueBg)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }

        for (zone in 0..3) {
            val container = holder.layouts[zone]
            val nums = SSQStyle5Activity.ALL_ZONES[zone]
            val bgColor = zoneBgColors[zone]
            for (i in 0 until nums.size) {
                val n = nums[i]
                val tv = container.getChildAt(i) as? TextView ?: continue
                val isZoneFirst = (i == 0)
                // Count arrays are indexed by number; a number outside the array's bounds counts
                // as 0 and gets the plain zone background with a grey "0".
                val freq = if (n >= 1 && n < highlightRed.size) highlightRed[n] else 0
                if (freq > 0) {
                    applyFooterGridText(tv, freq.toString(), colorSpecialText)
                    tv.background = cellBg(highlightBg, isZoneFirst)
                } else {
                    applyFooterGridText(tv, "0", colorMissText)
                    tv.background = cellBg(bgColor, isZoneFirst)
                }
            }
        }

        val blueContainer = holder.layouts[4]
        for (n in 1..16) {
            val tv = blueContainer.getChildAt(n - 1) as? TextView ?: continue
            val isZoneFirst = (n == 1)
            // Same lookup for blue counts; a positive count uses the hot or cold background with
            // white text.
            val f = if (n in 1..16 && n < highlightBlue.size) highlightBlue[n] else 0
            if (f > 0) {
                applyFooterGridText(tv, f.toString(), colorSpecialText)
                tv.background = cellBg(highlightBg, isZoneFirst)
            } else {
                applyFooterGridText(tv, "0", colorMissText)
                tv.background = cellBg(zoneBgColors[4], isZoneFirst)
            }
        }
    }
    /** 显示遗漏值数字（统一灰色，缩小字号，区色背景 + 网格边框）
     *  [isZoneFirst]=true 时左侧留深色分隔线 */
    private fun showMiss(tv: TextView, miss: Int, bgColor: Int, isZoneFirst: Boolean) {
        // 位数越多字号越小：1/2/3 位数分别用更小比例
        val scale = when (miss.toString().length) {
            1 -> 0.85f
            2 -> 0.72f
            else -> 0.58f
        }
        tv.textScaleX = 1f
        tv.text = miss.toString()
        tv.setTextSize(0, cellTextSizePx * scale)
        tv.setTextColor(colorMissText)
        tv.setTypeface(null, Typeface.NORMAL)
        // The shared scale is applied after the text and size are set, so miss digits get the same
        // horizontal squeeze as the hit numbers.
        tv.textScaleX = uniformScaleX  // 与红球一致：一次性算好，全场统一
        tv.background = cellBg(bgColor, isZoneFirst)
    }

    /** 热/冷行格子文字：溢出时单独压缩，不影响其他格 */
    private fun applyFooterGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        val fs = when {
            text.length >= 3 -> (cellTextSizePx * 0.60f).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * 0.72f).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(0, fs)  // 单位 px
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        // 测量实际 text 宽度
        val probe = android.graphics.Paint()
        probe.textSize = fs
        probe.typeface = android.graphics.Typeface.DEFAULT_BOLD
        val w = probe.measureText(text)
        val limit = cellWidthPx * 0.86f
        tv.textScaleX = if (w > limit && w > 0) limit / w else 1f
    }

    /**
     * 命中号码格：统一字号 + 统一 scaleX 使所有数字同宽
     */
    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        // A recycled cell may still carry miss or footer styling, so size, color, typeface and
        // scale are all set again here.
        tv.textScaleX = 1f
        tv.setTextSize(0, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        // 全场号码格 scaleX 固定（一次性算好），所有格子同宽
        tv.textScaleX = uniformScaleX
    }

    /**
     * Text size and color are left as they were; the apply methods set them again before any text
     * is shown. The caller resets the background.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    companion object {
        private const val COLOR_BORDER = "#CCCCCC"
    }
}
