package com.example.zoushitu.activity

import android.content.Context
import android.widget.Toast
import android.widget.ViewFlipper
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.data.QxcData
import com.example.zoushitu.util.AutoRefreshHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows cached data first, then fetches fresh data, overwrites the cache and redisplays only if it
 * differs.
 */
suspend fun QxcStyle4Activity.loadWithCache(activity: BaseLotteryActivity, cacheFile: String) {
    val gson = Gson()
    // A missing file, read error or parse failure all yield null, so a corrupt cache behaves like
    // no cache.
    val cached = withContext(Dispatchers.IO) {
        // 直接读取缓存文件
        val list = try {
            val file = File(activity.filesDir, "cache_$cacheFile.json")
            if (file.exists()) {
                val json = file.readText()
                val type = object : TypeToken<List<QxcData>>() {}.type
                gson.fromJson<List<QxcData>>(json, type)
            } else null
        } catch (e: Exception) { null }
        list
    }
    if (cached != null) {
        // Rows are displayed in ascending issueNo order.
        val sortedCached = cached.sortedWith(compareBy { it.issueNo })
        if (sortedCached.isEmpty()) {
            hideLoading()
            Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
        } else {
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                if (flipper?.childCount == 0) loadBannerImages(flipper)
            }
            // Before measurement, data is parked in pendingData for the layout listener.
            if (isLayoutMeasured) setupDisplay(sortedCached)
            else pendingData = sortedCached
            AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.QXC) { loadData() }
        }
    }
    try {
        val list = withContext(Dispatchers.IO) { fetchFresh(activity) }
        // The cache is rewritten after every successful fetch, even when unchanged.
        withContext(Dispatchers.IO) {
            // 直接写入缓存文件
            val writer = BufferedWriter(
                OutputStreamWriter(
                    activity.openFileOutput("cache_$cacheFile.json", Context.MODE_PRIVATE),
                    Charsets.UTF_8
                )
            )
            writer.use { it.write(gson.toJson(list)) }
        }
        // Compares the unsorted lists, so identical fresh data causes no second redraw.
        if (list != cached) {
            val sortedList = list.sortedWith(compareBy { it.issueNo })
            if (sortedList.isEmpty()) {
                hideLoading()
                Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
            } else {
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                    if (flipper?.childCount == 0) loadBannerImages(flipper)
                }
                if (isLayoutMeasured) setupDisplay(sortedList)
                else pendingData = sortedList
                AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.QXC) { loadData() }
            }
        }
    } catch (e: Exception) {
        // The error is shown only when no cache was displayed; with cached data a failed fetch
        // stays silent.
        if (cached == null) {
            hideLoading()
            Toast.makeText(this, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
        }
    }
}
