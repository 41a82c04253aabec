package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

/**
 * 自定义 LayoutManager，禁止竖向滚动
 */
class NonScrollingLayoutManager(context: QLCActivity5) : LinearLayoutManager(context) {
    /**
     * Vertical scrolling is refused, so rows beyond the visible height cannot be dragged into
     * view.
     */
    override fun canScrollVertically(): Boolean = false
}
