/*
 * Serializes the PlData list to JSON in the activity's private file cache_<cacheKey>.json, the
 * file readCachedPlData reads back.
 */
package com.example.zoushitu.activity

import android.content.Context
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.data.PlData
import com.google.gson.Gson

internal fun writeCachedPlData(activity: BaseLotteryActivity, cacheKey: String, gson: Gson, data: List<PlData>) {
    // MODE_PRIVATE overwrites earlier content, use closes the writer, and I/O errors reach the
    // caller.
    activity.openFileOutput("cache_${cacheKey}.json", Context.MODE_PRIVATE)
        .bufferedWriter(Charsets.UTF_8)
        .use { it.write(gson.toJson(data)) }
}
