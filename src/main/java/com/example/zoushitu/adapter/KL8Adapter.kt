/*
 * Renders a scrollable trend grid: one row per KL8Item, then one hot-count row and one cold-count
 * row, each holding an issue label and 80 number cells in 8 zones of 10. The constructor
 * precomputes every per-row fact the cells need: draw sets, vertical streaks, miss counts,
 * horizontal runs and text scale factors. onCreateViewHolder builds each row's cells once.
 * onBindViewHolder picks a data or footer path by position, and that path only sets text, size,
 * scale, colours and backgrounds. Rows are recycled between the two paths, so each bind resets
 * textScaleX, typeface, size and foreground before applying its own values.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.KL8Activity
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.KL8Item

/**
 * 快乐8 期号走势图 Adapter
 *
 *   数据行 [0, size)       : item_kl8.xml
 *   热码行 [size]          : 同 item_kl8.xml
 *   冷码行 [size+1]        : 同 item_kl8.xml
 *
 * 每行 10 列 × 8 区，号码格在 onCreateViewHolder 中创建，绑定时只负责内容与颜色标注。
 *
 * 颜色优先级：形成+垂连 > 形成 > 垂连 > 默认
 */
class KL8Adapter(
    private val data:            List<KL8Item>,
    private val hotCold:         KL8Activity.HotColdNumbers,
    private val cellTextSizePx:  Float,
    private val cellWidthPx:     Float,
    private val rowHeightPx:     Int,     // 由调用方传入，所有行高一致
    private val issueColumnWidthPx: Int,  // 左侧期号列动态宽度
    private val showMissCount:   Boolean = false
) : RecyclerView.Adapter<KL8Adapter.ViewHolder>() {

    /**
     * Cell indexInZone of zone zi shows the number ZONE_START[zi] + indexInZone. That number is
     * used directly as an index into the 81-wide precomputed arrays, so the zone starts have to
     * keep every cell number within 0..80.
     */
    companion object {
        // 与 KL8Activity 中保持一致
        val ZONE_COLORS    = KL8Activity.ZONE_COLORS
        val ZONE_BG_COLORS = KL8Activity.ZONE_BG_COLORS
        val ZONE_START     = KL8Activity.ZONE_START

        // 形成：8 种背景色，配白字，按组序号循环使用
        private val H_GROUP_COLORS = arrayOf(
            Color.parseColor("#F9A825"),   // 金黄  白字
            Color.parseColor("#388E3C"),   // 绿    白字
            Color.parseColor("#E65100"),   // 橙红  白字
            Color.parseColor("#7B1FA2"),   // 紫    白字
            Color.parseColor("#00838F"),   // 青绿  白字
            Color.parseColor("#C62828"),   // 红    白字
            Color.parseColor("#1565C0"),   // 深蓝  白字
            Color.parseColor("#4E342E"),   // 褐    白字
        )
        /**
         * A run of numbers in one row, or of rows holding one number, is marked only at length 3
         * or more; for example 5 and 6 alone form no group.
         */
        private const val H_CONSECUTIVE_MIN = 3
        private const val V_CONSECUTIVE_MIN = 3
        private const val NUM_ZONES         = 8
        private const val CELLS_PER_ZONE    = 10
        private const val TAG               = "KL8Adapter"
    }

    // ─── 预算颜色 ──────────────────────────────────────────────────────────────
    private val colorGrid       = Color.parseColor("#CCCCCC")
    private val colorVConsecBg  = Color.parseColor("#E1BEE7")
    /**
     * Used whenever a drawn number sits in both a horizontal group and a vertical streak,
     * whichever group it belongs to.
     */
    private val colorBothBg     = Color.parseColor("#F48FB1")   // 垂连+形成共存：深粉，白字
    private val colorHConsecTxt = Color.WHITE
    private val colorHotBg      = Color.parseColor("#FF6D00")
    private val colorColdBg     = Color.parseColor("#0288D1")
    private val colorHotLbl     = Color.parseColor("#D32F2F")
    private val colorColdLbl    = Color.parseColor("#1976D2")
    private val colorWhite      = Color.WHITE
    private val colorMissText   = Color.parseColor("#999999")

    // ─── 预算走势数据 ──────────────────────────────────────────────────────────

    // 每期出现集合
    private val dataSets = data.map { it.nums.toSet() }

    // 垂连预算：isVerticalConsecutive[dataIdx][number]
    private val isVerticalConsecutive: Array<BooleanArray> =
        Array(data.size) { BooleanArray(81) }.also { arr ->
            for (n in 1..80) {
                // For each number, the loop scans rows in data order and counts the periods in a
                // row that contain it. When the run breaks and is long enough, every row in it is
                // marked. Example: a number drawn in rows 2, 3 and 4 but not row 5 gives streak=3
                // and startDataIdx=2 at di=5, so rows 2..4 are set.
                var streak        = 0
                var startDataIdx  = -1
                for (di in data.indices) {
                    if (n in dataSets[di]) {
                        if (streak == 0) startDataIdx = di
                        streak++
                    } else {
                        if (streak >= V_CONSECUTIVE_MIN) {
                            for (offset in 0 until streak) arr[startDataIdx + offset][n] = true
                        }
                        streak       = 0
                        startDataIdx = -1
                    }
                }
                // Flushes a run still open after the last row; without this, a streak reaching the
                // end of data would never be marked.
                if (streak >= V_CONSECUTIVE_MIN) {
                    for (offset in 0 until streak) arr[startDataIdx + offset][n] = true
                }
            }
        }

    // 遗漏预算：missValues[dataIdx][number]（0=本期出球，N=遗漏N期）
    // showMissCount==false 时也计算，但绑定时不渲染（只改背景）
    private val missValues: Array<IntArray> = if (data.isEmpty()) emptyArray() else {
        // lastSeen[n] 初始 -1（从未出现 → miss = di + 1）；出现后更新为 di，miss = di - lastSeen[n]
        val arr      = Array(data.size) { IntArray(81) }
        // Arrays are 81 wide so a number is its own index; slot 0 is unused. Example: a number
        // drawn at di=0 and di=3 gets values 0, 1, 2, 0 for rows 0..3. A number first drawn at
        // di=2 gets 1 and 2 in rows 0 and 1 (di + 1).
        val lastSeen = IntArray(81) { -1 }
        for (di in data.indices) {
            for (n in 1..80) {
                if (n in dataSets[di]) {
                    arr[di][n]    = 0       // 本期出球
                    lastSeen[n]   = di
                } else {
                    // lastSeen Int 直接存 di，di - lastSeen = 间隔期数
                    arr[di][n] = if (lastSeen[n] >= 0) di - lastSeen[n] else di + 1
                }
            }
        }
        // The result has one IntArray per row, so it has the same length as data and dataSets.
        arr
    }

    // 形成预算：每期号码排序后，连续 ≥3 个的号码组成一组
    private val horizontalGroups: List<List<Set<Int>>> = data.map { item ->
        val sorted = item.nums.sorted()
        val groups = mutableListOf<List<Int>>()
        var cur    = mutableListOf(sorted[0])
        for (i in 1 until sorted.size) {
            if (sorted[i] == sorted[i - 1] + 1) cur.add(sorted[i])
            else {
                if (cur.size >= H_CONSECUTIVE_MIN) groups.add(cur)
                cur = mutableListOf(sorted[i])
            }
        }
        // Keeps a qualifying run that reaches the largest number in the row.
        if (cur.size >= H_CONSECUTIVE_MIN) groups.add(cur)
        groups.map { it.toSet() }
    }

    /**
     * Scales text so that "00", the widest number label, fills 98% of a cell, clamped to 0.2..2.0.
     * Example: cell 30px and "00" measuring 40px gives 0.735. Every number cell uses this one
     * value so the digit spacing matches across the grid.
     */
    private val uniformScaleX: Float = run {
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        // 双位数号码（最宽情况）
        val w = (cellWidthPx * 0.98f) / p.measureText("00")
        w.coerceIn(0.2f, 2.0f)
    }
    /**
     * The same fitting is done for a three-digit issue label at 88% of the issue column width,
     * clamped to 0.30..2.0.
     */
    private val issueScaleX: Float = run {
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        // 按三位期号的宽度计算缩放
        val w = (issueColumnWidthPx * 0.88f) / p.measureText("000")
        w.coerceIn(0.30f, 2.0f)
    }

    init {
        Log.d(TAG, "✅ showMissCount=$showMissCount scaleX=$uniformScaleX")
    }

    // ─── ViewHolder ───────────────────────────────────────────────────────────
    // 每行固定结构：1 列期号 + 8 个 layoutZoneN × 10 格，共 81 个 TextView

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * zoneLayouts keeps the zone order 1..8, so zoneLayouts[zi] matches ZONE_START[zi] and the
         * colour arrays.
         */
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val zoneLayouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutZone1),
            view.findViewById(R.id.layoutZone2),
            view.findViewById(R.id.layoutZone3),
            view.findViewById(R.id.layoutZone4),
            view.findViewById(R.id.layoutZone5),
            view.findViewById(R.id.layoutZone6),
            view.findViewById(R.id.layoutZone7),
            view.findViewById(R.id.layoutZone8)
        )
    }

    // ─── 背景 Drawable ────────────────────────────────────────────────────────
    private fun cellBg(fill: Int) = GradientDrawable().apply {
        // A new drawable is created on every call, so no two cells share one; the 1px stroke draws
        // the grid lines.
        setColor(fill); setStroke(1, colorGrid)
    }

    // ─── RecyclerView.Adapter ─────────────────────────────────────────────────

    override fun getItemCount(): Int = data.size + 2   // 数据行 + 热码 + 冷码

    /**
     * There is one view type, so data rows and footer rows share the same structure and can be
     * recycled into each other.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_kl8, parent, false)
        // Every row gets the caller's fixed height in place of whatever height the layout XML
        // sets.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeightPx)

        // 期号列：动态宽度（由调用方传入）
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                // Weight 0 keeps the issue column at exactly issueColumnWidthPx; the zones share
                // the rest.
                width = issueColumnWidthPx; weight = 0f
            }
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        }

        // 8 个区域：宽度 0、权重 10，按比例均分横屏宽度
        // 每个号码格在 createGridCell 中也用 LinearLayout.LayoutParams(width=0, weight=1f)，保持 10 格平分
        val zoneIds = intArrayOf(
            R.id.layoutZone1, R.id.layoutZone2, R.id.layoutZone3, R.id.layoutZone4,
            R.id.layoutZone5, R.id.layoutZone6, R.id.layoutZone7, R.id.layoutZone8
        )
        val ctx = parent.context
        zoneIds.forEachIndexed { zoneIdx, id ->
            view.findViewById<LinearLayout>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    // Equal weight with zero width gives each of the 8 zones the same share of the
                    // width left after the issue column.
                    width = 0; weight = 10f
                }
                // Any children from the XML are removed first, so getChildAt(0..9) are exactly the
                // 10 cells added here, in number order.
                removeAllViews()
                val zoneBg = ZONE_BG_COLORS[zoneIdx]
                repeat(CELLS_PER_ZONE) {
                    // Each cell starts with its zone background and is restyled on every bind.
                    addView(createGridCell(ctx, zoneBg))
                }
            }
        }

        return ViewHolder(view)
    }

    private fun createGridCell(ctx: Context, bgColor: Int) = TextView(ctx).apply {
        // Weight 1 with zero width splits a zone evenly into its 10 cells.
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
        includeFontPadding = false; setPadding(0, 0, 0, 0)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        background = cellBg(bgColor)
    }

    /**
     * Example with 50 data items: positions 0..49 are periods, 50 is the hot row and 51 is the
     * cold row, matching getItemCount.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, position, data[position])
            position == data.size -> bindHotColdRow(holder, isHot = true)
            else -> bindHotColdRow(holder, isHot = false)
        }
    }

    private fun bindDataRow(holder: ViewHolder, dataIdx: Int, item: KL8Item) {
        bindIssueCell(
            tv = holder.tvIssue,
            issue = item.issue,
            bgColor = Color.WHITE,
            textColor = Color.parseColor("#333333"),
            issueScaleX = issueScaleX
        )
        val numSet = dataSets[dataIdx]
        for (zi in 0 until NUM_ZONES) {
            val layout      = holder.zoneLayouts[zi]
            val zoneBgColor = ZONE_BG_COLORS[zi]
            val zoneTxColor = ZONE_COLORS[zi]
            val zoneStart   = ZONE_START[zi]

            for (indexInZone in 0 until CELLS_PER_ZONE) {
                // A child that is not a TextView is skipped rather than failing the whole bind.
                val cell   = (layout.getChildAt(indexInZone) as? TextView) ?: continue
                val number = zoneStart + indexInZone

                if (number in numSet) {
                    // ── 出球格 ──
                    val isV  = isVerticalConsecutive[dataIdx][number]
                    // hGIdx is -1 when the number is in no group of this row.
                    val hGIdx = horizontalGroups[dataIdx].indexOfFirst { number in it }   // >=0 说明在形成组内
                    val isH  = hGIdx >= 0
                    // The branch order sets the colour priority: both marks, then horizontal
                    // group, then vertical streak, then plain drawn cell.
                    when {
                        isH && isV -> {
                            cell.applyNumberText(number.toString(), colorHConsecTxt)
                            cell.background = cellBg(colorBothBg)
                        }
                        isH        -> {
                            // Group colours cycle by index, so a 9th group in one row reuses the
                            // first colour.
                            val hColor = H_GROUP_COLORS[hGIdx % H_GROUP_COLORS.size]
                            cell.applyNumberText(number.toString(), colorHConsecTxt)
                            cell.background = cellBg(hColor)
                        }
                        isV        -> {
                            cell.applyNumberText(number.toString(), zoneTxColor)
                            cell.background = cellBg(colorVConsecBg)
                        }
                        else       -> {
                            // 出现格：区域号码色，区域背景色
                            cell.applyNumberText(number.toString(), zoneTxColor)
                            cell.background = cellBg(zoneBgColor)
                        }
                    }
                } else {
                    // ── 未出球格 ──
                    // showMissCount=true：渲染遗漏数字，背景始终为区域基础色
                    // showMissCount=false：只改背景，不渲染数字
                    if (showMissCount && dataIdx < missValues.size) {
                        val missVal   = missValues[dataIdx][number]
                        // 遗漏字号：按位数动态缩小，确保单元格内不截断，未出球数字用淡灰色
                        val missLabel = missVal.toString()
                        // Example: a miss of 12 has two digits, so its text is 0.72 ×
                        // cellTextSizePx.
                        val missScale = when (missLabel.length) {
                            1    -> 0.85f   // 0-9
                            2    -> 0.72f   // 10-99
                            else -> 0.58f   // 100+
                        }
                        // 遗漏格：灰色，缩小字号（沿用动态比例）但继续按全局统一宽度匹配单元格
                        cell.textScaleX = 1.0f
                        cell.text = missLabel
                        cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * missScale)
                        cell.setTextColor(colorMissText)
                        cell.setTypeface(null, Typeface.NORMAL)
                        cell.textScaleX = uniformScaleX
                    } else {
                        // 只改背景（数字关：无遗漏值可显示；数字开：无数据时）
                        cell.clearCell()
                    }
                    // Undrawn cells always get the zone background, whether or not a count is
                    // shown.
                    cell.background = cellBg(zoneBgColor)
                }
            }
        }
    }

    /**
     * Footer cells show per-number values from hotCold in place of draw marks, using the same zone
     * and cell layout as data rows.
     */
    private fun bindHotColdRow(holder: ViewHolder, isHot: Boolean) {
        val rowBg            = if (isHot) colorHotBg else colorColdBg
        val lblColor         = if (isHot) colorHotLbl else colorColdLbl
        val issueLabelBgColor = Color.parseColor("#FFF8E1")   // 统一淡米色
        bindFooterIssueCell(
            tv = holder.tvIssue,
            label = if (isHot) "热" else "冷",
            textColor = lblColor,
            bgColor = issueLabelBgColor
        )

        // states is indexed by number; only values above 0 are highlighted.
        val states = if (isHot) hotCold.hotNums else hotCold.coldNums
        for (zi in 0 until NUM_ZONES) {
            val layout    = holder.zoneLayouts[zi]
            val zoneColor = ZONE_BG_COLORS[zi]
            val zoneStart = ZONE_START[zi]
            for (indexInZone in 0 until CELLS_PER_ZONE) {
                val cell    = (layout.getChildAt(indexInZone) as? TextView) ?: continue
                val absIdx  = zoneStart + indexInZone
                // Numbers outside 1 until states.size count as 0, so a short array never throws.
                val display = if (absIdx in 1 until states.size) states[absIdx] else 0
                if (display > 0) {
                    cell.applyFooterGridText(display.toString(), colorWhite)
                    cell.background = cellBg(rowBg)
                } else {
                    // A zero value is still printed, in grey on the zone background.
                    cell.applyFooterGridText("0", colorMissText)
                    cell.background = cellBg(zoneColor)
                }
            }
        }
    }

    /**
     * 数据行期号格：显示期号后三位（去掉前导 0，全为 0 时显示 "0"），带描边 foreground。
     */
    private fun bindIssueCell(
        tv: TextView,
        issue: String,
        bgColor: Int,
        textColor: Int,
        issueScaleX: Float
    ) {
        tv.textScaleX = 1.0f
        // Example: issue "12007" gives "007", which trims to "7". An issue ending in "000" trims
        // to an empty string and shows "0".
        tv.text = issue.takeLast(3).trimStart('0').ifEmpty { "0" }
        tv.setTextColor(textColor)
        tv.setTypeface(null, Typeface.NORMAL)
        tv.textScaleX = issueScaleX
        tv.background = cellBg(bgColor)
        // The outline is drawn as a foreground so it sits over the background. The footer path
        // passes null to remove it.
        tv.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA"))
        })
    }

    /**
     * 热/冷行的标签格。
     */
    private fun bindFooterIssueCell(
        tv: TextView,
        label: String,
        textColor: Int,
        bgColor: Int
    ) {
        // The footer label keeps scale 1.0 and bold text; the issue scale is not used here.
        tv.textScaleX = 1.0f
        tv.text = label
        tv.setTextColor(textColor)
        tv.setTypeface(null, Typeface.BOLD)
        tv.background = cellBg(bgColor)
        // 清除 foreground，避免复用数据行时残留描边
        tv.setSafeForeground(null)
    }

    /**
     * The text size is picked by length, then the text is measured with a Paint at that size and
     * squeezed horizontally if needed.
     */
    private fun TextView.applyFooterGridText(text: String, color: Int) {
        textScaleX = 1.0f
        val footerTextPx = when {
            // Example: with cellTextSizePx 20, "123" is drawn at 12px. Longer labels never go
            // below 6px.
            text.length >= 3 -> (cellTextSizePx * 0.60f).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * 0.72f).coerceAtLeast(6f)
            else             -> cellTextSizePx
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, footerTextPx)
        this.text = text
        setTextColor(color)
        setTypeface(null, Typeface.BOLD)

        val painter = Paint().apply {
            textSize = footerTextPx
            typeface = Typeface.DEFAULT_BOLD
        }
        val textWidth = painter.measureText(text)
        val maxWidth = cellWidthPx * 0.86f
        // If the text is wider than 86% of the cell, it shrinks by the ratio; e.g. 30px text in a
        // 25.8px limit gives 0.86. The width > 0 check keeps this from dividing by zero.
        textScaleX = if (textWidth > maxWidth && textWidth > 0f) {
            maxWidth / textWidth
        } else {
            1.0f
        }
    }

    /** 号码格：bold + 全局统一 scaleX（所有格用同一值，保证间距一致） */
    private fun TextView.applyNumberText(text: String, color: Int) {
        // Full size is restored here because the miss-count and footer paths shrink the text size
        // on cells that may be recycled into this one.
        textScaleX = 1.0f
        setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        this.text = text
        setTextColor(color)
        setTypeface(null, Typeface.BOLD)
        textScaleX = uniformScaleX
    }

    /** 未出球格：清空文字，恢复普通体 */
    private fun TextView.clearCell() {
        // Text size and colour are left as they are, because applyNumberText and the miss-count
        // path set both before showing any text.
        text       = ""
        textScaleX = 1.0f
        setTypeface(null, Typeface.NORMAL)
    }
}
