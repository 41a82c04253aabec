/*
 * Shares hasRefreshed with refreshFallback, which reads it after its own delay. The flag is set
 * before onRefresh, so the fallback skips even if onRefresh throws.
 */
package com.example.zoushitu.util

import android.util.Log

import kotlin.jvm.internal.Ref

/**
 * 等待 delayMs 后执行 21:45 正常刷新
 * 触发后立即设置标记，阻止兜底定时器重复执行
 */
internal suspend fun refreshAfterDelay(
    delayMs: Long,
    hasRefreshed: Ref.BooleanRef,
    type: AutoRefreshHelper.LotteryType,
    onRefresh: () -> Unit,
) {
    kotlinx.coroutines.delay(delayMs)
    
    // 立即标记，阻止兜底定时器重复执行
    hasRefreshed.element = true
    
    Log.d("AutoRefreshHelper", "[${type.name}] ★ 21:45 正常刷新")
    onRefresh()
}
