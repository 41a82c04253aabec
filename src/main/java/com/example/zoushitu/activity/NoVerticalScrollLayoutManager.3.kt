package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

class NoVerticalScrollLayoutManager(activity: SSQActivity) : LinearLayoutManager(activity) {
    /**
     * Returning false turns off vertical scrolling for this list.
     */
    override fun canScrollVertically(): Boolean = false
}
