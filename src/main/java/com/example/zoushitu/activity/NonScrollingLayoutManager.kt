package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

internal class NonScrollingLayoutManager(context: FC3DStyle4Activity) : LinearLayoutManager(context) {
    /**
     * Vertical scrolling is turned off, so the list cannot be dragged.
     */
    override fun canScrollVertically() = false
}
