package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

class NoVerticalScrollLayoutManager(activity: FC3DStyle3Activity) : LinearLayoutManager(activity) {
    /**
     * Returning false turns off vertical scrolling for any RecyclerView using this manager.
     */
    override fun canScrollVertically(): Boolean = false
}
