package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

class ContentLayoutListener(
    private val contentLayout: LinearLayout, 
    private val activity: Pl5Activity4
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val width = contentLayout.width
        val height = contentLayout.height
        // Zero-size passes are ignored, and the listener stays registered until a real size
        // arrives.
        if (width <= 0 || height <= 0) return

        // Removing the listener first means this runs once per registration.
        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

        activity.realContentWidth = width
        activity.realContentHeight = height
        activity.isLayoutMeasured = true

        // Data that arrived before measurement is drawn now, then cleared so it is not drawn
        // again.
        activity.pendingData?.let {
            activity.setupDisplay(it)
            activity.pendingData = null
        }
        
        // 布局测量完成后应用 Banner 配置
        activity.applyBannerConfig()
    }
}
