package com.example.zoushitu.activity

import android.widget.Toast
import android.widget.ViewFlipper

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AutoRefreshHelper
import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadWithCache(
    private val activity: BaseLotteryActivity,
    private val cacheKey: String,
    private val host: Pl5Activity4
) {
    /**
     * Shows the cached list at once, then replaces it with a fresh fetch. A failed fetch only
     * reports an error when nothing was cached.
     */
    suspend fun run() {
        val gson = Gson()
        val cachedList = withContext(Dispatchers.IO) { 
            loadCachedList(activity, cacheKey, gson) 
        }
        if (cachedList != null) showItems(cachedList)

        try {
            val freshList = withContext(Dispatchers.IO) { fetchRemoteList(host) }
            withContext(Dispatchers.IO) { saveCachedList(activity, cacheKey, gson, freshList) }
            // List equality compares element by element, so an unchanged result skips the redraw.
            if (freshList != cachedList) showItems(freshList)
        } catch (e: Exception) {
            // If cached data is already on screen, a failed refresh stays silent.
            if (cachedList == null) {
                host.hideLoading()
                Toast.makeText(host, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showItems(items: List<PlData>?) {
        val sortedItems = items?.sortedWith(PlIssueNoComparator())
        // A null or empty list only hides loading; nothing is drawn and no auto-refresh is
        // scheduled.
        if (sortedItems == null || sortedItems.isEmpty()) {
            host.hideLoading()
            return
        }
        // 仅在布局完成后执行 Banner 初始化
        if (host.isLayoutMeasured && host.displayConfig.screenMode == "half") {
            val vf = host.findViewById<ViewFlipper>(R.id.bannerFlipper)
            // Loads the banner only when the flipper is empty, so it never loads twice.
            if (vf != null && vf.childCount == 0) host.loadBannerImages(vf)
        }
        if (host.isLayoutMeasured) {
            host.setupDisplay(sortedItems)
        } else {
            // Stored until ContentLayoutListener measures the layout and draws it.
            host.pendingData = sortedItems
        }
        AutoRefreshHelper.schedule(host, AutoRefreshHelper.LotteryType.PL, ScheduleRefresh(host))
    }
}
