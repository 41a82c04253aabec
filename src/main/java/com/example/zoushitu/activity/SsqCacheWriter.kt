/*
 * Turns the fresh SSQData list into JSON with Gson and writes it to the activity's private file
 * cache_<cacheKey>.json, which SsqCacheReader reads back. Unlike the reader, write catches
 * nothing, so I/O errors reach the caller.
 */
package com.example.zoushitu.activity

import android.content.Context
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.data.SSQData
import com.google.gson.Gson

class SsqCacheWriter(
    private val activity: BaseLotteryActivity,
    private val cacheKey: String,
    private val gson: Gson,
    private val fresh: List<SSQData>
) {
    fun write() {
        // MODE_PRIVATE replaces the previous file under the name SsqCacheReader reads.
        activity.openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE)
            .bufferedWriter()
            .use { it.write(gson.toJson(fresh)) }
    }
}
