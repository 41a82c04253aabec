/*
 * Draws a number-trend grid in a RecyclerView: one row per `DltData` entry with 35 front columns
 * and 12 back columns, then a count row and a streak row. The init block scans the data once, in
 * list order, to precompute column streak flags, per-row consecutive-run flags and per-row miss
 * counts. After that, binding only reads arrays. `onCreateViewHolder` builds all 47 cells once per
 * holder, and `onBindViewHolder` picks the data, count or streak painter by position. Every cell
 * helper first resets scale, auto-size and typeface, because a recycled cell keeps whatever state
 * its previous row left on it.
 */
package com.example.zoushitu

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.data.DltData
import kotlin.math.max

/**
 * The frequency and max-streak arrays are read by ball number (index n for ball n) through
 * `getOrElse`, so an array shorter than 36 or 13 shows 0 for the missing balls. Miss counts and
 * streaks depend on the order of `data`.
 */
class DltAdapter2(
    private val data: List<DltData>,          // 数据（仅普通行）
    private val frontFreqMap: IntArray,
    private val backFreqMap: IntArray,
    private val frontMaxStreakMap: IntArray,
    private val backMaxStreakMap: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false  // 是否显示遗漏统计

) : RecyclerView.Adapter<DltAdapter2.ViewHolder>() {

    // 常量
    companion object {
        private const val FRONT_COUNT = 35
        private const val BACK_COUNT = 12
        private const val VERTICAL_FILL_RATIO = 0.88f

        private val COLOR_FRONT_TEXT   = Color.parseColor("#1A1A1A")
        private val COLOR_BACK_TEXT    = Color.parseColor("#1565C0")
        private val COLOR_WHITE        = Color.parseColor("#FFFFFF")
        private val COLOR_BLUE_BG      = Color.parseColor("#E3F2FD")
        // 冷热区：暖黄（彻底区别于蓝色 / 粉色）
        private val COLOR_STREAK_BG           = Color.parseColor("#FFF176")   // 明亮黄
        private val COLOR_STREAK_TEXT_FRONT   = Color.parseColor("#E65100")   // 深橙
        private val COLOR_STREAK_TEXT_BACK    = Color.parseColor("#0D47A1")   // 深蓝
        // 连号区：粉紫
        private val COLOR_CONSEC_BG        = Color.parseColor("#F8BBD0")   // 粉
        private val COLOR_CONSEC_TEXT_FRONT = Color.parseColor("#880E4F")  // 深紫粉
        private val COLOR_CONSEC_TEXT_BACK  = Color.parseColor("#1A237E")  // 深靛
        // 统计行
        private val COLOR_COUNT_LABEL  = Color.parseColor("#2E7D32")
        private val COLOR_STREAK_LABEL = Color.parseColor("#6A1B9A")
        private val COLOR_SPECIAL_ROW_BG = Color.parseColor("#F5F5F5")
        // 遗漏显示（小字，灰色 / 灰蓝色）
        private val COLOR_MISS_FRONT   = Color.parseColor("#BBBBBB")
        private val COLOR_MISS_BACK    = Color.parseColor("#B0C4DE")
    }

    // 预计算
    private val frontStreakHighlight = BooleanArray(FRONT_COUNT)
    /**
     * A flag is set for ball n-1 when that number appears in three or more consecutive rows
     * anywhere in `data`. It marks the whole column, not a particular row, and is never cleared
     * once set.
     */
    private val backStreakHighlight  = BooleanArray(BACK_COUNT)
    /**
     * Measures "00" in bold at the cell text size and picks a horizontal scale so two digits fill
     * 85% of the cell width, clamped to 0.4–1.5. For example, with a 40px cell and "00" measuring
     * 40px the scale is 0.85; if "00" measured 10px it would be 3.4, clamped to 1.5.
     */
    private val uniformScaleX = run {
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        (cellWidthPx * 0.85f / p.measureText("00")).coerceIn(0.4f, 1.5f)
    }

    // 每行连号：rowFrontConsec[row][ball-1]
    private val rowFrontConsec: Array<BooleanArray> = Array(data.size) { BooleanArray(FRONT_COUNT) }
    /**
     * Outer index is the row index, which is also the adapter position, because data rows come
     * first in the list.
     */
    private val rowBackConsec:  Array<BooleanArray> = Array(data.size) { BooleanArray(BACK_COUNT) }

    // 每行遗漏次数：frontMiss[row][ball-1]，backMiss[row][ball-1]
    // 0 表示本期出现，>0 表示连续未出现次数
    private val frontMiss: Array<IntArray> = Array(data.size) { IntArray(FRONT_COUNT) }
    /**
     * Both arrays hold one row per data entry, the same indexing as the consecutive-run flags.
     */
    private val backMiss:  Array<IntArray> = Array(data.size) { IntArray(BACK_COUNT) }

    /**
     * This block sits after the array properties, so they are already allocated when it runs. If
     * it were moved above them, the compute methods would write into arrays that are not yet
     * initialized.
     */
    init {
        computeStreakHighlight()
        computeRowConsecutiveHighlight()
        computeMissCounts()
    }

    // ==================== 计算遗漏次数 =====================

    /**
     * 遗漏次数：对每个号码 n，按列表顺序扫描，
     * 当前行未出现则 +1，出现则重置为 0。
     */
    private fun computeMissCounts() {
        // 前区 35 个号码
        for (num in 0 until FRONT_COUNT) {
            val ball = num + 1
            var miss = 0
            // For example, if ball 7 is present only in rows 0 and 3, the values are 0,1,2,0,1 for
            // rows 0–4. A ball missing from row 0 starts at 1, so counts grow from the top of the
            // list.
            for (idx in data.indices) {
                if (ball in data[idx].frontNumbers) {
                    miss = 0
                } else {
                    miss++
                }
                frontMiss[idx][num] = miss
            }
        }
        // 后区 12 个号码
        for (num in 0 until BACK_COUNT) {
            val ball = num + 1
            var miss = 0
            for (idx in data.indices) {
                if (ball in data[idx].backNumbers) {
                    miss = 0
                } else {
                    miss++
                }
                backMiss[idx][num] = miss
            }
        }
    }

    // ==================== 计算冷热区 =====================

    private fun computeStreakHighlight() {
        // The array is sized one larger so ball n uses index n directly. The run counter resets
        // whenever the number is absent. For example, ball 5 present in rows 2,3,4 counts 1,2,3
        // and gets flagged at the third row.
        val fc = IntArray(FRONT_COUNT + 1)
        for (row in data) {
            for (n in 1..FRONT_COUNT) {
                if (n in row.frontNumbers) { fc[n]++; if (fc[n] >= 3) frontStreakHighlight[n - 1] = true }
                else fc[n] = 0
            }
        }
        val bc = IntArray(BACK_COUNT + 1)
        for (row in data) {
            for (n in 1..BACK_COUNT) {
                if (n in row.backNumbers) { bc[n]++; if (bc[n] >= 3) backStreakHighlight[n - 1] = true }
                else bc[n] = 0
            }
        }
    }

    // ==================== 每行连号标记（连续3号及以上）=====================

    private fun computeRowConsecutiveHighlight() {
        // Sorting is needed because `markConsecutiveGroups` only detects ascending runs. The range
        // checks inside the lambdas ignore numbers outside 1..35 or 1..12 instead of indexing out
        // of bounds.
        for (rowIdx in data.indices) {
            val row = data[rowIdx]
            val frontSorted = row.frontNumbers.sorted()
            markConsecutiveGroups(frontSorted) { n -> if (n in 1..FRONT_COUNT) rowFrontConsec[rowIdx][n - 1] = true }
            val backSorted = row.backNumbers.sorted()
            markConsecutiveGroups(backSorted) { n -> if (n in 1..BACK_COUNT) rowBackConsec[rowIdx][n - 1] = true }
        }
    }

    /** 找出 sorted 列表中长度 >= 3 的连续号码组，对每个成员调用 mark(n) */
    private fun markConsecutiveGroups(sorted: List<Int>, mark: (Int) -> Unit) {
        // A list with fewer than three numbers cannot hold a run of three.
        if (sorted.size < 3) return
        var i = 0
        while (i < sorted.size) {
            // 从 i 开始找连续段
            var j = i
            // Duplicates end a run, since an equal neighbour is not one larger. For [3,4,5,9,10],
            // the first pass ends at j=2 and marks 3,4,5; the next pass covers 9,10, which is
            // length 2 and is skipped.
            while (j + 1 < sorted.size && sorted[j + 1] == sorted[j] + 1) j++
            // [i .. j] 是一段连续号码
            val groupLen = j - i + 1
            if (groupLen >= 3) {
                // 标记段内全部号码
                for (k in i..j) mark(sorted[k])
            }
            // Jumping past the run visits each element once and always advances, so the loop ends.
            i = j + 1
        }
    }

    // ==================== RecyclerView 接口 ====================

    // 数据行之后追加出现次数行和最大连出行，共两行
    override fun getItemCount() = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_dlt_row, parent, false)
        // Replaces the inflated params so every row, including the two summary rows, has the fixed
        // pixel height.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)

        val tvIssueNo = view.findViewById<TextView>(R.id.tvIssueNo)
        tvIssueNo.layoutParams.width = issueColumnWidthPx
        tvIssueNo.includeFontPadding = false
        tvIssueNo.setPadding(0, 0, 0, 0)
        tvIssueNo.gravity = Gravity.CENTER

        val layoutFront = view.findViewById<LinearLayout>(R.id.layoutFront)
        val layoutBack  = view.findViewById<LinearLayout>(R.id.layoutBack)

        // Cells are created once per holder with weight 1 and width 0, so they split the layout
        // width evenly. Binding only changes their contents.
        val frontCells = Array(FRONT_COUNT) { idx ->
            val tv = createCell(context); layoutFront.addView(tv); tv
        }
        val backCells = Array(BACK_COUNT) { idx ->
            val tv = createCell(context); layoutBack.addView(tv); tv
        }
        return ViewHolder(view, frontCells, backCells)
    }

    /**
     * Auto-size starts on here. The apply helpers switch it off before calling `setTextSize`,
     * because a `TextView` ignores explicit sizes while auto-size is active.
     */
    private fun createCell(context: Context) = TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER
        maxLines = 1
        setSingleLine(true)
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            this, 8, 200, 1, TypedValue.COMPLEX_UNIT_PX
        )
    }

    /**
     * There is no else branch, but `getItemCount` keeps positions within `data.size + 1`.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size  -> bindDataRow(holder, data[position], position)
            position == data.size -> bindCountRow(holder)
            position == data.size + 1 -> bindStreakRow(holder)
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: DltData, rowIdx: Int) {
        val density = holder.itemView.context.resources.displayMetrics.density
        // The issue text is 2dp smaller than the ball text, with a floor of 6px. For example, 30px
        // at density 2.75 gives 24.5px.
        val textPx  = max(6f, cellTextSizePx - 2f * density)

        holder.tvIssueNo.apply {
            // Keeps the last three characters and drops leading zeros: "12005" becomes "005", then
            // "5". An all-zero tail becomes "" and is shown as "0".
            val showAtNum = item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }
            setBackgroundColor(COLOR_WHITE)
            fitIssueText(this, showAtNum, Color.parseColor("#333333"), textPx)
        }

        for (n in 1..FRONT_COUNT) {
            val cell = holder.frontCells[n - 1]
            // Columns alternate in bands of five: balls 1–5 white, 6–10 blue, 11–15 white, and so
            // on.
            val bg = if (((n - 1) / 5) % 2 == 0) COLOR_WHITE else COLOR_BLUE_BG

            if (n in item.frontNumbers) {
                val isConsec = rowFrontConsec[rowIdx][n - 1]
                val isStreak = frontStreakHighlight[n - 1]
                // A consecutive-run flag takes priority, so a ball that is both part of a run and
                // streak-flagged shows the pink colours.
                val (bgColor, textColor) = when {
                    isConsec  -> COLOR_CONSEC_BG to COLOR_CONSEC_TEXT_FRONT
                    isStreak  -> COLOR_STREAK_BG to COLOR_STREAK_TEXT_FRONT
                    else      -> bg              to COLOR_FRONT_TEXT
                }
                cell.setBackgroundColor(bgColor)
                applyCell(cell, n.toString(), textColor)
            } else {
                cell.setBackgroundColor(bg)
                // When the count is hidden, the cell is cleared so a recycled cell does not keep
                // an old number or scale.
                if (showMissCount && frontMiss[rowIdx][n - 1] > 0) {
                    applyMissCell(cell, frontMiss[rowIdx][n - 1].toString(), COLOR_MISS_FRONT)
                } else {
                    clearCell(cell)
                }
            }
        }

        for (n in 1..BACK_COUNT) {
            val cell = holder.backCells[n - 1]
            // Back bands are four wide and start blue (1–4 blue, 5–8 white, 9–12 blue), the
            // opposite of the front pattern.
            val bg = if (((n - 1) / 4) % 2 == 0) COLOR_BLUE_BG else COLOR_WHITE

            if (n in item.backNumbers) {
                val isConsec = rowBackConsec[rowIdx][n - 1]
                val isStreak = backStreakHighlight[n - 1]
                val (bgColor, textColor) = when {
                    isConsec  -> COLOR_CONSEC_BG to COLOR_CONSEC_TEXT_BACK
                    isStreak  -> COLOR_STREAK_BG to COLOR_STREAK_TEXT_BACK
                    else      -> bg              to COLOR_BACK_TEXT
                }
                cell.setBackgroundColor(bgColor)
                applyCell(cell, n.toString(), textColor)
            } else {
                cell.setBackgroundColor(bg)
                if (showMissCount && backMiss[rowIdx][n - 1] > 0) {
                    applyMissCell(cell, backMiss[rowIdx][n - 1].toString(), COLOR_MISS_BACK)
                } else {
                    clearCell(cell)
                }
            }
        }
    }

    /**
     * Shows each ball's total from `frontFreqMap`/`backFreqMap` under the label "热", using the
     * same column banding as data rows.
     */
    private fun bindCountRow(holder: ViewHolder) {
        holder.tvIssueNo.apply {
            text = "热"
            setTextColor(COLOR_COUNT_LABEL)
            setTypeface(null, Typeface.BOLD)
            setBackgroundColor(COLOR_SPECIAL_ROW_BG)
            // Auto-size must be switched back on here, because `fitIssueText` turned it off when
            // this holder last showed a data row.
            autoSizeLabelText(this)
        }
        for (n in 0 until FRONT_COUNT) {
            val cell = holder.frontCells[n]
            cell.setBackgroundColor(if (n / 5 % 2 == 0) COLOR_WHITE else COLOR_BLUE_BG)
            applyStatCell(cell, frontFreqMap.getOrElse(n + 1) { 0 }.toString(), COLOR_FRONT_TEXT)
        }
        for (n in 0 until BACK_COUNT) {
            val cell = holder.backCells[n]
            cell.setBackgroundColor(if (n / 4 % 2 == 0) COLOR_BLUE_BG else COLOR_WHITE)
            applyStatCell(cell, backFreqMap.getOrElse(n + 1) { 0 }.toString(), COLOR_BACK_TEXT)
        }
    }

    private fun bindStreakRow(holder: ViewHolder) {
        holder.tvIssueNo.apply {
            text = "冷"
            setTextColor(COLOR_STREAK_LABEL)
            setTypeface(null, Typeface.BOLD)
            setBackgroundColor(COLOR_SPECIAL_ROW_BG)
            autoSizeLabelText(this)
        }
        for (n in 0 until FRONT_COUNT) {
            val cell = holder.frontCells[n]
            val streak = frontMaxStreakMap.getOrElse(n + 1) { 0 }
            // A max streak of three or more is highlighted, the same threshold
            // `computeStreakHighlight` uses. Negative values are printed as "0".
            if (streak >= 3) {
                cell.setBackgroundColor(COLOR_STREAK_BG)
                applyStatCell(cell, streak.toString(), COLOR_STREAK_TEXT_FRONT)
            } else {
                cell.setBackgroundColor(if (n / 5 % 2 == 0) COLOR_WHITE else COLOR_BLUE_BG)
                val text = if (streak > 0) streak.toString() else "0"
                applyStatCell(cell, text, COLOR_FRONT_TEXT)
            }
        }
        for (n in 0 until BACK_COUNT) {
            val cell = holder.backCells[n]
            val streak = backMaxStreakMap.getOrElse(n + 1) { 0 }
            val text: String
            val textColor: Int
            if (streak >= 3) {
                cell.setBackgroundColor(COLOR_STREAK_BG)
                text = streak.toString()
                textColor = COLOR_STREAK_TEXT_BACK
            } else {
                cell.setBackgroundColor(if (n / 4 % 2 == 0) COLOR_BLUE_BG else COLOR_WHITE)
                text = if (streak > 0) streak.toString() else "0"
                textColor = COLOR_BACK_TEXT
            }
            applyStatCell(cell, text, textColor)
        }
    }

    // ==================== 单元格填充 ====================

    private fun applyCell(tv: TextView, text: String, color: Int) {
        // Resets scaling and auto-size so the fixed size applies, then applies the shared
        // `uniformScaleX`, so every ball number has the same width.
        tv.scaleY = 1f; tv.textScaleX = 1f
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /**
     * 遗漏数字专用：小字，不加粗，超出格宽时横向压缩。
     */
    private fun applyMissCell(tv: TextView, text: String, color: Int) {
        tv.scaleY = 1f; tv.textScaleX = 1f
        val ratio = 0.52f  // 遗漏数字比球号小约一半
        // About half the ball size, with a floor of 6px. For example, 30px gives 15.6px.
        val sizePx = max(6f, cellTextSizePx * ratio)
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.NORMAL)
        // 确保不超出格子宽度
        val p = Paint().apply { textSize = sizePx }
        val tw = p.measureText(text)
        val available = cellWidthPx * 0.78f
        // Text may use 78% of the cell width. For a 40px cell that is 31.2px: a "123" measuring
        // 36px is scaled to 0.867, while a 20px "12" stays at 1. The `tw > 0` check avoids
        // dividing by zero on empty text.
        tv.textScaleX = if (tw > available && tw > 0f) available / tw else 1f
    }

    private fun applyStatCell(tv: TextView, text: String, color: Int) {
        tv.scaleY = 1f; tv.textScaleX = 1f
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        // Size comes from the row height rather than the ball text size: 60% with an 8px floor, so
        // a 50px row gives 30px. Wide counts are then squeezed to 82% of the cell width.
        val sizePx = max(8f, rowHeightPx * 0.6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val p = Paint().apply { textSize = sizePx }
        val tw = p.measureText(text)
        tv.textScaleX = if (tw > cellWidthPx * 0.82f && tw > 0f) cellWidthPx * 0.82f / tw else 1f
    }

    /**
     * Measured with a default-typeface `Paint`, matching the NORMAL typeface set here. Scale
     * starts at 1 and is reduced only when the text exceeds 85% of the issue column.
     */
    private fun fitIssueText(tv: TextView, text: String, color: Int, sizePx: Float) {
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
        tv.text = text; tv.setTextColor(color)
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val p = Paint().apply { textSize = sizePx }
        val tw = p.measureText(text)
        val avail = issueColumnWidthPx * 0.85f
        if (tw > avail && tw > 0f) tv.textScaleX = avail / tw
    }

    private fun autoSizeLabelText(tv: TextView) {
        tv.includeFontPadding = false; tv.setPadding(0, 0, 0, 0)
        tv.gravity = Gravity.CENTER; tv.maxLines = 1; tv.setSingleLine(true)
        tv.textScaleX = 1f
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tv, 8, 200, 1, TypedValue.COMPLEX_UNIT_PX
        )
    }

    /**
     * Clearing also drops scale and auto-size, so the next bind on this recycled cell starts from
     * a neutral state.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.scaleY = 1f
        tv.setTypeface(null, Typeface.NORMAL)
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
    }

    /**
     * Cell arrays are indexed by ball minus one and are built in `onCreateViewHolder`. The issue
     * view is looked up here from the inflated layout.
     */
    class ViewHolder(
        view: View,
        val frontCells: Array<TextView>,
        val backCells: Array<TextView>
    ) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
    }
}
