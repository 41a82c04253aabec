package com.example.zoushitu.util

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.example.zoushitu.R
import com.example.zoushitu.data.DltData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random

/**
 * 大乐透底部栏帮助类
 * 倒计时 / 授权信息 / 开奖日提示 / 推荐号码 / 一等奖公告
 */
class DltBottomBarHelper(
    private val context: Context,
    private val rootView: View,
    private val lifecycleOwner: LifecycleOwner
) {
    companion object {
        private const val TAG = "DltBottomBar"
        private const val COLOR_FRONT_BALL = "#1565C0"
        private const val COLOR_BACK_BALL = "#F9A825"
        private const val COLOR_VIP_GOLD = "#FFD700"
        private const val COLOR_TRIAL = "#FF9800"
        private const val BALL_SIZE_RATIO = 0.90f
        private const val BALL_TEXT_RATIO = 0.48f
        private const val BALL_MARGIN_RATIO = 0.06f
        private const val PLUS_WIDTH_RATIO = 0.50f
    }

    private val tvCountdown: TextView = rootView.findViewById(R.id.tvCountdown)
    private val tvLicenseType: TextView = rootView.findViewById(R.id.tvLicenseType)
    private val tvLicenseExpire: TextView = rootView.findViewById(R.id.tvLicenseExpire)
    private val tvDrawToday: TextView = rootView.findViewById(R.id.tvDrawToday)
    private val tvNextIssue: TextView = rootView.findViewById(R.id.tvNextIssue)
    private val llRecommendBalls: LinearLayout = rootView.findViewById(R.id.llRecommendBalls)
    private val tvPrizeInfo: TextView = rootView.findViewById(R.id.tvPrizeInfo)
    private val tvSalesInfo: TextView = rootView.findViewById(R.id.tvSalesInfo)
    private val tvPrizePool: TextView = rootView.findViewById(R.id.tvPrizePool)
    /**
     * Draw days are matched against the device's local day of week in setupLine2.
     */
    private val drawDays = setOf(
        Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.SATURDAY
    )
    /**
     * Zero means no row height was given, and buildRecommendBalls falls back to 20dp.
     */
    private var dataRowHeightPx = 0
    fun setup(context: Context, dataList: List<DltData>, rowHeightPx: Int = 0) {
        this.dataRowHeightPx = rowHeightPx
        Log.d(TAG, "setup: dataSize=${dataList.size}, rowH=$rowHeightPx")
        setupLine1()
        setupLine2(dataList)
        setupLine3(dataList)
    }


    /** 不显示推荐号码行，只显示Line1+Line3 */
    fun setupWithoutRecommend(
        context: Context,
        data: List<DltData>,
        rowH: Int
    ) {
        dataRowHeightPx = rowH
        setupLine1()
        setupLine3(data)
        rootView.findViewById<View>(R.id.recommendRow)?.visibility = View.GONE
    }
    private fun setupLine1() {
        LotteryCountdownHelper.start(lifecycleOwner, tvCountdown, LotteryCountdownHelper.LotteryType.DLT)
        setupLicenseInfo()
    }

    private fun setupLicenseInfo() {
        val license = AuthManager.getLocalLicense(context)
        if (license != null) {
            if (license.type == "vip") {
                tvLicenseType.text = "(VIP)"
                tvLicenseType.setTextColor(Color.parseColor(COLOR_VIP_GOLD))
            } else {
                tvLicenseType.text = "(试用)"
                tvLicenseType.setTextColor(Color.parseColor(COLOR_TRIAL))
            }
            try {
                val inputFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                val outputFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                // A null result or a string not in the "yyyy-MM-dd HH:mm:ss" form throws, and the
                // catch then shows the raw expire_time instead.
                val date = inputFmt.parse(license.expire_time)!!
                tvLicenseExpire.text = ":${outputFmt.format(date)}"
            } catch (e: Exception) {
                tvLicenseExpire.text = ":${license.expire_time}"
            }
        } else {
            tvLicenseType.text = "(未授权)"
            tvLicenseType.setTextColor(Color.parseColor("#FF5252"))
            tvLicenseExpire.text = ""
        }
    }

    private fun setupLine2(dataList: List<DltData>) {
        val today = Calendar.getInstance()
        val todayDow = today.get(Calendar.DAY_OF_WEEK)
        val isDrawDay = todayDow in drawDays
        tvDrawToday.visibility = if (isDrawDay) android.view.View.VISIBLE else android.view.View.GONE

        if (dataList.isNotEmpty()) {
            // Uses the last list element as the newest issue, so the list is expected in ascending
            // issue order.
            val lastIssue = dataList.last().issueNo
            // 期号无法解析时回退为 0
            val nextNo = lastIssue.toLongOrNull()?.plus(1L) ?: 0L
            // Keeps the last three digits, zero-padded: issue "25068" becomes 25069 and shows
            // "069", while an unparsable issue becomes 0 and shows "000".
            val shortNext = nextNo.toString().takeLast(3).padStart(3, '0')
            tvNextIssue.text = "第${shortNext}期"
        }

        buildRecommendBalls(dataList)
    }

    /** 动态构造推荐号码行：前区 → "+" → 后区，尺寸自适应行高 */
    private fun buildRecommendBalls(dataList: List<DltData>) {
        // Clearing first keeps a repeated setup from appending a second set of balls.
        llRecommendBalls.removeAllViews()
        val dateStr = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Calendar.getInstance().time)

        // ── 推荐前区号码（使用统一权重逻辑） ──
        val recommendFront = if (dataList.isNotEmpty()) {
            // Arrays are sized 36 so a ball number indexes them directly; index 0 stays unused,
            // and numbers outside 1..35 are ignored.
            val freq = IntArray(36)
            val lastSeen = IntArray(36) { -1 }
            dataList.forEachIndexed { idx, d ->
                d.frontNumbers.forEach { n ->
                    val ni = n.toInt()
                    if (ni in 1..35) { freq[ni]++; lastSeen[ni] = idx }
                }
            }
            // Seeding from the yyyyMMdd value gives a fixed random sequence for the day; the +1
            // here and +2 for the back zone keep the two zones' noise different.
            val rng = Random(dateStr.toLong() * 31 + 1L)
            // The largest count, at least 1, scales the random term so the noise stays comparable
            // to the counts themselves.
            val maxFreq = freq.drop(1).maxOrNull()?.coerceAtLeast(1) ?: 1
            val totalDrawn = dataList.size
            (1..35).map { n ->
                val ls = lastSeen[n]
                // Gap counts the draws since the number last appeared: with 100 draws and a last
                // sighting at index 97 the gap is 2, and a number never seen gets the full 100.
                val gap = if (ls == -1) totalDrawn else (totalDrawn - 1 - ls)
                // Example: freq 20, gap 2 and maxFreq 25 give 20 + 0.6 + r × 37.5, so the random
                // part can outweigh the count difference between numbers.
                val weight = freq[n] * 1.0 + gap * 0.3 + rng.nextDouble() * maxFreq * 1.5
                n to weight
            }
                .sortedByDescending { it.second }
                .take(10)
                .map { it.first }
                .sorted()
        } else {
            (1..35).shuffled().take(10).sorted()
        }

        // ── 推荐后区号码（使用统一权重逻辑） ──
        val recommendBack = if (dataList.isNotEmpty()) {
            val freq = IntArray(13)
            val lastSeen = IntArray(13) { -1 }
            dataList.forEachIndexed { idx, d ->
                d.backNumbers.forEach { n ->
                    val ni = n.toInt()
                    if (ni in 1..12) { freq[ni]++; lastSeen[ni] = idx }
                }
            }
            // Same scheme as the front zone, over 1..12 with the top 3 kept.
            val rng = Random(dateStr.toLong() * 31 + 2L)
            val maxFreq = freq.drop(1).maxOrNull()?.coerceAtLeast(1) ?: 1
            val totalDrawn = dataList.size
            (1..12).map { n ->
                val ls = lastSeen[n]
                val gap = if (ls == -1) totalDrawn else (totalDrawn - 1 - ls)
                val weight = freq[n] * 1.0 + gap * 0.3 + rng.nextDouble() * maxFreq * 1.5
                n to weight
            }
                .sortedByDescending { it.second }
                .take(3)
                .map { it.first }
                .sorted()
        } else {
            (1..12).shuffled().take(3).sorted()
        }

        // 自适应尺寸计算
        val rowH = if (dataRowHeightPx > 0) dataRowHeightPx else dp2px(20)
        // Example: a 30px row gives a 27px ball, clamped between 12dp and 28dp.
        val ballSize = (rowH * BALL_SIZE_RATIO).toInt().coerceIn(dp2px(12), dp2px(28))
        val textPx = ballSize * BALL_TEXT_RATIO
        // At least 1px, so small balls never touch.
        val margin = (ballSize * BALL_MARGIN_RATIO).toInt().coerceAtLeast(1)
        val plusW = (ballSize * PLUS_WIDTH_RATIO).toInt()

        // 测量"00"宽度，计算 scaleX 使其适配圆形
        val measurePaint = Paint().apply {
            this.textSize = textPx
            this.typeface = Typeface.DEFAULT_BOLD
        }
        val textW = measurePaint.measureText("00")
        // Squeezes the two digits to about 82% of the diameter: a 27px ball with "00" measuring
        // 24px gives 22.14/24 ≈ 0.92, clamped to 0.4..1.2.
        val scaleX = (ballSize * 0.82f / textW).coerceIn(0.4f, 1.2f)

        // 前区号码
        for (num in recommendFront) {
            llRecommendBalls.addView(createBallView(num, COLOR_FRONT_BALL, ballSize, margin, textPx, scaleX))
        }

        // "+"
        val plusView = TextView(context).apply {
            text = "+"
            setTextColor(Color.parseColor("#333333"))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx * 1.2f)
            gravity = Gravity.CENTER
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            // The height matches the ball size so the "+" lines up vertically with the balls.
            layoutParams = LinearLayout.LayoutParams(plusW, ballSize).apply {
                setMargins(margin, 0, margin, 0)
            }
        }
        llRecommendBalls.addView(plusView)

        // 后区号码
        for (num in recommendBack) {
            llRecommendBalls.addView(createBallView(num, COLOR_BACK_BALL, ballSize, margin, textPx, scaleX))
        }
    }

    private fun createBallView(num: Int, bgColor: String, sizePx: Int, marginPx: Int,
                               textSizePx: Float, scaleX: Float): TextView {
        return TextView(context).apply {
            // Two-digit padding matches the "00" width used for scaleX.
            text = "%02d".format(Locale.CHINA, num)
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            setTextScaleX(scaleX)
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(Color.parseColor(bgColor))
            }
            layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
                // Each ball has only a right margin; the "+" adds margins on both sides.
                setMargins(0, 0, marginPx, 0)
            }
        }
    }

    private fun setupLine3(dataList: List<DltData>) {
        if (dataList.isEmpty()) {
            tvPrizeInfo.text = ""
            tvSalesInfo.text = ""
            tvPrizePool.text = "--"
            return
        }
        val latest = dataList.last()

        // Takes the raw issue string rather than a parsed one, so non-numeric issues still
        // display.
        val shortIssue = latest.issueNo.takeLast(3).padStart(3, '0')
        val sb = StringBuilder("第${shortIssue}期")
        // A null firstCount means prizes are not published yet; amounts are divided into 万 with
        // integer division, so 10,000,000 shows as 1000万.
        if (latest.firstCount != null) {
            sb.append("一等奖${latest.firstCount}注每注${(latest.firstAmount ?: 0L) / 10000L}万")
            // The add-on clause appears only when its count is positive.
            if ((latest.firstExtraCount ?: 0) > 0) {
                sb.append("，追加${latest.firstExtraCount}注每注${(latest.firstExtraAmount ?: 0L) / 10000L}万")
            }
            sb.append("，")
        } else {
            sb.append("奖金数据待公布，")
        }
        tvPrizeInfo.text = sb.toString()

        tvSalesInfo.text = if (latest.sales > 0) "销售额${formatYi(latest.sales)}，" else ""
        // formatYi only ends with 元 below 10,000, so larger values get 元 appended: 2.5e8 gives
        // "2.5亿元".
        tvPrizePool.text = if (latest.prizePool > 0) formatYi(latest.prizePool).let { if (it.endsWith("元")) it else "${it}元" } else "--"
    }

    /**
     * Example: 250,000,000 becomes "2.5亿", 35,000 becomes "3.5万", and 800 becomes "800元"; values
     * below 10,000 lose any fraction.
     */
    private fun formatYi(amount: Double): String {
        return when {
            amount >= 1_0000_0000 -> String.format(Locale.CHINA, "%.1f亿", amount / 1_0000_0000)
            amount >= 1_0000 -> String.format(Locale.CHINA, "%.1f万", amount / 1_0000)
            else -> "${amount.toLong()}元"
        }
    }

    fun destroy() {}

    /**
     * Converts using the display density and truncates toward zero.
     */
    private fun dp2px(dp: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics
    ).toInt()
}
