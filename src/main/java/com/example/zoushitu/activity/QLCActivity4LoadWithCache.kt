package com.example.zoushitu.activity

import android.content.Context
import android.widget.Toast
import android.widget.ViewFlipper
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.QLCData
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.DeviceUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows cached data at once, then fetches and rewrites the cache. Errors are reported only when
 * there was no cache.
 */
suspend fun QLCActivity4.loadWithCache(cacheKey: String) {
    val gson = Gson()

    fun show(raw: List<QLCData>) {
        val items = raw.map { it.toQLCItem() }.sortedWith(IssueComparator())
        if (items.isEmpty()) { hideLoading(); Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show(); return }
        if (isLayoutMeasured && displayConfig.screenMode == "half") {
            val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
            // Banners load once, only in half mode; a filled flipper is kept.
            if (flipper != null && flipper.childCount == 0) {
                loadBannerImages(flipper)
            }
        }
        // Before measurement, data waits for ContentLayoutListener to render it.
        if (isLayoutMeasured) { setupDisplay(items); updateFooterInfo(raw) }
        else { pendingData = items; pendingRawData = raw }
        AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.QLC) { loadData() }
    }

    // 读缓存
    val cached = withContext(Dispatchers.IO) {
        // Any read or parse failure counts as having no cache.
        try {
            val json = openFileInput("cache_$cacheKey.json").bufferedReader().readText()
            gson.fromJson<List<QLCData>>(json, TypeToken.getParameterized(List::class.java, QLCData::class.java).type)
        } catch (e: Exception) { null }
    }
    cached?.let { show(it) }

    // 拉网络
    try {
        val raw = withContext(Dispatchers.IO) {
            val deviceCode = DeviceUtil.getDeviceCode(this@loadWithCache)
            LotteryApi.getQLCCompat(deviceCode, limit = 100).also { resp ->
                try {
                    // Reads the imgs field by reflection; any failure clears bannerImgs.
                    val imgsField = resp.javaClass.getDeclaredField("imgs")
                    imgsField.isAccessible = true
                    bannerImgs = imgsField.get(resp) as? List<String>
                } catch (e: Exception) {
                    bannerImgs = null
                }
            }.list
        }
        withContext(Dispatchers.IO) {
            openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).bufferedWriter().use { it.write(gson.toJson(raw)) }
        }
        // Identical network data skips a second render.
        if (raw != cached) show(raw!!)
    } catch (e: Exception) {
        if (cached == null) { hideLoading(); Toast.makeText(this, "网络错误，请检查连接", Toast.LENGTH_LONG).show() }
    }
}
