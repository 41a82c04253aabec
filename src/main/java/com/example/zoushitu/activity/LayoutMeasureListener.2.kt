package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

class LayoutMeasureListener(
        private val contentLayout: LinearLayout,
        private val activity: QLCActivity
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        
        override fun onGlobalLayout() {
            val w = contentLayout.width
            val h = contentLayout.height
            // Layout passes can report zero size; waiting for both sides, then removing the
            // listener, applies pending data only once.
            if (w > 0 && h > 0) {
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                activity.realContentWidth = w
                activity.realContentHeight = h
                activity.isLayoutMeasured = true
                // Pending items are drawn before applyBannerConfig and cleared so a later pass
                // cannot redraw them.
                activity.pendingData?.let { activity.setupDisplay(it); activity.pendingData = null }
                activity.applyBannerConfig()
                activity.pendingRawData?.let { activity.updateFooterInfo(it); activity.pendingRawData = null }
            }
        }
    }
