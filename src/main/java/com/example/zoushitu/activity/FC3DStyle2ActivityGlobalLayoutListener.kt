/*
 * Waits for the content layout's first nonzero size, stores it on the activity and marks layout as
 * measured, then shows any pending data and applies the banner config.
 */
package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

class FC3DStyle2ActivityGlobalLayoutListener(private val contentLayout: LinearLayout, private val activity: FC3DStyle2Activity) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        if (w > 0 && h > 0) {
            // Removed at once so later layout passes do not repeat setup; while width or height is
            // zero it keeps waiting.
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            activity.realContentWidth = w
            activity.realContentHeight = h
            activity.isLayoutMeasured = true
            // 如果之前缓存了数据，现在布局测量完成，可以立即显示
            activity.pendingData?.let { cached ->
                activity.setupDisplay(cached)
                activity.pendingData = null
            }
            activity.applyBannerConfig()
        }
    }
}
