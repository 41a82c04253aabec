package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

class NonScrollingLayoutManager(activity: Pl5Activity4) : LinearLayoutManager(activity) {
    /**
     * Stops vertical scrolling, both drags and flings, for any view using this manager.
     */
    override fun canScrollVertically(): Boolean = false
}
