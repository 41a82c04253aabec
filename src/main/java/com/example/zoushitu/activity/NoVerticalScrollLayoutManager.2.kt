/*
 * A vertical LinearLayoutManager whose list cannot scroll along the vertical axis.
 */
package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

// 自定义LayoutManager，禁用RecyclerView自身的垂直滚动
class NoVerticalScrollLayoutManager(context: android.content.Context) : LinearLayoutManager(context) {
    /**
     * RecyclerView checks this before every vertical drag, fling or scrollBy, so all of them are
     * ignored.
     */
    override fun canScrollVertically(): Boolean = false
}
