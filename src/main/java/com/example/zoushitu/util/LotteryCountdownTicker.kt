/*
 * Keeps a countdown TextView current: once a second it builds the text and colour for the given
 * lottery type and shows them, until the scope is cancelled.
 */
package com.example.zoushitu.util

import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.runLotteryCountdown(
    type: LotteryCountdownHelper.LotteryType,
    tvCountdown: TextView
) {
    while (isActive) {
        val (text, color) = LotteryCountdownHelper.buildCountdownState(type)
        // Android views may only be changed on the UI thread, so each update switches to
        // Dispatchers.Main.
        withContext(Dispatchers.Main) {
            tvCountdown.text = text
            tvCountdown.setTextColor(color)
            tvCountdown.rootView.invalidate()
        }
        delay(1000L)
    }
}
