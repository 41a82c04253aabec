/*
 * Suspends for delayMs, then calls onRefresh once. timeStr is used only in the log line.
 */
package com.example.zoushitu.util

import android.util.Log

/**
 * 等待 delayMs 后触发一次赛事刷新
 */
internal suspend fun refreshOnMatchTimes(
    delayMs: Long,
    timeStr: String,
    onRefresh: () -> Unit,
) {
    kotlinx.coroutines.delay(delayMs)
    Log.d("AutoRefreshHelper", "[Sport] ★ 触发赛事自动刷新（场次: $timeStr）")
    onRefresh()
}
