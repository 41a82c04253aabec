package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

internal class ContentLayoutListener(private val contentLayout: LinearLayout, private val activity: QLCActivity2) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val w = contentLayout.width; val h = contentLayout.height
        if (w > 0 && h > 0) {
            // Removed on the first nonzero size, so measuring and queued data apply once.
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            activity.realContentWidth = w; activity.realContentHeight = h; activity.isLayoutMeasured = true
            // Queued data is cleared after use so it is never shown twice.
            activity.pendingData?.let { activity.setupDisplay(it); activity.pendingData = null }
            activity.applyBannerConfig()
            activity.pendingRawData?.let { activity.updateFooterInfo(it); activity.pendingRawData = null }
        }
    }
}
