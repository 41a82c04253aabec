/*
 * Fills a three-line lottery info bar under a chart from a list of PlData records, whose last
 * element is treated as the latest draw. setup is the single entry point: it starts a countdown,
 * shows the local license, then derives the next issue number and per-digit and sum picks, then
 * shows prize and sales figures of the latest draw. The picks mix counts, gaps since last seen and
 * a random term seeded from today's date, so they stay the same within one day. destroy only
 * cancels the countdownTimer field.
 */
package com.example.zoushitu.util

import android.content.Context
import android.graphics.Color
import android.os.CountDownTimer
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
 * 排列三底部信息栏辅助类
 * 3行布局：
 * 第1行：倒计时 | 授权类型+到期日 | 今日开奖
 * 第2行：第XXX期 | 大数据推荐: 百位; 十位; 个位; 和值
 * 第3行：第XXX期直选中X注; 发放奖金XX， | 组选6中X注, | 销售额
 */
class Pl3BottomBarHelper(
    private val context: Context,
    private val rootView: View,
    private val lifecycleOwner: LifecycleOwner
) {
    // Line 1
    private val tvCountdown: TextView? = rootView.findViewById(R.id.tvCountdown)
    /**
     * Every view is looked up once from rootView and may be null when the layout lacks that id;
     * each write below uses ?. so a missing view is simply skipped.
     */
    private val tvLicenseType: TextView? = rootView.findViewById(R.id.tvLicenseType)
    private val tvLicenseExpire: TextView? = rootView.findViewById(R.id.tvLicenseExpire)
    private val tvDrawToday: TextView? = rootView.findViewById(R.id.tvDrawToday)

    // Line 2
    private val tvNextIssue: TextView? = rootView.findViewById(R.id.tvNextIssue)
    private val tvRecommendLabel: TextView? = rootView.findViewById(R.id.tvRecommendLabel)

    // Line 3
    private val tvPrizeInfo: TextView? = rootView.findViewById(R.id.tvPrizeInfo)
    private val tvSalesInfo: TextView? = rootView.findViewById(R.id.tvSalesInfo)
    private val tvPrizePool: TextView? = rootView.findViewById(R.id.tvPrizePool)

    private var countDownTimer: CountDownTimer? = null

    companion object {
        private const val TAG = "Pl3BottomBar"

        // 颜色常量
        private const val COLOR_VIP_GOLD = "#FFD700"
        private const val COLOR_TRIAL = "#FF9800"
    }

    /**
     * 初始化底部信息栏
     */
    fun setup(dataList: List<PlData>, rowHeightPx: Int = 0) {
        // Line order matters only for the logs; each line reads dataList independently and handles
        // an empty list on its own.
        Log.d(TAG, "setup: dataSize=${dataList.size}, rowHeightPx=$rowHeightPx")

        // 设置第1行：倒计时 + 授权信息
        setupLine1()

        // 设置第2行：今日是否开奖 + 下期期号 + 大数据推荐
        setupLine2(dataList)

        // 设置第3行：开奖信息 + 中奖统计
        setupLine3(dataList)
    }

    /**
     * 第1行：即将开奖 | 授权类型+到期日
     */
    private fun setupLine1() {
        // 倒计时
        tvCountdown?.let {
            LotteryCountdownHelper.start(lifecycleOwner, it, LotteryCountdownHelper.LotteryType.PL)
        }

        // 授权信息
        setupLicenseInfo()
    }

    /**
     * 根据授权类型显示到期日，颜色区分
     */
    private fun setupLicenseInfo() {
        // A null license shows the unlicensed state; any non-null type other than exactly "vip" is
        // displayed as trial.
        val license = AuthManager.getLocalLicense(context)

        if (license != null) {
            // 授权类型：vip=金色, 其他=橙色
            if (license.type == "vip") {
                tvLicenseType?.text = "(VIP)"
                tvLicenseType?.setTextColor(Color.parseColor(COLOR_VIP_GOLD))
            } else {
                tvLicenseType?.text = "(试用)"
                tvLicenseType?.setTextColor(Color.parseColor(COLOR_TRIAL))
            }

            // 格式化日期：yyyy-MM-dd，解析失败时显示原始字符串
            try {
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                val outputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                // parse returns null or throws on a malformed expire_time; the !! turns null into
                // an exception too, so both cases fall to the catch and show the raw string.
                val date = inputFormat.parse(license.expire_time)
                tvLicenseExpire?.text = ":${outputFormat.format(date!!)}"
            } catch (e: Exception) {
                tvLicenseExpire?.text = ":${license.expire_time}"
            }
        } else {
            tvLicenseType?.text = "(未授权)"
            tvLicenseType?.setTextColor(Color.parseColor("#FF5252"))
            tvLicenseExpire?.text = ""
        }
    }

    /**
     * 第2行：第XX期 | 大数据推荐（百位/十位/个位/和值）
     */
    private fun setupLine2(dataList: List<PlData>) {
        // 检查是否已开奖
        val calendar = Calendar.getInstance()
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        // Uses the device's local hour, so from 20:00 to 23:59 the draw-today label is visible and
        // otherwise hidden.
        val isDrawToday = currentHour >= 20  // 假设20:00后开奖

        tvDrawToday?.visibility = if (isDrawToday) View.VISIBLE else View.GONE

        if (dataList.isEmpty()) {
            tvNextIssue?.text = ""
            tvRecommendLabel?.text = " 大数据推荐: 暂无数据"
            return
        }

        // 计算下期期号
        val lastIssue = dataList.last().issueNo
        val nextIssue = try {
            val prefix = lastIssue.take(2)
            // Issue numbers are split as a two-character prefix plus a counter, e.g. "24123" gives
            // prefix "24" and 124, so the next issue is "24124" and the label shows "第124期". A
            // non-numeric tail throws and the last issue is shown unchanged.
            val num = lastIssue.drop(2).toInt() + 1
            "$prefix${num.toString().padStart(3, '0')}"
        } catch (e: Exception) {
            lastIssue
        }

        tvNextIssue?.text = "第${nextIssue.takeLast(3)}期"

        // 计算大数据推荐
        val baiWei = getTopNumbers(dataList, 0, 3)
        val shiWei = getTopNumbers(dataList, 1, 3)
        val geWei = getTopNumbers(dataList, 2, 3)
        val hezhi = getTopSums(dataList, 3)

        tvRecommendLabel?.text = " 大数据推荐: " +
            "百位${baiWei.joinToString(",")}; " +
            "十位${shiWei.joinToString(",")}; " +
            "个位${geWei.joinToString(",")}; " +
            "和值${hezhi.joinToString(",")}"
    }

    /**
     * 获取某位置综合评分最高的N个数字
     */
    private fun getTopNumbers(data: List<PlData>, position: Int, n: Int): List<Int> {
        // Index 0..9 is the digit; lastAppearance stays -1 for digits never seen in that position,
        // and digits outside 0..9 (including a missing position mapped to -1) are ignored.
        val frequency = IntArray(10)
        val lastAppearance = IntArray(10) { -1 }

        data.forEachIndexed { index, item ->
            val num = item.pl3Numbers.getOrNull(position) ?: -1
            if (num in 0..9) {
                frequency[num]++
                lastAppearance[num] = index
            }
        }

        // 使用日期种子，同一天内结果固定
        val dateSeed = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Calendar.getInstance().time).toLong()
        // The yyyyMMdd string parsed as a number changes once a day; adding position*7 gives the
        // hundreds, tens and units positions different but repeatable random sequences.
        val seed = dateSeed * 31 + position * 7

        val random = Random(seed)
        val maxFreq = frequency.maxOrNull()?.coerceAtLeast(1) ?: 1
        val dataSize = data.size
        val lastIdx = data.size - 1

        // 综合评分：频率 + 遗漏值 + 随机波动
        val scored = (0..9).map { num ->
            val freq = frequency[num].toDouble()
            val lastPos = lastAppearance[num]
            // Omission counts records since the last hit: with 10 records and a digit last at
            // index 6 it is 9-6=3; a digit never seen gets the full size 10.
            val omission = if (lastPos == -1) dataSize.toDouble() else (lastIdx - lastPos).toDouble()

            // 评分 = 频率*1.0 + 遗漏*0.3 + 随机波动(幅度=最大频率*1.5)
            val score = freq * 1.0 + omission * 0.3 + random.nextDouble() * maxFreq * 1.5
            Pair(num, score)
        }

        return scored.sortedByDescending { it.second }
            .take(n)
            .map { it.first }
    }

    /**
     * 获取综合评分最高的N个和值
     */
    private fun getTopSums(data: List<PlData>, n: Int): List<Int> {
        // Sums of three digits range 0..27; coerceIn clamps any out-of-range pl3Sum into the end
        // buckets rather than throwing.
        val frequency = IntArray(28)

        data.forEach { item ->
            val sum = item.pl3Sum.coerceIn(0, 27)
            frequency[sum]++
        }

        // 使用日期种子，同一天内结果固定
        val dateSeed = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Calendar.getInstance().time).toLong()
        // The offset 99 keeps the sum seed distinct from the three digit-position seeds (offsets
        // 0, 7 and 14).
        val seed = dateSeed * 31 + 99

        val random = Random(seed)
        val maxFreq = frequency.maxOrNull()?.coerceAtLeast(1) ?: 1

        // 综合评分：频率 + 随机波动
        val scored = (0..27).map { sum ->
            val freq = frequency[sum].toDouble()
            val score = freq + random.nextDouble() * maxFreq * 1.5
            Pair(sum, score)
        }

        return scored.sortedByDescending { it.second }
            .take(n)
            .map { it.first }
    }

    /**
     * 第3行：第XX期直选中X注; 发放奖金XX， | 组选6中X注, | 销售额XX元
     */
    private fun setupLine3(dataList: List<PlData>) {
        // Empty data shows placeholders in all three views so stale text from an earlier call is
        // overwritten.
        if (dataList.isEmpty()) {
            tvPrizeInfo?.text = "暂无开奖数据"
            tvSalesInfo?.text = ""
            tvPrizePool?.text = "--"
            return
        }

        // 获取最新期数据
        val lastData = dataList.last()
        val issueNo = lastData.issueNo.takeLast(3)
            .padStart(3, '0')
        
        // 详细日志：打印所有字段值
        Log.d(TAG, "========== 第3行数据 ==========")
        Log.d(TAG, "期号: ${lastData.issueNo}")
        Log.d(TAG, "直选中奖: ${lastData.pl3DirectCount}")
        Log.d(TAG, "直选奖金: ${lastData.pl3DirectAmount}")
        Log.d(TAG, "组选6: ${lastData.pl3Group6Count}")
        Log.d(TAG, "销售额: ${lastData.pl3Sales}")
        
        val pl3DirectCount = lastData.pl3DirectCount
        val pl3DirectAmount = lastData.pl3DirectAmount
        val group6Count = lastData.pl3Group6Count
        val salesAmount = lastData.pl3Sales
        
        // 检查是否有实际数据
        if (pl3DirectCount == 0 && group6Count == 0 && salesAmount == 0.0) {
            tvPrizeInfo?.text = "第${issueNo}期 开奖数据暂未更新"
            tvSalesInfo?.text = ""
            tvPrizePool?.text = "--"
            Log.w(TAG, "所有开奖数据都是0")
            return
        }

        // 第3行第1段：第XX期直选中X注; 发放奖金XX，
        tvPrizeInfo?.text = "第${issueNo}期直选中${pl3DirectCount}注; 发放奖金${formatWan(pl3DirectCount * pl3DirectAmount.toDouble())}，"
        // 第3行第2段：组选6中X注
        tvSalesInfo?.text = "组选6中${group6Count}注,"
        // 销售额
        tvPrizePool?.text = formatWan(salesAmount).let { if (it.endsWith("元")) it else "${it}元" }
        
        // 打印最终显示的文本
        Log.d(TAG, "tvPrizeInfo : ${tvPrizeInfo?.text}")
        Log.d(TAG, "tvSalesInfo : ${tvSalesInfo?.text}")
        Log.d(TAG, "tvPrizePool : ${tvPrizePool?.text}")
    }

    /**
     * 格式化金额
     */
    private fun formatWan(amount: Double): String {
        return when {
            // Example: 123456789 gives "1.2亿", 56789 gives "5万" (integer part only, truncated),
            // 999 gives "999元"; the sales line appends 元 when missing, so "5万" becomes "5万元".
            amount >= 100000000 -> String.format(Locale.CHINA, "%.1f亿", amount / 100000000)
            amount >= 10000 -> "${(amount / 10000).toLong()}万"
            else -> "${amount.toLong()}元"
        }
    }

    /**
     * 销毁资源
     */
    fun destroy() {
        // Clearing the reference after cancel makes a second destroy call a no-op.
        countDownTimer?.cancel()
        countDownTimer = null
    }
}
