package com.example.zoushitu.util

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.example.zoushitu.R
import com.example.zoushitu.data.PlData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random

/**
 * 排列3/5页面底部统计栏 Helper
 *
 *  Line1: 倒计时 | 授权状态
 *  Line2: 下一期期号 | 大数据推荐
 *  Line3: 上期中奖注数 | 共销售{销售额}元,奖池数
 */
class Pl35BottomBarHelper(
    private val context: Context,
    private val rootView: View,
    private val lifecycleOwner: LifecycleOwner
) {
    /**
     * Views are resolved once at construction, and each is declared non-null, so a layout missing
     * any of these ids makes construction throw.
     */
    private val tvCountdown: TextView = rootView.findViewById(R.id.tvCountdown)
    private val tvLicenseType: TextView = rootView.findViewById(R.id.tvLicenseType)
    private val tvLicenseExpire: TextView = rootView.findViewById(R.id.tvLicenseExpire)
    private val tvDrawToday: TextView = rootView.findViewById(R.id.tvDrawToday)
    private val tvNextIssue: TextView = rootView.findViewById(R.id.tvNextIssue)
    private val tvRecommendLabel: TextView = rootView.findViewById(R.id.tvRecommend)
    private val tvPrizeInfo: TextView = rootView.findViewById(R.id.tvPrizeInfo)
    private val tvSalesInfo: TextView = rootView.findViewById(R.id.tvSalesInfo)
    private val tvPrizePool: TextView = rootView.findViewById(R.id.tvPrizePool)

    /**
     * The thread is started right away and only stops when destroy calls quitSafely.
     */
    private val countdownThread = HandlerThread("Pl35Countdown").apply { start() }
    private val bgHandler = Handler(countdownThread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var countdownRunnable: Runnable? = null
    private var stopTimeMs: Long = 0

    companion object {
        private val COLOR_RED = Color.parseColor("#FF5252")
        private val COLOR_GRAY = Color.parseColor("#696969")
        private val COLOR_GOLD = Color.parseColor("#FFD700")   // VIP 金色
        private val COLOR_ORANGE = Color.parseColor("#FF9800") // 试用橙色
        private const val COLOR_VIP_GOLD = "#FFD700"
        private const val COLOR_TRIAL = "#FF9800"
        private const val TAG = "Pl5BottomBar"
    }

    // ======================== 初始化 ========================

    fun setup(dataList: List<PlData>, rowHeightPx: Int = 0) {
        Log.d(TAG, "setup: dataSize=${dataList.size}")
        setupLine1()
        setupLine2(dataList)
        setupLine3(dataList)
    }

    // ======================== Line 1: 倒计时 + 授权状态 ========================

    /**
     * 倒计时 + 授权状态显示。
     */
    private fun setupLine1() {
        // Ticking and stopping the countdown belong to LotteryCountdownHelper, tied to
        // lifecycleOwner, so this class keeps no timer for it.
        LotteryCountdownHelper.start(
            lifecycleOwner,
            tvCountdown,
            LotteryCountdownHelper.LotteryType.PL
        )
        setupLicenseInfo()
    }

    /**
     * 读取本地缓存的授权信息并显示授权类型（VIP/试用/未授权）及到期日期。
     */
    private fun setupLicenseInfo() {
        // A null result means nothing is cached and is shown as unauthorized in red.
        val license = AuthManager.getLocalLicense(context)

        if (license != null) {
            // 设置颜色和文本
            if (license.type == "vip") {
                // Only the exact type "vip" gets the gold label; any other non-null type is shown
                // as trial.
                tvLicenseType.text = "(VIP)"
                tvLicenseType.setTextColor(COLOR_GOLD)
            } else {
                tvLicenseType.text = "(试用)"
                tvLicenseType.setTextColor(COLOR_ORANGE)
            }

            try {
                val sdfFull = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                val sdfDate = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                // Keeps only the date part of a "yyyy-MM-dd HH:mm:ss" value; if parsing throws or
                // yields null, the catch shows the raw string instead.
                val expireDateStr = sdfDate.format(sdfFull.parse(license.expire_time)!!)
                tvLicenseExpire.text = ":$expireDateStr"
            } catch (e: Exception) {
                tvLicenseExpire.text = ":${license.expire_time}"
            }
        } else {
            tvLicenseType.text = "(未授权)"
            tvLicenseType.setTextColor(COLOR_RED)
            tvLicenseExpire.text = ""
        }
    }

    // ======================== Line 2: 大数据推荐 ========================

    /**
     * 大数据推荐：按5个位置各取前3个数字，随机扰动以当天日期为种子，同一天内结果不变。
     */
    private fun setupLine2(dataList: List<PlData>) {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The badge is visible from 20:00 local time to midnight and hidden earlier in the day.
        tvDrawToday.visibility = if (hour >= 20) View.VISIBLE else View.GONE

        // 下一期期号
        if (dataList.isEmpty()) {
            tvNextIssue.text = ""
            tvRecommendLabel.text = " 大数据推荐: 暂无数据"
            return
        }
        // Treats the first two characters as a prefix and the rest as a counter, e.g. "xx099"
        // becomes "xx100"; a non-numeric tail falls back to the last issue itself.
        val lastIssue = dataList.last().issueNo
        val nextIssue = try {
            val yearPart = lastIssue.take(2)
            val issuePart = lastIssue.drop(2).toInt() + 1
            "$yearPart${issuePart.toString().padStart(3, '0')}"
        } catch (e: Exception) { lastIssue }
        // Only the last three characters are shown, so a counter past 999 displays its low three
        // digits.
        tvNextIssue.text = "第${nextIssue.takeLast(3)}期"

        // 大数据推荐
        val posNames = listOf("一位", "二位", "三位", "四位", "五位")
        val recommendLines = StringBuilder(" 大数据推荐: ")
        for (pos in 0 until 5) {
            val top3 = getTopNumbers(dataList, pos, 3)
            recommendLines.append("${posNames[pos]}${top3.joinToString(",")}")
            if (pos < 4) recommendLines.append("; ")
        }
        tvRecommendLabel.text = recommendLines.toString()
    }

    /**
     * 按位统计数字出现频率和遗漏期数，加入带种子的随机扰动（*1.5），取Top N
     */
    private fun getTopNumbers(data: List<PlData>, pos: Int, n: Int): List<Int> {
        // freq counts occurrences per digit, and lastSeen holds the latest record index, or -1 if
        // the digit never appeared.
        val freq = IntArray(10)
        val lastSeen = IntArray(10) { -1 }
        data.forEachIndexed { idx, pl ->
            val num = pl.numbers.getOrNull(pos) ?: return@forEachIndexed
            if (num in 0..9) {
                freq[num]++
                lastSeen[num] = idx
            }
        }

        val sdf = SimpleDateFormat("yyyyMMdd", Locale.CHINA)
        val todayStr = sdf.format(Calendar.getInstance().time)
        val todayHash = todayStr.toLong()
        val posHash = (pos * 7).toLong()
        // Seed is yyyyMMdd read as a number times 31 plus pos*7, so the same day and position
        // always produce the same noise, while positions differ from each other.
        val seed = todayHash * 31 + posHash
        val rng = Random(seed)

        val totalRecords = data.size
        val lastIdx = totalRecords - 1
        val scores = (0..9).map { digit ->
            val freqScore = freq[digit].toDouble()
            // Gap is the number of records since the digit last appeared, and a digit never seen
            // gets the full record count. For example, with 10 records, a digit seen twice and
            // last at index 6 scores 2 + 3*0.3 = 2.9 before noise.
            val recencyScore = if (lastSeen[digit] == -1) totalRecords.toDouble()
                               else (lastIdx - lastSeen[digit]).toDouble()
            val baseScore = freqScore * 1.0 + recencyScore * 0.3
            val maxFreq = freq.maxOrNull()?.coerceAtLeast(1) ?: 1
            // Noise ranges up to 1.5 times the highest frequency (at least 1), so it can outweigh
            // real differences. Draws happen in digit order 0..9, which keeps a day's results
            // repeatable.
            val noise = rng.nextDouble() * maxFreq * 1.5
            val finalScore = baseScore + noise
            Pair(digit, finalScore)
        }.sortedByDescending { it.second }

        return scores.take(n).map { it.first }
    }

    // ======================== Line 3: 奖金信息 ========================

    /**
     * 格式: 上期中奖注数 | 共销售xxx元,奖池数
     */
    private fun setupLine3(dataList: List<PlData>) {
        if (dataList.isEmpty()) {
            tvPrizeInfo.text = "暂无开奖数据"
            tvSalesInfo.text = ""
            tvPrizePool.text = "--"
            return
        }
        // Only the newest record feeds this line.
        val last = dataList.last()
        val issueLast3 = last.issueNo.takeLast(3).padStart(3, '0')
        val pl3Direct = last.pl3DirectCount
        val pl5Count = last.pl5FirstCount
        val pl5Prize = last.pl5Sales
        val pl3Prize = last.pl3Sales
        val pl3Sales = pl3Prize.toInt()
        val totalSales = pl3Sales.toDouble() + pl5Prize

        val stillWaiting = last.prizePool

        // A zero first-prize count is read as results not yet published.
        tvPrizeInfo.text = if (pl5Count > 0) {
            "第${issueLast3}期排列3直选中${pl3Direct}注|排列5一等奖中${pl5Count}注"
        } else {
            "第${issueLast3}期 奖金数据待公布,"
        }

        tvSalesInfo.text = if (totalSales > 0) {
            "共销售${formatYi(totalSales)}元,"
        } else {
            ""
        }
        tvPrizePool.text = if (stillWaiting > 0) {
            "${formatYi(stillWaiting)}元"
        } else {
            "--"
        }
    }

    // ======================== 工具 ========================

    private fun formatYi(value: Double): String {
        return when {
            // Thresholds are 1e8 and 1e4, e.g. 123456789 gives "1.2亿", 56789 gives "5.68万", and
            // 9999 stays "9999". Locale.CHINA fixes the decimal separator as a dot.
            value >= 1_0000_0000 -> "%.1f亿".format(Locale.CHINA, value / 1_0000_0000)
            value >= 1_0000 -> "%.2f万".format(Locale.CHINA, value / 1_0000)
            else -> value.toLong().toString()
        }
    }

    // ======================== 清理 ========================

    fun destroy() {
        // Pending work is removed before the looper quits so it cannot run during shutdown.
        countdownRunnable?.let { bgHandler.removeCallbacks(it) }
        countdownRunnable = null
        countdownThread.quitSafely()
        // A null token removes every pending callback and message on this handler.
        mainHandler.removeCallbacksAndMessages(null)
    }
}
