/*
 * Sleeps until AutoRefreshHelper.millisUntilFallback2148() has passed, then calls onRefresh only
 * if refreshAfterDelay has not yet set the shared hasRefreshed flag.
 */
package com.example.zoushitu.util

import android.util.Log

import kotlin.jvm.internal.Ref

/**
 * 兜底刷新
 * 等到 21:48 检查，如果 21:45 没刷新则执行
 */
internal suspend fun refreshFallback(
    hasRefreshed: Ref.BooleanRef,
    type: AutoRefreshHelper.LotteryType,
    onRefresh: () -> Unit,
) {
    kotlinx.coroutines.delay(AutoRefreshHelper.millisUntilFallback2148())
    // If the 21:45 coroutine was cancelled before its delay ended, the flag is still false and
    // this fallback refreshes.
    if (!hasRefreshed.element) {
        Log.d("AutoRefreshHelper", "[${type.name}] ★ 21:48 兜底刷新")
        onRefresh()
    } else {
        Log.d("AutoRefreshHelper", "[${type.name}] 已在21:45刷新，跳过21:48")
    }
}
