/*
 * Loads FC3D data cache first: a JSON file in app storage is read on the IO dispatcher and shown,
 * then the network list is fetched, written back to that file, and shown again only if it differs.
 * showItems converts and sorts the data, holds it in pendingData until the layout is measured, and
 * schedules the next automatic refresh.
 */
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
import java.io.InputStreamReader
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 加载数据
suspend fun FC3DStyle2Activity.loadDataWithCache(cacheKey: String) {
    val gson = Gson()

    // 1. 读取缓存并立即显示
    val cachedData = withContext(Dispatchers.IO) {
        try {
            // A missing or unparsable file lands in the catch and yields null, which later counts
            // as having no cache.
            openFileInput("cache_$cacheKey.json").use { fis ->
                InputStreamReader(fis, Charsets.UTF_8).buffered().use { reader ->
                    val text = reader.readText()
                    // Builds the List<FC3DData> type so Gson knows the element class at runtime.
                    val type = TypeToken.getParameterized(
                        List::class.java,
                        FC3DData::class.java
                    ).type
                    gson.fromJson<List<FC3DData>>(text, type)
                }
            }
        } catch (e: Exception) { null }
    }

    cachedData?.let { showItems(it) }  // 显示缓存数据（内部会判断布局是否测量完成）

    // 2. 从网络加载
    try {
        val networkList = withContext(Dispatchers.IO) {
            val deviceCode = DeviceUtil.getDeviceCode(this@loadDataWithCache)
            val resp = LotteryApi.getFC3DCompat(deviceCode, limit = 100)
            // 尝试提取横幅图片
            try {
                // Reads a declared field named imgs by reflection; if it is absent or not a list,
                // bannerImgs becomes null.
                val field = resp.javaClass.getDeclaredField("imgs")
                field.isAccessible = true
                bannerImgs = field.get(resp) as? List<String>
            } catch (e: Exception) {
                bannerImgs = null
            }
            resp.list
        }

        // 3. 保存缓存
        withContext(Dispatchers.IO) {
            // A write failure is only logged, so the network list is still shown.
            try {
                openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).use { fos ->
                    fos.bufferedWriter().use { it.write(gson.toJson(networkList)) }
                }
            } catch (e: Exception) {
                android.util.Log.w("FC3DStyleBActivity", "缓存写入失败", e)
            }
        }
        // Banners load here only in half screen mode once the layout is measured, after bannerImgs
        // has just been refreshed.
        if (isLayoutMeasured && displayConfig.screenMode == "half") {
            findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
        }

        // 4. 更新 UI（如果与缓存不同）
        if (networkList != cachedData) {
            showItems(networkList)
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so a cancelled coroutine is not treated as a network error.
        if (e is CancellationException) throw e
        // 网络数据加载失败（无网络、服务器错误等）
        if (cachedData == null) {
            // 缓存也为空，只能提示用户
            hideLoading()
            Toast.makeText(this, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
        }
        // 如果缓存有数据，静默失败，保持原样
    }
}

private fun FC3DStyle2Activity.showItems(data: List<FC3DData>) {
    // Sorted ascending by issue, so issues 3, 1, 2 become 1, 2, 3.
    val items = data.map { it.toFC3DItem() }.sortedBy { it.issue }

    if (items.isEmpty()) {
        hideLoading()
        Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
    } else {
        if (isLayoutMeasured && displayConfig.screenMode == "half") {
            // Loads banners only into a flipper that has no children yet.
            findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { flipper ->
                if (flipper.childCount == 0) loadBannerImages(flipper)
            }
        }

        if (isLayoutMeasured) {
            setupDisplay(items)
        } else {
            // Kept until the layout listener measures the view and passes it to setupDisplay.
            pendingData = items
        }
        updateFooterInfo(data)
        // Each nonempty show schedules another refresh that calls loadData.
        AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.FC3D) {
            loadData()
        }
    }
}
