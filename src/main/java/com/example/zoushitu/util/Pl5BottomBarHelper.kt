/*
 * Fills the three-row bottom info bar for the 排列5 screen from a list of draw records, which are
 * read with the last element treated as the latest draw. setup fills row 1 (a countdown started
 * through LotteryCountdownHelper, plus licence status from AuthManager), then row 2 (a draw-today
 * marker, the next issue number and a per-position recommendation), then row 3 (the latest draw's
 * first-prize count, sales and prize pool). Every TextView is looked up when the object is
 * constructed, so rootView must already contain all of these ids. destroy cancels whatever
 * CountDownTimer is held in countDownTimer.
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

/**
 * 排列5 底部一体化信息栏管理器
 */
class Pl5BottomBarHelper(
    private val context: Context,
    private val rootView: View,
    private val lifecycleOwner: LifecycleOwner
) {
    companion object {
        private const val TAG = "Pl5BottomBar"
        private const val COLOR_TRIAL = "#FF9800"
        private const val COLOR_VIP_GOLD = "#FFD700"
    }

    /**
     * Set only by startCountdown, which cancels any previous timer before creating a new one. It
     * is cleared by destroy.
     */
    private var countDownTimer: CountDownTimer? = null

    private val tvCountdown: TextView = rootView.findViewById(R.id.tvCountdown)
    private val tvLicenseType: TextView = rootView.findViewById(R.id.tvLicenseType)
    private val tvLicenseExpire: TextView = rootView.findViewById(R.id.tvLicenseExpire)
    private val tvDrawToday: TextView = rootView.findViewById(R.id.tvDrawToday)
    private val tvNextIssue: TextView = rootView.findViewById(R.id.tvNextIssue)
    private val tvRecommendLabel: TextView = rootView.findViewById(R.id.tvRecommendLabel)
    private val tvPrizeInfo: TextView = rootView.findViewById(R.id.tvPrizeInfo)
    private val tvSalesInfo: TextView = rootView.findViewById(R.id.tvSalesInfo)
    private val tvPrizePool: TextView = rootView.findViewById(R.id.tvPrizePool)

    /**
     * rowHeightPx is only logged. The three rows are filled in order, and each row reads dataList
     * independently.
     */
    fun setup(dataList: List<PlData>, rowHeightPx: Int = 0) {
        Log.d(TAG, "setup: dataSize=${dataList.size}, rowHeightPx=$rowHeightPx")
        
        setupLine1()
        setupLine2(dataList)
        setupLine3(dataList)
    }

    private fun setupLine1() {
        LotteryCountdownHelper.start(lifecycleOwner, tvCountdown, LotteryCountdownHelper.LotteryType.PL)
        setupLicenseInfo()
    }

    private fun setupLicenseInfo() {
        val localLicense = AuthManager.getLocalLicense(context)
        if (localLicense != null) {
            // Any licence type other than "vip", including an unknown value, is shown as a trial
            // with the orange colour.
            val typeText = if (localLicense.type == "vip") "(VIP)" else "(试用)"
            val typeColor = if (localLicense.type == "vip") COLOR_VIP_GOLD else COLOR_TRIAL
            tvLicenseType.text = typeText
            tvLicenseType.setTextColor(Color.parseColor(typeColor))
            // A full "yyyy-MM-dd HH:mm:ss" timestamp is cut to its date part. A parse exception,
            // or a null result caught through the !!, falls back to showing the raw expire_time
            // string.
            try {
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                val outputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                val date = inputFormat.parse(localLicense.expire_time)!!
                tvLicenseExpire.text = ":${outputFormat.format(date)}"
            } catch (e: Exception) {
                tvLicenseExpire.text = ":${localLicense.expire_time}"
            }
        } else {
            tvLicenseType.text = "(未授权)"
            tvLicenseType.setTextColor(Color.parseColor("#FF5252"))
            tvLicenseExpire.text = ""
        }
    }

    /**
     * The target is 21:00:00.000 today, or 21:00 tomorrow once that time has passed. For example,
     * at 21:30 the target moves to the next day and the countdown runs 23.5 hours. Exactly at
     * 21:00:00.000 the difference is zero, so the stopped text is shown and no timer starts.
     */
    private fun startCountdown() {
        countDownTimer?.cancel()
        
        val now = Calendar.getInstance()
        val targetTime = Calendar.getInstance()
        targetTime.set(Calendar.HOUR_OF_DAY, 21)
        targetTime.set(Calendar.MINUTE, 0)
        targetTime.set(Calendar.SECOND, 0)
        targetTime.set(Calendar.MILLISECOND, 0)
        
        if (now.after(targetTime)) {
            targetTime.add(Calendar.DAY_OF_MONTH, 1)
        }
        
        val diffMillis = targetTime.timeInMillis - now.timeInMillis
        if (diffMillis <= 0) {
            tvCountdown.text = "已停止销售"
            return
        }
        
        countDownTimer = object : CountDownTimer(diffMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Fires once a second. For example, 5,025,000 ms gives 5,025 s, which becomes 1 h
                // 23 min 45 s. The hours value is not capped at 23.
                val totalSeconds = millisUntilFinished / 1000
                val hours = totalSeconds / 3600
                val minutes = (totalSeconds % 3600) / 60
                val seconds = totalSeconds % 60
                tvCountdown.text = String.format(
                    Locale.CHINA, 
                    "还剩%02d时%02d分%02d秒停止销售",
                    hours, minutes, seconds
                )
                // 最后1小时显示警告色
                tvCountdown.setTextColor(
                    if (hours < 1) Color.parseColor("#FF5252") else Color.parseColor("#696969")
                )
            }
            
            override fun onFinish() {
                tvCountdown.text = "已停止销售"
                tvCountdown.setTextColor(Color.parseColor("#FF5252"))
            }
        }.start()
    }

    private fun setupLine2(dataList: List<PlData>) {
        val now = Calendar.getInstance()
        val currentHour = now.get(Calendar.HOUR_OF_DAY)
        // The draw-today marker is visible from 20:00 until midnight, whether or not dataList has
        // any records.
        tvDrawToday.visibility = if (currentHour >= 20) View.VISIBLE else View.GONE
        
        if (dataList.isEmpty()) {
            tvNextIssue.text = ""
            tvRecommendLabel.text = " 大数据推荐: 暂无数据"
            return
        }
        
        // 计算下一期号：保留前两位，其余部分加1并补足3位
        val lastIssue = dataList.last().issueNo
        // For example, "25123" splits into prefix "25" and 123 + 1 = 124, giving "25124", which is
        // displayed as "124". A non-numeric suffix throws and falls back to the last issue
        // unchanged. A suffix of 999 becomes "1000", whose last three characters are "000".
        val nextIssue = try {
            val prefix = lastIssue.take(2)
            val rest = lastIssue.drop(2).toInt() + 1
            "$prefix${rest.toString().padStart(3, '0')}"
        } catch (e: Exception) {
            lastIssue
        }
        // 显示格式：第XXX期
        val displayIssue = nextIssue.takeLast(3)
        tvNextIssue.text = "第${displayIssue}期"
        
        // 大数据推荐号码 - 按位置统计频率
        val positionNames = listOf("一位", "二位", "三位", "四位", "五位")
        val sb = StringBuilder()
        sb.append(" 大数据推荐: ")
        
        // Each of the five positions contributes its top three digits, and the position entries
        // are separated by "; ".
        for (pos in 0..4) {
            val topNumbers = getTopNumbers(dataList, pos, 3)
            sb.append(positionNames[pos]).append(topNumbers.joinToString(","))
            if (pos < 4) sb.append("; ")
        }
        tvRecommendLabel.text = sb.toString()
    }

    /**
     * 按位置统计号码频率，每天生成不同的热门号码
     */
    private fun getTopNumbers(data: List<PlData>, pos: Int, n: Int): List<Int> {
        // These arrays hold the count of each digit and the index of its latest occurrence.
        // Missing positions and values outside 0..9 are skipped.
        val numberCounts = IntArray(10) { 0 }
        val lastAppearIndex = IntArray(10) { -1 }
        
        data.forEachIndexed { index, pl5Data ->
            val num = pl5Data.numbers.getOrNull(pos)
            if (num != null && num in 0..9) {
                numberCounts[num]++
                lastAppearIndex[num] = index
            }
        }
        
        // 基于日期种子生成随机偏移，每天不同
        val today = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.CHINA)
            .format(java.util.Calendar.getInstance().time)
        // The seed comes from today's date string read as a number, mixed with the position.
        // Repeated calls on the same day and position therefore produce the same random sequence
        // and the same picks.
        val dateSeed = today.toLong() * 31 + pos * 7
        val random = java.util.Random(dateSeed)
        
        // 找到最大频率作为基准
        val maxCount = numberCounts.maxOrNull()?.coerceAtLeast(1) ?: 1
        
        // 综合评分：频率分数 + 冷门回归分数 + 随机权重因子
        val scores = (0..9).map { num ->
            val freqScore = numberCounts[num].toDouble()
            // This is the number of draws since the digit last appeared, and a digit that never
            // appeared gets the full list size. For example, with 10 records and the digit last
            // seen at index 6, the result is 10 - 1 - 6 = 3, which contributes 0.9 to the score.
            val coldScore = if (lastAppearIndex[num] == -1) data.size.toDouble() 
                           else (data.size - 1 - lastAppearIndex[num]).toDouble()
            // 随机因子：按最大频率缩放，拉开差距
            val randomFactor = random.nextDouble() * maxCount * 1.5
            // 综合评分
            val score = freqScore * 1.0 + coldScore * 0.3 + randomFactor
            Pair(num, score)
        }
        
        // The sort is stable, so equal scores keep ascending digit order before the first n are
        // taken.
        return scores.sortedByDescending { it.second }.take(n).map { it.first }
    }

    private fun setupLine3(dataList: List<PlData>) {
        if (dataList.isEmpty()) {
            tvPrizeInfo.text = "暂无开奖数据"
            tvSalesInfo.text = ""
            tvPrizePool.text = "--"
            return
        }
        
        val lastData = dataList.last()
        // Takes the last three characters of the issue number, padded with leading zeros to at
        // least three.
        val rawIssue = lastData.issueNo.takeLast(3).padStart(3, '0')
        
        // 调试日志
        Log.d(TAG, "========== 第3行数据 ==========")
        Log.d(TAG, "期号: ${lastData.issueNo}")
        Log.d(TAG, "一等奖注数: ${lastData.pl5FirstCount}")
        Log.d(TAG, "销售额: ${lastData.pl5Sales}")
        Log.d(TAG, "奖池: ${lastData.prizePool}")
        
        val pl5DirectCount = lastData.pl5FirstCount
        val pl5Sales = lastData.pl5Sales
        val prizePool = lastData.prizePool
        
        // 一等奖中奖注数及发放奖金
        if (pl5DirectCount > 0) {
            val prizeAmount = formatAmount(pl5DirectCount)
            tvPrizeInfo.text = "第${rawIssue}期排列5一等奖中${pl5DirectCount}注发放奖金${prizeAmount},"
        } else {
            tvPrizeInfo.text = "第${rawIssue}期 奖金数据待公布,"
        }
        
        // 全国销售金额
        tvSalesInfo.text = if (pl5Sales > 0) "全国销售金额${formatYi(pl5Sales)}元," else ""
        
        // 奖池金额
        tvPrizePool.text = if (prizePool > 0) "${formatYi(prizePool)}元" else "--"
        
        Log.d(TAG, "tvPrizeInfo : ${tvPrizeInfo.text}")
        Log.d(TAG, "tvSalesInfo : ${tvSalesInfo.text}")
        Log.d(TAG, "tvPrizePool : ${tvPrizePool.text}")
    }

    /**
     * Values of 100,000,000 and above use one decimal place, so 250,000,000 becomes "2.5亿". Values
     * of 10,000 and above are truncated to whole 万, so 1,234,567 becomes "123万". Smaller amounts
     * are truncated to a whole number.
     */
    private fun formatYi(amount: Double): String {
        return when {
            amount >= 100000000 -> "%.1f亿".format(Locale.CHINA, amount / 100000000)
            amount >= 10000 -> "${(amount / 10000).toLong()}万"
            else -> "${amount.toLong()}"
        }
    }

    private fun formatAmount(count: Int): String {
        // 按每注10万元计算
        val amount = count.toDouble() * 100000
        return formatYi(amount)
    }

    /**
     * Cancels only the local timer and clears the reference. The countdown started through
     * LotteryCountdownHelper is tied to lifecycleOwner and is not touched here.
     */
    fun destroy() {
        countDownTimer?.cancel()
        countDownTimer = null
    }
}
