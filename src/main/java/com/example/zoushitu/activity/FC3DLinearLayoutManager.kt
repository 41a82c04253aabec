/*
 * LinearLayoutManager whose vertical scrolling is always turned off for its RecyclerView.
 */
package com.example.zoushitu.activity

private class FC3DLinearLayoutManager(context: android.content.Context) :
    androidx.recyclerview.widget.LinearLayoutManager(context) {
    override fun canScrollVertically(): Boolean = false
}
