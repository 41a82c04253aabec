package com.example.zoushitu.activity

import android.content.Context
import android.widget.Toast
import android.widget.ViewFlipper
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.FC3DData
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.DeviceUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cached data appears first; an error toast shows only when nothing cached was shown.
 */
suspend fun FC3DStyle3Activity.loadWithCache(cacheKey: String) {
    val gson = Gson()

    // Cached data is shown first and replaced by fresh data when it differs
    val cached = withContext(Dispatchers.IO) {
        readCache(cacheKey, gson)
    }
    if (cached != null) showList(cached)

    try {
        val fresh = withContext(Dispatchers.IO) { fetchFresh() }
        // The cache is written before display, so a failed write skips showing fresh data and is
        // handled as a network error.
        withContext(Dispatchers.IO) { writeCache(cacheKey, gson, fresh) }
        // Skips a second redraw when the fetched list equals the cached one.
        if (fresh != cached) showList(fresh)
    } catch (e: Exception) {
        if (cached == null) {
            hideLoading()
            Toast.makeText(this, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
        }
    }
}

private fun FC3DStyle3Activity.readCache(cacheKey: String, gson: Gson): List<FC3DData>? {
    return try {
        // A missing file or bad JSON returns null and counts as no cache.
        val json = openFileInput("cache_${cacheKey}.json").bufferedReader().use { it.readText() }
        val listType = TypeToken.getParameterized(List::class.java, FC3DData::class.java).type
        gson.fromJson<List<FC3DData>>(json, listType)
    } catch (e: Exception) {
        null
    }
}

private fun FC3DStyle3Activity.writeCache(cacheKey: String, gson: Gson, list: List<FC3DData>) {
    openFileOutput("cache_${cacheKey}.json", Context.MODE_PRIVATE).bufferedWriter().use {
        it.write(gson.toJson(list))
    }
}

private suspend fun FC3DStyle3Activity.fetchFresh(): List<FC3DData> {
    val deviceCode = DeviceUtil.getDeviceCode(this)
    val response = LotteryApi.getFC3DCompat(deviceCode, count = 100)
    // The banner images are read from the response's "imgs" field by reflection
    this.bannerImgs = try {
        val field = response.javaClass.getDeclaredField("imgs")
        field.isAccessible = true
        field.get(response) as? List<*>
    } catch (e: Exception) {
        // Any reflection failure leaves bannerImgs null instead of failing the fetch.
        null
    }
    return response.list
}

private fun FC3DStyle3Activity.showList(list: List<FC3DData>) {
    // Items are always shown in ascending issue order, whatever order the response used.
    val items = list.map { it.toFC3DItem() }.sortedBy { it.issue }
    if (items.isEmpty()) {
        hideLoading()
        Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
        return
    }
    if (isLayoutMeasured && displayConfig.screenMode == "half") {
        val container = findViewById<ViewFlipper?>(R.id.bannerFlipper)
        if (container != null && container.childCount == 0) {
            loadBannerImages(container)
        }
    }
    if (isLayoutMeasured) {
        setupDisplay(items)
    } else {
        // Before the first measurement, items wait here; ContentLayoutListener displays them once
        // sizes are known.
        pendingData = items
    }
    updateFooterInfo(list)
    // This runs on every shown list, so it can run for both cached and fresh data.
    AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.FC3D) { loadData() }
}
