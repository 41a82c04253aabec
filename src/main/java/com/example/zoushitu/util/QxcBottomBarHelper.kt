/*
 * Fills a three-row bottom bar from a list of draw records, treating the last element as the
 * newest draw. Row one starts a countdown and shows licence status, row two shows a draw-day tag,
 * the next issue number and seven recommended digit balls, and row three shows the latest prize
 * count, sales and pool. View references are looked up once at construction, and setup runs the
 * rows in order, so calling setup again rebuilds them.
 */
package com.example.zoushitu.util

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.CountDownTimer
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.example.zoushitu.R
import com.example.zoushitu.data.QxcData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random

/**
 * 七星彩底部栏配置工具
 *
 * 填充三行：
 * 行1：倒计时 + 授权信息
 * 行2：今日开奖标签 + 预测期号 + 推荐球
 * 行3：一等奖注数、销售额、奖池
 */
class QxcBottomBarHelper(
    private val context: Context,
    private val rootView: View,  // include bottom bar 后的 Activity 根布局
    private val lifecycleOwner: LifecycleOwner
) {

    companion object {
        private const val TAG = "QxcBottomBar"

        /** 七星彩颜色方案 */
        private const val COLOR_VIP_GOLD = "#FFD700"
        private const val COLOR_TRIAL = "#FF9800"

        /** 七个球色 */
        val BALL_COLORS = arrayOf(
            "#D32F2F", "#1976D2", "#388E3C", "#F57C00",
            "#7B1FA2", "#E91E63", "#FF6F00"
        )

        /** 球体直径占数据行高度的比例 */
        private const val BALL_SIZE_RATIO = 0.90f
        /** 球数字占球直径比例 */
        private const val BALL_TEXT_RATIO  = 0.48f
        /** 球间距占球直径比例 */
        private const val BALL_MARGIN_RATIO = 0.06f
    }

    /**
     * Values follow Calendar.DAY_OF_WEEK numbering, where Sunday is 1, so the set is compared with
     * the current day directly.
     */
    private val drawDays = setOf(3, 6, 1)  // 周二(3)、周五(6)、周日(1)

    /**
     * Each lookup runs in the constructor; an id missing from rootView yields null, which fails
     * the non-null property and aborts construction.
     */
    private val tvCountdown:       TextView     = rootView.findViewById(R.id.tvCountdown)
    private val tvLicenseType:     TextView     = rootView.findViewById(R.id.tvLicenseType)
    private val tvLicenseExpire:   TextView     = rootView.findViewById(R.id.tvLicenseExpire)
    private val tvDrawToday:       TextView     = rootView.findViewById(R.id.tvDrawToday)
    private val tvNextIssue:       TextView     = rootView.findViewById(R.id.tvNextIssue)
    private val llRecommendBalls:  LinearLayout = rootView.findViewById(R.id.llRecommendBalls)
    private val tvPrizeInfo:       TextView     = rootView.findViewById(R.id.tvPrizeInfo)
    private val tvSalesInfo:       TextView     = rootView.findViewById(R.id.tvSalesInfo)
    private val tvPrizePool:       TextView     = rootView.findViewById(R.id.tvPrizePool)

    private var countDownTimer: CountDownTimer? = null
    /** 数据行高度（px），用于球体尺寸与下方数据行一致 */
    private var dataRowHeightPx: Int = 0

    // ========== 入口 ==========

    fun setup(dataList: List<QxcData>, rowHeightPx: Int = 0) {
        // Stored before the rows are built because buildRecommendBalls reads it to size the balls;
        // 0 selects the 20dp fallback.
        dataRowHeightPx = rowHeightPx
        Log.d(TAG, "setup: dataSize=${dataList.size}, rowHeightPx=$rowHeightPx")
        setupLine1()
        setupLine2(dataList)
        setupLine3(dataList)
    }

    // ========== 第一行：统一倒计时 + 授权信息 ==========

    private fun setupLine1() {
        LotteryCountdownHelper.start(lifecycleOwner, tvCountdown, LotteryCountdownHelper.LotteryType.QXC)
        setupLicenseInfo()
    }

    private fun setupLicenseInfo() {
        val license = AuthManager.getLocalLicense(context)
        // Any type other than exactly "vip" is shown as trial; with no licence the unauthorized
        // label is shown and the expiry text is cleared.
        if (license != null) {
            if (license.type == "vip") {
                tvLicenseType.text = "(VIP)"
                tvLicenseType.setTextColor(Color.parseColor(COLOR_VIP_GOLD))
            } else {
                tvLicenseType.text = "(试用)"
                tvLicenseType.setTextColor(Color.parseColor(COLOR_TRIAL))
            }
            // Cuts the expiry down to its date part; if it does not parse as "yyyy-MM-dd
            // HH:mm:ss", the raw string is shown after the colon instead.
            try {
                val sdf  = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                val sdf2 = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                val date = sdf.parse(license.expire_time)
                tvLicenseExpire.text = ":${sdf2.format(date)}"
            } catch (e: Exception) {
                tvLicenseExpire.text = ":${license.expire_time}"
            }
        } else {
            tvLicenseType.text = "(未授权)"
            tvLicenseType.setTextColor(Color.parseColor("#FF5252"))
            tvLicenseExpire.text = ""
        }
    }

    // ========== 第二行：开奖标签 + 预测期号 + 推荐球 ==========

    private fun setupLine2(dataList: List<QxcData>) {
        val calendar = Calendar.getInstance()
        val todayDow = calendar.get(Calendar.DAY_OF_WEEK)
        val isDrawToday = todayDow in drawDays
        // Uses the device's current day in its default time zone, and the tag is removed from
        // layout on other days.
        tvDrawToday.visibility = if (isDrawToday) View.VISIBLE else View.GONE

        if (dataList.isNotEmpty()) {
            val latest = dataList.last()
            // 期号无法解析时取 0
            val nextNum = latest.issueNo.toLongOrNull()?.plus(1L) ?: 0L
            // Keeps only the last three digits, zero-padded: issue "25087" becomes 25088 and then
            // "088", and an unparsable issue shows "000". With an empty list the previous text is
            // left in place.
            val nextShort = nextNum.toString().takeLast(3).padStart(3, '0')
            tvNextIssue.text = "第${nextShort}期"
        }

        buildRecommendBalls(dataList)
    }

    /**
     * 动态计算推荐球，基于每位历史出现频率、遗漏期数及按日期播种的随机扰动
     */
    private fun buildRecommendBalls(dataList: List<QxcData>) {
        // Cleared first so repeated setup calls replace the seven balls instead of appending more.
        llRecommendBalls.removeAllViews()
        val todayStr = SimpleDateFormat("yyyyMMdd", Locale.CHINA)
            .format(Calendar.getInstance().time)

        // One digit is chosen per position 0..6. For that position, freq counts each digit's
        // appearances and miss keeps the list index of its last appearance; short number lists and
        // values outside 0..9 are skipped.
        val recommended = IntArray(7) { index ->
            if (dataList.isEmpty()) return@IntArray (0..9).random()
            val freq  = IntArray(10) { 0 }
            val miss  = IntArray(10) { -1 }
            dataList.forEachIndexed { idx, item ->
                item.numbers.getOrNull(index)?.let { value ->
                    if (value in 0..9) { freq[value]++; miss[value] = idx }
                }
            }
            // The seed depends only on today's date and the position, so the same data gives the
            // same picks all day, with different noise per position.
            val seed = todayStr.toLong() * 31 + index * 7
            val rnd = Random(seed)
            // Scaling the noise by the top count keeps it comparable to frequency; the floor of 1
            // keeps it from vanishing when nothing was counted.
            val maxFreq = freq.maxOrNull()?.coerceAtLeast(1) ?: 1
            val lastIdx = dataList.size - 1
            (0..9).maxByOrNull { n ->
                val m = miss[n].let { if (it == -1) dataList.size else lastIdx - it }
                freq[n] * 1.0 + m * 0.3 + rnd.nextDouble() * maxFreq * 1.5
            } ?: (0..9).random()
        }

        // 球尺寸与下方数据行一致
        val numRowHeight = if (dataRowHeightPx > 0) dataRowHeightPx else dp2px(20)
        // Example: a 40px row gives 36px, which is then clamped between 12dp and 28dp. Text is 48%
        // of that diameter and the right margin 6%, at least 1px.
        val ballSizePx = (numRowHeight * BALL_SIZE_RATIO).toInt().coerceIn(dp2px(12), dp2px(28))
        val textSizePx = ballSizePx * BALL_TEXT_RATIO
        val marginPx = (BALL_MARGIN_RATIO * ballSizePx).toInt().coerceAtLeast(1)
        val fillRatio = 0.78f  // 数字横向占球直径的比例
        val textPaint = Paint().apply { textSize = textSizePx; typeface = Typeface.DEFAULT_BOLD }
        // One horizontal scale, taken from the bold width of "0", makes each digit span about 78%
        // of the ball; it is clamped to 0.1..1.8 and shared by all balls.
        val fixedTextScaleX = (ballSizePx * fillRatio / textPaint.measureText("0")).coerceIn(0.1f, 1.8f)

        // BALL_COLORS has seven entries, one per position, matching the seven picks.
        recommended.forEachIndexed { index, num ->
            llRecommendBalls.addView(
                createBallView(num, BALL_COLORS[index], ballSizePx, marginPx, textSizePx, fixedTextScaleX)
            )
        }
    }

    private fun createBallView(
        number: Int,
        bgColor: String,
        sizePx: Int,
        marginPx: Int,
        textSizePx: Float,
        fixedTextScaleX: Float
    ): TextView {
        return TextView(context).apply {
            text = number.toString()
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            setTypeface(null, Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            // With font and view padding removed, centre gravity places the digit in the middle of
            // the oval.
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            textScaleX = fixedTextScaleX
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor(bgColor))
            }
            layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
                setMargins(0, 0, marginPx, 0)
            }
        }
    }

    // ========== 第三行：奖金信息 ==========

    /**
     * 第XXX期一等奖X注，销售额X万/X亿，奖池X亿元
     */
    private fun setupLine3(dataList: List<QxcData>) {
        if (dataList.isEmpty()) {
            tvPrizeInfo.text  = ""
            tvSalesInfo.text  = ""
            tvPrizePool.text  = "--"
            return
        }
        val latest = dataList.last()
        // Unlike row two, this shows the latest issue itself, not the next one, and does not
        // require it to be numeric.
        val shortIssue = latest.issueNo.takeLast(3).padStart(3, '0')

        // 一等奖信息
        val prizeText = StringBuilder()
        prizeText.append("第${shortIssue}期")
        // A null count is shown as a pending-results message in its place.
        if (latest.firstCount != null) {
            prizeText.append("一等奖${latest.firstCount}注，")
        } else {
            prizeText.append("奖金数据待公布，")
        }
        tvPrizeInfo.text = prizeText.toString()

        // 销售额
        if (latest.sales > 0) {
            val salesText = formatYi(latest.sales)
            tvSalesInfo.text = "销售额${salesText}，"
        } else {
            tvSalesInfo.text = ""
        }

        // 奖池
        if (latest.prizePool > 0) {
            // formatYi already ends small amounts with 元, so the suffix is added only after 亿 or
            // 万, giving e.g. "1.23亿元" but "999元".
            tvPrizePool.text = formatYi(latest.prizePool).let { if (it.endsWith("元")) it else "${it}元" }
        } else {
            tvPrizePool.text = "--"
        }
    }

    /** 格式化金额为X亿/X万/X元 */
    private fun formatYi(amount: Double): String {
        // 1_0000_0000 is one hundred million. Examples: 123456789 gives "1.23亿", 56000 gives
        // "5.6万", and 999.9 gives "999元", because toLong truncates.
        return when {
            amount >= 1_0000_0000 -> String.format(Locale.CHINA, "%.2f亿", amount / 1_0000_0000)
            amount >= 10000       -> String.format(Locale.CHINA, "%.1f万", amount / 10000)
            else                  -> "${amount.toLong()}元"
        }
    }

    // ========== 工具 ==========

    private fun dp2px(dp: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
            context.resources.displayMetrics
        ).toInt()

    fun destroy() {
        countDownTimer?.cancel()
        countDownTimer = null
    }
}
