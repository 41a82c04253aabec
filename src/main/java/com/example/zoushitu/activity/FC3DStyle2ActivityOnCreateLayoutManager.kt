/*
 * LinearLayoutManager that refuses vertical scrolling, so the list itself never scrolls
 * vertically.
 */
package com.example.zoushitu.activity

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

class FC3DStyle2ActivityOnCreateLayoutManager(context: Context) : LinearLayoutManager(context) {
    override fun canScrollVertically() = false
}
