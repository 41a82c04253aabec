package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

// contentLayout 测量完成回调
class ContentLayoutListener(
    private val contentLayout: LinearLayout,
    private val activity: QLCActivity4
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        // Early layout passes can report zero size, so wait for both.
        if (w > 0 && h > 0) {
            // Removed at once so later passes don't redo setup.
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            activity.realContentWidth  = w
            activity.realContentHeight = h
            // Set before flushing pending data; later loads render directly.
            activity.isLayoutMeasured  = true
            activity.applyBannerConfig()
            activity.pendingData?.let { activity.setupDisplay(it); activity.pendingData = null }
            activity.pendingRawData?.let { activity.updateFooterInfo(it); activity.pendingRawData = null }
        }
    }
}
