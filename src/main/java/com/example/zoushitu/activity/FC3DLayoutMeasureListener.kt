package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

class FC3DLayoutMeasureListener(
    private val contentLayout: LinearLayout,
    private val activity: FC3DStyle5Activity
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        // Global layout can fire before sizing; wait for non-zero dimensions.
        if (w <= 0 || h <= 0) return
        // Removed once sized, so the setup below runs only once.
        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        activity.realContentWidth = w
        activity.realContentHeight = h
        activity.isLayoutMeasured = true
        // Data that arrived before measuring is displayed now, then cleared.
        activity.pendingData?.let { data ->
            activity.setupDisplay(data)
            activity.pendingData = null
        }
        activity.applyBannerConfig()
    }
}
