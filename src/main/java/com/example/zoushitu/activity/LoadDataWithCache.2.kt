/*
 * Reads a cached JSON list of QLCData from app-private storage and shows it, then fetches up to
 * 100 fresh records on the IO dispatcher. It rewrites the cache and redraws only when the fresh
 * list differs from the cached one. Display goes through setupDisplay and updateFooterInfo when
 * isLayoutMeasured is true. Otherwise the sorted items and the raw list are parked in pendingData
 * and pendingRawData. Each shown non-empty list reschedules AutoRefreshHelper to call loadData
 * again, and the same cacheKey names both the file read and the file written.
 */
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

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 缓存优先加载：
 * 1. 先读取本地缓存，立即显示
 * 2. 后台发起 API 请求刷新数据
 * 3. 请求成功后更新缓存，数据有变化时刷新 UI
 */
internal suspend fun QLCActivity6.loadDataWithCache(cacheKey: String) {
    val gson = Gson()

    // 1. 先读取缓存
    val cachedData = withContext(Dispatchers.IO) {
        // A missing file, unreadable JSON or any other exception yields null, which the later
        // steps treat as having no cache.
        try {
            val json = openFileInput("cache_$cacheKey.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
            val type = TypeToken.getParameterized(List::class.java, QLCData::class.java).type
            gson.fromJson<List<QLCData>>(json, type)
        } catch (e: Exception) {
            null
        }
    }

    // 2. 如果有缓存，立即显示
    if (cachedData != null) {
        // Items are sorted ascending by issue before display. An empty cached list hides loading
        // and shows a toast, but the network fetch below still runs.
        val items = cachedData.map { it.toQLCItem() }.sortedWith(IssueComparator())
        if (items.isEmpty()) {
            hideLoading()
            Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
        } else {
            // 半屏模式下初始化轮播图
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                // Banner images are loaded here only while the flipper has no children yet.
                if (findViewById<ViewFlipper>(R.id.bannerFlipper)?.childCount == 0) {
                    loadBannerImages(findViewById(R.id.bannerFlipper))
                }
            }
            if (isLayoutMeasured) {
                setupDisplay(items)
                updateFooterInfo(cachedData)
            } else {
                pendingData = items
                pendingRawData = cachedData
            }
            AutoRefreshHelper.schedule(this@loadDataWithCache, AutoRefreshHelper.LotteryType.QLC) { loadData() }
        }
    }

    // 3. 后台更新数据（后台请求，不阻塞 UI）
    try {
        val freshData = withContext(Dispatchers.IO) {
            val deviceId = DeviceUtil.getDeviceCode(this@loadDataWithCache)
            val response = LotteryApi.getQLCCompat(deviceId, limit = 100)
            try {
                // The banner list is read by reflection from a field named imgs. A missing field,
                // or a value that is not a list, leaves bannerImgs null.
                val f = response::class.java.getDeclaredField("imgs"); f.isAccessible = true
                bannerImgs = f.get(response) as? List<String>
            } catch (e: Exception) { bannerImgs = null }
            response.list
        }
        // 更新缓存
        withContext(Dispatchers.IO) {
            try {
                openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).bufferedWriter(Charsets.UTF_8).use { it.write(gson.toJson(freshData)) }
            } catch (e: Exception) {
                // A failed cache write does not prevent the fresh data from being shown.
            }
        }
        if (isLayoutMeasured && displayConfig.screenMode == "half") findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
        // 如果新数据与旧数据不同，刷新 UI
        if (freshData != cachedData) {
            val freshItems = freshData.map { it.toQLCItem() }.sortedWith(IssueComparator())
            if (freshItems.isEmpty()) {
                hideLoading()
                Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
                return
            }
            if (isLayoutMeasured) {
                setupDisplay(freshItems)
                updateFooterInfo(freshData)
            } else {
                pendingData = freshItems
                pendingRawData = freshData
            }
            AutoRefreshHelper.schedule(this@loadDataWithCache, AutoRefreshHelper.LotteryType.QLC) { loadData() }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // 网络错误时如果已有缓存则不额外提示
        if (cachedData == null) {
            hideLoading()
            Toast.makeText(this, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
        }
    }
}
