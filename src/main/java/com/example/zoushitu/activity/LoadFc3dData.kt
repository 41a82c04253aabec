package com.example.zoushitu.activity

import android.content.Context
import android.widget.Toast
import android.widget.ViewFlipper

import com.example.zoushitu.BaseLotteryActivity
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
 * Shows cached data first, then fetches 100 issues, rewrites the cache and redraws only if the
 * fetched list differs.
 */
internal suspend fun FC3DStyle4Activity.loadFc3dData(
    baseActivity: BaseLotteryActivity,
    cacheKey: String,
    activity: FC3DStyle4Activity
) {
    val gson = Gson()

    // Any read or parse failure, including a missing cache file, yields null so the network path
    // still runs.
    val cachedData = withContext(Dispatchers.IO) {
        try {
            val cacheFile = "cache_$cacheKey.json"
            val text = baseActivity.openFileInput(cacheFile).bufferedReader().readText()
            val type = TypeToken.getParameterized(List::class.java, FC3DData::class.java).type
            gson.fromJson<List<FC3DData>>(text, type)
        } catch (e: Exception) {
            null
        }
    }

    if (cachedData != null) {
        val dataList = cachedData.map { it.toFC3DItem() }.sortedBy { it.issue }
        if (dataList.isEmpty()) {
            activity.hideLoading()
            Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show()
        } else {
            if (activity.isLayoutMeasured && activity.displayConfig.screenMode == "half") {
                val flipper = activity.findViewById<ViewFlipper>(R.id.bannerFlipper)
                // Banners load only once; a flipper that already has children is left alone.
                if (flipper != null && flipper.childCount == 0) {
                    activity.loadBannerImages(flipper)
                }
            }

            // Before the first measure the list is parked in pendingData, and
            // LayoutMeasureListener draws it once sizes are known.
            if (activity.isLayoutMeasured) {
                activity.setupDisplay(dataList)
            } else {
                activity.pendingData = dataList
            }
            activity.updateFooterInfo(cachedData)
            AutoRefreshHelper.schedule(activity, AutoRefreshHelper.LotteryType.FC3D, RefreshFc3dAction(activity))
        }
    }

    try {
        val apiData = withContext(Dispatchers.IO) {
            val response = LotteryApi.getFC3DCompat(
                DeviceUtil.getDeviceCode(activity),
                issueCount = 100
            )
            try {
                // imgs is read by reflection; any failure clears bannerImgs instead of aborting
                // the fetch.
                val field = response.javaClass.getDeclaredField("imgs")
                field.isAccessible = true
                activity.bannerImgs = field.get(response) as? List<*>
            } catch (e: Exception) {
                activity.bannerImgs = null
            }
            response.list
        }

        // The cache is rewritten even when the response matches it.
        withContext(Dispatchers.IO) {
            baseActivity.openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE)
                .bufferedWriter().use { it.write(gson.toJson(apiData)) }
        }

        // An equal response skips a second redraw, footer update and refresh scheduling.
        if (apiData != cachedData) {
            val dataList = apiData.map { it.toFC3DItem() }.sortedBy { it.issue }
            if (dataList.isEmpty()) {
                activity.hideLoading()
                Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show()
            } else {
                if (activity.isLayoutMeasured && activity.displayConfig.screenMode == "half") {
                    val flipper = activity.findViewById<ViewFlipper>(R.id.bannerFlipper)
                    if (flipper != null && flipper.childCount == 0) {
                        activity.loadBannerImages(flipper)
                    }
                }

                if (activity.isLayoutMeasured) {
                    activity.setupDisplay(dataList)
                } else {
                    activity.pendingData = dataList
                }
                activity.updateFooterInfo(apiData)
                AutoRefreshHelper.schedule(activity, AutoRefreshHelper.LotteryType.FC3D, RefreshFc3dAction(activity))
            }
        }
    } catch (e: Exception) {
        // Errors are shown only when nothing came from cache.
        if (cachedData == null) {
            activity.hideLoading()
            Toast.makeText(activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
        }
    }
}
