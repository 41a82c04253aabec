package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

class ContentLayoutListener(
    private val contentLayout: LinearLayout,
    private val activity: QLCActivity5
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val width = contentLayout.width
        val height = contentLayout.height
        // Layout passes before sizing report zero; the listener stays attached until both
        // dimensions are positive, then detaches so this runs only once.
        if (width > 0 && height > 0) {
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            activity.apply {
                realContentWidth = width
                realContentHeight = height
                isLayoutMeasured = true

                // Replay data that arrived before measurement.
                pendingData?.let { setupDisplay(it); pendingData = null }
                pendingRawData?.let { updateFooterInfo(it); pendingRawData = null }

                applyBannerConfig()
            }
        }
    }
}
