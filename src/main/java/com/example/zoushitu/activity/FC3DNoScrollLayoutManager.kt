/*
 * A vertical LinearLayoutManager that reports no vertical scrolling, so its RecyclerView never
 * scrolls vertically.
 */
package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

class FC3DNoScrollLayoutManager(activity: FC3DStyle5Activity) : LinearLayoutManager(activity) {
    override fun canScrollVertically(): Boolean = false
}
