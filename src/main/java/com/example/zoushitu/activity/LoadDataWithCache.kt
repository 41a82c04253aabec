package com.example.zoushitu.activity

import android.content.Context
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.lifecycle.lifecycleScope

import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.QLCData
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.DeviceUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the cached list at once, then fetches up to 100 records, rewrites the cache and redraws
 * only if the result differs.
 */
suspend fun QLCActivity.loadDataWithCache(cacheKey: String) {
        val gson = Gson()

        // 1. 先从缓存加载，立即显示（不显示加载状态）
        val cachedData = withContext(Dispatchers.IO) {
            try {
                val jsonString = openFileInput("cache_$cacheKey.json").bufferedReader().use { it.readText() }
                val type = TypeToken.getParameterized(List::class.java, QLCData::class.java).type
                gson.fromJson<List<QLCData>>(jsonString, type)
            } catch (e: Exception) {
                null
            }
        }

        cachedData?.let { apiList ->
            val filteredData = apiList.map { it.toQLCItem() }.sortedBy { it.issue }
            if (filteredData.isEmpty()) {
                hideLoading()
                Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
            } else {
                // Until the content layout has a size, data is parked for LayoutMeasureListener to
                // draw.
                if (isLayoutMeasured) {
                    if (displayConfig.screenMode == "half") {
                        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                        if (bannerFlipper != null && bannerFlipper.childCount == 0) {
                            loadBannerImages(bannerFlipper)
                        }
                    }
                    setupDisplay(filteredData)
                    updateFooterInfo(apiList)
                } else {
                    pendingData = filteredData
                    pendingRawData = apiList
                }
                // 调度下一次刷新，销毁后不再回调
                AutoRefreshHelper.schedule(this@loadDataWithCache, AutoRefreshHelper.LotteryType.QLC) {
                    // The callback can fire after the activity has gone, so the reload is skipped
                    // then.
                    if (isFinishing || isDestroyed) return@schedule
                    lifecycleScope.launch {
                        loadDataWithCache(cacheKey)
                    }
                }
            }
        }

        // 2. 获取最新数据
        try {
            val newData = withContext(Dispatchers.IO) {
                val deviceCode = DeviceUtil.getDeviceCode(this@loadDataWithCache)
                val response = LotteryApi.getQLCCompat(deviceCode = deviceCode, limit = 100)
                // 更新轮播图
                try {
                    // Any failure reading imgs clears the banners instead of failing the whole
                    // fetch.
                    val imgsField = response.javaClass.getDeclaredField("imgs")
                    imgsField.isAccessible = true
                    bannerImgs = imgsField.get(response) as? List<String>
                } catch (e: Exception) {
                    bannerImgs = null
                }
                response.list
            }
            // 更新缓存
            withContext(Dispatchers.IO) {
                // The cache is rewritten on every successful fetch, even when unchanged.
                openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).use { stream ->
                    stream.bufferedWriter().use { writer ->
                        writer.write(gson.toJson(newData))
                    }
                }
            }

            // 3. 只在数据有变化时更新UI
            if (cachedData != newData) {
                val filteredData = newData.map { it.toQLCItem() }.sortedBy { it.issue }
                if (filteredData.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    if (isLayoutMeasured) {
                        if (displayConfig.screenMode == "half") {
                            val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                            if (bannerFlipper != null && bannerFlipper.childCount == 0) {
                                loadBannerImages(bannerFlipper)
                            }
                        }
                        setupDisplay(filteredData)
                        updateFooterInfo(newData)
                    } else {
                        pendingData = filteredData
                        pendingRawData = newData
                    }
                    // 调度下一次刷新，销毁后不再回调
                    AutoRefreshHelper.schedule(this@loadDataWithCache, AutoRefreshHelper.LotteryType.QLC) {
                        if (isFinishing || isDestroyed) return@schedule
                        lifecycleScope.launch {
                            loadDataWithCache(cacheKey)
                        }
                    }
                }
            }

        } catch (e: Exception) {
            // 如果网络请求失败且没有缓存数据，显示错误
            if (cachedData == null) {
                hideLoading()
                Toast.makeText(this, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
            }
        }
    }
