package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

/**
 * 自定义 LinearLayoutManager，禁用垂直滚动
 */
internal class NonScrollingLayoutManager(context: QLCActivity6) : LinearLayoutManager(context) {
    /**
     * Returning false makes the RecyclerView ignore vertical drags and flings. Horizontal handling
     * is unchanged.
     */
    override fun canScrollVertically(): Boolean = false
}
