package com.example.zoushitu.activity

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

class NonScrollingLayoutManager(context: Context) : LinearLayoutManager(context) {
        /**
         * Vertical scrolling is off, so drags never move the list; rows that don't fit stay
         * hidden.
         */
        override fun canScrollVertically(): Boolean = false
    }
