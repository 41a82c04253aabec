package com.example.zoushitu.activity

private class FC3DGlobalLayoutListener(
    private val contentLayout: android.widget.LinearLayout,
    private val activity: FC3DActivity
) : android.view.ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        // Early layout passes may report zero size; waiting keeps this one-shot until real
        // dimensions exist.
        if (w > 0 && h > 0) {
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

            activity.realContentWidth = w
            activity.realContentHeight = h
            activity.isLayoutMeasured = true

            // Data that arrived before measurement is displayed now, then cleared.
            activity.pendingData?.let { data ->
                activity.setupDisplay(data)
                activity.pendingData = null
            }

            activity.applyBannerConfig()
        }
    }
}
