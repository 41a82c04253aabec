package com.example.zoushitu.activity

import android.widget.Toast
import android.widget.ViewFlipper

import com.example.zoushitu.R
import com.example.zoushitu.data.FC3DData
import com.example.zoushitu.util.AutoRefreshHelper

internal fun showFc3dData(activity: FC3DStyle5Activity, raw: List<FC3DData>) {
    // Items are shown oldest issue first.
    val items = raw.map { it.toFC3DItem() }.sortedWith(compareBy { it.issue })
    if (items.isEmpty()) { activity.hideLoading(); Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show(); return }
    if (activity.isLayoutMeasured && activity.displayConfig.screenMode == "half") {
        val flipper = activity.findViewById<ViewFlipper>(R.id.bannerFlipper)
        // Banner images load only while the flipper has no children, so only once.
        if (flipper != null && flipper.childCount == 0) activity.loadBannerImages(flipper)
    }
    // Before the content is measured, items wait in pendingData for the layout listener to
    // display.
    if (activity.isLayoutMeasured) activity.setupDisplay(items) else activity.pendingData = items
    activity.updateFooterInfo(raw)
    AutoRefreshHelper.schedule(activity, AutoRefreshHelper.LotteryType.FC3D, FC3DLoadDataRefresh(activity))
}
