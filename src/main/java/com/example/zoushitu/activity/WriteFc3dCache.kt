/*
 * Writes an FC3DData list as JSON to the file that readFc3dCache reads for the same cacheKey.
 */
package com.example.zoushitu.activity

import android.content.Context

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.data.FC3DData
import com.google.gson.Gson

internal fun writeFc3dCache(activity: BaseLotteryActivity, cacheKey: String, gson: Gson, fresh: List<FC3DData>?) {
    // MODE_PRIVATE replaces earlier contents, and I/O errors reach the caller.
    activity.openFileOutput("cache_${cacheKey}.json", Context.MODE_PRIVATE).bufferedWriter().use { it.write(gson.toJson(fresh)) }
}
