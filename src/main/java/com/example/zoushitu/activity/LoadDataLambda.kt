package com.example.zoushitu.activity

import android.widget.Toast
import android.widget.ViewFlipper
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.data.SSQData
import com.example.zoushitu.data.SSQItem
import com.example.zoushitu.util.AutoRefreshHelper
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadDataLambda(
    private val activity: BaseLotteryActivity,
    private val cacheKey: String,
    private val owner: SSQActivity
) {
    suspend operator fun invoke() {
        val gson = Gson()
        val cached = withContext(Dispatchers.IO) {
            CacheReadLambda(activity, cacheKey, gson).read()
        }
        // Cached rows are drawn before the network call, so the screen fills early.
        if (cached != null) showList(cached)

        try {
            val fresh = withContext(Dispatchers.IO) {
                FetchRemoteLambda(owner).fetch()
            }

            withContext(Dispatchers.IO) {
                CacheWriteLambda(activity, cacheKey, gson, fresh).write()
            }

            // When fresh equals cached, the list is not redrawn a second time.
            if (fresh != cached) {
                showList(fresh)
            }
        } catch (e: Exception) {
            // The error toast appears only when nothing was drawn from cache.
            if (cached == null) {
                owner.hideLoading()
                Toast.makeText(owner, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showList(raw: List<SSQData>) {
        val items = raw.map { it.toSSQItem() }.sortedWith(IssueComparator<SSQItem>())

        owner.rawDataForPool = raw

        // An empty list returns here, before auto refresh is scheduled.
        if (items.isEmpty()) {
            owner.hideLoading()
            Toast.makeText(owner, "暂无数据", Toast.LENGTH_SHORT).show()
            return
        }

        if (owner.isLayoutMeasured && owner.displayConfig.screenMode == "half") {
            val flipper = owner.findViewById<ViewFlipper>(R.id.bannerFlipper)
            if (flipper != null && flipper.childCount == 0) {
                owner.loadBannerImages(flipper)
            }
        }

        // Before layout is measured, rows wait in pendingData for LayoutMeasureListener to draw
        // them.
        if (owner.isLayoutMeasured) {
            owner.setupDisplay(items)
            owner.updateFooterInfo(raw)
        } else {
            owner.pendingData     = items
            owner.rawDataForPool  = raw
        }
        // This runs on every non-empty showList call, so one load can schedule twice.
        AutoRefreshHelper.schedule(owner, AutoRefreshHelper.LotteryType.SSQ, RefreshCallback(owner))
    }
}
