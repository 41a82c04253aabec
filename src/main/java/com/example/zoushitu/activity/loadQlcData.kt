/*
 * Loads the QLC draw list for QLCActivity5, first from a per-cacheKey JSON file in app storage,
 * then from LotteryApi, and overwrites that file with the fresh list. The cached list and, when it
 * differs, the fresh one go through showData. showData sorts each list by issue, then renders it
 * or, if layout is not yet measured, stores it in pendingData and pendingRawData. A network error
 * is only reported when no cache was read.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.widget.Toast
import android.widget.ViewFlipper

import com.example.zoushitu.R
import com.example.zoushitu.data.QLCData
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.DeviceUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 缓存优先：先显示缓存，再请求网络、写缓存，数据变化时刷新显示

suspend fun QLCActivity5.loadQlcData(cacheKey: String) {
    val gson = Gson()

    // 1. 读缓存 → 有则立即显示
    val cached = withContext(Dispatchers.IO) {
        try {
            openFileInput("cache_${cacheKey}.json").bufferedReader().use {
                // TypeToken carries the QLCData element type so Gson builds QLCData objects; a
                // missing or unparsable file gives null.
                val type = TypeToken.getParameterized(List::class.java, QLCData::class.java).type
                gson.fromJson<List<QLCData>>(it.readText(), type)
            }
        } catch (e: Exception) { null }
    }
    if (cached != null) showData(cached)

    try {
        // 2. 读网络
        val fresh = withContext(Dispatchers.IO) {
            val deviceCode = DeviceUtil.getDeviceCode(this@loadQlcData)
            val response = LotteryApi.getQLCCompat(deviceCode, limit = 100)

            // 反射提取 banner 数据
            try {
                // imgs is read reflectively from the response; if it is absent or not a List,
                // bannerImgs is set to null.
                val field = response.javaClass.getDeclaredField("imgs")
                field.isAccessible = true
                val raw = field.get(response)
                bannerImgs = (raw as? List<String>)
            } catch (e: Exception) {
                bannerImgs = null
            }

            response.list
        }

        // 3. 写缓存
        withContext(Dispatchers.IO) {
            // If this write fails, the failure is ignored and fresh data is still shown.
            try {
                openFileOutput("cache_${cacheKey}.json", Context.MODE_PRIVATE)
                    .bufferedWriter().use { it.write(gson.toJson(fresh)) }
            } catch (e: Exception) { }
        }
        // This reload uses the bannerImgs just set, and it only runs in half screen mode after
        // layout is measured.
        if (isLayoutMeasured && displayConfig.screenMode == "half") findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { loadBannerImages(it) }

        // 4. 只有数据不同才重新显示
        if (fresh != cached) showData(fresh)
    } catch (e: Exception) {
        // Rethrowing lets coroutine cancellation work instead of treating it as a network failure.
        if (e is CancellationException) throw e
        if (cached == null) showNetworkError()
    }
}

private fun QLCActivity5.showData(raw: List<QLCData>) {
    // Issues that arrive as 3, 1, 2 are displayed as 1, 2, 3.
    val list = raw.map { it.toQLCItem() }.sortedWith(IssueComparator())
    if (list.isEmpty()) {
        hideLoading()
        Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
    } else {
        // 半屏模式下加载 banner 图片
        if (isLayoutMeasured && displayConfig.screenMode == "half") {
            val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
            // loadBannerImages runs here only while the flipper has no children.
            if (flipper != null && flipper.childCount == 0) {
                loadBannerImages(flipper)
            }
        }
        if (isLayoutMeasured) {
            setupDisplay(list)
            updateFooterInfo(raw)
        } else {
            // While the layout is unmeasured, both lists are kept for later display.
            pendingData    = list
            pendingRawData = raw
        }
        // 启动自动刷新
        AutoRefreshHelper.schedule(this@showData, AutoRefreshHelper.LotteryType.QLC) { loadData() }
    }
}

private fun QLCActivity5.showNetworkError() {
    hideLoading()
    Toast.makeText(this, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
}
