/*
 * Keeps a TextView showing the current date and time. It reformats the text on a coroutine in the
 * owner's lifecycle scope, so updates stop once that scope is cancelled.
 */
package com.example.zoushitu.util

import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object ClockTextHelper {

    /**
     * 启动按间隔（默认每秒）更新 TextView 的时钟
     */
    fun start(
        owner: LifecycleOwner,
        tvDate: TextView,
        pattern : String = "M月d日 E H:mm",
        intervalMs: Long = 1_000L
    ): Job {
        // The formatter is built once and reused on every tick, and Locale.CHINA sets the weekday
        // names that E renders.
        val fmt = SimpleDateFormat(pattern, Locale.CHINA)
        return owner.lifecycleScope.launch {
            while (isActive) {
                tvDate.text = fmt.format(Calendar.getInstance().time)
                delay(intervalMs)
            }
        }
    }
}
