/*
 * Computes the text and color of the sale-stop countdown. start runs one update loop per TextView
 * on a Default-dispatcher coroutine in the page's lifecycleScope, and cancels that TextView's
 * earlier loop before launching a new one. buildCountdownState does all of its time math in
 * Asia/Shanghai.
 */
package com.example.zoushitu.util

import android.graphics.Color
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.WeakHashMap

/**
 * 底部栏的停售倒计时：每秒刷新一次，每个 TextView 只保留一个循环，页面销毁时结束。
 */
object LotteryCountdownHelper {

    private val ZONE: TimeZone = TimeZone.getTimeZone("Asia/Shanghai")
    /**
     * 21:30 as a minute of the day (1290). On a draw day, minutes from stopMinuteOfDay up to, but
     * not including, this value show the stopped text.
     */
    private const val DRAW_END_MINUTE_OF_DAY = 21 * 60 + 30

    /** drawDays 为 Calendar.DAY_OF_WEEK 取值（空 = 每天）；stopMinuteOfDay 为停售时刻（北京时间）。 */
    enum class LotteryType(val drawDays: Set<Int>, val stopMinuteOfDay: Int) {
        SSQ(setOf(Calendar.TUESDAY, Calendar.THURSDAY, Calendar.SUNDAY), 20 * 60),
        DLT(setOf(Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.SATURDAY), 21 * 60),
        FC3D(emptySet(), 20 * 60 + 30),
        PL(emptySet(), 21 * 60),
        QXC(setOf(Calendar.TUESDAY, Calendar.FRIDAY, Calendar.SUNDAY), 21 * 60),
        QLC(setOf(Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.FRIDAY), 20 * 60),
        KL8(emptySet(), 21 * 60 + 30)
    }

    /**
     * Weak keys let a destroyed page's TextView be garbage-collected without anyone removing its
     * entry.
     */
    private val jobs = WeakHashMap<TextView, Job>()

    fun start(owner: LifecycleOwner, tvCountdown: TextView, type: LotteryType): Job {
        jobs[tvCountdown]?.cancel()
        return owner.lifecycleScope.launch(Dispatchers.Default) { runLotteryCountdown(type, tvCountdown) }
            .also { jobs[tvCountdown] = it }
    }

    /** (文字, 颜色)：开奖日停售后到开奖结束显示已停售；否则显示距下次停售的时间，最后 1 小时标红。 */
    internal fun buildCountdownState(type: LotteryType, now: Long = System.currentTimeMillis()): Pair<String, Int> {
        val cal = Calendar.getInstance(ZONE).apply { timeInMillis = now }
        val minuteOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        fun isDrawDay() = type.drawDays.isEmpty() || cal.get(Calendar.DAY_OF_WEEK) in type.drawDays
        if (isDrawDay() && minuteOfDay >= type.stopMinuteOfDay && minuteOfDay < DRAW_END_MINUTE_OF_DAY) {
            return "本期已停止销售" to Color.parseColor("#FF5252")
        }
        cal.set(Calendar.HOUR_OF_DAY, type.stopMinuteOfDay / 60)
        cal.set(Calendar.MINUTE, type.stopMinuteOfDay % 60)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // Moves forward one day at a time until the stop time is after now and falls on a draw
        // day. For SSQ on a Monday at 19:00: Monday is not a draw day, and Tuesday 20:00 is 25
        // hours away, so the text reads 还剩25时00分00秒停止销售 in gray.
        while (cal.timeInMillis <= now || !isDrawDay()) cal.add(Calendar.DAY_OF_MONTH, 1)
        val total = (cal.timeInMillis - now) / 1000
        val hours = total / 3600
        val text = String.format(Locale.CHINA, "还剩%02d时%02d分%02d秒停止销售", hours, total % 3600 / 60, total % 60)
        return text to Color.parseColor(if (hours < 1) "#FF5252" else "#696969")
    }
}
