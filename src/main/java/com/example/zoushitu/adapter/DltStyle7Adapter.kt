/*
 * Lays out a chart table in a RecyclerView with one row per entry of data, then a "热" row and a
 * "冷" row built from the hot and cold number sets. Each row's TextView cells are created once per
 * view holder and reused. bindDataRow fills the number, sum, span, interval, odd/even, amplitude
 * and sum-tail columns from arrays indexed by row position. bindSpecialRow fills only the number
 * cells and blanks the rest. Text width is fitted by horizontal scale factors computed once in
 * init. So every per-row IntArray needs at least data.size entries, aligned with data.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.DltData

/**
 * The IntArray parameters are parallel to data: entry i describes data[i]. The hot and cold sets
 * feed only the two trailing rows.
 */
class DltStyle7Adapter(
    private val data: List<DltData>,
    private val hotFront: Set<Int>,
    private val hotBack: Set<Int>,
    private val coldFront: Set<Int>,
    private val coldBack: Set<Int>,
    private val cellTextSizePx: Float,
    private val distCellWidthPx: Float,
    private val infoCellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val frontSums: IntArray,
    private val frontSpans: IntArray,
    private val sumIntervalIndices: IntArray,    // 0-11，表示属于哪个区间
    private val amplitudes: IntArray,
    private val sumTails: IntArray,
    private val showMissCount: Boolean = false
) : RecyclerView.Adapter<DltStyle7Adapter.ViewHolder>() {

    /**
     * These counts fix how many cells each column group gets. Interval indices outside 0..11 and
     * tails outside 0..9 match no cell, so nothing is highlighted for them.
     */
    companion object {
        private const val FRONT_WIN_COUNT  = 5
        private const val BACK_WIN_COUNT   = 2
        private const val SUM_INTERVAL_COUNT = 12   // 12个和值区间
        private const val SUM_FORM_COUNT   = 3      // 奇/偶/振幅
        private const val SUM_TAIL_DIST_COUNT = 10  // 和值尾0~9
    }

    private val bgWhite   = Color.parseColor("#FFFFFF")          // 普通单元格：白色背景
    private val bgBlue    = Color.parseColor("#E3F2FD")          // 普通单元格：浅蓝背景（奇偶列）
    private val textRed   = Color.parseColor("#D32F2F")          // 普通单元格：前区号码文字
    private val textBlue  = Color.parseColor("#1976D2")          // 普通单元格：后区号码文字
    private val textGray  = Color.parseColor("#333333")          // 普通单元格：期号文字
    private val textHint  = Color.parseColor("#BBBBBB")          // 普通单元格：遗漏值文字
    private val hitRed    = Color.parseColor("#D32F2F")          // 命中单元格：红底
    private val hitWhite  = Color.WHITE                          // 命中单元格：白字
    private val oddRed    = Color.parseColor("#D32F2F")          // 普通单元格：奇数文字
    private val evenBlue  = Color.parseColor("#1976D2")          // 普通单元格：偶数文字
    private val hotHdrBg  = Color.parseColor("#FF6D00")          // 热码行：橙底
    private val coldHdrBg = Color.parseColor("#0288D1")          // 冷码行：蓝底
    private val hotLbl    = Color.parseColor("#D32F2F")          // 热码行：首列标签文字
    private val coldLbl   = Color.parseColor("#1976D2")          // 冷码行：首列标签文字
    private val hcNumTxt  = Color.WHITE                          // 热码行/冷码行：号码文字
    private val sumSpanTxt  = Color.parseColor("#333333")        // 振幅/和值尾：普通文字颜色
    private val tailHitBg   = Color.parseColor("#D32F2F")        // 和值尾：命中单元格红底

    // 预计算文本缩放比例
    private val cellScaleX: Float
    /**
     * Each scale is computed once from the constructor sizes and applied to every cell of its
     * kind, whatever the text's real width.
     */
    private val hintScaleX: Float
    private val infoScaleX: Float

    /**
     * Bold "00" sets the number-cell scale. Example: "00" measures 20px and distCellWidthPx is 30,
     * so the target is 26.4 and the scale is 1.32. The miss text is 0.72 times smaller, so its
     * ratio is larger and often reaches the 1.5 cap.
     */
    init {
        val p = Paint()
        p.textSize = cellTextSizePx
        p.typeface = Typeface.DEFAULT_BOLD
        
        val w10 = p.measureText("00")
        val targetWidth = distCellWidthPx * 0.88f // 略微留白
        cellScaleX = (targetWidth / w10).coerceIn(0.5f, 1.5f)
        
        val p2 = Paint()
        p2.textSize = cellTextSizePx * 0.72f
        val wHint = p2.measureText("00")
        hintScaleX = (targetWidth / wHint).coerceIn(0.4f, 1.5f)
        
        val w3 = p.measureText("000")
        // Info cells are sized for three bold digits. Example: "000" measures 30px and
        // infoCellWidthPx is 40, so 34 / 30 gives about 1.13.
        infoScaleX = (infoCellWidthPx * 0.85f / w3).coerceIn(0.35f, 1.5f)
    }

    /**
     * The two extra positions are the hot row (data.size) and the cold row (data.size + 1).
     */
    override fun getItemCount() = data.size + 2

    /**
     * All rows share one layout and one cell set. Cells are added only here, so rebinding a
     * recycled holder never adds views.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_dlt_style7_row, parent, false)
        
        // 设置固定行高的布局参数
        v.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)

        val tvIssueNo = v.findViewById<TextView>(R.id.tvIssueNo)
        // Mutates the inflated params before the view is laid out, which is enough for the width
        // to take effect.
        tvIssueNo.layoutParams.width = issueColumnWidthPx
        tvIssueNo.includeFontPadding = false
        tvIssueNo.setPadding(0, 0, 0, 0)
        tvIssueNo.gravity = android.view.Gravity.CENTER

        val ctx = parent.context

        val layoutWinFront = v.findViewById<LinearLayout>(R.id.layoutWinFront)
        val layoutWinBack = v.findViewById<LinearLayout>(R.id.layoutWinBack)
        val layoutSumIntervalDist = v.findViewById<LinearLayout>(R.id.layoutSumIntervalDist)
        val layoutSumForm = v.findViewById<LinearLayout>(R.id.layoutSumForm)
        val layoutSumTailDist = v.findViewById<LinearLayout>(R.id.layoutSumTailDist)

        // Array index ci equals the child order in each layout, so index ci is column ci when
        // binding.
        val winFrontCells = Array(FRONT_WIN_COUNT) { createCell(ctx).also { layoutWinFront.addView(it) } }
        val winBackCells = Array(BACK_WIN_COUNT) { createCell(ctx).also { layoutWinBack.addView(it) } }
        val sumIntervalCells = Array(SUM_INTERVAL_COUNT) { createCell(ctx).also { layoutSumIntervalDist.addView(it) } }
        val sumFormCells = Array(SUM_FORM_COUNT) { createCell(ctx).also { layoutSumForm.addView(it) } }
        val sumTailDistCells = Array(SUM_TAIL_DIST_COUNT) { createCell(ctx).also { layoutSumTailDist.addView(it) } }

        val tvFrontSum = v.findViewById<TextView>(R.id.tvFrontSum)
        val tvFrontSpan = v.findViewById<TextView>(R.id.tvFrontSpan)
        val tvSumTail = v.findViewById<TextView>(R.id.tvSumTail)
        for (tv in listOf(tvFrontSum, tvFrontSpan, tvSumTail)) {
            tv.includeFontPadding = false
            tv.setPadding(0, 0, 0, 0)
        }

        return ViewHolder(v, winFrontCells, winBackCells, sumIntervalCells, sumFormCells, sumTailDistCells)
    }

    private fun createCell(context: Context) = TextView(context).apply {
        // Width 0 with weight 1 gives each cell an equal share of its parent's width.
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        gravity = android.view.Gravity.CENTER
        maxLines = 1
        isSingleLine = true
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size  -> bindDataRow(holder, position)
            position == data.size -> bindSpecialRow(holder, "热", hotLbl, hotFront, hotBack, hotHdrBg)
            else                  -> bindSpecialRow(holder, "冷", coldLbl, coldFront, coldBack, coldHdrBg)
        }
    }

    private fun bindDataRow(holder: ViewHolder, rowIndex: Int) {
        val item = data[rowIndex]
        // The issue text is 2dp smaller than the cells, never below 6px. Example: density 3 and
        // cellTextSizePx 36 give 30px.
        val dpDensity = holder.itemView.context.resources.displayMetrics.density
        val smallTextPx = (cellTextSizePx - dpDensity * 2f).coerceAtLeast(6f)

        // 期号列 (取后3位，去掉前导0)
        holder.tvIssueNo.apply {
            // Example: "0100" becomes "100" and then stays "100"; "1000" becomes "000" and then
            // "", which shows as "0".
            val displayNo = item.issueNo.takeLast(3).trimStart('0')
            val finalNo = if (displayNo.isEmpty()) "0" else displayNo
            fitText(this, finalNo, textGray, smallTextPx, issueColumnWidthPx)
            setTypeface(null, Typeface.NORMAL)
            setBackgroundColor(Color.WHITE)
            // The border foreground is set on every data bind because bindSpecialRow clears it,
            // and holders move between the two row kinds.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // Sorted ascending fills cells left to right. Numbers past the cell count are not shown,
        // and missing ones leave blank cells.
        val front = item.frontNumbers.sorted()
        val back = item.backNumbers.sorted()

        // 5前区
        for (ci in 0 until FRONT_WIN_COUNT) {
            val tv = holder.winFrontCells[ci]
            if (ci < front.size) applyUniformText(tv, front[ci].toString(), textRed)
            else clearCell(tv)
            // Backgrounds are set on every bind because a recycled holder may still carry a
            // special row's colors.
            tv.setBackgroundColor(bgWhite)
        }

        // 2后区
        for (ci in 0 until BACK_WIN_COUNT) {
            val tv = holder.winBackCells[ci]
            if (ci < back.size) applyUniformText(tv, back[ci].toString(), textBlue)
            else clearCell(tv)
            tv.setBackgroundColor(bgWhite)
        }

        // 和数、跨度
        val sum = frontSums[rowIndex]
        applyInfoText(holder.tvFrontSum, sum.toString(), textRed)
        holder.tvFrontSum.setBackgroundColor(bgWhite)

        applyInfoText(holder.tvFrontSpan, frontSpans[rowIndex].toString(), textRed)
        holder.tvFrontSpan.setBackgroundColor(bgWhite)

        // 12区间分布
        val idx = sumIntervalIndices[rowIndex]
        for (ci in 0 until SUM_INTERVAL_COUNT) {
            val tv = holder.sumIntervalCells[ci]
            val bg = if (ci % 2 == 0) bgWhite else bgBlue
            if (ci == idx) {
                tv.setBackgroundColor(hitRed)
                applyUniformText(tv, sum.toString(), hitWhite)
            } else if (showMissCount) {
                tv.setBackgroundColor(bg)
                var gap = 0
                // Counts rows upward to the nearest row with the same interval, that row included.
                // Example: at row 5, with interval ci last seen at row 2, the count is 3. If it is
                // never seen the count equals rowIndex, so row 0 shows 0. Each cell scans up to
                // rowIndex rows on every bind.
                for (prevR in rowIndex - 1 downTo 0) {
                    gap++
                    if (sumIntervalIndices[prevR] == ci) break
                }
                if (gap == 0 && rowIndex == 0) gap = 0
                applyMissText(tv, gap.toString())
            } else {
                tv.setBackgroundColor(bg)
                clearCell(tv)
            }
        }

        // 奇偶
        val oddVal = sum % 2 == 1
        // Cell 0 shows "奇" for odd sums and cell 1 shows "偶" for even ones. The other cell is
        // cleared so recycled text does not linger.
        holder.sumFormCells[0].apply {
            setBackgroundColor(bgWhite)
            if (oddVal) applyUniformText(this, "奇", oddRed) else clearCell(this)
        }
        holder.sumFormCells[1].apply {
            setBackgroundColor(bgWhite)
            if (!oddVal) applyUniformText(this, "偶", evenBlue) else clearCell(this)
        }

        // 振幅
        holder.sumFormCells[2].apply {
            setBackgroundColor(bgWhite)
            applyUniformText(this, amplitudes[rowIndex].toString(), sumSpanTxt)
        }

        // 和值尾
        val st = sumTails[rowIndex]
        applyInfoText(holder.tvSumTail, st.toString(), sumSpanTxt)
        holder.tvSumTail.setBackgroundColor(bgWhite)

        // 和值尾分布
        for (ci in 0 until SUM_TAIL_DIST_COUNT) {
            val tv = holder.sumTailDistCells[ci]
            val bg = if (ci % 2 == 0) bgWhite else bgBlue
            if (ci == st) {
                tv.setBackgroundColor(tailHitBg)
                applyUniformText(tv, st.toString(), hitWhite)
            } else if (showMissCount) {
                tv.setBackgroundColor(bg)
                var gap = 0
                // Same upward miss count as the interval cells, keyed on equal sum tails.
                for (prevR in rowIndex - 1 downTo 0) {
                    gap++
                    if (sumTails[prevR] == ci) break
                }
                applyMissText(tv, gap.toString())
            } else {
                tv.setBackgroundColor(bg)
                clearCell(tv)
            }
        }
    }

    /**
     * The label goes in the issue column. Up to five front and two back numbers are shown in
     * ascending order on highlightBg. Every other cell is blanked on the light background.
     */
    private fun bindSpecialRow(
        holder: ViewHolder,
        label: String,
        lblColor: Int,
        frontNums: Set<Int>,
        backNums: Set<Int>,
        highlightBg: Int
    ) {
        val safeBg = Color.parseColor("#FFF8E1") // 浅黄
        
        holder.tvIssueNo.apply {
            text = label
            setTextColor(lblColor)
            setTypeface(null, Typeface.BOLD)
            // Resets size and scale that fitText may have changed on this holder during a data
            // bind.
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            textScaleX = 1f
            setBackgroundColor(safeBg)
            // Removes the border that bindDataRow adds to the issue column.
            setSafeForeground(null)
        }

        val sFront = frontNums.sorted()
        for (ci in 0 until FRONT_WIN_COUNT) {
            holder.winFrontCells[ci].apply {
                if (ci < sFront.size) {
                    setBackgroundColor(highlightBg)
                    applyUniformText(this, sFront[ci].toString(), hcNumTxt)
                } else {
                    clearCell(this)
                    setBackgroundColor(safeBg)
                }
            }
        }

        val sBack = backNums.sorted()
        for (ci in 0 until BACK_WIN_COUNT) {
            holder.winBackCells[ci].apply {
                if (ci < sBack.size) {
                    setBackgroundColor(highlightBg)
                    applyUniformText(this, sBack[ci].toString(), hcNumTxt)
                } else {
                    clearCell(this)
                    setBackgroundColor(safeBg)
                }
            }
        }

        // Only text and background are reset here. The style left from an earlier bind stays, but
        // nothing shows.
        holder.tvFrontSum.apply {
            text = ""
            setBackgroundColor(safeBg)
        }
        holder.tvFrontSpan.apply {
            text = ""
            setBackgroundColor(safeBg)
        }
        holder.tvSumTail.apply {
            text = ""
            setBackgroundColor(safeBg)
        }
        holder.sumIntervalCells.forEach { tv ->
            clearCell(tv)
            tv.setBackgroundColor(safeBg)
        }
        holder.sumFormCells.forEach { tv ->
            clearCell(tv)
            tv.setBackgroundColor(safeBg)
        }
        holder.sumTailDistCells.forEach { tv ->
            clearCell(tv)
            tv.setBackgroundColor(safeBg)
        }
    }

    /**
     * The scale is set to 1 before the size change, then the shared cellScaleX is applied.
     * One-digit and two-digit numbers get the same scale.
     */
    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = cellScaleX
    }

    /**
     * The 0.72 factor must match the size measured in init, or hintScaleX no longer fits the cell.
     */
    private fun applyMissText(tv: TextView, text: String) {
        tv.textScaleX = 1f
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.72f)
        tv.text = text
        tv.setTextColor(textHint)
        tv.setTypeface(null, Typeface.NORMAL)
        tv.textScaleX = hintScaleX
    }

    /**
     * Uses infoScaleX, sized in init for three bold digits in an info cell.
     */
    private fun applyInfoText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = infoScaleX
    }

    /**
     * Only shrinks, never stretches, measuring with a plain Paint at sizePx. Example: text
     * measuring 60px in a 50px column has a target of 42.5, so the scale is about 0.71. Text of
     * 42px keeps scale 1.
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sizePx)
        
        val p = Paint().apply { textSize = sizePx }
        val measuredWidth = p.measureText(text)
        val targetWidth = columnWidthPx * 0.85f
        if (measuredWidth > targetWidth && measuredWidth > 0) {
            tv.textScaleX = targetWidth / measuredWidth
        }
    }

    /**
     * Resets text, scale and typeface only. Size and color stay until the next apply call sets
     * them.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * The cell arrays come from onCreateViewHolder. The four fixed columns are looked up once
     * here, not on every bind.
     */
    class ViewHolder(
        view: View,
        val winFrontCells: Array<TextView>,
        val winBackCells: Array<TextView>,
        val sumIntervalCells: Array<TextView>,
        val sumFormCells: Array<TextView>,
        val sumTailDistCells: Array<TextView>
    ) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView        = view.findViewById(R.id.tvIssueNo)
        val tvFrontSum: TextView       = view.findViewById(R.id.tvFrontSum)
        val tvFrontSpan: TextView      = view.findViewById(R.id.tvFrontSpan)
        val tvSumTail: TextView        = view.findViewById(R.id.tvSumTail)
    }
}
