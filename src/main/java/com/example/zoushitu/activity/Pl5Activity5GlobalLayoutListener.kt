package com.example.zoushitu.activity

class Pl5Activity5GlobalLayoutListener(
    private val contentLayout: android.widget.LinearLayout,
    private val activity: Pl5Activity5
) : android.view.ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val realWidth = contentLayout.width
        val realHeight = contentLayout.height
        // Early layout passes can report zero size; the listener removes itself only after both
        // dimensions are positive.
        if (realWidth > 0 && realHeight > 0) {
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            activity.realContentWidth = realWidth
            activity.realContentHeight = realHeight
            activity.isLayoutMeasured = true
            // Shows data that arrived before measuring, then clears it.
            activity.pendingData?.let {
                activity.setupDisplay(it)
                activity.pendingData = null
            }
            activity.applyBannerConfig()
        }
    }
}
