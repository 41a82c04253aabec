package com.example.zoushitu.activity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows cached data first, then the network result, which replaces the display only when it
 * differs from the cache.
 */
class Pl5Activity5LoadDataWithCache(
    private val activity: com.example.zoushitu.BaseLotteryActivity,
    private val cacheKey: String,
    private val pl5Activity: Pl5Activity5
) {
    suspend fun run() {
        val gson = com.google.gson.Gson()

        // === Phase 1: Update from Cache (Fast Refresh) ===
        val cachedData = withContext(Dispatchers.IO) {
            loadWithCacheStep1(activity, cacheKey, gson)
        }

        if (cachedData != null) {
            val sorted = cachedData.sortedWith(com.example.zoushitu.activity.PlDataIssueNoComparator())
            // An empty list only hides loading; no auto-refresh is scheduled.
            if (sorted.isEmpty()) {
                pl5Activity.hideLoading()
            } else {
                if (pl5Activity.isLayoutMeasured && pl5Activity.displayConfig.screenMode == "half") {
                    val flipper = pl5Activity.findViewById<android.widget.ViewFlipper>(com.example.zoushitu.R.id.bannerFlipper)
                    // An empty flipper means the banners are not loaded yet, so they load only
                    // once.
                    if (flipper != null && flipper.childCount == 0) pl5Activity.loadBannerImages(flipper)
                }
                // Before the layout is measured, data waits in pendingData until the layout
                // listener shows it.
                if (pl5Activity.isLayoutMeasured) pl5Activity.setupDisplay(sorted) else pl5Activity.pendingData = sorted
                com.example.zoushitu.util.AutoRefreshHelper.schedule(pl5Activity, com.example.zoushitu.util.AutoRefreshHelper.LotteryType.PL, loadData2Action(pl5Activity))
            }
        }

        // === Phase 2: Fetch Latest from Network (Background Update) ===
        try {
            val finalData = withContext(Dispatchers.IO) {
                loadWithCacheStep2(pl5Activity)
            }

            // Save updated data to cache
            withContext(Dispatchers.IO) {
                // A save that throws skips the UI update below, since both run in the same try.
                loadWithCacheStep3(activity, cacheKey, gson, finalData)
            }

            // Only update UI if the fetched data differs from the cached data
            if (finalData != cachedData) {
                val newSorted = finalData.sortedWith(com.example.zoushitu.activity.PlDataIssueNoComparator())
                if (newSorted.isEmpty()) {
                    pl5Activity.hideLoading()
                } else {
                    if (pl5Activity.isLayoutMeasured && pl5Activity.displayConfig.screenMode == "half") {
                        val flipper = pl5Activity.findViewById<android.widget.ViewFlipper>(com.example.zoushitu.R.id.bannerFlipper)
                        if (flipper != null && flipper.childCount == 0) pl5Activity.loadBannerImages(flipper)
                    }
                    if (pl5Activity.isLayoutMeasured) pl5Activity.setupDisplay(newSorted) else pl5Activity.pendingData = newSorted
                    com.example.zoushitu.util.AutoRefreshHelper.schedule(pl5Activity, com.example.zoushitu.util.AutoRefreshHelper.LotteryType.PL, loadData2Action(pl5Activity))
                }
            }

        } catch (e: Exception) {
            // Only show error if no cached data was available
            if (cachedData == null) {
                pl5Activity.hideLoading()
                android.widget.Toast.makeText(pl5Activity, "网络错误，请检查连接", android.widget.Toast.LENGTH_LONG).show()
            }
        }
    }
}
