package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

class LayoutMeasureListener(
    private val contentLayout: LinearLayout,
    private val owner: SSQActivity
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        // Passes with zero width or height are skipped, and the listener stays attached until both
        // are positive.
        if (w > 0 && h > 0) {
            // It is removed first, so later layout passes do not repeat the setup.
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            owner.realContentWidth = w
            owner.realContentHeight = h
            owner.isLayoutMeasured = true

            owner.applyBannerConfig()

            owner.pendingData?.let { owner.setupDisplay(it); owner.pendingData = null }
            owner.rawDataForPool?.let { owner.updateFooterInfo(it); owner.rawDataForPool = null }

            owner.applyBannerConfig()
        }
    }
}
