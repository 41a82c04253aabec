package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

/**
 * 等待内容布局测量完成后记录尺寸，并处理尚未显示的数据
 */
class ContentLayoutListener(
    private val contentLayout: LinearLayout,
    private val activity: QLCActivity6
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        // Global layout fires repeatedly and can report zero size before measuring; act only once
        // both sides are positive, then unregister.
        if (w > 0 && h > 0) {
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            // Sizes are stored before pending data is replayed below, so that work runs with them
            // set.
            activity.realContentWidth = w
            activity.realContentHeight = h
            activity.isLayoutMeasured = true
            activity.pendingData?.let {
                activity.setupDisplay(it)
                activity.pendingData = null
            }
            activity.pendingRawData?.let {
                activity.updateFooterInfo(it)
                activity.pendingRawData = null
            }
            activity.applyBannerConfig()
        }
    }
}
