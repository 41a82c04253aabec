package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

/** 布局监听器：测量完成后获取尺寸，填充数据并调用 applyBannerConfig */
internal class QxcStyle4LayoutListener(
    private val contentLayout: LinearLayout,
    private val activity: QxcStyle4Activity
) : ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Runs on every layout pass until both sizes are positive, then removes itself, so it acts
     * once.
     */
    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        if (w > 0 && h > 0) {
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            activity.realContentWidth = w
            activity.realContentHeight = h
            activity.isLayoutMeasured = true
            // Shows data that arrived before measurement, then clears it.
            activity.pendingData?.let {
                activity.setupDisplay(it)
                activity.pendingData = null
            }
            activity.applyBannerConfig()
        }
    }
}
