package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

internal class LayoutMeasureListener(
    private val contentLayout: LinearLayout,
    private val activity: FC3DStyle4Activity
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        // Zero width or height means layout is unfinished; keep listening until both are positive.
        if (w > 0 && h > 0) {
            // Removed first so this setup runs only once.
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            activity.realContentWidth = w
            activity.realContentHeight = h
            activity.isLayoutMeasured = true
            activity.pendingData?.let { 
                activity.setupDisplay(it)
                activity.pendingData = null
            }
            activity.applyBannerConfig() // 应用横幅配置
        }
    }
}
