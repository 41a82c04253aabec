/*
 * Renders a lottery trend grid in a RecyclerView: each draw in data becomes a row with a short
 * issue label and ten number cells in each of eight zones, and two extra rows at the end show hot
 * and cold counts per number. At construction the adapter builds a number set per row, flags for
 * vertical runs, and per-row miss counts for numbers 1..80, so binding only reads these tables.
 * onCreateViewHolder builds each row's cells once, and onBindViewHolder picks a data row or a
 * statistic row by position. Because row views are recycled, every bind path resets text, size,
 * scale, typeface and background on each cell it touches.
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
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.KL8Activity2
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.KL8Item

/**
 * 快乐8 主表格 Adapter
 *
 * 布局结构: 期号列 | 8个区间(每区10列)；数据行之后追加热、冷两行统计
 */
class KL8Adapter2(
        private val data: List<KL8Item>,
        private val hotCold: KL8Activity2.HotColdNumbers,
        private val cellTextSizePx: Float,
        private val cellWidthPx: Float,
        private val rowHeightPx: Int,
        private val issueColumnWidthPx: Int,
        private val showMissCount: Boolean = false
) : RecyclerView.Adapter<KL8Adapter2.ViewHolder>() {

    private val colorGrid = Color.parseColor("#CCCCCC")
    private val colorGridDark = Color.parseColor("#333333") // 区间左侧加粗分隔线
    private val colorHitText = Color.BLACK // 普通命中：黑字
    private val colorConsecutiveBg = Color.parseColor("#D32F2F") // 深红
    private val colorConsecutiveText = Color.WHITE
    private val colorHotBg = Color.parseColor("#FF6D00") // 橙色

    private val colorColdBg = Color.parseColor("#0288D1") // 蓝色
    private val colorHotLbl = Color.parseColor("#D32F2F") // 热：红色文字
    private val colorColdLbl = Color.parseColor("#1976D2") // 冷：蓝色文字
    private val colorWhite = Color.WHITE
    private val colorMissText = Color.parseColor("#CCCCCC")

    companion object {
        private const val TAG = "KL8Adapter2"
        private const val NUM_ZONES = 8 // 8个区间
        private const val CELLS_PER_ZONE = 10 // 每区10列
        private const val H_CONSECUTIVE_MIN = 3
        private const val V_CONSECUTIVE_MIN = 3

        // Zone colors and start numbers come from KL8Activity2, so the adapter and the activity
        // share one zone definition; the cell for zone z, column c shows number ZONE_START[z] + c.
        val ZONE_COLORS: Array<Int> = KL8Activity2.ZONE_COLORS
        val ZONE_BG_COLORS: Array<Int> = KL8Activity2.ZONE_BG_COLORS
        val ZONE_START: IntArray = KL8Activity2.ZONE_START
    }

    /**
     * Turns each row's number list into a set so the per-cell hit checks during binding and run
     * detection are set lookups.
     */
    private val dataSets: List<Set<Int>> = data.map { it.nums.toSet() }

    /**
     * Both tables are indexed [row][number], with 81 slots per row so a number indexes its slot
     * directly and slot 0 is left unused.
     */
    private val isVerticalConsecutive: Array<BooleanArray> = computeVerticalConsecutive()
    private val missValues: Array<IntArray> = computeMissValues()

    // 统一 TextScaleX（2位数号码）
    private val uniformScaleX: Float =
            run {
                val p = Paint().apply {
                    textSize = cellTextSizePx
                    typeface = Typeface.DEFAULT_BOLD
                }
                (cellWidthPx * 0.98f / p.measureText("00")).coerceIn(0.2f, 2.0f)
            }

    // 期号 TextScaleX（3位数）
    private val issueScaleX: Float =
            run {
                val p = Paint().apply {
                    textSize = cellTextSizePx
                    typeface = Typeface.DEFAULT_BOLD
                }
                (issueColumnWidthPx * 0.88f / p.measureText("000")).coerceIn(0.3f, 2.0f)
            }

    init {
        Log.d(TAG, "\u2705 scaleX: uniform=$uniformScaleX, issue=$issueScaleX, showMiss=$showMissCount")
    }

    /** 创建带 1px 边框的背景 Drawable。[darkLeft]=true 时左侧加深色分隔线（区间分隔） */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        // Every cell gets a 1px light grid stroke; without darkLeft this plain drawable is the
        // whole background.
        val inner = GradientDrawable().apply { setColor(fill); setStroke(1, colorGrid) }
        if (!darkLeft) return inner
        val outline =
                GradientDrawable().apply {
                    setColor(colorGridDark)
                } // 背景层：深色边框色
        val layer = LayerDrawable(arrayOf(outline, inner))
        layer.setLayerInset(0, 0, 0, 0, 0) // 底层：完全填充（作为边框）
        // The dark outline layer fills the cell and the inner layer is inset 1px on the left only,
        // so exactly one dark column shows as the zone separator.
        layer.setLayerInset(1, 1, 0, 0, 0) // 内层：左侧内缩1px，露出1px底层深色线
        return layer
    }

    /**
     * Marks a number in a row when it appears in at least V_CONSECUTIVE_MIN adjacent rows.
     * Example: number 7 in rows 2, 3 and 4 but not 5 gives count 3 when i reaches 5, so rows 2..4
     * are flagged for 7; a run of only two rows is reset without marking.
     */
    private fun computeVerticalConsecutive(): Array<BooleanArray> {
        val result = Array(data.size) { BooleanArray(81) }
        // 跳过 index 0（未使用）
        for (num in 1 until 81) {
            var start = -1
            var count = 0
            // 多走一步（i == data.size）以收尾结束于最后一行的连号
            for (i in 0..data.size) {
                if (i < data.size && dataSets[i].contains(num)) {
                    if (start == -1) start = i
                    count++
                } else {
                    if (count >= V_CONSECUTIVE_MIN)
                            for (j in start until start + count) result[j][num] = true
                    count = 0
                    start = -1
                }
            }
        }
        return result
    }

    /**
     * Miss value is how many rows have passed since the number last appeared, 0 in a row where it
     * hits. Example: number 5 last seen in row 2 gives 4 in row 6. Before its first appearance the
     * value is i + 1, so row 0 shows 1. An empty data list yields an empty array, which the bind
     * guard on missValues.size relies on.
     */
    private fun computeMissValues(): Array<IntArray> {
        if (data.isEmpty()) return emptyArray()
        val miss = Array(data.size) { IntArray(81) }
        // last seen index per number
        val last = IntArray(81) { -1 }
        for (i in data.indices) {
            val set = dataSets[i]
            for (n in 1..80) {
                if (set.contains(n)) {
                    miss[i][n] = 0
                    last[n] = i
                } else {
                    miss[i][n] = if (last[n] >= 0) i - last[n] else i + 1
                }
            }
        }
        return miss
    }

    /**
     * Collects numbers in one draw that belong to a run of at least H_CONSECUTIVE_MIN successive
     * integers. Example: [10, 3, 4, 9, 5] sorts to 3,4,5,9,10 and returns {3,4,5}, since 9,10 is
     * only two long. A repeated value breaks a run, and fewer than three numbers return empty.
     */
    private fun findHorizontalConsecutiveSet(nums: List<Int>): Set<Int> {
        if (nums.size < H_CONSECUTIVE_MIN) return emptySet()
        val sorted = nums.sorted()
        val result = mutableSetOf<Int>()
        var cur = mutableListOf(sorted[0])
        for (i in 1 until sorted.size) {
            if (sorted[i] == sorted[i - 1] + 1) cur.add(sorted[i])
            else {
                if (cur.size >= H_CONSECUTIVE_MIN) result.addAll(cur)
                cur = mutableListOf(sorted[i])
            }
        }
        // Flushes the run still open after the loop, which the else branch only handles when a gap
        // follows.
        if (cur.size >= H_CONSECUTIVE_MIN) result.addAll(cur)
        return result
    }

    /**
     * Two rows beyond the data: position data.size is the hot row and data.size + 1 the cold row.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_kl8, parent, false)
        view.layoutParams =
                RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)

        // tvIssueNo 用 LayoutParams 固定宽度
        val tvIssue = view.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssue.layoutParams as LinearLayout.LayoutParams).apply {
            // Fixed pixel width with zero weight keeps the issue column out of the weight split,
            // so the zones share the remaining width.
            width = issueColumnWidthPx
            weight = 0f
        }
        tvIssue.gravity = Gravity.CENTER
        tvIssue.maxLines = 1
        tvIssue.isSingleLine = true
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)

        val ctx = parent.context
        val zoneLayouts =
                arrayOf(
                        view.findViewById<LinearLayout>(R.id.layoutZone1),
                        view.findViewById<LinearLayout>(R.id.layoutZone2),
                        view.findViewById<LinearLayout>(R.id.layoutZone3),
                        view.findViewById<LinearLayout>(R.id.layoutZone4),
                        view.findViewById<LinearLayout>(R.id.layoutZone5),
                        view.findViewById<LinearLayout>(R.id.layoutZone6),
                        view.findViewById<LinearLayout>(R.id.layoutZone7),
                        view.findViewById<LinearLayout>(R.id.layoutZone8)
                )
        var ci = 0
        for (zi in 0 until NUM_ZONES) {
            val zl = zoneLayouts[zi]
            (zl.layoutParams as LinearLayout.LayoutParams).apply {
                // Width 0 with weight 10 per zone, combined with weight 1 per cell, gives every
                // cell the same width across all zones.
                width = 0
                weight = CELLS_PER_ZONE.toFloat()
            }
            // Clears any children from the inflated layout so each zone holds exactly
            // CELLS_PER_ZONE cells, which binding reads by child index.
            zl.removeAllViews()
            // ci advances once per zone, so it equals zi and picks that zone's background color.
            val bg = ZONE_BG_COLORS[ci++]
            for (j in 0 until CELLS_PER_ZONE) {
                zl.addView(
                        createGridCell(ctx, bg, darkLeft = j == 0)
                ) // 区间边界加粗分隔
            }
        }
        return ViewHolder(view)
    }

    private fun createGridCell(
            ctx: Context,
            bgColor: Int,
            darkLeft: Boolean
    ): TextView {
        val tv = TextView(ctx)
        tv.layoutParams =
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        tv.gravity = Gravity.CENTER
        tv.maxLines = 1
        tv.isSingleLine = true
        tv.includeFontPadding = false
        tv.setPadding(0, 0, 0, 0)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.background = cellBg(bgColor, darkLeft)
        return tv
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            // Positions below data.size map one-to-one to data rows; the two trailing positions
            // are routed to the statistic rows.
            position < data.size -> bindDataRow(holder, position, data[position])
            position == data.size -> bindHotColdRow(holder, isHot = true)
            else -> bindHotColdRow(holder, isHot = false)
        }
    }

    // ── 数据行：填充号码与遗漏值，单元格由 onCreateViewHolder 构建 ─────────────
    private fun bindDataRow(holder: ViewHolder, dataIdx: Int, item: KL8Item) {
        val tvIssue = holder.tvIssue
        tvIssue.textScaleX = 1f // 重置防止跨行残留
        // Shows the last three characters with leading zeros removed, so "007" becomes "7"; "000"
        // trims to empty and falls back to "0".
        tvIssue.text = item.issue.takeLast(3).trimStart('0').ifEmpty { "0" }
        tvIssue.setTextColor(Color.parseColor("#333333"))
        tvIssue.setTypeface(null, Typeface.NORMAL)
        tvIssue.textScaleX = issueScaleX
        tvIssue.background = cellBg(Color.WHITE) // 与其他单元格样式一致
        // 前景：透明填充 + 灰色描边
        tvIssue.setSafeForeground(
                GradientDrawable().apply {
                    setColor(Color.TRANSPARENT)
                    setStroke(1, Color.parseColor("#AAAAAA"))
                }
        )

        val numSet = dataSets[dataIdx]
        val hConsecSet = findHorizontalConsecutiveSet(item.nums)

        for (zoneIdx in 0 until NUM_ZONES) {
            val zl = holder.zoneLayouts[zoneIdx]
            val bg = ZONE_BG_COLORS[zoneIdx]
            val start = ZONE_START[zoneIdx]
            for (cell in 0 until CELLS_PER_ZONE) {
                // Cells are found by child index; a non-TextView child is skipped, leaving that
                // cell as it was.
                val tv = zl.getChildAt(cell) as? TextView ?: continue
                val num = start + cell
                val isHit = numSet.contains(num)
                if (!isHit) {
                    // Miss counts appear only when enabled and when the row has an entry in
                    // missValues; otherwise the cell is emptied.
                    if (showMissCount && dataIdx < missValues.size) {
                        val missVal = missValues[dataIdx][num]
                        // Longer counts get smaller text so they fit the cell: a one-digit value
                        // uses 82% of the cell text size, two digits 76%, three or more 62%; a
                        // miss of 12 therefore draws at 0.76 × cellTextSizePx.
                        val ratio =
                                when (missVal.toString().length) {
                                    1 -> 0.82f
                                    2 -> 0.76f
                                    else -> 0.62f
                                }
                        // A recycled cell may still carry the hit scale, so scale is reset to 1
                        // for the miss text.
                        tv.textScaleX = 1f
                        tv.text = missVal.toString()
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * ratio)
                        tv.setTextColor(colorMissText)
                        tv.setTypeface(null, Typeface.NORMAL)
                    } else {
                        clearCell(tv)
                    }
                    tv.background = cellBg(bg, darkLeft = cell == 0)
                    continue
                }
                val isVC = isVerticalConsecutive[dataIdx][num]
                val isHC = hConsecSet.contains(num)
                // A hit is drawn white on dark red when it is in a run within its own row or
                // across adjacent rows; other hits keep the zone background with black text.
                if (isHC || isVC) {
                    applyNumberText(tv, num.toString(), colorConsecutiveText)
                    tv.background = cellBg(colorConsecutiveBg, darkLeft = cell == 0)
                } else {
                    applyNumberText(tv, num.toString(), colorHitText)
                    tv.background = cellBg(bg, darkLeft = cell == 0)
                }
            }
        }
    }

    // ── 热冷行：所有号码填充统计值，0=灰色弱显示，>0=深背景+白字 ──────
    private fun bindHotColdRow(holder: ViewHolder, isHot: Boolean) {
        val bgColor = if (isHot) colorHotBg else colorColdBg
        val textColor = if (isHot) colorHotLbl else colorColdLbl
        val labelBg = Color.parseColor("#FFF8E1") // 浅黄色标签背景

        val tvIssue = holder.tvIssue
        tvIssue.textScaleX = 1f // 重置防止跨行残留
        tvIssue.text = if (isHot) "热" else "冷"
        tvIssue.setTextColor(textColor)
        tvIssue.setTypeface(null, Typeface.BOLD)
        tvIssue.background = cellBg(labelBg) // 统计行专用浅黄背景
        tvIssue.setSafeForeground(null) // 清除前景边框

        // Picks the hot or cold count array for the whole row; each cell reads the entry at its
        // number.
        val statsArr = if (isHot) hotCold.hotNums else hotCold.coldNums

        for (zoneIdx in 0 until NUM_ZONES) {
            val zl = holder.zoneLayouts[zoneIdx]
            val bg = ZONE_BG_COLORS[zoneIdx]
            val start = ZONE_START[zoneIdx]
            for (cell in 0 until CELLS_PER_ZONE) {
                val tv = zl.getChildAt(cell) as? TextView ?: continue
                val num = start + cell
                // Numbers outside 1 until statsArr.size count as 0, so a shorter array cannot
                // throw.
                val cnt = if (num in 1 until statsArr.size) statsArr[num] else 0

                // Positive counts get white text on the hot or cold color; zero shows a gray "0"
                // on the zone's own background.
                if (cnt > 0) {
                    applyNumberText(tv, cnt.toString(), colorWhite)
                    tv.background = cellBg(bgColor)
                } else {
                    applyNumberText(tv, "0", colorMissText)
                    tv.background = cellBg(bg)
                }
            }
        }
    }

    // ── 工具方法 ──────────────────────────────────────────────────────────────

    private fun applyNumberText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /**
     * Leaves text size untouched; only the empty text, scale and typeface are reset.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    // ── ViewHolder ────────────────────────────────────────────────────────────
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val zoneLayouts: Array<LinearLayout> =
                arrayOf(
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
}
