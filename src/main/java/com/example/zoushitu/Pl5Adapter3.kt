/*
 * Renders a scrollable trend table with one row per draw in `data`, followed by a hot row and a
 * cold row. The constructor runs its initializers in order: `missMap` (how many periods each digit
 * has gone without appearing at each of the five positions), then `uniformScaleX`, then `posFreq`
 * (how often each digit appeared at each position). `onCreateViewHolder` fixes the widths of the
 * fixed columns and fills each of the five position strips with ten equal-width cells.
 * `onBindViewHolder` routes by adapter position to `bindDataRow` or `bindSpecialRow`. Because rows
 * are recycled, both bind methods overwrite the text, size, scale, tag and background of every
 * cell they use. `onAttachedToRecyclerView` posts `onDataChanged` to run after the attach returns.
 */
package com.example.zoushitu

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.PlData

/**
 * Pl5Adapter3 – 排列5 走势表适配器
 *
 * 行结构：数据行（每期一行） + 热行 + 冷行
 *   1. 固定列宽（期号 / 中奖号码 / 和 / 跨）
 *   2. 万~个 5 个位置各 10 个等权重单元格，在 onCreateViewHolder 中预创建
 */
class Pl5Adapter3(
    private val data: List<PlData>,
    private val hotDigits: IntArray,
    private val coldDigits: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val lotteryNumTotalWidthPx: Int,
    private val sumSpanColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    // 附加到 RecyclerView 后回调一次
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<Pl5Adapter3.ViewHolder>() {

    // ===== 颜色定义 =====
    private val colorDigitDefault     = Color.BLACK
    /**
     * Used when the drawn digit occurs more than once within the same draw.
     */
    private val colorDigitDuplicate   = Color.parseColor("#D32F2F")
    private val colorNumNormal        = Color.BLACK
    private val colorNumDuplicate     = Color.parseColor("#D32F2F")
    private val colorHotBg            = Color.parseColor("#FF6D00")
    private val colorColdBg           = Color.parseColor("#0288D1")
    private val colorHotLabel         = Color.parseColor("#D32F2F")
    private val colorColdLabel        = Color.parseColor("#1976D2")
    private val colorHotColdText      = Color.WHITE
    private val colorGrid             = Color.parseColor("#CCCCCC")
    private val colorGridDark         = Color.parseColor("#333333")

    // ===== 遗漏值数据：missMap[期][位][数字] =====
    private val missMap: Array<Array<IntArray>> = computeMissMap()

    /**
     * Measures a bold "0" at the cell text size and picks the horizontal scale that makes it fill
     * 95% of the cell width, clamped to 0.3–2.0. For example, with a 20px cell and a 10px digit,
     * the scale is 19 / 10 = 1.9.
     */
    private val uniformScaleX: Float = run {
        val paint = Paint().apply {
            textSize   = cellTextSizePx
            typeface   = Typeface.DEFAULT_BOLD
        }
        val digitW = paint.measureText("0")
        val availW = cellWidthPx * 0.95f
        (availW / digitW).coerceIn(0.3f, 2.0f)
    }

    /**
     * Walks the draws in list order and keeps, for each position and digit, the index of the last
     * draw where it hit. A hit gives 0; otherwise the value is the number of draws since the last
     * hit, or i + 1 if it never hit. Example for position 0 with draws 3, 5, 3: digit 5 gives 1,
     * 0, 1 and digit 7 gives 1, 2, 3. Each `numbers` needs at least five entries, each 0..9.
     */
    private fun computeMissMap(): Array<Array<IntArray>> {
        if (data.isEmpty()) return emptyArray()
        val result = Array(data.size) { Array(5) { IntArray(10) } }
        val lastSeen = Array(5) { IntArray(10) { -1 } }
        for (i in data.indices) {
            val nums = data[i].numbers
            for (pos in 0..4) {
                val hitDigit = nums[pos]
                for (d in 0..9) {
                    result[i][pos][d] = if (d == hitDigit) {
                        // `lastSeen` is updated before yielding 0, so later draws count their
                        // distance from this one.
                        lastSeen[pos][d] = i; 0
                    } else {
                        val last = lastSeen[pos][d]
                        // A digit not yet seen counts from before the first draw, which is why it
                        // uses i + 1 rather than i.
                        if (last >= 0) i - last else i + 1
                    }
                }
            }
        }
        return result
    }

    /**
     * Histogram of the digits in one draw; a value outside 0..9 throws. For example, [1,3,3,7,0]
     * gives cnt[3] = 2 and marks the 3s as duplicates.
     */
    private fun digitCounts(numbers: IntArray): IntArray {
        val cnt = IntArray(10); for (n in numbers) cnt[n]++; return cnt
    }

    /**
     * Without `darkLeft`, returns a filled rectangle with a 1px grid stroke. With `darkLeft`, a
     * dark solid layer sits underneath and the bordered fill is inset 1px from the left, so a 1px
     * dark line shows on the left edge as a group separator.
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val border = GradientDrawable().apply {
            setColor(fill); setStroke(1, colorGrid)
        }
        // A new drawable is created on every call, so recycled views never share a background
        // instance.
        if (!darkLeft) return border
        val darkBg = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(darkBg, border)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    // ===== RecyclerView.Adapter 核心方法 =====

    override fun getItemCount(): Int = data.size + 2  // +2: 热行 + 冷行

    /**
     * There is only one view type, so data rows and hot/cold rows share the same layout. Widths
     * are set here in pixels, so they do not depend on the values in the XML.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl5_row3, parent, false)

        // 行宽占满父布局，行高固定
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )

        // 期号列：固定宽度，文字居中
        // includeFontPadding=false 消除 TextView 顶部/底部内边距
        val tvIssueNo = view.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssueNo.layoutParams as LinearLayout.LayoutParams).apply {
            // Weight 0 makes the LinearLayout honour the pixel width instead of sharing out
            // leftover space to this column.
            width = issueColumnWidthPx; weight = 0f
        }
        tvIssueNo.includeFontPadding = false
        tvIssueNo.setPadding(0, 0, 0, 0)
        tvIssueNo.gravity = android.view.Gravity.CENTER

        // 中奖号码总区域：固定宽度
        val lotteryNumContainer = view.findViewById<LinearLayout>(R.id.layoutLotteryNums)
        (lotteryNumContainer.layoutParams as LinearLayout.LayoutParams).apply {
            // The five number TextViews inside this container share this fixed total width.
            width = lotteryNumTotalWidthPx; weight = 0f
        }

        // 和N/跨M列：固定宽度，无内边距
        val tvSum = view.findViewById<TextView>(R.id.tvSum)
        (tvSum.layoutParams as LinearLayout.LayoutParams).apply {
            width = sumSpanColumnWidthPx; weight = 0f
        }
        tvSum.includeFontPadding = false
        tvSum.setPadding(0, 0, 0, 0)
        tvSum.gravity = android.view.Gravity.CENTER
        val tvSpan = view.findViewById<TextView>(R.id.tvSpan)
        (tvSpan.layoutParams as LinearLayout.LayoutParams).apply {
            width = sumSpanColumnWidthPx; weight = 0f
        }
        tvSpan.includeFontPadding = false
        tvSpan.setPadding(0, 0, 0, 0)
        tvSpan.gravity = android.view.Gravity.CENTER

        // 5 条万~个 LinearLayout 改为等权重模式，并各预创建 10 个单元格 TextView
        val ctx = parent.context
        // This order fixes the position index used everywhere else: index 0 is the first strip and
        // index 4 the last.
        val digitLayouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutWan),
            view.findViewById<LinearLayout>(R.id.layoutQian),
            view.findViewById<LinearLayout>(R.id.layoutBai),
            view.findViewById<LinearLayout>(R.id.layoutShi),
            view.findViewById<LinearLayout>(R.id.layoutGe)
        )
        // Width 0 with weight 1 splits the remaining row width equally among the five strips. The
        // strips are emptied before the cells are added, so each one holds exactly ten children.
        for (layout in digitLayouts) {
            (layout.layoutParams as LinearLayout.LayoutParams).apply {
                width  = 0
                weight = 1f
            }
            // 每个 layout 预填 10 个 TextView
            layout.removeAllViews()
            // Child index d shows digit d; both bind methods depend on this when they call
            // `getChildAt(d)`.
            repeat(10) {
                layout.addView(createCell(ctx))
            }
        }

        // The ViewHolder looks up the same ids again and keeps the references for binding.
        return ViewHolder(view)
    }

    /** 创建等权重单元格 TextView */
    private fun createCell(context: Context): TextView {
        // Width 0 with weight 1 gives the ten cells equal widths. Single-line mode stops
        // multi-digit miss values from wrapping inside the narrow cell.
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f
            )
            gravity = android.view.Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
        }
    }

    /**
     * Positions 0 to size-1 are draws, size is the hot row and size+1 is the cold row. With 30
     * draws there are 32 items: 30 is hot and 31 is cold.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, position, data[position])
            position == data.size -> bindSpecialRow(
                holder, "热", colorHotLabel,
                hotDigits, colorHotBg, isHot = true
            )
            else -> bindSpecialRow(
                holder, "冷", colorColdLabel,
                coldDigits, colorColdBg, isHot = false
            )
        }
    }

    /**
     * 绑定普通数据行。
     */
    private fun bindDataRow(holder: ViewHolder, adapterPos: Int, item: PlData) {
        val context = holder.itemView.context

        // 期号列字号：单元格字号减 1dp，最小 6px
        val density = context.resources.displayMetrics.density
        // The header size is one dp below the cell size, with a floor of 6px. For example, 36px at
        // density 3 gives 33px.
        val headerSizePx = (cellTextSizePx - 1f * density).coerceAtLeast(6f)

        val nums     = item.numbers
        val counts   = digitCounts(nums)
        val sumVal   = nums.sum()
        // For [1,3,3,7,0] the sum is 14 and the span is 7 - 0 = 7. The elvis fallbacks give 0 for
        // an empty array.
        val spanVal  = (nums.maxOrNull() ?: 0) - (nums.minOrNull() ?: 0)

        // ---- 期号列（最后2位，去掉前导0，居中） ----
        val issueText = item.issueNo.takeLast(2).trimStart('0').let { if (it.isEmpty()) "0" else it }
        val tvIssueNo = holder.tvIssueNo
        // `issueText` keeps the last two characters and strips leading zeros, so an issue ending
        // "05" shows "5" and one ending "00" shows "0".
        fitText(tvIssueNo, issueText, Color.parseColor("#333333"),
            headerSizePx, issueColumnWidthPx)
        // `fitText` leaves the typeface alone. This resets the bold that `bindSpecialRow` may have
        // left on this recycled view.
        tvIssueNo.setTypeface(null, Typeface.NORMAL)
        tvIssueNo.setBackgroundColor(Color.WHITE)
        // The border is supplied as a transparent drawable with a 1px stroke over the white
        // background; the special rows pass null here to remove it.
        tvIssueNo.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA"))
        })

        // ---- 中奖号码 5 列 ----
        for (pos in 0..4) {
            val digit       = nums[pos]
            // `digitIsDup` example: for [1,3,3,7,0], the second and third columns get the
            // duplicate colour.
            val digitIsDup  = counts[digit] > 1
            val textColor   = if (digitIsDup) colorNumDuplicate else colorNumNormal
            val tv = holder.tvNums[pos]
            tv.text         = digit.toString()
            tv.setTextColor(textColor)
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            tv.setTypeface(null, Typeface.BOLD)
            tv.gravity      = android.view.Gravity.CENTER
            tv.includeFontPadding = false

            // The background is cleared because `bindSpecialRow` gives these same views a `cellBg`
            // background; in data rows the grid line comes from the foreground instead.
            tv.background   = null
            // 边框画在前景层
            tv.setSafeForeground(GradientDrawable().apply {
                setColor(android.graphics.Color.TRANSPARENT); setStroke(1, colorGrid)
            })
        }

        // ---- 万~个五个从左到右分列展示 ----
        for (pos in 0..4) {
            val winDigit   = nums[pos]
            val bgColor    = POSITION_BG_COLORS[pos]
            val row        = holder.layouts[pos]

            for (d in 0 until 10) {
                // Any child that is not a TextView is skipped rather than cast.
                val tv = row.getChildAt(d) as? TextView ?: continue
                val isFirst  = d == 0

                // Only the cell matching the drawn digit at this position is highlighted.
                if (d == winDigit) {
                    val isDup     = counts[winDigit] > 1
                    val textColor = if (isDup) colorDigitDuplicate else colorDigitDefault
                    tv.textScaleX = 1.0f
                    tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)

                    tv.text      = d.toString()
                    tv.setTextColor(textColor)
                    tv.setTypeface(null, Typeface.BOLD)
                    // Every hit cell uses the same precomputed scale, so all highlighted digits
                    // render at one width.
                    tv.textScaleX  = uniformScaleX  // 统一缩放
                    // Every other branch sets the tag to null, so only the current hit cell of a
                    // bound data row carries "hit".
                    tv.tag         = "hit"
                    tv.background  = cellBg(bgColor, isFirst)
                } else {
                    // For data rows `adapterPos` is the draw index, and `missMap` has one entry
                    // per draw; it is empty when `data` is empty.
                    if (showMissCount && adapterPos < missMap.size) {
                        val miss = missMap[adapterPos][pos][d]
                        val s = miss.toString()
                        // 遗漏值位数越多，字号越小
                        val missScale = when(s.length) {
                            1 -> 0.68f
                            2 -> 0.50f
                            3 -> 0.38f
                            else -> 0.30f
                        }
                        tv.text = s
                        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx *  missScale)
                        tv.setTextColor(Color.parseColor("#CCCCCC"))
                        tv.setTypeface(null, Typeface.NORMAL)
                        tv.textScaleX = 1.0f
                    } else {
                        tv.text      = ""
                        tv.textScaleX  = 1.0f
                    }
                    // Normal weight is reapplied on both branches, replacing the bold left by a
                    // hit or a special row.
                    tv.setTypeface(null, Typeface.NORMAL)
                    tv.tag = null
                    // The first cell of each position gets the dark left edge that separates the
                    // position groups.
                    tv.background = cellBg(bgColor, isFirst)
                }
            }
        }

        // ---- 和(N)列 ----
        val tvSumV = holder.tvSum
        // The sum can have two digits, so it goes through `fitText` to be compressed into the
        // column if needed.
        fitText(tvSumV, sumVal.toString(), Color.parseColor("#FF6D00"),
            cellTextSizePx * 0.85f, sumSpanColumnWidthPx)
        tvSumV.background = cellBg(Color.WHITE, darkLeft = true)

        // ---- 跨(M)列 ----
        val tvSpanV = holder.tvSpan
        // Since every digit is 0..9 (`digitCounts` would throw otherwise), the span is a single
        // character and is written without fitting.
        tvSpanV.text = spanVal.toString()
        tvSpanV.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tvSpanV.setTextColor(Color.parseColor("#FF9800"))
        tvSpanV.setTypeface(null, Typeface.BOLD)
        tvSpanV.background = cellBg(Color.WHITE, darkLeft = true)
    }

    /**
     * 绑定热/冷特殊行
     */
    private fun bindSpecialRow(
        holder: ViewHolder,
        label: String,
        labelColor: Int,
        digits: IntArray,
        highlightBg: Int,
        isHot: Boolean
    ) {
        // Hot and cold rows share this fill for their label, number and sum/span cells; the digit
        // strips keep the position colours.
        val bgColor = Color.parseColor("#FFF8E1")
        val density = holder.itemView.context.resources.displayMetrics.density
        val headerSizePx = (cellTextSizePx - 1f * density).coerceAtLeast(6f)

        val countTextColor = Color.parseColor(if (isHot) "#FF6D00" else "#0288D1")
        // `lastIdx` is -1 when there are no draws, and the cold row then shows 0 everywhere.
        val lastIdx        = data.size - 1

        // 热冷行标签（期号列）
        val tvIssueNo = holder.tvIssueNo
        // The scale is reset because `fitText` may have compressed this recycled view while it was
        // a data row.
        tvIssueNo.textScaleX = 1f
        tvIssueNo.setText(label)
        tvIssueNo.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, headerSizePx)
        tvIssueNo.setTextColor(labelColor)
        tvIssueNo.setTypeface(null, Typeface.BOLD)
        tvIssueNo.background = cellBg(bgColor)
        // Passing null removes the bordered foreground that data rows install.
        tvIssueNo.setSafeForeground(null)

        // 中奖号码列（显示热/冷号码）
        for (pos in 0..4) {
            // `hotDigits` and `coldDigits` are read by position and need at least five entries.
            val cnt = digits[pos]
            holder.tvNums[pos].apply {
                text      = cnt.toString()
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
                setTextColor(labelColor)
                setTypeface(null, Typeface.BOLD)
                gravity   = android.view.Gravity.CENTER
                background = cellBg(bgColor, darkLeft = pos == 0)
                // A transparent foreground with no stroke replaces the bordered one from data
                // rows.
                setSafeForeground(GradientDrawable().apply {
                    setColor(android.graphics.Color.TRANSPARENT)
                    cornerRadius = 4f
                })
            }
        }

        // 万~个 5 个 LinearLayout：底色同普通行，热行显示出现次数，冷行显示最新一期遗漏值
        for (pos in 0..4) {
            val posColor = POSITION_BG_COLORS[pos]
            val row = holder.layouts[pos]
            for (d in 0 until 10) {
                val tv = row.getChildAt(d) as? TextView ?: continue
                val isFirst = d == 0
                // The hot row shows how many times the digit appeared at this position across all
                // draws (`posFreq`). The cold row shows the digit's miss count in the newest draw;
                // for example, 3 means it last hit three draws before the newest.
                val count = if (isHot) posFreq[pos][d]
                            else (if (lastIdx < 0) 0 else missMap[lastIdx][pos][d])

                // 底色与普通行 cellBg(posColor, isFirst) 一致
                tv.background = cellBg(posColor, isFirst)

                // This also resets the scale and sets the size, so values left over from miss or
                // hit bindings are replaced.
                applyCountText(tv, count, countTextColor)
                // 清空 tag
                tv.tag = null
            }
        }

        // 和N/跨M列：清空文字
        val tvSumSpecial = holder.tvSum
        // The sum and span columns stay empty in hot/cold rows; only their background is
        // refreshed.
        tvSumSpecial.text = ""
        tvSumSpecial.background = cellBg(bgColor, darkLeft = true)

        val tvSpanSpecial = holder.tvSpan
        tvSpanSpecial.text = ""
        tvSpanSpecial.background = cellBg(bgColor, darkLeft = true)
    }

    /**
     * 热/冷行计数填充：count<10 用较大字号，count>=10 用较小字号；
     * 超出单元格可用宽度时压缩 scaleX。
     */
    private fun applyCountText(tv: TextView, count: Int, color: Int) {
        // The scale is reset first so that a compression from an earlier binding does not carry
        // over.
        tv.setTextScaleX(1.0f)
        val text = count.toString()
        // Counts of 10 or more use 0.72 of the cell size; smaller counts use 0.88. Both have a 6px
        // floor.
        val sizePx = if (count >= 10)
            (cellTextSizePx * 0.72f).coerceAtLeast(6f)
        else
            (cellTextSizePx * 0.88f).coerceAtLeast(6f)

        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)

        // 宽度自适应
        val tvTargetWidth = cellWidthPx * 0.88f
        // The measurement uses a new Paint with only the text size set, so the view's bold
        // typeface is not part of the measured width.
        val p = android.graphics.Paint().apply { textSize = sizePx }
        val measuredW = p.measureText(text)
        // Text is compressed only when it is wider than 88% of the cell. For example, with a 20px
        // cell the target is 17.6px, and a measured width of 22px gives scale 0.8.
        if (measuredW > tvTargetWidth && measuredW > 0) {
            tv.setTextScaleX(tvTargetWidth / measuredW)
        }
    }

    /**
     * 通用 TextView 自适应文字填充：
     *   1. 重置 scaleX 为 1.0
     *   2. setText / textColor / textSize（px）
     *   3. 测量文字宽度，若超过可用宽度 → 压缩 scaleX
     *
     * 不降低字号，只压缩 scaleX
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        // 每次绑定重置缩放，防止复用残留
        tv.setTextScaleX(1.0f)
        // Text, colour and size are set before measuring, so the view and the measurement use the
        // same size.
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sizePx)

        // 测量文字实际宽度，若超过列可用宽度 → 压缩 scaleX（不降字号）
        val p = android.graphics.Paint().apply { textSize = sizePx }
        // As in `applyCountText`, only the size is taken into account here, not the typeface.
        val measuredW = p.measureText(text)
        // 可用宽度为列宽的 85%
        val maxWidth = columnWidthPx * 0.85f
        // With a 100px column the limit is 85px, so 120px of text gets scale 85 / 120 ≈ 0.71. The
        // `measuredW > 0` check avoids dividing by zero for empty text.
        if (measuredW > maxWidth && measuredW > 0) {
            val scaleX = maxWidth / measuredW
            tv.setTextScaleX(scaleX)
        }
    }
    // ================================================================

    // ---- 各位置各数字的出现次数：posFreq[位][数字] ----
    private val posFreq: Array<IntArray> = Array(5) { pos ->
        IntArray(10) { d -> data.count { it.numbers[pos] == d } }
    }

    // ================================================================
    // ViewHolder —— 持有 item_pl5_row3.xml 的视图引用
    // ================================================================
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * These are looked up from the same view that `onCreateViewHolder` just configured, so the
         * widths and cells set there are already in place.
         */
        val tvIssueNo     : TextView  = view.findViewById(R.id.tvIssueNo)
        val layoutLotteryNums: LinearLayout = view.findViewById(R.id.layoutLotteryNums)

        /**
         * Indexed by position 0–4, matching `nums[pos]` in the bind methods.
         */
        val tvNums    : Array<TextView> = arrayOf(
            view.findViewById(R.id.tvNum1),
            view.findViewById(R.id.tvNum2),
            view.findViewById(R.id.tvNum3),
            view.findViewById(R.id.tvNum4),
            view.findViewById(R.id.tvNum5)
        )
        /**
         * Same order as the strips configured in `onCreateViewHolder`, so layouts[pos] and
         * `POSITION_BG_COLORS[pos]` refer to the same position.
         */
        val layouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutWan),
            view.findViewById(R.id.layoutQian),
            view.findViewById(R.id.layoutBai),
            view.findViewById(R.id.layoutShi),
            view.findViewById(R.id.layoutGe)
        )
        // 和N/跨M 列
        val tvSum : TextView = view.findViewById(R.id.tvSum)
        /**
         * Shared by data rows, which show span values, and hot/cold rows, which clear it.
         */
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
    }

    // ===== 附加到 RecyclerView 时通知初始化完成 =====
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Posting runs the callback after `onAttachedToRecyclerView` returns rather than during
        // the attach itself; `itemCount` in the log includes the two extra rows.
        recyclerView.post {
            onDataChanged()
            Log.d(TAG, "✅ Adapter3 attached, items=${itemCount}")
        }
    }

    companion object {
        private const val TAG = "Pl5Adapter3"

        /**
         * Indexed by position; the last two positions get a different fill from the first three,
         * and the hot/cold rows reuse these colours in their digit strips.
         */
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#FFF8E1"),
            Color.parseColor("#FFF8E1")
        )
    }
}
