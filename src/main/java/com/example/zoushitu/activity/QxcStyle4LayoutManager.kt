/*
 * Lays out RecyclerView items in a vertical list that never scrolls vertically.
 */
package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

internal class QxcStyle4LayoutManager(activity: QxcStyle4Activity) : LinearLayoutManager(activity) {
    override fun canScrollVertically() = false
}
