/*
 * Shows a live countdown to the next draw on Monday, Wednesday or Saturday at 21:25 Beijing time.
 * start launches a loop in the owner's lifecycle scope that, once a second, computes the remaining
 * milliseconds, formats them and posts the text to the footer on the main looper. Calling start
 * again cancels the loop held in drawJob first, so only one loop from this object runs at a time.
 */
package com.example.zoushitu.util

import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object DltCountdownHelper {
    private val DRAW_DAYS = setOf(Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.SATURDAY)
    private const val STOP_HOUR = 21
    private const val STOP_MINUTE = 0

    private var drawJob: Job? = null
    private var stopJob: Job? = null

    /** 在 owner 的协程作用域里启动倒计时；footer 用于显示 */
    fun start(owner: LifecycleOwner, footer: TextView) {
        drawJob?.cancel()
        // Runs on a background dispatcher, so the text must be handed to the main thread, and the
        // loop ends when the owner's lifecycle scope is cancelled.
        drawJob = owner.lifecycleScope.launch(Dispatchers.Default) {
            while (isActive) {
                val ms = getDrawRemainMillis()
                val text = if (ms <= 0) "正在开奖中…" else "距离开奖还剩：${formatDuration(ms)}"
                footer.post { Handler(Looper.getMainLooper()).post { footer.text = text } }
                delay(1000)
            }
        }
    }

    internal fun getDrawRemainMillis(): Long {
        val tz = TimeZone.getTimeZone("Asia/Shanghai")
        val now = Calendar.getInstance(tz)
        // 开奖时间 21:25（北京时间）
        val target = Calendar.getInstance(tz).apply {
            set(Calendar.HOUR_OF_DAY, 21)
            set(Calendar.MINUTE, 25)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val todayIsDrawDay = now.get(Calendar.DAY_OF_WEEK) in DRAW_DAYS
        // Moves the target forward day by day to the next draw day; for example, Thursday advances
        // to Saturday, and Saturday at 22:00 advances to Monday.
        if (!todayIsDrawDay || now.after(target)) {
            target.add(Calendar.DAY_OF_MONTH, 1)
            while (target.get(Calendar.DAY_OF_WEEK) !in DRAW_DAYS) {
                target.add(Calendar.DAY_OF_MONTH, 1)
            }
        }
        // Clamped at zero, so the drawing message appears only when now equals 21:25:00.000
        // exactly.
        return max(0L, target.timeInMillis - now.timeInMillis)
    }

    internal fun formatDuration(ms: Long): String {
        // Truncates to whole seconds; for example, 90061000 ms gives 1天1小时1分1秒, and the day part
        // is left out when it is zero.
        var s = ms / 1000
        val d = s / 86400; s %= 86400
        val h = s / 3600; s %= 3600
        val m = s / 60; val sec = s % 60
        return if (d > 0) "${d}天${h}小时${m}分${sec}秒"
        else "${h}小时${m}分${sec}秒"
    }
}
