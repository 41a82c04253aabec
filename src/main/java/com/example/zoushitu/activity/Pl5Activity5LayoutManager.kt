/*
 * Stacks rows vertically for Pl5Activity5, but reports vertical scrolling as unavailable, so the
 * list never scrolls.
 */
package com.example.zoushitu.activity

class Pl5Activity5LayoutManager(activity: Pl5Activity5) : androidx.recyclerview.widget.LinearLayoutManager(activity) {
    override fun canScrollVertically(): Boolean = false
}
