package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

internal class NonScrollingLayoutManager(activity: QLCActivity2) : LinearLayoutManager(activity) {
    /**
     * Always false, so this layout manager never scrolls its list vertically.
     */
    override fun canScrollVertically() = false
}
