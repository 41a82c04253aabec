/*
 * Keeps the pending refresh coroutines of the single page that scheduled last: draw-time refreshes
 * go in jobs and match-time refreshes go in matchJobs, all launched in that page's lifecycleScope.
 * All clock math uses the Asia/Shanghai zone. schedule and scheduleByMatchTimes each cancel only
 * their own list before launching new jobs. cancel clears both lists, but does nothing while the
 * stored owner is still at least STARTED. parseMatchStartMillis produces the millisecond start
 * times that scheduleByMatchTimes takes.
 */
package com.example.zoushitu.util

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.internal.Ref

/**
 * 开奖后自动刷新（共享对象，同一时间只服务一个页面）：
 *  - 彩种页：下一个开奖日 21:45（北京时间）刷新一次；当天若 21:45 未刷新，21:48 兜底；
 *    刷新回调显示新数据后会再次 schedule，预约下一期。
 *  - 赛事页：每个开赛时间之后刷新一次。
 * 协程挂在页面的 lifecycleScope 上，页面销毁即结束。
 */
object AutoRefreshHelper {

    private const val TAG = "AutoRefreshHelper"
    private const val REFRESH_HOUR = 21
    private const val REFRESH_MINUTE = 45
    private const val FALLBACK_MINUTE = 48
    private val ZONE: TimeZone = TimeZone.getTimeZone("Asia/Shanghai")

    /** drawDays 为 Calendar.DAY_OF_WEEK 取值；空集合表示每天开奖。 */
    enum class LotteryType(val drawDays: Set<Int>) {
        SSQ(setOf(Calendar.TUESDAY, Calendar.THURSDAY, Calendar.SUNDAY)),
        DLT(setOf(Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.SATURDAY)),
        FC3D(emptySet()),
        PL(emptySet()),
        QXC(setOf(Calendar.TUESDAY, Calendar.FRIDAY, Calendar.SUNDAY)),
        QLC(setOf(Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.FRIDAY)),
        KL8(emptySet())
    }

    /**
     * Each schedule call overwrites owner, so cancel checks only the most recent page.
     */
    private var owner: LifecycleOwner? = null
    private val jobs = mutableListOf<Job>()
    private val matchJobs = mutableListOf<Job>()

    /** 预约下一次开奖后的刷新，替换尚未触发的预约。 */
    fun schedule(owner: LifecycleOwner, type: LotteryType, onRefresh: () -> Unit) {
        jobs.forEach { it.cancel() }
        jobs.clear()
        this.owner = owner
        val now = System.currentTimeMillis()
        val target = nextRefreshMillis(type, now)
        // The same flag object is handed to both the main job and the fallback job, so the two
        // share this state.
        val hasRefreshed = Ref.BooleanRef()
        Log.d(TAG, "[${type.name}] 下次刷新: ${format(target)}")
        jobs += owner.lifecycleScope.launch { refreshAfterDelay(target - now, hasRefreshed, type, onRefresh) }
        // The 21:48 fallback only belongs to a refresh due today; a later day gets its own when
        // that day's page schedules again.
        if (target < at(now, REFRESH_HOUR, FALLBACK_MINUTE)) {
            jobs += owner.lifecycleScope.launch { refreshFallback(hasRefreshed, type, onRefresh) }
        }
    }

    /**
     * Called from onDestroy. A page opened with CLEAR_TASK schedules before the old page is
     * destroyed, so only the jobs of a page that is no longer started are cancelled.
     */
    fun cancel() {
        if (owner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) return
        (jobs + matchJobs).forEach { it.cancel() }
        jobs.clear()
        matchJobs.clear()
        owner = null
    }

    /** 每个开赛时间 + delayAfterStartMs 后刷新一次；已过去的时间跳过。 */
    fun scheduleByMatchTimes(owner: LifecycleOwner, startTimes: List<Long>, delayAfterStartMs: Long, onRefresh: () -> Unit) {
        matchJobs.forEach { it.cancel() }
        matchJobs.clear()
        this.owner = owner
        val now = System.currentTimeMillis()
        // distinct keeps one job for a start time that several matches share.
        startTimes.distinct().forEach { start ->
            val delayMs = start + delayAfterStartMs - now
            if (delayMs > 0) {
                matchJobs += owner.lifecycleScope.launch { refreshOnMatchTimes(delayMs, format(start), onRefresh) }
            }
        }
    }

    /** (日期 yyyy-MM-dd, 时间 HH:mm:ss 或 HH:mm) → 北京时间毫秒，去掉解析失败的，去重排序。 */
    fun parseMatchStartMillis(dateTimes: List<Pair<String, String>>): List<Long> =
        dateTimes.mapNotNull { (date, time) ->
            listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm").firstNotNullOfOrNull { pattern ->
                runCatching {
                    // With isLenient false, out-of-range fields are rejected instead of rolled
                    // over. A time without seconds fails the first pattern and is then tried with
                    // HH:mm.
                    SimpleDateFormat(pattern, Locale.CHINA).apply { timeZone = ZONE; isLenient = false }
                        .parse("$date $time")?.time
                }.getOrNull()
            }
        }.distinct().sorted()

    /** 今天 21:48 距现在的毫秒数（可能为负）。 */
    internal fun millisUntilFallback2148(): Long {
        val now = System.currentTimeMillis()
        return at(now, REFRESH_HOUR, FALLBACK_MINUTE) - now
    }

    /** 严格晚于 now 的下一个开奖日 21:45。 */
    internal fun nextRefreshMillis(type: LotteryType, now: Long): Long {
        // Starts at 21:45 on now's calendar day and steps forward one day at a time. It stops at
        // the first time that is after now and, when drawDays is not empty, falls on a draw day.
        // For SSQ on a Tuesday at 22:00: Tuesday 21:45 has passed, Wednesday is not a draw day, so
        // the result is Thursday 21:45.
        val cal = Calendar.getInstance(ZONE).apply { timeInMillis = at(now, REFRESH_HOUR, REFRESH_MINUTE) }
        while (cal.timeInMillis <= now ||
            (type.drawDays.isNotEmpty() && cal.get(Calendar.DAY_OF_WEEK) !in type.drawDays)
        ) {
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }
        return cal.timeInMillis
    }

    /**
     * Gives the same Beijing calendar day as day, with the clock set to hour:minute:00.000.
     */
    private fun at(day: Long, hour: Int, minute: Int): Long =
        Calendar.getInstance(ZONE).apply {
            timeInMillis = day
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    private fun format(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).apply { timeZone = ZONE }.format(millis)
}
