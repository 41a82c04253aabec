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

// Shows cached data first, then fetches fresh data, stores it in the cache and shows it if it changed.
private suspend fun loadFc3dWithCache(baseActivity: BaseLotteryActivity, cacheKey: String, activity: FC3DActivity) {
    val gson = Gson()

    // A missing cache file or unparsable JSON yields null, treated as no cache.
    val cachedNewestFirst = withContext(Dispatchers.IO) {
        try {
            val json = baseActivity.openFileInput("cache_$cacheKey.json").bufferedReader().readText()
            val type = TypeToken.getParameterized(List::class.java, FC3DData::class.java).type
            gson.fromJson<List<FC3DData>>(json, type)
        } catch (e: Exception) { null }
    }
    if (cachedNewestFirst != null) {
        // Items are shown in ascending issue order, whatever order the cache holds.
        val data = cachedNewestFirst.map { it.toFC3DItem() }.sortedBy { it.issue }
        if (data.isEmpty()) { activity.hideLoading(); Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show() }
        else {
            if (activity.isLayoutMeasured && activity.displayConfig.screenMode == "half") {
                val flipper = activity.findViewById<ViewFlipper>(R.id.bannerFlipper)
                // Banners are loaded only into an empty flipper, so reruns add none.
                if (flipper != null && flipper.childCount == 0) activity.loadBannerImages(flipper)
            }
            // Before measurement, data waits in pendingData for the layout listener to display.
            if (activity.isLayoutMeasured) { activity.setupDisplay(data) } else { activity.pendingData = data }
            activity.updateFooterInfo(cachedNewestFirst)
            AutoRefreshHelper.schedule(activity, AutoRefreshHelper.LotteryType.FC3D, activity.fc3dRefreshAction())
        }
    }

    try {

        val newList = withContext(Dispatchers.IO) {
            val deviceCode = DeviceUtil.getDeviceCode(activity)
            val response = LotteryApi.getFC3DCompat(deviceCode, speedrule = 100)

            // The banner images field is read reflectively since the response type may not expose it
            try {
                val imgsField = response::class.java.getDeclaredField("imgs")
                imgsField.isAccessible = true
                // Any reflection failure clears bannerImgs rather than keeping stale images.
                activity.bannerImgs = imgsField.get(response) as? List<*>
            } catch (_: Exception) { activity.bannerImgs = null }

            response.list
        }
        // The cache is rewritten with the fresh list even when it is unchanged.
        withContext(Dispatchers.IO) {
            baseActivity.openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).use {
                it.write(gson.toJson(newList).toByteArray())
            }
        }
        // Compared with ==, so an equal fresh list leaves the cached display untouched.
        if (newList != cachedNewestFirst) {
            val data = newList.map { it.toFC3DItem() }.sortedBy { it.issue }
            if (data.isEmpty()) { activity.hideLoading(); Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show() }
            else {
                if (activity.isLayoutMeasured && activity.displayConfig.screenMode == "half") {
                    val flipper = activity.findViewById<ViewFlipper>(R.id.bannerFlipper)
                    if (flipper != null && flipper.childCount == 0) activity.loadBannerImages(flipper)
                }
                if (activity.isLayoutMeasured) { activity.setupDisplay(data) } else { activity.pendingData = data }
                activity.updateFooterInfo(newList)
                AutoRefreshHelper.schedule(activity, AutoRefreshHelper.LotteryType.FC3D, activity.fc3dRefreshAction())
            }
        }
    } catch (e: Exception) {
        // The error is shown only when nothing came from the cache; otherwise the cached view
        // stays.
        if (cachedNewestFirst == null) { activity.hideLoading(); Toast.makeText(activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show() }
    }
}
