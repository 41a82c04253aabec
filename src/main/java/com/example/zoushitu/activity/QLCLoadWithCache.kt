/*
 * Shows QLC draw data from a private JSON cache file first, then fetches up to 100 fresh records
 * from the API. It rewrites the cache and redraws only when the fresh list differs from the cached
 * one. Reading, fetching and writing run on Dispatchers.IO, while display calls run in the
 * caller's coroutine context. If the activity's layout is not measured yet, results are stored in
 * pendingData and pendingRawData instead of shown. Each shown non-empty result reschedules
 * auto-refresh with a QLCRefreshCallback, which calls activity.loadData again.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.widget.Toast
import android.widget.ViewFlipper
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.QLCData
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.DeviceUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class QLCLoadWithCache(private val inlineActivity: BaseLotteryActivity, private val cacheKey: String, private val activity: QLCActivity2) {
    suspend fun load() {
        val gson = Gson()
        // 读取缓存
        val cachedData = withContext(Dispatchers.IO) {
            try {
                // TypeToken supplies the full List<QLCData> type, since the generic element type
                // is erased at runtime. A missing file or bad JSON lands in the catch and yields
                // null, which later code treats as "no cache".
                gson.fromJson<List<QLCData>>(inlineActivity.openFileInput("cache_$cacheKey.json").bufferedReader().use { it.readText() }, TypeToken.getParameterized(List::class.java, QLCData::class.java).type)
            } catch (_: Exception) { null }
        }
        if (cachedData != null) {
            // 先展示本地缓存数据
            val qlcData = cachedData.map { it.toQLCItem() }.sortedBy { it.issue }
            // A cached "[]" ends here with a toast and no auto-refresh scheduled; the network
            // fetch below still runs.
            if (qlcData.isEmpty()) {
                activity.hideLoading()
                Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show()
            } else {
                // 半屏模式下，轮播图还没有内容时加载
                if (activity.isLayoutMeasured && activity.displayConfig.screenMode == "half") {
                    val flipper = activity.findViewById<ViewFlipper>(R.id.bannerFlipper)
                    // The banner is filled only while the flipper is still empty, so cached data
                    // does not reload existing images.
                    if (flipper != null && flipper.childCount == 0) activity.loadBannerImages(flipper)
                }
                if (activity.isLayoutMeasured) {
                    activity.setupDisplay(qlcData)
                    activity.updateFooterInfo(cachedData)
                }
                else {
                    // 视图未测量时，先排队，测量后再展示
                    activity.pendingData = qlcData
                    activity.pendingRawData = cachedData
                }
                // 启动自适应刷新
                AutoRefreshHelper.schedule(activity, AutoRefreshHelper.LotteryType.QLC, QLCRefreshCallback(activity))
            }
        }
        try {
            val fresh = withContext(Dispatchers.IO) {
                val deviceCode = DeviceUtil.getDeviceCode(activity)
                // The response's imgs field is read by reflection; any failure sets bannerImgs to
                // null and does not stop the fetch.
                LotteryApi.getQLCCompat(deviceCode, limit = 100).also { resp ->
                    try { resp.javaClass.getDeclaredField("imgs").apply { isAccessible = true }.let { activity.bannerImgs = it.get(resp) as? List<String> } } catch (_: Exception) { activity.bannerImgs = null }
                }.list
            }
            // 写入缓存
            withContext(Dispatchers.IO) {
                try {
                    // MODE_PRIVATE replaces the whole file; a failed write is ignored and display
                    // continues with the fresh data.
                    inlineActivity.openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).bufferedWriter().use { writer -> writer.write(gson.toJson(fresh)) }
                } catch (_: Exception) { }
            }
            // Unlike the cache branch, this reloads the banner unconditionally, because bannerImgs
            // has just been replaced.
            if (activity.isLayoutMeasured && activity.displayConfig.screenMode == "half") activity.findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { activity.loadBannerImages(it) }
            // 数据有变化才刷新
            if (fresh != cachedData) {
                // On a first run cachedData is null, so fresh always differs and is shown here.
                val qlcData = fresh.map { it.toQLCItem() }.sortedBy { it.issue }
                if (qlcData.isEmpty()) {
                    activity.hideLoading()
                    Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    if (activity.isLayoutMeasured) {
                        activity.setupDisplay(qlcData)
                        activity.updateFooterInfo(fresh)
                    }
                    else {
                        activity.pendingData = qlcData
                        activity.pendingRawData = fresh
                    }
                    // 重新调度自适应刷新
                    AutoRefreshHelper.schedule(activity, AutoRefreshHelper.LotteryType.QLC, QLCRefreshCallback(activity))
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops instead of being treated as a
            // network error.
            if (e is CancellationException) throw e
            // 仅当缓存也没有数据时才提示错误
            if (cachedData == null) {
                activity.hideLoading()
                Toast.makeText(activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
            }
            // 有缓存数据时静默失败
        }
    }
}

/** The refresh callback QLCLoadWithCache schedules: reloads the page. */
internal class QLCRefreshCallback(private val activity: QLCActivity2) : () -> Unit {
    override fun invoke() = activity.loadData()
}
