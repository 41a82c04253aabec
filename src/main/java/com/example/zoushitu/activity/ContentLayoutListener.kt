package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

class ContentLayoutListener(
    private val contentLayout: LinearLayout,
    private val activity: FC3DStyle3Activity
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        // Early layout passes can report zero size, so setup waits for a real measurement.
        if (w > 0 && h > 0) {
            // Removed first, so the setup below runs once even if it triggers another layout.
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            activity.realContentWidth = w
            activity.realContentHeight = h
            activity.isLayoutMeasured = true
            activity.pendingData?.let {
                activity.setupDisplay(it)
                activity.pendingData = null
            }
            activity.applyBannerConfig()
        }
    }
}
