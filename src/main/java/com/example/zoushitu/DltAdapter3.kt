/*
 * Renders a RecyclerView grid with one row per DltData entry, each showing 35 front and 12 back
 * number cells, followed by two summary rows drawn from the supplied frequency and longest-streak
 * arrays. The constructor precomputes everything the binder needs: a shared horizontal text scale,
 * per-column flags for numbers seen in three or more consecutive rows, per-row flags for runs of
 * three or more consecutive numbers within a row, and running miss counts. onCreateViewHolder
 * builds the cells in code, and onBindViewHolder picks the data, count or streak binder by
 * position. Because one holder type serves all three row kinds, each bind path sets the background
 * and text of every cell again instead of relying on what the recycled view held.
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

/**
 * The four IntArray maps are read by number, at index 1..35 or 1..12, and getOrElse gives 0 for
 * any index past their end, so index 0 is never read.
 */
class DltAdapter3(
    private val data: List<DltData>,
    private val frontFreqMap: IntArray,
    private val backFreqMap: IntArray,
    private val frontMaxStreakMap: IntArray,
    private val backMaxStreakMap: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,          // 列宽（px）- 用于约束数字横向占用
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false   // 是否在数据行显示漏出次数
) : RecyclerView.Adapter<DltAdapter3.ViewHolder>() {

    companion object {
        /**
         * These two counts fix the number of cells per row and the sizes of every per-row and
         * per-column array below.
         */
        const val FRONT_COUNT = 35
        const val BACK_COUNT = 12
        private const val FRONT_GROUP = 5
        private const val VERTICAL_FILL_RATIO = 0.88f

        // 普通单元格配色
        private val COLOR_FRONT_TEXT = Color.parseColor("#1A1A1A")
        private val COLOR_BACK_TEXT  = Color.parseColor("#1565C0")

        // 分组底纹
        private val COLOR_WHITE  = Color.parseColor("#FFFFFF")
        private val COLOR_STRIPE = Color.parseColor("#E3F2FD")

        // 高亮：历史上曾经连出（黄色）
        private val COLOR_STREAK_BG         = Color.parseColor("#FFF176")
        private val COLOR_STREAK_FRONT_TEXT  = Color.parseColor("#E65100")
        private val COLOR_STREAK_BACK_TEXT   = Color.parseColor("#0D47A1")

        // 高亮：本期自身连号（粉色，覆盖黄）
        private val COLOR_CONSEC_BG          = Color.parseColor("#F8BBD0")
        private val COLOR_CONSEC_FRONT_TEXT  = Color.parseColor("#880E4F")
        private val COLOR_CONSEC_BACK_TEXT   = Color.parseColor("#1A237E")

        // 统计行颜色
        private val COLOR_COUNT_LABEL  = Color.parseColor("#2E7D32")
        private val COLOR_STREAK_LABEL = Color.parseColor("#6A1B9A")
        private val COLOR_STAT_ROW_BG  = Color.parseColor("#F5F5F5")

        // 漏出次数文字颜色
        private val COLOR_MISS_FRONT = Color.parseColor("#BBBBBB")
        private val COLOR_MISS_BACK  = Color.parseColor("#B0C4DE")
    }

    /**
     * Filled once in init; a flag is true when its number appeared in at least three consecutive
     * rows anywhere in data. It is declared above init so it already exists when
     * computeColumnStreakHighlight writes to it.
     */
    private val frontColStreak = BooleanArray(FRONT_COUNT)
    private val backColStreak  = BooleanArray(BACK_COUNT)

    // 号码数字统一的横向缩放比例
    private val uniformScaleX: Float

    // 本期自身连号：row -> BooleanArray(FRONT_COUNT/BACK_COUNT)
    private val rowFrontConsec: Array<BooleanArray>
    private val rowBackConsec:  Array<BooleanArray>

    // 漏出次数：[row][balls-1]，0=当期中奖，>0=漏出期数
    private val frontMiss: Array<IntArray>
    private val backMiss:  Array<IntArray>

    /**
     * Walks each number's column from row 0 downward with a counter that drops to 0 on a row
     * containing the number and otherwise grows by one. Example: number 7 drawn only in row 2
     * gives rows 0 to 4 the values 1, 2, 0, 1, 2; rows before its first appearance count from the
     * top of the list.
     */
    private fun computeMissCounts() {
        for (b in 0 until FRONT_COUNT) {
            var miss = 0
            for (row in data.indices) {
                if (data[row].frontNumbers.contains(b + 1)) miss = 0 else miss++
                frontMiss[row][b] = miss
            }
        }
        for (b in 0 until BACK_COUNT) {
            var miss = 0
            for (row in data.indices) {
                if (data[row].backNumbers.contains(b + 1)) miss = 0 else miss++
                backMiss[row][b] = miss
            }
        }
    }
    /**
     * Tracks each number's current run of consecutive rows that contain it; reaching 3 sets the
     * column flag for good, and a row without the number resets the run. The arrays have one spare
     * slot so the number itself is the index.
     */
    private fun computeColumnStreakHighlight() {
        val fr = IntArray(FRONT_COUNT + 1)
        val ba = IntArray(BACK_COUNT + 1)
        for (d in data) {
            for (b in 1..FRONT_COUNT) {
                if (d.frontNumbers.contains(b)) { fr[b]++; if (fr[b] >= 3) frontColStreak[b-1] = true }
                else fr[b] = 0
            }
            for (b in 1..BACK_COUNT) {
                if (d.backNumbers.contains(b)) { ba[b]++; if (ba[b] >= 3) backColStreak[b-1] = true }
                else ba[b] = 0
            }
        }
    }

    private fun computeRowConsecutiveHighlight() {
        for ((i, d) in data.withIndex()) {
            // Sorting is required because markCon only detects ascending runs; the range checks
            // skip numbers outside the column range instead of indexing out of bounds.
            markCon(d.frontNumbers.sorted()) { b -> if (b in 1..FRONT_COUNT) rowFrontConsec[i][b-1] = true }
            markCon(d.backNumbers.sorted())  { b -> if (b in 1..BACK_COUNT)  rowBackConsec[i][b-1]  = true }
        }
    }

    // 对升序列表中长度 >= 3 的连续号码段逐个回调
    private fun markCon(sorted: List<Int>, fn: (Int) -> Unit) {
        // Fewer than three numbers cannot hold a qualifying run.
        if (sorted.size < 3) return
        var i = 0
        while (i < sorted.size) {
            var j = i
            // Extends j while the next value is exactly one more; an equal duplicate also ends the
            // run. Example: [3, 4, 5, 9, 10] calls fn for 3, 4 and 5, then restarts at 9 and stops
            // after 10, a run of only two.
            while (j + 1 < sorted.size && sorted[j+1] == sorted[j] + 1) j++
            if (j - i + 1 >= 3) for (k in i..j) fn(sorted[k])
            // Jumping past the whole run keeps the scan linear and reports each number at most
            // once.
            i = j + 1
        }
    }

    // 按组交替：前区 5 号一组，后区 4 号一组
    private fun frontDefaultBg(col: Int): Int =
        if (((col / FRONT_GROUP) % 2 == 0)) COLOR_WHITE else COLOR_STRIPE

    /**
     * Back groups hold four columns and start striped, the opposite of the front: columns 0-3 and
     * 8-11 are striped, 4-7 white.
     */
    private fun backDefaultBg(col: Int): Int =
        if (((col / 4) % 2 == 0)) COLOR_STRIPE else COLOR_WHITE

    init {
        // 以粗体 "00" 的宽度为参照，把两位数压到 cellWidth*0.85，比例限制在 0.4~1.5
        val wp = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val natural = wp.measureText("00")
        // Example: with cellWidthPx 30 and "00" measuring 40 px, the scale is 25.5 / 40 = 0.6375,
        // which every drawn number then shares.
        uniformScaleX = ((cellWidthPx * 0.85f) / natural).coerceIn(0.4f, 1.5f)
        // Order matters: each row array must be allocated before the pass that fills it, and
        // Kotlin runs this block after the property initializers declared above it.
        computeColumnStreakHighlight()
        rowFrontConsec = Array(data.size) { BooleanArray(FRONT_COUNT) }
        rowBackConsec  = Array(data.size) { BooleanArray(BACK_COUNT) }
        computeRowConsecutiveHighlight()
        frontMiss = Array(data.size) { IntArray(FRONT_COUNT) }
        backMiss  = Array(data.size) { IntArray(BACK_COUNT) }
        computeMissCounts()
    }

    /**
     * Two positions follow the data: data.size is the count row and data.size + 1 the streak row.
     */
    override fun getItemCount() = data.size + 2

    class ViewHolder(
        view: View,
        val frontCells: Array<TextView>,
        val backCells: Array<TextView>
    ) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dlt_row, parent, false)
        // Replaces the inflated params so every row, data or summary, has height rowHeightPx.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)
        // 期号列使用固定列宽
        val tvIssueNo = view.findViewById<TextView>(R.id.tvIssueNo)
        tvIssueNo.layoutParams.width = issueColumnWidthPx
        tvIssueNo.includeFontPadding = false
        tvIssueNo.setPadding(0, 0, 0, 0)
        tvIssueNo.gravity = Gravity.CENTER

        val ctx = parent.context
        val layoutFront = view.findViewById<LinearLayout>(R.id.layoutFront)
        val layoutBack  = view.findViewById<LinearLayout>(R.id.layoutBack)

        // Cells are added in number order, so frontCells[col] always shows number col + 1; every
        // bind loop relies on that mapping.
        val frontTvs = Array(FRONT_COUNT) {
            createCell(ctx).also { layoutFront.addView(it) }
        }
        val backTvs = Array(BACK_COUNT) {
            createCell(ctx).also { layoutBack.addView(it) }
        }

        return ViewHolder(view, frontTvs, backTvs)
    }

    // 等分权重的单元格
    private fun createCell(ctx: Context): TextView {
        val tv = TextView(ctx)
        tv.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        tv.gravity = Gravity.CENTER
        tv.maxLines = 1; tv.isSingleLine = true; tv.includeFontPadding = false; tv.setPadding(0, 0, 0, 0)
        return tv
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            // With a single view type, a holder last used for a summary row can arrive here, and
            // the reverse.
            position < data.size -> bindDataRow(holder, data[position], position)
            position == data.size -> bindCountRow(holder)
            else -> bindStreakRow(holder)
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: DltData, rowIdx: Int) {
        // 期号：取末三位并去掉前导 0（如 26030 → 30）
        val density = holder.itemView.context.resources.displayMetrics.density
        // Issue text is two density-independent pixels smaller than the number text, but never
        // below 6 px.
        val issueTextSize = (cellTextSizePx - density * 2f).coerceAtLeast(6f)
        // Example: "26000" keeps "000", trims to an empty string and falls back to "0".
        val displayIssueNo = item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }
        holder.tvIssueNo.setBackgroundColor(COLOR_WHITE)
        // fitIssueText turns auto-size off and sets the typeface back to normal, undoing what the
        // summary rows set on a recycled holder.
        fitIssueText(holder.tvIssueNo, displayIssueNo, Color.parseColor("#333333"), issueTextSize)

        // 本期连号 → 粉底；历史连出 → 黄底；其余按组交替底色
        for (col in 0 until FRONT_COUNT) {
            val b = col + 1
            val front = holder.frontCells[col]
            val defaultBg = frontDefaultBg(col)
            if (item.frontNumbers.contains(b)) {
                // The checks are ordered so a within-row run wins over a column streak, which wins
                // over the group stripe.
                val (bg, fg) = when {
                    rowFrontConsec[rowIdx][col] -> COLOR_CONSEC_BG to COLOR_CONSEC_FRONT_TEXT
                    frontColStreak[col]          -> COLOR_STREAK_BG  to COLOR_STREAK_FRONT_TEXT
                    else                         -> defaultBg        to COLOR_FRONT_TEXT
                }
                front.setBackgroundColor(bg)
                applyNumberCell(front, b.toString(), fg)
            } else {
                front.setBackgroundColor(defaultBg)
                // Only undrawn numbers can show a miss count; the cell keeps its group background
                // in that case.
                if (showMissCount && frontMiss[rowIdx][col] > 0) {
                    applyMissCell(front, frontMiss[rowIdx][col].toString(), COLOR_MISS_FRONT)
                } else {
                    clearCell(front)
                }
            }
        }
        for (col in 0 until BACK_COUNT) {
            val b = col + 1
            val back = holder.backCells[col]
            val defaultBg = backDefaultBg(col)
            if (item.backNumbers.contains(b)) {
                val (bg, fg) = when {
                    rowBackConsec[rowIdx][col] -> COLOR_CONSEC_BG to COLOR_CONSEC_BACK_TEXT
                    backColStreak[col]          -> COLOR_STREAK_BG  to COLOR_STREAK_BACK_TEXT
                    else                        -> defaultBg        to COLOR_BACK_TEXT
                }
                back.setBackgroundColor(bg)
                applyNumberCell(back, b.toString(), fg)
            } else {
                back.setBackgroundColor(defaultBg)
                if (showMissCount && backMiss[rowIdx][col] > 0) {
                    applyMissCell(back, backMiss[rowIdx][col].toString(), COLOR_MISS_BACK)
                } else {
                    clearCell(back)
                }
            }
        }
    }

    /**
     * Fills the row from frontFreqMap and backFreqMap on the plain group backgrounds, with no
     * highlight colors.
     */
    private fun bindCountRow(holder: ViewHolder) {
        holder.tvIssueNo.text = "热"
        holder.tvIssueNo.maxLines = 2; holder.tvIssueNo.isSingleLine = false
        holder.tvIssueNo.setTextColor(COLOR_COUNT_LABEL)
        holder.tvIssueNo.setTypeface(null, Typeface.BOLD)
        holder.tvIssueNo.setBackgroundColor(COLOR_STAT_ROW_BG)
        // Turns on uniform auto-size so the label is fitted to the fixed-width issue cell.
        autoSizeLabelText(holder.tvIssueNo)

        for (i in 0 until FRONT_COUNT) {
            holder.frontCells[i].setBackgroundColor(frontDefaultBg(i))
            applyStatCell(holder.frontCells[i], frontFreqMap.getOrElse(i + 1) { 0 }.toString(), COLOR_FRONT_TEXT)
        }
        for (i in 0 until BACK_COUNT) {
            holder.backCells[i].setBackgroundColor(backDefaultBg(i))
            applyStatCell(holder.backCells[i], backFreqMap.getOrElse(i + 1) { 0 }.toString(), COLOR_BACK_TEXT)
        }
    }

    private fun bindStreakRow(holder: ViewHolder) {
        holder.tvIssueNo.text = "冷"
        holder.tvIssueNo.maxLines = 2; holder.tvIssueNo.isSingleLine = false
        holder.tvIssueNo.setTextColor(COLOR_STREAK_LABEL)
        holder.tvIssueNo.setTypeface(null, Typeface.BOLD)
        holder.tvIssueNo.setBackgroundColor(COLOR_STAT_ROW_BG)
        autoSizeLabelText(holder.tvIssueNo)

        // 统计行：历史最长连出 >= 3 → 黄底深字
        // 其余 → 按组交替底色
        for (i in 0 until FRONT_COUNT) {
            val front = holder.frontCells[i]
            val maxC = frontMaxStreakMap.getOrElse(i + 1) { 0 }
            // A longest streak of three or more gets the same yellow used for streak columns in
            // data rows; zero or negative values print "0".
            if (maxC >= 3) {
                front.setBackgroundColor(COLOR_STREAK_BG)
                applyStatCell(front, maxC.toString(), COLOR_STREAK_FRONT_TEXT)
            } else {
                front.setBackgroundColor(frontDefaultBg(i))
                applyStatCell(front, if (maxC > 0) maxC.toString() else "0", COLOR_FRONT_TEXT)
            }
        }
        for (i in 0 until BACK_COUNT) {
            val back = holder.backCells[i]
            val maxC = backMaxStreakMap.getOrElse(i + 1) { 0 }
            // Same rule as the front loop, with the text and color returned as a pair before one
            // applyStatCell call.
            val (txt, color) = if (maxC >= 3) {
                back.setBackgroundColor(COLOR_STREAK_BG)
                maxC.toString() to COLOR_STREAK_BACK_TEXT
            } else {
                back.setBackgroundColor(backDefaultBg(i))
                (if (maxC > 0) maxC.toString() else "0") to COLOR_BACK_TEXT
            }
            applyStatCell(back, txt, color)
        }
    }

    // 数字单元格：粗体，按 uniformScaleX 横向缩放
    private fun applyNumberCell(tv: TextView, text: String, color: Int) {
        // Both scales are reset first because a recycled cell may still carry the squeeze set by
        // applyMissCell or applyStatCell.
        tv.scaleY = 1f; tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    private fun applyMissCell(tv: TextView, text: String, color: Int) {
        tv.scaleY = 1f; tv.textScaleX = 1f
        // Example: cellTextSizePx 20 gives 10.4 px text; with cellWidthPx 20, text wider than 15.6
        // px is squeezed, so 18 px of text gets textScaleX 0.867.
        val textPx = (cellTextSizePx * 0.52f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        // 水平压缩：超过单元格宽度的 78% 时压缩
        val paint = Paint().apply { this.textSize = textPx }
        val textW = paint.measureText(text)
        val maxW = cellWidthPx * 0.78f
        tv.textScaleX = if (textW > maxW && textW > 0f) maxW / textW else 1f
    }

    private fun applyStatCell(tv: TextView, text: String, color: Int) {
        tv.scaleY = 1f; tv.textScaleX = 1f
        // Summary text is sized from the row height, not cellTextSizePx: a 40 px row gives 24 px,
        // never below 8 px, then squeezed if wider than 82% of the column width.
        val textPx = (rowHeightPx * 0.60f).coerceAtLeast(8f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val paint = Paint().apply { this.textSize = textPx }
        val textW = paint.measureText(text)
        val maxW = cellWidthPx * 0.82f
        tv.textScaleX = if (textW > maxW && textW > 0f) maxW / textW else 1f
    }

    private fun fitIssueText(tv: TextView, text: String, color: Int, sizePx: Float) {
        tv.textScaleX = 1f
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        tv.setTypeface(null, Typeface.NORMAL)
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val paint = Paint().apply { textSize = sizePx }
        val textW = paint.measureText(text)
        val maxW = issueColumnWidthPx * 0.85f
        // The scale is only lowered here; it was reset to 1 at the top, so a squeeze from an
        // earlier bind does not persist.
        if (textW > maxW && textW > 0f) tv.textScaleX = maxW / textW
    }

    private fun autoSizeLabelText(tv: TextView) {
        tv.includeFontPadding = false; tv.setPadding(0, 0, 0, 0)
        tv.gravity = Gravity.CENTER; tv.maxLines = 1; tv.isSingleLine = true
        tv.textScaleX = 1f
        // Auto-size picks a text size between 8 and 200 px in 1 px steps, overriding any fixed
        // size set by fitIssueText on this recycled view.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tv, 8, 200, 1, TypedValue.COMPLEX_UNIT_PX)
    }

    /**
     * Text size and color are left as they were; with empty text they have no visible effect until
     * the next apply call sets them.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.scaleY = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }
}
