package com.example.zoushitu.activity

import android.content.Context
import android.widget.LinearLayout
import android.widget.ViewFlipper
import android.widget.Toast
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.lifecycle.lifecycleScope
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.util.AutoRefreshHelper
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QxcStyle3Activity : BaseLotteryActivity() {

    private class LayoutMeasureListener(
        private val contentLayout: LinearLayout,
        private val activity: QxcStyle3Activity
    ) : ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {
            val w = contentLayout.width
            val h = contentLayout.height
            // Early layout passes can report 0 width or height. Waits until both are positive
            // before recording sizes.
            if (w > 0 && h > 0) {
                // 移除监听器，只触发一次
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                activity.realContentWidth = w
                activity.realContentHeight = h
                activity.isLayoutMeasured = true

                // 如果有待执行的数据，执行 setupDisplay
                activity.pendingData?.let { data ->
                    activity.setupDisplay(data)
                    // Cleared so the same list is not drawn again on a later pass.
                    activity.pendingData = null
                }

                // 布局尺寸就绪后再应用轮播配置
                activity.applyBannerConfig()
            }
        }
    }

    // 禁止 RecyclerView 垂直滚动
    private class NonVerticalScrollLayoutManager(activity: QxcStyle3Activity) :
        LinearLayoutManager(activity) {
        override fun canScrollVertically(): Boolean = false
    }

    private fun loadData(cacheKey: String) {
        lifecycleScope.launch {
            val gson = Gson()
            // 先读取本地缓存
            val cachedList = withContext(Dispatchers.IO) {
                fetchFresh(this@QxcStyle3Activity, cacheKey, gson)
            }
            cachedList?.let { list ->
                val sortedList = list.sortedBy { it.issueNo }
                if (sortedList.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@QxcStyle3Activity, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                        // childCount == 0 keeps banner images from loading twice when both cached
                        // and fresh data reach this point.
                        if (flipper != null && flipper.childCount == 0) {
                            loadBannerImages(flipper)
                        }
                    }
                    if (isLayoutMeasured) {
                        setupDisplay(sortedList)
                    } else {
                        // Held until LayoutMeasureListener sees real sizes. A later assignment
                        // replaces an earlier one, so only the newest list is drawn.
                        pendingData = sortedList
                    }
                    AutoRefreshHelper.schedule(
                        this@QxcStyle3Activity,
                        AutoRefreshHelper.LotteryType.QXC,
                        autoRefreshAction(this@QxcStyle3Activity)
                    )
                }
            }
            try {
                val finalList = withContext(Dispatchers.IO) { loadExtraItems(this@QxcStyle3Activity) }
                // 将最新数据写入缓存
                withContext(Dispatchers.IO) {
                    // The cache is rewritten even when the fresh list matches the cached one.
                    openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).bufferedWriter()
                        .use { w -> w.write(gson.toJson(finalList)) }
                }
                // Skips a second redraw when the fresh list equals the cached one. With no cache
                // (null), any fresh result is drawn.
                if (finalList != cachedList) {
                    val sortedList = finalList.sortedBy { it.issueNo }
                    if (sortedList.isEmpty()) {
                        hideLoading()
                        Toast.makeText(this@QxcStyle3Activity, "暂无数据", Toast.LENGTH_SHORT).show()
                    } else {
                        if (isLayoutMeasured && displayConfig.screenMode == "half") {
                            val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                            if (flipper != null && flipper.childCount == 0) {
                                loadBannerImages(flipper)
                            }
                        }
                        if (isLayoutMeasured) {
                            setupDisplay(sortedList)
                        } else {
                            pendingData = sortedList
                        }
                        AutoRefreshHelper.schedule(
                            this@QxcStyle3Activity,
                            AutoRefreshHelper.LotteryType.QXC,
                            autoRefreshAction(this@QxcStyle3Activity)
                        )
                    }
                }
            } catch (_: Exception) {
                // Failure is reported only when nothing was shown from cache. Otherwise the cached
                // list stays on screen with no message.
                if (cachedList == null) {
                    hideLoading()
                    Toast.makeText(this@QxcStyle3Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
