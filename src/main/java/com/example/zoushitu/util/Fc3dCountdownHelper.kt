/*
 * Shows a per-second countdown to the daily 20:30 Beijing-time sales stop. start first calls stop,
 * then posts a self-rescheduling runnable on the main looper that writes buildCountdownText into
 * the view, and stop removes it. Only one runnable is held, so a second start takes over from the
 * first view.
 */
package com.example.zoushitu.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import java.util.Calendar
import java.util.TimeZone

object Fc3dCountdownHelper {

    private const val STOP_HOUR = 20
    private const val STOP_MINUTE = 30
    private val handler = Handler(Looper.getMainLooper())
    private var runnable: Runnable? = null

    fun start(context: Context, textView: TextView) {
        stop() // 防止重复
        runnable = object : Runnable {
            override fun run() {
                textView.text = buildCountdownText()
                // Reposting itself keeps the refresh going until stop removes the callback.
                handler.postDelayed(this, 1000) // 每秒刷新
            }
        }
        handler.post(runnable!!)
    }

    fun stop() {
        runnable?.let { handler.removeCallbacks(it) }
        runnable = null
    }

    internal fun buildCountdownText(): String {
        // Any exception produces the placeholder text instead of propagating.
        return try {
            val now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))
            val stopTime = (now.clone() as Calendar).apply {
                set(Calendar.HOUR_OF_DAY, STOP_HOUR)
                set(Calendar.MINUTE, STOP_MINUTE)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            // Exactly at 20:30 the target also moves to tomorrow, so diff is never negative and is
            // at most 24 hours.
            if (now.timeInMillis >= stopTime.timeInMillis) {
                // 如果已过今天 20:30，则目标改为明天 20:30
                stopTime.add(Calendar.DAY_OF_YEAR, 1)
            }

            val diff = stopTime.timeInMillis - now.timeInMillis
            // For example, a diff of 3723000 ms gives 01时02分03秒.
            val h = (diff / 3600000) % 24
            val m = (diff / 60000) % 60
            val s = (diff / 1000) % 60
            // Because diff is at most 24 hours, d is above zero only when diff is exactly 24
            // hours.
            val d = diff / (24 * 3600000)

            if (d > 0) {
                String.format("离停售还剩：%d天%02d时%02d分%02d秒", d, h, m, s)
            } else {
                String.format("离停售还剩：%02d时%02d分%02d秒", h, m, s)
            }
        } catch (e: Exception) {
            "离停售还剩：--"
        }
    }
}
